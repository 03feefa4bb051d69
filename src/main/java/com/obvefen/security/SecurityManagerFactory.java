/*
 * Keeps one SecurityManager per tenant id, built by reflection the first time getSecurityManager
 * sees the tenant and reused afterwards. The manager name is mapped to a class name, which is
 * instantiated through its no-argument constructor. The new manager is initialised with the
 * tenant's security configuration, or null when the tenant has no configuration. The name used is
 * remembered per tenant, so updateSecurityManager can rebuild the same kind of manager.
 * changeSecurityManager replaces the cached manager outright, and the remove methods drop entries
 * so the next lookup builds afresh.
 */
package com.obvefen.security;

import com.obvefen.security.azure.AzureSecurityManager;
import com.obvefen.security.ldap.LDAPSecurityManager;
import com.obvefen.security.obvefen.ObvefenSecurityManager;
import com.obvefen.security.saml.SAMLSecurityManager;
import com.galranex.forms.user.Configuration;
import com.galranex.forms.user.SecurityConfiguration;
import com.galranex.forms.user.Tenant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The security manager of each tenant: made on first use from the tenant's security manager name
 * (a class name, or "SAML", "Azure", "LDAP"), or from the default class when it has none, and
 * initialised with the tenant's security configuration.
 */
public class SecurityManagerFactory {

    /**
     * Read each time a null or empty name is mapped, so changing it affects only managers built
     * afterwards.
     */
    private static String DEFAULT_SECURITY_MANAGER_CLASS_NAME = ObvefenSecurityManager.class.getName();

    private static final Map<String, SecurityManager> managers = new ConcurrentHashMap<String, SecurityManager>();
    /**
     * Maps a tenant id to the name last used to build its manager: the given name, or the resolved
     * class name when the name was null.
     */
    private static final Map<String, String> classNames = new ConcurrentHashMap<String, String>();
    private static Map<String, String> config = Collections.emptyMap();

    public static String getDEFAULT_SECURITY_MANAGER_CLASS_NAME() {
        return DEFAULT_SECURITY_MANAGER_CLASS_NAME;
    }

    public static void setDEFAULT_SECURITY_MANAGER_CLASS_NAME(String name) {
        DEFAULT_SECURITY_MANAGER_CLASS_NAME = name;
    }

    /** Settings (obvefen.* properties) the security managers may read. */
    public static void setConfig(Map<String, String> cfg) {
        // Copied into a new map, so later changes to the caller's map are not seen; null gives an
        // empty map.
        config = cfg == null ? Collections.<String, String>emptyMap() : new HashMap<String, String>(cfg);
    }

    public static Map<String, String> getConfig() {
        return config;
    }

    public static SecurityManager getSecurityManager(Tenant t) {
        // Lock-free path for tenants already cached. The second lookup inside the lock keeps two
        // threads that miss at the same time from building two managers for one tenant.
        SecurityManager sm = managers.get(t.getId());
        if (sm != null)
            return sm;
        synchronized (managers) {
            sm = managers.get(t.getId());
            if (sm == null) {
                sm = create(t, t.getSecurityManagerName());
                managers.put(t.getId(), sm);
            }
            return sm;
        }
    }

    /** Makes the tenant's manager anew with the given name (null for the default). */
    public static SecurityManager changeSecurityManager(Tenant t, String name) {
        // Built outside the lock, so a create that throws leaves the cached manager in place;
        // otherwise the put replaces any manager the tenant had.
        SecurityManager sm = create(t, name);
        synchronized (managers) {
            managers.put(t.getId(), sm);
        }
        return sm;
    }

    /** Makes the tenant's manager anew, for a changed security configuration. */
    public static SecurityManager updateSecurityManager(Tenant t) {
        // Prefers the name recorded when the manager was last built over the tenant's current
        // name.
        String name = classNames.get(t.getId());
        if (name == null)
            name = t.getSecurityManagerName();
        return changeSecurityManager(t, name);
    }

    public static void removeSecurityManager(String tenantId) {
        managers.remove(tenantId);
    }

    public static void removeSecurityManagerClassName(String tenantId) {
        classNames.remove(tenantId);
    }

    /**
     * Matching is case-sensitive. "LDAP" gives LDAPSecurityManager's class name and "" gives the
     * default, but "ldap" is returned unchanged and later loaded as a class name.
     */
    static String className(String name) {
        if (name == null || name.length() == 0)
            return DEFAULT_SECURITY_MANAGER_CLASS_NAME;
        if ("SAML".equals(name))
            return SAMLSecurityManager.class.getName();
        if ("Azure".equals(name))
            return AzureSecurityManager.class.getName();
        if ("LDAP".equals(name))
            return LDAPSecurityManager.class.getName();
        return name;
    }

    private static SecurityManager create(Tenant t, String name) {
        String cn = className(name);
        SecurityManager sm;
        try {
            // A missing class, a constructor that fails or cannot be reached, or a class that is
            // not a SecurityManager all end as one IllegalArgumentException naming the class and
            // the tenant.
            Class<?> c = Class.forName(cn, true, SecurityManagerFactory.class.getClassLoader());
            sm = (SecurityManager) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Cannot create security manager " + cn + " for tenant " + t.getId(), e);
        }
        Configuration c = t.getConfiguration();
        SecurityConfiguration sc = c != null ? c.getSecurity() : null;
        sm.initialize(sc);
        // Recorded only after initialize returns, so a manager whose initialisation throws leaves
        // the previously recorded name in place.
        classNames.put(t.getId(), name == null ? cn : name);
        return sm;
    }
}
