/*
 * Handles the login endpoint of the web application. A GET either sends an already-authenticated
 * subject on to its start page, finishes an external (delegated) authentication, reports an
 * external error, or shows the login page or the tenant's own login handler. A POST either logs in
 * with a username and password or runs the two-step forgot-password flow: first a link with a
 * token is emailed, then the link replaces the password with a random one. Login resolves the
 * tenant from a tenantId parameter or a user@tenant suffix. doLogin and postLogin return 0 or a
 * message-string id, and handleLoginFailure turns that id into a redirect, an expired-account
 * page, an activation email or an error on the login page. redirectSuccess picks the destination
 * from the target parameters or the subject's roles.
 */
package com.galranex.forms.web;

import com.codahale.metrics.Timer;
import com.obvefen.billing.database.DBUtil;
import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.SaaSUserInfo;
import com.obvefen.billing.database.UserInfo;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.metrics.SessionMetrics;
import com.obvefen.security.DefaultSubject;
import com.obvefen.security.LoginContext;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.security.obvefen.ContainerSecurityManager;
import com.obvefen.security.obvefen.ObvefenSubject;
import com.obvefen.security.saml.SAMLSecurityManager;
import com.obvefen.security.util.SecurityUtil;
import com.obvefen.users.UsersMonitor;
import com.obvefen.util.AuthenticationUtil;
import com.galranex.forms.action.type.util.ActionTypeUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.ResourceContainer;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.util.MDCUtil;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The resource used for handling login requests.
 */
public class LoginResource extends Resource {

    /**
     * Public static logger with a fixed name, so other code can log under the same category as
     * this resource.
     */
    public static final Logger LOGGER =
            LoggerFactory.getLogger("com.obvefen.forms.web.LoginResource");
    /**
     * Static, so one value is shared by every instance; it is set through setUserIdCase. While it
     * is null, the login page gets no userIdCase attribute.
     */
    private static String userIdCase = null;

    /**
     * Injected by Spring; doLogin uses it to time each password login, so it must be set before
     * any POST reaches doLogin.
     */
    @Autowired
    private SessionMetrics sessionMetrics;

    /**
     * Get the redirector that points to the login page.
     * <p>Subclass can override this behavior such as adjusting the login page
     * target.
     *
     * @return the redirector that points to the login page
     */
    protected Redirector getLoginPage(HttpServletRequest request, Tenant tenant) {
        // Assumes the resource is mounted in an ApplicationContainer; any other container type
        // fails the cast at runtime.
        return ((ApplicationContainer) getContainer()).getLoginPage(request, tenant);
    }

    /**
     * Get the redirector that points to the expired user page.
     * <p>Subclass can override this behavior such as adjusting the expired user page
     * target.
     *
     * @return the redirector that points to the expired user page
     */
    protected Redirector getExpiredUserPage() {
        // May return null; handleLoginFailure checks for that and falls back to the login page
        // with message 22.
        return ((ApplicationContainer) getContainer()).getExpiredUserPage();
    }

    /**
     * Construct an instance of LoginResource.
     *
     * @param currentUserAttribute the current user attribute name
     * @param obvefenUserAttribute the obvefen user attribute name
     */
    public LoginResource(final String currentUserAttribute, final String obvefenUserAttribute) {

        // Serve the login page (GET). On success redirect to main UI.

        handle("GET", new Handler() {
                // The branches are tried in order: an authenticated subject without force=true,
                // then an ext-auth parameter, then an error parameter, and otherwise a fresh
                // login. Passing force=true skips the first branch, so a logged-in user can still
                // reach the login form.
                public void handle(String path, HttpServletRequest request,
                    HttpServletResponse response)
                    throws ServletException, IOException {

                    // Null when nobody is logged in on this request, which sends control past the
                    // first branch.
                    Subject subject = AuthUtil.getCurrentSubject(request);
                    // The target-uri is where to go after login. The target-top-uri is only used
                    // by redirectSuccess when no target-uri is given.
                    final String targetUri = request.getParameter("target-uri");
                    final String targetTopUri =
                            request.getParameter("target-top-uri");

                    // If already logged in, show the UI page

                    if (subject != null && subject.isAuthenticated()
                        && !"true".equals(request.getParameter("force"))) {

                        // Tenant of the target URI must match the subject's tenant

                        if (targetUri != null && targetUri.length() > 0) {
                            // Pulls the tenant id out of the first "/tn/<id>/" segment. For
                            // "/ctx/tn/acme/forms", the match is "/tn/acme/" (9 chars), and
                            // substring(4, 8) gives "acme". A target with no such segment yields
                            // null and is not checked.
                            String tid = getMatch(TENANT_PATTERN, targetUri, 4, 1);
                            // A subject with no tenant, or one from another tenant, may not be
                            // sent to that tenant's URI, so the private page is shown instead of a
                            // redirect.
                            if (tid != null && (subject.getTenantId() == null ||
                                !subject.getTenantId().equals(tid))) {
                                // Forwards on the server side, so the browser keeps the login URL.
                                request.getRequestDispatcher
                                ("/WEB-INF/xsl/app/private.xsl").
                                forward(request, response);
                                return;
                            }
                        }
                        // Passes the subject's own id as the user name and a null home page.
                        redirectSuccess(path, request, response,
                            UserUtil.getTenant(subject.getTenantId()), subject.getId(),
                                subject, targetUri, null);
                    } else if (request.getParameterMap().containsKey("ext-auth")) {
                        // The tenant comes from a request attribute set before this handler runs,
                        // not from a parameter.
                        Tenant tenant = (Tenant)request.getAttribute("com.galranex.forms.user.Tenant");
                        // Checks the concurrent-user limit before accepting the external login.
                        // Status 4 falls through handleLoginFailure to its generic branch and is
                        // shown as message 4 on the login page.
                        if (!UsersMonitor.isAllowed(tenant))
                            handleLoginFailure(path, request, response, 4, tenant, subject != null ? subject.getId() : "");
                        else
                            handleAuthenticationSuccess(path, request, response, targetUri);
                    } else if (request.getParameterMap().containsKey("error")) {
                        //Handle any errors coming from an external requesting entity.
                        Tenant tenant = LoginContext.getTenant();
                        // The external login failed, so the user slot for the tenant held by
                        // LoginContext is released, as doLogin does after a failed password check.
                        UsersMonitor.logout(tenant);
                        // Spring Security stores its last authentication exception in the session
                        // under this key. It is logged as the throwable, and a missing one logs
                        // just the message.
                        LOGGER.warn("Login failure", (Exception)(request.getSession().getAttribute("SPRING_SECURITY_LAST_EXCEPTION")));
                        // Reports message 91012 with an empty user name, since no user is known at
                        // this point.
                        handleLoginFailure(path, request, response, 91012, tenant, "");
                    }

                    // If not already logged in, delegate to the login handler or show the login page.

                    else {
                        // The tenant comes from the request attribute here as well; a null tenant
                        // makes getLoginHandler return null, so the local form is shown.
                        Tenant tenant = (Tenant)request.getAttribute("com.galranex.forms.user.Tenant");
                        // A non-null handler means the tenant's security manager names its own
                        // login URL, and the local form is bypassed.
                        Redirector loginHandler = getLoginHandler(tenant);
                        if (loginHandler != null) {
                            handleLogin(path, request, response,
                                 tenant, targetUri, targetTopUri, loginHandler);
                        } else {
                            // These attributes only control what the login page view displays: the
                            // tenant field, the forgot-password link and the username placeholder.
                            if (ApplicationContainer.isShowLoginTenant())
                                request.setAttribute("showLoginTenant", true);
                            request.setAttribute("showLoginForgotPassword", ApplicationContainer.isShowLoginForgotPassword());
                            request.setAttribute("loginUsernamePlaceholder", ApplicationContainer.getLoginUsernamePlaceHolder());
                            if (getUserIdCase() != null)
                                request.setAttribute("userIdCase", getUserIdCase());

                            // The tenant may be null here; getLoginPage passes it on unchanged.
                            getLoginPage(request,tenant).handle(path, request, response);
                        }
                    }
                }

                // Runs when the external login handler returns with ext-auth. It rebuilds the
                // subject for the tenant that handleLogin stored in LoginContext. A subject that
                // is not authenticated or is disabled gets 91013; otherwise postLogin runs the
                // same checks as a password login. Any non-zero status discards the subject before
                // the failure is reported.
                private void handleAuthenticationSuccess(String path,
                                         HttpServletRequest request, HttpServletResponse response, String targetUri)
                        throws ServletException, IOException {
                    // Expected to be the tenant whose id handleLogin put into LoginContext before
                    // forwarding to the external handler; tenant.getId() is used straight away.
                    Tenant tenant = LoginContext.getTenant();
                    Subject subject = AuthUtil.getSubject(request, tenant.getId());
                    int status = 0;
                    if (!subject.isAuthenticated() || !subject.isEnabled())
                        status = 91013;
                    else
                        status = postLogin(request, (ApplicationContainer) getContainer(), tenant, subject);
                    if (status == 0)
                        redirectSuccess(path, request, response, tenant, subject.getId(), subject, targetUri, tenant.getHomepage());
                    else {
                        // Removes the half-established subject so that a failed postLogin check
                        // does not leave a logged-in session behind.
                        NotPublicGuardFilter.killCurrentUserSubject(request);
                        handleLoginFailure(path, request, response, status, tenant, subject.getId());
                    }
                }
            });

        // Process login (POST). On success redirect to main UI.

        handle("POST", new TransactedResourceHandler() {
                // Runs in a transaction. The lAction parameter selects login and fpAction selects
                // forgot or reset password. A POST with neither is redirected to an empty relative
                // location.
                @Override
                public void handle(String path, HttpServletRequest request,
                    HttpServletResponse response)
                    throws ServletException, IOException {
                    String lAction = request.getParameter("lAction");
                    String fpAction = request.getParameter("fpAction");
                    Tenant tenant = null;
                    // Uses the locale parameter when present, otherwise the request's locale; it
                    // only affects messages passed through translate.
                    String locale = getLocale(request);
                    if (lAction != null) { // login action
                        String username = request.getParameter("username");
                        String password = request.getParameter("password");
                        String tenantId = request.getParameter("tenantId");
                        // userId stays the raw username when a tenantId parameter is given; only
                        // the user@tenant path below strips the suffix.
                        String userId = username;
                        if (tenantId != null && tenantId.length() != 0)
                            tenant = UserUtil.getTenant(tenantId);
                        else {
                            // For "bob@acme" this gives userId "bob" and the acme tenant. For
                            // plain "bob" the tenant is null, which leads to the default login
                            // tenant below.
                            Object[] retVal = extractUserTenant(username);
                            userId = (String) retVal[0];
                            tenant = (Tenant) retVal[1];
                        }
                        // With no resolvable tenant, the default login tenant is used. When that
                        // is also missing, message 1 is shown and nothing else runs.
                        if (tenant == null) {
                            tenant = UserUtil.getDefaultLoginTenant();
                            if (tenant == null) {
                                badLogin(path, request, response, username, getLoginPage(request,tenant), ObvefenStrings.get(1));
                                return;
                            }
                            // Only this fallback updates tenantId. When the tenant came from a
                            // user@tenant suffix, tenantId stays empty, and redirectTenant and
                            // doLogin resolve it again from the username.
                            tenantId = tenant.getId();
                        }
                        // Puts the tenant and the raw username into the logging diagnostic context
                        // for the rest of this request.
                        MDCUtil.set("tenant.id", tenantId);
                        MDCUtil.set("subject.id", username);

                        // In the default tenant only the global user may log in here. Anyone else
                        // is rejected with message 16644 in standalone mode or 16643 otherwise.
                        if (UserUtil.getDefaultTenant().equals(tenant) &&
                            !ApplicationContainer.getGlobalUser().getId().equals(userId)) {
                            badLogin( path, request, response, username, getLoginPage(request,tenant), (ApplicationContainer
                                    .isStandalone() ? ObvefenStrings.get(16644) : ObvefenStrings.get(16643)));
                            return;
                        }

                        // Tenants whose security is handled by the servlet container cannot use
                        // this form, so they get translated message 91016.
                        com.obvefen.security.SecurityManager sm = SecurityManagerFactory.getSecurityManager(tenant);
                        if (sm instanceof ContainerSecurityManager) {
                           badLogin( path, request, response, username, getLoginPage(request,tenant),
                                   ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(91016)));
                            return;
                        }
                        // Returns true after it has already written the response by forwarding to
                        // another host, so nothing more may be written here.
                        if (redirectTenant(path, request, response, username, password, tenantId))
                            return;   // redirected to non-global container

                        // Returns 0 or a message id. It repeats the tenant resolution itself from
                        // username and tenantId.
                        int status = doLogin(request, (ApplicationContainer)getContainer(),
                                currentUserAttribute, obvefenUserAttribute, username, password, tenantId, sessionMetrics);

                        if (status != 0)
                            handleLoginFailure(path, request, response, status, tenant, username);
                        else {
                            // The tenant here can still be the fallback, since doLogin's own
                            // resolution result is not returned.
                            LOGGER.info("Login successful: {} (tenant user count = {})", username,
                                    UsersMonitor.getUserCount(tenant));
                            // Resolves the tenant again to build the success redirect, and strips
                            // a matching "@tenantId" suffix so the user name matches the stored
                            // user id.
                            if (tenantId != null && tenantId.length() != 0) {
                                tenant = UserUtil.getTenant(tenantId);
                                if (username.endsWith("@" + tenantId))
                                    // User may be logging in as user@tenant. Parse out user.
                                    username = extractUserTenant(username)[0].toString();
                            } else {
                                Object[] retVal = extractUserTenant(username);
                                username = (String) retVal[0];
                                tenant = (Tenant) retVal[1];
                            }
                            // A user@tenant name whose tenant is unknown resolves to null, so the
                            // redirect falls back to the default tenant.
                            if (tenant == null)
                                tenant = UserUtil.getDefaultTenant();

                            // Fetches the subject that doLogin authenticated, for its roles and id
                            // in redirectSuccess.
                            Subject subject = AuthUtil.getSubject(request,
                                tenant.getId());
                            redirectSuccess(path, request, response, tenant,
                                username, subject, request.getParameter("target-uri"), tenant.getHomepage());
                        }
                    } else if (fpAction != null) { // forgot password action
                        // Step one of the forgot-password flow emails a reset link. Step two, with
                        // fpAction=ResetPassword, is the link itself being followed. Both need a
                        // username and resolve the tenant in the same way as a login.
                        if (ApplicationContainer.isShowLoginTenant())
                            request.setAttribute("showLoginTenant", true);
                        request.setAttribute("showLoginForgotPassword", ApplicationContainer.isShowLoginForgotPassword());
                        String username = request.getParameter("username");
                        // An empty username shows message 33170 on the login page without any
                        // lookup.
                        if (username == null || username.length() == 0) {
                            request.setAttribute("message-error", ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(33170)));
                            getLoginPage(request,tenant).handle(path, request, response);
                            return;
                        }
                        String tenantId = request.getParameter("tenantId");
                        if (tenantId != null && tenantId.length() != 0) {
                            tenant = UserUtil.getTenant(tenantId);
                            // Strips the suffix only when it matches the given tenantId;
                            // "bob@other" with tenantId "acme" is looked up as-is in acme.
                            if (username.endsWith("@" + tenantId))
                                // User may be logging in as user@tenant.
                                // Parse out user.
                                username = extractUserTenant(username)[0].toString();
                        } else {
                            Object[] retVal = extractUserTenant(username);
                            username = (String) retVal[0];
                            tenant = (Tenant) retVal[1];
                        }
                        // Unlike a login, there is no fallback to the default login tenant here;
                        // an unresolved tenant shows message 1.
                        if (tenant == null) {
                            request.setAttribute("message-error", ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(1)));
                            getLoginPage(request,tenant).handle(path, request, response);
                            return;
                        }
                        // Applies the same rule as a login: only the global user may reset a
                        // password in the default tenant.
                        if (UserUtil.getDefaultTenant().equals(tenant) &&
                            !ApplicationContainer.getGlobalUser().getId()
                                .equals(username)) {
                            badLogin( path, request, response, username,getLoginPage(request,tenant),
                                     (ApplicationContainer
                                            .isStandalone() ?
                                      ObvefenStrings.get(16644) :
                                      ObvefenStrings.get(16643)));
                            return;
                        }

                        // Asks the tenant's security manager; when reset is not supported, message
                        // 33172 is shown.
                        if (! isPasswordResetSupported(tenant, username)) {
                            request.setAttribute("message-error", ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(33172)));
                            getLoginPage(request,tenant).handle(path, request, response);
                            return;
                        }

                        // A user name that is not in the tenant shows message 8 on the login page.
                        UserInfo ui =
                                UserDBUtil.getUserInfo(tenant.getId(), username);
                        if (ui == null) {
                            request.setAttribute("message-error", ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(8)));
                            getLoginPage(request,tenant).handle(path, request, response);
                            return;
                        }
                        // Any fpAction value other than ResetPassword counts as step one and sends
                        // the link.
                        if (!"ResetPassword".equals(fpAction)) {
                            String passwordChangeToken = null;
                            // The activation id holds 16 hex digits of the token's creation time
                            // in milliseconds, followed by the token. A stored id of 16 chars or
                            // fewer gets a new token.
                            String activationId = ui.activationId;
                            // A stored token is re-sent while it is younger than 6 h (21,600,000
                            // ms); an older one is replaced. For example, a token created 7 h ago
                            // is older than 21,600,000 ms, so a new one is stored and mailed.
                            if (activationId != null && activationId.length() > 16) {
                                passwordChangeToken =
                                        activationId.substring(16);
                                // 6 h expiration
                                if (new Date().getTime() -
                                    Long.parseLong(activationId.substring(0,
                                                                          16),
                                                   16) > 6 * 60 * 60 *
                                    1000)
                                    passwordChangeToken =
                                            createAndStorePasswordResetToken(ui.tenant,
                                                                             ui.userId);
                            } else
                                passwordChangeToken =
                                        createAndStorePasswordResetToken(ui.tenant,
                                                                         ui.userId);
                            // Emails the link that carries the token, then redirects to the
                            // forgotPassword page.
                            emailResetPasswordRequest(request, ui.email,
                                                      ui.userId, ui.tenant,
                                                      passwordChangeToken);
                            response.sendRedirect(request.getContextPath() +
                                                  request.getServletPath() +
                                                  "/forgotPassword");

                        } else {
                            // reset password and email the new one
                            String passwordChangeToken =
                                request.getParameter("passwordChangeToken");

                            // Drops the 16-char timestamp prefix, so only the token part is
                            // compared with the link's parameter.
                            String activationId = ui.activationId;
                            if (activationId != null &&
                                activationId.length() > 16) {
                                // compare the token
                                activationId = activationId.substring(16);
                                if (activationId.equals(passwordChangeToken)) {
                                    // The new password is a random UUID. Only its salted hash is
                                    // stored, and the plain value is emailed to the user.
                                    String password =
                                        UUIDGenerator.generateRandomUUID();
                                    // The activation id is cleared after the update, so the same
                                    // link cannot reset the password a second time.
                                    UserDBUtil.updateUser(ui,
                                                          AuthenticationUtil.saltAndHash(password,
                                                                                         AuthenticationUtil.generateSalt()));
                                    // invalidate the used token
                                    UserDBUtil.clearActivationId(ui.id,
                                                                 ui.tenant,
                                                                 ui.userId);
                                    emailResetPassword(request, ui.email,
                                                       ui.userId, ui.tenant,
                                                       password,
                                                       (ApplicationContainer) getContainer());
                                    request.setAttribute("emailAddress",
                                                         ui
                                                         .email);
                                    response.sendRedirect(request.getContextPath() +
                                                          request.getServletPath()
                                                          +
                                                          "/resetPassword");
                                    return;
                                }
                            }
                            // A missing or non-matching token gets a redirect to an empty relative
                            // location, and nothing changes.
                            response.sendRedirect("");
                        }
                    } else
                        response.sendRedirect("");
                }
            });
    }

    /**
     * Turns a non-zero status into the response. 598 redirects to target-uri on this host. 22 and
     * 4132 show the expired-account page, 50 re-sends the activation email, and every other status
     * shows its translated message on the login page. The tenant must not be null, because its id
     * is read first.
     */
    private void handleLoginFailure(String path, HttpServletRequest request, HttpServletResponse response, int status, Tenant tenant, String username)
            throws ServletException, IOException {
        // Login failed

            String tenantId = tenant.getId();
            String locale = getLocale(request);
            // Status 598 comes from postLogin for an expired account whose target is a download.
            if (status == 598) {
                // extension redirect - send to the specified target uri.
                final String targetUri = forceDomain(ApplicationContainer.getBaseUrl(request),
                        request.getParameter("target-uri"));
                response.sendRedirect(targetUri);
            } else if (status == 22 || status == 4132) {
                // expired account

                if (status == 4132)
                    request.setAttribute("tempUnexpired", true);

                // Reloads the tenant by its own id; the else branch only runs when the tenant's id
                // is empty.
                if (tenantId != null && tenantId.length() != 0) {
                    tenant = UserUtil.getTenant(tenantId);
                } else {
                    Object[] retVal = extractUserTenant(username);
                    username = (String) retVal[0];
                    tenant = (Tenant) retVal[1];
                }
                // The expired-account page reads the tenant from this request attribute.
                request.setAttribute("com.galranex.forms.user.Tenant", tenant);
                // In the default tenant the user is the account holder, so only the user id is
                // passed to the page.
                if (tenant.equals(UserUtil.getDefaultTenant())) {
                    request.setAttribute("userId", username);
                    Redirector expired = getExpiredUserPage();
                    if (expired != null)
                       expired.handle(path, request, response);
                    else
                        badLogin(path, request, response, username, getLoginPage(request,tenant), ObvefenStrings.get(22));
                } else {
                    // The tenant's admin gets a link to the purchase form. {0} is the user name
                    // and {1} the tenant id. generateUrl makes it absolute, and it is URL-encoded
                    // as UTF-8 so it can sit inside another URL.
                    if (username.equals(tenant.getAdminUserId())) {
                        request.setAttribute("userId", username);
                        request.setAttribute("saasUrl", URLEncoder.encode(ApplicationContainer.generateUrl(request,
                                MessageFormat.format(BUY_SAAS_TENANT_FORM_URL, username, tenant.getId())), "utf-8"));
                    } else {
                        // Other users get the admin's id and email, taken from the admin's SaaS
                        // record, so the page can tell them whom to contact. Their own id is shown
                        // as user@tenant.
                        SaaSUserInfo sui = UserDBUtil
                                                   .getSaaSUserInfo(tenantId,
                                                                    tenant.getAdminUserId());
                        request.setAttribute("userId", username+"@"+tenantId);
                        request.setAttribute("tenant.admin.user", tenant.getAdminUserId());
                        request.setAttribute("tenant.admin.user.email", sui.email);
                    }

                    Redirector expired = getExpiredUserPage();
                    if (expired != null)
                       expired.handle(path, request, response);
                    else
                        badLogin(path, request, response, username, getLoginPage(request,tenant), ObvefenStrings.get(22));
                }
            } else if (status == 50) {
                // not activated - re-send the activation email.
                String userId = (String)extractUserTenant(username)[0];
                // Status 50 comes from doLogin when the user is not activated, or from postLogin
                // when no SaaS record exists. The user is looked up with the suffix stripped.
                UserInfo ui = UserDBUtil.getUserInfo(tenant.getId(),userId);
                // Creates and stores an activation id only when none exists, so an id that was
                // already mailed stays valid.
                if (ui.activationId == null || ui.activationId.length() == 0){
                    ui.activationId = UUIDGenerator.generateUUID();
                    UserDBUtil.updateActivationId(tenant.getId(), userId, ui.activationId);
                }
                // The activation mail is sent before the error page is rendered. An exception from
                // it stops the login page from being shown.
                UserFactoryResource.emailActivationMessage(
                        (ApplicationContainer)getContainer(),
                        request, null, tenant.getId(), userId,
                        ui.email, ui.activationId, null, true);
                badLogin(path, request, response, username, getLoginPage(request,tenant),
                        ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(status)));
            } else
                badLogin(path, request, response, username, getLoginPage(request,tenant),
                    ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(status)));
        }

    /**
     * Left-pads a string with the given character up to the given length.
     * @param s the string to pad
     * @param padding the character used for padding
     * @param n desired final string length
     */
    private static String padLeft(String s, Character padding, int n) {
        // n must be at least s.length(), or the array size is negative. For "3e8" and n = 16, 13
        // zeros are prepended, giving "00000000000003e8".
        char[] paddingChars = new char[n - s.length()];
        Arrays.fill(paddingChars, padding);
        return new String(paddingChars) + s;
    }
    
    /**
     * Create a random UUID and store it in the activation id (with a leading timestamp).
     * The created id is returned.
     */
    private String createAndStorePasswordResetToken(String tenant, String userId) {
        //generate current ts
        Date tokenCreateTime = new Date();
        // Only the token is returned for the email link. The stored value adds the time prefix
        // that the 6 h check parses back with Long.parseLong(..., 16).
        String passwordChangeToken =  UUIDGenerator.generateRandomUUID();
        // hex timestamp left-padded with 0s to 16 chars, followed by the token
        String activationId = padLeft(Long.toHexString(tokenCreateTime.getTime()), '0', 16) + passwordChangeToken;
		UserDBUtil.updateActivationId(tenant, userId, activationId);
		return passwordChangeToken;
	}

	/**
	 * Sends a login on to the tenant's own host. The homepage is treated as host[:port], so
	 * "host:8443" is compared as "host" with the request's server name. On a mismatch it forwards
	 * to a page that is given the target login URL, the username and the password. It returns true
	 * only when it has written that response.
	 */
	private boolean redirectTenant(String path,
                                   HttpServletRequest request,
                                   HttpServletResponse response,
                                   String username, String password,
                                   String tenantId) throws ServletException,
                                                           IOException {
        Tenant tenant = null;
        if (tenantId != null && tenantId.length() != 0) {
            tenant = UserUtil.getTenant(tenantId);
        } else {
            Object[] retVal = extractUserTenant(username);
            tenant = (Tenant) retVal[1];
        }
        // An unresolved tenant leaves the login on this host; doLogin then applies its own
        // fallback.
        if (tenant == null)
            return false;

        if (tenant.getHomepage() != null) {
            String server = tenant.getHomepage();
            // A colon at index 0 is not treated as a port separator, so the whole string is
            // compared.
            int index = server.indexOf(':');
            if (index > 0)
                server = server.substring(0, index);
            if (!server.equals(request.getServerName())) {
                request.setAttribute("login-action",
                                     request.getScheme() + "://" +
                                     tenant.getHomepage() +
                                     request.getContextPath() +
                                     request.getServletPath() +
                                     "/login?lAction=Login");
                request.setAttribute("username", username);
                request.setAttribute("password", password);
                new Redirector("/WEB-INF/xsl/main/loginRedirect.xsl").forward().handle(path, request, response);
                return true;
            }
        }
        return false;
    }

    /**
     * Redirect to a successful login event.
     *
     * @param path      the request path
     * @param request   the HTTP servlet request
     * @param response  the HTTP servlet response
     * @param tenant    the tenant
     * @param username  the user name
     * @param subject   the logged in subject
     * @param targetUri the target URI (optional)
     * @param homePage  the tenant home page
     * @throws IOException on I/O error
     */
    public static void redirectSuccess(String path, HttpServletRequest request,
                                       HttpServletResponse response,
                                       Tenant tenant,
                                       String username, Subject subject,
                                       String targetUri, String homePage)
            throws IOException, ServletException {
        // The target-uri wins, then the target-top-uri, then a start page chosen by role in the
        // order Administrator, TenantAdmin, Publisher, Designer, then flows tasks, then shared.
        // Both target URIs are first forced onto this host and port. The embed parameter is
        // carried over with "?" or "&", depending on whether the URL already has a query.
        String targetTopUri = request.getParameter("target-top-uri");
        if (targetUri != null && targetUri.length() > 0) {
            targetUri = forceDomain(ApplicationContainer.getBaseUrl(request), targetUri);
            response.sendRedirect(targetUri);
        } else if (targetTopUri != null && targetTopUri.length() > 0) {
            targetTopUri = forceDomain(ApplicationContainer.getBaseUrl(request), targetTopUri);
            // Renders a page that posts to the target in the "top" window, so a login inside a
            // frame can replace the whole page.
            ActionTypeUtil.renderPostSubmit(targetTopUri, "top", null, path, request, response);
        } else {
            String redirectUrl;
            String embed = request.getParameter("embed");
            if (subject.hasRole("obvefen.Administrator")) {
                // Relies on the current user that setupCurrentUser stored during postLogin;
                // postLogin does that for the Administrator role.
                User currentUser = LoadCurrentUserFilter.CurrentUser.getUser(request, ApplicationContainer.getUsers());
                redirectUrl = (request.getContextPath() + request.getServletPath() + "/tn/" +
                              tenant.getId() + "/u/" + currentUser.getUuid() + "/manage" +
                                     ((embed != null && embed.length() > 0) ? ("?embed=" + embed) : ""));
                response.sendRedirect(redirectUrl);
            } else if (subject.hasRole("obvefen.TenantAdmin")) {
                redirectUrl = (request.getContextPath() + request.getServletPath() + "/tn/" + tenant.getId() + "/manage"
                              + ((embed != null && embed.length() > 0) ? ("?embed=" + embed) : ""));
                response.sendRedirect(redirectUrl);
            } else if (subject.hasRole("obvefen.Publisher")) {
                // This URL already has a query (letter=a), so embed is joined with "&".
                redirectUrl = (request.getContextPath() + request.getServletPath() + "/tn/" + tenant.getId() + "/subject/" + subject.getId() + "/publisher?letter=a"
                              + ((embed != null && embed.length() > 0) ? ("&embed=" + embed) : ""));
                response.sendRedirect(redirectUrl);
            } else if (subject.hasRole("obvefen.Designer")) {
                // A designer in the default tenant goes to the subject's edit view, without
                // carrying embed.
                if (UserUtil.getDefaultTenant().equals(tenant)) {
                    redirectUrl = (request.getContextPath() + request.getServletPath() + "/tn/" +
                                            tenant.getId() + "/subject/" + subject.getId() + "?edit=true");
                } else {
                    // determine whether to redirect to user based on uuid or subject id
                    User currentUser = LoadCurrentUserFilter.CurrentUser.getUser(request, ApplicationContainer.getUsers());
                    // The /u/<uuid> path is preferred; a user without a uuid is addressed by
                    // subject id under /user/.
                    String userPathFragment = ((currentUser.getUuid() != null) ? ("/u/" + currentUser.getUuid()) : ("/user/" + subject.getId()));
                    String urlParams = (((embed != null && embed.length() > 0) ? ("?embed=" + embed) : ""));
                    redirectUrl = (request.getContextPath() + request.getServletPath() +
                                            "/tn/" + tenant.getId() + userPathFragment + "/app"+ urlParams );
                }
                response.sendRedirect(redirectUrl);
            } else if (Utilities.isFlowsEdition() && !tenant.isFlowsDisabled()) {
                redirectUrl = (request.getContextPath() + request.getServletPath() + "/tn/" +
                               tenant.getId() + "/subject/" + subject.getId() + "/tasks?submissionState=" +
                               FormSubmissionState.PENDING_LITERAL.toString() + ((embed != null && embed.length() > 0) ? ("&embed=" + embed) : ""));
                response.sendRedirect(redirectUrl);
            } else {
                redirectUrl = (request.getContextPath() + request.getServletPath() + "/tn/" + tenant.getId() + "/subject/" + subject.getId() + "/shared"
                        + ((embed != null && embed.length() > 0) ? ("?embed=" + embed) : ""));
                response.sendRedirect(redirectUrl);
            }
        }
    }

    /**
     * Logs the failure with the user name, then renders the given login page with the error in
     * message-error. It renders the page rather than redirecting, so the form's request attributes
     * are still available to it.
     */
    private void badLogin(String path,
                          HttpServletRequest request,
                          HttpServletResponse response, String username,
                          Redirector loginPage, String errMsg)
            throws ServletException, IOException {
        LOGGER.warn("Could not login {}: {}", username, errMsg);

        if (ApplicationContainer.isShowLoginTenant())
            request.setAttribute("showLoginTenant", true);
        request.setAttribute("showLoginForgotPassword", ApplicationContainer.isShowLoginForgotPassword());
        request.setAttribute("message-error", errMsg);
        loginPage.handle(path, request, response);
    }

    // Whether the target URI is exempt from account expiration

    private static boolean isExpirationExempt(HttpServletRequest request,
                                              String targetUri) {
        // Only a target that contains this application's download path is exempt. With context
        // "/app" and servlet "/s", any target containing "/app/s/download" qualifies.
        if (targetUri == null)
            return false;

        if (targetUri.contains(request.getContextPath() + request.getServletPath() + "/download"))
            return true;

        return false;
    }

    private void emailResetPasswordRequest(HttpServletRequest r,
                                         String email, 
                                         String userId,
                                         String tenant,
                                         String passwordChangeToken) throws ServletException {
    	try {
	      ApplicationContainer.sendEmail(null,
	        email, null, null,
	        "Password change request", 
	        "<p>Thank you for using " + r.getAttribute("obvefen.product.name") + "." +
	        "<br/>Your user name is: " + userId +
	        ((tenant != null && tenant.length() != 0 && !"d".equals(tenant)) ? "@"+tenant : "") 
	        + "<br/>We have received a request to change your password. <br/><br/>Your password can only be reset to a temporary password by clicking <a href='"
	        + ApplicationContainer.generateUrl(r, "/login?fpAction=ResetPassword&passwordChangeToken=" + passwordChangeToken +
	                "&username=" + userId +
	                "&tenantId=" + tenant +
	                "&_method=post") + "'>this link</a>.");

        } catch(Exception e) {
        	if(email == null || email.length() == 0) {
        		throw new ServletException("Could not send password reset REQUEST email because there is no email address for this user. Got: " + e.getMessage(), e);
        	} else {
        		throw new ServletException("Could not send password reset REQUEST email to: " + email + ". Got: " + e.getMessage(), e);
        	}
        }
   	}

    /**
     * Mails the new plain-text password and a login link in the same layout as the request mail,
     * and wraps send failures in the same way.
     */
    private void emailResetPassword(HttpServletRequest r,
                                    String email, String userId, String tenant,
                                    String password,
                                    ResourceContainer rc) throws ServletException {
        try {
        
            ApplicationContainer.sendEmail(null,
                email, null, null,
                "Password change request", 
                "<p>Thank you for using " + r.getAttribute("obvefen.product.name") + "." +
                "<br/>Your user name is: " + userId +
                ((tenant != null && tenant.length() != 0 && !"d".equals(tenant)) ? "@"+tenant : "") 
                +
                "<br/>Your password has been reset to: " + password +
                "<br/><br/>You can login using <a href='" + ApplicationContainer
                        .generateUrl(r, "/login") +
                "'>this link</a>." + "<br/><br/>You should change your password by clicking the My Account link after you login.");
        } catch(Exception e) {
        	if(email == null || email.length() == 0) {
        		throw new ServletException("Could not send password reset email because there is no email address for this user. Got: " + e.getMessage(), e);
        	} else {
        		throw new ServletException("Could not send password reset email to: " + email + ". Got: " + e.getMessage(), e);
        	}
        }
    }

     /**
     * Do a login.
     *
     * @param username the username
     * @param password the password (or <code>null</code> for remote
     *                 authentication)
     * @param tenantId the name of the tenant this user belongs to. This is
     *                 optional (i.e. can be <code>null</code>).
     * @return 0 on a successful login or a detailed error. The error
     *         number also corresponds to a message string ID defined
     *         in the
     *         {@link com.obvefen.locale.ObvefenStrings}
     *         class
     */
    public static int doLogin(HttpServletRequest request,
                              ApplicationContainer container,
                              String currentUserAttr, String obvefenUserAttr,
                              String username, String password, String tenantId, SessionMetrics sessionMetrics)
            throws ServletException {
        if (password == "")
            password = null;

        // Find the user's tenant

        Tenant tenant = null;
        // When a tenantId is given, a trailing "@tenantId" is stripped from the user name;
        // otherwise the tenant comes from the name's suffix.
        if (tenantId != null && tenantId.length() != 0) {
            tenant = UserUtil.getTenant(tenantId);
            if (username.endsWith("@" + tenantId))
                // User may be logging in as user@tenant. Parse out user.
                username = extractUserTenant(username)[0].toString();
        } else {
            Object[] retVal = extractUserTenant(username);
            username = (String) retVal[0];
            tenant = (Tenant) retVal[1];
        }

        // With no tenant found, the default login tenant is used; status 1 is returned when that
        // is also missing.
        if (tenant == null) {
            tenant = UserUtil.getDefaultLoginTenant();
            if (tenant == null)
                return 1;
        }

        MDCUtil.set("tenant.id", tenant.getId());
        MDCUtil.set("subject.id", username);

        // While login is disabled, only the one hard-coded user name in tenant "d" gets past this
        // check; everyone else gets status 2.
        if (ApplicationContainer.isLoginDisabled() && (!"obvefen".equals(username) || !"d".equals(tenant.getId())))
            return 2;

        // Drops any previous subject before a new one is fetched, so a second login on the same
        // session starts clean.
        NotPublicGuardFilter.killCurrentUserSubject(request);
        request.setAttribute("subject.id", username);
        // Gets the subject after the request attribute is set; subject.login below authenticates
        // it.
        Subject subject = AuthUtil.getSubject(request, tenant.getId());

        // Check for a limited number of users at a time

        if (!UsersMonitor.isAllowed(tenant)) {

            // Clear the subject since there will be no logout.

            subject.logout();
            // On a capacity rejection, these session and request entries are removed because no
            // logout will follow to clear them.
            request.getSession().removeAttribute("auth.subject");
            request.removeAttribute("currentSubject");
            request.removeAttribute("currentSubjectObject");
            return 4;
        }

        // Check if user is in db and enabled.
        Timer.Context time = sessionMetrics.timeLogin();
        // The timer covers subject.login and postLogin, and the finally block closes it even when
        // they throw.
        try {
            // Subject status 1 maps to message 8, 4 (not activated) to 50, 2 to 100 and 3 to
            // 206709. A failed login also drops the subject and releases the user slot.
            int loginStatus = subject.login(tenant.getId(), username, password);
            if (loginStatus != 0) {
                NotPublicGuardFilter.killCurrentUserSubject(request);
                UsersMonitor.logout(tenant);
                if (loginStatus == 1)
                    return 8;
                if (loginStatus == 4) // User not activated
                    return 50;
                if (loginStatus == 2) {
                    return 100;
                }
                if (loginStatus == 3) {
                    return 206709;
                }
            } else
                subject.setSSO(false); // a regular login event.
            // A successful password login then faces the same checks as an external one.
            return postLogin(request, container, tenant, subject);
        } finally {
            time.close();
        }
    }

    /**
     * Returns 0 or a message id. It refuses the ReadOnly role (status 3) and checks the SaaS plan
     * outside standalone mode. Designer, TenantAdmin and Administrator subjects are set up as the
     * current user. It also applies the tenant's session timeout and, where the tenant uses the
     * built-in security manager, issues an auth token.
     */
    private static int postLogin(HttpServletRequest request,
                                 ApplicationContainer container, Tenant tenant,
                                 Subject subject) throws ServletException {
        if (subject.hasRole("obvefen.ReadOnly")) {
            NotPublicGuardFilter.killCurrentUserSubject(request);
            return 3; // not allowed
        }

        // Get the current user - reset it if needed
        User currentUser = LoadCurrentUserFilter.CurrentUser.getUser(request, ApplicationContainer.getUsers());
        // Clears a current user left over from an earlier login, so the role checks below decide
        // whether one is set again.
        if (currentUser != null) {
            LoadCurrentUserFilter.CurrentUser.remove(request);
            currentUser = null;
        }

        // Administrators and standalone installs skip the plan check completely.
        if (!ApplicationContainer.isStandalone() && ! subject.hasRole("obvefen.Administrator")) {
            // Non-standalone, non-administrator: check the plan info

            // For the default tenant use the subject's record, otherwise the tenant admin's record

            SaaSUserInfo sui = LicenseDBUtil.getSaaSUserInfo(tenant.getId(), UserUtil.getDefaultTenant().equals(tenant) ? subject.getId() : tenant.getAdminUserId());
            // Without a SaaS record, status 50 is returned, and handleLoginFailure handles it as a
            // non-activated account.
            if (sui == null) {
                return 50; 
            }
            // The session is marked as a trial when the plan is missing or equals "Trial".
            request.getSession().setAttribute("saas_trial", (sui.plan == null || "Trial".equals(sui.plan)));

             // Only non-default tenants are checked for an end date; a null end date never
             // expires.
             if (!tenant.equals(UserUtil.getDefaultTenant())) {
                 Date ed = DBUtil.dbDate2JavaDate(sui.endDate);
                 Date now = new Date();
                 if (ed != null && ed.before(now)) {
                     // allow account expiration bypass if target uri is allowed
                     String targetUri = request.getParameter("target-uri");
                     // An expired account may still fetch a download. Designers and tenant admins
                     // are flagged as expired and set up as the current user. Status 598 then
                     // makes handleLoginFailure redirect to the target.
                     if (isExpirationExempt(request, targetUri)) {
                         if (subject.hasRole("obvefen.Designer") || subject.hasRole("obvefen.TenantAdmin")) {
                             currentUser = ApplicationContainer.getUsers().getUser(tenant, subject.getId());
                             if (!currentUser.isExpired())
                                 currentUser.setExpired(true);
                             setupCurrentUser(currentUser, request);
                         }
                         return 598;
                     }

                     // A temporarily unexpired account gets a different status
                     request.getSession().invalidate();
                     UsersMonitor.logout(tenant);
                     if (sui.tempUnexpired)
                         return 4132;
                     else
                         return 22;
                 }
             }
            // Assumes the subject in the default tenant is an ObvefenSubject; any other type fails
            // this cast.
            if (UserUtil.getDefaultTenant().equals(tenant))
                ((ObvefenSubject)subject).setSaaSUserInfo(sui);
            if (sui.wizards != null && sui.wizards.length() > 0 && subject instanceof DefaultSubject)
                ((DefaultSubject)subject).setWizards(sui.wizards);
        }

        if (subject.hasRole("obvefen.Designer") || subject.hasRole("obvefen.TenantAdmin")
                || subject.hasRole("obvefen.Administrator")) {

            // Gets or creates the user record for these roles. Trial users are turned away with
            // 296 unless the request carries the i-am-god parameter.
            currentUser = Users.getInstance().getOrCreateUser(tenant, subject.getId());
            if (currentUser.isTrial() && request.getParameter("i-am-god") == null) {
                return 296;
            }
            setupCurrentUser(currentUser, request);

            // The tenant timeout is in minutes; a value of 30 gives a 1800-second idle limit. Zero
            // or less keeps the container default.
            if (tenant.getSessionTimeout() > 0) {
                request.getSession().setMaxInactiveInterval(tenant.getSessionTimeout() * 60);
                LOGGER.debug("Session " + request.getSession().getId() + ". Idle timeout set to (sec): " +
                                     request.getSession().getMaxInactiveInterval());
            }

            if (currentUser.isExpired())
                currentUser.setExpired(false);

            // The session keeps the version used last time before the user record is updated, so
            // later code can tell whether the version changed since then.
            String lastUsedVersion = currentUser.getLastUsedVersion();
            request.getSession().setAttribute("lastUsedVersion", lastUsedVersion);
            if (!currentUser.getVersion().equals(lastUsedVersion)) {
                currentUser.setLastUsedVersion(currentUser.getVersion());
            }
        }
        // Applies the timeout to every subject, including roles that skipped the block above.
        if (tenant.getSessionTimeout() > 0) {
            request.getSession().setMaxInactiveInterval(tenant.getSessionTimeout() * 60);
            LOGGER.debug("Session " + request.getSession().getId() + ". Idle timeout set to (sec): " +
                                 request.getSession().getMaxInactiveInterval());
        }
        // The same random token is stored on the subject and copied into the session, so the two
        // can be compared on later requests.
        if (SecurityUtil.hasObvefenSecurityManager(tenant)){
            String token = UUID.randomUUID().toString();
            SecurityUtil.setToken(subject, token);
            // set a copy of token in session.
            request.getSession().setAttribute("obvefen.auth.token", token);
        }
        return 0;
    }

    /**
     * Pre login checks.
     *
     * @param request the HTTP servlet request
     * @param tenant the tenant
     * @return 0 on success, non-zero on error
     */
    public static int preLogin(HttpServletRequest request, Tenant tenant) {

        // Runs before an external login handler. Unlike doLogin, it has no exemption for a fixed
        // user while login is disabled, and it checks capacity with the second argument set to
        // false.
        if (ApplicationContainer.isLoginDisabled())
            return 2;

        NotPublicGuardFilter.killCurrentUserSubject(request);

        // Check for a limited number of users at a time

        if (!UsersMonitor.isAllowed(tenant, false))
            return 4; // not allowed
        
        return 0; // success
    }
    
	/**
	 * Returns a server-side forward to the security manager's login handler URL, or null when the
	 * tenant is null or names no handler.
	 */
	private static Redirector getLoginHandler(Tenant tenant) {
		if (tenant == null)
			return null;
		
		com.obvefen.security.SecurityManager sm = SecurityManagerFactory
				.getSecurityManager(tenant);
		String url = sm.getLoginHandlerUrl(tenant.getId());
		if (url == null)
		    return null;
		return new Redirector(url).forward();
	}

    /**
     * Saves the tenant id and target in LoginContext so handleAuthenticationSuccess can read them
     * when the external handler returns. target-uri is preferred as the target, and the top flag
     * is set whenever target-top-uri is present. A failed pre-check reports with an empty user
     * name.
     */
    private void handleLogin(String path, HttpServletRequest request, HttpServletResponse response, Tenant tenant, String targetUri, String targetTopUri, Redirector loginHandler)  throws ServletException, IOException {
        int status = preLogin(request, tenant);

        if (status == 0) {
        	LoginContext.setTenant(tenant.getId());
        	LoginContext.setTargetUri(targetUri == null ? targetTopUri : targetUri);
        	LoginContext.setTop(targetTopUri != null ? true : false);
        	loginHandler.handle(path, request, response);
        } else 
        	handleLoginFailure(path, request, response, status, tenant, "");

    }

   /**
    * Stores the user in the session and the request. For a transient user, its temporary
    * application changes are discarded, and an IOException from that is rethrown unchecked.
    */
   public static void setupCurrentUser(User currentUser, HttpServletRequest request) {
       LoadCurrentUserFilter.CurrentUser.set(request.getSession(), currentUser);
       request.setAttribute("currentUser", currentUser);

       // remove any temporary changes
       if (currentUser.isTransient()) {
           try {
               PersisterManager.getPersister().cleanApplications(currentUser);
           } catch (IOException e) {
               throw new RuntimeException(e);
           }
       }
   }

    /**
     * Extract the user/tenant out of a username/tenant string. The first
     * element in the tuple is the user and the second is the tenant. Null
     * is returned for the tenant if there is no tenant specified.
     *
     * @param username the user name to parse
     * @return the tuple with the username/tenant
     */
    public static Object[] extractUserTenant(String username) {

        // Splits at the last '@'. "bob@acme" gives ["bob", tenant acme], and "a@b@acme" gives
        // ["a@b", tenant acme]. "@acme" has its '@' at index 0 and is kept whole with no tenant,
        // and "bob@" gives ["bob", null]. A null input returns [null, null].
        Object[] retVal = new Object[2];
        if (username == null)
            return retVal;

        username = username.trim();

        // Parse out the tenant (if any)

        int atIndex = username.lastIndexOf('@');
        if (atIndex <= 0) // none or start of user
            retVal[0] = username;
        else {
            String tenantId = username.substring(atIndex + 1);
            if (tenantId != null & tenantId.length() > 0)
                retVal[1] = UserUtil.getTenant(tenantId);

            retVal[0] = username.substring(0, atIndex);
        }
        return retVal;
    }

    /**
     * Matches the first "/tn/<id>/" segment; getMatch trims the 4-char "/tn/" prefix and the
     * trailing slash.
     */
    private static final Pattern TENANT_PATTERN =
        Pattern.compile("/tn/[^/]*/");

    /**
     * Looks only at the first match and returns null when there is none. beginIndex plus endTrim
     * must not be longer than the match.
     */
    private String getMatch(Pattern p, String s, int beginIndex,
                            int endTrim) {
        Matcher m = p.matcher(s);
        if (m.find()) {
            String ss = m.group();
            return ss.substring(beginIndex, ss.length() - endTrim);
        }
        return null;
    }

    private String getLocale(HttpServletRequest request) {
        // An explicit locale parameter takes precedence over the request's locale.
        return ObvefenLocaleResolver.getLocalePrefString(request.getParameter
                ("locale"), request.getLocale());
    }

    /**
     * MessageFormat pattern with {0} for the user id and {1} for the tenant id; handleLoginFailure
     * formats it for the expired tenant admin.
     */
    static public final String BUY_SAAS_TENANT_FORM_URL="/tn/d/user/obvefen/app/_tCpeodjsEd2dRYDAoKXMdg/formtype/_mlC7gBP9Ed-vx4lovZggeQ/embed?_data=(UserId:{0},Tenant:{1})";

    /**
     * The patterns below also take an edition as {2}, and the license form takes the further
     * fields named in its _data list, in the order of the placeholders.
     */
    static public final String BUY_INHOUSE_ONETIME_FORM_URL="/tn/d/user/obvefen/app/_tCpeodjsEd2dRYDAoKXMdg/formtype/_ZkbUQFt2Ed603YnOvEuA9A/embed?_data=(UserId:{0},Tenant:{1},Edition:{2})";

    static public final String BUY_INHOUSE_SUBSCRIBE_FORM_URL="/tn/d/user/obvefen/app/_tCpeodjsEd2dRYDAoKXMdg/formtype/_YjNwYNs5Ed2AhY4G9-7xXA/embed?_data=(UserId:{0},Tenant:{1},Edition:{2})";

    static public final String BUY_CONFLUENCE_ONETIME_FORM_URL="/tn/d/user/obvefen/app/_tCpeodjsEd2dRYDAoKXMdg/formtype/_MiTCYNscEd2AhY4G9-7xXA/embed?_data=(UserId:{0},Tenant:{1},Edition:{2})";

    static public final String BUY_CONFLUENCE_SUBSCRIBE_FORM_URL="/tn/d/user/obvefen/app/_tCpeodjsEd2dRYDAoKXMdg/formtype/_Ic2H4Nw4Ed2a0onljXRuOg/embed?_data=(UserId:{0},Tenant:{1},Edition:{2})";

    static public final String ADMIN_LICENSE_FORM_URL="/tn/d/user/obvefen/app/_hKi8gahKEd2LBZBXdRCTMw/formtype/_DLHnUPp7Ed2g7MwUvMRFlA/embed?_data=(CustomerId:{0},Tenant:{1},Edition:{2},Version:{3},CustomerName:{4},LicenseVersion:{5},Compatibility:{6})";

    public static String getUserIdCase() {
        return userIdCase;
    }

    /**
     * Static setter, so a change affects the login page of every instance and every later request.
     */
    public static void setUserIdCase(String userIdCase) {
        LoginResource.userIdCase = userIdCase;
    }

    /**
     * Makes sure that target URL points to the same domain as base URL.
     */
    private static String forceDomain(String baseUri, String targetUri) throws ServletException {
        try {
            URL baseUrl = new URL(baseUri);
            try {
                URL targetUrl = new URL(baseUrl, targetUri);
                if (baseUrl.getHost().equals(targetUrl.getHost()) && baseUrl.getPort() == targetUrl.getPort())
                    return targetUri;
                String newTarget = new URL(targetUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(),
                        targetUrl.getFile()).toString();
                LOGGER.debug("Rewritting target url from {} to {}", targetUri, newTarget);
                return newTarget;
            } catch (MalformedURLException e) {
                // A target that cannot be parsed is replaced by the base URL.
                LOGGER.warn("Invalid target url. Ignoring {} ... ", targetUri);
                return baseUri;
            }
        } catch (MalformedURLException e) {
            // A base URL that cannot be parsed is a server error, not a fallback.
            throw new ServletException("Invalid base URI "+baseUri, e);
        }
    }

    private static boolean isPasswordResetSupported(Tenant tenant, String user) {
        com.obvefen.security.SecurityManager sm = SecurityManagerFactory.getSecurityManager(tenant);
        // The class must match exactly, so a subclass of SAMLSecurityManager is left to its own
        // isPasswordResetSupported. Only the tenant's admin user gets this exception.
        if(sm.getClass().equals(SAMLSecurityManager.class) && tenant.getAdminUserId().equals(user)) {
            //we allow admin user of SAML tenant to reset local password without verifying if SAML supports it
            return true;
        } else {
            return sm.isPasswordResetSupported();
        }
    }
}
