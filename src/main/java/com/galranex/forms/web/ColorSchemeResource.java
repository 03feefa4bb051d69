/*
 * Serves one color scheme, taken from a request attribute, for viewing, editing and deleting, and
 * builds the versioned URL of its stylesheet. GET with edit=true checks access, then copies the
 * scheme's JSON properties into request attributes before forwarding to the edit template; without
 * edit=true it redirects to the scheme's style file. POST applies a multipart edit form inside a
 * persister transaction and replaces the whole property set. DELETE detaches the scheme from its
 * application or user. Both POST and DELETE clear the cached stylesheet through CacheUtil. GET
 * with edit=true and DELETE share accessAllowed.
 */
package com.galranex.forms.web;

import com.obvefen.security.Subject;
import com.obvefen.security.util.SecuredUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.WrappedException;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Base32Util;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.util.CacheUtil;
import com.galranex.util.SystemUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColorSchemeResource extends Resource {
    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.ColorSchemeResource");
    /**
     * Placeholders: {0} context path, {1} servlet path, {2} owner UUID, {3} scheme id, {4} tenant
     * id, {5} update time in milliseconds, {6} revision suffix.
     */
    public static final String COLOR_SCHEME_BASE_URL_TEMPLATE = "{0}{1}/tn/{4}/u/{2}/colorScheme{6}/{3}/{5}";    
    /**
     * Placeholders: {0} context path, {1} servlet path, {2} tenant id, {3} owner UUID, {4}
     * application id, {5} scheme id, {6} update time, {7} revision suffix.
     */
    public static final String APP_COLOR_SCHEME_BASE_URL_TEMPLATE = "{0}{1}/tn/{2}/u/{3}/app/{4}/colorScheme{7}/{5}/{6}";

    /**
     * Returns null for a null scheme, for a scheme with neither an owner nor a containing
     * application, and when any step throws. Example: context "/ctx", servlet path "/s", tenant
     * "t1", owner UUID "u1", scheme "c1", update time 1000 ms and revision "7" give
     * "/ctx/s/tn/t1/u/u1/colorScheme-7/c1/1000", so the URL changes whenever the update time or
     * the revision changes.
     */
    public static String getColorSchemeBaseUrl(HttpServletRequest rq, ColorScheme colorScheme) {
        if (colorScheme == null) return null;
        User user = (User) rq.getAttribute(User.class.getName());
        String timestamp = "0";
        // The timestamp is kept as a String so MessageFormat inserts the digits verbatim; a long
        // argument would be formatted with grouping separators. A scheme without an update time
        // gets "0".
        if (colorScheme.getUpdated() != null)
            timestamp = "" + colorScheme.getUpdated().getTime();
        String servletPath = rq.getServletPath();
        // URLs for public requests get "/public" after the servlet path.
        if (ApplicationContainer.isPublicUrl(rq))
            servletPath += "/public";
        try {
            String obvefenRevision = ApplicationContainer.getObvefenRevision();
            if (SystemUtil.isDevelopment())
                obvefenRevision = "";
            // A non-empty revision becomes a "-"-prefixed suffix, so "7" gives "-7"; in
            // development, or without a revision, the suffix is empty.
            obvefenRevision = (obvefenRevision == null || obvefenRevision.length() <= 0 ? "" : "-" + obvefenRevision);
            if (colorScheme.getOwner() != null)
                if (SystemUtil.isDevelopment()) {
                    if ("obvefen".equals(colorScheme.getOwner().getId()) || "admin".equals(colorScheme.getOwner().getId()))
                        if (colorScheme.getOwner().getTenant() != null)
                            return MessageFormat.format("{0}{1}/tn/{4}/u/{2}/colorScheme{6}/{3}/{5}", new Object[]{
                                rq.getContextPath(), servletPath, colorScheme.getOwner().getUuid(), colorScheme.getId(), colorScheme.getOwner().getTenant().getId(),
                                timestamp, obvefenRevision
                            });
                        else
                            return MessageFormat.format("{0}{1}/tn/{4}/u/{2}/colorScheme{6}/{3}/{5}", new Object[]{
                                rq.getContextPath(), servletPath, ApplicationContainer.getGlobalUser().getUuid(), colorScheme.getId(), "d", timestamp, obvefenRevision
                            });
                    else
                        return MessageFormat.format("{0}{1}/tn/{4}/u/{2}/colorScheme{6}/{3}/{5}", new Object[]{
                            rq.getContextPath(), servletPath, colorScheme.getOwner().getUuid(), colorScheme.getId(), colorScheme.getOwner().getTenant().getId(),
                            timestamp, obvefenRevision
                        });
                } else {
                    return MessageFormat.format("{0}{1}/tn/{4}/u/{2}/colorScheme{6}/{3}/{5}", new Object[]{
                        rq.getContextPath(), servletPath, colorScheme.getOwner().getUuid(), colorScheme.getId(), colorScheme.getOwner().getTenant().getId(),
                        timestamp, obvefenRevision
                    });
                }
            // This is reached only for ownerless schemes: if the scheme sits in an Application,
            // the application's owner supplies the tenant and UUID for the app template.
            if (colorScheme.eContainer() != null && (colorScheme.eContainer() instanceof Application)) {
                Application app = (Application) colorScheme.eContainer();
                if (app != null) {
                    user = app.getOwner();
                    return MessageFormat.format("{0}{1}/tn/{2}/u/{3}/app/{4}/colorScheme{7}/{5}/{6}", new Object[]{
                        rq.getContextPath(), servletPath, user.getTenant().getId(), user.getUuid(), app.getId(),
                        colorScheme.getId(), timestamp, obvefenRevision
                    });
                }
            }
            LOGGER.warn("Could not generate current color scheme url. No containing user or application");
            return null;
        } catch (Exception e) {
            // Failures are only logged, so callers must handle a null URL.
            LOGGER.warn("Error generating current color scheme url", e);
        }
        return null;
    }

    /**
     * templateUrl is the edit page that GET with edit=true forwards to.
     */
    public ColorSchemeResource(final String templateUrl) {
        handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                String edit = request.getParameter("edit");
                ColorScheme colorScheme = (ColorScheme) request.getAttribute(ColorScheme.class.getName());
                if ("true".equals(edit)) {
                    try {
                        // currentUser is the value compared with the scheme's owner for access;
                        // the User-class attribute is only passed to the not-allowed handler.
                        User currentUser = (User) request.getAttribute("currentUser");
                        User user = (User) request.getAttribute(User.class.getName());
                        Subject subject = AuthUtil.getCurrentSubject(request);
                        Tenant tenant = (Tenant) request.getAttribute(Tenant.class.getName());
                        if (!accessAllowed(colorScheme, currentUser, subject, tenant)) {
                            PublicGuardFilter.handleNotAllowed(path, request, response,
                                    currentUser, user, "This style is private. You must login as the owner to edit it.");
                        } else {
                            // Each non-empty property becomes a request attribute of the same name
                            // for the edit template, e.g. "color-bg" with "#ffffff"; empty keys
                            // and empty values are skipped.
                            JSONObject props = new JSONObject(colorScheme.getPropsJSON());
                            for (Iterator iter = props.keys(); iter.hasNext();) {
                                String key = (String) iter.next();
                                if (key != null && key.length() > 0) {
                                    String value = props.getString(key);
                                    if (value != null && value.length() > 0)
                                        request.setAttribute(key, value);
                                }
                            }

                            request.setAttribute("obvefen.styles.docs.url", ApplicationContainer.STYLES_HELP_DOCS_URL);
                            new Redirector(templateUrl).forward().handle(path, request, response);
                        }
                    } catch (Exception e) {
                        // Any exception here, including those from the JSON parse, the guard and
                        // the forward, becomes a ServletException.
                        throw new ServletException("Internal Error: Got exception: ", e);
                    }
                } else {
                    // The redirect is relative to the current path; for example, id "c1" gives
                    // "c1/file/" followed by the Base32Util-encoded name and ".style".
                    response.sendRedirect(colorScheme.getId() + "/file/" + Base32Util.encodeIfNeeded(colorScheme.getName()) + ".style");
                }
            }
        });
        handle("POST", new TransactedResourceHandler() {
            public void handle(String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
                        // The form is parsed before the transaction; its items are read inside the
                        // Callable.
                        final List fileItems = Utilities.parseRequest(request, LOGGER);
                        final User user = (User) request.getAttribute(User.class.getName());
                        final Application app = (Application) request.getAttribute(Application.class.getName());
                        final ColorScheme colorScheme = (ColorScheme) request.getAttribute(ColorScheme.class.getName());
                        try {
                            PersisterManager.getPersister().doInTransaction(new Callable() {
                                public Object call() throws Exception {
                                    JSONObject props = new JSONObject();
                                    String colorSchemeName = null;
                                    String colorSchemeDescription = null;
                                    // Nothing is applied while scanning, so an action other than
                                    // "Update" discards the whole form wherever its field appears
                                    // among the items.
                                    for (Iterator iter = fileItems.iterator(); iter.hasNext(); ) {
                                        FileItem item = (FileItem) iter.next();
                                        if ("colorScheme-name".equals(item.getFieldName())) {
                                            colorSchemeName = Utilities.toValidQName(item.getString("utf-8"));
                                        } else if ("colorScheme-desc".equals(item.getFieldName())) {
                                            colorSchemeDescription = item.getString("utf-8");
                                        } else if ("action".equals(item.getFieldName())) {
                                            String action = item.getString("utf-8");
                                            if (!"Update".equals(action)) {
                                                // newcs=true marks the first edit after
                                                // ColorSchemeFactoryResource created the scheme;
                                                // cancelling that edit removes the scheme from the
                                                // application, or else from the user, so a cancelled
                                                // creation leaves no scheme behind.
                                                String newcs = request.getParameter("newcs");
                                                if ("true".equals(newcs)) {
                                                    if (app != null) {
                                                        app.getColorSchemes().remove(colorScheme);
                                                    } else if (user != null) {
                                                        user.getColorSchemes().remove(colorScheme);
                                                    }
                                                }
                                                return null;
                                            }
                                        } else {
                                            // Every field not named above is stored as a style
                                            // property under its own field name.
                                            setColorProperty(props, item.getFieldName(), item);
                                        }
                                    }

                                    boolean updated = false;
                                    if (!colorScheme.getName().equals(colorSchemeName)) {
                                        colorScheme.setName(colorSchemeName);
                                        updated = true;
                                    }
                                    // This is a null-safe comparison: a null description counts as
                                    // changed only if a non-null one was submitted.
                                    if (colorScheme.getDescription() == null ? colorSchemeDescription != null : !colorScheme.getDescription().equals(colorSchemeDescription)) {
                                        colorScheme.setDescription(colorSchemeDescription);
                                        updated = true;
                                    }

                                    colorScheme.setPublic(true);
                                    // The property JSON is rebuilt from the submitted fields
                                    // alone, so a key that the form omits or sends empty is
                                    // dropped from the scheme.
                                    colorScheme.setPropsJSON(props.toString());
                                    // The new update time changes the URL that
                                    // getColorSchemeBaseUrl builds. Because updated is forced true
                                    // here, the style cache is cleared on every accepted save, not
                                    // only when the name or description changes.
                                    colorScheme.setUpdated(new Date());
                                    updated = true;

                                    LOGGER.info("Updating colorScheme {} ...", colorSchemeName);
                                    if (updated)
                                        CacheUtil.clearStyleCache(colorScheme);
                                    return null;
                                }
                            });

                            // After a save or a cancel, the client goes back to the list one level
                            // up.
                            response.sendRedirect("../colorScheme");
                        } catch (WrappedException we) {
                            // Both branches rethrow the unwrapped cause inside a ServletException.
                            Throwable t = we.unwrap();
                            if (t instanceof JSONException) {
                                throw new ServletException("Internal Error: Got exception: ", t);
                            }
                            throw new ServletException("Internal Error: Got exception: ", t);
                        }
                    } else {
                        // A POST that is not multipart changes nothing and just returns to the
                        // list.
                        response.sendRedirect("../colorScheme");
                    }
                } else {
                    throw new ServletException("panic: .../colorScheme/{colorScheme.id} POST requires edit=true. We should not get here.");
                }
            }

            // Empty values are not stored, so the key stays absent from the JSON and no request
            // attribute is set for it later.
            private void setColorProperty(JSONObject props, String prop, FileItem item) throws UnsupportedEncodingException, JSONException {
                String p = item.getString("utf-8");
                if (p != null && p.length() > 0) {
                    props.put(prop, p);
                }
            }
        });
        handle("DELETE", new TransactedResourceHandler() {
            public void handle(final String path, final HttpServletRequest request,
                               final HttpServletResponse response) throws ServletException, IOException {

                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    User currentUser = (User) request.getAttribute("currentUser");
                    User user = (User) request.getAttribute(User.class.getName());
                    Application app = (Application) request.getAttribute(Application.class.getName());
                    final ColorScheme colorScheme = (ColorScheme) request.getAttribute(ColorScheme.class.getName());
                    Subject subject = AuthUtil.getCurrentSubject(request);
                    Tenant tenant = (Tenant) request.getAttribute(Tenant.class.getName());
                    // Delete uses the same access rule as GET; a refused delete shows an error
                    // through PublicGuardFilter instead of removing anything.
                    if (!accessAllowed(colorScheme, currentUser, subject, tenant)) {
                        PublicGuardFilter.handleShowErrorWithoutKillingCurrentSubject(path, request, response,
                                "This style is private. You must login as the owner to delete it.");
                    } else {
                        // The cached stylesheet is cleared before the scheme is detached from its
                        // application or user.
                        CacheUtil.clearStyleCache(colorScheme);
                        if (app != null) {
                            app.getColorSchemes().remove(colorScheme);
                        } else if (user != null) {
                            user.getColorSchemes().remove(colorScheme);
                        } else {
                            // With neither an application nor a user in the request, there is no
                            // list to remove the scheme from, so the request fails.
                            throw new ServletException("Could not remove color schemes: " + colorScheme.getName());
                        }
                        response.sendRedirect("../colorScheme");
                    }
                } else {
                    throw new ServletException("panic: .../colorScheme/{colorScheme.id} DELETE requires edit=true. We should not get here.");
                }
            }
        });
    }


    /**
     * Access is allowed when the scheme has no owner, when AuthUtil.isSame matches currentUser
     * with the owner, or when the subject is an admin of the tenant or of the instance.
     */
    private boolean accessAllowed(ColorScheme colorScheme, User currentUser, Subject subject, Tenant tenant) {
        return colorScheme.getOwner() == null || (AuthUtil.isSame(currentUser, colorScheme.getOwner()) || SecuredUtil.isTenantAdmin(subject, tenant) || SecuredUtil.isInstanceAdmin(subject));
    }
}
