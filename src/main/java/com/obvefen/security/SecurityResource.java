/*
 * Handles GET requests by passing them unchanged to the security-page redirector given to the
 * constructor; no other HTTP method is registered here.
 */
package com.obvefen.security;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityResource extends Resource {
    public SecurityResource(final Redirector securityPage) {
        handle("GET", new Handler() {
            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
                securityPage.handle(path, request, response);
            }
        });
    }
}
