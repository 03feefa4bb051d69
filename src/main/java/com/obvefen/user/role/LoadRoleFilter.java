package com.obvefen.user.role;

import com.galranex.forms.core.Filter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks that a role id is present in the request attributes and copies it
 * to the role attribute before passing the request on.
 */
public class LoadRoleFilter extends Filter {
	
	/**
	 * Names of the request attributes to read from and write to, fixed at construction.
	 */
	private String roleIdAttribute;
	private String roleAttribute;

	public LoadRoleFilter(String roleIdAttribute, String roleAttribute) {
		this.roleIdAttribute = roleIdAttribute;
		this.roleAttribute = roleAttribute;
	}

	protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String roleId = (String) request.getAttribute(roleIdAttribute);
		// A null or empty role id stops the chain with 404 and sets a message attribute for the
		// error page. The next handler never runs.
		if (roleId == null || roleId.length() == 0) {
			request.setAttribute("message", "Internal error: no role specified.");
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else {
			request.setAttribute(roleAttribute, roleId);
			super.handle(path, request, response);
		}
	}
}
