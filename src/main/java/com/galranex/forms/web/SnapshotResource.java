/*
 * Produces a downloadable snapshot of a form on GET. The form comes from the "form" request
 * attribute, or else from the form type's default form; the type comes from its request attribute,
 * or else from the form. The format comes from the "format" parameter and defaults to PDF. The
 * resolved form is placed in the "form" attribute while the snapshot is built. The bytes are then
 * written with a MIME type detected from their content and an inline filename taken from the form
 * type. The original attribute value is restored afterwards.
 */
package com.galranex.forms.web;

import com.obvefen.forms.pdf.FormSnapshotFactory;
import com.obvefen.util.MimeUtil;
import com.galranex.forms.action.type.SnapshotFormat;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.user.Application;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Handle requests for form snapshots
 * </p>
 */
public class SnapshotResource extends Resource {
    /**
     * Parameters used to change behavior
     */
    public static final String PARAMETER_FORMAT = "format"; // format of
                                                            // snapshot

    /** Resource constructor */
    public SnapshotResource() {
        /** Handle GET request for the form snapshot */
        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
                Application app = (Application)request.getAttribute("com.galranex.forms.user.Application");
                FormType formType = (FormType) request.getAttribute("com.galranex.forms.form.type.FormType");
                Form form = (Form) request.getAttribute("form");
                // A form type with no form in the request falls back to that type's default form.
                if ((form == null) && (formType != null)) {
                    form = formType.getDefaultForm();
                }
                if (formType == null) {
                    formType =  form.getType();
                }
                // Create form snapshot
                FormSnapshotFactory snapshooter = new FormSnapshotFactory(getContainer().getServletContext(), getContainer()
                        .getServletConfig());
                // The value is upper-cased so that, for example, "pdf" and "PDF" both name the
                // same format.
                String formatParam = request.getParameter(PARAMETER_FORMAT);
                if (formatParam != null) {
                    formatParam = formatParam.toUpperCase();
                }
                SnapshotFormat format = SnapshotFormat.get(formatParam);
                // PDF is used when the parameter is absent or does not resolve to a format.
                if (format == null) {
                    // default to PDF
                    format = SnapshotFormat.PDF;
                }
                Form oldForm = (Form) request.getAttribute("form");
                try {
                    // The snapshot factory reads the form from this attribute, so the resolved
                    // form, possibly the type's default, must be set first.
                    request.setAttribute("form", form);
                    // Set the assets base url for the application and form
                    LoadCurrentThemeFilter.setAssetsBaseUrl(request, app.getOwner(), app, form);

                    byte[] snapshot = snapshooter.createSnapshot(request, response, format);
                    // generate a response with the contents of the snapshot
                    String contentType = MimeUtil.getMimeType(snapshot);
                    response.setContentType(contentType);
                    response.setContentLength(snapshot.length);
                    response.setHeader("X-Content-Type-Options", "nosniff");
                    // The name is URL-encoded, so "Leave Request" becomes "Leave+Request".
                    response.setHeader("Content-disposition", "inline; filename=" + URLEncoder.encode(formType.getName(), "utf-8"));
                    response.setHeader("Cache-Control", "must-revalidate");
                    response.setHeader("Accept-Ranges", "none");
                    response.getOutputStream().write(snapshot);
                } finally {
                    // Restores whatever the attribute held before this request, including null.
                    request.setAttribute("form", oldForm);
                }
            }
        });
    }
}
