/*
 * Serves the Atom entry for one tenant: looking it up, deleting it, and updating its name and
 * description. findEntry is the gate for the other two methods. It rejects unauthenticated
 * subjects, lets a tenant admin reach only the tenant held in the request attribute, and lets an
 * administrator load any tenant by id. deleteEntry and updateEntry both resolve the tenant through
 * findEntry before acting, so its role checks apply to them too. An update writes the tenant to
 * the user database and then saves it through the persister.
 */
package com.galranex.forms.api;

import com.obvefen.security.Subject;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.user.tenant.TenantResource;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.util.UserUtil;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class TenantEntryResource extends AtomEntryResource<Tenant> {

	public static final String ENTRY_TEMPLATE = "/WEB-INF/xsl/app/api/tnentry.xsl";

	public TenantEntryResource() {
		// The two role names handed to the base class are the same ones findEntry checks below.
		super(null,
			ENTRY_TEMPLATE,
			"obvefen.Administrator",
			"obvefen.TenantAdmin");
	}
	
	@Override
	protected Tenant findEntry(String id, HttpServletRequest req,
			HttpServletResponse resp) throws ServletException {		
		Tenant t = (Tenant)req.getAttribute("com.galranex.forms.user.Tenant");

		Subject subject = getSubject(req);

		if (subject == null || !subject.isAuthenticated())  {
			throw new ServletException("You are not authenticated or " + "authorized.");
		}
		// A tenant admin matches only when the requested id equals the request tenant's id. For
		// example, the admin of tenant "a" asking for "b" falls through to the administrator check
		// and, lacking that role, gets the exception.
		if (subject.hasRole("obvefen.TenantAdmin") && t.getId().equals(id)) {
			return t;
		}
		if (subject.hasRole("obvefen.Administrator")) {
			// Whatever UserUtil returns goes straight back, null included; deleteEntry and
			// updateEntry treat null as "not found".
			return UserUtil.getTenant(id);
		}
		throw new ServletException("You are not authenticated or " + "authorized.");
	}

	@Override
	protected Tenant deleteEntry(String id, HttpServletRequest req, HttpServletResponse resp) 
	throws ServletException {
		Subject subject = getSubject(req);

		if (subject == null || !subject.isAuthenticated())  {
			throw new ServletException("Cannot delete tenant: "
				+ "you are not authorized or authenticated.");
		}
		// The role checks happen inside findEntry; the test above screens only for an
		// authenticated subject.
		Tenant t = findEntry(id, req, resp);
		if (t == null) {
			return null;
		}
		try {
			TenantResource.deleteTenant(t, req);
			return t;
		} catch (Exception e) {
			throw new ServletException("Cannot delete application.", e);
		}
	}
	@Override
	protected Tenant updateEntry(String id, HttpServletRequest req,
			HttpServletResponse resp) throws ServletException {
		// findEntry applies the role checks, so only a tenant the caller may see reaches the
		// update.
		Tenant t = findEntry(id, req, resp);

		if (t == null) {
			LOGGER.warn("Trying to update a tenant that doesn't exist: {} ({})", id, req.getRequestURL());
			return null;
		}

		Subject subject = getSubject(req);

		if (subject == null || !subject.isAuthenticated())  {
			throw new ServletException("Cannot update tenant: "
				+ "you are not authorized or authenticated.");
		}
		try {
			if (t != null) {
				// Only an Atom body updates the tenant; any other content type falls through to
				// the exception at the end.
				if (isAtomType(req.getContentType())) {
					// title and summary: the tenant's name and description
					Document entryDoc = parseAtom(req.getInputStream());
					String name = getNameFromEntry(entryDoc);
					String description = getDescriptionFromEntry(entryDoc);
					// A missing title or summary leaves the current value in place.
					if (name != null)
						t.setName(name);
					if (description != null)
						t.setDescription(description);
					// Every tenant field is written, not just the two that changed, so the other
					// settings are rewritten with their current values.
					UserDBUtil.updateTenant(t.getId(), t.getName(), t.getDescription(), t.getMaxUsers(),
						t.isAnonymousSignup(), t.getWizards(), t.getCfServerUrl(), t.isApiEnabled(),
						t.isFlowsDisabled(), t.getSessionTimeout(), t.getDefaultDeployState(), t.getFromEmail(),
						t.getConfiguration(), t.getSecurityManagerName());
					// the tenants come from the persister when the program starts
					PersisterManager.getPersister().save(t);
					return t;
				}
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
		// Reached when the request body is not Atom.
		throw new ServletException("Cannot update tenant: "
			+ "you are not authorized or authenticated.");
	}
}
