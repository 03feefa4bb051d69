/*
 * Handles one theme. GET either forwards the owner to the edit page or redirects to a zip
 * download. POST applies an edited name, description, enabled flag and, optionally, a new theme
 * file. DELETE removes the theme from its application or user. The theme, user and application are
 * read from request attributes, and an application on the request takes priority over the user as
 * the theme's container. Edits mark the theme dirty, which triggers cache clearing and, for
 * applications, a save. The static getThemeBaseUrl builds the URL for a theme's static files and
 * embeds its update time, so a new upload yields a new URL.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Base32Util;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.util.CacheUtil;
import com.galranex.util.SystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ThemeResource (/theme/{theme.id})
 * 
 * GET - The 'edit' parameter is tested. If 'true', forwards to the template page else downloads a
 * zip file of the theme.
 * POST - Updates a theme (changing name, desc, enabled and file).
 * DELETE - Removes the theme from its application or user.
 */
public class ThemeResource extends Resource {
	private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.ThemeResource");
	/**
	 * Placeholders are {0} context path, {1} servlet path, {2} owner UUID, {3} theme id, {4}
	 * tenant id, {5} update timestamp and {6} revision suffix; for example "/ctx", "/app", "U",
	 * "T", "t1", "123" and "-r5" give "/ctx/app/tn/t1/u/U/theme-r5/T/123".
	 */
	public static final String THEME_BASE_URL_TEMPLATE = "{0}{1}/tn/{4}/u/{2}/theme{6}/{3}/{5}";
    /**
     * Same layout for application themes, with the application inserted: {2} tenant id, {3}
     * application owner UUID, {4} application id, {5} theme id, {6} timestamp and {7} revision
     * suffix, giving for example "/ctx/app/tn/t1/u/U/app/A/theme-r5/T/123".
     */
    public static final String APP_THEME_BASE_URL_TEMPLATE = "{0}{1}/tn/{2}/u/{3}/app/{4}/theme{7}/{5}/{6}";

    /**
     * Get the url for the current theme (static content) based on the container.
     *
     * @param rq the servlet request.
     * @param theme to find the baseUrl for.
     * @return the theme url.
     */
    public static String getThemeBaseUrl(HttpServletRequest rq, Theme theme) {
        if(theme == null)
            return null;
        final User user = (User)rq.getAttribute("com.galranex.forms.user.User");
        // The timestamp is kept as a string so MessageFormat inserts it verbatim; a raw long would
        // be formatted with locale grouping separators. A theme never updated gets "0".
        String timestamp = "0";
        if(theme.getUpdated() != null) {
            timestamp = "" + theme.getUpdated().getTime();
        }
        String servletPath = rq.getServletPath();
        // On a public URL the servlet path gains a /public segment, so the generated theme URL
        // stays under the public path.
        if(ApplicationContainer.isPublicUrl(rq))
            servletPath = servletPath + "/public";
        try {
            String rev = ApplicationContainer.getObvefenRevision();
            if(SystemUtil.isDevelopment())
                rev = "";
            // A non-empty revision becomes a "-rev" suffix on the theme segment; in development
            // mode it is cleared first, so no suffix is added.
            rev = (rev != null && rev.length() > 0) ? "-" + rev : "";
            if(theme.getOwner() != null) {
                // In development mode, a theme owned by the tenant-less "obvefen" or "admin" user
                // is addressed through the global user's UUID with "d" in the tenant position,
                // because such an owner has no tenant id to insert.
                if(SystemUtil.isDevelopment() && (
                        ("obvefen".equals(theme.getOwner().getId()) || "admin".equals(theme.getOwner().getId())) &&
                  theme.getOwner().getTenant() == null)) {
                    return MessageFormat.format(THEME_BASE_URL_TEMPLATE,  rq.getContextPath(), servletPath,
                            ApplicationContainer.getGlobalUser().getUuid(), theme.getId(), "d", timestamp, rev );
                }
                // Any exception thrown while building the URL, for example by an owner without a
                // tenant, is logged below and null is returned.
                return MessageFormat.format(THEME_BASE_URL_TEMPLATE,  rq.getContextPath(), servletPath,
                        theme.getOwner().getUuid(), theme.getId(), theme.getOwner().getTenant().getId(), timestamp, rev);
            }
            else if(theme.eContainer() != null && (theme.eContainer() instanceof Application)) {
                Application app = (Application)theme.eContainer();
                if(app != null) {
                    User appOwner = app.getOwner();
                    return MessageFormat.format(APP_THEME_BASE_URL_TEMPLATE,  rq.getContextPath(), servletPath,
                      appOwner.getTenant().getId(), appOwner.getUuid(), app.getId(), theme.getId(), timestamp, rev);
                }
            }
    		LOGGER.warn("Could not generate current theme url. No containing user or application");
        } catch(Exception e) {
            LOGGER.warn("Error generating current theme url", e);
        }
        return null;
    }

    public ThemeResource(final String templateUrl, final String themeId) {
        this.handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
            	final String edit = request.getParameter("edit");
                // A theme with no owner passes this check; an owned theme requires the current
                // user to be the same as its owner, otherwise the not-allowed response is produced
                // with the message below.
                if ("true".equals(edit)) {
                    final Theme theme = (Theme)request.getAttribute("com.galranex.forms.user.Theme");
                    final User currentUser = (User) request.getAttribute("currentUser");
                    final User user = (User) request.getAttribute("com.galranex.forms.user.User");
                    if (theme.getOwner() == null || AuthUtil.isSame(currentUser, theme.getOwner())) {
                        (new Redirector(templateUrl)).forward().handle(path, request, response);
                    } else {
                        PublicGuardFilter.handleNotAllowed(path, request, response, 
                        		currentUser, user, "This theme is private. You must login as the owner to edit it.");
                    }
                } else {
                    // Without edit=true the browser is redirected, relative to the current URL, to
                    // the theme's zip; theme id T and name N give "T/file/<N, encoded when
                    // encodeIfNeeded decides>_theme.zip".
                    final Theme theme = (Theme)request.getAttribute("com.galranex.forms.user.Theme");
                    (response).sendRedirect(theme.getId() + "/file/" + Base32Util.encodeIfNeeded(theme.getName()) + "_theme.zip");
                }
            }
        });

        this.handle("POST", new TransactedResourceHandler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
            	final String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    final String contentType = request.getContentType();

                    if (contentType.startsWith("multipart/form-data")) {
                        final List<FileItem> fileItems;
                        InputStream is = null;
                        String name = null;
                        String action;
                        String desc = null;
                        // The enabled checkbox sends a part only when ticked, so enabled stays
                        // false unless a theme-enabled part is present, whatever its value.
                        boolean enabled = false;
                        fileItems = Utilities.parseRequest(request, LOGGER);
                        for (final FileItem item : fileItems) {
                            if ("theme-file".equals(item.getFieldName())) {
                                is = item.getInputStream();
                            }
                            else if ("theme-name".equals(item.getFieldName())) {
                                name = item.getString("utf-8");
                            } else if ("theme-desc".equals(item.getFieldName())) {
                                desc = item.getString("utf-8");
                            } else if ("theme-enabled".equals(item.getFieldName())) {
                                enabled = true;
                            } else if ("action".equals(item.getFieldName())) {
                                action = item.getString("utf-8");
                                // Parts are processed in order; a non-Update action redirects to
                                // the list at once, before anything is applied to the theme.
                                if (!"Update".equals(action)) {
                                    response.sendRedirect("../theme");
                                    return;
                                }
                            }
                        }
                        // Saving and cache clearing below happen only when some field or the file
                        // actually changed.
                        boolean isDirty = false;
                        final Theme theme = (Theme)request.getAttribute("com.galranex.forms.user.Theme");
                        final String oldName = theme.getName();
                        if(!oldName.equals(name)) {
                            theme.setName(name);
                            isDirty = true;
                        }
                        final String oldDesc = theme.getDescription();
                        // The comparison is null-safe: a null description is replaced only by a
                        // non-null one, and a non-null one is replaced whenever it differs,
                        // including by null.
                        if(oldDesc == null ? desc != null : !oldDesc.equals(desc)) {
                            theme.setDescription(desc);
                            isDirty = true;
                        }
                        if(theme.isEnabled()!=enabled) {
                            theme.setEnabled(enabled);
                            isDirty = true;
                        }
                        final User user = (User) request.getAttribute("com.galranex.forms.user.User");
                        final Application app = (Application) request.getAttribute("com.galranex.forms.user.Application");

                        // A new file counts only if its stream reports available bytes. Setting
                        // the updated date changes the timestamp segment from getThemeBaseUrl, so
                        // the theme's base URL changes once the new file is stored.
                        if ((is != null) && (is.available()> 0)) {
                            theme.setUpdated(new Date());
                            isDirty = true;
                            if (app != null) {
                                PersisterManager.getPersister().saveTheme(app, theme, is);
                            } else {
                                PersisterManager.getPersister().saveTheme(user, theme, is);
                            }
                        }
                        if (isDirty) {
                            // After a change, the cached forms and flows of the application (under
                            // its owner) or of the user are cleared beneath the temp cache root.
                            final String cacheRoot = CacheUtil.getTempFile("/").getAbsolutePath();
                            if (app != null) {
                            	// In the application branch the application object is saved before
                            	// clearing caches; the user branch makes no save call here.
                            	PersisterManager.getPersister().save(app);                            	
                            	CacheUtil.clearFormCache(cacheRoot, app.getOwner(), app);
                            	CacheUtil.clearFlowCache(cacheRoot, app.getOwner(), app);
                            }
                            else {
                            	CacheUtil.clearFormCache(cacheRoot, user);
                            	CacheUtil.clearFlowCache(cacheRoot, user);
                            }
                        }
                        response.sendRedirect("../theme");
                    }
                    else {// not a multipart request: back to the theme listing
                        response.sendRedirect("../theme");
                    }
                } else {
                    throw new ServletException("panic: .../theme/{theme.id} POST requires edit=true. We should not get here.");
                }
            }
        });

        this.handle("DELETE", new TransactedResourceHandler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
            	final String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    final User user = (User) request.getAttribute("com.galranex.forms.user.User");
                    final Application app = (Application) request.getAttribute("com.galranex.forms.user.Application");

                    final Theme theme = (Theme) request.getAttribute("com.galranex.forms.user.Theme");
                    // For an application theme, a false result from the persister leaves the
                    // in-memory list unchanged and still redirects; for a user theme it raises a
                    // ServletException instead.
                    if (app != null) {
                        if (PersisterManager.getPersister().removeTheme(app, theme)) {
                            // The in-memory list is changed only after the persister reports
                            // success, keeping it in step with storage.
                            app.getThemes().remove(theme);
                        }
                    } else {
                        if (!PersisterManager.getPersister().removeTheme(user, theme)) {
                            throw new ServletException("Could not remove theme: " + theme.getName());
                        }
                        else
                            user.getThemes().remove(theme);
                    }
                    response.sendRedirect("../theme");
                } else {
                    throw new ServletException("panic: .../theme/{theme.id} DELETE requires edit=true. We should not get here.");
                }
            }
        });
    }
}
