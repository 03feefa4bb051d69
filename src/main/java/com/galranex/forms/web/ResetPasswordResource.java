/*
 * Serves the reset-password page on GET, forwarding desktop browsers to the web view and phones or
 * tablets to the mobile view.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.UserAgents;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResetPasswordResource extends Resource {

    public ResetPasswordResource() {
        handle("GET", new Handler() {
            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
            	// The web view is picked only when both user-agent checks are false, and both
            	// checks are called with null as their first argument.
            	final String view = ((request != null) &&
            		(!UserAgents.isPhone(null, request)) &&
            		(!UserAgents.isTablet(null, request))) ?
            				"/WEB-INF/xsl/webapp/resetPassword.xsl" : "/WEB-INF/xsl/mobile/resetPassword.xsl";
				request.getRequestDispatcher(view).forward(request, response);
            }
        });
    }

}
