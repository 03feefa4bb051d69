/*
 * Serves an Atom feed of locales and accepts plain-text language uploads for either a form type or
 * a flow type named by the owner id. postMedia reads the target locale from the media content type
 * and looks for a form type first, then a flow type. It uploads the strings through the matching
 * service, then clears the cached output and resource bundles so the new strings take effect. The
 * upload runs in a persister transaction that this method finishes only when it began it.
 * Single-entry lookups go to an inner LocaleEntryResource that shares this feed's forms service.
 */
package com.galranex.forms.api;

import com.obvefen.flows.service.FlowService;
import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.core.Locale;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.locale.FlowTypeLocaleResolver;
import com.galranex.forms.locale.FormTypeLocaleResolver;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

public class LocaleFeedResource extends AtomFeedResource<LocaleEntryResource, Locale> {
	public static final String ACCEPTED_MEDIA = "text/plain";

	public static final String FEED_TEMPLATE = "/WEB-INF/xsl/app/api/localefeed.xsl";

	@Autowired
    private FormsService formsService;

	/**
	 * Joins context path and servlet path with a fixed suffix, so "/ctx" and "/app" give
	 * "/ctx/app/api/forms".
	 */
	public static String getEntryUri(HttpServletRequest req) {
		return MessageFormat.format("{0}{1}/api/forms", req.getContextPath(), req.getServletPath());
	}

	/**
	 * Overrides getFormsService so that entry lookups made through findEntry use the same service
	 * as the feed.
	 */
	private LocaleEntryResource entryResource = new LocaleEntryResource() {
		@Override
		protected FormsService getFormsService() {
			return LocaleFeedResource.this.getFormsService();
		}
	};

	public LocaleFeedResource() {
		super(null, FEED_TEMPLATE, LocaleEntryResource.ENTRY_TEMPLATE);
	}

	@Override
	protected boolean acceptMediaType(String contentType) {
        // Prefix match, so "text/plain; charset=utf-8" is accepted and a null content type is
        // rejected.
        return contentType != null && contentType.startsWith(ACCEPTED_MEDIA);
	}

	@Override
	protected Locale postMedia(String path, HttpServletRequest rq, HttpServletResponse rs, String ownerId,
	                           InputStream entryStream, String mediaContentType, InputStream mediaStream)
		throws ServletException, IOException
	{
		// The locale comes from a parameter of the media content type. A missing or empty value is
		// refused, so an upload never targets the default strings.
		String locale = getMediaParameter(mediaContentType, "locale");
		if (locale == null || locale.length() == 0) {
		    throw new IllegalStateException("You must specify a locale to upload. Changes to the default strings are not allowed.");
		}
        // The returned flag decides ownership. Only when it is true does this method commit or
        // roll back, either below or in the finally block.
        boolean master = PersisterManager.getPersister().beginTransaction();
        boolean success = false;
        try {
            // A temp-file path for "/" serves as the cache root that the clear calls below work
            // from.
            String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();
            FormsService fs = ApplicationContainer.getFormsService(rq, rs);
            User currentUser = getCurrentUser(rq);
            // Form types are checked first, so an id that matches a form type never reaches the
            // flow type lookup.
            FormType ft = fs.findFormType(currentUser, ownerId);
            if (ft != null) {
                // The application is looked up from the part of the owner id that
                // FormsService.rest returns.
                Application a = fs.findApplication(currentUser, FormsService.rest(ownerId));
                formsService.uploadLanguage(a, ft, locale, mediaStream, false);		
                CacheUtil.clearFormCache(cachePath, a.getOwner(), a, ft);
                FormTypeLocaleResolver.clearResourceBundleCache(a.getOwner(), a, ft);
                // Set just before the return so that the finally block commits instead of rolling
                // back.
                success = true;
                return FormsService.makeLocale(ownerId, locale);
            }
            FlowType flt = fs.findFlowType(currentUser, ownerId);
            if (flt != null) {
                Application a = fs.findApplication(currentUser, FormsService.rest(ownerId));
                FlowService.uploadLanguage(a, flt, locale, mediaStream, false);
                CacheUtil.clearFlowCache(cachePath, a.getOwner(), a, flt);
                FlowTypeLocaleResolver.clearResourceBundleCache(a.getOwner(), a, flt);
                success = true;
                return FormsService.makeLocale(ownerId, locale);
            }
            // No form or flow type matched. The transaction is rolled back here and master is
            // cleared so the finally block does not roll back a second time, and the caller gets
            // null.
            if (master){
                PersisterManager.getPersister().rollbackTransaction();
                master = false;
            }
            return null;
        } finally {
            // If any step above throws, success stays false and an owned transaction is rolled
            // back.
            if (master){
                if (success) {
                    PersisterManager.getPersister().commitTransaction();
                } else {
                    PersisterManager.getPersister().rollbackTransaction();
                }
            }
        }
	}

	@Override
	protected Locale findEntry(String id, HttpServletRequest req, HttpServletResponse resp, Object ctx)
		throws ServletException
	{
		return entryResource.findEntry(id, req, resp, ctx);
	}

	@Override
	protected Collection<Locale> getEntries(HttpServletRequest req, HttpServletResponse resp, AtomQuery query)
		throws ServletException
	{
		List<Locale> result = new ArrayList<Locale>();
		// The owner comes from the "ownerId" request parameter. Null locales returned by the
		// service are dropped from the feed.
		for (Locale l : ApplicationContainer.getFormsService(req, resp).findLocales(getCurrentUser(req), req.getParameter("ownerId"))) {
			if (l != null) {
				result.add(l);
			}
		}
		return result;
	}
}
