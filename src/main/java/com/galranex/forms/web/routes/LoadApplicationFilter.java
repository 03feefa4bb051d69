package com.galranex.forms.web.routes;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.galranex.forms.core.Filter;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.MDCUtil;

/**
 * Loads the application named by the app id attribute from the user loaded before it. The
 * application of the URL goes to the ".original" attribute (URLs built for the caller name it);
 * the application the work is done on goes to the application attribute: for a virtual (linked)
 * application that is the linked application, whose owner is loaded into the users cache first.
 * An unknown application ends the request with 404.
 */
public class LoadApplicationFilter extends Filter {

	private final String appIdAttribute;
	private final String userAttribute;

	public LoadApplicationFilter(String appIdAttribute, String userAttribute) {
		this.appIdAttribute = appIdAttribute;
		this.userAttribute = userAttribute;
	}

	@Override
	protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String appId = (String) request.getAttribute(appIdAttribute);
		User user = (User) request.getAttribute(userAttribute);
		Application app = (user == null || appId == null) ? null : user.getApplication(appId);
		if (app == null) {
			request.setAttribute("message", "The application '" + appId + "' was not found");
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Application effective = app;
		if (app.isVirtual() && app.getVirtualNode() != null) {
			effective = app.getVirtualNode();
			User owner = effective.getOwner();
			if (owner != null && !ApplicationContainer.getUsers().containsUser(owner)) {
				ApplicationContainer.getUsers().getUser(owner.getTenant(), owner.getId());
			}
		}
		request.setAttribute(Attrs.ORIGINAL_APPLICATION, app);
		request.setAttribute(Attrs.APPLICATION, effective);
		request.setAttribute(Attrs.VIRTUAL_APP, Boolean.valueOf(app.isVirtual()));
		String oldAppId = MDCUtil.set("app.id", appId);
		try {
			super.handle(path, request, response);
		} finally {
			MDCUtil.reset("app.id", oldAppId);
		}
	}
}
