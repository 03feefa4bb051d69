/*
 * Serves a tenant's user list over HTTP. A GET either forwards to the upload page or streams the
 * tenant's users as a CSV download. A POST takes a multipart users file and validates or loads it
 * synchronously, or loads it in the background. The tenant always comes from the request.
 * Synchronous results travel as a JSON string in the request attribute responseJson, prefixed with
 * x=, and are shown by forwarding to uploadResponseUrl, while the background load answers directly
 * with plain text.
 */
package com.galranex.forms.web;

import com.obvefen.billing.database.UserInfo;
import com.obvefen.forms.database.UserDBUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.service.UserLoader;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersResource extends Resource {
	
	private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.web.UsersResource");

	/**
	 * Puts a backslash before each comma so a value cannot split a CSV cell, e.g. "Smith, Jr"
	 * becomes "Smith\, Jr"; no other character is escaped.
	 */
	private static String csv(String s) {
		return s.replace(",", "\\,"); // the importer's delimiter escape
	}

	/**
	 * uploadUrl is where a GET with action=upload-users is forwarded; uploadResponseUrl is the
	 * page that renders the responseJson attribute after a validate or load POST.
	 */
	public UsersResource(final String uploadUrl, final String uploadResponseUrl) {
		handle("GET", new Handler() {

			@Override
			public void handle(String path, HttpServletRequest request,
					HttpServletResponse response) throws ServletException,
					IOException {
				
				Tenant t = Utilities.getRequestTenant(request);
				
				String action = request.getParameter("action");
		    	if ("upload-users".equals(action)) {
		    		new Redirector(uploadUrl).forward()
		    			.handle(path, request, response);
		    	} else {
		    		// Headers are set before anything is written to the output stream, so the
		    		// browser receives the list as a users.csv attachment.
		    		response.setContentType("text/csv");
		    		response.setHeader("Content-Disposition", "attachment; filename=users.csv");
		    	
		    		List<UserInfo> userInfos = UserDBUtil.getUserInfos(t.getId());
		    		Writer w = new OutputStreamWriter(response.getOutputStream());
		    		// Columns follow this header in order; the password and transaction cells are
		    		// left empty in every row.
		    		w.write("userId,tenant,password,firstName,lastName,email,enabled,reportsTo,roles,transaction\n");
		    		
		    		if (userInfos != null) {
		    			for (UserInfo ui : userInfos) {
		    				// Roles are fetched with one lookup per user and joined with | inside
		    				// a single cell, e.g. roles admin and editor give admin|editor.
		    				List<String> roles = UserDBUtil.getRolesForUser(t.getId(), ui.userId);
		    				w.write(csv(ui.userId != null ? ui.userId : ""));
		    				w.write("," + t.getId());
		    				// The two commas close the tenant cell and leave the password cell
		    				// empty.
		    				w.write(",," + csv(ui.firstName != null ? ui.firstName : ""));
		    				w.write("," + csv(ui.lastName != null ? ui.lastName : ""));
		    				w.write("," + csv(ui.email != null ? ui.email : ""));
		    				w.write("," + (ui.enabled != null ? ui.enabled.toString() : ""));
		    				w.write("," + csv(ui.reportsTo != null ? ui.reportsTo : "") + ",");
		    				if (roles != null) {
		    					boolean first = true;
		    					for (String role : roles) {
		    						if (!first) w.write("|");
		    						w.write(csv(role));
		    						first = false;
		    					}
		    				}
		    				w.write(",\n");
		    			}
		    		}
		    		w.flush();
		    		w.close();
		    	}
			}

		});
		
		handle("POST", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request,
					HttpServletResponse response) throws ServletException, IOException {
				
				Tenant reqTenant = Utilities.getRequestTenant(request);
				String action = request.getParameter("action");
				if ("validate-users".equals(action) || "load-users".equals(action)) {
					try {
						// && binds tighter than ||, so this rejects a missing content type or one
						// that is neither multipart nor URL-encoded.
						if (request.getContentType() == null || !(request.getContentType().startsWith("multipart/form-data")) &&
							!(request.getContentType().startsWith("application/x-www-form-urlencoded"))) {
							JSONObject jObj = new JSONObject();
							
							jObj.put("statusMsg", "Invalid Request.");
							jObj.put("error", Boolean.TRUE);	
							request.setAttribute("responseJson", "x=" + jObj.toString());
		
						
						} else {
					        boolean foundUploadFile = false;
					        InputStream is = null;
							// If several usersFile parts are sent, the stream of the last one is
							// kept.
							List<FileItem> fileItems = Utilities.parseRequest(request, LOG);
							Iterator<FileItem> iter = fileItems.iterator();
					        while (iter.hasNext()) {
					            FileItem item = iter.next();
					            if (!item.isFormField() && item.getFieldName().equals("usersFile")) {
					            	is = item.getInputStream();
					            	if (is != null) {
					            		foundUploadFile = true;
					            	}   	
					            }
					        }
					        
							JSONObject jObj;
					        if (foundUploadFile) {
					        	if ("validate-users".equals(action)) {
					        		jObj = UserLoader.validateUsers(is, reqTenant).toJson();
					        	} else {
					        		jObj = UserLoader.loadUsers(is, reqTenant).toJson();
					        	}
						        
					        } else {
								jObj = new JSONObject();
					        	jObj.put("statusMsg", "A User File is required.  Please select a file and try again.");
								jObj.put("error", Boolean.TRUE);
					        }
					        
							request.setAttribute("responseJson", "x=" + jObj.toString());
						}
						// Both the invalid-request path and the file-handling path set
						// responseJson before reaching this forward, so the response page finds it
						// set.
						new Redirector(uploadResponseUrl).forward().handle(path, request, response);

					} catch (Exception e) {
						// A failure from parsing or from the loader skips the forward and is
						// rethrown wrapped, leaving it to the servlet container.
						throw new ServletException(e);
					}
					
				} else {
					if (request.getContentType() != null &&
						((request.getContentType().startsWith("multipart/form-data")) ||
						(request.getContentType().startsWith("application/x-www-form-urlencoded")))) {
				        boolean foundUploadFile = false;
				        InputStream is = null;
				        String notificationEmailAddress = null;

						List<FileItem> fileItems = Utilities.parseRequest(request, LOG);
						Iterator<FileItem> iter = fileItems.iterator();
				        while (iter.hasNext()) {
				            FileItem item = iter.next();
				            if (!item.isFormField() && item.getFieldName().equals("usersFile")) {
				            	is = item.getInputStream();
				            	if (is != null) {
				            		foundUploadFile = true;
				            	}   	
				            } else if (item.isFormField() && item.getFieldName().equals("notificationEmailAddress")) {
				            	// The notification address is optional, decoded as UTF-8, stays
				            	// null if the form omits it, and is passed to the background
				            	// loader with the file.
				            	notificationEmailAddress = item.getString("UTF-8");
				            }
				        }
				                    	   
				        if (foundUploadFile) {
				            // The load runs in the background, so the 200 reply only means it
				            // started, not that any user was saved.
				            com.galranex.forms.service.UserLoader.loadUsersAsync(is, reqTenant, notificationEmailAddress);
							response.setStatus(HttpServletResponse.SC_OK);	

							response.getWriter().write("Users data load started.");


					   } else {
							// Unlike the validate and load actions, this path reports problems
							// directly as a 400 plain-text reply instead of forwarding.
							response.setStatus(HttpServletResponse.SC_BAD_REQUEST);	
					        response.getWriter().write("Users could not be loaded.  usersFile not found in multi-part post data.");
					   }

					} else {
						response.setStatus(HttpServletResponse.SC_BAD_REQUEST);	
						response.getWriter().write("Users could not be loaded.  Post request not multi-part.");
					}
	
				}
				
			}
			
		});
 
	}

}
