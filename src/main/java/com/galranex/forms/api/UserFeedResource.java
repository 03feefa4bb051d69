/*
 * Serves users as an Atom feed on top of AtomFeedResource, passing the feed and entry XSL
 * templates to the superclass. Single-entry lookups go to an inner UserEntryResource that borrows
 * this resource's forms service. Listing returns either every user of the request tenant or the
 * users found for the current user, depending on the caller's tenant and roles. Creation reads the
 * posted Atom entry's title and summary into a new user.
 */
package com.galranex.forms.api;

import com.obvefen.security.Subject;
import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.UserFactory;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Expose a list of users as an Atom feed.
 */
public class UserFeedResource extends AtomFeedResource<UserEntryResource, User> {
    public static final String FEED_TEMPLATE = "/WEB-INF/xsl/app/api/userfeed.xsl";

    /**
     * Builds the users address from the request's context and servlet paths, e.g. context "/app"
     * and servlet "/rest" give "/app/rest/api/users".
     */
    public static String getEntryUri(HttpServletRequest req) {
        return MessageFormat.format("{0}{1}/api/users",
                req.getContextPath(), req.getServletPath());
    }

    /**
     * Entry lookups resolve their forms service through this feed's getFormsService.
     */
    private UserEntryResource entryResource = new UserEntryResource() {
        @Override
        protected FormsService getFormsService() {
            return UserFeedResource.this.getFormsService();
        }
    };

    public UserFeedResource() {
        super(null, FEED_TEMPLATE, "/WEB-INF/xsl/app/api/userentry.xsl");
    }

    @Override
    protected User findEntry(String id, HttpServletRequest req, HttpServletResponse resp, Object ctx) throws ServletException {
        return entryResource.findEntry(id, req, resp, ctx);
    }

    @Override
    protected Collection<User> getEntries(HttpServletRequest req, HttpServletResponse resp, AtomQuery query) throws ServletException {
        Subject subject = AuthUtil.getCurrentSubject(req);
        Tenant requestTenant = null;
        try {
            // A tenant lookup failure of any kind is treated like having no tenant, which sends
            // the request to the per-user listing below.
            requestTenant = Utilities.getRequestTenant(req);
        } catch (Exception e) {
            requestTenant = null;
        }
        String[] rolesAllowedToSeeAllUsers = {"obvefen.Administrator", "obvefen.TenantAdmin"};
        boolean getAllTenantUsers = false;
        // All tenant users are listed only for an authenticated subject whose tenant id equals the
        // request tenant's id and who holds at least one of the two roles.
        if (subject != null && subject.isAuthenticated() && requestTenant != null &&
                (subject.getTenantId().equals(requestTenant.getId()))) {
            for (String roleIdentifier : rolesAllowedToSeeAllUsers) {
                if (subject.hasRole(roleIdentifier)) {
                    getAllTenantUsers = true;
                }

            }
        }

        if (getAllTenantUsers) {
            try {
                return ApplicationContainer.getFormsService(req, resp).findUsers(requestTenant);
            } catch (IOException e) {
                throw new ServletException("Could not find all tenant users", e);
            }
        }

        // Used for a missing or unauthenticated subject, a caller from another tenant, a missing
        // tenant, or a caller with neither role.
        return ApplicationContainer.getFormsService(req, resp).findUsers(getCurrentUser(req));
    }

    @Override
    protected User createEntry(HttpServletRequest req, HttpServletResponse resp, String ownerId, InputStream is) throws ServletException {
        Subject subject = getSubject(req);
        // Only the two administrator roles may create users; anyone else gets a ServletException
        // before the body is parsed.
        if (!subject.hasRole("obvefen.Administrator") && !subject.hasRole("obvefen.TenantAdmin")) {
            throw new ServletException("Not allowed");
        }
        Document entryDoc = parseAtom(is);
        // An entry document without a root element creates nothing and yields null.
        if (entryDoc.getDocumentElement() == null) {
            return null;
        }
        // the title names the user
        User prototype = UserFactory.eINSTANCE.createUser();
        // Matching on local-name finds the title and summary whatever namespace prefix the entry
        // uses.
        prototype.setId(evaluate(entryDoc, "/*/*[local-name()='title']"));
        prototype.setDescription(evaluate(entryDoc, "/*/*[local-name()='summary']"));
        getApplicationContainer();
        return ApplicationContainer.getFormsService(req, resp).createUser(getCurrentUser(req), prototype);
    }
}
