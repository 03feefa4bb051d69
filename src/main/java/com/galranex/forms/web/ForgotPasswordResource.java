/*
 * Serves the forgot-password page for GET requests by forwarding to an XSL view, choosing the
 * mobile stylesheet for phones and tablets and the webapp stylesheet for everything else.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.UserAgents;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ForgotPasswordResource extends Resource {

  public ForgotPasswordResource() {
    handle("GET", new Handler() {

      @Override
      public void handle(String path, HttpServletRequest request,
          HttpServletResponse response) throws ServletException, IOException {

        // phones and tablets get the mobile page
        String pathToXsl = "/WEB-INF/xsl/webapp/forgotPassword.xsl";
        // Phone and tablet detection are both called with a null first argument, and a match on
        // either one switches to the mobile view.
        if (request != null
            && (UserAgents.isPhone(null, request) || UserAgents.isTablet(null, request))) {
          pathToXsl = "/WEB-INF/xsl/mobile/forgotPassword.xsl";
        }

        request.getRequestDispatcher(pathToXsl).forward(request, response);
      }

    });
  }
}
