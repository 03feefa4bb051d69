/*
 * Lets a caller with the obvefen.TenantAdmin role view, upload or delete a stored signature for a
 * user, and only when the request has edit=true. GET hands such requests to the Redirector page
 * given at construction, and every other GET gets a 404. POST parses a multipart body and either
 * deletes the signature or stores the uploaded bytes with their content type through UserDBUtil.
 * It then redirects back to the user list with a message naming the user. The user being changed
 * comes from a request attribute, not from the signed-in caller.
 */
package com.obvefen.security;

import com.obvefen.forms.database.UserDBUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadSignatureResource extends Resource {
    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.security.UploadSignatureResource");

    public UploadSignatureResource(final Redirector uploadSignaturePage) {
        handle("GET", new Handler() {
            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response)
                    throws ServletException, IOException {
                final String edit = request.getParameter("edit");
                // Only the edit flag and the role are checked; the device type is not.
                final Subject currentSubject = AuthUtil.getCurrentSubject(request);  // device is not checked
                // => access from desktops is allowed also
                if ("true".equals(edit) && currentSubject.hasRole("obvefen.TenantAdmin"))
                    uploadSignaturePage.handle(path, request, response);
                else
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        });
        handle("POST", new Handler() {
            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response)
                    throws ServletException, IOException {
                final String edit = request.getParameter("edit");
                final Subject currentSubject = AuthUtil.getCurrentSubject(request);  // device is not checked
                // => access from desktops is allowed also
                if ("true".equals(edit) && currentSubject.hasRole("obvefen.TenantAdmin")) {
                    if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {

                        // The target user comes from the "com.obvefen.security.Subject" request
                        // attribute, separate from the caller whose role was checked, so an admin
                        // can change another user's signature.
                        Subject userSubject = (Subject) request.getAttribute("com.obvefen.security.Subject");

                        FileItem signatureItem = null;
                        String contentType = null;
                        boolean deleteSignature = false;

                        // Every part is scanned. If several parts are named "signature-file", the
                        // last one is used.
                        List<FileItem> fileItems = Utilities.parseRequest(request, LOGGER);
                        for (FileItem item : fileItems) {
                            if ("signature-file".equals(item.getFieldName())) {
                                signatureItem = item;
                                contentType = item.getContentType();
                            } else if ("signature-delete".equals(item.getFieldName())) {
                                deleteSignature = true;
                            } else if ("action".equals(item.getFieldName())) {
                                // Any action value other than "Upload/Delete" ends the request
                                // with a "not modified" redirect, even if a file was sent. Parts
                                // after the action field are then never examined.
                                String action = item.getString("utf-8");
                                if (!"Upload/Delete".equals(action)) {
                                    response.sendRedirect("../../user?letter=a&message=Signature not modified for " + userSubject.getId());
                                    return;
                                }
                            }
                        }

                        // Delete takes precedence: when both a delete flag and a file are present,
                        // only the deletion happens.
                        if (deleteSignature) {
                            UserDBUtil.deleteUserSignature(userSubject.getTenantId(), userSubject.getId());
                            response.sendRedirect("../../user?letter=a&message=Successfully deleted signature for " +
                                    userSubject.getId());
                            return;
                        }

                        // Upload needs both a file part and its reported content type. The whole
                        // file is copied into memory and then stored together with that content
                        // type.
                        if (signatureItem != null && contentType != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            try (InputStream is = signatureItem.getInputStream()) {
                                FileUtil.copy(is, baos);
                            }
                            UserDBUtil.updateUserSignature(userSubject.getTenantId(), userSubject.getId(), baos.toByteArray(), contentType);
                            response.sendRedirect("../../user?letter=a&message=Successfully added signature for " +
                                    userSubject.getId());
                            return;
                        }

                        // Reached when there is no delete flag and no usable file part.
                        response.sendRedirect("../../user?letter=a&message-error=Could not add signature for " +
                                userSubject.getId());
                    }
                } else
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        });
    }
}
