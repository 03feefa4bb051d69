/*
 * Serves a subject's wizard settings through one GET and one POST handler, and both read the
 * Subject stored under the "com.obvefen.security.Subject" request attribute. GET with edit=true,
 * for an administrator on a deployment that is not standalone, sets profileUserId and an embedded
 * profile form URL as request attributes and delegates rendering to profileFormPage; every other
 * GET gets 404. POST parses the first uploaded file part as XML and builds a JSON object from
 * eight wizard parameters via TenantResource.fillInWizardsJSONString. It then writes the result
 * both to the DefaultSubject and to the license database.
 */
package com.obvefen.security;

import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.user.tenant.TenantResource;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONObject;

/**
 *
 * RESTful resource for a {@link com.obvefen.security.Subject}'s not topic specific wizards.  Currently limited to supporting
 * display and update of wizards.
 * 
 */
public class SubjectWizardsResource extends Resource {

	/**
	 * The handlers below read only profileFormPage from these parameters, capturing it once when
	 * this resource is constructed.
	 */
	public SubjectWizardsResource (final Redirector profileFormPage,
			final String userAttribute,
			final String currentUserAttribute,
			final String obvefenUserAttribute) {
		handle("GET", new Handler() {
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
				String edit = request.getParameter("edit");
				// A missing edit parameter is null, so the constant-first equals yields false and
				// the request falls through to 404 without an exception.
				if ("true".equals(edit)) {
					User globalUser = ApplicationContainer.getGlobalUser();
					Subject currentSubject = AuthUtil.getCurrentSubject(request);
					Subject userSubject = (Subject)request.getAttribute("com.obvefen.security.Subject");
					request.setAttribute("profileUserId", userSubject.getId());
					String profileFormUrl = null;
					// Both checks must pass: a non-administrator, or any standalone install, gets
					// 404 even with edit=true.
					if (currentSubject.hasRole("obvefen.Administrator") && !ApplicationContainer.isStandalone()) {
						//subject wizards visible only on SaaS for Admins
						String data = "(UserName:" + userSubject.getId() + ",Tenant:" + userSubject.getTenantId() + ")";
						// For subject id 42 in tenant 7 the data is "(UserName:42,Tenant:7)",
						// URL-encoded so its parentheses, colon and comma survive as one _data
						// query value; the path uses the global user's id, not the viewer's.
						profileFormUrl = ApplicationContainer.generateUrl(request, "/tn/d/user/" + globalUser.getId() + "/app/_bDd4YX76EduXFsA4l9RQeQ/formtype/_HqJvANU8Ed-LmPWfqTRnWQ/embed?_data=" + URLEncoder.encode(data, "utf-8"));
						request.setAttribute("profileFormUrl", profileFormUrl);
						// The two request attributes must be set before this call, because the
						// delegated page reads them.
						profileFormPage.handle(path, request, response);                        
					}else
						response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				}else
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);                        
			}
		});
		handle("POST", new Handler() {
			@SuppressWarnings("unchecked")
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
				Subject userSubject = (Subject)request.getAttribute("com.obvefen.security.Subject");
				InputStream is = null;
				List<FileItem> items;
				try {
					items = Utilities.parseRequest(request);
					// Only the first non-form part is used; later file parts and all plain form
					// fields are ignored.
					for (FileItem item : items) {
						if (!item.isFormField()) {
							is = item.getInputStream();
							break;
						}
					}
					// This exception is caught below and rethrown wrapped in a ServletException,
					// so a POST without a file part never writes a response body.
					if (is == null)
						throw new IllegalStateException("Subject wizards update POST request is missing content");

					XMLContentHandler x;
					// Try-with-resources closes the upload stream right after parsing, whether or
					// not parsing succeeds.
					try (InputStream in = is) {
						x = Utilities.getXMLContentHandler(in);
					}
					if (userSubject instanceof DefaultSubject) {
						DefaultSubject ds = (DefaultSubject)userSubject;
						// The flag turns true as soon as any of the eight fillInWizardsJSONString
						// calls returns true.
						boolean customWizards = false; //if no wizards then set ds.wizards to null.
						JSONObject wizardsJson = new JSONObject();
						// Each call receives the shared JSON object, the key and that key's raw
						// parameter value; its boolean result alone decides whether the key counts
						// toward customWizards.
						if (TenantResource.fillInWizardsJSONString(wizardsJson, "fa", 
								x.getParams().get("fa")))
							customWizards = true;
						if (TenantResource.fillInWizardsJSONString(wizardsJson, "ea", 
								x.getParams().get("ea")))
							customWizards = true;
						if (TenantResource.fillInWizardsJSONString(wizardsJson, "da", 
								x.getParams().get("da")))
							customWizards = true;
						if (TenantResource.fillInWizardsJSONString(wizardsJson, "ua", 
								x.getParams().get("ua")))
							customWizards = true;
						if (TenantResource.fillInWizardsJSONString(wizardsJson, 
								"ffa",
								x.getParams().get("ffa")))
							customWizards = true;
						if (TenantResource.fillInWizardsJSONString(wizardsJson, 
								"efa",
								x.getParams().get("efa")))
							customWizards = true;
						if (TenantResource.fillInWizardsJSONString(wizardsJson, 
								"dfa",
								x.getParams().get("dfa")))
							customWizards = true;
						if (TenantResource.fillInWizardsJSONString(wizardsJson, 
								"ufa",
								x.getParams().get("ufa")))
							customWizards = true;
						String wizards = wizardsJson.toString();
						// When none of the eight keys reported true, null is stored instead of the
						// JSON text, so an empty configuration is kept as null rather than "{}".
						ds.setWizards(customWizards ? wizards : null);
						// The database row is keyed by tenant id and subject id and gets the same
						// value as the in-memory subject.
						LicenseDBUtil.updateSaaSWizards(userSubject.getTenantId(), userSubject.getId(), 
								customWizards ? wizards : null);
						response.getWriter().println("Wizards successfully updated");
						// Returning here skips the failure message written after the try block.
						return;
					}
				} catch (Exception e) {
					throw new ServletException(e);                    
				}                
				// Reached only when the request's subject is not a DefaultSubject, including when
				// the attribute is null.
				response.getWriter().println("Could not update wizards");
			}
		});

	}
}
