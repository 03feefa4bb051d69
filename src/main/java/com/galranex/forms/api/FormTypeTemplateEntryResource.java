/*
 * Looks up one form template by id for an Atom entry request: the templates service held by the
 * application container supplies it, and the superclass renders it through the entry stylesheet.
 */
package com.galranex.forms.api;

import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.template.instance.Template;
import com.galranex.forms.web.ApplicationContainer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This handles GETs to form templates and returns AtomEntryDocument objects.
 *
 */
public class FormTypeTemplateEntryResource extends AtomEntryResource<Template> {
	
	/**
	 * The superclass uses this stylesheet to render the entry, and the template feed also passes
	 * it as the stylesheet for each feed member.
	 */
	public static final String ENTRY_TEMPLATE			= "/WEB-INF/xsl/app/api/formtypetemplateentry.xsl";

	public static final String KIND_FORM				= "FORM";
	public static final String KIND_FLOW				= "FLOW";
		
	public FormTypeTemplateEntryResource() {
		super(null, ENTRY_TEMPLATE);
	}
	
	@Override
	protected Template findEntry(String id, HttpServletRequest req,
			HttpServletResponse resp) throws ServletException {
		ApplicationContainer container = (ApplicationContainer) getContainer();
		
		TemplatesService ts = ApplicationContainer.getTemplatesService();
		// The id goes to the templates service unchanged, so what an unknown id returns depends on
		// that service.
		return ts.getFormTemplateById(id);
	}
}
