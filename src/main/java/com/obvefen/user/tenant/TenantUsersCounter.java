package com.obvefen.user.tenant;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

/**
 * Counter that registers itself in the registry under "tenantCounter" when it is constructed.
 */
public class TenantUsersCounter extends Counter {

    public TenantUsersCounter(MetricRegistry metricRegistry) {
        metricRegistry.register("tenantCounter", this);
    }
}
