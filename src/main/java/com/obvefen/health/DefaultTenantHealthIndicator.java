package com.obvefen.health;

import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.util.UserUtil;

import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.stereotype.Component;

/**
 * Whether the default tenant ("d", the tenant of the global user and its templates) is loaded;
 * without it no one can sign in to the default tenant and the shared themes and templates are
 * missing.
 */
@Component
public class DefaultTenantHealthIndicator extends AbstractHealthIndicator {

    @Override
    protected void doHealthCheck(Health.Builder builder) throws Exception {
        Tenant t = UserUtil.getDefaultTenant();
        builder.withDetail("tenant", UserUtil.DEFAULT_TENANT_ID);
        if (t == null)
            builder.down().withDetail("error", "The default tenant (" + UserUtil.DEFAULT_TENANT_ID + ") is missing");
        else
            builder.up().withDetail("adminUserId", t.getAdminUserId() != null ? t.getAdminUserId() : "");
    }
}
