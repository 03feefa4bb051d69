/*
 * Builds servlet filters that admit or turn away web app requests based on the current subject,
 * user and tenant, plus two helpers that copy a subject's identity and role flags into request
 * attributes for code later in the request. Each factory returns an anonymous Filter whose handle
 * either passes the request to the base handle or stops it with a login redirect, a supplied
 * Redirector, a 401 error or a ServletException. The container and auth-token filters can also
 * sign a subject in, from container credentials or an external token, and then call
 * setAuthenticatedSubjectAttributes. Most filters read the subject through AuthUtil and the tenant
 * through request attributes or Utilities, so their order in a chain decides what each one sees.
 */
package com.obvefen.webapp;

import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.security.SubjectUtil;
import com.obvefen.security.obvefen.ContainerSubject;
import com.obvefen.security.ldap.LDAPSubject;
import com.obvefen.security.util.SecurityUtil;
import com.obvefen.users.UsersMonitor;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.ResourceKey;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.BasicAuthenticationFilter;
import com.galranex.forms.web.LoadCurrentUserFilter;
import com.galranex.forms.web.LoginAsResource;
import com.galranex.forms.web.LoginResource;
import com.galranex.forms.web.NotPublicGuardFilter;
import com.galranex.forms.web.PublicGuardFilter;
import com.galranex.forms.web.Users;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.Principal;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static factories and helpers, and keeps no per-instance state.
 */
public class WebAppFilters {
    public static final Logger LOGGER = LoggerFactory.getLogger(WebAppFilters.class.getName());

    /**
     * Returns a filter that stops a request whose currentUser attribute is missing or expired. It
     * ends that user's subject and redirects to the login page with the original URI and a
     * localized error. The currentUser attribute must be set earlier in the chain, or every
     * request is treated as not signed in.
     */
    public static Filter guardExpiredUser() {
        return new Filter() {
            @Override
            protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                User currentUser = (User) request.getAttribute("currentUser");
                if (currentUser == null || currentUser.isExpired()) {
                    NotPublicGuardFilter.killCurrentUserSubject(request, currentUser);
                    // The URI and query are joined with ? and URL-encoded as one value, so
                    // /web/forms?id=7 becomes target-uri=%2Fweb%2Fforms%3Fid%3D7.
                    String url = "/web/login?target-uri="
                            + URLEncoder.encode(request.getRequestURI() + "?" + request.getQueryString(), "utf-8") + "&message-error="
                            + URLEncoder.encode(ObvefenStrings.get(22), "utf-8");
                    new Redirector(url).redirect().handle(path, request, response);
                } else {
                    super.handle(path, request, response);
                }
            }
        };
    }

    /**
     * Returns a filter that admits a request in two cases: the subject is a global administrator
     * or holds BillingAccess in the obvefen.com tenant, or the current time falls inside the
     * request tenant's start and end dates. A date bound that is null is open, and a set bound is
     * inclusive. Any other request is refused, including one with no Tenant attribute. A refused
     * request loses its subject and its session and is redirected to login.
     */
    public static Filter guardExpiredTenant() {
        return new Filter() {
            @Override
            protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                Tenant tenant = (Tenant) request.getAttribute(Tenant.class.getName());
                Date now = new Date();
                Subject current = AuthUtil.getCurrentSubject(request);
                // The role checks run before the date window, so these subjects pass even when the
                // tenant's dates have lapsed.
                if (current != null
                        && (current.hasRole("obvefen.Administrator") || ("obvefen.com".equals(current.getTenantId()) && current
                                .hasRole("BillingAccess")))) {
                    super.handle(path, request, response);
                } else if (tenant != null
                        && (((tenant.getStartDate() == null || now.compareTo(tenant.getStartDate()) >= 0) && (tenant.getEndDate() == null || now
                                .compareTo(tenant.getEndDate()) <= 0)))) {
                    // Both date comparisons include equality: with an end date equal to now,
                    // compareTo returns 0 and the request passes, while one millisecond later it
                    // would fail.
                    super.handle(path, request, response);
                } else {
                    // The subject is killed before the session is invalidated. SESSION_DESTROYED
                    // then records on the request that its session is gone.
                    NotPublicGuardFilter.killCurrentUserSubject(request);
                    request.getSession().invalidate();
                    request.setAttribute("SESSION_DESTROYED", true);
                    String url = "/web/login?target-uri="
                            + URLEncoder.encode(request.getRequestURI() + "?" + request.getQueryString(), "utf-8") + "&message-error="
                            + URLEncoder.encode(ObvefenStrings.get(16645), "utf-8");
                    new Redirector(url).redirect().handle(path, request, response);

                }
            }
        };
    }

    /**
     * Returns a filter that admits only a signed-in, non-anonymous subject whose tenant id is "d".
     * A signed-in subject of any other tenant goes to nonDefaultTenantRedirector. A missing or
     * anonymous subject goes to loginRedirector. Neither redirector is null-checked, so callers
     * must pass both.
     */
    public static Filter guardAuthenticatedSubjectDefaultTenant(final Redirector nonDefaultTenantRedirector,
            final Redirector loginRedirector) {
        return new Filter() {
            @Override
            protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                boolean permitted = false;
                Subject subject = AuthUtil.getCurrentSubject(request);
                if (subject != null && !subject.isAnonymous() && "d".equals(subject.getTenantId())) {
                    permitted = true;
                }
                if (!permitted) {
                    if (subject != null && !subject.isAnonymous()) {
                        nonDefaultTenantRedirector.handle(path, request, response);
                    } else {
                        // Only the URI is stored, without the query string. It goes into request
                        // attributes rather than URL parameters, unlike the login redirects built
                        // in the expired-user and expired-tenant filters.
                        request.setAttribute("target-uri", request.getRequestURI());
                        request.setAttribute("message-error", ObvefenStrings.get(1298));
                        loginRedirector.handle(path, request, response);
                    }
                } else {
                    super.handle(path, request, response);
                }
            }
        };
    }

    /**
     * Returns a filter that admits a non-anonymous subject whose tenant id equals the id of the
     * request's tenant. A subject of tenant A on a request resolved to tenant B is refused even
     * though it is signed in. A refused request goes to the redirector with target-uri and
     * message-error attributes, or gets a 401 when redirector is null.
     */
    public static Filter guardTenantUser(final Redirector redirector, final boolean staticAccess) {
        return new Filter() {
            @Override
            protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                boolean permitted = false;
                Subject subject = AuthUtil.getCurrentSubject(request);
                Tenant t = Utilities.getRequestTenant(request);
                if (subject != null && !subject.isAnonymous() && (subject.getTenantId() != null && subject.getTenantId().equals(t.getId()))) {
                    permitted = true;
                }
                if (!permitted) {
                    if (redirector != null) {
                        request.setAttribute("target-uri", request.getRequestURI());
                        request.setAttribute("message-error", ObvefenStrings.get(1298));
                        redirector.handle(path, request, response);
                    } else
                        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Access denied. Login before trying again");
                } else {
                    super.handle(path, request, response);
                }
            }
        };
    }

    /**
     * Returns a filter that admits only a non-anonymous subject holding obvefen.TenantAdmin.
     * Refusal follows the same redirector-or-401 pattern as guardTenantUser.
     */
    public static Filter guardTenantAdminUser(final Redirector redirector) {
        return new Filter() {
            @Override
            protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                boolean permitted = false;
                Subject subject = AuthUtil.getCurrentSubject(request);

                if (subject != null && !subject.isAnonymous()) {
                    if (subject.hasRole("obvefen.TenantAdmin")) {
                        permitted = true;
                    }
                }
                if (!permitted) {
                    if (redirector != null) {
                        request.setAttribute("target-uri", request.getRequestURI());
                        request.setAttribute("message-error", ObvefenStrings.get(1298));
                        redirector.handle(path, request, response);
                    } else
                        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Access denied. Login before trying again");
                } else {
                    super.handle(path, request, response);
                }
            }
        };
    }

    /**
     * The request is permitted if the current subject is a tenantAdmin or if it is the same as the subject set on the request.
     */
    public static Filter guardPermittedSubjectFilter(final Redirector redirector) {
        return new Filter() {
            @Override
            protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                boolean permitted = false;
                Subject currentSubject = AuthUtil.getCurrentSubject(request);
                // A missing or anonymous subject is refused before either check is tried.
                if (currentSubject != null && !currentSubject.isAnonymous()) {
                    if (currentSubject.hasRole("obvefen.TenantAdmin")) {
                        permitted = true;
                    }
                    if (!permitted) {
                        // The target subject is read from the request attribute named after the
                        // Subject class, which must be set earlier in the chain. Both tenant id
                        // and id must be non-null and equal, so a user with the same id in another
                        // tenant is refused.
                        Subject userSubject = (Subject) request.getAttribute(Subject.class.getName());
                        if (userSubject != null
                                && (userSubject.getTenantId() != null && userSubject.getId() != null)
                                && (userSubject.getTenantId().equals(currentSubject.getTenantId()) && userSubject.getId().equals(
                                        currentSubject.getId()))) {
                            permitted = true;
                        }
                    }
                }
                if (!permitted) {
                    if (redirector != null) {
                        request.setAttribute("target-uri", request.getRequestURI());
                        request.setAttribute("message-error", ObvefenStrings.get(1298));
                        redirector.handle(path, request, response);
                    } else
                        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Access denied. Login before trying again");
                } else {
                    super.handle(path, request, response);
                }
            }
        };
    }

    /**
     * Returns a filter that, for tenants whose security manager is container managed, signs in a
     * subject from credentials the servlet container supplies, unless the current subject is a
     * global administrator. A new subject takes its profile and roles either from the
     * obvefen.auth.token JSON header or from its own data plus the container's role checks, and
     * may be set up as a designer. A read-only subject is refused, and a header that fails to
     * parse throws IllegalArgumentException; otherwise the request moves on to the base handler.
     */
    public static Filter containerSecurityFilter() {
        return new Filter() {
            @Override
            protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                Tenant tenant = Utilities.getRequestTenant(request);
                com.obvefen.security.SecurityManager secManager = SecurityManagerFactory.getSecurityManager(tenant);
                Subject currentSubject = AuthUtil.getCurrentSubject(request);
                //check if we have any container creds. Pass in username to doLoginAs
                if ((currentSubject == null || !currentSubject.hasRole("obvefen.Administrator")) && secManager.isContainerManaged()) {
                    // check if there is any kind of obvefen.auth header thing
                    String json = request.getHeader("obvefen.auth.token");
                    LOGGER.debug("obvefen.auth.token header is : " + json);
                    // The user name is taken from the first source that yields one: the
                    // obvefen.auth.user attribute, then the request principal or remote user, then
                    // a JAAS principal matched against the header.
                    String userName = (String) request.getAttribute("obvefen.auth.user");
                    LOGGER.debug("obvefen.auth.user user name is: " + userName);
                    if (userName == null) {
                        userName = request.getRemoteUser();
                        // The principal's name wins over getRemoteUser when both are present.
                        if (request.getUserPrincipal() != null && request.getUserPrincipal().getName() != null) {
                            userName = request.getUserPrincipal().getName();
                        }
                        LOGGER.debug("Remote user name is: " + userName);

                        if (userName == null) {
                            // Subject.getSubject with the current access control context returns
                            // the JAAS subject bound to the calling thread, if any. It is
                            // consulted only when neither the attribute nor the request named a
                            // user.
                            final javax.security.auth.Subject jSubject = javax.security.auth.Subject.getSubject(AccessController.getContext());
                            // if the remote user name was not set, look for a matching principal in the Java subject
                            LOGGER.debug("Java subject is: " + (jSubject == null ? "null" : "not null"));
                            if (jSubject != null) {
                                String expectedUserName = null;
                                if (json != null && json.length() > 0) {
                                    try {
                                        JSONObject jobj = new JSONObject(json);
                                        if (jobj.has("remoteUserName")) {
                                            // remoteUserName is Base64 in the header and is
                                            // decoded with the platform default charset.
                                            expectedUserName = new String(Base64.decodeBase64(jobj.getString("remoteUserName")));
                                        }
                                        LOGGER.debug("Expected user name is : " + expectedUserName);
                                    } catch (JSONException e) {
                                        // A malformed header fails the whole request instead of
                                        // being ignored.
                                        throw new IllegalArgumentException("Error: Cannot parse obvefen auth header", e);
                                    }
                                }
                                if (expectedUserName != null && expectedUserName.length() > 0) {
                                    // Principals are matched case-insensitively, but userName
                                    // takes the principal's own spelling. With no match, userName
                                    // stays null, so no login happens and, without a current
                                    // subject, the API-key lookup below runs.
                                    for (Principal p : jSubject.getPrincipals()) {
                                        String uName = p.getName();
                                        LOGGER.debug("Found principal with name : " + uName);
                                        if (uName.equalsIgnoreCase(expectedUserName)) {
                                            userName = uName;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Encoding runs after the name is resolved. The principal matching above
                    // therefore compares raw names, while doLoginAs receives the Base32 form.
                    if (SubjectUtil.isEncodeUserId() && userName != null) {
                        userName = SubjectUtil.encodeBase32(userName);
                        LOGGER.debug("Encoded user name is: " + userName);
                    }
                    // A subject that exists but is not authenticated is discarded, so the
                    // container user is signed in in its place.
                    if (currentSubject != null && !currentSubject.isAuthenticated()) {
                        NotPublicGuardFilter.killCurrentUserSubject(request);
                        currentSubject = null;
                    }

                    // With a user name and no subject, the container user is logged in. With a
                    // user name and a current designer, a User record is ensured. With no user
                    // name and no subject, the default-tenant API-key lookup is called. A
                    // signed-in non-designer passes unchanged.
                    if (userName != null && userName.length() != 0) {
                        if (currentSubject == null) {
                            boolean persistentRemember = true;
                            Subject subject = LoginAsResource.doLoginAs(request, userName,
                                    (ApplicationContainer) getContainer(), persistentRemember);
                            if (subject != null) {
                                // A read-only subject goes to PublicGuardFilter.handleNotAllowed
                                // with a localized message. The method then returns without
                                // calling the base handler.
                                if (subject.hasRole("obvefen.ReadOnly")) {
                                    User u = LoadCurrentUserFilter.CurrentUser.getUser(request, Users.getInstance());
                                    PublicGuardFilter.handleNotAllowed(path, request, response, u, null, ObvefenStrings.get(3));
                                    return;
                                } else {
                                    // The tenant's defined roles are used below in two ways: to
                                    // add container roles the request holds, and to set up the
                                    // subject.
                                    List<String> tenantRoles = SecurityManagerFactory.getSecurityManager(tenant).getRoles(tenant.getId());
                                    try {
                                        JSONObject jobj = null;
                                        boolean autoLogin = false;
                                        if (json != null && json.length() > 0) {
                                            jobj = new JSONObject(json);
                                            if (jobj.has("firstname"))
                                                subject.setFirstName(jobj.getString("firstname"));
                                            if (jobj.has("lastname"))
                                                subject.setLastName(jobj.getString("lastname"));
                                            if (jobj.has("email"))
                                                subject.setEmail(jobj.getString("email"));
                                            // Only the String "true" matches here; a Boolean
                                            // attribute would not.
                                            if ("true".equals(request.getAttribute("obvefen.bpm.admin"))) {
                                                jobj = SecurityUtil.addTenantAdminRole(jobj);
                                            }
                                            // autoLogin defaults to true when the header omits it.
                                            autoLogin = jobj.optBoolean("autoLogin", true);
                                         } else {
                                            // Without a header, the JSON is built from the
                                            // subject's own profile, with empty strings for
                                            // missing fields. Its roles are the subject's roles
                                            // plus each tenant role the container's isUserInRole
                                            // grants, with duplicates skipped. Example: subject
                                            // roles [A], tenant roles [A, B], and a container that
                                            // grants both give [A, B].
                                            jobj = new JSONObject();
                                            jobj.put("firstname", subject.getFirstName() != null ? subject.getFirstName() : "");
                                            jobj.put("lastname", subject.getLastName() != null ? subject.getLastName() : "");
                                            jobj.put("email", subject.getEmail() != null ? subject.getEmail() : "");
                                            JSONArray roles = new JSONArray();
                                            jobj.put("roles", roles);
                                            for (String role : subject.getRoles())
                                                roles.put(role);
                                            for (String role : tenantRoles) {
                                                if (request.isUserInRole(role) && !subject.getRoles().contains(role)) {
                                                    roles.put(role);
                                                }
                                            }
                                        }
                                        if (jobj != null) {
                                            // There are three set-up paths. When
                                            // needAutoCreateAsDesigner holds, a designer is
                                            // created and subject is replaced by the returned
                                            // ContainerSubject. An existing designer has its User
                                            // created or updated. Any other subject gets its roles
                                            // from the JSON, and its tenant admin roles are then
                                            // restored. Whenever a User results from the first two
                                            // paths, it is stored as the session's current user.
                                            if (SecurityUtil.needAutoCreateAsDesigner(subject, jobj)) {
                                                subject = (ContainerSubject) BasicAuthenticationFilter.doAutoCreateDesigner(request,
                                                        subject.getId(), jobj, true, subject, tenant, tenantRoles,
                                                        (ApplicationContainer) getContainer(), true);
                                                User user = ApplicationContainer.getUsers().getUser(tenant, subject.getId());
                                                if (user != null) {
                                                    LoadCurrentUserFilter.CurrentUser.set(request.getSession(), user);
                                                }
                                            } else if (SecurityUtil.isDesigner(jobj)) {
                                                User user = BasicAuthenticationFilter.createUpdateExistingDesignerUser(userName, jobj, subject,
                                                        tenant, tenantRoles);
                                                if (user != null) {
                                                    LoadCurrentUserFilter.CurrentUser.set(request.getSession(), user);
                                                }
                                            } else {
                                                List<String> newRoles = SecurityUtil.setupSubject(subject, jobj, tenantRoles);
                                                BasicAuthenticationFilter.restoreTenantAdminRoles(subject, tenant, newRoles);
                                            }
                                            // The auto-login key is stored under apikey.autologin.
                                            // With no header this never runs, because autoLogin
                                            // stays false in that branch.
                                            if (autoLogin) {
                                                request.getSession().setAttribute("apikey.autologin",
                                                        ResourceKey.generateAutoLoginKey(request.getSession()));
                                            }
                                        }
                                    } catch (JSONException e) {
                                        throw new IllegalArgumentException("Error: Cannot parse obvefen auth header", e);
                                    }
                                    // This runs after set-up, so the attributes reflect the
                                    // possibly replaced subject and its updated roles.
                                    WebAppFilters.setAuthenticatedSubjectAttributes(request, subject);
                                }
                            }
                        } else if (currentSubject != null && currentSubject.hasRole("obvefen.Designer")) {
                            // ensure a User exists for the designer
                            Users.getInstance().getOrCreateUser(tenant, currentSubject.getId());
                        }
                    } else if (currentSubject == null) {
                        // no container user name: fall back to the default tenant subject lookup
                        AuthUtil.getSubjectApiKeyDefaultTenant(request, null, null);
                    }
                }
                super.handle(path, request, response);
            }
        };
    }

    /**
     * Returns a filter that, for a missing or unauthenticated subject, sets the session idle
     * timeout from the request tenant's setting. Authenticated subjects are left alone.
     */
    public static Filter setPublicSessionTimeoutFilter() {
        return new Filter() {
            @Override
            protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                Subject s = AuthUtil.getCurrentSubject(request);
                if (s == null || !s.isAuthenticated()) {
                    // set session timeout for unauthenticated Subject as well.
                    Tenant tenant = Utilities.getRequestTenant(request);
                    if (tenant != null) {
                        // The tenant timeout is in minutes, so 30 gives 1800 seconds. getSession()
                        // creates a session if none exists.
                        request.getSession().setMaxInactiveInterval(tenant.getSessionTimeout() * 60);
                        LOGGER.debug("Session " + request.getSession().getId() + ". Idle timeout set to (sec): "
                                + request.getSession().getMaxInactiveInterval());
                    }
                }
                super.handle(path, request, response);
            }
        };
    }

    /**
     * A filter creating the subject for requests the tenant's security manager reports as externally authenticated.
     */
    public static Filter guardAuthTokenFilter(final Redirector redirector) {
        return new Filter() {
            @Override
            protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                Tenant tenant = Utilities.getRequestTenant(request);
                com.obvefen.security.SecurityManager secManager = SecurityManagerFactory.getSecurityManager(tenant);
                // Requests the manager does not report as externally authenticated pass straight
                // through.
                if (secManager.isExtAuthenticated(tenant.getId(), request)) {
                    Subject current = AuthUtil.getCurrentSubject(request);
                    // An existing subject the manager no longer accepts for this request is
                    // killed, so a fresh one is created from the token.
                    if (current != null && !secManager.isValid(request, current)) {
                        NotPublicGuardFilter.killCurrentUserSubject(request);
                        current = null;
                    }
                    if (current == null) {
                        // UsersMonitor.isAllowed gates creation of a new subject; a refusal ends
                        // the request with a localized ServletException.
                        if (UsersMonitor.isAllowed(tenant)) {
                            try {
                                Subject subject = secManager.createSubject(tenant.getId(), request);
                                // a subject nobody signed in to (the program's own sign-in makes an
                                // anonymous one from a request) is no valid token either
                                if (subject == null || !subject.isAuthenticated()) {
                                    WebAppFilters.setUnauthenticatedSubjectAttributes(request);
                                    throw new ServletException(ObvefenStrings.get(16534));
                                } else if (subject.hasRole("obvefen.ReadOnly")) {
                                    WebAppFilters.setUnauthenticatedSubjectAttributes(request);
                                    throw new ServletException(ObvefenStrings.get(3));
                                } else {
                                    // On success the subject is exposed on the request and kept in
                                    // the session under auth.subject. A User is then fetched or
                                    // created for it and made current.
                                    WebAppFilters.setAuthenticatedSubjectAttributes(request, subject);
                                    request.getSession().setAttribute("auth.subject", subject);
                                    LoginResource.setupCurrentUser(Users.getInstance().getOrCreateUser(tenant, subject.getId()), request);
                                }
                            } catch (Exception e) {
                                // Every exception from creation triggers UsersMonitor.logout for
                                // the tenant and is rethrown wrapped in a new ServletException.
                                // This includes the ServletExceptions thrown just above for
                                // unauthenticated or read-only subjects.
                                UsersMonitor.logout(tenant);
                                throw new ServletException(e);
                            }
                        } else {
                            throw new ServletException(ObvefenStrings.get(4));
                        }
                    }
                }
                super.handle(path, request, response);
            }
        };
    }

    /**
     * Publishes the subject's id, object, tenant and profile as request attributes and turns roles
     * into boolean flags. tenantAdmin, obvefenAdmin, obvefenDesigner and obvefenPublisher are
     * always set to true or false. currentTenantFlowsDisabled, obvefenSubject and showLogout are
     * set only in one state, and otherwise keep any earlier value.
     */
    public static void setAuthenticatedSubjectAttributes(HttpServletRequest request, Subject subject) {
        request.setAttribute("anonymousSubject", false);
        request.setAttribute("currentSubject", subject.getId());
        request.setAttribute("currentSubjectObject", subject);
        request.setAttribute("currentSubjectTenant", subject.getTenantId());
        request.setAttribute("currentSubjectFirstName", subject.getFirstName());
        request.setAttribute("currentSubjectLastName", subject.getLastName());
        request.setAttribute("currentSubjectEmail", subject.getEmail());
        // The tenant is looked up by the subject's own tenant id, not the request's tenant.
        Tenant t = UserUtil.getTenant(subject.getTenantId());
        if (t != null && t.isFlowsDisabled()) {
            request.setAttribute("currentTenantFlowsDisabled", true);
        }
        if (!SecurityUtil.isObvefenSubject(subject)) {
            request.setAttribute("obvefenSubject", false);
        }
        // showLogout is set false only for SSO subjects of the LDAP or container kinds.
        if ((subject instanceof LDAPSubject || subject instanceof ContainerSubject) && subject.isSSO()) {
            request.setAttribute("showLogout", false);
        }
        if (subject.hasRole("obvefen.TenantAdmin")) {
            request.setAttribute("tenantAdmin", true);
        } else {
            request.setAttribute("tenantAdmin", false);
        }
        if (subject.hasRole("obvefen.Administrator")) {
            request.setAttribute("obvefenAdmin", true);
        } else {
            request.setAttribute("obvefenAdmin", false);
        }
        if (subject.hasRole("obvefen.Designer")) {
            request.setAttribute("obvefenDesigner", true);
        } else {
            request.setAttribute("obvefenDesigner", false);
        }
        if (subject.hasRole("obvefen.Publisher")) {
            request.setAttribute("obvefenPublisher", true);
        } else {
            request.setAttribute("obvefenPublisher", false);
        }
        LOGGER.trace("Setup authenticated subject: {}", subject);
    }

    /**
     * Clears the identity attributes and three role flags; under the servlet API, setting an
     * attribute to null removes it. obvefenPublisher, the profile attributes and the one-state
     * flags are not touched, so values set earlier in the same request stay.
     */
    public static void setUnauthenticatedSubjectAttributes(HttpServletRequest request) {
        request.setAttribute("anonymousSubject", true);
        request.setAttribute("currentSubject", null);
        request.setAttribute("currentSubjectObject", null);
        request.setAttribute("currentSubjectTenant", null);
        request.setAttribute("obvefenAdmin", false);
        request.setAttribute("tenantAdmin", false);
        request.setAttribute("obvefenDesigner", false);
    }

}
