/*
 * Reads and deletes single colour schemes through the forms service found for the request.
 * Deletion runs inside a persister transaction, and the method returns whatever the service's
 * deleteStyle gives back.
 */
package com.galranex.forms.api;

import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This handles GETs or DELETEs to stylesheets and returns AtomEntryDocument objects.
 *
 */
public class StylesEntryResource extends AtomEntryResource<ColorScheme> {
	
	public static final String ENTRY_TEMPLATE			= "/WEB-INF/xsl/app/api/stylesentry.xsl";
	
	public StylesEntryResource() {
		super(null, ENTRY_TEMPLATE);
	}
	
	@Override
	protected ColorScheme findEntry(String id, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		return ApplicationContainer.getFormsService(req, resp).findStyle(getCurrentUser(req), id);
	}
	
		
   @Override
   protected ColorScheme deleteEntry(final String id, final HttpServletRequest req, final HttpServletResponse resp) throws ServletException {
	   // Running the delete through doInTransaction keeps the removal inside one persister
	   // transaction, with the current user taken from the request.
	   return PersisterManager.getPersister().doInTransaction(new Callable<ColorScheme>() {
		   public ColorScheme call()
		   throws IOException
		   {
			   return ApplicationContainer.getFormsService(req, resp).deleteStyle(getCurrentUser(req), id);
		   }
	   });
   }
}
