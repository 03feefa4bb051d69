/*
 * Puts request details into the logging context for the length of each request, and logs session
 * and session-attribute events at debug level. As a filter it reuses or creates a correlation id,
 * returns it in the X-Correlation-Id response header, and adds tenant and subject ids for
 * authenticated subjects. It also adds the request method, path, query, and the session id and
 * hash, then clears the context after the chain. As a session listener it logs attribute changes
 * and sets or removes the session keys when sessions start or end.
 */
package com.galranex.forms.ui.filter;

import com.obvefen.security.Subject;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.util.MDCUtil;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionLogger implements Filter, HttpSessionListener, HttpSessionAttributeListener {
    private static final Logger logger = LoggerFactory
            .getLogger("com.obvefen.forms.ui.filter.SessionLogger");
    private static final String X_CORRELATION_ID = "X-Correlation-Id";


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                            FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse resp = (HttpServletResponse)response;
        // An id already set on this thread is kept, so an earlier component's id carries through
        // the request; otherwise a random UUID is used.
        String cId = MDCUtil.get("correlation.id");
        if (cId == null) {
            cId = UUID.randomUUID().toString();
            MDCUtil.set("correlation.id", cId);
        }
        // The header is set before the chain runs, so it is in place before any output can commit
        // the response.
        resp.setHeader(X_CORRELATION_ID, cId);
        Subject subject = AuthUtil.getCurrentSubject(req);
        if (subject != null && subject.isAuthenticated()) {
            MDCUtil.set("tenant.id", subject.getTenantId());
            MDCUtil.set("subject.id", subject.getId());
        }
        MDCUtil.set("request.method", req.getMethod());
        if (req.getPathInfo() != null) MDCUtil.set("request.path", req.getPathInfo());
        if (req.getQueryString() != null) MDCUtil.set("request.query", req.getQueryString());
        // getSession(false) avoids creating a session just for logging; requests without a session
        // get no session keys.
        HttpSession session = req.getSession(false);
        if (session != null) {
            MDCUtil.set("session.id", session.getId());
            MDCUtil.set("session.hash", Integer.toHexString(session.hashCode()));
        }
        // The clear in finally runs even when the chain throws, so values from this request do not
        // carry over to the next request on the same thread.
        try {
            chain.doFilter(request, response);
        } finally {
            MDCUtil.clear();
        }
    }

    @Override
    public void attributeAdded(HttpSessionBindingEvent se) {
        logger.debug("attributeAdded( name={}, value={} )", se.getName(), se.getValue());
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent se) {
        logger.debug("attributeRemoved( name={} )", se.getName());
    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent se) {
        logger.debug("attributeReplaced( name={}, value={} )", se.getName(), se.getValue());
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        // Session keys set here stay on the thread that created the session until the filter's
        // clear or sessionDestroyed removes them.
        MDCUtil.set("session.id", se.getSession().getId());
        MDCUtil.set("session.hash", Integer.toHexString(se.getSession().hashCode()));
        logger.debug("sessionCreated( id={}, hash={} )",
                se.getSession().getId(), Integer.toHexString(se.getSession().hashCode()));
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        logger.debug("sessionDestroyed( id={}, hash={} )",
                se.getSession().getId(), Integer.toHexString(se.getSession().hashCode()));
        // Only the two session keys are removed; any request keys on this thread stay in place.
        MDCUtil.remove("session.id");
        MDCUtil.remove("session.hash");
    }
}
