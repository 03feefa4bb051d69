/*
 * Serves a single application as an Atom entry by supplying the lookup, delete and update hooks
 * that the base class's GET, DELETE and PUT handlers call. Lookup and delete go through the forms
 * service, using the current user or the authenticated subject. An update parses an Atom entry
 * from the request body and takes its title and summary as the new name and description. It then
 * saves the changed application inside a persister transaction. The result is rendered with the
 * application entry stylesheet.
 */
package com.galranex.forms.api;

import com.obvefen.security.Subject;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Application;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class ApplicationEntryResource extends AtomEntryResource<Application> {
	public static final String ENTRY_TEMPLATE = "/WEB-INF/xsl/app/api/appentry.xsl";
	
	public ApplicationEntryResource() {
		// A null content type makes the base class answer with the Atom media type.
		super(null, ENTRY_TEMPLATE);
	}

	@Override
	protected Application findEntry(String id, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        return getFormsService().findApplication(getCurrentUser(req), id);
	}
	
	@Override
	protected Application deleteEntry(String id, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		// Deleting needs an authenticated subject; otherwise a ServletException is thrown. The
		// base DELETE handler does not catch that exception.
		Subject subject = AuthUtil.getCurrentSubject(req);
		if (subject != null && subject.isAuthenticated()){
			try {
				Application app = getFormsService().findApplication(subject, id);
				return getFormsService().deleteApplication(subject, app, req);
			}catch(Exception ex){
				throw new ServletException("Cannot delete application.", ex);
			}
		}else {
			throw new ServletException("Cannot delete application."
					+ " Current subject is null or not authenticated.");
		}
	}

	@Override
	protected Application updateEntry(String id, HttpServletRequest req, HttpServletResponse resp) throws ServletException{
		Application a=null;
		try {
			a = findEntry(id, req, resp);
			
			// Only Atom bodies for an existing application are applied. Anything else just logs a
			// warning and returns null, which the base PUT handler reports as not found.
			if (a !=null && isAtomType(req.getContentType())) {
				Document entryDoc = parseAtom(req.getInputStream());
				if (entryDoc.getDocumentElement() == null) {
					return null;
				}
				String name = getNameFromEntry(entryDoc);
				String description = getDescriptionFromEntry(entryDoc);
				
				// An empty or missing title or summary keeps the stored value, so a client can
				// change one field alone.
				if (name == null || name.length()==0) {
					name = a.getName();
				}
				if (description == null || description.length()==0) {
					description = a.getDescription();
				}
				
				saveAppChanges(a,name,description);
				return a;
			}else {
	            LOGGER.warn("Trying to update an application that doesn't exist: {} ({})", id, req.getRequestURL());
			}
		}catch(Exception ex){
			throw new ServletException(ex);
		}

		return null;
	}
	
	private void saveAppChanges(final Application a,final String name,final String description) throws IOException {
		if (a == null) {
			return;
		}
		// Each field is set only when it is non-empty and differs from the stored value, and the
		// save happens in the same transaction.
		PersisterManager.getPersister().doInTransaction(new Callable<Object>() {
            @Override
            public Object call() throws Exception{
    			if (name != null && name.length() > 0){
    				if (!name.equals(a.getName())) {
    					a.setName(name);
    				}
    			}
    			
    			if (description != null && description.length() > 0){
    				if (!description.equals(a.getDescription())) {
    					a.setDescription(description);
    				}
    			}
    
    			PersisterManager.getPersister().save(a);
            	return null;
            }
		});
	}
		
}
