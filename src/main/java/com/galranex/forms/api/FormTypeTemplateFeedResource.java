/*
 * Serves the collection of form templates as an Atom feed, rendered through the feed stylesheet,
 * with the entry stylesheet used for each member. To build the list, it asks the templates service
 * for the wizard form templates of the tenant bound to the request and casts each returned object
 * to a Template. Lookups of a single member go to a nested entry resource that uses this feed's
 * forms service, so both go through the same service source.
 */
package com.galranex.forms.api;

import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.template.instance.Template;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.web.ApplicationContainer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.EObject;

/**
 * This handles GETs to the "form type templates" collection (feed) and returns AtomFeedDocument objects.
 *
 */
public class FormTypeTemplateFeedResource extends AtomFeedResource<FormTypeTemplateEntryResource, Template> {

    
	private static final String FEED_TEMPLATE = "/WEB-INF/xsl/app/api/formtypetemplatefeed.xsl";
	
	/**
	 * The URI joins the context path, the servlet path and a fixed suffix: "/app" and "/do" give
	 * "/app/do/api/formtypetemplates".
	 */
	public static String getEntryUri(HttpServletRequest req) {
		return MessageFormat.format("{0}{1}/api/formtypetemplates", req.getContextPath(), req.getServletPath());
	}

	/**
	 * This anonymous subclass makes member lookups use the feed's own forms service instead of
	 * resolving a separate one.
	 */
	private FormTypeTemplateEntryResource entryResource = new FormTypeTemplateEntryResource() {
		@Override
		protected FormsService getFormsService() {
			return FormTypeTemplateFeedResource.this.getFormsService();
	}};
		

	public FormTypeTemplateFeedResource() {
		super(null, FEED_TEMPLATE, FormTypeTemplateEntryResource.ENTRY_TEMPLATE);
	}
	
	@Override
	protected Template findEntry(String id, HttpServletRequest req,
			HttpServletResponse resp, Object ctx) throws ServletException {
		return entryResource.findEntry(id, req, resp, ctx);
	}

	@Override
	protected Collection<Template> getEntries(HttpServletRequest req,
			HttpServletResponse resp, AtomQuery query) throws ServletException {
		List<Template> result = new ArrayList<Template>();

		TemplatesService ts = ApplicationContainer.getTemplatesService();
		
		//Get request tenant in case we have custom org:
		Tenant t = Utilities.getRequestTenant(req);
		// The service returns plain EObjects, so the loop below casts each one to Template, and an
		// element of any other type throws ClassCastException.
		List<EObject> templates = ts.getWizardFormTemplates(t.getId(), null, null);
		for(EObject o : templates) {
			result.add((Template)o);
		}
		
		return result;
	}

	@Override
	public String getEntryUri(Template entry) {
		// No per-entry URI is produced for members of this feed.
		return null;
	}
	
}
