package com.obvefen.tenant;

import org.springframework.beans.factory.config.CustomScopeConfigurer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

/**
 * Registers the "tenant" scope and exposes the current {@link TenantId} as a bean, so singletons
 * such as SubmissionMetrics can be injected with the tenant of the request they serve.
 */
@Configuration
public class TenantConfiguration {

    private static final TenantScope TENANT_SCOPE = new TenantScope();

    @Bean
    public static CustomScopeConfigurer tenantScopeConfigurer() {
        CustomScopeConfigurer configurer = new CustomScopeConfigurer();
        configurer.addScope(TenantScope.NAME, TENANT_SCOPE);
        return configurer;
    }

    /**
     * The tenant of the current thread, through a proxy that looks it up on each call.
     */
    @Bean
    @Scope(value = TenantScope.NAME, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public TenantId tenantId() {
        TenantId id = TenantScope.getCurrentId();
        if (id == null) {
            throw new IllegalStateException("No tenant is set for the current thread");
        }
        // a copy, so the scoped bean does not share the thread's instance
        return new TenantId(id.getId());
    }
}
