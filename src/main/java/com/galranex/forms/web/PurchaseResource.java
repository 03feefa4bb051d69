/*
 * Handles GET for purchases: in a standalone container it passes the request to the given login
 * page; otherwise it redirects the current user to a license page under their tenant and user
 * path. The version string picks the last path segment: "CF" and "SAAS" map to themselves and any
 * other value, including null, maps to "DL". For example, context "/app", servlet "/web", tenant
 * "t1", user "u1" and version "SAAS" redirect to "/app/web/tn/t1/user/u1/licenses/SAAS".
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.user.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PurchaseResource extends Resource {

	public PurchaseResource(final String currentUserAttribute, final Redirector loginPage, final String version) {
		handle("GET", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				if (ApplicationContainer.isStandalone()) {
					loginPage.handle(path, request, response);
				} else {
					User currentUser = (User)request.getAttribute(currentUserAttribute);
					if("CF".equals(version)) {
						response.sendRedirect(request.getContextPath() + request.getServletPath() + "/tn/"+currentUser.getTenant().getId()+"/user/"+currentUser.getId()+"/licenses/CF");
					}else if("SAAS".equals(version)) {
						response.sendRedirect(request.getContextPath() + request.getServletPath() + "/tn/"+currentUser.getTenant().getId()+"/user/"+currentUser.getId()+"/licenses/SAAS");
					}else {
						response.sendRedirect(request.getContextPath() + request.getServletPath() + "/tn/"+currentUser.getTenant().getId()+"/user/"+currentUser.getId()+"/licenses/DL");
					}
				}
			}
		});
	}
}
