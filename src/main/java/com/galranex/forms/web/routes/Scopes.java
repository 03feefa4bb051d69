package com.galranex.forms.web.routes;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.galranex.forms.core.Baselet;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.LicenseFilter;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.AuthGuardFilter;
import com.galranex.forms.web.LoadControlFilter;
import com.galranex.forms.web.LoadCurrentUserFilter;
import com.galranex.forms.web.LoadFormFilter;
import com.galranex.forms.web.LoadFormTypeFilter;
import com.galranex.forms.web.LoadSubmissionContainerAttributesFilter;
import com.galranex.forms.web.LoadUserFilter;
import com.galranex.forms.web.NotPublicGuardFilter;
import com.galranex.forms.web.PublicGuardFilter;
import com.galranex.forms.web.XHTMLCacheFilter;
import com.obvefen.flows.LoadActivityFilter;
import com.obvefen.flows.LoadFlowFilter;
import com.obvefen.flows.LoadFlowTypeFilter;
import com.obvefen.security.LicenseGuardFilter;
import com.obvefen.security.LoadSubjectFilter;
import com.obvefen.security.Subject;
import com.obvefen.user.tenant.LoadTenantFilter;
import com.obvefen.webapp.WebAppFilters;

/**
 * The loaders and guards of each scope of the tree, outermost first. Every call returns new
 * filter instances (a scope appears at several places of the tree). The guards used by single
 * routes are here too, so all areas guard alike.
 */
public class Scopes {

	/** Forwarded to by guards that send a caller to sign in (target-uri and message-error set). */
	public static final String LOGIN_PAGE = "/WEB-INF/xsl/webapp/login.xsl";
	public static final String APP_ERROR_PAGE = "/WEB-INF/xsl/app/appError.xsl";

	/**
	 * /tn/{t} and the default tenant: licence, tenant, current user, container sign-on, sign-on
	 * announced to the tenant's security manager (obvefen.auth.token), the tenant's session
	 * timeout for sessions not signed in.
	 */
	public Filter[] tenant() {
		return new Filter[] { new LicenseFilter(), new LoadTenantFilter(Attrs.TENANT_ID, Attrs.TENANT),
				new LoadCurrentUserFilter(Attrs.CURRENT_USER), WebAppFilters.containerSecurityFilter(),
				WebAppFilters.guardAuthTokenFilter(login()), WebAppFilters.setPublicSessionTimeoutFilter(),
				globalUser() };
	}

	/** Attrs.OBVEFEN_USER: the global user (system themes, the product's own applications). */
	protected Filter globalUser() {
		return new Filter() {
			@Override
			protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				request.setAttribute(Attrs.OBVEFEN_USER, ApplicationContainer.getGlobalUser());
				super.handle(path, request, response);
			}
		};
	}

	/**
	 * /api: HTTP Basic sign-in (or the session's subject; the tenant is the subject's), then the
	 * tenant scope with its licence check.
	 */
	public Filter[] api() {
		Filter[] tenant = tenant();
		Filter[] all = new Filter[tenant.length + 1];
		all[0] = new com.galranex.forms.web.BasicAuthenticationFilter(Attrs.TENANT_ID);
		System.arraycopy(tenant, 0, all, 1, tenant.length);
		return all;
	}

	/** /user/{u} and /u/{uuid}: the owner of what follows. */
	public Filter[] user() {
		return new Filter[] { new LoadUserFilter(Attrs.USER_ID, Attrs.USER, Attrs.USER_UUID),
				WebAppFilters.guardExpiredTenant() };
	}

	/** /subject/{s}: the subject (account) addressed. */
	public Filter[] subject() {
		return new Filter[] { new LoadSubjectFilter(Attrs.SUBJECT_ID, Attrs.SUBJECT) };
	}

	/** .../app/{a}. */
	public Filter[] app() {
		return new Filter[] { new LoadApplicationFilter(Attrs.APP_ID, Attrs.USER) };
	}

	/**
	 * /task/{sid} where a resource needs the task's application: the owner, application and flow
	 * type ids of the task's submission, then their owner and application loaded.
	 */
	public Filter[] task() {
		Filter[] user = user();
		Filter[] app = app();
		Filter[] all = new Filter[1 + user.length + app.length];
		all[0] = new LoadSubmissionContainerAttributesFilter(TaskRoutes.TASK_ID, Attrs.USER_ID, Attrs.APP_ID,
				Attrs.FLOWTYPE_ID);
		System.arraycopy(user, 0, all, 1, user.length);
		System.arraycopy(app, 0, all, 1 + user.length, app.length);
		return all;
	}

	/** {o}/space/{s}: the space of the user (SpaceRoutes.SPACE_ID). */
	public Filter[] space() {
		return new Filter[] { new com.obvefen.spaces.LoadSpaceFilter(SpaceRoutes.SPACE_ID, appError()) };
	}

	/** .../formtype/{ft}: the form type, usable by others when it is public. */
	public Filter[] formType() {
		return new Filter[] { new LoadFormTypeFilter(Attrs.FORMTYPE_ID, Attrs.FORMTYPE, false),
				new PublicGuardFilter(Attrs.CURRENT_USER, Attrs.USER, Attrs.FORMTYPE, null) };
	}

	/** .../form/{f}: the form instance (or editing copy), guarded by its type's public flag. */
	public Filter[] form() {
		return new Filter[] { new LoadFormFilter(Attrs.FORM_ID, Attrs.FORM, appError()),
				new AuthGuardFilter(Attrs.FORM, (String[]) null) };
	}

	/** .../flowtype/{ft}: flows licensed, the flow type, usable by others when it is public. */
	public Filter[] flowType() {
		return new Filter[] { flows(), new LoadFlowTypeFilter(Attrs.FLOWTYPE_ID, Attrs.FLOWTYPE),
				new PublicGuardFilter(Attrs.CURRENT_USER, Attrs.USER, Attrs.FLOWTYPE, null) };
	}

	/** .../flow/{f}: flows licensed, the flow of the subject's cache (a run or a designer's copy). */
	public Filter[] flow() {
		return new Filter[] { flows(), new LoadFlowFilter(Attrs.FLOW_ID, FlowRoutes.FLOW, appError()) };
	}

	/** .../flow/{f}/activity/{a}: the activity of the flow. */
	public Filter[] activity() {
		return new Filter[] { new LoadActivityFilter(FlowRoutes.FLOW, FlowRoutes.ACTIVITY_ID, FlowRoutes.ACTIVITY) };
	}

	/** The licence has the flows feature (LIC_FLOWS). */
	public Filter flows() {
		return new LicenseGuardFilter(LicenseGuardFilter.LIC_FLOWS);
	}

	/** .../form/{f}/control/{c}: the control of the form. */
	public Filter[] control() {
		return new Filter[] { new LoadControlFilter(Attrs.FORM, Attrs.CONTROL_ID, Attrs.CONTROL) };
	}

	/** The gzip XHTML cache in front of a form page. */
	public Filter formCache() {
		return new XHTMLCacheFilter(Attrs.APPLICATION, Attrs.FORM);
	}

	// ---- guards for single routes ----

	/** The owner (user attribute) of the resource, a tenant admin of the tenant or an administrator. */
	public Filter owner() {
		return new NotPublicGuardFilter(Attrs.CURRENT_USER, new String[] { Attrs.USER }, null, false, null);
	}

	/**
	 * As owner(), and a publisher of the request's tenant: the publisher list links to the
	 * designers' applications, whose forms a publisher publishes as templates.
	 */
	public Filter ownerOrPublisher() {
		return new NotPublicGuardFilter(Attrs.CURRENT_USER, new String[] { Attrs.USER },
				new String[] { "obvefen.Publisher" }, false, null);
	}

	/** A tenant admin of the request's tenant, or an administrator. */
	public Filter tenantAdmin() {
		return new NotPublicGuardFilter(Attrs.CURRENT_USER, null, new String[] { "obvefen.TenantAdmin" }, false, null);
	}

	/** An administrator only: a signed-in tenant admin or other user gets the 403 page. */
	public Filter admin() {
		return new NotPublicGuardFilter(Attrs.CURRENT_USER, null, null, false, null) {
			@Override
			protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				Subject subject = AuthUtil.getCurrentSubject(request);
				if (subject != null && subject.isAuthenticated() && !subject.isAnonymous()
						&& !subject.hasRole("obvefen.Administrator")) {
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					request.getRequestDispatcher("/WEB-INF/xsl/app/private.xsl").forward(request, response);
					return;
				}
				super.handle(path, request, response);
			}
		};
	}

	/**
	 * For views that show links by the caller's roles: ApplicationContainer.OBVEFEN_ADMIN_ATTRIBUTE
	 * and TENANT_ADMIN_ATTRIBUTE, true when the signed-in subject has the role.
	 */
	public Filter adminRoles() {
		return new Filter() {
			@Override
			protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				Subject subject = AuthUtil.getCurrentSubject(request);
				boolean signedIn = subject != null && subject.isAuthenticated() && !subject.isAnonymous();
				request.setAttribute(ApplicationContainer.OBVEFEN_ADMIN_ATTRIBUTE,
						signedIn && subject.hasRole("obvefen.Administrator"));
				request.setAttribute(ApplicationContainer.TENANT_ADMIN_ATTRIBUTE,
						signedIn && subject.hasRole("obvefen.TenantAdmin"));
				super.handle(path, request, response);
			}
		};
	}

	/** The subject of the subject attribute itself, or a tenant admin. */
	public Filter permittedSubject() {
		return WebAppFilters.guardPermittedSubjectFilter(login());
	}

	/**
	 * After permittedSubject(): the subject itself (LoadSubjectFilter then puts the signed-in subject
	 * in Attrs.SUBJECT), else as tenantAdmin() a tenant admin of the subject's tenant or an administrator.
	 */
	public Filter subjectOrTenantAdmin() {
		return new NotPublicGuardFilter(Attrs.CURRENT_USER, new String[] { "subjectItself" },
				new String[] { "obvefen.TenantAdmin" }, true, null) {
			@Override
			protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				if (request.getAttribute(Attrs.SUBJECT) == AuthUtil.getCurrentSubject(request)) {
					request.setAttribute("subjectItself", request.getAttribute(Attrs.CURRENT_USER));
				}
				super.handle(path, request, response);
			}
		};
	}

	/** A signed-in member of the request's tenant. */
	public Filter tenantUser() {
		return WebAppFilters.guardTenantUser(login(), false);
	}

	public Redirector login() {
		return new Redirector(LOGIN_PAGE).forward();
	}

	public Redirector appError() {
		return new Redirector(APP_ERROR_PAGE).forward();
	}

	/** Chains the filters in order and attaches the last one to next; returns the first. */
	public static Baselet chain(Baselet next, Filter... filters) {
		Baselet head = next;
		for (int i = filters.length - 1; i >= 0; --i) {
			filters[i].attach(head);
			head = filters[i];
		}
		return head;
	}
}
