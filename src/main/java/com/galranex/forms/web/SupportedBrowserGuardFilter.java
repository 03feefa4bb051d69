package com.galranex.forms.web;

import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Redirector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a filter to verify if the used browser is supported.
 * checks the "User-Agent" header and the http param 'browserok'.
 * add a list of supported browsers as context parameter ("obvefen.supported.browsers")
 * or as injectable constructor parameter.
 * 
 * a list of supported browers can be specified as param string as a comma separated list, 
 * for example ("Chrome, Safari)
 *  if "*" was in list then all user-agent request will be accepted.
 */
public class SupportedBrowserGuardFilter extends Filter {
          
    private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.web.SupportedBrowserGuardFilter");

    private Redirector redirector; 
    private List<String> allowedBrowsers = new ArrayList<String>(); 
    private volatile boolean initialized = false;
    private boolean allowAll = false;

    /**
     * Extra agents are added before the configured list. Both are matched as substrings of the
     * lowercased User-Agent.
     */
    public SupportedBrowserGuardFilter(Redirector redirector, String[] extraUserAgents) {
        this.redirector=redirector;
        if (null != extraUserAgents) {
            for (String s:extraUserAgents) allowedBrowsers.add(s.trim().toLowerCase());
        }
    }

    @Override
    protected void handle(String path, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        initialize();
        // no supported browser configured then we can't verify user
        // agent so let all pass.
        if (allowAll) {
            super.handle(path, request, response);
            return;
        }
        
        String browserok = request.getParameter("browserok");
        
        String browser = request.getHeader("User-Agent");
        if (browser != null) browser = browser.toLowerCase();
        String u = unsupportedBrowserLabel(browser);
    
        // A request passes when it has a User-Agent that matched, or when browserok is "true",
        // whatever its User-Agent.
        if ((browser!=null && u==null) || "true".equals(browserok)) {
            super.handle(path, request, response);
        } else {
            LOG.warn("Unsupported browser access. User-Agent = " + browser);
            request.setAttribute("browser", u);
            redirector.handle(path, request, response);
        }
    }

    /**
     * Reads the context parameter at most once, on the first request.
     */
    private void initialize() {
        if (!initialized) {
            synchronized(this) {
                if (!initialized) {
                    String userAgents = getContainer().getContextParam("obvefen.supported.browsers",null);
                    // A missing or empty setting allows every browser, even when extra agents were
                    // given.
                    if (userAgents==null || userAgents.length()==0) {
                        allowAll = true;
                    } else {
                        // Entries are split on commas, then each one is trimmed and lowercased.
                        for (String b: userAgents.trim().split(",")) {
                            allowedBrowsers.add(b.trim().toLowerCase());
                        }
                    }
                    initialized = true;
                }
            }
        }        
    }

    /**
     * Returns null for a supported browser. Otherwise it returns a label, which is "" when there
     * is no User-Agent or it is not recognized.
     */
    private String unsupportedBrowserLabel(String browser) {
        if (browser == null) return "";
        if (allowedBrowsers.contains("*")) return null;
        for (String s: allowedBrowsers) {
           if (browser.contains(s)) return null;
        }
        // browser is not supported. Let's tag it as
        // one of our recognized (desktop) browsers.
        if (browser.contains("applewebkit")) return "Webkit (Safari, Chrome ...)";
        if (browser.contains("opera")) return "Opera";
        if (browser.contains("konqueror")) return "Konqueror";

        return "";
    }

    public static void main(String[] args) {
        "aaa".contains(null);
        for (String b: ",a,b,,b,d,".split(",")) {
            System.out.println(b);
        }
    }

}
