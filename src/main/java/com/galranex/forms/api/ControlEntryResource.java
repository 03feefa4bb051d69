/*
 * Serves a single control: the id is resolved through the request's forms service together with
 * the subject, current user and request, and the result is rendered with the controlentry
 * template.
 */
package com.galranex.forms.api;

import com.galranex.forms.form.instance.Control;
import com.galranex.forms.web.ApplicationContainer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Represents control conversational state
 *
 */
public class ControlEntryResource extends AtomEntryResource<Control> {

	public static final String ENTRY_TEMPLATE = "/WEB-INF/xsl/app/api/controlentry.xsl";
	
	public ControlEntryResource() {
		super(null, ENTRY_TEMPLATE);
	}

	@Override
	protected Control findEntry(String id, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		// The lookup goes through ApplicationContainer.getFormsService(req, resp), not the
		// overridable getFormsService().
		return ApplicationContainer.getFormsService(req, resp).findControl(getSubject(req), getCurrentUser(req), id, req);
	}

}
