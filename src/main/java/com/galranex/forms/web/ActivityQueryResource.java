/*
 * Serves the activity list page for a GET request, forwarding to one of two XSL pages depending on
 * whether the caller is a phone or tablet. Before forwarding, it makes sure a LocaleInfo sits in
 * the "localeInfo" request attribute, resolving one from the request locale and the "locale"
 * parameter only when an earlier step has not already stored it.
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

/**
 * Resources related to activity query
 */
public class ActivityQueryResource extends ResourceBean {

	/**
	 * Page forwarded to for all clients that are neither phones nor tablets.
	 */
	private final Redirector activityQueryResultsPage = 
    	new Redirector("/WEB-INF/xsl/app/activityquery/activity-list.xsl").forward();

	/**
	 * Page forwarded to when the user agent checks report a phone or a tablet.
	 */
	private final Redirector activityQueryResultsPage_Device = 
    	new Redirector("/WEB-INF/xsl/app/activityquery/activity-list-device.xsl").forward();

    public ActivityQueryResource(final String currentUserAttribute, 
    		final String obvefenUserAttribute, 
    		final Redirector errorRedirector) {

        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {                
                
            	// current subject
            	AuthUtil.getCurrentSubject(request);
                
                Tenant tenant = (Tenant) request.getAttribute(
                		"com.galranex.forms.user.Tenant"
                	);

                // target user
            	User obvefenUser = (User) request.getAttribute(obvefenUserAttribute);
                
                // is device?
                boolean isDevice = UserAgents.isPhone(null,request)
                	|| UserAgents.isTablet(null,request);
                
                
                String locale = request.getParameter("locale");
        		// A LocaleInfo already attached to the request is reused, so every step of the
        		// same request shares one resolution.
        		LocaleInfo localeInfo = (LocaleInfo)request.getAttribute("localeInfo");
        		if (localeInfo==null) {
        			localeInfo = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(), locale);
        			// Stored back under "localeInfo" so later steps of the same request skip the
        			// resolution.
        			request.setAttribute("localeInfo", localeInfo);
        		}
        		locale = localeInfo.getLocalePrefString();
                // A device is a phone or a tablet: a tablet request, for example, gets the device
                // stylesheet even though isPhone is false.
                if (isDevice) {
                	activityQueryResultsPage_Device.handle(path, request, response);
                }
                else {
                	activityQueryResultsPage.handle(path, request, response);
                }
            }
        });
    }
}
