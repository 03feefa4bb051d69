/*
 * Records two kinds of metrics in one shared MetricRegistry: how long form requests take, and how
 * many store entries sessions currently hold. The inner interceptor registers itself for five URL
 * patterns and picks a timer from the request's URI, HTTP method, parameters and content type. It
 * starts that timer in preHandle and stops the stored context in afterCompletion. As a session
 * attribute listener, the outer class increments counters when a session store entry is bound and
 * decrements the same counters when it is removed, so each counter follows the entries currently
 * held.
 */
package com.obvefen.metrics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.galranex.cache.FlowHolder;
import com.galranex.cache.FlowTypeHolder;
import com.galranex.cache.FormHolder;
import com.galranex.cache.FormTypeHolder;
import com.galranex.cache.SpaceHolder;
import com.galranex.forms.storage.cache.HttpSessionStore;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;

@Component
public class InstanceMetrics implements HttpSessionAttributeListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.metrics.InstanceMetrics");

    /**
     * Being an inner class, it reads the enclosing instance's metricRegistry, so it is built
     * through an InstanceMetrics whose constructor has already run, as addInterceptors does.
     */
    public class InstanceMetricsInterceptor implements HandlerInterceptor {
        private final Timer formCreateTimer;
        private final Timer formGetTimer;
        private final Timer formGetStateTimer;
        private final Timer formSubmitTimer;
        private final Timer formCancelTimer;
        private final Timer formEditCreateTimer;
        private final Timer formEditGetTimer;
        private final Timer formEditFinishTimer;
        private final Timer formEditCancelTimer;
        private final Timer formEditSaveAndTestTimer;
        private final Timer formEditUploadAssetTimer;
        
        @Autowired
        public InstanceMetricsInterceptor(InterceptorRegistry registry) {
            // Only URIs matching these patterns reach preHandle. The flowtype and flow patterns by
            // themselves contain neither "/formtype/" nor "/form/", so getTimer yields null for
            // them and those requests go untimed.
            registry.addInterceptor(this).addPathPatterns(new String[] {"/web/tn/{tenantId}/u/{ownerId}/app/{appId}/formtype/{formTypeId}"})
            .addPathPatterns(new String[] {"/web/tn/{tenantId}/u/{ownerId}/app/{appId}/form/{formId}"})
            .addPathPatterns(new String[] {"/web/tn/{tenantId}/u/{ownerId}/app/{appId}/form/{formId}/state"})
            .addPathPatterns(new String[] {"/web/tn/{tenantId}/u/{ownerId}/app/{appId}/flowtype/{flowTypeId}"})
            .addPathPatterns(new String[] {"/web/tn/{tenantId}/u/{ownerId}/app/{appId}/flow/{flowId}"});
            
            // metricRegistry.timer returns the existing timer for a name or creates it, so every
            // interceptor built here shares the same eleven named timers.
            formCreateTimer = metricRegistry.timer("form.use.createTime");
            formGetTimer = metricRegistry.timer("form.use.getTime");
            formGetStateTimer = metricRegistry.timer("form.use.getStateTime");
            formSubmitTimer = metricRegistry.timer("form.use.submitTime");
            formCancelTimer = metricRegistry.timer("form.use.cancelTime");
            formEditCreateTimer = metricRegistry.timer("form.edit.createTime");
            formEditGetTimer = metricRegistry.timer("form.edit.getTime");
            formEditFinishTimer = metricRegistry.timer("form.edit.finishTime");
            formEditSaveAndTestTimer = metricRegistry.timer("form.edit.saveAndTestTime");
            formEditUploadAssetTimer = metricRegistry.timer("form.edit.uploadAssetTime");
            formEditCancelTimer = metricRegistry.timer("form.edit.cancelTime");
        }
        
        /**
         * This is a plain substring test on the full request URI, not a path-segment match. A null
         * path, as from a missing request parameter, never matches.
         */
        public boolean containsPath(HttpServletRequest request, String path) {
            if (path == null) {
                return false;
            }
            
            return (request.getRequestURI() != null && request.getRequestURI().contains(path));
        }

        /**
         * Returns the timer for the kind of form request, or null when no case matches. Example: a
         * POST to .../formtype/7?edit=true gives the edit-create timer, and a GET to
         * .../form/9/state gives the get-state timer.
         */
        public Timer getTimer(HttpServletRequest request) {
            // Creation is recognised either by a real POST or by a _method parameter equal to post
            // in any case, so a GET carrying _method=POST also counts. Under /form/ only the real
            // method is checked.
            if (containsPath(request, "/formtype/") &&
                    ("POST".equals(request.getMethod()) || "post".equalsIgnoreCase(request.getParameter("_method")))) {
                
                if ("true".equals(request.getParameter("edit"))) {
                    return this.formEditCreateTimer;
                } else {
                    return this.formCreateTimer;
                }
            } else if (containsPath(request, "/form/")) {
                
                if ("GET".equals(request.getMethod()) ) {
                    // Checked before typeId, so a state request is timed as get-state whatever its
                    // parameters.
                    if (containsPath(request, "/state")) {
                        return this.formGetStateTimer;
                    } else if (containsPath(request, request.getParameter("typeId"))) {
                        return this.formEditGetTimer;
                    } else {
                        return this.formGetTimer;
                    }
                } else if ("POST".equals(request.getMethod())) {
                    // actionType takes precedence over formAction and content type. A value other
                    // than the three listed labels returns null, leaving the request untimed.
                    if (request.getParameter("actionType") != null) {
                        if ("Commit Changes".equals(request.getParameter("actionType"))) {
                            return this.formEditFinishTimer;
                        } else if ("Commit and Test Changes".equals(request.getParameter("actionType"))) {
                            return this.formEditSaveAndTestTimer;
                        } else if ("Cancel Changes".equals(request.getParameter("actionType"))) {
                            return this.formEditCancelTimer;
                        }
                    } else if (request.getParameter("formAction") != null){
                        // Any formAction other than exactly Submit, including an empty string, is
                        // timed as a cancel.
                        if ("Submit".equals(request.getParameter("formAction"))) {
                            return this.formSubmitTimer;
                        } else {
                            return this.formCancelTimer;
                        }
                            
                    } else if (request.getContentType() != null &&
                            (request.getContentType().startsWith("multipart/form-data") ||
                             request.getContentType().startsWith("application/x-www-form-urlencoded"))) {
                        // Reached only when neither actionType nor formAction is present. A POST
                        // with another content type, such as JSON, is untimed.
                        return this.formEditUploadAssetTimer;
                    }
                }
            }
            // Also reached for other HTTP methods on /form/ and for every URI that matches neither
            // substring.
            return null;
        }
        
        @Override
        public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
            Timer t = getTimer(request);
            if (t != null) {
                // The running Timer.Context is parked on the request under the interceptor's
                // simple class name. afterCompletion reads the same key, so each start is paired
                // with its stop per request.
                request.setAttribute(InstanceMetricsInterceptor.class.getSimpleName(), t.time());
            }
            // Always true, so timing never blocks the handler chain.
            return true;
        }

        @Override
        public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
            //noop
        }

        @Override
        public void afterCompletion(HttpServletRequest request, HttpServletResponse response,
                Object handler, Exception ex) throws Exception {
            Timer.Context timeContext = (Timer.Context)request.getAttribute(InstanceMetricsInterceptor.class.getSimpleName()); 
            if (timeContext != null) {
                // Stopping the context records the time elapsed since preHandle into its timer.
                // afterCompletion runs even when the handler threw, so failed requests are timed
                // too. Requests that got no timer left no attribute and are skipped.
                timeContext.stop();
            }
        }
    }
    /**
     * Shared by the listener methods and, through the enclosing instance, by the interceptor's
     * timers.
     */
    private MetricRegistry metricRegistry;
    
    @Autowired
    public InstanceMetrics(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    public void addInterceptors(InterceptorRegistry registry) {
        // The interceptor registers itself in its own constructor, so the new object need not be
        // kept.
        new InstanceMetricsInterceptor(registry);
    }
    
    @Override
    public void attributeAdded(HttpSessionBindingEvent se) {
        // Only values of the session store's entry type are counted; other session attributes are
        // ignored.
        if (se.getValue() instanceof HttpSessionStore.SessionEntry) {
            HttpSessionStore.SessionEntry entry = (HttpSessionStore.SessionEntry) se.getValue();
            // The total counts every entry, including ones with a null holder or a holder of none
            // of the listed types, so it can exceed the sum of the sub-counters.
            metricRegistry.counter("instances").inc();
            if (entry.getHolder() != null) {
                // The first matching type in this order picks the sub-counter.
                if (entry.getHolder() instanceof SpaceHolder) {
                    metricRegistry.counter("instances.spaces").inc();
                } else if (entry.getHolder() instanceof FormTypeHolder) {
                    // A form type tied to a flow type is counted as an activity type rather than a
                    // standalone form type. Form holders are split the same way by flowId.
                    if (((FormTypeHolder)entry.getHolder()).getFlowTypeId() == null) {
                        metricRegistry.counter("instances.formType").inc();
                    } else {
                        metricRegistry.counter("instances.formActivityType").inc();
                    }
                } else if (entry.getHolder() instanceof FormHolder) {
                    if (((FormHolder)entry.getHolder()).getFlowId() == null) {
                        metricRegistry.counter("instances.form").inc();
                    } else {
                        metricRegistry.counter("instances.formActivity").inc();
                    }
                } else if (entry.getHolder() instanceof FlowTypeHolder) {
                    metricRegistry.counter("instances.flowType").inc();
                } else if (entry.getHolder() instanceof FlowHolder) {
                    metricRegistry.counter("instances.flow").inc();
                }
            }
        }
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent se) {
        if (se.getValue() instanceof HttpSessionStore.SessionEntry) {
            HttpSessionStore.SessionEntry entry = (HttpSessionStore.SessionEntry) se.getValue();
            // Mirrors attributeAdded branch for branch, so each counter falls back once its
            // entries are unbound. The two methods must stay in step or the counters no longer
            // match the entries held.
            metricRegistry.counter("instances").dec();
            if (entry.getHolder() != null) {
                if (entry.getHolder() instanceof SpaceHolder) {
                    metricRegistry.counter("instances.spaces").dec();
                } else if (entry.getHolder() instanceof FormTypeHolder) {
                    if (((FormTypeHolder)entry.getHolder()).getFlowTypeId() == null) {
                        metricRegistry.counter("instances.formType").dec();
                    } else {
                        metricRegistry.counter("instances.formActivityType").dec();
                    }
                } else if (entry.getHolder() instanceof FormHolder) {
                    if (((FormHolder)entry.getHolder()).getFlowId() == null) {
                        metricRegistry.counter("instances.form").dec();
                    } else {
                        metricRegistry.counter("instances.formActivity").dec();
                    }
                } else if (entry.getHolder() instanceof FlowTypeHolder) {
                    metricRegistry.counter("instances.flowType").dec();
                } else if (entry.getHolder() instanceof FlowHolder) {
                    metricRegistry.counter("instances.flow").dec();
                }
            }
        }
    }

    /**
     * Replacing a value under the same name adjusts no counter, so this event reflects neither the
     * old nor the new entry's holder type.
     */
    @Override
    public void attributeReplaced(HttpSessionBindingEvent se) {
        //no op
    }

}
