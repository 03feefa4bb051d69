package com.obvefen.tenant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.Scope;

/**
 * A Spring scope holding one bean instance per tenant. The tenant is the one set on the current
 * thread by {@link #setCurrentId(TenantId)} (LoadTenantFilter sets it for each tenant request and
 * restores the previous one afterwards).
 */
public class TenantScope implements Scope {

    public static final String NAME = "tenant";

    private static final ThreadLocal<TenantId> CURRENT = new ThreadLocal<TenantId>();

    /** Beans by tenant id, then by bean name. */
    private final Map<TenantId, Map<String, Object>> beans = new ConcurrentHashMap<TenantId, Map<String, Object>>();

    private final Map<TenantId, Map<String, Runnable>> destructionCallbacks =
            new ConcurrentHashMap<TenantId, Map<String, Runnable>>();

    /**
     * Sets the tenant of the current thread; null clears it.
     *
     * @return the id set before, so that the caller can restore it.
     */
    public static TenantId setCurrentId(TenantId id) {
        TenantId old = CURRENT.get();
        if (id == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(id);
        }
        return old;
    }

    /**
     * @return the tenant of the current thread, or null outside a tenant request.
     */
    public static TenantId getCurrentId() {
        return CURRENT.get();
    }

    private static TenantId requireCurrentId() {
        TenantId id = CURRENT.get();
        if (id == null) {
            throw new IllegalStateException("No tenant is set for the current thread");
        }
        return id;
    }

    private Map<String, Object> tenantBeans(TenantId id) {
        Map<String, Object> m = beans.get(id);
        if (m == null) {
            synchronized (beans) {
                m = beans.get(id);
                if (m == null) {
                    m = new ConcurrentHashMap<String, Object>();
                    beans.put(id, m);
                }
            }
        }
        return m;
    }

    @Override
    public Object get(String name, ObjectFactory<?> objectFactory) {
        Map<String, Object> m = tenantBeans(requireCurrentId());
        Object bean = m.get(name);
        if (bean == null) {
            synchronized (m) {
                bean = m.get(name);
                if (bean == null) {
                    bean = objectFactory.getObject();
                    m.put(name, bean);
                }
            }
        }
        return bean;
    }

    @Override
    public Object remove(String name) {
        TenantId id = requireCurrentId();
        Map<String, Runnable> callbacks = destructionCallbacks.get(id);
        if (callbacks != null) {
            callbacks.remove(name);
        }
        return tenantBeans(id).remove(name);
    }

    @Override
    public void registerDestructionCallback(String name, Runnable callback) {
        TenantId id = requireCurrentId();
        Map<String, Runnable> callbacks = destructionCallbacks.get(id);
        if (callbacks == null) {
            synchronized (destructionCallbacks) {
                callbacks = destructionCallbacks.get(id);
                if (callbacks == null) {
                    callbacks = new ConcurrentHashMap<String, Runnable>();
                    destructionCallbacks.put(id, callbacks);
                }
            }
        }
        callbacks.put(name, callback);
    }

    /**
     * Runs the destruction callbacks of all tenants' beans and forgets them (context shutdown).
     */
    public void destroy() {
        for (Map<String, Runnable> callbacks : destructionCallbacks.values()) {
            for (Runnable r : callbacks.values()) {
                r.run();
            }
        }
        destructionCallbacks.clear();
        beans.clear();
    }

    @Override
    public Object resolveContextualObject(String key) {
        return NAME.equals(key) ? CURRENT.get() : null;
    }

    @Override
    public String getConversationId() {
        TenantId id = CURRENT.get();
        return id == null ? null : id.getId();
    }
}
