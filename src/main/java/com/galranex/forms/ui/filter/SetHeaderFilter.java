package com.galranex.forms.ui.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter to set headers dynamically in tomcat web.xml to allow browser caching or not caching.
 *<br/>
 * To un-caching-enable the pages add a &lt;dontCache&gt; init-param.
 * <br/>
 *  To add custom header parameters add a &lt;headerName&gt; and &lt;headerValue&gt;
 *<br/>
 *<br/>
 * <code><pre>
 *         	&lt;filter&gt;
 *         		&lt;filter-name&gt;
 *         			dontcache-filter
 *         		&lt;/filter-name&gt;
 *         		&lt;filter-class&gt;com.obvefen.forms.ui.filter.SetHeaderFilter
 *         		&lt;/filter-class&gt;
 *         		&lt;init-param&gt;
 *         			&lt;param-name&gt;dontCache&lt;/param-name&gt;
 *         			&lt;param-value&gt;&lt;/param-value&gt;
 *         		&lt;/init-param&gt;
 *         		&lt;init-param&gt;
 *         			&lt;param-name&gt;headerName&lt;/param-name&gt;
 *         			&lt;param-value&gt;headerValue&lt;/param-value&gt;
 *         		&lt;/init-param&gt;
 *         	&lt;/filter&gt;
 * </pre></code>
 *
 */
public class SetHeaderFilter implements Filter {
    /**
     * Set in init. Every getter reads it, so init must come before the first request.
     */
    private FilterConfig config;

    public String getHeaderName() {
        return config.getInitParameter("headerName");
    }

    public String getHeaderValue() {
        return config.getInitParameter("headerValue");
    }

    public SetHeaderFilter() {
    }

    public void init(FilterConfig config) throws ServletException {
        this.config = config;
    }

    public boolean isHeader() {
        // A custom header needs a non-empty headerName. headerValue may be absent.
        return getHeaderName() != null && getHeaderName().length() > 0;
    }

    public boolean isDontCache() {
        // The param's presence alone enables no-cache, even with an empty value as in the example.
        return (config.getInitParameter("dontCache") != null);
    }

    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse resp = (HttpServletResponse)response;

        if (isHeader()) {
            resp.setHeader(getHeaderName(), getHeaderValue());
        }
        if (isDontCache()) {
            // These headers cover proxies, HTTP/1.1 and HTTP/1.0 caches. setHeader replaces
            // earlier values, and all of this runs before the chain commits the response.
            resp.setHeader("Expires", "0"); // Proxies.
            resp.setHeader("Cache-control", "private, no-cache, max-age=0, must-revalidate, no-store");  // HTTP 1.1
            resp.setHeader("Pragma", "no-cache"); // HTTP 1.0
        }

        // now call chain to continue on with the filtering.
        chain.doFilter(req, resp);
    }

    public void destroy() {
    }
}
