/*
 * Lets a request continue down the chain only when Utilities.getVersion() reports "DL"; for any
 * other value it sets an error title and message on the request and forwards to the no-licence
 * template instead.
 */
package com.galranex.forms.core;

import com.galranex.forms.ui.util.Utilities;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LicensedFeatureFilter extends Filter {

    private static final String NO_LICENSE_URL = "/WEB-INF/xsl/core/nolicense.xsl";

    @Override
    protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        if (!"DL".equals(Utilities.getVersion())) {
            request.setAttribute("errorTitle", "Feature Unlicensed");
            request.setAttribute("errorMsg", "We're sorry. You are trying to use an unlicensed feature");
            // The forward replaces the rest of the chain, which is not called.
            new Redirector(NO_LICENSE_URL).forward().handle(path, request, response);
        } else {
            super.handle(path, request, response);
        }
    }

}
