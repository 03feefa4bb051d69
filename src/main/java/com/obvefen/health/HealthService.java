package com.obvefen.health;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.stereotype.Service;

/**
 * The health indicators of the application: Spring Boot's own (data source, mail, disk space, ...)
 * and the program's (Utf8SchemaHealthIndicator, DefaultTenantHealthIndicator). The configuration
 * check (CheckConfigController) runs them one by one.
 */
@Service
public class HealthService {

    @Autowired(required = false)
    private List<HealthIndicator> indicators = new ArrayList<HealthIndicator>();

    /** @return the indicators, in the order of their beans */
    public List<HealthIndicator> getIndicators() {
        return Collections.unmodifiableList(indicators);
    }
}
