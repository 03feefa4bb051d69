package com.galranex.forms.web;

import com.obvefen.flows.service.FlowService;
import com.obvefen.security.Subject;
import com.obvefen.user.tenant.LoadTenantFilter;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.service.FormInstanceService;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.StoragePackage;
import com.galranex.forms.storage.util.Downloader;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.util.FormsUtil;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to an individual application.
 * <p>
 * The following resource URIs are recognized:
 * <ul>
 * <li><code>&lt;user&gt;/app/&lt;application&gt;</code></li>
 * </ul>
 * The following HTTP methods are supported:
 * <ul>
 * <li><code>GET&lt;user&gt;/app/&lt;application&gt;</code><br />
 * Returns the deployment archive representing the application.</li>
 * <li>
 * <code>DELETE &lt;user&gt;/app/&lt;application&gt;</code><br />
 * Removes
 * the resource from the user's applications and redirects to
 * <code>&lt;user&gt;/app</code>.<br /><br />
 * </li>
 * <li>
 * <code>PUT &lt;user&gt;/app/&lt;application&gt;</code><br />
 * The following actions are supported:
 * <ul>
 * <li><code>Update</code><br />
 * Updates the
 * name, description, action base URLs, color scheme and theme of this
 * application.</li>
 * </ul>
 * After the action is performed, the response is redirect to the
 * location specified by the <code>dest</code> parameter. Valid values
 * are:
 * <ul>
 * <li><code>&lt;empty&gt;</code> -- redirect to
 * <code>&lt;user&gt;/app</code> (default)</li>
 * <li><code>schemas</code> -- redirect to
 * <code>&lt;user&gt;/app/&lt;application&gt;/schema</code></li>
 * <li><code>forms</code> -- redirect to
 * <code>&lt;user&gt;/app/&lt;application&gt;/formtype</code></li>
 * <li><code>flows</code> -- redirect to
 * <code>&lt;user&gt;/app/&lt;application&gt;/flowtype</code></li>
 * <li><code>themes</code> -- redirect to
 * <code>&lt;user&gt;/app/&lt;application&gt;/theme</code></li>
 * </ul>
 * </li>
 * </ul>
 */
public class ApplicationResource extends Resource {
	public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.FormTypeResource");
	public static final String SUBMISSIONS_URL_TEMPLATE =
		"/user/{2}/app/{3}/submissions";
	//url parameter names
	public static final String DESTINATION_PARAMETER = "dest";

	//possible destination values
	public static final String DESTINATION_FORMS = "forms";
	public static final String DESTINATION_SCHEMAS = "schemas";
	public static final String DESTINATION_FLOWS = "flows";
	public static final String DESTINATION_THEMES = "themes";

	/**
	 * Generates the URL to the application's submission table.
	 */
	public static String getSubmissionsUrl(HttpServletRequest rq,
			User user, Application app, FormType ft, boolean includeQuery)
	{
		String baseUrl = ApplicationContainer.generateUrl(rq, "");
		String url = MessageFormat.format
		(SUBMISSIONS_URL_TEMPLATE, rq.getContextPath(), rq.getServletPath(), user.getId(), app.getId(), ft.getId());

		String query = rq.getQueryString();

		if (query == null || !includeQuery) {
			query = "";
		} else {
			query = "?" + query;
		}

		return baseUrl + url + query;
	}

	public ApplicationResource(final String templateUrl,
			final String appId,
			final String userAttribute,
			final String applicationAttribute,
			final String obvefenUserAttribute)
	{

		handle("GET", new Handler() {
			public void handle
			(String path, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
				// if edit=true forward to the edit page, otherwise download the application
				String edit = request.getParameter("edit");

				if ("true".equals(edit)) {
					new Redirector(templateUrl).forward().handle(path, request, response);
				}
				else {
					Application application =
						(Application) request.getAttribute(applicationAttribute);
					response.setContentType("application/zip");
					response.setHeader("Content-Disposition", "attachment; filename=" +
							FormsUtil.toValidQName(application.getName()) + "_app.zip");

					// typically this is only an issue when we use a proxy to do
					// this http protocols like ie have issues with proxies, so we have
					// to clear the pragma and expires...
					//
					response.setHeader("Cache-control","private, max-age=0, must-revalidate");
					response.setHeader("Pragma","");
					response.setHeader("Expires",null);

					Downloader downloader =
						PersisterManager.getPersister().getDownloader();
					downloader.downloadApplication
					(application, response.getOutputStream());
				}
			}
		});
		handle("DELETE", new TransactedResourceHandler() {
			public void handle
			(String path, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
				User user =
					(User) request.getAttribute(userAttribute);
				Application app =
					(Application) request.getAttribute
					("com.galranex.forms.user.Application.original");
				Subject subject =
					AuthUtil.getSubject(request, user.getTenant().getId());
				FormsService fs = ApplicationContainer.getFormsService
				(request, response);
				try {
					fs.deleteApplication(subject, app, request);
				}
				catch(Exception e){
					throw new ServletException(e);
				}

				// invalidate the cached tenant entry
				LoadTenantFilter.invalidateTenant(user.getTenant());

				response.sendRedirect("../app");
			}
		});
		handle("PUT", new TransactedResourceHandler() {
			public void handle
			(String path, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
				String action = request.getParameter("action");

				Application application = (Application) request.getAttribute
				("com.galranex.forms.user.Application.original");

				if ("Update".equals(action)) {
					User user =
						(User) request.getAttribute(userAttribute);
					String name = request.getParameter("name");
					String description = request.getParameter("description");
					String themeId = request.getParameter("theme");
					String colorScheme = request.getParameter("colorScheme");
					String formActionBaseURL = request.getParameter("formActionBaseURL");
					String docActionBaseURL = request.getParameter("docActionBaseURL");

					if (formActionBaseURL == null) {
						formActionBaseURL = "";
					}

					if (docActionBaseURL == null) {
						docActionBaseURL = "";
					}

					if (!application.getName().equals(name)) {
						application.setName(name);
					}
					if (!application.getDescription().equals(description)) {
						application.setDescription(description);
					}
					if (!formActionBaseURL.equals(application.getFormActionBaseURL())) {
						application.setFormActionBaseURL(formActionBaseURL);
					}
					if (!docActionBaseURL.equals(application.getDocActionBaseURL()))
						application.setDocActionBaseURL
						(docActionBaseURL);
					if (!colorScheme.equals(application.getColorScheme())) {
						application.setColorScheme
						(colorScheme);
					}

					if (themeId != null) {
						User obvefenUser =
							(User) request.getAttribute(obvefenUserAttribute);
						// theme id is either from request user or global user
						if (setTheme(user, application, themeId) ||
							setTheme(obvefenUser, application, themeId)) {
							// theme changed - clear the cache
							String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();

							CacheUtil.clearFormCache(cachePath, user, application);
							CacheUtil.clearFlowCache(cachePath, user, application);
						}
					}
				}
				/////////////////////////////////////////////////////////////////////

				//the initial request should have provided a destination url
				String dest=request.getParameter(DESTINATION_PARAMETER);

				if(dest==null || dest.length()==0){
					response.sendRedirect("../app");
				}
				else if(DESTINATION_FORMS.equals(dest)){
					response.sendRedirect("../app/"+application.getId()+"/formtype");
				}
				else if(DESTINATION_SCHEMAS.equals(dest)){
					response.sendRedirect("../app/"+application.getId()+"/schema");
				}
				else if(DESTINATION_FLOWS.equals(dest)){
					response.sendRedirect("../app/"+application.getId()+"/flowtype");
				}
				else if(DESTINATION_THEMES.equals(dest)){
					response.sendRedirect("../app/"+application.getId()+"/theme");
				}

			}
		});
	}

	public static void cleanupUsingInstances(Subject subject, Application app,
			HttpServletRequest request)
	throws IOException {
		for (FormTypeWrapper ftw: app.getFormTypes()) {
			FormType ft = (FormType)ftw.eGet(StoragePackage.eINSTANCE.getFormTypeWrapper_FormType(), false);

			if (ft != null && !ft.eIsProxy()) {
				if ((ftw != null) && (ftw.getFormType() != null)) {
					FormInstanceService.cleanupInstances
					(subject, app, ftw.getFormType());
				}
			}
		}

		for (FlowTypeWrapper ftw: app.getFlowTypes()) {
			if ((ftw == null) || (ftw.getFlowType() == null))
				continue;

			FlowType flt = (FlowType)ftw.eGet(StoragePackage.eINSTANCE.
					getFlowTypeWrapper_FlowType(), false);

			if (!flt.eIsProxy()) {
				FlowService.cleanupInstances
				(subject, app, ftw.getFlowType());
			}
		}
	}

	private boolean setTheme(User user, Application application, String themeId) {
		for (Object o: application.getThemes()) {
			Theme theme = (Theme) o;
			if (themeId.equals(theme.getId())) {
				application.setTheme(theme);
				return true;
			}
		}

		for (Theme theme: user.getThemes()) {
			if (themeId.equals(theme.getId())) {
				application.setTheme(theme);
				return true;
			}
		}

		return false;
	}
}
