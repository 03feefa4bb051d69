/*
 * Lists the form and flow instances of the owner named by "ownerId", in "USE" mode or, when the
 * query's categories include EDIT, in "EDIT" mode. Edit mode also stores the owner application id
 * and an "edit" flag on the request for rendering. Lookups by id are handed to a nested
 * FormEntryResource whose getFormsService returns this feed's service.
 */
package com.galranex.forms.api;

import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.Type;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.user.Application;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the form and flow instances of a given owner.
 *
 */
public class FormFeedResource extends AtomFeedResource<FormEntryResource, Instance> {

	public static final String FEED_TEMPLATE = "/WEB-INF/xsl/app/api/formfeed.xsl";

	/**
	 * Request attribute key written here and in FormEntryResource.
	 */
	public static final String OWNER_APP_ID_ATTR = "ownerAppId"; 
	
    /**
     * Built from context and servlet path, e.g. "/app" and "/web" give "/app/web/api/forms".
     */
    public static String getEntryUri(HttpServletRequest req) {
    	return MessageFormat.format("{0}{1}/api/forms", 
				req.getContextPath(), 
				req.getServletPath());    	
    }
	// for reusing findEntry
	private FormEntryResource entryResource = new FormEntryResource() {
		@Override
		protected FormsService getFormsService() {
			return FormFeedResource.this.getFormsService();
		};
	};
	
	public FormFeedResource() {
		super(null, FEED_TEMPLATE, FormEntryResource.ENTRY_TEMPLATE);
	}

	@Override
	protected Instance findEntry(String id, HttpServletRequest req, HttpServletResponse resp, Object ctx) throws ServletException {
		return entryResource.findEntry(id, req, resp, ctx);
	}

	@Override
	protected Collection<Instance> getEntries(HttpServletRequest req, HttpServletResponse resp, AtomQuery query) throws ServletException {
		String category = null;
		String ownerId = req.getParameter("ownerId");
		if(ownerId == null) {
			// A missing ownerId yields an empty feed instead of an error.
			return Collections.emptyList();
		}
		// "EDIT" is chosen only when the query has categories including EDIT; otherwise "USE".
		if(query != null && query.getCategories() != null) {
			if(FormTypeFeedResource.isCategoryIncluded(query, "EDIT")) {
				category = "EDIT";
				// Keeps the text after the first "!", e.g. "form1!app7" gives "app7"; with no "!"
				// indexOf is -1, so the whole ownerId is kept.
				req.setAttribute(OWNER_APP_ID_ATTR, ownerId.substring(ownerId.indexOf("!") + 1)); 
				req.setAttribute("edit", true);
			} else {
				category = "USE";
			}
		} else {
			category = "USE";
		}
		return ApplicationContainer.getFormsService(req, resp).findInstances(getSubject(req), getCurrentUser(req), ownerId, category, req);
	}

	/**
	 * Returns false as soon as an instance has no type, no application, or an application without
	 * an owner; an empty list gives true.
	 */
	private boolean assertNotStale(List<Instance> result) {
		for(Instance i : result) {
			Type type = i.getType();
			Application app = FormsUtil.getApplication(type);
			if(type != null && app != null) {
				if(app.getOwner() == null) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}
	
}
