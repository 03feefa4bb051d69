/*
 * Handles a GET activation link. The tenant, subject id and activation id come from request
 * attributes whose names are passed to the constructor. The stored UserInfo for that tenant and
 * subject decides the outcome. A matching activation id records the current date as the activation
 * date and shows the info page with a login link. An enabled user with no stored id gets an
 * already-activated message. Every other case, and a failed update, forwards to the message-error
 * view.
 */
package com.obvefen.user.tenant;

import com.obvefen.billing.database.UserInfo;
import com.obvefen.forms.database.UserDBUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activates a signed-up user when the supplied activation id matches the stored one.
 */
public class ActivateAnonymousSignupUserResource extends Resource {

  private static final Logger LOG =
      LoggerFactory.getLogger("com.obvefen.forms.web.ActivationResource");

  /**
   * The two attribute names select which request attributes hold the subject id and the activation
   * id; infoPage renders both non-error outcomes.
   */
  public ActivateAnonymousSignupUserResource(
      final String subjectidAttribute,
      final String activationIdAttribute,
      final Redirector infoPage) {

    handle("GET", new Handler() {

      @Override
      public void handle(String path, HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException {

        Tenant tenant = Utilities.getRequestTenant(request);
        String subjectId = (String) request.getAttribute(subjectidAttribute);
        String activationId = (String) request.getAttribute(activationIdAttribute);

        UserInfo ui = UserDBUtil.getUserInfo(tenant.getId(), subjectId);

        // The stored id is null-checked first, so a user with no stored id never matches here,
        // even when the supplied id is also null; such users fall to the later branches.
        if (ui.activationId != null && ui.activationId.equals(activationId)) {

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, 1);

            // A failed activation-date update is logged, and the error page is rendered instead of
            // the success page.
            try {
                // Records the current time as the activation date for this user id, tenant and
                // subject.
                UserDBUtil.updateActivationDate(
                    ui.id, tenant.getId(), subjectId, new Date());
            } catch(Exception ex) {
                LOG.error(
                    "Ouch! Internal error: Could not update user activation Id in database.",
                    ex);
                request.setAttribute(
                    "message-error",
                    "Unable to activate user. Please contact obvefen for help.");
                new Redirector("/WEB-INF/xsl/core/messageerror.xsl").forward()
                    .handle(path, request, response);
                // Returning here keeps the success attributes and the info page from being
                // rendered after the error view.
                return;
            }

            request.setAttribute(
                "message",
                "Congratulations! Your account was successfully activated. You may start using your account immediately." +
                "<br/><br/>" +
                "Click the Login button to continue.");
            // continueUrl and continueLabel drive the info page's button; both non-error branches
            // point it at /login.
            request.setAttribute(
                "continueUrl",
                ApplicationContainer.generateUrl(request, "/login"));
            request.setAttribute("continueLabel", "Login");

            infoPage.handle(path, request, response);
        }
        else if (ui.activationId == null && ui.enabled) {

            request.setAttribute(
                "message",
                "This user has already been activated. Please click the Login button to continue.");
            request.setAttribute(
                "continueUrl",
                ApplicationContainer.generateUrl(request, "/login"));
            request.setAttribute("continueLabel", "Login");

            infoPage.handle(path, request, response);
        }
        else {
            // Reached when a stored id exists but differs from the supplied one, or when there is
            // no stored id and the user is not enabled; only the first case is reported as an
            // invalid id.
            if (ui.activationId != null) {
                request.setAttribute(
                    "message-error",
                    "Invalid activation Id. Please contact obvefen for help.");
            }
            else {
                request.setAttribute(
                    "message-error",
                    "Unable to activate user. Please contact obvefen for help.");
            }

            new Redirector("/WEB-INF/xsl/core/messageerror.xsl").forward()
                .handle(path, request, response);
        }
      }
    });
  }

}
