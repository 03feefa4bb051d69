/*
 * Returns the tenant's roles as JSON on GET, optionally narrowed by a match parameter that is
 * passed to the security manager. The result is sorted and written as an object holding a single
 * roles array.
 */
package com.obvefen.user.role;

import com.obvefen.security.SecurityManagerFactory;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RolesResource extends Resource {

	public RolesResource(){
        handle("GET", new Handler() {
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				// Optional filter for the returned roles.
		        String match = request.getParameter("match");

		        Tenant tenant = Utilities.getRequestTenant(request);
		        // A null, empty or whitespace-only match returns all roles.
		        List<String> roles = StringUtils.isBlank(match) ? SecurityManagerFactory.getSecurityManager(tenant).getRoles(tenant.getId()) : SecurityManagerFactory.getSecurityManager(tenant).getRoles(tenant.getId(), match);
                // Sorting a copy leaves the security manager's list unchanged. Roles [b, a] come
                // out as {"roles":["a","b"]}.
                List<String> sortedRoles = new ArrayList<>(roles);
                Collections.sort(sortedRoles);
                JSONArray roleList = new JSONArray(sortedRoles);
		        JSONObject list = new JSONObject();
		        try {
		            list.put("roles", roleList);
		        } catch (JSONException e) {
		        	throw new ServletException(e);
		        }
	            response.setContentType("text/json; charset=utf-8");
	            // The body is encoded as UTF-8 to match the declared charset.
	            response.getOutputStream().write(list.toString().getBytes("utf-8"));
			}
        });
	}
}
