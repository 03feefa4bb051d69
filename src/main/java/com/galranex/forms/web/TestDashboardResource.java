/*
 * Serves a test dashboard from one GET handler. With getData=true it writes a JSON array of five
 * fixed categories with random values. Otherwise it forwards to a device or desktop XSL page
 * chosen from the user agent.
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.LocaleInfo;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestDashboardResource extends ResourceBean {

    /**
     * Both redirectors are built once per resource and reused on every request; the device page is
     * used for phones and tablets.
     */
    private final Redirector dashboardTestPage = new Redirector("/WEB-INF/xsl/app/dashboard/dashboard-test.xsl").forward();
    private final Redirector dashboardTestPage_Device = new Redirector("/WEB-INF/xsl/app/dashboard/dashboard-test-device.xsl").forward();
    
    public TestDashboardResource(final String currentUserAttribute,
            final String obvefenUserAttribute,
            final Redirector errorRedirector) {

        handle("GET", new Handler() {

            public void handle(String path, HttpServletRequest request,
                    HttpServletResponse response) throws ServletException,
                    IOException {
                AuthUtil.getCurrentSubject(request);
                Tenant tenant =
                    (Tenant) request.getAttribute(Tenant.class.getName());
                User obvefenUser =
                    (User) request.getAttribute(obvefenUserAttribute);
                
                // Computed before the JSON branch, but it only decides which of the two pages to
                // render.
                boolean isDevice = UserAgents.isPhone(null, request) || UserAgents.isTablet(null, request);
                String locale = request.getParameter("locale");
                // Reuses a LocaleInfo stored by earlier processing; otherwise it resolves one from
                // the request locale and the locale parameter and stores it for the forwarded
                // page.
                LocaleInfo localeInfo = (LocaleInfo)request.getAttribute("localeInfo");        
                if (localeInfo == null) {
                    localeInfo = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(), 
                                                                    locale);
                    request.setAttribute("localeInfo", localeInfo);
                }
                locale = localeInfo.getLocalePrefString();
               
                // Only the exact value "true" returns data; any other value falls through to page
                // rendering.
                String action = request.getParameter("getData");
                if (action != null && "true".equals(action)) {
                    // return json
                    try {
                        JSONArray dataItems = new JSONArray();
                        // Each item has the form {"category":name,"value":v}, with v from
                        // Math.random()*10, so 0 <= v < 10 and the values change on every call.
                        dataItems.put(new JSONObject("{\"category\":\"Manager\"}").put("value", Math.random()*10));
                        dataItems.put(new JSONObject("{\"category\":\"Purchasing\"}").put("value", Math.random()*10));
                        dataItems.put(new JSONObject("{\"category\":\"AVP\"}").put("value", Math.random()*10));
                        dataItems.put(new JSONObject("{\"category\":\"CFO\"}").put("value", Math.random()*10));
                        dataItems.put(new JSONObject("{\"category\":\"HR Manager\"}").put("value", Math.random()*10));
                        
                        // Writes the JSON as UTF-8 bytes with a text/json content type; a
                        // JSONException is wrapped in a ServletException.
                        String json = dataItems.toString();
                        response.setContentType("text/json; charset=utf-8");
                        response.getOutputStream().write(json.getBytes("utf-8"));
                      
                    } catch (JSONException e) {
                        throw new ServletException(e);
                    }
                } 
                else if(isDevice) {
                    dashboardTestPage_Device.handle(path, request, response);
                }
                else {
                    dashboardTestPage.handle(path, request, response);
                }
            }
        });
    }
}
