/*
 * Serves a subject's stored signature image on GET: reads the id from the "subject.id" attribute,
 * looks the subject up through the tenant's security manager and writes the raw bytes with the
 * stored content type.
 */
package com.obvefen.security;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SignatureResource extends Resource {
    public SignatureResource() {
        handle("GET", new Handler() {
            public void handle(String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
                String subjectId = (String) request.getAttribute("subject.id");
                // No id gives a 404 through sendError, with a message attribute.
                if (subjectId == null || subjectId.length() == 0) {
                    request.setAttribute("message", "Internal error: no subject id specified.");
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                Tenant tenant = Utilities.getRequestTenant(request);
                SubjectInfo si = SecurityManagerFactory.getSecurityManager(tenant).getSubjectInfo(tenant.getId(), subjectId);
                // A subject with no signature content type gets a bare 404 status with no body,
                // even if signature bytes exist.
                if (si.getSignatureContentType() != null && si.getSignatureContentType().length() > 0) {
                    response.setContentType(si.getSignatureContentType());
                    response.getOutputStream().write(si.getSignature());
                } else {
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        });
    }
}
