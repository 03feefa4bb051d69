/*
 * Decides which subject a request about a given subject id acts on, stores it in request
 * attributes, runs the rest of the chain, then logs out any subject it created. A signed-in user
 * asking for their own id in their own tenant is used directly. A tenant admin gets a new subject
 * logged in as the target, and a publisher gets a new subject without login. Anyone else, or no
 * signed-in user, leaves the subject null.
 */
package com.obvefen.security;

import com.obvefen.security.util.SecurityUtil;
import com.galranex.forms.core.Filter;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadSubjectFilter extends Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadSubjectFilter.class.getName());

    private String subjectIdAttribute;
    private String subjectAttribute;

    /**
     * The two names are the request attribute the target id is read from and the one the resolved
     * subject is stored under.
     */
    public LoadSubjectFilter(String subjectIdAttribute, String subjectAttribute) {
        this.subjectIdAttribute = subjectIdAttribute;
        this.subjectAttribute = subjectAttribute;
    }

    protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String subjectId = (String) request.getAttribute(subjectIdAttribute);
        // A missing or empty id ends the request with 404 and a message attribute, without running
        // the chain.
        if (subjectId == null || subjectId.length() == 0) {
            request.setAttribute("message", "Internal error: no subject id specified.");
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Subject userSubject = null;
        Tenant tenant = Utilities.getRequestTenant(request);
        Subject currentSubject = AuthUtil.getCurrentSubject(request);
        if (currentSubject != null) {
            // the subject id attribute names the user to be edited
            if (subjectId.equals(currentSubject.getId()) && tenant.getId().equals(currentSubject.getTenantId())) {
                // if the logged in user designer wants to edit himself just set him as the Subject
                userSubject = currentSubject;
            } else if (currentSubject.hasRole("obvefen.TenantAdmin")) {
                SecurityManager sm = SecurityManagerFactory.getSecurityManager(tenant);
                userSubject = sm.createSubject(tenant.getId(), request, true);
                // If login-as is unsupported, the exception is swallowed and the subject created
                // above is still used; a warning is logged only when the tenant reports that it
                // supports login-as.
                try {
                    SecurityUtil.loginAs(userSubject, tenant, subjectId, false);
                } catch (UnsupportedOperationException uso) {
                    if (SecurityUtil.supportLoginAs(tenant)) {
                        // unexpected error
                        LOGGER.warn("Could not loginAs " + subjectId + " in tenant " + tenant.getId());
                    }
                }
            } else if (currentSubject.hasRole("obvefen.Publisher")) {
                SecurityManager sm = SecurityManagerFactory.getSecurityManager(tenant);
                userSubject = sm.createSubject(tenant.getId(), request, true);
            }

        }

        // Set even when null, so later handlers can see that no subject was resolved; the id and
        // tenant attributes are set only for a resolved subject, and userSubjectDesigner is only
        // ever set to false here.
        request.setAttribute(subjectAttribute, userSubject);
        if (userSubject != null) {
            request.setAttribute("userSubject", userSubject.getId());
            request.setAttribute("userSubjectTenant", userSubject.getTenantId());
            if (!userSubject.hasRole("obvefen.Designer")) {
                // the edited user is not a designer
                request.setAttribute("userSubjectDesigner", false);
            }
        }

        try {
            super.handle(path, request, response);
        } finally {
            // A subject created here is logged out once the chain finishes. The current user's own
            // subject is left alone.
            if ((userSubject != null) && (currentSubject != userSubject)) {
                userSubject.logout();
            }
        }
    }
}
