/*
 * Switches the session to another user: a GET handler compares the subject stored on the request
 * with the current one and, if they differ, calls doLoginAs, then hands off to
 * LoginResource.redirectSuccess. doLoginAs first clears the current user's subject, checks that
 * the tenant's security manager supports login-as and, optionally, the tenant user count, then
 * logs in through SecurityUtil. On success it records the session, stores a token for the obvefen
 * security manager, sets a current User for designer and admin roles and applies the tenant
 * session timeout. On failure it clears the subject again and returns null.
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.DefaultSubject;
import com.obvefen.security.Subject;
import com.obvefen.security.util.SecurityUtil;
import com.obvefen.users.UsersMonitor;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows the current user to "login as" another user.
 */
public class LoginAsResource extends Resource {
	/**
	 * The logger uses a fixed category name rather than one derived from this class.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.licensing.LoginAsResource");
	
	public LoginAsResource(final String userAttribute,
						   final String currentUserAttribute,
						   final String obvefenUserAttribute)
	{
		handle("GET", new Handler() {
			@Override
			public void handle(String path,
							   HttpServletRequest request,
							   HttpServletResponse response) throws ServletException, IOException {
				Tenant t = Utilities.getRequestTenant(request);

                Subject currentSubject = AuthUtil.getCurrentSubject(request);
                // This attribute must be set earlier in the chain, since it is dereferenced
                // directly.
                Subject userSubject = (Subject) request.getAttribute("com.obvefen.security.Subject");
                Subject subject = currentSubject;

                // When the requested subject equals the current one, no login is done and the
                // current subject goes straight to the success redirect.
                if(!userSubject.equals(currentSubject)) {
                    // checkUserCount is true here, so this login counts toward the tenant user
                    // limit and throws when the limit is reached.
                    subject = doLoginAs(request, userSubject.getId(), (ApplicationContainer) getContainer(), true);
                    if (subject == null) {
                        // this can happen if the user is not enabled (i.e. login is disabled)
                        userSubject = (Subject)request.getAttribute("com.obvefen.security.Subject");
                        // Both query values are URL-encoded as UTF-8; for tenant "acme" the
                        // redirect is <context><servlet>/tn/acme/login?target-uri=<encoded user
                        // page>&message-error=<encoded text>.
                        String targetUri = "?target-uri=" + URLEncoder.encode(request.getContextPath()+request.getServletPath()+"/tn/"+t.getId()+"/user","utf-8");
                        String message = "&message-error="+URLEncoder.encode("Could not login as user: "+userSubject.getId()+". Is the user disabled?","utf-8");
                        response.sendRedirect(request.getContextPath()+request.getServletPath()+"/tn/"+t.getId()+"/login"+targetUri+message);
                        return;
                    }
                }
				// Both paths reach here with the subject actually in effect, the new one or the
				// unchanged current one.
				LoginResource.redirectSuccess(path, request, response, t, subject.getId(), subject, null, null);
			}
		});
	}

    public static Subject doLoginAs(HttpServletRequest request, String loginAsUsername, ApplicationContainer container,
                                    boolean checkUserCount) throws ServletException {
        // Convenience overload that takes the tenant from the request.
        Tenant t = Utilities.getRequestTenant(request);
        return doLoginAs(request, t, loginAsUsername, container, checkUserCount);
    }

	public static Subject doLoginAs(HttpServletRequest request, Tenant t, String loginAsUsername, ApplicationContainer container,
                                    boolean checkUserCount) throws ServletException {

        // The old user and subject are cleared before any check below can throw, and currentUser
        // is then reused for the new user.
        User currentUser = LoadCurrentUserFilter.CurrentUser.getUser(request, ApplicationContainer.getUsers());
        Subject currentSubject = AuthUtil.getCurrentSubject(request);
        NotPublicGuardFilter.killCurrentUserSubject(request, currentSubject, currentUser);
        currentUser = null;

        // The old subject is already cleared at this point, so this exception leaves the request
        // with no logged-in subject.
        if (!SecurityUtil.supportLoginAs(t)) {
            throw new IllegalStateException("panic: Internal error. Login As not supported for this security manager.");
        }

        // The target username must be on the request under "subject.id" before AuthUtil.getSubject
        // builds the subject for the tenant.
        request.setAttribute("subject.id", loginAsUsername);

        Subject subject = AuthUtil.getSubject(request, t.getId());

        if (!checkUserCount) { // make sure this login doesn't count against the UCC
            ((DefaultSubject) subject).setUccExempt(true);
            UsersMonitor.printUserCount("loginAs (exempt)", t);
        } else {
            // With counting on, the limit is checked before the login attempt; the exempt flag is
            // set explicitly in both branches.
            if (!UsersMonitor.isAllowed(t)) {
                throw new IllegalStateException(ObvefenStrings.get(4));
            }
            ((DefaultSubject) subject).setUccExempt(false);
            UsersMonitor.printUserCount("loginAs (not exempt)", t);
        }

        // Any status other than 0 is treated as failure.
        int loginStatus = SecurityUtil.loginAs(subject, t, loginAsUsername);
        if (loginStatus != 0) {
            // release the user count taken for an anonymous subject
            if(subject.isAnonymous()) {
                UsersMonitor.logout(t);
            }
            // A failed attempt clears the request's subject again; callers treat the null result
            // as a failed login.
            NotPublicGuardFilter.killCurrentUserSubject(request);
            return null; // for gui
        }

        LOGGER.info("LoginAs successful: {} (tenant user count = {}", loginAsUsername + '@' + t.getId(), UsersMonitor.getUserCount(t));

        // track this session
        SessionListener.putSession(request.getSession());

        // save a random token on the subject and as a session attribute
        if(SecurityUtil.hasObvefenSecurityManager(t)) {
            // Only the obvefen security manager gets a token, and the same value is stored on the
            // subject and in the session.
            String token = UUID.randomUUID().toString();
            SecurityUtil.setToken(subject, token);
            request.getSession().setAttribute("obvefen.auth.token", token);
        }

        // designers and admins get a Users entry set as the current user
        if(subject.hasRole("obvefen.Designer") || subject.hasRole("obvefen.TenantAdmin")
                || subject.hasRole("obvefen.Administrator")) {
            // Designers and admins get a Users record, created if absent, stored on the session;
            // other roles leave no current user, since currentUser was nulled above.
            currentUser = Users.getInstance().getOrCreateUser(t, loginAsUsername);
            LoadCurrentUserFilter.CurrentUser.set(request.getSession(), currentUser);
        }
        // tenant session timeout is in minutes
        if (t.getSessionTimeout() > 0) {
            // Example: a timeout of 30 gives 1800 seconds; zero or a negative value leaves the
            // container's interval unchanged.
            request.getSession().setMaxInactiveInterval(t.getSessionTimeout() * 60);
            LOGGER.debug("Session " + request.getSession().getId() + ". Idle timeout set to (sec): "
                    + request.getSession().getMaxInactiveInterval());
        }
        return subject;
	}
}
