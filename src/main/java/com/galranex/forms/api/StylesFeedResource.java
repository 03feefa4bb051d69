/*
 * Serves the styles Atom feed. It lists color schemes for the current user, hands single lookups
 * to an embedded StylesEntryResource, and turns plain-text uploads into color schemes. Listing and
 * uploading both use the FormsService that ApplicationContainer returns for the current request.
 */
package com.galranex.forms.api;

import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StylesFeedResource extends
		AtomFeedResource<StylesEntryResource, ColorScheme> {

	public static final String ACCEPTED_MEDIA_PLAIN_TEXT = "text/plain";

	public static final String FEED_TEMPLATE = "/WEB-INF/xsl/app/api/stylesfeed.xsl";

	public static String getEntryUri(HttpServletRequest req) {
		// Builds the feed address from the request: context path /forms and servlet path /web give
		// /forms/web/api/styles.
		return MessageFormat.format("{0}{1}/api/styles", req.getContextPath(), req.getServletPath());
	}

	/**
	 * Anonymous subclass, so the embedded entry resource answers getFormsService with this feed's
	 * service.
	 */
	private StylesEntryResource entryResource = new StylesEntryResource() {
		@Override
		protected FormsService getFormsService() {
			return StylesFeedResource.this.getFormsService();
		}
	};

	public StylesFeedResource() {
		super(null, FEED_TEMPLATE, "/WEB-INF/xsl/app/api/stylesentry.xsl");
	}

	@Override
	protected ColorScheme findEntry(String id, HttpServletRequest req,
			HttpServletResponse resp, Object ctx) throws ServletException {
		return entryResource.findEntry(id, req, resp, ctx);
	}

	@Override
	protected Collection<ColorScheme> getEntries(HttpServletRequest req,
			HttpServletResponse resp, AtomQuery query) throws ServletException {
        // With no ownerId parameter, the current user's id is stored as a request attribute of
        // that name; findStyles below still receives the parameter value.
        if(req.getParameter("ownerId") == null){
            req.setAttribute("ownerId",getCurrentUser(req).getId());
        }
		return ApplicationContainer.getFormsService(req, resp).findStyles(
				getCurrentUser(req), req.getParameter("ownerId"));
	}

	@Override
	protected boolean acceptMediaType(String contentType) {
		// Prefix match, so text/plain; charset=UTF-8 is accepted, while a null type is rejected.
		return contentType != null
				&& contentType.startsWith(ACCEPTED_MEDIA_PLAIN_TEXT);
	}

	@Override
	protected ColorScheme postMedia(String path, HttpServletRequest rq,
			HttpServletResponse rs, String ownerId, InputStream entryStream,
			String mediaContentType, InputStream mediaStream)
			throws ServletException, IOException {
		User currentUser = getCurrentUser(rq);
		FormsService fs = ApplicationContainer.getFormsService(rq, rs);

		// "true".equals yields false for a missing (null) parameter and for spellings such as
		// TRUE, so only the exact value true turns override on.
		boolean override = "true".equals(getMediaParameter(mediaContentType,
				"override"));

		// If ownerId names an application the user can find, the scheme is uploaded into it;
		// otherwise it is uploaded without one.
		Application app = fs.findApplication(currentUser, ownerId);
		if (app != null) {
			return fs.uploadColorScheme(currentUser, app, mediaStream, override);
		}
		return fs.uploadColorScheme(currentUser, mediaStream, override);
	}

}
