package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.user.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * I'm a resource that handles .../download.
 */
public class DownloadResource extends Resource {
    /**
     * Create me with parameters set up by Spring
     * 
     * @param currentUserAttribute
     *            name of HTTP servlet request attribute that holds the current
     *            User
     */
    public DownloadResource(final String currentUserAttribute, final Redirector loginPage, final String version) {
        // Redirect to the current user's download page
        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                if (ApplicationContainer.isStandalone()) {
                    loginPage.handle(path, request, response);
                } else {
                    User currentUser = (User) request.getAttribute(currentUserAttribute);
                    response.sendRedirect(request.getContextPath() + request.getServletPath()
                            + "/tn/" + currentUser.getTenant().getId() + "/user/" + currentUser.getId() + "/download"
                            + (version != null ? "/" + version : ""));
                }
            }
        });
    }
}
