/*
 * Writes one debug log line for each HTTP request and then passes the request on unchanged.
 * doFilter calls logRequest first and then the chain, so the line shows the request as it arrived,
 * before any response exists. logRequest builds the line only when debug logging is on.
 * Authorization and Cookie header values are masked, and only cookie names are shown.
 */
package com.galranex.forms.ui.filter;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestLoggerFilter implements Filter {
    public final Logger LOGGER = LoggerFactory.getLogger("com.forms.forms.ui.filter.RequestLoggerFilter");

    public RequestLoggerFilter() {
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        // The casts assume HTTP requests and responses; a request of another kind fails here
        // before it reaches the chain.
        logRequest((HttpServletRequest)req, (HttpServletResponse) resp);
        chain.doFilter(req, resp);
    }

    private void logRequest(HttpServletRequest req, HttpServletResponse resp) {
        /*
         * Logs request line, session, content, address, header and cookie details at debug level.
         */
        Enumeration<String> headers;
        // When debug is off, the whole string build is skipped, so logging costs nothing on normal
        // requests.
        if (LOGGER.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(req.getMethod());
            sb.append(' ').append(req.getRequestURL());
            if (req.getQueryString() != null) {
                sb.append('?').append(req.getQueryString());
            }
            sb.append(' ');
            // getSession(false) never creates a session, so logging cannot start one; a session
            // just created earlier in the request is tagged "(new)".
            if (req.getSession(false) == null) {
                sb.append("SessionId=null");
            } else if (req.getSession(false).isNew()) {
                sb.append("SessionId(new)=").append(req.getSession(false).getId());
            } else {
                sb.append("SessionId=").append(req.getSession(false).getId());
            }
            sb.append(' ');
            sb.append("Content-Type=").append(req.getContentType());
            sb.append(' ');
            // The servlet API reports -1 here when the length is unknown.
            sb.append("Content-Length=").append(req.getContentLength());
            sb.append(' ');
            sb.append("Charset=").append(req.getCharacterEncoding());
            sb.append(' ');
            sb.append("Locale=").append(req.getLocale());
            sb.append(' ');
            sb.append("LocalAddr=").append(req.getLocalAddr());
            sb.append(' ');
            sb.append("RemoteAddr=").append(req.getRemoteAddr());
            sb.append(' ');
            sb.append("RemoteHost=").append(req.getRemoteHost());
            sb.append(' ');
            sb.append("RemotePort=").append(req.getRemotePort());
            sb.append(' ');
            sb.append("RemoteUser=").append(req.getRemoteUser());
            sb.append(' ');
            sb.append("Headers=[");
            headers = req.getHeaderNames();
            while (headers.hasMoreElements()) {
                String header = headers.nextElement();
                // A comma is added before each entry except the first, which is found by the
                // bracket just before it. For headers Host and Accept the result is
                // "Headers=[Host=…,Accept=…]".
                if (sb.charAt(sb.length()-1) != '[') sb.append(',');
                // credentials are not written to the log
                String value = "authorization".equalsIgnoreCase(header) || "cookie".equalsIgnoreCase(header)
                        ? "***" : req.getHeader(header);
                sb.append(header).append('=').append(value);
            }
            sb.append(']').append(' ');
            sb.append("Cookies=[");
            // getCookies returns null when the request has no cookies, which leaves "Cookies=[]".
            if (req.getCookies() != null) {
                for (Cookie c: req.getCookies()) {
                    if (sb.charAt(sb.length()-1) != '[') sb.append(',');
                    // Cookie values are always replaced by ***, so only the cookie names reach the
                    // log.
                    sb.append(c.getName()).append('=').append("***");
                }
            }
            sb.append(']');
            LOGGER.debug(sb.toString());
        }
   }
}
