/*
 * Finds or deletes one locale by id for the current user. Both operations go to the forms service
 * taken from the request, and the results are rendered through the locale entry stylesheet.
 */
package com.galranex.forms.api;

import com.galranex.forms.core.Locale;
import com.galranex.forms.web.ApplicationContainer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This handles GETs and DELETEs to locales for a "locale entry URI".
 *
 */
public class LocaleEntryResource extends AtomEntryResource<Locale> {

    /**
     * The locale feed also passes this stylesheet as the template for each of its members.
     */
    public static final String ENTRY_TEMPLATE = "/WEB-INF/xsl/app/api/localeentry.xsl";

    public LocaleEntryResource() {
        super(null, ENTRY_TEMPLATE);
    }
    
    @Override
    protected Locale findEntry(String id, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        return ApplicationContainer.getFormsService(req, resp).findLocale(getCurrentUser(req), id);
    }
    
    @Override
    protected Locale deleteEntry(String id, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        return ApplicationContainer.getFormsService(req, resp).deleteLocale(getCurrentUser(req), id);
    }
}
