package com.obvefen.security;

import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.util.UserUtil;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * What a login handed to an external login page must remember until the user comes back: the
 * tenant, the page to go to and whether it opens at the top window. Kept in the session of the
 * current request.
 */
public class LoginContext {
    private static final String TENANT = LoginContext.class.getName() + ".tenant";
    private static final String TARGET_URI = LoginContext.class.getName() + ".targetUri";
    private static final String TOP = LoginContext.class.getName() + ".top";

    private static void set(String name, Object value) {
        RequestAttributes ra = RequestContextHolder.getRequestAttributes();
        if (ra == null)
            throw new IllegalStateException("No request: the login context lives in the session");
        if (value == null)
            ra.removeAttribute(name, RequestAttributes.SCOPE_SESSION);
        else
            ra.setAttribute(name, value, RequestAttributes.SCOPE_SESSION);
    }

    private static Object get(String name) {
        RequestAttributes ra = RequestContextHolder.getRequestAttributes();
        return ra == null ? null : ra.getAttribute(name, RequestAttributes.SCOPE_SESSION);
    }

    public static void setTenant(String tenantId) {
        set(TENANT, tenantId);
    }

    /** @return the tenant of the login in progress, or null */
    public static Tenant getTenant() {
        String id = (String) get(TENANT);
        return id == null ? null : UserUtil.getTenant(id);
    }

    public static void setTargetUri(String targetUri) {
        set(TARGET_URI, targetUri);
    }

    public static String getTargetUri() {
        return (String) get(TARGET_URI);
    }

    public static void setTop(boolean top) {
        set(TOP, Boolean.valueOf(top));
    }

    public static boolean isTop() {
        return Boolean.TRUE.equals(get(TOP));
    }
}
