/*
 * Serves one document type: lookup goes through the request's forms service, and deletion removes
 * an XSD document type from the form type that holds it. Deletion never edits the shared form type
 * directly; it makes an editing clone while holding the form type's lock, removes the type from
 * the clone's default form, finishes the edit and then puts the clone in place in the application.
 */
package com.galranex.forms.api;

import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.xsdtype.XSDDocumentType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.service.FormTypeService;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.DocumentTypeResource;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.EObject;

/**
 * Represents document type state
 *
 */
public class DocumentTypeEntryResource extends AtomEntryResource<EObject> {

	public static final String ENTRY_TEMPLATE = "/WEB-INF/xsl/app/api/doctypeentry.xsl";
	
	public DocumentTypeEntryResource() {
		super(null, ENTRY_TEMPLATE);
	}

	@Override
	protected EObject findEntry(String id, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		getApplicationContainer();
		return ApplicationContainer.getFormsService(req, resp).findDocumentType(getCurrentUser(req), id);
	}

	@Override
	protected EObject deleteEntry(String id, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		getApplicationContainer();
		
		FormsService fs = ApplicationContainer.getFormsService(req, resp);
		User currentUser = getCurrentUser(req);
		
		// The entry is looked up before the lock is taken, and only XSD document types can be
		// deleted; any other result, including null, returns null.
		EObject entry = fs.findDocumentType(currentUser, id);
		if(entry instanceof XSDDocumentType) {
			if(entry.eContainer() != null) {
				// The document type's container's container is taken as its FormType, and the form
				// type wrapper's container as its Application.
				FormType ft = (FormType)entry.eContainer().eContainer();
				Application app = (Application)ft.getWrapper().eContainer();
				
				// lets get an edit clone of the current form type
				synchronized(ft) {
					FormType ftClone = FormTypeService.createEditingFormType(req, ft);
					
					// The id is resolved again inside the clone so that removal changes the clone,
					// not the shared form type.
					entry = FormsService.getDocumentType(ftClone, id);
					
					DocumentTypeResource.removeDocumentType(ftClone.getDefaultForm(), (DocumentType)entry);
					
					// edit is done, need to handle
					FormTypeService.handleEditFinish(
							req,
							currentUser,
							app,
							ftClone,
							ftClone.getDefaultForm(),
							ftClone.getId());
					
					// Only after the edit is finished does the clone replace the shared form type
					// in the application.
					FormTypeService.replaceSharedFormTypeInApplication(req, app, ftClone.getDefaultForm(), ftClone);
				}
			}
			// Returns the entry from the clone, or the original if it had no container, in which
			// case nothing was removed.
			return entry;
		}
		return null;
	}

}
