package com.galranex.forms.web;

import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.metrics.SessionMetrics;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.security.obvefen.AbstractDelegatingSubject;
import com.obvefen.security.util.SecurityUtil;
import com.obvefen.util.AuthenticationUtil;
import com.obvefen.webapp.WebAppFilters;
import com.galranex.forms.core.Filter;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * HTTP Basic sign-in for API requests (the Atom API below /api). A request carrying
 * "Authorization: Basic base64(user[@tenant]:password)" is logged in through the tenant's security
 * manager, the same way as the login page does it (user count, plan and expiry checks included);
 * an API request without valid credentials gets a 401 challenge. Other requests pass through
 * untouched, so browser sessions keep working.
 * <p>
 * The static helpers also serve the container security filter, which creates or updates the
 * designer users that an external authentication (obvefen.auth.token header) announces.
 */
public class BasicAuthenticationFilter extends Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.BasicAuthenticationFilter");

    /** Realm named in the challenge. */
    public static final String REALM = "obvefen Forms API";

    private static final String BASIC_PREFIX = "Basic ";

    /** Paths of the API, below the /web servlet path. */
    private static final String API_PATH = "/api";

    @Autowired
    private SessionMetrics sessionMetrics;

    /**
     * Request attribute that receives the tenant id of the signed-in subject when the route has
     * not set it, so a following LoadTenantFilter resolves the tenant from the credentials; may be
     * null.
     */
    private final String tenantIdAttribute;

    public BasicAuthenticationFilter(String tenantIdAttribute) {
        this.tenantIdAttribute = tenantIdAttribute;
    }

    @Override
    protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String[] credentials = getCredentials(request);
        Subject subject = AuthUtil.getCurrentSubject(request);

        if (credentials == null) {
            // Without credentials an API request needs a session that is already signed in.
            if (isAPIRequest(request) && (subject == null || !subject.isAuthenticated())) {
                challenge(path, request, response, ObvefenStrings.get(ObvefenStrings.ACCESS_DENIED_AUTH_REQUIRED));
                return;
            }
        } else if (!isSignedInAs(subject, credentials[0], getRequestTenant(request))) {
            Tenant tenant = getRequestTenant(request);
            // user@tenant in the user name wins over the tenant of the route.
            String tenantId = (tenant != null && credentials[0].lastIndexOf('@') <= 0) ? tenant.getId() : null;
            int status = LoginResource.doLogin(request, (ApplicationContainer) getContainer(), "currentUser",
                    "obvefenUser", credentials[0], credentials[1], tenantId, sessionMetrics);
            if (status != 0) {
                String message = ObvefenStrings.get(status);
                challenge(path, request, response, message != null ? message
                        : ObvefenStrings.get(ObvefenStrings.INVALID_USER_PASSWORD_ERROR));
                return;
            }
            subject = AuthUtil.getCurrentSubject(request);
            LOGGER.debug("API login of {}@{}", subject.getId(), subject.getTenantId());
        }

        if ((credentials != null || isAPIRequest(request)) && subject != null && subject.isAuthenticated()) {
            WebAppFilters.setAuthenticatedSubjectAttributes(request, subject);
            if (tenantIdAttribute != null && request.getAttribute(tenantIdAttribute) == null) {
                request.setAttribute(tenantIdAttribute, subject.getTenantId());
            }
        }
        super.handle(path, request, response);
    }

    /**
     * @return true for requests to the API: the path below the servlet path is /api or starts with
     *         /api/, or the request carries Basic credentials.
     */
    public static boolean isAPIRequest(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        if (pathInfo != null && (pathInfo.equals(API_PATH) || pathInfo.startsWith(API_PATH + "/"))) {
            return true;
        }
        String auth = request.getHeader("Authorization");
        return auth != null && auth.regionMatches(true, 0, BASIC_PREFIX, 0, BASIC_PREFIX.length());
    }

    /**
     * Answers 401 with a Basic challenge; the message is the plain-text body and the "message"
     * attribute.
     */
    public static void challenge(String path, HttpServletRequest request, HttpServletResponse response, String message)
            throws IOException {
        LOGGER.info("Authentication challenge for {}: {}", request.getRequestURI(), message);
        request.setAttribute("message", message);
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + REALM + "\", charset=\"UTF-8\"");
        response.setContentType("text/plain; charset=utf-8");
        if (message != null) {
            response.getWriter().write(message);
        }
    }

    /**
     * Makes the virtual subject of an externally authenticated designer a real user of the tenant:
     * the user record (with a random password, since the outside authenticates it) with the JSON's
     * roles known to the tenant, then a login as that user and the designer's User.
     *
     * @param sso whether the new subject counts as single sign-on (no logout link)
     * @param checkUserCount whether this login counts against the tenant's concurrent users
     * @return the new subject, or the given one when the login as the new user failed
     */
    public static Subject doAutoCreateDesigner(HttpServletRequest request, String userName, JSONObject jobj,
            boolean sso, Subject subject, Tenant tenant, List<String> tenantRoles, ApplicationContainer container,
            boolean checkUserCount) throws ServletException, JSONException {
        List<String> roles = restoreTenantAdminRoles(tenant, userName, knownRoles(jobj, tenantRoles));
        if (UserDBUtil.getUserInfo(tenant.getId(), userName) == null) {
            String password = AuthenticationUtil.saltAndHash(UUIDGenerator.generateRandomUUID(),
                    AuthenticationUtil.generateSalt());
            if (!UserFactoryResource.insertNewUser(tenant, userName, jobj.optString("firstname"),
                    jobj.optString("lastname"), password, jobj.optString("email"), new Date(), null, null,
                    tenant.getAdminUserId(), false, roles, null, null)) {
                throw new ServletException("Could not create designer user " + userName + "@" + tenant.getId());
            }
            SecurityManagerFactory.getSecurityManager(tenant).updateUsers(tenant.getId());
            LOGGER.info("Created designer user {}@{}", userName, tenant.getId());
        }

        Subject newSubject = LoginAsResource.doLoginAs(request, tenant, userName, container, checkUserCount);
        if (newSubject == null) {
            LOGGER.warn("Could not login as the new designer user {}@{}", userName, tenant.getId());
            return subject;
        }
        newSubject.setSSO(sso);
        List<String> newRoles = SecurityUtil.setupSubject(newSubject, jobj, tenantRoles);
        restoreTenantAdminRoles(newSubject, tenant, newRoles);
        ApplicationContainer.getUsers().getOrCreateUser(tenant, newSubject.getId());
        return newSubject;
    }

    /**
     * Brings an existing designer in line with the external authentication: the subject takes the
     * JSON's roles and names, a user of the program's own user store keeps those roles, and the
     * designer's User is created when it is missing.
     *
     * @return the designer's User, or null when it could not be loaded
     */
    public static User createUpdateExistingDesignerUser(String userName, JSONObject jobj, Subject subject,
            Tenant tenant, List<String> tenantRoles) throws JSONException {
        List<String> newRoles = SecurityUtil.setupSubject(subject, jobj, tenantRoles);
        restoreTenantAdminRoles(subject, tenant, newRoles);
        String userId = subject.getId() != null ? subject.getId() : userName;
        if (!(subject instanceof AbstractDelegatingSubject && ((AbstractDelegatingSubject) subject).isVirtual())
                && !SecurityManagerFactory.getSecurityManager(tenant).isReadOnly()
                && UserDBUtil.getUserInfo(tenant.getId(), userId) != null) {
            List<String> roles = newRoles != null ? new ArrayList<String>(newRoles) : new ArrayList<String>();
            UserDBUtil.updateRolesForUser(tenant.getId(), userId, restoreTenantAdminRoles(tenant, userId, roles));
        }
        return ApplicationContainer.getUsers().getOrCreateUser(tenant, userId);
    }

    /**
     * Roles from an external authentication replace the subject's; the tenant's admin user keeps
     * TenantAdmin (and Designer) all the same, so a token can never lock the tenant out of its
     * administration.
     */
    public static void restoreTenantAdminRoles(Subject subject, Tenant tenant, List<String> newRoles) {
        if (subject == null || tenant == null || !isTenantAdminUser(tenant, subject.getId())) {
            return;
        }
        if (newRoles != null && newRoles.contains("obvefen.TenantAdmin") && newRoles.contains("obvefen.Designer")) {
            return;
        }
        if (subject instanceof AbstractDelegatingSubject) {
            AbstractDelegatingSubject ads = (AbstractDelegatingSubject) subject;
            ads.addRole("obvefen.TenantAdmin");
            ads.addRole("obvefen.Designer");
            LOGGER.debug("Restored the admin roles of tenant admin {}@{}", subject.getId(), tenant.getId());
        }
    }

    // roles with TenantAdmin and Designer added for the tenant's admin user
    private static List<String> restoreTenantAdminRoles(Tenant tenant, String userId, List<String> roles) {
        if (isTenantAdminUser(tenant, userId)) {
            if (!roles.contains("obvefen.TenantAdmin")) {
                roles.add("obvefen.TenantAdmin");
            }
            if (!roles.contains("obvefen.Designer")) {
                roles.add("obvefen.Designer");
            }
        }
        return roles;
    }

    private static boolean isTenantAdminUser(Tenant tenant, String userId) {
        return userId != null && tenant.getAdminUserId() != null && tenant.getAdminUserId().equalsIgnoreCase(userId);
    }

    // the JSON's roles that the tenant knows
    private static List<String> knownRoles(JSONObject jobj, List<String> tenantRoles) throws JSONException {
        List<String> roles = new ArrayList<String>();
        List<String> requested = SecurityUtil.getRolesList(jobj);
        if (requested != null) {
            for (String role : requested) {
                if (tenantRoles == null || tenantRoles.contains(role)) {
                    roles.add(role);
                }
            }
        }
        return roles;
    }

    /**
     * @return user name and password of a Basic Authorization header, or null when there is none
     *         or it cannot be decoded
     */
    static String[] getCredentials(HttpServletRequest request) {
        String auth = request.getHeader("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, BASIC_PREFIX, 0, BASIC_PREFIX.length())) {
            return null;
        }
        String decoded = new String(Base64.decodeBase64(auth.substring(BASIC_PREFIX.length()).trim()),
                StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        return new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
    }

    // whether the session's subject is already signed in as that user (of that tenant)
    private static boolean isSignedInAs(Subject subject, String userName, Tenant tenant) {
        if (subject == null || !subject.isAuthenticated()) {
            return false;
        }
        String userId = userName;
        String tenantId = tenant != null ? tenant.getId() : null;
        int at = userName.lastIndexOf('@');
        if (at > 0) {
            userId = userName.substring(0, at);
            tenantId = userName.substring(at + 1);
        }
        if (tenantId == null) {
            // the login would go to the default login tenant
            Tenant t = UserUtil.getDefaultLoginTenant();
            tenantId = t != null ? t.getId() : null;
        }
        return subject.isIdEquivalent(userId) && tenantId != null && tenantId.equals(subject.getTenantId());
    }

    private static Tenant getRequestTenant(HttpServletRequest request) {
        return (Tenant) request.getAttribute(Tenant.class.getName());
    }
}
