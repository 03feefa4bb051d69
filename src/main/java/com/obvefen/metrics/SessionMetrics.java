package com.obvefen.metrics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Times logins and logouts. The caller stops the returned context when the operation ends.
 */
@Component
public class SessionMetrics {

    private final Timer loginTimer;
    private final Timer logoutTimer;

    @Autowired
    public SessionMetrics(MetricRegistry metricRegistry) {
        // MetricRegistry.timer returns the existing timer for a name
        loginTimer = metricRegistry.timer("session.loginTime");
        logoutTimer = metricRegistry.timer("session.logoutTime");
    }

    public Timer.Context timeLogin() {
        return loginTimer.time();
    }

    public Timer.Context timeLogout() {
        return logoutTimer.time();
    }
}
