package com.galranex.forms.storage.cache.impl;

import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeSet;
import com.galranex.forms.flow.type.FlowType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.xerces.util.XMLCatalogResolver;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.BinaryResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Helpers for reading holders back.
 */
public class CollectionHelper {

	/**
	 * The first root object of the resource that is a type, or null.
	 */
	public static <T> T getContent(Resource rs, Class<T> type) {
		for (EObject o : rs.getContents()) {
			if (type.isInstance(o)) {
				return type.cast(o);
			}
		}
		return null;
	}

	/**
	 * The documents of the parts, each written by toEntryPart as a binary model resource named
	 * after the document. A document whose type did not come back is given the type of the same
	 * name in docTypes; the resolver and the flow type's custom types are only needed by XML
	 * parts, which these are not.
	 */
	public static DocumentSet getDocumentSet(List<ValueHolderImpl.EntryPart> parts, FlowType ft,
			DocumentTypeSet docTypes, XMLCatalogResolver resolver) throws IOException {
		DocumentSet set = DocumentFactory.eINSTANCE.createDocumentSet();
		if (parts == null) {
			return set;
		}
		ResourceSet rset = ValueHolderImpl.getResourceSet(ft != null ? ft.eResource() : null);
		for (ValueHolderImpl.EntryPart part : parts) {
			Resource rs = ValueHolderImpl.createResource(rset, ValueHolderImpl.uri(part.getName() + ".document"));
			rs.load(part.getInputStream(), rset.getLoadOptions());
			Document doc = getContent(rs, Document.class);
			if (doc == null) {
				continue;
			}
			if ((doc.getType() == null || doc.getType().eIsProxy()) && docTypes != null) {
				DocumentType dt = docTypes.getDocumentType(part.getName());
				if (dt != null) {
					doc.setType(dt);
				}
			}
			set.getDocuments().add(doc);
		}
		return set;
	}

	/**
	 * The part getDocumentSet reads the document back from.
	 */
	public static ValueHolderImpl.EntryPart toEntryPart(Document doc) throws IOException {
		Resource rs = new BinaryResourceImpl(ValueHolderImpl.uri(doc.getName() + ".document"));
		rs.getContents().add(EcoreUtil.copy(doc));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		rs.save(bos, null);
		return new ValueHolderImpl.EntryPart(doc.getName(), bos.toByteArray());
	}
}
