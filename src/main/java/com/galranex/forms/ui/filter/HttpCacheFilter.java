package com.galranex.forms.ui.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter that adds Expires and max-age cache-control headers. To add an HTTP Caching filter to your web app working URL, edit the web.xml file and add the parameters and filter mapping that corresponds to the code below. Replace the params with appropriate values, if need be.
 *<br/><br/>
 * The web.xml script below caches responses for one day. Please change this to suit your needs.
 *<br/><br/>
 * <pre>
 *
 *         	&lt;filter&gt;
 *         		&lt;filter-name&gt;
 *         			images-filter
 *         		&lt;/filter-name&gt;
 *         		&lt;filter-class&gt;com.obvefen.forms.ui.filter.HttpCacheFilter
 *         		&lt;/filter-class&gt;
 *         		&lt;init-param&gt;
 *         			&lt;param-name&gt;maxAge&lt;/param-name&gt;
 *         			&lt;param-value&gt;86400&lt;/param-value&gt;
 *         		&lt;/init-param&gt;
 *         	&lt;/filter&gt;
 *
 *          	&lt;!-- apply filter to the html --&gt;
 *         	&lt;filter-mapping&gt;
 *         		&lt;filter-name&gt;images-filter&lt;/filter-name&gt;
 *         		&lt;url-pattern&gt;/html/*&lt;/url-pattern&gt;
 *         	&lt;/filter-mapping&gt;
 *
 * </pre>
 */
public class HttpCacheFilter implements Filter {
    /**
     * Set in init. getMaxAge reads it on every call, so init must run before any request.
     */
    private FilterConfig config;

    public HttpCacheFilter() {
    }

    /**
     * Max age is in seconds. A missing parameter gives null, and a non-numeric value throws
     * NumberFormatException on each request.
     */
    public Long getMaxAge() {
        String maxAge = config.getInitParameter("maxAge");
        if (maxAge == null) {
            return null;
        }
        return Long.valueOf(maxAge);
    }

    public void init(FilterConfig config) throws ServletException {
        this.config = config;
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest req, ServletResponse resp,
                            FilterChain chain) throws IOException, ServletException {

        HttpServletResponse httpResponse = (HttpServletResponse)resp;

        // The headers are added before the chain runs, while the response is still uncommitted.
        // Example: maxAge 86400 gives Expires now plus 86,400,000 ms, one day, and Cache-Control
        // max-age=86400. addHeader appends, so any existing values stay.
        if (getMaxAge() != null) {
            httpResponse.addDateHeader("Expires", System.currentTimeMillis()
                    + (getMaxAge() * 1000L));
            httpResponse.addHeader("Cache-Control", "max-age=" + getMaxAge());
        }

        // now call chain to continue on with the filtering.
        chain.doFilter(req, resp);
    }
}
