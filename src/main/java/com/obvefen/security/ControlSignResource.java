/*
 * Handles a PUT that toggles the signature on a form control: an unsigned control gets signed, and
 * a signed one gets unsigned. The handler skips disabled or locked controls and checks that a
 * group's children are valid. It stores any drawn signature as a PNG attachment on the flow's or
 * form's document set, then records signer, date and image URL on the control and locks its
 * descendants. In a flow, the bucket lists "signedControls" and "signedLockedControls" are kept in
 * step with the change. After revalidating the form, it writes the changed control states, plus
 * any flow state, as JSON prefixed with "x=".
 */
package com.obvefen.security;

import com.obvefen.flows.util.FlowsUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.instance.SignatureControl;
import com.galranex.forms.form.instance.util.FormValidAnalyzer;
import com.galranex.forms.form.instance.util.MobileFormValidAnalyzer;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.submission.instance.ContentData;
import com.galranex.forms.submission.instance.DocumentSubmissionSource;
import com.galranex.forms.submission.instance.SignatureSubmission;
import com.galranex.forms.submission.instance.SubmissionFactory;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.VisitorUtilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.adapter.ControlStateAccumulator;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.AdapterUtil;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlSignResource extends Resource {
    private static final Logger LOGGER = LoggerFactory.getLogger(ControlSignResource.class.getName());

    /**
     * Translated through the flow when there is one, else through the form, and sent back as
     * errMsg when a group control's children are not all valid; the control is then left as it
     * was.
     */
    public static final String SIGNATURE_NOT_SAVED = "An error has occurred. " +
            "Your signature could not be saved because the Section you are signing contains invalid controls. " +
            "Please enter valid information in all such controls and click the Sign button again.";
    /**
     * Set only through setDateFormat; signing in this class stamps the date as a Date object and
     * does not format it.
     */
    public static SimpleDateFormat signDF;

    public ControlSignResource() {
        // Each PUT flips the control's state, so two calls in a row sign and then unsign the same
        // control.
        handle("PUT", new Handler() {
            public void handle(String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
                // The control, flow and application come from request attributes set before this
                // handler runs; the control must be present, since its form is read before any
                // check.
                final com.galranex.forms.form.instance.Control ctrl = (com.galranex.forms.form.instance.Control) request.getAttribute("control");
                Application app = (Application) request.getAttribute("com.galranex.forms.user.Application");
                // Check usage of virtual app mode
                Boolean isAppVirtual = (Boolean) request.getAttribute("virtual");
                if (isAppVirtual == null) {
                    isAppVirtual = Boolean.FALSE;
                }
                // In virtual mode the application stored under the ".original" attribute is used,
                // so signature URLs are built from that application.
                if (isAppVirtual) {
                    app = (Application) request.getAttribute("com.galranex.forms.user.Application.original");
                }
                Form form = ctrl.getForm();
                Flow flow = (Flow) request.getAttribute("flow");

                // The accumulator records control state changes from here on, so only what this
                // request changes is sent back; it is unregistered from the form in the finally
                // block even when signing fails.
                ControlStateAccumulator acc = null;
                try {
                    acc = ControlStateAccumulator.adapt(form);
                    // The subject is resolved from the request or its API key for this form; a
                    // null is treated as an internal error and reaches the caller wrapped in a
                    // ServletException by the catch below.
                    Subject sbj = AuthUtil.getSubjectApiKey(request, form.getId(), null);
                    if (sbj == null)
                        throw new IllegalStateException("panic: Internal error. No logged in Subject. We should not get here");
                    // Disabled controls, controls under a disabled ancestor and signature-locked
                    // controls end the request with no JSON written.
                    if ((!ctrl.isEnabled()) || ctrl.isTransientDisabled())
                        return;
                    if (FormsUtil.hasDisabledAscendentParents(ctrl))
                        return;
                    if (ctrl.isSignatureLocked())
                        return;

                    // A group is signed or unsigned only when all its child controls are valid;
                    // otherwise the translated error goes back under errMsg in the same "x=" JSON
                    // shape as a success, and nothing changes.
                    if (ctrl instanceof GroupControl) {
                        GroupControl gctrl = (GroupControl) ctrl;
                        Iterable<Control> iterable = gctrl.getControls();
                        boolean valid = FormsUtil.computeParentControlValid(iterable, form);
                        if (!valid) {
                            String errMsg = null;
                            if (flow != null)
                                errMsg = FlowsUtil.translate(flow, SIGNATURE_NOT_SAVED);
                            else
                                errMsg = FormsUtil.translate(form, SIGNATURE_NOT_SAVED);

                            JSONObject errJson = new JSONObject();
                            errJson.put("errMsg", errMsg);
                            String json = "x=" + errJson.toString();
                            response.setContentType("text/json; charset=utf-8");
                            response.getOutputStream().write(json.getBytes("utf-8"));
                            return;
                        }
                    }

                    // if flow fetch signed control list, signed attachments (WetSignature) list in flow document attachment
                    List<com.galranex.forms.form.instance.Control> signedControls = null;
                    List<SignatureSubmission> signatureSubmissions = null;
                    // Outside a flow both lists stay null, and signControl and unsignControl then
                    // skip their list bookkeeping.
                    if (flow != null) {
                        GenericBucketAdapter ba = GenericBucketAdapter.get(flow);
                        // creates the signed controls list if it is missing
                        signedControls = updateSignedControlsInFlow(ba);
                        signatureSubmissions = (List<SignatureSubmission>) ba.getValue("signedLockedControls");
                    }
                    boolean sign = !ctrl.isSigned();
                    if (sign) {
                        String signatureImgData = request.getParameter("signatureData");
                        // attachWetSignatureToControl runs as an argument before signControl, so
                        // the new attachment id exists when the image URL is built; empty
                        // signatureData yields a null id and the subject's stored signature is
                        // used instead.
                        signControl(request, form, flow, app, ctrl, sbj, signedControls, attachWetSignatureToControl(signatureImgData, ctrl, form));
                    } else {
                        // The drawn image attachment is removed first; unsignControl then clears
                        // the signer fields and the signed flag.
                        removeWetSignatureFromControl(ctrl, form);
                        unsignControl(form, ctrl, signedControls, signatureSubmissions);
                    }
                    // Validation runs after the change so the accumulated states include the
                    // validity that follows from it; mobile validation is added for phone or
                    // tablet configurations.
                    FormValidAnalyzer.validateForm(form, true);
                    ConfigurationAdapter ca = ConfigurationAdapter.get(form);
                    if (ca.isPhone() || ca.isTablet()) {
                        MobileFormValidAnalyzer.validateForm(form, ca.isTablet());
                    }

                    JSONObject changedStates = Utilities.getChangedStates(acc, sbj);
                    JSONObject flowState = FlowsUtil.getFlowState(form);
                    if (flowState != null)
                        changedStates.put("flow-state", flowState);

                    // The body is the JSON text prefixed with "x=", sent as UTF-8 with a text/json
                    // content type, the same shape as the group error reply.
                    String json = "x=" + changedStates.toString();
                    response.setContentType("text/json; charset=utf-8");
                    response.getOutputStream().write(json.getBytes("utf-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new ServletException(e);
                } finally {
                    AdapterUtil.getEObjectAdapter(form).unregister(acc);
                }
            }
        });
    }

    /**
     * Returns the flow bucket's "signedControls" list, storing a new empty list first if none is
     * there, so callers always get a list they can change and later calls see the same one.
     */
    public static List<com.galranex.forms.form.instance.Control> updateSignedControlsInFlow(GenericBucketAdapter ba) {
        List<Control> signedControls = (List<Control>)ba.getValue("signedControls");
        if (signedControls == null) {
            signedControls = new ArrayList<Control>(1);
            ba.setValue("signedControls",signedControls);
        }
        return signedControls;
    }

    /**
     * Reverses signControl: clears signer, date, image URL and the signed flag, removes this
     * control from the flow's lists, and unlocks its descendants.
     */
    public static void unsignControl(Form form, Control ctrl, List<com.galranex.forms.form.instance.Control> signedControls,
                                     List<SignatureSubmission> signatureSubmissions) {
        ctrl.setSignUser(null);
        ctrl.setSignUserFullName(null);
        ctrl.setSignDate(null);
        ctrl.setSignatureImageUrl(null);
        ctrl.setSigned(false);
        ctrl.setBadData(false);

        if (signedControls != null) {
            Control signedCtrl = null;
            // Entries match by control type id, not object identity; only the first match is
            // removed, and signControl adds at most one entry per type id.
            for (Control ctl : signedControls) {
                if (ctl.getType().getId().equals(ctrl.getType().getId())) {
                    signedCtrl = ctl;
                    break;
                }
            }
            if (signedCtrl != null) {
                signedControls.remove(signedCtrl);
            }
        }
        // A submission matches when the id of what it signs equals this control's type id; again
        // only the first match is removed.
        if (signatureSubmissions != null) {
            SignatureSubmission remSS = null;
            for (SignatureSubmission ss : signatureSubmissions) {
                if (ctrl.getType().getId().equals(ss.getWhatIsBeingSignedId())) {
                    remSS = ss;
                    break;
                }
            }
            if (remSS != null) {
                signatureSubmissions.remove(remSS);
            }
        }
        // Unlocking the whole subtree would also unlock nested sections that are still signed, so
        // those are locked again afterwards. Example: for a section with two child sections, one
        // signed, the unsigned child becomes editable and the signed child stays read-only.
        FormValidAnalyzer.ReadOnlyVisitor.setControlsEnabled(ctrl, true);
        List<Control> descendantControls = (new VisitorUtilities()).new ControlsLister().listControls(ctrl);
        for (Control c : descendantControls) {
            if (c instanceof SectionControl) {
                if (((SectionControl) c).isSigned()) {
                    FormValidAnalyzer.ReadOnlyVisitor.setControlsEnabled(c, false);
                }
            }
        }
    }

    /**
     * Builds the path through generatePath; for example tenant t1, subject u2 and app a3 give a
     * path ending in /tn/t1/user/u2/app/a3.
     */
    public static String getSignatureBaseUrl(HttpServletRequest request, String tenantId, String subjId, String appId) {
        return ApplicationContainer.generatePath(request, "/tn/" + tenantId + "/user/" + subjId + "/app/" + appId);
    }

    /**
     * Marks the control signed by the given subject and points its image URL at the drawn
     * signature attachment when one was made, or else at the subject's stored signature.
     */
    public static void signControl(final HttpServletRequest request, Form form, Flow flow, Application app,
                                   com.galranex.forms.form.instance.Control ctrl, Subject sbj, List<Control> signedControls,
                                   String signImageAttachmentId) throws IOException {

        ControlType ct = ctrl.getType();
        // The tenant from the request is only used when a drawn image is present and there is no
        // flow.
        Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");

            ctrl.setSigned(true);
            ctrl.setBadData(false);

            ctrl.setSignUser(sbj.getId());
            // When no application is passed, it is read from the request the same way as in the
            // PUT handler; if still null, a warning is logged and no attachment URL can be built.
            if (app == null) {
                Boolean isAppVirtual = (Boolean) request.getAttribute("virtual");
                if (isAppVirtual == null) {
                    isAppVirtual = Boolean.FALSE;
                }
                if (isAppVirtual)
                    app = (Application) request.getAttribute("com.galranex.forms.user.Application.original");
                else
                    app = (Application) request.getAttribute("com.galranex.forms.user.Application");
                if (app == null) {
                    LOGGER.warn("Unable to contruct a url to the signature attachment for a signed section.  Application is null.");
                }
            }
            // Example: in a flow, subject tenant t1, app owner o1, app a1, flow f1 and attachment
            // x give a path ending in /tn/t1/user/o1/app/a1/flow/f1/current/document/x; without a
            // flow the request tenant and form id give /form/{id}/document/x.
            if (ct.isWetSignable() && signImageAttachmentId != null && signImageAttachmentId.length() > 0 && app != null) {
                if (flow != null)
                    ctrl.setSignatureImageUrl(ApplicationContainer.generatePath(request, "/tn/" + sbj.getTenantId() + "/user/" + app.getOwner().getId() + "/app/" + app.getId() +
                            "/flow/" + flow.getId() + "/current/document/" + signImageAttachmentId));
                else {
                    ctrl.setSignatureImageUrl(ApplicationContainer.generatePath(request, "/tn/" + tenant.getId() + "/user/" + app.getOwner().getId() + "/app/" + app.getId() +
                            "/form/" + form.getId() + "/document/" + signImageAttachmentId));
                }
            } else if (sbj.getSignatureContentType() != null && sbj.getSignature() != null) {
                // Fallback when no drawn image is used: context path plus servlet path plus
                // /tn/{tenant}/subject/{id}/signature, only if the subject has both a signature
                // and its content type; otherwise the URL is left unchanged.
                ctrl.setSignatureImageUrl(MessageFormat.format("{0}{1}{2}",
                        request.getContextPath(), request.getServletPath(), "/tn/" + sbj.getTenantId() + "/subject/" + sbj.getId() + "/signature"));
            }

            ctrl.setSignUserFullName(sbj.getFullName());
            ctrl.setSignDate(new Date((new java.util.Date()).getTime()));
            ConfigurationAdapter ca = ConfigurationAdapter.get(form);
            // In a flow, the id of the flow's current entry is stored as the activity in which the
            // control was signed.
            if (ca.getFlow() != null)
                ctrl.setSignActivityId(ca.getFlow().getCurrent().getId());
            // The control is added unless an entry with the same type id is already listed, so
            // signing again never duplicates it.
            if (signedControls != null) {
                boolean contains = false;
                for (Control signedControl : signedControls) {
                    if (signedControl.getType().getId().equals(ctrl.getType().getId())) {
                        contains = true;
                        break;
                    }
                }
                if (!contains)
                    signedControls.add(ctrl);
            }
            // Locks the signed control's descendants against editing; the control stays enabled,
            // so it can be unsigned.
            FormValidAnalyzer.ReadOnlyVisitor.setControlsEnabled(ctrl, false);
            
    }

    /**
     * Replaces the static formatter shared by all instances of this class.
     */
    public static void setDateFormat(String format) {
        signDF = new SimpleDateFormat(format);
    }

    /**
     * Stores Base64 PNG data from the request as a transient attachment and returns its id, or
     * returns null for null or empty data. Any earlier signature attachment for the control is
     * removed first, so repeated signing does not pile up images.
     */
    private String attachWetSignatureToControl(String signatureImgData, com.galranex.forms.form.instance.Control ctrl, Form form) throws ServletException {
        ConfigurationAdapter ca = ConfigurationAdapter.get(form);
        List<Attachment> attachments = null;
        // Attachments go on the flow's document set when the form runs in a flow, otherwise on the
        // form's own set; the remove and find methods below look in the same place.
        if (ca.getFlow() != null)
            attachments = ca.getFlow().getDocumentSet().getAttachments();
        else
            attachments = form.getDocumentSet().getAttachments();
        // drop any previous signature attachment for this control
        removeWetSignatureFromControl(ctrl, form);
        if (signatureImgData != null && signatureImgData.length() > 0) {
            Attachment attachment = DocumentFactory.eINSTANCE.createAttachment();
            attachment.setId(UUIDGenerator.generateUUID());
            String fileName = ctrl.getBinding().getName() + "_signature.png";
            // The name is the control type id, which is what the remove and find methods match on;
            // the file name comes from the binding name instead.
            attachment.setName(ctrl.getType().getId());
            String contentType = "image/png";
            // The type becomes the result of setSignatureImageParameter followed by
            // ";controlTypeId={type id}"; the attachment also gets ";filename=..." appended, while
            // the content data keeps the type without it.
            contentType = DocumentSubmissionSource.setSignatureImageParameter(contentType);
            contentType += ";controlTypeId=" + ctrl.getType().getId();
            attachment.setContentType(contentType + ";filename=\"" + fileName + "\"");
            attachment.setUrl("attachment/" + attachment.getId());
            attachment.setTransient(true);
            attachments.add(attachment);
            ContentData data = SubmissionFactory.eINSTANCE.createContentData();
            data.setId(attachment.getId());
            data.setName(fileName);
            data.setType(contentType);
            try {
                // A decoding or blob failure is logged and rethrown as a ServletException, after
                // the attachment has already been added to the list.
                byte[] decodedData = Base64.decodeBase64(signatureImgData);
                data.setSize(decodedData.length);
                data.setData(new SerialBlob(decodedData));
            } catch (Exception e) {
                LOGGER.error("Exception thrown while creating content data for the e-signature attachment.  Unable to create blob.", e);
                throw new ServletException(e);
            }

            attachment.setContentData(data);
            // a signature control's value is its image's id (as a drawing sent to the control and
            // FormInstanceService.processSignatures set it), which its signature page shows
            if (ctrl instanceof SignatureControl) {
                List<String> vals = new ArrayList<String>(1);
                vals.add(attachment.getId());
                ctrl.setValues(vals);
            }
            return attachment.getId();
        } else {
            return null;
        }
    }

    /**
     * Removes the first attachment named after the control type id whose content type contains the
     * signature-image marker after position 0, and clears the control's values only if they held
     * that attachment's id; the image URL is always cleared.
     */
    private void removeWetSignatureFromControl(com.galranex.forms.form.instance.Control ctrl, Form form) throws ServletException {
        ConfigurationAdapter ca = ConfigurationAdapter.get(form);
        List<Attachment> attachments = null;
        if (ca.getFlow() != null)
            attachments = ca.getFlow().getDocumentSet().getAttachments();
        else
            attachments = form.getDocumentSet().getAttachments();
        ControlType ct = ctrl.getType();
        // The counter ends equal to the list size when nothing matches. Example: three attachments
        // with a match at position 1 stop the loop at 1 and remove that one; with no match it ends
        // at 3 and nothing is removed.
        int indexToRemove = 0;
        for (Attachment attachment : attachments) {
            if (attachment.getName().equals(ct.getId()) &&
                    attachment.getContentType().indexOf("obvefen-signature-image=true") > 0) {
                break;
            }
            indexToRemove++;
        }
        if (indexToRemove < attachments.size() && ctrl.getValues().contains(attachments.remove(indexToRemove).getId()))
            ctrl.setValues(null);
        ctrl.setSignatureImageUrl(null);
    }

    /**
     * Returns the id of the first signature attachment for the control, using the same match as
     * removeWetSignatureFromControl, or null when there is none.
     */
    public static String findSignatureAttachmentForControl(com.galranex.forms.form.instance.Control ctrl, Form form) {
        ConfigurationAdapter ca = ConfigurationAdapter.get(form);
        List<Attachment> attachments = null;
        if (ca.getFlow() != null)
            attachments = ca.getFlow().getDocumentSet().getAttachments();
        else
            attachments = form.getDocumentSet().getAttachments();
        // find matching 'signature' attachment
        ControlType ct = ctrl.getType();
        String signatureAttachmentId = null;
        for (Attachment attachment : attachments) {
            if (attachment.getName().equals(ct.getId()) &&
                    attachment.getContentType().indexOf("obvefen-signature-image=true") > 0) {
                signatureAttachmentId = attachment.getId();
                break;
            }
        }
        return signatureAttachmentId;
    }
}
