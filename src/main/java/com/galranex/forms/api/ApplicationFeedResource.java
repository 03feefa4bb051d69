/*
 * Exposes the collection of applications as an Atom feed. It lists applications, creates one from
 * an Atom entry's title and summary, and turns an uploaded zip package into an application.
 * Single-entry lookups go to an embedded ApplicationEntryResource whose forms service getter is
 * redirected to this feed's, so both use one injected service. An upload for a named owner first
 * checks the caller's identity and roles. It then resolves that owner within the request's tenant
 * before handing the stream to the forms service.
 */
package com.galranex.forms.api;

import com.obvefen.security.Subject;
import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class ApplicationFeedResource extends AtomFeedResource<ApplicationEntryResource, Application> {
	public static final String FEED_TEMPLATE = "/WEB-INF/xsl/app/api/appfeed.xsl";
	/**
	 * acceptMediaType treats any content type that begins with this value as a media upload,
	 * including ones that carry parameters.
	 */
	public static final String ACCEPTED_MEDIA = "application/zip";
	
	/**
	 * Builds the feed path from the context and servlet paths; for example, context "/forms" and
	 * servlet "/app" give "/forms/app/api/apps".
	 */
	public static String getEntryUri(HttpServletRequest req) {
        return MessageFormat.format("{0}{1}/api/apps",
            req.getContextPath(), req.getServletPath());
    }
	
	public ApplicationFeedResource() {
		super(null, FEED_TEMPLATE, ApplicationEntryResource.ENTRY_TEMPLATE);
	}

	/**
	 * This inner instance is built with new, not by the container, so its getter is overridden to
	 * reach the outer resource's injected service.
	 */
	private ApplicationEntryResource entryResource = new ApplicationEntryResource() {
        @Override
        protected FormsService getFormsService() {
        	return ApplicationFeedResource.this.getFormsService();
        }
	};
	
	@Override
	protected Application findEntry(String id, HttpServletRequest req, HttpServletResponse resp, Object ctx) throws ServletException {
		return entryResource.findEntry(id, req, resp, ctx);
	}
	
	
	@Override
	protected Collection<Application> getEntries(HttpServletRequest req,HttpServletResponse resp, AtomQuery query) throws ServletException {
		// With no ownerId parameter, the current user's id is stored under the ownerId request
		// attribute.
		if (req.getParameter("ownerId") == null){	
			req.setAttribute("ownerId", getCurrentUser(req).getId());
		}
		getApplicationContainer();
        return getFormsService().findApplications(getCurrentUser(req), req.getParameter("ownerId"));
	}
	
	@Override
	protected Application createEntry(HttpServletRequest req, HttpServletResponse resp, String ownerId, InputStream is) throws ServletException {
		Document entryDoc = parseAtom(is);
		if (entryDoc.getDocumentElement() == null) {
			return null;
		}
		// Title and summary children are matched by local name, so the entry's namespace prefix
		// does not matter.
		String name = evaluate(entryDoc, "/*/*[local-name()='title']");
		String description = evaluate(entryDoc, "/*/*[local-name()='summary']");

        // get application container
        getApplicationContainer();

        Application entry = getFormsService().createApplication(getCurrentUser(req), ownerId, name, description);

		return entry;
	}

	@Override
	protected boolean acceptMediaType(String contentType) {
		return contentType != null && contentType.startsWith(ACCEPTED_MEDIA);
	}

	
	@Override
	protected Application postMedia(String path, HttpServletRequest rq, HttpServletResponse rs, String ownerId, InputStream entryStream,String mediaContentType, InputStream mediaStream) throws ServletException, IOException {
        getApplicationContainer();
		Application entry;
		// The override flag comes from a media type parameter. For example, "application/zip;
		// override=true" turns it on; any other value, or no parameter, leaves it off.
		boolean override = "true".equals(getMediaParameter(mediaContentType, "override"));
		// For a named owner, the caller must be authenticated and must either be that owner or
		// hold the administrator, tenant admin or publisher role. Each refusal is an IOException,
		// which the base POST handler turns into a 400 response carrying the message.
		if (ownerId != null && ownerId.length() > 0) {
			// Only the user ownerId, an administrator, a tenant admin or a
			// publisher can upload to the user ownerId.
			Subject subject = AuthUtil.getCurrentSubject(rq);
			if (subject != null && subject.isAuthenticated()){
				if (!subject.getId().equals(ownerId) && 
						!subject.hasRole("obvefen.Administrator") && 
						 !subject.hasRole("obvefen.TenantAdmin") && 
						  !subject.hasRole("obvefen.Publisher")) {
					throw new IOException(
								"Cannot upload application. Permission denied.");
				}
				
				// The owner is looked up in the tenant that is stored on the request under the
				// Tenant class name.
				Tenant t = (Tenant)rq.getAttribute(Tenant.class.getName());
				User u = ApplicationContainer.getUsers().getUser(t, ownerId);
				
				if (u == null) {
					throw new IOException("Cannot upload application to user: " 
							+ ownerId + ". User was not found");
				}
				entry = getFormsService().uploadApplication(u, mediaStream, override, true, null);
				
			}else {
				throw new IOException("Cannot upload application."
						+ " Current subject is null or not authenticated.");
			}
        } else {
	       	// The base POST handler rejects a missing ownerId, so through that path this branch
	       	// runs only for an empty ownerId and uploads to the current user.
	       	entry = getFormsService().uploadApplication(getCurrentUser(rq), mediaStream, override, true, null);        	
        }
		

		return entry;
	}


}
