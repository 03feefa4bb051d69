/*
 * Counts submission outcomes in the shared MetricRegistry. Each call bumps the overall submissions
 * counter, one outcome counter (success, error or fatal) and, for a Form or Flow instance, a
 * per-type counter.
 */
package com.obvefen.metrics;

import com.codahale.metrics.MetricRegistry;
import com.obvefen.tenant.TenantId;
import com.galranex.forms.core.Instance;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.form.instance.Form;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubmissionMetrics {
    private MetricRegistry metricRegistry;
    private TenantId tenantId;
    
    @Autowired
    public SubmissionMetrics(MetricRegistry metricRegistry, TenantId tId) {
        this.metricRegistry = metricRegistry;
        this.tenantId = tId;
    }

    /**
     * Any other Instance type, or null, raises only the total and the outcome counter.
     */
    public void submittedSuccess(Instance instance) {
        metricRegistry.counter("submissions").inc();
        metricRegistry.counter("submissions.success").inc();
        if (instance instanceof Form) {
            metricRegistry.counter("submissions.success.form").inc();
        } else if (instance instanceof Flow) {
            metricRegistry.counter("submissions.success.flow").inc();
        } 
    }

    public void submittedError(Instance instance) {
        metricRegistry.counter("submissions").inc();
        metricRegistry.counter("submissions.error").inc();
        if (instance instanceof Form) {
            metricRegistry.counter("submissions.error.form").inc();            
        } else if (instance instanceof Flow) {
            metricRegistry.counter("submissions.error.flow").inc();
        } 
    }

    /**
     * Like the other two methods, this adds exactly one to submissions and one to an outcome
     * counter. Calls through these three methods therefore keep submissions equal to success plus
     * error plus fatal.
     */
    public void submittedFailure(Instance instance) {
        metricRegistry.counter("submissions").inc();
        metricRegistry.counter("submissions.fatal").inc();
        if (instance instanceof Form) {
            // The per-type fatal counters carry a "obvefen." prefix that the success and error
            // counters lack, so they must be queried under that name.
            metricRegistry.counter("obvefen.submissions.fatal.form").inc();
        } else if (instance instanceof Flow) {
            metricRegistry.counter("obvefen.submissions.fatal.flow").inc();
        } 
    }
}
