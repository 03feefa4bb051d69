/*
 * Serves the signature control's GET request. The form and control are read from request
 * attributes whose names are fixed at construction. The handler finds the attachment whose id
 * equals the control's first value, searching the flow's document set when the form's
 * configuration has a flow. It encodes that attachment's bytes as a base64 PNG data URI and stores
 * the URI and the control as request attributes. The request is then handed to the redirector for
 * rendering.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.submission.instance.ContentData;
import com.galranex.util.ConfigurationAdapter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signature control resource
 *
 */
public class SignatureControlResource extends Resource {

    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.SignatureControlResource");

    /**
     * The controlAttribute and formAttribute arguments name the request attributes that upstream
     * code must have set before this handler runs.
     */
    public SignatureControlResource(final Redirector signatureRedirector, final String controlAttribute,
            final String formAttribute) {
        // render the signature control with its image as a data uri
        handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                Form form = (Form)request.getAttribute(formAttribute);
                Control control = (Control)request.getAttribute(controlAttribute);
                ConfigurationAdapter configuration = ConfigurationAdapter.get(form);
                List<Attachment> attachments = form.getDocumentSet().getAttachments();
                // Attachments from a flow replace the form's own list completely, so the signature
                // must be stored at flow level in that case.
                if ((configuration != null) && (configuration.getFlow() != null)) {
                    // use the flow's attachments when the form belongs to a flow
                    attachments = configuration.getFlow().getDocumentSet().getAttachments();
                }

                Attachment signatureAttachment = null;
                // With no first value, signatureAttachment stays null and rendering proceeds with
                // a null data URI.
                if ((control.getValues() != null) && (control.getValues().size() > 0) &&
                    control.getValues().get(0) != null) {
                    String attId = control.getValues().get(0);
                    // The first attachment with a matching id is used.
                    for (Attachment attachment : attachments) {
                        if (attachment.getId().equals(attId)) {
                            signatureAttachment = attachment;
                            break;
                        }
                    }
                }

                String signatureDataUri = null;
                if (signatureAttachment != null) {
                    ContentData data = signatureAttachment.getContentData();
                    try {
                        // The initial capacity is only a hint. Base64 output is about 4/3 of the
                        // input, so 3000 bytes become 4000 characters plus the 22-character
                        // prefix, and the builder grows as needed.
                        StringBuilder sb = new StringBuilder((int)data.getData().length() + 25);
                        sb.append("data:image/png;base64,");
                        sb.append(new String(
                            Base64.encodeBase64(data.getData().getBytes(1, (int)data.getData().length())), "UTF-8"));
                        signatureDataUri = sb.toString();
                    } catch (Exception e) {
                        LOGGER.error(
                            "Exception thrown while retrieving and encoding content data for the e-signature attachment.  Unable to create data uri.",
                            e);
                        // Any read or encoding failure is logged and then fails the request as a
                        // ServletException.
                        throw new ServletException(e);
                    }
                }

                // The attribute is set even when it is null, so the view can tell that no
                // signature image exists.
                request.setAttribute("signatureDataUri", signatureDataUri);
                request.setAttribute(SaxonServlet.SOURCE_ATTR, control);
                signatureRedirector.handle(path, request, response);
            }
        });
    }
}
