/*
 * Logs the current user out on GET and POST, timing each request with session metrics. The handler
 * returns early for a success=true request, then defers to a tenant security manager's logout URL
 * when one is configured. For quick-trial tenants whose stored trial session id matches the
 * current session, it hands off to a confirmation redirector unless confirm=true is given.
 * Otherwise it kills the subject, invalidates the session, and either writes a plain message for
 * JSON requests or redirects to a local target-uri or the login page, passing on an optional
 * locale.
 */
package com.galranex.forms.web;

import com.codahale.metrics.Timer;
import com.obvefen.metrics.SessionMetrics;
import com.obvefen.security.LoginContext;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.users.UsersMonitor;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.util.GenericBucketAdapter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Invalidates a user's web server session.
 * Handles both a get and post.
 */
public class LogoutResource extends Resource {
	/**
	 * The logger name is a fixed string rather than taken from the class.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.LogoutResource");

	/**
	 * Injected after construction; doHandle uses it, so requests must not reach the handler before
	 * injection.
	 */
	@Autowired private SessionMetrics sessionMetrics;
	private final Handler handler = new Handler() {
    	@Override
		public void doHandle(String path, 
    			HttpServletRequest request,
    			HttpServletResponse response) throws ServletException, IOException {
        	// The timer spans all handling, including redirects, and closes in finally so failed
        	// logouts are still timed.
        	Timer.Context time = sessionMetrics.timeLogout();
        	try {
        		super.doHandle(path,request,response);
        	}
        	finally {
        		time.close();
        	}
        }
		
		@Override
		public void handle(String path, 
						   HttpServletRequest request,
						   HttpServletResponse response) throws ServletException, IOException {
			// Read before the session is invalidated, since its id and tenant are needed for
			// logging afterwards.
			Subject subject = AuthUtil.getCurrentSubject(request);
			if ("true".equals(request.getParameter("success"))) {
				response.getWriter().write("Logout successful");
				return;
			}
			// This tenant comes from the login context, while the quick-trial check below uses the
			// subject's tenant id.
			Tenant tenant = LoginContext.getTenant();
			Redirector logoutHandler = getLogoutHandler(tenant);
			// A configured external handler takes over fully: this code then neither kills the
			// subject nor invalidates the session.
			if(logoutHandler != null) {
				logoutHandler.handle(path, request, response);
				return;
			}

			// Empty strings stand in when no subject is logged in; the tenant lookup below then
			// decides whether the quick-trial check runs.
			String userId = "";
			String tenantId = "";
			if(subject != null) {
				userId = subject.getId();
				tenantId = subject.getTenantId();
			}
			Tenant t = UserUtil.getTenant(tenantId);

			//check for quick trial (logout confirmation for saas builder/tenants)
			if (t != null
					&& !"true".equals(request.getParameter("confirm"))) {
				GenericBucketAdapter gba = GenericBucketAdapter.get(t);
				Boolean qtt = (Boolean) gba.getValue("saas_quick_trial");
				String qtsid = (String) gba.getValue("saas_quick_trial_session_id");
				// A null or false flag, a missing session id, or a different current session skips
				// the confirmation.
				if (qtt != null  && qtsid != null && qtt.booleanValue() && qtsid.equals(request.getSession().getId())) {
					LOGGER.debug("Confirming logout for quick trial tenant {} on logout", t.getName());
					confirmRedirector.handle(path, request,response);
					return;
				}
			}
			NotPublicGuardFilter.killCurrentUserSubject(request);
			// invalidate the session after logout _and_ any subsequent quick trial
			//			  logout confirmation

			request.getSession().invalidate();
			// A flag for later filters and handlers that the session no longer exists.
			request.setAttribute("SESSION_DESTROYED", true); // let downstream chain know
			if(subject != null) {
				LOGGER.info("Logout successful: {} (tenant user count = {})", userId + '@' + tenantId, UsersMonitor.getUserCount(tenantId));
			}
			String contentType = request.getHeader("Content-Type");
			// Prefix matching also accepts values with parameters, e.g. "application/json;
			// charset=UTF-8".
			if (contentType != null && contentType.startsWith("application/json")) {
				response.getWriter().write("Logout successful");
			} else {
				// Redirect to target-uri if there is one; otherwise go to the login page.
				String locale = request.getParameter("locale");
				String targetUri = request.getParameter("target-uri");
				if ( targetUri != null && targetUri.length() > 0 && isLocalTarget(targetUri, request) ) {
					// For example, "/home" with locale "fr" becomes "/home?locale=fr", and
					// "/home?x=1" becomes "/home?x=1&locale=fr".
					targetUri += ( locale != null && locale.length() > 0
							? (targetUri.indexOf('?') < 0 ? "?" : "&") + "locale=" + locale : "" );
					response.sendRedirect(targetUri);
				} else {
					// A relative "login" resolves against the request's path.
					response.sendRedirect("login" + ( locale != null && locale.length() > 0 ? "?locale=" +
							locale : "" ));
				}
			}
		}
	};

	/**
	 * Set once in the constructor and used only on the quick-trial branch.
	 */
	private Redirector confirmRedirector;
	
	/**
	 * @param confirmRedirector if quick trial edition of tenant, redirector to
	 * 								confirm onbeforeunload to terminate the trial session
	 */
	public LogoutResource(Redirector confirmRedirector) {
		this.confirmRedirector = confirmRedirector;
		// GET and POST share the same handler instance.
		handle("GET", getHandler());
		handle("POST", getHandler());
	}
	
	private Handler getHandler() {
		return handler;
	}

	private static boolean isLocalTarget(String targetUri, HttpServletRequest request) {
		try {
			URI uri = new URI(targetUri);
			String scheme = uri.getScheme();
			if (scheme == null && uri.getRawAuthority() == null)
				return true;
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
	/**
	 * Returns null when there is no tenant or the security manager gives no logout URL; otherwise
	 * it returns a forwarding Redirector to that URL.
	 */
	private Redirector getLogoutHandler(Tenant tenant) {
		if(tenant == null)
			return null;
		com.obvefen.security.SecurityManager sm = SecurityManagerFactory.getSecurityManager(tenant);
		String url = sm.getLogoutHandlerUrl(tenant.getId());
		if(url == null)
			return null;
		return new Redirector(url).forward();
	}
}
