/*
 * Guards requests for a resource owned by a user, then either passes them down the chain through
 * super.handle, shows an error, or redirects to a login page. It reads the web user, the owning
 * user, an optional Public resource and the security subject from request attributes. A public URL
 * reaches only a public resource with global scope. Otherwise access comes from operation
 * permissions for the web user or the API user or, with no Public resource, from admin rights,
 * ownership or an allowed HTTP method. Most denials end the current subject's session and go
 * through redirectLogin.
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.security.obvefen.DelegatingSecurityManager;
import com.obvefen.security.util.SecuredUtil;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Public;
import com.galranex.forms.core.PublicScope;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.security.Operation;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.UiUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublicGuardFilter extends Filter {
	private static final Logger LOGGER = 
		LoggerFactory.getLogger("com.obvefen.forms.web.PublicGuardFilter");


	/**
	 * Names of the request attributes holding the web current user, the resource owner and the
	 * Public resource.
	 */
	private String currentUserAttribute;
	private String userAttribute;
	private String publicAttribute;
	/**
	 * Allowed HTTP methods for the non-public branch; null allows any method.
	 */
	private String[] methods;
	private String messageError = ObvefenStrings.get(91012);

	/**
	 * Placeholders are servlet path, tenant id, owner id and application id; the encoded target
	 * URI is appended after "target-uri=".
	 */
	private static final String APP_LOGIN_URL_TEMPLATE = "{0}/tn/{1}/user/{2}/app/{3}/login?target-uri=";
	private static final String TENANT_LOGIN_URL_TEMPLATE = "{0}/tn/{1}/login?target-uri=";

	public PublicGuardFilter(String currentUserAttribute, String userAttribute, String publicAttribute,
			String[] methods) {
		this.currentUserAttribute = currentUserAttribute;
		this.userAttribute = userAttribute;
		this.publicAttribute = publicAttribute;
		this.methods = methods;
	}

	/**
	 * Checks run in a fixed order: public-URL scope, access, SSO restriction, then owner disabled
	 * or expired. Each failing check writes the response and returns before the chain runs.
	 */
	@Override
	protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		User currentUser = (User) request.getAttribute(this.currentUserAttribute);
		User user = (User) request.getAttribute(this.userAttribute);
		Subject subject = AuthUtil.getCurrentSubject(request);
		Public publicable = null;
		// With no public attribute name configured, publicable stays null and the
		// admin/owner/method branch decides access.
		if (publicAttribute != null) {
			publicable = (Public) request.getAttribute(this.publicAttribute);
		}

		// check for public url
		if (ApplicationContainer.isPublicUrl(request) &&
				(
						publicable == null ||
						!publicable.isPublic() ||
						publicable.getScope() != PublicScope.GLOBAL_LITERAL
				)) {
			// A non-public or non-global resource reached through a public URL is sent to its
			// private form instead of being denied.
			String privateUrl = ApplicationContainer.toPrivateUrl(request);
			LOGGER.info("Cannot access a resource that is not public using a public url. Redirecting to private url {}", privateUrl);
			response.sendRedirect(privateUrl);
			return;
		}

		// check current user api
		User apiUser = LoadCurrentUserFilter.getCurrentUser(request, publicable);

		Tenant tenant = Utilities.getRequestTenant(request);

		// if user has access, or is instance admin or tenant admin continue
		if (publicable != null) {
			// Only edit=true requires EDIT; an absent or different value checks USE.
			Operation operation = "true".equals(request.getParameter("edit")) ? Operation.EDIT : Operation.USE;
			// Access is granted if either the web user or the API user may perform the operation.
			if (
					!SecuredUtil.canDoOperation(subject, currentUser, publicable, user, operation) &&
					!SecuredUtil.canDoOperation(subject, apiUser, publicable, user, operation)
				) {

				// Defaults so the tenant comparison below needs no null check on tenant.
				String requestTenantId = "";
				if (tenant!= null)
					requestTenantId = tenant.getId();

				// An authenticated subject of this same tenant keeps its session and sees a plain
				// error. Anyone else is logged out and sent to login.
				if (subject!=null && subject.getTenantId().equals(requestTenantId) && subject.isAuthenticated()) {
					handleShowErrorWithoutKillingCurrentSubject(path, request, response, ObvefenStrings.get(91026));
				} else {
					handleNotAllowed(path, request, response, currentUser, user, this.messageError);
				}
				return;
			}
			PublicScope ps = publicable.getScope();
			// SSO subjects are refused tenant-scoped resources flagged as SSO-prohibited, even
			// after passing the permission check.
			if (ps.equals(PublicScope.TENANT_LITERAL) && publicable.isSso_prohibited() && subject != null && subject.isSSO()){
				handleNotAllowed(path, request, response, currentUser, user, this.messageError);
				return;
			}
		} else {
			// Denied only when every exemption fails: not an instance admin, not a tenant admin,
			// not the owner, and the method is not allowed.
			if (
				!SecuredUtil.isInstanceAdmin(subject) && !SecuredUtil.isTenantAdmin(subject, tenant) &&
				(currentUser == null || !AuthUtil.isSame(currentUser, user)) &&
				!isAllowedMethod(request.getMethod())
			) {
				handleNotAllowed(path, request, response, currentUser, user, this.messageError);
				return;
			}
		}
		// These owner checks run only after access is granted, so only permitted callers see these
		// messages.
		if (!user.isEnabled()) {
			request.setAttribute("message-error", "This resource belongs to a disabled user.");
			new Redirector("/WEB-INF/xsl/core/messageerror.xsl").forward().handle(path, request, response);
			return;
		}
		if (user.isExpired()) {
			request.setAttribute("message-error", "This resource belongs to an expired user.");
			new Redirector("/WEB-INF/xsl/core/messageerror.xsl").forward().handle(path, request, response);
			return;
		}
		// Downstream handlers see the API user as the current user. The finally block puts the web
		// user back even if the chain throws.
		try {
			if (apiUser != null) {
				// we override the current user with the apiCurrentUser
				request.setAttribute(this.currentUserAttribute, apiUser);
			}
			super.handle(path, request, response);
		} finally {
			if (apiUser != null) {
				// restore the actual "Web" currentUser.
				request.setAttribute(this.currentUserAttribute, currentUser);
			}
		}
	}

	/**
	 * The match is exact and case-sensitive, so "get" does not match "GET".
	 */
	private boolean isAllowedMethod(String method) {
		if (methods == null) {
			return true;
		}
		//Iterate through the allowed methods
		for (String allowedMethod : methods) {
			if (method.equals(allowedMethod)) {
				return true;
			}
		}
		
		return false;
	}

	
	/**
	 * The subject is killed before redirecting so the login page starts without the old session.
	 */
	public static void handleNotAllowed(String path, HttpServletRequest request, HttpServletResponse response, User currentUser, User user, String messageError) throws ServletException, IOException {
		// need to be logged in. remove the current session
		NotPublicGuardFilter.killCurrentUserSubject(request, currentUser);
		redirectLogin(path, request, response, messageError);
	}

	public static void handleShowErrorWithoutKillingCurrentSubject(
			String path,
			HttpServletRequest request,
			HttpServletResponse response,
			String messageError) throws ServletException, IOException {
		redirectError(path, request, response, messageError);
	}

	/**
	 * The locale comes from the "locale" parameter, with the request's locale also passed to the
	 * resolver; the message is translated with it.
	 */
	public static void redirectError(String path, HttpServletRequest request, HttpServletResponse response, String messageError) throws ServletException, IOException {
		String locale = ObvefenLocaleResolver.getLocalePrefString(request.getParameter("locale"), request.getLocale());
		UiUtil.handleError(path, request, response, ObvefenLocaleResolver.translate(locale, messageError), null, locale);
	}
	
	/**
	 * Builds the login redirect URL, choosing the application login, then tenant login, then the
	 * global login.
	 */
	public static void redirectLogin(String path, HttpServletRequest request, HttpServletResponse response, String messageError) throws UnsupportedEncodingException, ServletException, IOException {
		String locale = request.getParameter("locale");

		Tenant t = null;
		try {
				// An IllegalStateException from tenant lookup is treated as having no tenant.
				t = Utilities.getRequestTenant(request);
		} catch (IllegalStateException e) {
			t = null;
		}

		if (t != null) {
			Object sm = SecurityManagerFactory.getSecurityManager(t);
			// With a delegating security manager the login page cannot sign in, so an error
			// message is shown instead.
			if (sm instanceof DelegatingSecurityManager) {
				// in this case, we cannot sign in with login.xsl; just show a message instead
				redirectError(path, request, response, ObvefenStrings.get(206705));
				return;
			}
		}

		// check if we are on a user app's flow
		StringBuilder sb = new StringBuilder();
		Application a = (Application)request.getAttribute("com.galranex.forms.user.Application.original");
		if (a != null) {
			// For example, servlet path "/web", tenant "t1", owner "u1" and app "a1" give
			// "/web/tn/t1/user/u1/app/a1/login?target-uri=".
			sb.append(MessageFormat.format(APP_LOGIN_URL_TEMPLATE, request.getServletPath(), t.getId(), a.getOwner().getId(), a.getId()));
		} else if (t != null) {
			sb.append(MessageFormat.format(TENANT_LOGIN_URL_TEMPLATE, request.getServletPath(), t.getId()));
		} else {
			sb.append("/web/login?target-uri=");
		}

		// The original URI plus any non-empty query is encoded as one value, so its "?" and "&" do
		// not split the outer query.
		sb.append(URLEncoder.encode(request.getRequestURI() + (request.getQueryString() != null && request.getQueryString().length() > 0 ? "?" + request.getQueryString() : ""), "utf-8"));
		sb.append("&message-error=");
		// The message is translated before encoding, using the raw locale parameter, which may be
		// null.
		sb.append(URLEncoder.encode(ObvefenLocaleResolver.translate(locale, messageError), "utf-8"));

		// for embedding, please add any new params here
		addParam(sb, "_referrer_url", request.getParameter("_referrer_url"));
		addParam(sb, "embed", request.getParameter("embed"));
		addParam(sb, "_iframe_id", request.getParameter("_iframe_id"));
		addParam(sb, "locale", locale);	
		addParam(sb, "_themeId", request.getParameter("_themeId"));
		addParam(sb, "browserok", request.getParameter("browserok"));
		// Sent as a client redirect rather than a forward, so the browser URL changes to the login
		// page.
		new Redirector(sb.toString()).redirect().handle(path, request, response);
	}

	/**
	 * Null or empty values are skipped so no empty parameters appear. Values are UTF-8 encoded,
	 * while names are appended as they are.
	 */
	private final static void addParam(StringBuilder sb, String name, String param) throws UnsupportedEncodingException {
		if (param != null && param.length() > 0) {
			sb.append("&");
			sb.append(name);
			sb.append("=");
			sb.append(URLEncoder.encode(param, "utf-8"));
		}
	}
}
