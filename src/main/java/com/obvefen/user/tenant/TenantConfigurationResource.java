/*
 * Renders the tenant configuration page on GET. It sets a back link, sets the edition flag as the
 * string "true" or "false", and lists the users holding the "obvefen.TenantAdmin" role for the
 * request's tenant, then passes control to the injected page.
 */
package com.obvefen.user.tenant;

import com.obvefen.security.SecurityManagerFactory;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Used for rendering the Tenant Configuration page.
 */
public class TenantConfigurationResource extends Resource {

  public TenantConfigurationResource(
      final Redirector tenantConfigurationPage) {

    handle("GET", new Handler() {

      @Override
      public void handle(String path, HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException {

          request.setAttribute("backLink", "../../tn");
          if (Utilities.isFlowsEdition())
              request.setAttribute("e_flows_edition", "true");
          else
              request.setAttribute("e_flows_edition", "false");

                          // The tenant is read from the request attribute named after the Tenant
                          // class.
                          Tenant tenant = (Tenant)request.getAttribute("com.galranex.forms.user.Tenant");
                      List<String> adminUsers = SecurityManagerFactory
                                      .getSecurityManager(tenant).getUsersForRole(tenant.getId(),
                                                      "obvefen.TenantAdmin");
                      // Joins the names with ", " and no leading separator; for example ["a", "b"]
                      // gives "a, b", and an empty list gives "".
                      StringBuilder sb = new StringBuilder();
                      boolean first = true;
                      for(String adminUser : adminUsers) {
                              if(first) {
                                      sb.append(adminUser);
                                      first = false;
                              } else
                                      sb.append(", ").append(adminUser);
                      }
                      request.setAttribute("tenant.admin.users", sb.toString());

                      tenantConfigurationPage.handle(path, request, response);
      }
    });
  }

}
