/*
 * Serves the Atom feed of tenants: listing them, creating one from an Atom entry, and installing a
 * zip application archive for a tenant's admin. Single-entry lookups go through an embedded
 * TenantEntryResource that shares this feed's forms service. Listing depends on role: an
 * administrator sees every tenant, while a tenant admin sees only the tenant in the request
 * attribute. Creating a tenant and posting media both require the administrator role.
 */
package com.galranex.forms.api;

import com.obvefen.security.Subject;
import com.obvefen.user.tenant.TenantFactoryResource;
import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class TenantFeedResource extends
		AtomFeedResource<TenantEntryResource, Tenant> {

	public static final String ACCEPTED_MEDIA = "application/zip";

	/**
	 * For context path "/app" and servlet path "/rest", this gives "/app/rest/api/tns".
	 */
	public static String getEntryUri(HttpServletRequest req) {
		return MessageFormat.format("{0}{1}/api/tns", req.getContextPath(), req.getServletPath());
    }

    public static final String FEED_TEMPLATE = "/WEB-INF/xsl/app/api/tnfeed.xsl";
    
	private TenantEntryResource entryResource;

	public TenantFeedResource() {
		super(null,
			FEED_TEMPLATE,
			TenantEntryResource.ENTRY_TEMPLATE,
			"obvefen.Administrator",
			"obvefen.TenantAdmin");
		
		// The anonymous subclass hands back this feed's forms service, so entry lookups and feed
		// operations use the same service.
		this.entryResource = new TenantEntryResource() {
			@Override
			protected FormsService getFormsService() {
				return TenantFeedResource.this.getFormsService();
			}
		};
	}

	@Override
	protected Tenant findEntry(String id, HttpServletRequest req,
			HttpServletResponse resp, Object ctx) throws ServletException {
		// Delegates so that feed-level lookups get the entry resource's authorization rules.
		return entryResource.findEntry(id, req, resp, ctx);
	}

	/**
	 *  Returns all tenants for administrators, or the request tenant for tenant admins.
	 */
	@Override
	protected Collection<Tenant> getEntries(HttpServletRequest req,
			HttpServletResponse resp, AtomQuery query) throws ServletException {
		Tenant t = (Tenant)req.getAttribute("com.galranex.forms.user.Tenant");
		Subject subject = getSubject(req);

		if (subject.hasRole("obvefen.Administrator")) {
			return UserUtil.getTenants();
		}
		if (subject.hasRole("obvefen.TenantAdmin")) {
			return Collections.singletonList(t);
		}
		// A subject with neither role gets null rather than an empty list.
		return null;
	}

	@Override
	protected Tenant createEntry(HttpServletRequest req,
			HttpServletResponse resp, String ownerId, InputStream is) throws ServletException {
		Subject subject = getSubject(req);
		if (!subject.hasRole("obvefen.Administrator"))
			throw new ServletException("Now allowed");

		Document entryDoc = parseAtom(is);

		// A parse with no root element creates nothing.
		if (entryDoc.getDocumentElement() == null)
			return null;

		// the title names the tenant; its admin is the entry's author (as a quick trial's, "admin"
		// when none is given), who sets a password through the sign-in page's "forgot password"
		String name = evaluate(entryDoc,
		"/*/*[local-name()='title']");
		String description = evaluate(entryDoc,
		"/*/*[local-name()='summary']");
		String admin = evaluate(entryDoc, "/*/*[local-name()='author']/*[local-name()='name']", "admin");
		String email = evaluate(entryDoc, "/*/*[local-name()='author']/*[local-name()='email']");
		// A title is required; without one, no tenant is made.
		if (name == null)
			return null;
		// Duplicate names are rejected before anything is created.
		if (UserUtil.tenantExists(name))
			throw new ServletException("Tenant " + name + " already exists");
		try {
			// The name fills two argument positions and a fresh random UUID fills another; the
			// remaining arguments are fixed nulls and flags.
			Tenant entry = TenantFactoryResource.makeNewTenant(req, admin, null,
				null, UUIDGenerator.generateRandomUUID(), name, name, description, null, email,
				null, null, null, null,
				false, true, false, null);
					
			return entry;					
		}catch (Exception e) {
			throw new ServletException("Could not create tenant", e);
		}
	}

	@Override
	protected boolean acceptMediaType(String contentType) {
		// startsWith also matches types that carry parameters, such as "application/zip;
		// override=true".
		return contentType != null && contentType.startsWith(ACCEPTED_MEDIA);
	}

	@Override
	protected Tenant postMedia(String path, HttpServletRequest rq, HttpServletResponse rs,
			String ownerId, InputStream entryStream,
			String mediaContentType, InputStream mediaStream) throws ServletException,
			IOException {
		Subject subject = getSubject(rq);
		if (!subject.hasRole("obvefen.Administrator"))
			throw new ServletException("Now allowed");
		// an application archive, installed for the admin of the tenant ownerId names (the
		// caller's tenant when it is empty), as the applications feed installs one for a user
		Tenant t = ownerId.length() > 0 ? UserUtil.getTenant(ownerId) : (Tenant) rq.getAttribute(Tenant.class.getName());
		User admin = t != null ? ApplicationContainer.getUsers().getUser(t, t.getAdminUserId()) : null;
		// With no tenant or no admin user found, nothing is uploaded and null is returned.
		if (admin == null)
			return null;
		// Override is on only when the media type's override parameter is exactly "true".
		boolean override = "true".equals(getMediaParameter(mediaContentType, "override"));
		// The archive is uploaded as the tenant's admin user, not as the caller.
		getFormsService().uploadApplication(admin, mediaStream, override, true, null);
		return t;
	}
}
