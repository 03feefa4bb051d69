/*
 * Serves and changes the thumbnail image of a form type or flow type that earlier handling has
 * stored as a request attribute, with the form type checked first. GET either renders an edit page
 * listing the PNG images in the servlet context's thumbnails directory, or writes the thumbnail
 * itself. For that it tries a stored asset named "thumbnail", then a chosen listed image, then a
 * generic image picked by node kind or by words in the path. POST with edit=true either stores an
 * uploaded file as the "thumbnail" asset or records a listed image in its place. Each change runs
 * in a persister transaction and redirects back to the edit page, carrying any translated error
 * and the backlink.
 */
package com.obvefen.forms;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.galranex.forms.core.Asset;
import com.galranex.forms.core.BaseNode;
import com.galranex.forms.core.CoreFactory;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.ThumbnailedType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.TextFragmentValue;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers one GET and one POST handler in the constructor; the image forwarders are per-instance
 * fields built when the resource is created.
 */
public class ThumbnailResource extends Resource {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThumbnailResource.class.getName());
    /**
     * Forwards to the XSL stylesheet that renders the thumbnail edit page.
     */
    private final Redirector thumbnails_page = new Redirector("/WEB-INF/xsl/app/thumbnails/thumbnails.xsl").forward();
    /**
     * Prefixes a slash to the container's CSS path so the result works both as a servlet-context
     * resource path and as a forward target.
     */
    private static final String getCssPath() {
        return "/" + ApplicationContainer.getCssPath();
    }
    /**
     * Generic images are forwarded to rather than redirected to, so the browser receives the image
     * bytes under the thumbnail URL itself.
     */
    private final Redirector thumbnail_form = new Redirector(getCssPath() + "/images/thumbnails/Generic-web-form.png").forward();
    private final Redirector thumbnail_flow = new Redirector(getCssPath() + "/images/thumbnails/a-work-flow.png").forward();
    private final Redirector thumbnail_task = new Redirector(getCssPath() + "/images/thumbnails/a-task-list.png").forward();
    private final Redirector thumbnail_shared = new Redirector(getCssPath() + "/images/thumbnails/shared.png").forward();
    private final Redirector thumbnail_myaccount = new Redirector(getCssPath() + "/images/thumbnails/user-info-icon.png").forward();
    private final Redirector thumbnail_home = new Redirector(getCssPath() + "/images/thumbnails/home.png").forward();

    /**
     * Accepts a value only if it ends in ".png" and appears verbatim in the resource listing of
     * the thumbnails directory. The listing holds full context paths such as getCssPath() +
     * "/images/thumbnails/home.png", so a bare file name never matches. A null listing also yields
     * false.
     */
    private boolean isDefaultThumbnail(String thumbnail) {
        if (thumbnail == null || !thumbnail.endsWith(".png"))
            return false;
        Set<String> paths = getContainer().getServletContext().getResourcePaths(getCssPath() + "/images/thumbnails");
        return paths != null && paths.contains(thumbnail);
    }

    /**
     * When download is true, GET always writes an image and never shows the edit page, even with
     * edit=true.
     */
    public ThumbnailResource(final boolean download) {
        handle("GET", new Handler() {

            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                ThumbnailedType ft = null;
                // The form type attribute wins when both are present; either node is cast to
                // ThumbnailedType, so both kinds must implement it.
                BaseNode bn = (BaseNode) request.getAttribute(FormType.class.getName());
                if (bn != null)
                    ft = (ThumbnailedType) bn;
                else {
                    bn = (BaseNode) request.getAttribute(FlowType.class.getName());
                    ft = (ThumbnailedType) bn;
                }
                Asset asset = null;
                // With neither attribute set the loop runs over an empty list, asset stays null,
                // and the later branches fall back to path-based images.
                for (Asset ast : (bn != null) ? bn.getAssets() : Collections.<Asset> emptyList()) {
                    if ("thumbnail".equals(ast.getName())) {
                        asset = ast;
                        break;
                    }
                }
                final String edit = request.getParameter("edit");
                // For the edit page, an uploaded asset is reported as a flag, while a recorded
                // listed image is passed by path so the page can mark it.
                if (!download && "true".equals(edit)) {
                    if (asset != null)
                        request.setAttribute("asset", true);
                    else if (ft != null && ft.getThumbnail() != null && ft.getThumbnail().length() > 0)
                        request.setAttribute("thumbnail", ft.getThumbnail());
                    // Only .png entries are offered; they are wrapped as Saxon text values inside
                    // a ListIterator so the XSL page can iterate over them.
                    Set<String> paths = getContainer().getServletContext().getResourcePaths(getCssPath() + "/images/thumbnails");
                    final List<TextFragmentValue> defaultThumbnails = new ArrayList<TextFragmentValue>();
                    for (String s : paths) {
                        if (s.endsWith(".png"))
                            defaultThumbnails.add(new TextFragmentValue(s, null));
                    }
                    request.setAttribute("obvefen.default.thumbnails", new ListIterator(defaultThumbnails));
                    thumbnails_page.handle(path, request, response);
                } else {
                    // A stored asset is streamed straight into the response output stream; if the
                    // persister reports it missing, a warning is logged and the status becomes
                    // 404.
                    if (asset != null) {
                        boolean loaded = false;
                        if (ft instanceof FormType)
                            loaded = PersisterManager.getPersister().loadAsset((Application) request.getAttribute(Application.class.getName()),
                                    (FormType) ft, asset.getName(), response.getOutputStream());
                        else if (ft instanceof FlowType)
                            loaded = PersisterManager.getPersister().loadAsset((Application) request.getAttribute(Application.class.getName()),
                                    (FlowType) ft, asset.getName(), response.getOutputStream());
                        if (!loaded) {
                            LOGGER.warn("Asset " + asset + " was not found!");
                            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        }
                    } else if (ft != null && ft.getThumbnail() != null && ft.getThumbnail().length() > 0 && isDefaultThumbnail(ft.getThumbnail()))
                        new Redirector(ft.getThumbnail()).forward().handle(path, request, response);
                    else if (ft instanceof FormType)
                        thumbnail_form.handle(path, request, response);
                    else if (ft instanceof FlowType)
                        thumbnail_flow.handle(path, request, response);
                    else if (request.getPathInfo().contains("tasks"))
                        thumbnail_task.handle(path, request, response);
                    else if (request.getPathInfo().contains("shared"))
                        thumbnail_shared.handle(path, request, response);
                	else if (request.getPathInfo().contains("home"))
                        thumbnail_home.handle(path, request, response);
                    else
                        thumbnail_myaccount.handle(path, request, response);
                }
            }
        });
        handle("POST", new Handler() {

            @Override
            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response)
                    throws ServletException, IOException {
                // Stays null on success, so the redirect then carries no message-error parameter.
                String messageError = null;
                final String edit = request.getParameter("edit");
                final String locale = request.getParameter("locale");
                // POST requests without edit=true reach no branch and are sent no redirect.
                if ("true".equals(edit)) {
                    // A multipart body means an upload; any other body is treated as a choice
                    // among the listed images.
                    if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
                        final Application application = (Application) request.getAttribute(Application.class.getName());
                        InputStream iStream = null;
                        List<FileItem> fileItems = Utilities.parseRequest(request, LOGGER);
                        // If several img-file fields arrive, the earlier stream is closed and the
                        // last one wins.
                        for (FileItem item : fileItems) {
                            if ("img-file".equals(item.getFieldName())) {
                                if (iStream != null)
                                    iStream.close();
                                iStream = item.getInputStream();
                            } else if ("action".equals(item.getFieldName()) && "Cancel".equals(item.getString())) {
                                // Cancel stops before anything is stored and returns to the form
                                // type or flow type page, depending on which attribute is present.
                                if (iStream != null)
                                    iStream.close();
                                final BaseNode bn = (BaseNode) request.getAttribute(FormType.class.getName());
                                if (bn != null)
                                    response.sendRedirect("../../formtype");
                                else
                                    response.sendRedirect("../../flowtype");
                                return;
                            }
                        }
                        final BaseNode ft = getFormOrFlowType(request);
                        final InputStream is = iStream;
                        // A missing file, or a stream whose available() is zero, counts as no
                        // upload and produces translated message 91032.
                        if (is == null || is.available() <= 0)
                            messageError = ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(91032));
                        else {
                            try {
                                // Inside one transaction the file data is written first, then the
                                // node's asset list is updated, then the application is saved. Any
                                // exception becomes message 91033 followed by the exception's
                                // message.
                                PersisterManager.getPersister().doInTransaction(new Callable<Object>() {

                                    @Override
                                    public Object call() throws Exception {
                                        // The new asset is always named "thumbnail", and the loop
                                        // below removes any older one, so a node keeps at most one
                                        // asset by that name.
                                        Asset asset = CoreFactory.eINSTANCE.createAsset();
                                        asset.setName("thumbnail");
                                        if (ft instanceof FormType)
                                            PersisterManager.getPersister().onNewAsset(application, (FormType) ft, asset.getName(), is);
                                        else if (ft instanceof FlowType)
                                            PersisterManager.getPersister().onNewAsset(application, (FlowType) ft, asset.getName(), is);
                                        Asset old = null;
                                        for (Asset ast : ft.getAssets()) {
                                            if ("thumbnail".equals(ast.getName())) {
                                                old = ast;
                                                break;
                                            }
                                        }
                                        if (old != null)
                                            ft.getAssets().remove(old);
                                        ft.getAssets().add(asset);
                                        PersisterManager.getPersister().save(application);
                                        return null;
                                    }
                                });
                            } catch (Exception e) {
                                messageError = ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(91033) + e.getLocalizedMessage());
                            }
                        }
                        // The upload stream is closed after the transaction whether it succeeded
                        // or failed.
                        if (is != null)
                            is.close();
                        String ftype = (ft instanceof FormType) ? "formtype" : "flowtype";
                        // The error text is URL-encoded as UTF-8, so "No file" becomes
                        // "&message-error=No+file". The backlink is appended exactly as received,
                        // so it must already be encoded.
                        String mParam = (messageError != null && messageError.length() > 0) ? ("&message-error=" + URLEncoder.encode(messageError, "utf-8"))
                                : "";
                        String encodedBackLink = request.getParameter("backlink");
                        if (encodedBackLink != null && encodedBackLink.length() > 0)
                            mParam += "&backlink=" + encodedBackLink;
                        // The relative redirect, for example
                        // ../../formtype/<id>/thumbnail?edit=true, reopens the edit page for the
                        // same node.
                        response.sendRedirect("../../" + ftype + "/" + ft.getId() + "/thumbnail?edit=true" + mParam);
                    } else {
                        // A non-multipart POST selects one of the listed images by its full
                        // resource path.
                        final String thumbnail = request.getParameter("thumbnail");
                        final BaseNode formType = (BaseNode) request.getAttribute(FormType.class.getName());
                        final BaseNode bn = (formType == null) ? (BaseNode) request.getAttribute(FlowType.class.getName()) : formType;
                        final ThumbnailedType ft = (ThumbnailedType) bn;
                        // An empty or unlisted choice changes nothing, and the redirect below then
                        // carries no error.
                        if (thumbnail != null && thumbnail.length() > 0 && isDefaultThumbnail(thumbnail)) {
                            try {
                                PersisterManager.getPersister().doInTransaction(new Callable<Object>() {

                                    @Override
                                    public Object call() throws Exception {
                                        // The uploaded asset is removed because GET serves an
                                        // asset before a recorded image; keeping it would hide the
                                        // chosen image.
                                        Asset old = null;
                                        for (Asset ast : bn.getAssets()) {
                                            if ("thumbnail".equals(ast.getName())) {
                                                old = ast;
                                                break;
                                            }
                                        }
                                        if (old != null)
                                            bn.getAssets().remove(old);
                                        // Only the path string is recorded; GET checks it against
                                        // the listing again each time it is served.
                                        ft.setThumbnail(thumbnail);
                                        PersisterManager.getPersister().save((Application) request.getAttribute(Application.class.getName()));
                                        return null;
                                    }
                                });
                            } catch (Exception e) {
                                messageError = ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(91033) + e.getLocalizedMessage());
                            }
                        }
                        // Built the same way as in the upload branch; a node that is not a form
                        // type is addressed as a flow type.
                        String ftype = (ft instanceof FormType) ? "formtype" : "flowtype";
                        String mParam = (messageError != null && messageError.length() > 0) ? ("&message-error=" + URLEncoder.encode(messageError, "utf-8"))
                                : "";
                        String encodedBackLink = request.getParameter("backlink");
                        if (encodedBackLink != null && encodedBackLink.length() > 0)
                            mParam += "&backlink=" + encodedBackLink;
                        response.sendRedirect("../../" + ftype + "/" + bn.getId() + "/thumbnail?edit=true" + mParam);
                    }
                }
            }

            // Applies the same precedence as GET: the form type attribute is used first, and the
            // flow type attribute only when it is absent.
            private BaseNode getFormOrFlowType(HttpServletRequest request) {
                BaseNode ft = (BaseNode) request.getAttribute(FormType.class.getName());
                if (ft == null)
                    ft = (BaseNode) request.getAttribute(FlowType.class.getName());
                return ft;
            }
        });
    }

}
