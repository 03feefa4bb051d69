/*
 * Attaches the tenant area's routes to the forms framework's Mapper, each resource wrapped by
 * guarded(...) with the scopes it needs. tenant() maps the tenant pages onto XSL views through
 * forward(...), user() adds a GET route that only redirects, and app() adds a deploy toggle whose
 * filter first resolves the form or flow type named in the path. The constants are the view paths
 * and the request attribute that carries the captured id.
 */
package com.obvefen.user.tenant;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Mapper;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.DeployableType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.MiscResources;
import com.galranex.forms.web.routes.Attrs;
import com.galranex.forms.web.routes.AreaRoutes;

/**
 * Tenants. Lives here because TenantResource's constructor is package-private.
 *
 * <pre>
 * /tn                         tenant list / new tenant       (administrator)
 * /tn/{t}                     tenant page, edit, delete      (tenant admin)
 * /tn/{t}/copy (administrator)  /manage  /productionforms  /submissions (monthly; annual plan: annual)   (tenant admin)
 * /tn/{t}/u/{uuid}/manage      the administrator's landing after sign-in: to /tn/{t}/manage
 * {o}/app/{a}/formorflowtype/{id}/toggledeploy   POST: development/production  (owner or tenant admin)
 * </pre>
 */
public class TenantRoutes extends AreaRoutes {

	public static final String LIST_PAGE = "/WEB-INF/xsl/app/tenants.xsl";
	public static final String NEW_PAGE = "/WEB-INF/xsl/app/newtenant.xsl";
	public static final String EDIT_PAGE = "/WEB-INF/xsl/app/edittenant.xsl";
	public static final String TENANT_PAGE = "/WEB-INF/xsl/app/tenant.xsl";
	public static final String COPY_PAGE = "/WEB-INF/xsl/app/copytenant.xsl";
	public static final String CONFIGURATION_PAGE = "/WEB-INF/xsl/app/tenantConfiguration.xsl";
	public static final String PRODUCTION_FORMS_PAGE = "/WEB-INF/xsl/app/tenantProductionForms.xsl";
	public static final String MONTHLY_SUBMISSIONS_PAGE = "/WEB-INF/xsl/app/tenantMonthlySubmissions.xsl";
	public static final String ANNUAL_SUBMISSIONS_PAGE = "/WEB-INF/xsl/app/tenantAnnualSubmissions.xsl";
	/** The id of .../formorflowtype/{id}. */
	public static final String FORM_OR_FLOWTYPE_ID = "formorflowtype.id";

	/**
	 * Every pattern ends in "/?$", so a path matches with or without a trailing slash.
	 */
	@Override
	protected void tenant(Mapper m) {
		m.attach("/tn/?$", guarded(new TenantFactoryResource(LIST_PAGE, NEW_PAGE), scopes().admin()));
		m.attach("/?$", guarded(new TenantResource(forward(EDIT_PAGE), forward(TENANT_PAGE)), scopes().tenantAdmin()));
		m.attach("/copy/?$", guarded(new TenantCopyResource(forward(COPY_PAGE)), scopes().admin()));
		// Unlike the other routes here, manage is guarded by two scopes, tenantAdmin and
		// adminRoles.
		m.attach("/manage/?$", guarded(new TenantConfigurationResource(forward(CONFIGURATION_PAGE)),
				scopes().tenantAdmin(), scopes().adminRoles()));
		m.attach("/productionforms/?$", guarded(new TenantProductionFormsResource(forward(PRODUCTION_FORMS_PAGE)),
				scopes().tenantAdmin()));
		// The submissions resource is given both the monthly and the annual view and picks one of
		// them itself.
		m.attach("/submissions/?$", guarded(new TenantSubmissionsResource(forward(MONTHLY_SUBMISSIONS_PAGE),
				forward(ANNUAL_SUBMISSIONS_PAGE)), scopes().tenantAdmin()));
	}

	@Override
	protected void user(Mapper m) {
		m.attach("/manage/?$", guarded(new Resource() {
			{
				// Only GET is handled here; the resource does nothing else.
				handle("GET", new Handler() {
					@Override
					public void handle(String path, HttpServletRequest request, HttpServletResponse response)
							throws ServletException, IOException {
						// The tenant must already be on the request as Attrs.TENANT; without it,
						// tenant.getId() throws a NullPointerException.
						Tenant tenant = (Tenant) request.getAttribute(Attrs.TENANT);
						String query = request.getQueryString();
						// The target is built from the context and servlet paths, so it stays
						// inside this application, and the original query is kept: context /forms,
						// servlet /app, tenant t1, query x=1 give /forms/app/tn/t1/manage?x=1.
						response.sendRedirect(request.getContextPath() + request.getServletPath() + "/tn/"
								+ tenant.getId() + "/manage" + (query != null ? "?" + query : ""));
					}
				});
			}
		}, scopes().admin()));
	}

	@Override
	protected void app(Mapper m) {
		// The regex group captures the id, and the last argument names the request attribute that
		// loadFormOrFlowType reads it from; the filter is passed to guarded after the owner scope.
		m.attach("/formorflowtype/([^/]+)/toggledeploy/?$", guarded(MiscResources.formOrFlowDeployResource(),
				scopes().owner(), loadFormOrFlowType()), FORM_OR_FLOWTYPE_ID);
	}

	/** The form type, else the flow type, of the id under the application; none: the resource answers 404. */
	private static Filter loadFormOrFlowType() {
		return new Filter() {
			@Override
			protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				Application app = (Application) request.getAttribute(Attrs.APPLICATION);
				String id = (String) request.getAttribute(FORM_OR_FLOWTYPE_ID);
				// The form type is tried first, so an id that names both a form type and a flow
				// type resolves to the form type.
				DeployableType type = FormsService.getFormType(app, id);
				if (type == null) {
					type = FormsService.getFlowType(app, id);
				}
				// When neither type is found, no attribute is set.
				if (type != null) {
					request.setAttribute(ApplicationContainer.FORM_OR_FLOWTYPE_ATTRIBUTE, type);
				}
				// This is called whether or not a type was found, so the request goes on either
				// way.
				super.handle(path, request, response);
			}
		};
	}
}
