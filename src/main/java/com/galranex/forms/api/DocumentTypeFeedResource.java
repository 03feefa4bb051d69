/*
 * Lists the document types of the owner named by "ownerId", trying in turn a schema, a form type
 * and a flow type, and stores the matched owner in the "owner" request attribute. For a schema,
 * element declarations are gathered from all its schema types and each is tagged with a composite
 * id. createEntry looks up an existing element declaration by the id given in a posted entry and
 * adds it to a form type, using the same locked sequence as deletion: edit a clone of the form
 * type, finish the edit, then put the clone into the application.
 */
package com.galranex.forms.api;

import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.xsdtype.XSDSchemaType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.service.FormTypeService;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.util.DocumentsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.DocumentTypeFactoryResource;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.xsd.XSDElementDeclaration;
import org.w3c.dom.Document;

/**
 * Lists document types of a given owner.
 * Adds a document type to a form type given an entry.
 * 
 */
public class DocumentTypeFeedResource extends AtomFeedResource<DocumentTypeEntryResource, EObject> {

	public static final String ACCEPTED_MEDIA = "application/xml";

    /**
     * Built from context and servlet path, e.g. "/app" and "/web" give "/app/web/api/doctypes".
     */
    public static String getEntryUri(HttpServletRequest req) {
    	return MessageFormat.format("{0}{1}/api/doctypes", 
				req.getContextPath(), 
				req.getServletPath());
    }

	// for reusing findEntry
	private DocumentTypeEntryResource entryResource = new DocumentTypeEntryResource() {
		@Override
		protected FormsService getFormsService() {
			return DocumentTypeFeedResource.this.getFormsService();
		};
	};
	
	public static final String FEED_TEMPLATE = "/WEB-INF/xsl/app/api/doctypefeed.xsl";

	public DocumentTypeFeedResource() {
		super(null, FEED_TEMPLATE, DocumentTypeEntryResource.ENTRY_TEMPLATE);
	}

	@Override
	protected EObject findEntry(String id, HttpServletRequest req, HttpServletResponse resp, Object ctx) throws ServletException {
		return entryResource.findEntry(id, req, resp, ctx);
	}

	@Override
	protected Collection<? extends EObject> getEntries(HttpServletRequest req, HttpServletResponse resp, AtomQuery query) throws ServletException {
		String ownerId = req.getParameter("ownerId");
		if(ownerId == null) {
			// This is an unchecked exception, not a ServletException.
			throw new UnsupportedOperationException("Top level documenttype feeds are not supported");
		}
		SchemaWrapper sw = ApplicationContainer.getFormsService(req, resp).findSchema(getCurrentUser(req), ownerId);
		// Once a schema matches, its list is returned even if empty, and the form and flow types
		// are not tried.
		if(sw != null) {
			req.setAttribute("owner", sw);
			Application app = (Application)sw.eContainer();
			List<EObject> result = new ArrayList<EObject>();
			
			for(XSDSchemaType schema : sw.getSchemaType()) {
				// Schema types without a loaded schema are skipped.
				if(schema.getSchema() != null) {
					for(XSDElementDeclaration ed : schema.getSchema().getElementDeclarations()) {
						// The same declaration reached through several schema types is added only
						// once; the contains check scans the list each time.
						if(!result.contains(ed)) {
							// for system schemas, only add global elements
							if(!sw.isSystem() || DocumentsUtil.isGlobalElement(ed)) {
								// set composite id
								FormsService.CompositeIdAdapter.adapt(ed).setCompositeId(new String[] { ed.getName(), schema.getId(), sw.getId(), app.getId(), app.getOwner().getId() });
								result.add(ed);
							}
						}
					}
				}
			}
			return result;
		}
		FormType ft = ApplicationContainer.getFormsService(req, resp).findFormType(getCurrentUser(req), ownerId);
		if(ft != null) {
			req.setAttribute("owner", ft);
			// A form type without a document type set does not end the search; the flow type
			// lookup still runs.
			if(ft.getDocumentTypeSet() != null) {
				return ft.getDocumentTypeSet().getDocumentTypes();
			}
		}
		FlowType flowType = ApplicationContainer.getFormsService(req, resp).findFlowType(getCurrentUser(req), ownerId);
		if(flowType != null) {
			req.setAttribute("owner", flowType);
			if(flowType.getDocumentTypeSet() != null) {
				return flowType.getDocumentTypeSet().getDocumentTypes();
			}
		}
		// Null when no owner matches or the matched form or flow type has no document type set.
		return null;
	}

	@Override
	protected EObject createEntry(HttpServletRequest req, HttpServletResponse resp, String ownerId, InputStream is) throws ServletException {
		
		FormsService fs = ApplicationContainer.getFormsService(req, resp);
		User currentUser = getCurrentUser(req);
		
		// Only a form type can receive a new document type; any other owner id returns null.
		FormType ft = ApplicationContainer.getFormsService(req, resp).findFormType(currentUser, ownerId);
		if(ft != null) {
			Application app = (Application)ft.getWrapper().eContainer();
			Document entryDoc = parseAtom(is);
			// A document without a root element adds nothing.
			if(entryDoc.getDocumentElement() == null) {
				return null;
			}
			
			// The entry's id child is matched by local name, so any namespace prefix is accepted.
			String id = evaluate(entryDoc, "/*/*[local-name()='id']");

			EObject result = fs.findDocumentType(currentUser, id);
			// Only an element declaration can be added; any other lookup result, including null,
			// returns null.
			if(result instanceof XSDElementDeclaration) {
				XSDElementDeclaration ed = (XSDElementDeclaration)result;
				
				// add the data types for form's supported data type set
				DocumentType docType = null;
				// lets get an edit clone of the current form type
				synchronized(ft) {
					FormType ftClone = FormTypeService.createEditingFormType(req, ft);
					docType = DocumentTypeFactoryResource.addDocumentType(ed, ftClone.getDefaultForm());
					
					// edit is done, need to handle
					FormTypeService.handleEditFinish(
							req,
							currentUser,
							app,
							ftClone,
							ftClone.getDefaultForm(),
							ftClone.getId());
					
					FormTypeService.replaceSharedFormTypeInApplication(req, app, ftClone.getDefaultForm(), ftClone);
				}

				// The document type created in the clone is returned after the clone has replaced
				// the shared form type.
				return docType;
			}
		}
		return null;
	}

}
