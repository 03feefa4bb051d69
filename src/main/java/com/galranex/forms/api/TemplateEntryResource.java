/*
 * Finds or deletes one form template by id for the current user through the request's
 * FormsService, and exposes it as an Atom entry.
 */
package com.galranex.forms.api;

import com.galranex.forms.template.instance.FormTemplate;
import com.galranex.forms.web.ApplicationContainer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TemplateEntryResource extends AtomEntryResource<FormTemplate> {
	public static final String ENTRY_TEMPLATE = "/WEB-INF/xsl/app/api/templateentry.xsl";

	public TemplateEntryResource() {
		// Only the entry stylesheet is given; no role names are passed.
		super(null, ENTRY_TEMPLATE);
	}

	@Override
	protected FormTemplate findEntry(String id, HttpServletRequest req,
			HttpServletResponse resp) throws ServletException {
		getApplicationContainer();
		return ApplicationContainer.getFormsService(req, resp).findFormTemplate(getCurrentUser(req), id);
	}

	@Override
	protected FormTemplate deleteEntry(String id, HttpServletRequest req, HttpServletResponse resp)
			throws ServletException {
		getApplicationContainer();
		// The current user goes along with the id, and the template that FormsService returns
		// becomes the result.
		return ApplicationContainer.getFormsService(req, resp).deleteFormTemplate(getCurrentUser(req),id);
	}
}
