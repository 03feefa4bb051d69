/*
 * Serves the theme collection. GET forwards to the upload page or to the list page, depending on
 * the edit parameter. POST accepts a multipart upload of a new theme. The POST handler walks the
 * parsed form parts once, keeping the last file stream, name and description, and stops early when
 * the action part is anything other than "Upload". It then hands the user and application already
 * on the request, with the stream, to the persister's uploader. Finally it redirects to the list,
 * or back to the upload form when no file content arrived.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.Uploader;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ThemeFactoryResource (/theme).
*/
public class ThemeFactoryResource extends Resource {
    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.ThemeFactoryResource");

    /**
     * Delegates functionality based on the 'edit' paramter.
     * If the 'edit' parameter is 'true' then this delegates to the upload
     * page, otherwise to the overview list of themes.
     * @param listUrl
     * @param uploadUrl
     */
    public ThemeFactoryResource(final String listUrl, final String uploadUrl) {
        // show all theme
        this.handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
            	// Only the exact lowercase string "true" selects the upload page; a missing
            	// parameter, "TRUE" or "1" all fall through to the list.
            	final String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    (new Redirector(uploadUrl)).forward().handle(path, request, response);
                } else {
                    (new Redirector(listUrl)).forward().handle(path, request, response);
                }
            }
        });

        // Add a theme
        this.handle("POST", new Handler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
            	final String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    final String contentType = request.getContentType();

                    // Only multipart bodies are read here, because the file and the text fields
                    // arrive as separate parts.
                    if (contentType.startsWith("multipart/form-data")) {
                        final List<FileItem> fileItems;
                        InputStream is = null;
                        String name = null;
                        String fileName = null;
                        String desc = null;
                        String action;
                        fileItems = Utilities.parseRequest(request, LOGGER);
                        for (final FileItem item : fileItems) {
                            if ("theme-file".equals(item.getFieldName())) {
                                // If the form carries more than one theme-file part, the earlier
                                // stream is closed before it is replaced, so only the last file is
                                // uploaded and no earlier stream stays open.
                                if (is != null) {
                                    is.close();
                                }
                                is = item.getInputStream();
                                fileName = item.getName();
                            } else if ("theme-name".equals(item.getFieldName())) {
                                name = item.getString("utf-8");
                            } else if ("theme-desc".equals(item.getFieldName())) {
                                desc = item.getString("utf-8");

                            } else if ("action".equals(item.getFieldName())) {
                                action = item.getString("utf-8");
                                // Parts are handled in submission order, so a non-Upload action
                                // such as "Cancel" ends processing at once and later parts are
                                // never read; the open stream is closed before redirecting to the
                                // list.
                                if (!"Upload".equals(action)) {
                                    if (is != null) {
                                        is.close();
                                    }
                                    response.sendRedirect("theme");
                                    return;
                                }
                            }
                        }
                
                        // Both values come from request attributes set by earlier processing and
                        // are passed as they are to the uploader.
                        final User user = (User) request.getAttribute("com.galranex.forms.user.User");
                        final Application app = (Application) request.getAttribute("com.galranex.forms.user.Application");
                        
                        LOGGER.info("Uploading theme {} ...", fileName);
                        // A missing file part, or one whose stream reports zero available bytes,
                        // sends the user back to the upload form instead of storing an empty
                        // theme.
                        if (is == null || is.available() == 0) {
                            if (is != null) {
                                is.close();
                            }
                            response.sendRedirect("theme?edit=true");
                        } else {
                            try {
                                final Uploader uploader = PersisterManager.getPersister().getUploader();
                                uploader.uploadTheme(user, app, is, name, desc);
                                response.sendRedirect("theme");
                            } finally {
                                if (is != null) {
                                    is.close();
                                }
                            }
                        }
                    }
                } else {
                    // POST is only expected with edit=true; any other value is reported as an
                    // internal error.
                    throw new ServletException("Internal Error: .../theme POST requires edit=true. We should not get here.");
                }
            }
        });
    }
}
