/*
 * Activates a user account on GET by matching the activation id in the request against the stored
 * user record. The outcome depends on that record's activationId and enabled fields. A first valid
 * activation saves the user, stamps the activation date, replaces the user's "SAAS" license with a
 * one-month one, emails a confirmation and forwards to the info page. An already enabled user gets
 * either an error page or the info page with a login link. A wrong or missing id goes to the error
 * page.
 */
package com.galranex.forms.web;

import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.UserInfo;
import com.obvefen.forms.database.UserDBUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivationResource extends Resource {
	private final static Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.web.ActivationResource");
	/**
	 * Static and built once, so every request of every instance shares this forwarding redirector.
	 */
	private static final Redirector infoPage = new Redirector("/WEB-INF/xsl/webapp/info.xsl").forward();
	
	public ActivationResource(final String userAttribute, final String activationIdAttribute) {
		handle("GET", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request,
					HttpServletResponse response) throws ServletException,
					IOException {
				// Both attribute names come from the constructor's caller; the user must be
				// present, since its tenant is dereferenced at once below.
				final User user = (User) Utilities.getRequestAttribute(request, userAttribute);
				final String activationId = (String) request.getAttribute(activationIdAttribute);
	            // The stored record, keyed by tenant id and user id, holds the activationId and
	            // enabled flag that choose among the branches below.
	            UserInfo ui = UserDBUtil.getUserInfo(user.getTenant().getId(), user.getId());
	            // user must not be already activated AND the user activation id must match the request
	            if (ui.activationId != null && ui.activationId.equals(activationId)) {
	                // A matching id on an enabled user only refreshes the activation date; the
	                // license steps of the else branch are skipped, so the existing license stays
	                // as it is.
	                if (ui.enabled) {
	                    LOG.warn("User: " + user.getId() + " is being activated but is already enabled. Will not generate a new license. Activation id: " + ui.activationId);
	                    UserDBUtil.updateActivationDate(ui.id, user.getTenant().getId(), user.getId(), new Date());
	                    request.setAttribute("message-error", "This user was already enabled. The activation ID has been cleared but no new license was generated.");
	                    new Redirector("/WEB-INF/xsl/core/messageerror.xsl").forward().handle(path, request, response);
	    				return;
	                } else {
						// The user is saved before any date or license work, so it is stored even
						// if the later steps fail.
						PersisterManager.getPersister().save(user);
	                    Calendar c = Calendar.getInstance();
	                    // The license expiry is one calendar month from now; Calendar clamps the
	                    // day, so activating on 31 January gives 28 or 29 February.
	                    c.add(Calendar.MONTH, 1);
	                    // A failure here is only logged, so activation still goes on to the
	                    // license and the email.
	                    try {
	                    	UserDBUtil.updateActivationDate(ui.id, user.getTenant().getId(), user.getId(), new Date());
	                    }
	                    catch (Exception ex) {
	                    	LOG.error("Ouch! Internal error: Could not update user activation Id in database.", ex);
	                    }

                        try {
                            // The old "SAAS" license row is removed before the insert, so a
                            // repeated activation does not add to it.
                            LicenseDBUtil.removeCustomerLicenseInfoForVersion(user.getTenant().getId(), user.getId(), "SAAS");
	                        // The default tenant gets "XML" with 1 and 0, other tenants get
	                        // "FLOWS" with 5 and 50; both get 50 and 250 and the flag true.
	                        LicenseDBUtil.insertSaaSLicense(user.getTenant().getId(), user.getId(), null, null, c.getTime(), user.getTenant().equals(UserUtil.getDefaultTenant())?"XML":"FLOWS", null,
                                user.getTenant().equals(UserUtil.getDefaultTenant())?1:5,
                                user.getTenant().equals(UserUtil.getDefaultTenant())?0:50,
                                50,250, true);
                            // For tenants other than the default, the in-memory tenant takes the
                            // same four limits the insert used: 5, 50, 50 and 250.
                            if(!user.getTenant().equals(UserUtil.getDefaultTenant())) {
                                Tenant t = user.getTenant();
                                t.setMaxUsers((short)5);
                                t.setMaxNamedUsers((short)50);
                                t.setMaxForms((short)50);
                                t.setMaxSubmissions(250);
                            }
                        } catch (Exception e) {
                            LOG.error("Ouch! Internal error: Could not save user SaaS license.", e);
	                    }
	                    // Because license errors are caught above, the email and the success page
	                    // follow even when licensing failed.
	                    emailActivationMessage(request, response, (ApplicationContainer)getContainer(), ui);
	                    request.setAttribute("message", "Congratulations! Your Acme account was successfully activated. You may start using your account immediately.<br/><br/>Click the Login button to continue.");
	                    request.setAttribute("continueUrl", "../../../login");
	                    request.setAttribute("continueLabel", "Login");
	    				infoPage.handle(path, request, response);
	                }
	            } else if (ui.activationId == null && ui.enabled) {
                    request.setAttribute("message", "This user has already been activated. Please click the Login button to continue.");
                    request.setAttribute("continueUrl", "../../../login");
                    request.setAttribute("continueLabel", "Login");
    				infoPage.handle(path, request, response);
	            } else {
	            	// A stored id that differs from the request is reported as invalid; a record
	            	// with no id that is not enabled gets the general failure message.
	            	if (ui.activationId != null) {
                    	request.setAttribute("message-error", "Invalid activation Id. Please contact Acme for help.");
	            	}
	            	else {
                    	request.setAttribute("message-error", "Unable to activate user. Please contact Acme for help.");
	            	}
                    new Redirector("/WEB-INF/xsl/core/messageerror.xsl").forward().handle(path, request, response);
	            } 				
			}			
		});
	}

	/**
	 * The request attributes must be set before evaluateTemplate, because the stylesheet renders
	 * the body from the request; the result is then sent to the user's email.
	 */
	public static void emailActivationMessage(HttpServletRequest req, HttpServletResponse resp, ApplicationContainer container, UserInfo ui) throws ServletException {
    	// On tenant "d" the id stands alone; otherwise the tenant is appended, so user "jdoe" on
    	// tenant "t1" becomes "jdoe@t1".
    	req.setAttribute("userid", "d".equals(ui.tenant)?ui.userId:ui.userId + "@" + ui.tenant);
        req.setAttribute("useremail", ui.email);
    	String msg = container.evaluateTemplate(req, resp, "/WEB-INF/xsl/app/email/activationEmail.xsl");
    	ApplicationContainer.sendEmail(null, ui.email, null,  "billing@acme.example", "Thanks for trying Acme Studio", msg);
	}
}
