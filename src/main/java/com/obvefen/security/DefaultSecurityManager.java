/*
 * Answers user and role queries by delegating to an ObvefenSubjectInfoProvider, while subclasses
 * build subjects through newSubject. Unfiltered role and user lists can be cached per tenant.
 * Filtered queries, role membership and subject info always go to the provider. The request-based
 * createSubject ignores the request and yields an anonymous subject. isValid re-reads an
 * authenticated subject's info on every call, so a deleted or disabled user stops being valid at
 * once.
 */
package com.obvefen.security;

import com.galranex.forms.user.SecurityConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * A security manager whose users and roles come from an ObvefenSubjectInfoProvider. With caching
 * on, the role and user lists of each tenant are read once and kept until updateRoles,
 * updateUsers or clearCache.
 */
public abstract class DefaultSecurityManager implements SecurityManager {

    private final ObvefenSubjectInfoProvider provider;
    private final boolean caching;
    /**
     * Keyed by tenant. A ConcurrentHashMap holds no nulls, so put throws NullPointerException for
     * a null tenant or for a null list from the provider.
     */
    private final Map<String, List<String>> rolesCache = new ConcurrentHashMap<String, List<String>>();
    private final Map<String, List<String>> usersCache = new ConcurrentHashMap<String, List<String>>();

    public DefaultSecurityManager(ObvefenSubjectInfoProvider provider, boolean caching) {
        this.provider = provider;
        this.caching = caching;
    }

    public ObvefenSubjectInfoProvider getProvider() {
        return provider;
    }

    public void initialize(SecurityConfiguration config) {
    }

    /** Creates the subject of the given user, or an anonymous one for a null or empty id. */
    public Subject createSubject(String tenant, String subjectId) {
        // An empty id counts as anonymous, like null. newSubject also gets null info when the
        // provider finds no such user.
        SubjectInfo info = (subjectId != null && subjectId.length() > 0) ? getSubjectInfo(tenant, subjectId) : null;
        return newSubject(tenant, subjectId, info);
    }

    protected abstract Subject newSubject(String tenantId, String subjectId, SubjectInfo info);

    public Subject createSubject(String tenant, HttpServletRequest request) {
        // The request is not consulted, so this always passes a null id and gets the anonymous
        // subject.
        return createSubject(tenant, (String) null);
    }

    public Subject createSubject(String tenant, HttpServletRequest request, boolean ignoreSSO) {
        return createSubject(tenant, request);
    }

    /**
     * An anonymous subject is always valid; an authenticated one while its user still exists
     * and is enabled.
     */
    public boolean isValid(HttpServletRequest request, Subject current) {
        if (current == null)
            return false;
        if (!current.isAuthenticated())
            return true;
        // Read from the provider each time, never from the caches.
        SubjectInfo si = getSubjectInfo(current.getTenantId(), current.getId());
        return si != null && si.isEnabled();
    }

    public List<String> getRoles(String tenant) {
        if (!caching)
            return provider.getRoles(tenant, null);
        List<String> r = rolesCache.get(tenant);
        // The get and put are not atomic: two threads that miss at once both call the provider,
        // and the later put wins.
        if (r == null) {
            r = provider.getRoles(tenant, null);
            rolesCache.put(tenant, r);
        }
        // Callers get a copy, so they can't change the cached list; the uncached path returns the
        // provider's list itself.
        return new ArrayList<String>(r);
    }

    public List<String> getRoles(String tenant, String filter) {
        if (filter == null || filter.length() == 0)
            return getRoles(tenant);
        // A non-empty filter bypasses the cache.
        return provider.getRoles(tenant, filter);
    }

    public List<String> getRolesForUser(String tenant, String user) {
        return provider.getRolesForUser(tenant, user);
    }

    public void updateRoles(String tenant) {
        // Drops only this tenant's entry, and the next getRoles reloads it; with caching off, the
        // map stays empty and this does nothing.
        rolesCache.remove(tenant);
    }

    public List<String> getUsers(String tenant) {
        if (!caching)
            return provider.getUsers(tenant, null);
        List<String> u = usersCache.get(tenant);
        if (u == null) {
            u = provider.getUsers(tenant, null);
            usersCache.put(tenant, u);
        }
        return new ArrayList<String>(u);
    }

    public List<String> getUsers(String tenant, String filter) {
        if (filter == null || filter.length() == 0)
            return getUsers(tenant);
        return provider.getUsers(tenant, filter);
    }

    public void updateUsers(String tenant) {
        usersCache.remove(tenant);
    }

    public List<String> getUsersForRole(String tenant, String role) {
        return provider.getUsersForRole(tenant, role, null);
    }

    public List<String> getUsersForRole(String tenant, String role, String filter) {
        return provider.getUsersForRole(tenant, role, filter);
    }

    public SubjectInfo getSubjectInfo(String tenant, String id) {
        return provider.getSubjectInfo(tenant, id);
    }

    /** Each user of the roles once, in the order of the roles. */
    public List<SubjectInfo> getSubjectInfosForRoles(String tenant, List<String> roles) {
        Map<String, SubjectInfo> infos = new LinkedHashMap<String, SubjectInfo>();
        for (String role : roles) {
            for (String user : getUsersForRole(tenant, role)) {
                // Users already collected are skipped. A user with null info is never stored, so
                // it is looked up again for each later role that lists it. Roles [A, B] with A =
                // {u1, u2} and B = {u2, u3} give u1, u2, u3.
                if (!infos.containsKey(user)) {
                    SubjectInfo si = getSubjectInfo(tenant, user);
                    if (si != null)
                        infos.put(user, si);
                }
            }
        }
        // The LinkedHashMap keeps first-seen order.
        return new ArrayList<SubjectInfo>(infos.values());
    }

    public void clearCache() {
        rolesCache.clear();
        usersCache.clear();
    }

    /**
     * Defaults a subclass may override: no password reset, no login or logout handler URLs, logout
     * supported.
     */
    public boolean isPasswordResetSupported() {
        return false;
    }

    public String getLoginHandlerUrl(String tenant) {
        return null;
    }

    public String getLogoutHandlerUrl(String tenant) {
        return null;
    }

    public boolean isLogoutSupported() {
        return true;
    }
}
