/*
 * Serves the Atom entry for one user, delegating both lookup and deletion to the forms service
 * acting for the current user. Deletion first requires the administrator or tenant-admin role.
 */
package com.galranex.forms.api;

import com.obvefen.security.Subject;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserEntryResource extends AtomEntryResource<User> {

	public static final String ENTRY_TEMPLATE = "/WEB-INF/xsl/app/api/userentry.xsl";

	public UserEntryResource() {
		super(null,
			ENTRY_TEMPLATE);
	}
	
	@Override
	protected User findEntry(String id, HttpServletRequest req,
			HttpServletResponse resp) throws ServletException {
		// Called before the static getFormsService call; its return value is not used.
		getApplicationContainer();
		return ApplicationContainer.getFormsService(req, resp).findUser(getCurrentUser(req), id);
	}

	@Override
	protected User deleteEntry(String id, HttpServletRequest req, HttpServletResponse resp) 
	throws ServletException {
		Subject subject = getSubject(req);
		if (!subject.hasRole("obvefen.Administrator") && !subject.hasRole("obvefen.TenantAdmin")) {
			throw new ServletException("Not allowed");
		}
		getApplicationContainer();
		try {
			// An IOException from the service is wrapped with the user id so the failure names
			// which user it was.
			return ApplicationContainer.getFormsService(req, resp).deleteUser(getCurrentUser(req), id);
		} catch (IOException e) {
			throw new ServletException("Could not delete user " + id, e);
		}
	}
	
}
