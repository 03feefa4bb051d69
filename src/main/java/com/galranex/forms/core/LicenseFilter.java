/*
 * Gate that checks the licence state before the rest of the chain runs and publishes licence
 * details as request attributes for later views. It fetches the shared LicenseMonitor on first
 * use, then takes one of three paths. When the static isP_LIC check is true, it fills the
 * attributes with fixed placeholders. When the monitor is missing or not alive, it forwards to the
 * no-licence page. Otherwise it may apply a licence from the request, refuses unlicensed access,
 * and copies the licence limits and details before passing on.
 */
package com.galranex.forms.core;

import com.obvefen.license.LicenseConstants;
import com.obvefen.license.LicenseHolder;
import com.obvefen.security.Constants;
import com.obvefen.security.service.LicenseMonitor;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseFilter extends Filter {

    private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.core.LicenseFilter");

    /**
     * Cached after the first request that obtains it; while LicenseMonitor.get() returns null it
     * stays null and is fetched again on each request.
     */
    private LicenseMonitor monitor;

    /**
     * Template forwarded to when access is refused; it is dispatched inside the server, not sent
     * to the browser as a redirect.
     */
    private static final String NO_LICENSE_URL = "/WEB-INF/xsl/core/nolicense.xsl";

    @Override
    protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        if (this.monitor == null) {
            monitor = LicenseMonitor.get();
        }

        // This branch gives every attribute a fixed value without consulting the monitor, so a
        // missing or stopped monitor does not block the request; unlike the licensed branch,
        // license_key is not set.
        if (LicenseMonitor.isP_LIC()) {
        	request.setAttribute("license_expiration_date", "N/A");
        	request.setAttribute("license_refresh_date", "N/A");
        	request.setAttribute("license_server_url", "N/A");
        	request.setAttribute("license_max_users", "Unlimited");
                request.setAttribute("license_max_named_users", "Unlimited");
        	request.setAttribute("license_max_forms", "Unlimited");
                request.setAttribute("license_max_submissions", "Unlimited");
        	request.setAttribute("license_version", "N/A");
        	request.setAttribute("license_edition", "N/A");
        	request.setAttribute("license_ping_interval", "N/A");
        	request.setAttribute("license_max_pings","N/A");
                request.setAttribute("license_obvefen_version", "N/A");
        } else if (this.monitor == null || !this.monitor.isAlive()) {
            LOG.warn("License monitor is not running. You may need to restart the server!");
            // The forward produces the response, so the method returns instead of continuing the
            // chain.
            new Redirector(NO_LICENSE_URL).forward().handle(path, request, response);
            return;
        } else {
            // A non-empty License parameter is handed to the monitor before isLicensed is asked.
            String license = request.getParameter("License");
            if (license != null && license.length() > 0) {
                this.monitor.updateLicense(license);
            }

            if (!this.monitor.isLicensed()) {
                LOG.warn("Unlicensed access! Redirecting to license page...");
                // Requests that ApplicationContainer identifies as forms-client requests get a 503
                // status with a plain text message instead of the licence page.
                if (ApplicationContainer.isFormsClientRequest(request)) {
                	// Send '503 Service Unavailable' to the client
                	// instead of redirect.
                	response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                	response.getWriter().write("Unlicensed access! The server has not been fully configured.");
                } else {
                    new Redirector(NO_LICENSE_URL).forward().handle(path, request, response);
                }
                return;
            }

            // A warning does not block the request; it is only exposed to views as the
            // license-error attribute.
            if (this.monitor.isWarned()) {
                request.setAttribute("license-error", this.monitor.getWarning());
            }

            LicenseHolder lh = this.monitor.getLicense();
            // The monitor's static expiration text is used as is, except that "Non-expiring" is
            // replaced by the licence end date, formatted with LicenseHolder.DATE_FORMAT, when an
            // end date exists.
            String expDate = LicenseMonitor.CURRENT_EXPIRATION_DATE;
            if ("Non-expiring".equals(expDate) &&
                lh.getEndDate() != null) {
                expDate = LicenseHolder.DATE_FORMAT.format(lh.getEndDate());
            }
            
            request.setAttribute("license_expiration_date", expDate);
            request.setAttribute("license_refresh_date", LicenseMonitor.LICENSE_REFRESH_DATE);
            request.setAttribute("license_server_url", monitor.getServerUrl());
            // Limits of zero or less are shown as "Unlimited"; positive limits are stored as the
            // numbers themselves, so these attributes hold either a number or a string.
            request.setAttribute("license_max_users", 
            		LicenseMonitor.getMaxUsers() > 0 ? LicenseMonitor.getMaxUsers() : "Unlimited");
            request.setAttribute("license_max_named_users", 
            		LicenseMonitor.getMaxNamedUsers() > 0 ?LicenseMonitor.getMaxNamedUsers() : "Unlimited");
            request.setAttribute("license_max_forms", 
            		LicenseMonitor.getMaxForms() > 0 ? LicenseMonitor.getMaxForms() : "Unlimited");
            request.setAttribute("license_max_submissions", 
                    LicenseMonitor.getMaxSubmissions() > 0 ? LicenseMonitor.getMaxSubmissions() : "Unlimited");
            // Version and edition are empty strings when the licence carries no edition.
            request.setAttribute("license_version", (lh.getEdition() != null)?LicenseConstants.getVersion(lh.getEdition()) + " version" : "");
            request.setAttribute("license_edition", (lh.getEdition() != null)?LicenseConstants.getEditionString(lh.getEdition()) : "");
            request.setAttribute("license_ping_interval",lh.getPingInterval());
            request.setAttribute("license_max_pings",lh.getMaxPings());
            request.setAttribute("license_key", Constants.customerKey);
            request.setAttribute("license_obvefen_version",lh.getLicenseVersion());
        }


        // Reached only when the request was not refused above, so the rest of the chain runs with
        // the licence attributes already set.
        super.handle(path, request, response);
    }

}
