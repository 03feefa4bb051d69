package com.galranex.util;

import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeSet;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.DocumentBinding;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.EList;

/**
 * Prepares newly created, copied or loaded model objects for use: gives them ids where they
 * have none and sets up the derived references between forms and their documents, i.e. the
 * binding documents of a form or flow and the binding document types of a form or flow type.
 * <p>
 * A form is bound to one document per document binding (DocumentBinding.document, typed by
 * DocumentBindingType.documentType). A form running in a flow is bound to the flow's documents
 * instead, matched by document type id.
 */
public class Initializer {

	/** doc('id') at the start of a binding path. */
	private static final Pattern DOC_PATH = Pattern.compile("doc\\('([^']*)'\\)");

	// ---- types -------------------------------------------------------------------------------

	/**
	 * Sets up the binding document types of the form type from its document binding types.
	 */
	public static void initFormType(FormType formType) {
		if (formType == null)
			return;
		ensureId(formType);
		initBindingDocumentTypesForDocumentTypeContainer(formType);
	}

	/**
	 * Sets the form type's binding document types to the document types of its document binding
	 * types, in their order and without repeats.
	 */
	public static void initBindingDocumentTypesForDocumentTypeContainer(FormType formType) {
		if (formType == null)
			return;
		List<DocumentType> types = new ArrayList<DocumentType>();
		for (DocumentBindingType dbt : formType.getDocumentBindingType()) {
			DocumentType dt = dbt.getDocumentType();
			if (dt != null && !types.contains(dt))
				types.add(dt);
		}
		replace(formType.getBindingDocumentTypes(), types);
	}

	/**
	 * Sets up a form type that is a step of the flow type: its binding document types are the
	 * flow type's document types with the ids of the form type's bound document types (the form
	 * type's own where the flow type has no such document type). A document binding type whose
	 * path type names a document type of the flow (doc('id')/..., FlowsUtil.fixAddedFormType)
	 * is bound to that one.
	 */
	public static void initFormTypeInFlow(FormType formType, FlowType flowType) {
		if (formType == null)
			return;
		if (flowType == null) {
			initBindingDocumentTypesForDocumentTypeContainer(formType);
			return;
		}
		DocumentTypeSet flowTypes = flowType.getDocumentTypeSet();
		List<DocumentType> types = new ArrayList<DocumentType>();
		for (DocumentBindingType dbt : formType.getDocumentBindingType()) {
			Matcher m = DOC_PATH.matcher(dbt.getPathType() != null ? dbt.getPathType() : "");
			DocumentType pathDt = m.lookingAt() && flowTypes != null ? flowTypes.getDocumentType(m.group(1)) : null;
			if (pathDt != null && dbt.getDocumentType() != pathDt)
				dbt.setDocumentType(pathDt);
			DocumentType dt = dbt.getDocumentType();
			if (dt == null)
				continue;
			DocumentType flowDt = flowTypes != null ? flowTypes.getDocumentType(dt.getId()) : null;
			if (flowDt != null)
				dt = flowDt;
			if (!types.contains(dt))
				types.add(dt);
		}
		replace(formType.getBindingDocumentTypes(), types);
	}

	/**
	 * A flow type without binding document types is bound to all its document types.
	 */
	public static void initFlowType(FlowType flowType) {
		if (flowType == null)
			return;
		ensureId(flowType);
		if (flowType.getBindingDocumentTypes().isEmpty() && flowType.getDocumentTypeSet() != null) {
			flowType.getBindingDocumentTypes().addAll(flowType.getDocumentTypeSet().getDocumentTypes());
		}
	}

	/**
	 * Gives a new activity type an id.
	 *
	 * @return the activity type
	 */
	public static <T extends ActivityType> T initActivityType(T activityType) {
		if (activityType != null)
			ensureId(activityType);
		return activityType;
	}

	public static void initDocumentType(DocumentType documentType) {
		if (documentType != null)
			ensureId(documentType);
	}

	public static void initDocumentBindingType(DocumentBindingType documentBindingType) {
		if (documentBindingType != null)
			ensureId(documentBindingType);
	}

	// ---- instances ---------------------------------------------------------------------------

	/**
	 * Sets up the binding documents of a form from its own document set. Binding documents
	 * already set are kept.
	 */
	public static void initForm(Form form) {
		initForm(form, false);
	}

	/**
	 * @param reinitialize whether binding documents already set are computed again, e.g. for a
	 *            copied form
	 */
	public static void initForm(Form form, boolean reinitialize) {
		if (form == null)
			return;
		ensureId(form);
		if (reinitialize || form.getBindingDocuments().isEmpty())
			initBindingDocumentsForDocumentContainer(form);
	}

	/**
	 * Sets up the binding documents of a form running in the flow from the flow's documents.
	 */
	public static void initFormInFlow(Form form, Flow flow) {
		if (form == null)
			return;
		ensureId(form);
		if (flow != null)
			initBindingDocumentsForDocumentContainer(form, flow.getDocumentSet());
		else
			initBindingDocumentsForDocumentContainer(form);
	}

	/**
	 * Binds the form to the documents of its own document set.
	 */
	public static void initBindingDocumentsForDocumentContainer(Form form) {
		if (form == null)
			return;
		initBindingDocumentsForDocumentContainer(form, form.getDocumentSet());
	}

	/**
	 * Binds each document binding of the form to the document of the set with its document
	 * type (the binding type's document type, else that of the document bound so far), matched
	 * by id. A binding without a match keeps its document. The form's binding documents become
	 * the bound documents, in binding order and without repeats.
	 */
	public static void initBindingDocumentsForDocumentContainer(Form form, DocumentSet documentSet) {
		if (form == null)
			return;
		List<Document> bound = new ArrayList<Document>();
		for (DocumentBinding db : form.getDocumentBinding()) {
			Document doc = findDocument(documentSet, documentTypeId(db));
			if (doc != null && doc != db.getDocument())
				db.setDocument(doc);
			doc = db.getDocument();
			if (doc != null && !bound.contains(doc))
				bound.add(doc);
		}
		replace(form.getBindingDocuments(), bound);
	}

	/**
	 * A flow without binding documents is bound to the documents of its set whose types are
	 * binding document types of the flow type (to all of them when the flow type has none).
	 */
	public static void initFlow(Flow flow) {
		if (flow == null)
			return;
		ensureId(flow);
		DocumentSet ds = flow.getDocumentSet();
		if (ds == null || !flow.getBindingDocuments().isEmpty())
			return;
		FlowType flowType = flow.getType() instanceof FlowType ? flow.getType() : null;
		for (Document d : ds.getDocuments()) {
			if (flowType == null || flowType.getBindingDocumentTypes().isEmpty()
					|| flowType.getBindingDocumentTypes().contains(d.getType()))
				flow.getBindingDocuments().add(d);
		}
	}

	public static void initDocument(Document document) {
		if (document != null)
			ensureId(document);
	}

	public static void initDocumentBinding(DocumentBinding documentBinding) {
		if (documentBinding != null)
			ensureId(documentBinding);
	}

	// ---- helpers -----------------------------------------------------------------------------

	private static String documentTypeId(DocumentBinding db) {
		if (db.getType() instanceof DocumentBindingType) {
			DocumentType dt = ((DocumentBindingType) db.getType()).getDocumentType();
			if (dt != null && dt.getId() != null)
				return dt.getId();
		}
		Document d = db.getDocument();
		if (d != null && d.getType() != null)
			return d.getType().getId();
		return null;
	}

	private static Document findDocument(DocumentSet documentSet, String documentTypeId) {
		if (documentSet == null || documentTypeId == null)
			return null;
		for (Document d : documentSet.getDocuments()) {
			if (d.getType() != null && documentTypeId.equals(d.getType().getId()))
				return d;
		}
		return null;
	}

	private static void ensureId(com.galranex.forms.core.BaseNode node) {
		if (node.getId() == null)
			node.setId(UUIDGenerator.generateUUID());
	}

	/**
	 * Makes the list hold exactly the items, touching it only when it differs.
	 */
	private static <T> void replace(EList<T> list, List<T> items) {
		if (!list.equals(items)) {
			list.clear();
			list.addAll(items);
		}
	}
}
