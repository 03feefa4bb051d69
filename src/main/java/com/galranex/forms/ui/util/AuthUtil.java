package com.galranex.forms.ui.util;

import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.users.UsersMonitor;
import com.obvefen.webapp.WebAppFilters;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.web.LoadCurrentUserFilter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility routines for authentication.
 */
public class AuthUtil {
    /**
     * Session key that holds the subject replaced by setupAPIKeySubject until cleanupAPIKeySubject
     * puts it back.
     */
    private static final String OLD_SUBJECT = "auth.subject.old";

    /** For APIKey. */
    public static Subject getSubjectApiKeyDefaultTenant(
            HttpServletRequest request, String resourceId, String tenant) {
        // If tenant is given, getSubject creates a subject when the session has none. This
        // anonymous fallback is therefore reached when tenant is null and the session holds no
        // subject.
        Subject subject = getSubjectApiKey(request, resourceId, tenant);
        
        if (subject == null) {
        	// anonymous access
            Tenant t = null;
            // A failure to resolve the tenant from the request is treated the same as no tenant.
            // The default login tenant is tried next, then the default tenant.
            try {
                t = Utilities.getRequestTenant(request);
            } catch (Exception e) {
                t = null;
            }
            if (t == null) {
    	        t = UserUtil.getDefaultLoginTenant();
            }
            if (t == null) {
    	        t = UserUtil.getDefaultTenant();
            }
            subject = SecurityManagerFactory
            .getSecurityManager(t).createSubject(t.getId(), request); // anonymous
	    // The subject is stored in the session before it is flagged anonymous. It is the same
	    // object, so the flag is visible through the session too.
	    request.getSession().setAttribute("auth.subject", subject);
            subject.setAnonymous(true);
        }
        return subject;
    }

    /**
     * API methods use session attribute 'auth.subject'.
     */
    public static Subject getSubjectApiKey(HttpServletRequest request,
            String resourceId) {
        Subject subject = null;
        
        // Only the id "auto-login-resource-id" is looked up. Any other id, or null, leaves subject
        // null.
        if ((resourceId != null) && (resourceId.length() > 0)
                && ("auto-login-resource-id".equals(resourceId))) {
            subject = LoadCurrentUserFilter.getSubject(request, resourceId);
            // Fall back to the subject already in the session.
            if (subject == null) {
                // The session subject is returned as is, without setupAPIKeySubject, so nothing is
                // parked under OLD_SUBJECT.
                subject = (Subject) request.getSession().getAttribute(
                        "auth.subject");
                if (subject != null) {
                    return subject;
                }
            }
        }

        // A subject from the filter replaces the session subject, and the previous one is kept for
        // cleanupAPIKeySubject.
        if (subject != null) {
            setupAPIKeySubject(request, subject);
            // Set the following attributes for JSP pages & javascript
            WebAppFilters.setAuthenticatedSubjectAttributes(request, subject);
        }
        return subject;
    }

    /**
     * Falls back to the session subject of the given tenant.
     */
    public static Subject getSubjectApiKey(HttpServletRequest request,
            String resourceId, String tenant) {
        // Uses the API-key subject first, then getSubject for the tenant.
        Subject subject = getSubjectApiKey(request, resourceId);
        if (subject != null) {
            return subject;
        }
        return AuthUtil.getSubject(request, tenant);
    }

    private static void setupAPIKeySubject(HttpServletRequest request,
            Subject subject) {
        Object o = request.getSession().getAttribute("auth.subject");
        // The previous subject is parked only when it is a different object. A second call with
        // yet another subject overwrites OLD_SUBJECT with the intermediate one.
        if ((o != null) && (o != subject)) {
            request.getSession().setAttribute(OLD_SUBJECT, o);
        }
        request.getSession().setAttribute("auth.subject", subject);
    }

    /**
     * Puts back the subject parked by setupAPIKeySubject and is a no-op when none is parked. It
     * never creates a session.
     */
    public static void cleanupAPIKeySubject(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return;
        }
        try {
            Object o = session.getAttribute(OLD_SUBJECT);
            if (o != null) {
                session.setAttribute("auth.subject", o);
                session.removeAttribute(OLD_SUBJECT);
            }
        } catch (IllegalStateException e) {
            // Session already invalidated.
        }
    }

    /**
     * With a null tenant this returns the session subject, possibly null, and creates nothing.
     * Otherwise it always ends with a subject for that tenant in the session. A subject with no
     * tenant is dropped, one of another tenant is logged out, and a new one is created if needed.
     */
    public static Subject getSubject(HttpServletRequest request, String tenant) {
        HttpSession session = request.getSession(false);
        Subject subject = null;
        if (session != null) {
            subject = (Subject) session.getAttribute("auth.subject");
        }
        if (tenant == null) {
            return subject;
        }

        // Drop a subject that has no tenant.
        if (subject != null) {
            if (subject.getTenantId() == null) {
                subject = null;
                if (session != null)
                    session.removeAttribute("auth.subject");
            }
        }
        // See if the tenant id is the same
        // Don't give a tenant3 a tenant2 subject
        if ((subject != null) && !(subject.getTenantId().equals(tenant))) {
            // The old tenant's user monitor and the subject are both logged out before the subject
            // is removed from the session.
            UsersMonitor.logout(UserUtil.getTenant(subject.getTenantId()));
            subject.logout();
            if (session != null)
                session.removeAttribute("auth.subject");
            subject = null;
        }
        if (subject == null) {
            subject = SecurityManagerFactory
                    .getSecurityManager(UserUtil.getTenant(tenant))
                    .createSubject(tenant, request);
            // getSession() here creates a session if the request had none.
            request.getSession().setAttribute("auth.subject", subject);
        }
        return subject;
    }

    /**
     * Never creates a session, and returns null when there is none.
     */
    public static Subject getCurrentSubject(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }
        return (Subject) session.getAttribute("auth.subject");
    }

    /**
     * Sends the authentication status to the client.
     * Values include userName, email, and submissionId
     */
    public static void sendStatusResponse(HttpServletRequest rq,
            HttpServletResponse rs, String submissionId, AuthStatus as,
            Subject subject) throws IOException, JSONException {
        sendStatusResponse(rq, rs, submissionId, as, subject, null);
    }

    /**
     * Sends the authentication status to the client. This version also
     * supplies a redirectUrl.
     */
    public static void sendStatusResponse(HttpServletRequest rq,
            HttpServletResponse rs, String submissionId, AuthStatus as,
            Subject subject, String redirectUrl) throws IOException,
            JSONException {

        // The body is "x=" followed by the JSON object, for example x={"status":1} when there is
        // no state, subject, submission or redirect.
        JSONObject j = new JSONObject();
        j.put("status", as.getStatus());
        String stateParameter = rq.getParameter("state");
        if (stateParameter != null && stateParameter.length() > 0) {
            // state must hold a JSON object, otherwise a JSONException reaches the caller. Only
            // its email is copied, and a missing email gives an empty string.
            j.put("email", new JSONObject(stateParameter).optString("email"));
        }

        // userName is sent only for an authenticated subject.
        if (subject != null && subject.isAuthenticated()) {
            j.put("userName", subject.getId());
        }
        if (submissionId != null) {
            j.put("submissionId", submissionId);
        }
        if (redirectUrl != null) {
            j.put("redirectUrl", redirectUrl);
        }

        String json = "x=" + j.toString();

        rs.setContentType("text/json; charset=utf-8");
        rs.getOutputStream().write(json.getBytes("utf-8"));
    }

    /**
     * AuthStatus is an inner, non-static class, so each instance is created through the enclosing
     * INSTANCE.
     */
    public static AuthStatus makeAuthStatus(int status) {
        AuthStatus as = INSTANCE.new AuthStatus();
        as.status = status;
        return as;
    }

    public class AuthStatus {
        int status;

        public int getStatus() {
            return status;
        }
    }

    /**
     * Checks, if the current logged in user is a publisher and if, in the same
     * tenant as the publishing user.
     * 
     * @param currentUser
     *            the user who logged in.
     * @param currentSubject
     *            the subject of the user as found in the session
     * @return true, if the current user is a publisher and in the same tenant
     *         as the publishing user
     */
    public static boolean isPublisherInSameTenant(User currentUser,
            Subject currentSubject) {
        // A missing user, subject, tenant or tenant id yields false.
        if ((currentUser == null) || (currentSubject == null)
                || (currentUser.getTenant() == null)
                || (currentUser.getTenant().getId() == null)
                || (currentSubject.getTenantId() == null)) {
            return false;
        }
        String currentTenant = currentUser.getTenant().getId();
        String subjectTenant = currentSubject.getTenantId();
        if (!currentTenant.equals(subjectTenant)) {
            return false;
        }
        // The role is checked on the session subject, not on the user.
        if (!currentSubject.hasRole("obvefen.Publisher")) {
            return false;
        }

        return true;
    }

    /**
     * Checks, if the current user and the other user are the same. the
     * checks is performed using the id and the tenant id of the users.
     * 
     * @param currentUser
     *            the user who logged in.
     * @param u
     *            the other user
     * @return true, if both users have the same id and the same tenant id
     */
    public static boolean isSame(User currentUser, User u) {
        // Two null users are not considered the same.
        if (((currentUser == null) && (u == null))
                || ((currentUser == null) && (u != null))
                || ((currentUser != null) && (u == null))) {
            return false;
        }

        if (!currentUser.getId().equals(u.getId())) {
            return false;
        }
        Tenant currentTenant = currentUser.getTenant();
        Tenant t = u.getTenant();
        // As with the users, two null tenants do not match.
        if (((currentTenant == null) && (t == null))
                || ((currentTenant == null) && (t != null))
                || ((currentTenant != null) && (t == null))) {
            return false;
        }

        if (!currentTenant.getId().equals(t.getId())) {
            return false;
        }

        return true;
    }

    /**
     * Exists only to create AuthStatus instances in makeAuthStatus.
     */
    private static AuthUtil INSTANCE = new AuthUtil();
}
