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
 * Resource for application templates requests.
 * <p>
 * Sets attribute <i>templates.user</i> to the configured templates user
 * (if any) in the request and passes the request on to the templates
 * redirector.
 */
public class ApplicationTemplatesResource extends Resource {
  
  public ApplicationTemplatesResource(final Redirector appTemplatesRedirector) {
    handle("GET", new Handler() {
      public void handle(String path,
          HttpServletRequest request,
          HttpServletResponse response)
      throws ServletException, IOException {
        User obvefenTemplatesUser = ApplicationContainer.getTemplatesUser();
        if (obvefenTemplatesUser != null) {
          request.setAttribute("templates.user", obvefenTemplatesUser);
        }
        appTemplatesRedirector.handle(path, request, response);
       }
    });
  }
}
