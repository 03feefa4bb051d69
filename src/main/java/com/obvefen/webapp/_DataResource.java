/*
 * Serves a page for a _data properties file. GET either forwards to an XSL view or streams the
 * file as a plain-text attachment, depending on the action fixed at construction, and POST
 * replaces the file from a multipart upload. Download failures and upload results are reported by
 * redirecting to ../_data with a message or message-error parameter. _DataResolver does the actual
 * reading and writing of the file.
 */
package com.obvefen.webapp;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.util._DataResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class _DataResource extends Resource {
    private static final Logger LOGGER = LoggerFactory.getLogger(_DataResource.class.getName());
    private Redirector displayPage = new Redirector("/WEB-INF/xsl/webapp/_data.xsl").forward();

    public enum Actions {
        Display,
        Download
    }

    /**
     * Each instance serves one action: the GET handler switches on the action captured here, while
     * the POST handler is the same for both.
     */
    public _DataResource(final Actions action) {
        handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                switch (action) {
                case Display:
                    displayPage.handle(path, request, response);
                    break;

                case Download:
                    response.setHeader("Content-Type", "text/plain; charset=utf-8");
                    response.setHeader("Content-Disposition", "attachment; filename=" + _DataResolver._DATA_PROPERTIES_FILE_NAME);
                    // A false result from download is treated as a missing file, and the user is
                    // redirected back with an error instead of receiving the attachment.
                    if (!_DataResolver.download(response.getOutputStream())) {
                        response.sendRedirect("../_data?message-error=Properties file not found. You may create a new one and upload it.");
                    }
                    break;
                }
            }
        });
        handle("POST", new Handler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
                    InputStream is = null;
                    List<FileItem> fileItems = Utilities.parseRequest(request, LOGGER);

                    try {
                        // If several props-file parts arrive, each replaces the previous stream,
                        // which is closed first, so only the last one is uploaded. A Cancel action
                        // redirects at once, and the finally block still closes any open stream.
                        for (FileItem item : fileItems) {
                            if ("props-file".equals(item.getFieldName())) {
                                if (is != null) {
                                    is.close();
                                }
                                is = item.getInputStream();
                            } else if ("action".equals(item.getFieldName()) && "Cancel".equals(item.getString("utf-8"))) {
                                response.sendRedirect("../_data?message-error=Properties+were+not+updated.");
                                return;
                            }
                        }

                        // An available() of zero is taken as an empty upload. The check reads
                        // nothing, so upload receives the stream from its start.
                        if ((is != null) && (is.available() != 0)) {
                            _DataResolver.upload(is);
                            response.sendRedirect("../_data?message=Properties+were+successfully+updated.");
                        } else {
                            // We were not able to successfully update properties
                            LOGGER.warn("Default _data properties were not updated. Uploaded file is empty.");
                            response.sendRedirect("../_data?message-error=Properties+were+not+updated. Uploaded file is empty.");
                        }
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                } else {
                    // Without a multipart body, no file is read and the user is sent back with an
                    // error.
                    LOGGER.warn("Default _data properties were not updated. Request does not contain multipart/form-data.");
                    response.sendRedirect("../_data?message-error=Properties+were+not+updated. Request does not contain multipart/form-data.");
                }
            }
        });
    }
}
