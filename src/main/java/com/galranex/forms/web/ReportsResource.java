/*
 * Answers GET by forwarding the request through a Redirector to the reports XSL view; it registers
 * no other method.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportsResource extends Resource {

    public ReportsResource() {

        handle("GET", new Handler() {

            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
                new Redirector("/WEB-INF/xsl/app/reports.xsl").forward().handle(path, request, response);
            }
        });
    }

}
