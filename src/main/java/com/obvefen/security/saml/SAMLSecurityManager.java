// Stand-in: SAML single sign-on needs an identity provider, which cannot be had here. This
// manager knows no users or roles, offers no login page and its subjects (anonymous LDAPSubject
// stand-ins) refuse every login; it exists so that tenants configured for SAML or Azure load.
package com.obvefen.security.saml;

import com.obvefen.security.ldap.LDAPSubject;

import com.obvefen.security.Subject;
import com.obvefen.security.SubjectInfo;
import com.galranex.forms.user.SecurityConfiguration;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Implements every method with constant answers: empty lists for users and roles, null for subject
 * info and handler URLs, and no work for initialize, update or cache calls. AzureSecurityManager
 * inherits all of them unchanged.
 */
public class SAMLSecurityManager implements com.obvefen.security.SecurityManager {
    public boolean isContainerManaged() { return false; }
    /**
     * Reported as read-only, because the lists it serves are always empty and nothing here writes
     * to them.
     */
    public boolean isReadOnly() { return true; }
    /**
     * A subject created here is never authenticated, so it passes. A null subject, or one
     * authenticated by another manager, fails.
     */
    public boolean isValid(HttpServletRequest request, Subject current) { return current != null && !current.isAuthenticated(); }
    public boolean isExtAuthenticated(String tenant, HttpServletRequest request) { return false; }
    /**
     * Reuses the LDAP package's subject, which refuses every login with status 1.
     */
    public Subject createSubject(String tenant, HttpServletRequest request) { return new LDAPSubject(tenant); }
    public Subject createSubject(String tenant, HttpServletRequest request, boolean ignoreSSO) { return createSubject(tenant, request); }
    /**
     * Ignores the configuration, including the null that SecurityManagerFactory passes for a
     * tenant without one.
     */
    public void initialize(SecurityConfiguration config) { }
    public List<String> getRoles(String tenant) { return Collections.emptyList(); }
    public List<String> getRoles(String tenant, String filter) { return Collections.emptyList(); }
    public List<String> getRolesForUser(String tenant, String user) { return Collections.emptyList(); }
    public void updateRoles(String tenant) { }
    public List<String> getUsers(String tenant) { return Collections.emptyList(); }
    public List<String> getUsers(String tenant, String filter) { return Collections.emptyList(); }
    public void updateUsers(String tenant) { }
    public List<String> getUsersForRole(String tenant, String role) { return Collections.emptyList(); }
    public List<String> getUsersForRole(String tenant, String role, String filter) { return Collections.emptyList(); }
    /**
     * Null for every id, since no user is known.
     */
    public SubjectInfo getSubjectInfo(String tenant, String id) { return null; }
    public List<SubjectInfo> getSubjectInfosForRoles(String tenant, List<String> roles) { return Collections.emptyList(); }
    public void clearCache() { }
    public boolean isPasswordResetSupported() { return false; }
    /**
     * A null login URL means, per the interface, the program's own login page instead of an
     * external one.
     */
    public String getLoginHandlerUrl(String tenant) { return null; }
    public String getLogoutHandlerUrl(String tenant) { return null; }
    /**
     * Logout is reported as supported even though the logout URL is null.
     */
    public boolean isLogoutSupported() { return true; }
}
