/*
 * Serves GET requests with the request tenant's user names as JSON of the form {"users": [...]}.
 * The optional match parameter is passed to that tenant's security manager, and the names are
 * sorted before output.
 */
package com.obvefen.users;

import com.obvefen.security.SecurityManagerFactory;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersResource extends Resource {
	public UsersResource() {
	    handle("GET", new Handler() {
	        @Override
	        public void handle(String path, HttpServletRequest request,
	                HttpServletResponse response) throws ServletException,
	                IOException {
	        	String match = request.getParameter("match");
	        	Tenant tenant = Utilities.getRequestTenant(request);
	        	List<String> users = SecurityManagerFactory.getSecurityManager(tenant).getUsers(tenant.getId(), match);
	        	// The list is sorted in place, so the security manager must return a modifiable
	        	// list.
	        	Collections.sort(users);
	        	
	        	JSONArray userList = new JSONArray();
	        	for (String user : users) {
	        		userList.put(user);
	        	}
	        	
	        	JSONObject list = new JSONObject();
	        	try {
	        	    list.put("users", userList);
	        	} catch (JSONException e) {
	        	    // A failure building the JSON ends the request as a ServletException.
	        	    throw new ServletException(e);
	        	}
	        	
	        	response.setContentType("text/json; charset=utf-8");
	            response.getOutputStream().write(list.toString().getBytes("utf-8"));
	        }
	    });
	}
}
