/*
 * Serves the form templates feed. getEntries lists the templates that
 * FormsService.findFormTemplates returns for the current user. Single lookups go to an embedded
 * TemplateEntryResource whose getFormsService is routed to this feed.
 */
package com.galranex.forms.api;

import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.template.instance.FormTemplate;
import com.galranex.forms.web.ApplicationContainer;

import java.text.MessageFormat;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TemplateFeedResource extends AtomFeedResource<TemplateEntryResource, FormTemplate> {
	public static String getEntryUri(HttpServletRequest req) {
        // Context path /forms and servlet path /web give /forms/web/api/templates.
        return MessageFormat.format("{0}{1}/api/templates", req.getContextPath(), req.getServletPath());
    }

    public static final String FEED_TEMPLATE = "/WEB-INF/xsl/app/api/templatefeed.xsl";
    
	/**
	 * Anonymous subclass, so the embedded entry resource uses this feed's FormsService.
	 */
	private TemplateEntryResource entryResource = new TemplateEntryResource() {
		@Override
		protected FormsService getFormsService() {
			return TemplateFeedResource.this.getFormsService();
		}
	};
	public TemplateFeedResource() {
		super(null, FEED_TEMPLATE, TemplateEntryResource.ENTRY_TEMPLATE);
	}

	@Override
	protected FormTemplate findEntry(String id, HttpServletRequest req, HttpServletResponse resp, Object ctx)
			throws ServletException {
		return entryResource.findEntry(id, req, resp, ctx);
	}

	@Override
	protected Collection<FormTemplate> getEntries(HttpServletRequest req,
			HttpServletResponse resp, AtomQuery query) throws ServletException {
		getApplicationContainer();
		return ApplicationContainer.getFormsService(req, resp).findFormTemplates(getCurrentUser(req));
	}
}
