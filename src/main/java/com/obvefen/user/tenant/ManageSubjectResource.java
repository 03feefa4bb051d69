/*
 * Prepares the manage-subject page for GET requests. It loads the stored user record for the
 * tenant and the subject id held in a request attribute, sets attributes describing that record,
 * then hands off to the injected page. "user.or.subject" is "subject" in standalone mode, "user"
 * for the default tenant or when the record belongs to the tenant's admin, and "subject"
 * otherwise.
 */
package com.obvefen.user.tenant;

import com.obvefen.billing.database.UserInfo;
import com.obvefen.forms.database.UserDBUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ManageSubjectResource extends Resource {

  public ManageSubjectResource(
      final String subjectidAttribute,
      final Redirector manageSubjectPage) {

    handle("GET", new Handler() {

      @Override
      public void handle(String path, HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException {

        Tenant tenant = Utilities.getRequestTenant(request);
        String subjectId = (String) request.getAttribute(subjectidAttribute);

        UserInfo ui = UserDBUtil.getUserInfo(tenant.getId(), subjectId);

        if (ApplicationContainer.isStandalone()) {
          request.setAttribute("user.or.subject", "subject");
        }
        else if (tenant.equals(UserUtil.getDefaultTenant())
            || tenant.getAdminUserId().equals(ui.userId)) {
          request.setAttribute("user.or.subject", "user");
        }
        else {
          request.setAttribute("user.or.subject", "subject");
        }

        // The activation id is exposed only when one is stored, so the page can show it.
        if (ui.activationId != null) {
          request.setAttribute("activationId", ui.activationId);
        }

        // Marks a record that is already enabled but still carries an activation id.
        if (ui.activationId != null && ui.enabled) {
          request.setAttribute("enabledHasActivationId", true);
        }

        manageSubjectPage.handle(path, request, response);
      }
    });
  }
}
