/*
 * Serves the feed of controls that belong to a given owner, and looks up single entries through an
 * embedded ControlEntryResource. getEntries reads the ownerId parameter and an EDIT or USE
 * category from the Atom query. It then asks the request's FormsService for matching controls for
 * the current subject and user.
 */
package com.galranex.forms.api;

import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.web.ApplicationContainer;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Represents the controls of a given field type or implicitly (currently) form type
 *
 */
public class ControlFeedResource extends AtomFeedResource<ControlEntryResource, Control> {

    /**
     * Builds the base controls URI from the context and servlet paths: "/forms" and "/app" give
     * "/forms/app/api/controls".
     */
    public static String getEntryUri(HttpServletRequest req) {
    	return MessageFormat.format("{0}{1}/api/controls", 
				req.getContextPath(), 
				req.getServletPath());    	
    }
    
	// for reusing findEntry
	private ControlEntryResource entryResource = new ControlEntryResource() {
		@Override
		protected FormsService getFormsService() {
			return ControlFeedResource.this.getFormsService();
		};
	};
	
	private static final String FEED_TEMPLATE = "/WEB-INF/xsl/app/api/controlfeed.xsl";

	public ControlFeedResource() {
		super(null, FEED_TEMPLATE, ControlEntryResource.ENTRY_TEMPLATE);
	}

	@Override
	protected Control findEntry(String id, HttpServletRequest req, HttpServletResponse resp, Object ctx) throws ServletException {
		return entryResource.findEntry(id, req, resp, ctx);
	}

	@Override
	protected Collection<? extends Control> getEntries(HttpServletRequest req, HttpServletResponse resp, AtomQuery query) throws ServletException {
		String category = null;
		String ownerId = req.getParameter("ownerId");
		// Without ownerId no lookup is made and the feed is empty.
		if(ownerId == null) {
			return Collections.emptyList();
		}
		// The category falls back to USE when the query has no categories or EDIT is not among
		// them. EDIT also sets the "edit" request attribute.
		if(query != null && query.getCategories() != null) {
			if(FormTypeFeedResource.isCategoryIncluded(query, "EDIT")) {
				category = "EDIT";
				req.setAttribute("edit", true);
			} else {
				category = "USE";
			}
		} else {
			category = "USE";
		}
		return ApplicationContainer.getFormsService(req, resp).findControls(getSubject(req), getCurrentUser(req), ownerId, category, req);
	}
	
}
