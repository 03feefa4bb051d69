package com.galranex.forms.ui.filter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Filter to inject request headers configured as init-params in web.xml.
 * Each init-param name is a header name and its value is returned for that header.
 *
 * For example, to configure access control headers for api resources, add
 * lines like the following to the web.xml file.

 * <br/>
 * <br/>
 *
 *
 * <code>
 *     <!-- allow access only from example.com -->
 *
 *     &lt;filter&gt; <br/>
 *     &lt;filter-name&gt;setAccessControlOriginFilter&lt;/filter-name&gt; <br/>
 *     &lt;filter-class&gt;com.obvefen.forms.ui.filter.InjectHeaderFilter&lt;/filter-class&gt; <br/>
 *     &lt;<b>init-param</b>&gt;
 *         <br/>
 *       &lt;<b>param-name</b>&gt;Access-Control-Allow-Origin&lt;/<b>param-name</b>&gt; <br/>
 *       &lt;<b>param-value</b>&gt;https://www.example.com&lt;/<b>param-value</b>&gt; <br/>
 *     &lt;/<b>init-param</b>&gt;
 *     <br/>
 *     &lt;init-param&gt;
 *          <br/>
 *        &lt;param-name&gt;Access-Control-Allow-Credentials&lt;/param-name&gt; <br/>
 *        &lt;param-value&gt;true&lt;/param-value&gt; <br/>
 *     &lt;/init-param&gt;
 *     <br/>
 *     &lt;init-param&gt;
 *      <br/>
 *        &lt;param-name&gt;Access-Control-Allow-Methods&lt;/param-name&gt; <br/>
 *        &lt;param-value&gt;OPTIONS,DELETE,GET,HEAD,POST,PUT,CONNECT&lt;/param-value&gt; <br/>
 *     &lt;/init-param&gt;
 *     <br/>
 *     &lt;init-param&gt;
 *          <br/>
 *        &lt;param-name&gt;Access-Control-Allow-Headers&lt;/param-name&gt; <br/>
 *        &lt;param-value&gt;Content-Type&lt;/param-value&gt; <br/>
 *     &lt;/init-param&gt;
 *     <br/>
 *     &lt;init-param&gt;
 *        <br/>
 *        &lt;param-name&gt;Access-Control-Expose-Headers&lt;/param-name&gt; <br/>
 *        &lt;param-value&gt;Obvefen-Submission-ID&lt;/param-value&gt; <br/>
 *     &lt;/init-param&gt;
 *     <br/>
 *     &lt;filter-mapping&gt;
 *         <br/>
 *         &lt;filter-name&gt;setAccessControlOriginFilter&lt;/filter-name&gt; <br/>
 *         &lt;<b>url-pattern</b>&gt;/api/*&lt;/<b>url-pattern</b>&gt; <br/>
 *     &lt;/filter-mapping&gt;
 *
 * </code>
 *
 * <br/>
 * <br/>
 *
 * <p>
 *   If you have a requirement to modify other HTTP headers, simply insert the following :<br/>
 *   <code>
 *      &lt;init-param&gt; <br/>
 *      &lt;param-name&gt;Header or Key&lt;/param-name&gt; <br/>
 *      &lt;param-value&gt;Header or Key&lt;/param-value&gt; <br/>
 *      &lt;/init-param&gt; <br/>
 *   </code>
 * </p>
 *
 */
public class InjectHeaderFilter implements Filter {
    /**
     * Built once in init from every init-param, mapping header name to value. After that, requests
     * only read it.
     */
    Map<String, String> headers = new HashMap<String, String>();

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Only getHeader is overridden on the request. getHeaders and getHeaderNames still return
        // the client's original values. The response headers are never touched.
        chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest)request){
            @Override
            public String getHeader(String s) {
                // The lookup is case-sensitive HashMap matching. A header asked for in different
                // letter case than the param name falls through to the client's value.
                if (headers.containsKey(s)) {
                    return headers.get(s);
                } else {
                    return super.getHeader(s);
                }
            }
        }, response);
    }

    /**
     * Every init-param becomes an injected header, with no filtering of names.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        Enumeration<String> params = filterConfig.getInitParameterNames();
        String param;
        while (params.hasMoreElements()) {
            param = params.nextElement();
            headers.put(param, filterConfig.getInitParameter(param));
        }
    }
}
