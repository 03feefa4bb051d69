/*
 * Builds a FormSubmission from a filled-in Form by walking its controls with this visitor, then
 * attaches document submissions for the form's documents, its attachments, an optional snapshot
 * PDF and any generated forms. The static entry points createFormSubmission and
 * updateFormSubmission each build a fresh visitor and run an ETraversor over the form.
 * visitIn(Form) creates or reuses the submission, the control visits add ControlSubmissions and
 * fill key values, and visitOut(Form) hands the submission back. The instance fields hold the
 * submission, its type and the form type for that one walk. createDocumentSubmissions runs after
 * the walk and replaces the submission's document list.
 */
package com.galranex.forms.submission.service;

import com.obvefen.flows.util.FlowParameterResolver;
import com.obvefen.flows.util.FlowsUtil;
import com.obvefen.forms.pdf.PdfDocumentGenerator;
import com.obvefen.forms.pdf.PdfSchemaGenerator;
import com.obvefen.security.Subject;
import com.obvefen.security.obvefen.SubjectUtil;
import com.obvefen.service.RuleService;
import com.obvefen.util.MimeUtil;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.core.Instance;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentContainer;
import com.galranex.forms.document.instance.util.XMLExporter;
import com.galranex.forms.document.mapping.FormGenerationContainer;
import com.galranex.forms.document.mapping.FormGenerationMapping;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.flow.formgen.FormGenerationAdapter;
import com.galranex.forms.flow.formgen.FormGeneratorException;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.ComboBoxControl;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.InputControl;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.TextareaControl;
import com.galranex.forms.form.instance.UploadControl;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.service.FormGenerationUtil;
import com.galranex.forms.submission.instance.AttachmentSubmission;
import com.galranex.forms.submission.instance.ContentData;
import com.galranex.forms.submission.instance.ControlSubmission;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.instance.DocumentSubmissionSource;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.instance.GroupControlSubmission;
import com.galranex.forms.submission.instance.SubmissionFactory;
import com.galranex.forms.submission.type.ControlSubmissionType;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.util.FormParameterResolver;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.FN;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.UUIDGenerator;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.sql.rowset.serial.SerialBlob;

import org.hibernate.engine.jdbc.NonContextualLobCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Visitor over a form's control tree. Sections and groups read the results of their children from
 * ctx.getChildStates(), so what each control visit returns decides how submissions nest.
 */
public class FormSubmissionCreator extends EVisitor<Object> {
    /**
     * The logger category is a literal string, so moving or renaming the class does not change
     * where its messages are logged.
     */
    private static final Logger LOGGER =
        LoggerFactory.getLogger("com.obvefen.forms.submission.service.FormSubmissionCreator");
    /**
     * Set in visitIn(Form). isSavedField and isKeyField read it, so it must be set before any
     * control is visited.
     */
    private FormType formType;
    /**
     * May be null. getControlSubmissionType then returns null and setFSKeys does nothing.
     */
    private FormSubmissionType fst;
    /**
     * Null for a new submission until visitIn(Form) creates one. Otherwise it is the existing
     * submission being updated in place.
     */
    private FormSubmission fs;
    /**
     * Copied onto a newly created submission, and used to choose the signing mode of signed
     * sections.
     */
    private FormSubmissionState formSubmissionState;
    /**
     * When true, no control submissions are built, but key values are still gathered.
     */
    private boolean ignoreControls;
    /**
     * Applied only when visitIn(Form) creates a new submission.
     */
    private String tenantId;

    /**
     * Runs the traversal to build the submission and its controls, then sets the submitter
     * details, the state and the position fields. Document submissions are built last, from the
     * same form acting as the document container.
     */
    public static FormSubmission createFormSubmission(Form form, FormSubmissionType fst, String
        submitterId, Subject subject, String submitterIp, FormSubmissionState state, String
        tenantId, boolean ignoreControls, byte[] formPdf, boolean ignorePDFExport) {

        // Resolved from the subject now and localized with the form's locale resolver further
        // down, before it is stored.
        String submitterInfo = SubjectUtil.getSubmitterInfo(subject);

        // The new submission already carries a random id, the form id, the submitted date (also
        // used as its created date), the type, the state and the tenant.
        FormSubmission fs = create(fst, form, state, tenantId, ignoreControls);

        fs.setSubmitterId(submitterId);

        // get the localized submitter info ...
        submitterInfo = FormLocaleResolver.get(form).getString(submitterInfo);
        fs.setSubmitterInfo(submitterInfo);
        fs.setSubmitterIp(submitterIp);
        fs.setState(state);

        // Position values are copied from the form as they stand, with no checks.
        fs.setLatitude(form.getLatitude());
        fs.setLongitude(form.getLongitude());

        fs.setAccuracy(form.getAccuracy());
        fs.setPositionErrorCode(form.getPositionErrorCode());
        fs.setPositionErrorMessage(form.getPositionErrorMessage());

        // The form is the document container here, so a snapshot is added when formPdf is
        // non-null, and generated forms are added unless ignorePDFExport is set.
        createDocumentSubmissions(fs, form, formPdf, ignorePDFExport);

        // sanity check our submitted date vs. created date.
        assert (fs.getCreated() != null && fs.getCreated().equals(fs.getSubmittedDate()));

        return fs;
    }

    /**
     * Runs optional metadata processing, then walks the form with a visitor that has no existing
     * submission, so visitIn(Form) creates one.
     */
    private static FormSubmission create(FormSubmissionType fst, Form form, FormSubmissionState
            state, String tenantId, boolean ignoreControls) {
        // Runs only when the application is set to generate type ids, and always before the
        // visitor reads the form.
        if (ApplicationContainer.isGenerateTypeId()) {
            FormDocumentMetadata.processMetadata(form, ApplicationContainer
                    .getGenerateTypeIdStrategy());
        }
        // Passing null as the existing submission is what makes visitIn(Form) create a new one.
        FormSubmissionCreator c = new FormSubmissionCreator(fst, null, state, tenantId,
                ignoreControls);
        // The result is cast to FormSubmission because visitOut(Form) returns the visitor's
        // submission.
        ETraversor t = new ETraversor(c, ETraversorStrategy.VISIT_CONTROL_STRATEGY);
        FormSubmission fs = (FormSubmission) t.traverse(form, null);

        // The created date of a new submission is its submitted date
        fs.setCreated(fs.getSubmittedDate());

        return fs;
    }

    /**
     * Reuses the given submission, so visitIn(Form) keeps its id, form id and tenant. Passing fs's
     * own type keeps the constructor's assertion true.
     */
    private static FormSubmission create(FormSubmission fs, Form form, String tenantId,
            boolean ignoreControls) {
        FormSubmissionCreator c = new FormSubmissionCreator(fs.getFormType(), fs,
                fs.getState(), tenantId, ignoreControls);
        ETraversor t = new ETraversor(c, ETraversorStrategy.VISIT_CONTROL_STRATEGY);
        return (FormSubmission) t.traverse(form, null);
    }

    /**
     * @param fs "existing" form submission that will be updated
     */
    public static void updateFormSubmission(Form form, FormSubmission fs, FormSubmissionState state,
        String tenantId, Integer version, boolean ignoreControls, byte[] formPdf, Subject subject
            , boolean ignorePDFExport) {
        // update submission date
        fs.setSubmittedDate(new Date());

        // clear out existing control submissions
        fs.getControls().clear();
        // update version
        fs.setVersion(version);

        // Must be set before create(...), which passes fs.getState() to the visitor, where it
        // decides the signing mode of signed sections.
        fs.setState(state);

        // The control list was cleared above, so the walk rebuilds all control submissions and
        // signatures on the existing submission.
        create(fs, form, tenantId, ignoreControls);

        // Replaces the submission's document list. Attachment submissions already on it can be
        // reused by matching their content URL.
        createDocumentSubmissions(fs, form, formPdf, ignorePDFExport);
    }

    /**
     * Builds document submissions in a fixed order: documents, attachments, the snapshot, then
     * generated forms. It then replaces the submission's document list with them and returns that
     * list.
     */
    public static List<DocumentSubmission> createDocumentSubmissions(FormSubmission fs,
        DocumentContainer documentContainer, byte[] formPdf, boolean ignorePdfExport) {
        // generate document submission objects
        List<DocumentSubmission> dss = new ArrayList<DocumentSubmission>();
        // Each document becomes an XML or PDF submission through createDocumentSubmission.
        Iterator<Document> iter = documentContainer.getDocumentSet().getDocuments().iterator();
        while (iter.hasNext()) {
            dss.add(createDocumentSubmission(fs, iter.next()));
        }

        // createAttachmentSubmission searches fs.getDocuments() for an earlier submission of the
        // same attachment. That search works only because the list is cleared after this loop, not
        // before it.
        Iterator<Attachment> attachmentIter = documentContainer.getDocumentSet()
            .getAttachments().iterator();
        while (attachmentIter.hasNext()) {
            dss.add(createAttachmentSubmission(fs, attachmentIter.next()));
        }

        // The instance is passed only for a Flow or a Form. For any other container it is null, so
        // the snapshot name comes from the submission's type or its "savePdfName" bucket value.
        if (formPdf != null) {
            dss.add(createSnapshotAttachmentSubmission(fs, formPdf,
                (documentContainer instanceof Flow
                    || documentContainer instanceof Form) ?
                    (Instance)documentContainer : null));
        }

        // Generated forms exist only for flows and forms. Their type is cast to
        // FormGenerationContainer to reach the mappings.
        if (!ignorePdfExport && (documentContainer instanceof Flow ||
            documentContainer instanceof Form)) {
            Instance f = (Instance)documentContainer;
            FormGenerationContainer fgc = (FormGenerationContainer)f.getType();
            // add in any generated documents.  This happens only for flows and forms.
            for (FormGenerationMapping fgm : fgc
                .getFormGenerationMappings()) {

                // The precondition decides whether the documents of this mapping are generated.
                boolean generateForms = true;

                // A mapping with no precondition is always generated. If evaluating the
                // precondition throws, the error is logged and the documents are generated anyway.
                if (fgm.getPrecondition() != null) {
                    try {
                        generateForms = RuleService
                            .evaluatePrecondition(documentContainer,
                                fgm.getPrecondition());
                    } catch (Exception e) {
                        LOGGER.error("Precondition evaluation failed for form generation "
                            + "mapping: " + fgm.getName()
                            + "  Generating anyway. Got exception: " + e);
                        generateForms = true;
                    }
                }

                // A precondition that is false skips only this mapping. The other mappings are
                // still evaluated.
                if (!generateForms) {
                    LOGGER.info( "Skipping the generation of generated forms in form generation "
                            + "mapping: " + fgm.getName() + ". Precondition is false.");
                } else {
                    // A null result means generation failed. The submission's error flag and
                    // description were already set inside the call.
                    DocumentSubmission ds = createGeneratedFormSubmission(f, fgm, fs);
                    if (ds != null) {
                        dss.add(ds);
                    }
                }

            }
        }

        // add document submissions to form submission
        fs.getDocuments().clear();
        // The list is refilled rather than replaced, so the value returned is the submission's own
        // list, with any reused attachment submissions added back.
        for (DocumentSubmission ds : dss) {
            fs.getDocuments().add(ds);
        }
        return fs.getDocuments();
    }

    /**
     * Translates the name for a flow or form and then resolves template parameters in the
     * translated text. Any other instance gets the name back unchanged.
     */
    private static String resolveName(Instance f, String name) {
        if (f instanceof Flow) {
            name = FlowsUtil.translate((Flow)f, name);
            name = FormsUtil
                .resolveTemplate(name, FlowParameterResolver.get((Flow)f));
        } else if (f instanceof Form) {
            name = FormsUtil.translate((Form)f, name);
            name = FormsUtil
                .resolveTemplate(name, FormParameterResolver.get((Form)f));
        }
        return name;

    }

    /**
     * Generates one mapping's document from the instance's field values and wraps it as a
     * transient AttachmentSubmission. It returns null when generation throws, produces no bytes,
     * or a blob cannot be built. Each of these failures sets the submission's error flag and
     * overwrites its error description, so the description describes the last problem met.
     */
    protected static DocumentSubmission createGeneratedFormSubmission(Instance f,
        FormGenerationMapping fgm, FormSubmission fs) {
        FormGenerationAdapter fga = FormGenerationAdapter.get(fgm);

        // The type name is used only in log messages.
        String name = null;
        if (f instanceof Flow) {
            name = ((FlowType)f.getType()).getName();
        } else if (f instanceof Form) {
            name = ((FormType)f.getType()).getName();
        }
        // The translated, template-resolved mapping name becomes the file name.
        String fgmName = resolveName(f, fgm.getName());

        // A mapping in error does not stop generation. The document is still produced, and the
        // submission is flagged as having missing information.
        if (fga.isMappingInError()) {
            // log it.
            LOGGER.warn(
                    "Attempting to create an attachment submission for a generated form "
                    + ".  The mapping is in error.  The document was created anyway "
                    + "(with missing fields).  "
                    + "Form/flow Name: " + name + " Form Generation: "
                    + fgm.getName() + " Mapping Error: "
                    + fga.getMappingStatus().getStateMessage());
            // set the error on the submission.
            fs.setError(true);
            fs.setErrorDescription("One or more generated PDF forms generated with mapping " +
                    "errors.  Some information may be missing.");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();


        try {
            // The generated bytes are collected in memory, so their size can be checked and copied
            // into blobs below.
            fga.generateForm(FormGenerationUtil.getEFormFieldsWithValues(f), baos, false);
        } catch (FormGeneratorException fge) {
            LOGGER.error(
                    "Attempting to create an attachment submission for a generated form "
                    + "on a flow.  The generation threw an exception.  The document cannot "
                    + "be created.  Skipping it.  "
                    + "Form/flow Name: " + name + " Form Generation: "
                    + fgm.getName(), fge);
                fs.setError(true);
                fs.setErrorDescription("One or more generated PDF forms threw a fatal " +
                "exception during generation and are therefore missing from the submission.");
                return null;
        }
        // Empty output counts as a failure, and no submission is made for it.
        if (baos.size() == 0) {
            LOGGER.warn(
                    "Attempting to create an attachment submission for a generated form "
                    + "on a flow.  The generated form is of zero size.  "
                    + "The document cannot be created.  Skipping it.  "
                    + "Form/flow Name: " + name + " Form Generation: "
                    + fgm.getName());
            fs.setError(true);
            fs.setErrorDescription("One or more generated PDF forms failed to generate and are " +
                    "therefore missing from the submission.");
            return null;
        }

        // The extension comes from the template's MIME type. If MimeUtil gives "pdf" for a mapping
        // named "Invoice", the file name is "Invoice.pdf". A null extension leaves the bare name.
        String contentType = fgm.getTemplateMimeType();
        String extension = MimeUtil.getMimeTypeExtension(contentType);

        // Set the filename parameters
        String filename = fgmName + (extension != null ? "." + extension : "");

        // Adds three parameters to the content type, one at a time: the attachment file name, the
        // generated-form marker and the mapping id.
        contentType = DocumentSubmissionSource.setAttachmentParameter(contentType, filename);
        contentType = DocumentSubmissionSource.setGeneratedFormParameter(contentType);
        contentType = DocumentSubmissionSource.setGeneratedFormIdParameter(contentType,
                fgm.getId());

        // A random id is used, so each save produces a new generated-form submission rather than
        // reusing one.
        AttachmentSubmission ds = SubmissionFactory.eINSTANCE.createAttachmentSubmission();
        ds.setId(UUID.randomUUID().toString());
        ds.setName(filename);
        ds.setContentType(contentType);

        try {
            // toByteArray returns a new copy on each call, so this blob and the content data blob
            // below hold separate copies of the same bytes.
            ds.setContent(new SerialBlob(baos.toByteArray()));
        } catch (Exception e) {
            LOGGER.error(
                    "Attempting to create an attachment submission for a generated form "
                    + "on a flow.  The generation threw an exception while creating the blob "
                    + "(1).  The document cannot be created.  Skipping it.  "
                    + "Form/flow Name: " + name + " Form Generation: "
                    + fgm.getName(), e);
            fs.setError(true);
            fs.setErrorDescription("One or more generated PDF forms threw a fatal " +
            "exception during generation and are therefore missing from the submission.");
            return null;
        }
        // Marked transient, as are snapshot submissions.
        ds.setTransient(true);

        // Creating new content data object
        ContentData data = SubmissionFactory.eINSTANCE.createContentData();
        data.setId(UUIDGenerator.generateUUID());
        // The size is the number of bytes generated, the same length as the blob data.
        data.setSize(baos.size());
        data.setType(contentType);
        //Copy data to blob
        try {
            data.setData(new SerialBlob(baos.toByteArray()));
        } catch (Exception e) {
            LOGGER.error(
                    "Attempting to create an attachment submission for a generated form "
                    + "on a flow.  The generation threw an exception while creating the blob "
                    + "(2).  The document cannot be created.  Skipping it.  "
                    + "Form/flow Name: " + name + " Form Generation: "
                    + fgm.getName(), e);
            fs.setError(true);
            fs.setErrorDescription("One or more generated PDF forms threw a fatal " +
            "exception during generation and are therefore missing from the submission.");
            return null;
        }

        // Setting created content object
        ds.setContentData(data);
        return ds;
    }

    /**
     * Wraps the rendered form bytes as a transient snapshot AttachmentSubmission and chooses a
     * file name. For a flow or form the name is the type's save PDF name. For anything else it is
     * a non-empty "savePdfName" bucket value. If neither gives a name, it falls back to the
     * submission type name, then the flow or form type name. The name is then translated, resolved
     * and cut to 230 characters.
     */
    public static DocumentSubmission createSnapshotAttachmentSubmission(FormSubmission fs,
                                                                        byte[] content,
                                                                        Instance f) {
        if (content == null) {
            return null;
        }
        String name = null;
        // This first value is overwritten for a Flow or Form, even when the save PDF name there is
        // null. The fallback below then restores it.
        if (fs.getFormType() != null) {
            name = fs.getFormType().getName();
        }

        if (f instanceof Flow) {
            Flow flow = (Flow)f;
            FlowType ft = flow.getType();
            name = ft.getSavePdfName();
        } else if (f instanceof Form) {
            Form form = (Form)f;
            FormType formType = form.getType();
            name = formType.getSavePdfName();
        } else {
            // A null or non-flow, non-form instance takes the bucket value only when it is
            // non-empty. Otherwise the submission type name stays.
            GenericBucketAdapter ba = GenericBucketAdapter.get(fs);
            if (ba != null) {
                String spn = (String)ba.getValue("savePdfName");
                if (spn != null && spn.length() > 0) {
                    name = spn;
                }
            }
        }

        // An empty save PDF name counts the same as a missing one.
        if (name == null || name.length() == 0) {
            // Fall back to the form submission type name, or else the flow or form type name
            if (fs.getFormType() != null) {
                name = fs.getFormType().getName();
            } else if (f instanceof Flow) {
                Flow flow = (Flow)f;
                FlowType ft = flow.getType();
                name = ft.getName();

            } else if (f instanceof Form) {
                Form form = (Form)f;
                FormType formType = form.getType();
                name = formType.getName();
            }
        }

        Instance resolveInstance = f;

        // An activity is resolved against its flow, because resolveName handles only Flow and Form
        // instances.
        if (resolveInstance instanceof Activity) {
            resolveInstance = ((Activity)resolveInstance).getFlow();
        }

        // With no instance, the name is used without translation or template resolution.
        name = resolveInstance != null ? resolveName(resolveInstance, name) : name;
        // Truncate file names longer than 230 characters
        name = (name.length() > 230 ? name.substring(0, 230) : name);

        String extension;

        // The MIME type is detected from the bytes themselves, not taken from any declared type.
        String contentType = MimeUtil.getMimeType(content);
        extension = MimeUtil.getMimeTypeExtension(contentType);

        contentType = DocumentSubmissionSource.setSnapshotParameter(contentType);

        AttachmentSubmission ds = SubmissionFactory.eINSTANCE.createAttachmentSubmission();
        ds.setId(UUID.randomUUID().toString());
        // The 230-character cut happens before the extension is added, so a name of 230 characters
        // with "pdf" becomes 234 characters.
        ds.setName(name + (extension != null ? "." + extension : ""));
        ds.setContentType(contentType);

        // Two blobs are made from the same array: one as the submission content and one inside its
        // content data.
        ds.setContent(NonContextualLobCreator.INSTANCE.createBlob(content));
        ds.setTransient(true);

        //Creating the content data object
        ContentData data = SubmissionFactory.eINSTANCE.createContentData();
        data.setId(UUIDGenerator.generateUUID());
        data.setSize(content.length);
        data.setType(contentType);
        //Newly created blob that points to the content
        Blob blob = NonContextualLobCreator.INSTANCE.createBlob(content);
        data.setData(blob);

        // Setting the content data object
        ds.setContentData(data);
        return ds;

    }

    /**
     * Makes one submission per form document. PDF document types are rendered to PDF. All others
     * are exported as XML, with a content type that carries the URL-encoded target namespace and,
     * when a name exists, a file name ending in ".xml".
     */
    public static DocumentSubmission createDocumentSubmission(FormSubmission fs, Document doc) {
        if (doc == null) {
            return null;
        }

        DocumentType dt = doc.getType();

        DocumentSubmission ds = SubmissionFactory.eINSTANCE.createDocumentSubmission();
        ds.setId(UUID.randomUUID().toString());
        ds.setName(doc.getName());
        ds.setDocumentId(doc.getId());

        // An unnamed document takes the name of its type's root element, when one exists.
        if (ds.getName() == null) {
            if (dt != null && dt.getRootElementType() != null) {
                ds.setName(dt.getRootElementType().getName());
            }
        }

        // The resource's URI and write method are copied only when the document has a resource.
        if (doc.getResource() != null) {
            ds.setContentUrl(doc.getResource().getURI());
            ds.setWriteMethod(doc.getResource().getWriteMethod());
        }

        if (PdfSchemaGenerator.isPdfDocumentType(dt)) {
            ds.setContentType("application/pdf");
            ds.setContent(NonContextualLobCreator.INSTANCE.createBlob(PdfDocumentGenerator
                .generatePdf(doc)));
        } else {
            try {
                // The namespace is URL-encoded so it can sit inside a content type parameter. For
                // example, "urn:a b" becomes "urn%3Aa+b". A null namespace becomes an empty value.
                String targetNamespace = dt.getTargetNamespace();
                if (targetNamespace != null) {
                    targetNamespace = URLEncoder.encode(dt.getTargetNamespace(), "utf-8");
                } else {
                    targetNamespace = "";
                }

                String contentType = "text/xml; target-namespace=" + targetNamespace;

                String filename = ds.getName();
                if (filename != null) {
                    // The ".xml" check ignores case. "order" becomes "order.xml", "ORDER.XML"
                    // stays as it is, and "ab" is shorter than 4 characters, so it becomes
                    // "ab.xml". The result is then "text/xml; target-namespace=urn%3Aa+b;
                    // filename=order.xml".
                    if (filename.length() < 4
                            || !filename.substring(filename.length() - 4)
                                    .equalsIgnoreCase(".xml")) {
                        filename += ".xml";
                    }
                    contentType += "; filename=" + filename;
                }

                ds.setContentType(contentType);
            } catch (UnsupportedEncodingException e) {
                // Java platforms must support UTF-8, so in practice this plain fallback is not
                // reached.
                ds.setContentType("text/xml");
            }
            ds.setContent(NonContextualLobCreator.INSTANCE.createBlob(XMLExporter.exportBytes(
                doc)));
        }

        return ds;
    }

    /**
     * Builds or refreshes the submission for one attachment. It is keyed by the content URL
     * "attachment/" plus the attachment id, so a later save finds and reuses it.
     */
    public static DocumentSubmission createAttachmentSubmission(FormSubmission fs,
                                                                Attachment attachment) {
        if (attachment == null) {
            return null;
        }

        AttachmentSubmission as = null;

        // Find an existing AttachmentSubmission
        for (DocumentSubmission ds : fs.getDocuments()) {
            // Reuses an attachment submission already on the form submission when its content URL
            // points at the attachment id. If several match, the last one wins.
            if ((ds instanceof AttachmentSubmission)
                    && ("attachment/" + attachment.getId()).equals(ds.getContentUrl())) {
                as = (AttachmentSubmission)ds;
            }
        }

        // A new submission gets a random id and the content URL that the search above matches on.
        if (as == null) {
            as = SubmissionFactory.eINSTANCE.createAttachmentSubmission();
            as.setId(UUID.randomUUID().toString());
            as.setContentUrl("attachment/" + attachment.getId());
        }

        // Name and content type are refreshed even on a reused submission, in case the attachment
        // was renamed.
        as.setName(attachment.getName());

        as.setContentType(DocumentSubmissionSource.setAttachmentParameter(
            attachment.getContentType(), attachment.getName()));

        //Reuse the attachment's content data if the attachment is transient.
        ContentData contentData = attachment.getContentData();
        //Otherwise copy the attachment data into a new content data object.
        if (!attachment.isTransient()) {
            // For a non-transient attachment, the bytes are copied into new content data that
            // keeps the attachment's content data id and type. A transient attachment shares its
            // content data object instead.
            contentData = SubmissionFactory.eINSTANCE.createContentData();
            contentData.setId(attachment.getContentData().getId());
            byte[] data = FormSubmissionUtil.getAttachmentData(attachment);
            contentData.setSize(data.length);
            contentData.setType(attachment.getContentData().getType());
            //Newly created blob that points to the content
            Blob blob = NonContextualLobCreator.INSTANCE.createBlob(data);
            contentData.setData(blob);
        }
        // Set the content data for the attachment submission
        as.setContentData(contentData);
        // The transient flag follows the attachment, matching the choice of shared or copied
        // content data.
        as.setTransient(attachment.isTransient());

        return as;
    }

    /**
     * Holds the settings for one traversal. When an existing submission is given, the assertion
     * requires it to have the same submission type object that is passed in.
     */
    public FormSubmissionCreator(FormSubmissionType ft, FormSubmission fs, FormSubmissionState
        state, String tenantId, boolean ignoreControls) {
        fst = ft;
        this.fs = fs;
        this.formSubmissionState = state;
        assert (fs == null || fs.getFormType() == ft);
        this.tenantId = tenantId;
        this.ignoreControls = ignoreControls;
    }

    /**
     * Linear search by control type id among the submission type's control types. Returns null
     * when there is no submission type or no match. The warning shows a null form type id if this
     * is called before visitIn(Form).
     */
    public ControlSubmissionType getControlSubmissionType(String id) {
        if (fst != null) {
            Iterator iter = fst.getControlTypes().iterator();
            while (iter.hasNext()) {
                ControlSubmissionType type = (ControlSubmissionType)iter.next();
                if (type.getControlTypeId().equals(id)) {
                    return type;
                }
            }
            LOGGER.warn(
                    "Could not find ControlSubmissionType for ControlSubmission.id {} when "
                    + "generation submission for FormType.id {}",
                    id, (formType!=null) ? formType.getId() : null );
        }
        return null;
    }

    /**
     * Runs before any control is visited. It records the form type and creates the submission on
     * first use. Signatures are cleared even on an existing submission, so they are not duplicated
     * when signed sections are visited again.
     */
    public Object visitIn(Form form, EVisitorContext<Object> ctx)
                                                                 throws Exception {
        formType = form.getType();
        if (fs == null) {
            fs = SubmissionFactory.eINSTANCE.createFormSubmission();
            fs.setId(UUID.randomUUID().toString());
            fs.setFormId(form.getId());
            fs.setSubmittedDate(new Date());
            fs.setFormType(fst);
            fs.setState(formSubmissionState);
            fs.setTenantId(tenantId);
            if (formType != null) {
                // The production flag is set only at creation, from the form type's deploy state.
                fs.setProduction(formType.getDeployState() == DeployState.PRODUCTION);
            }
        }
        // Signatures are recreated when the signed sections are visited.
        fs.getSignatures().clear();
        return null;
    }

    /**
     * Its return value is the result of the whole traversal.
     */
    public Object visitOut(Form form, EVisitorContext<Object> ctx)
                                                                  throws Exception {
        return fs;
    }

    /**
     * Runs after the section's children, so their control submissions already exist when the
     * section is signed. A SAVED state signs with false, and any other state signs with true.
     */
    public Object visitOut(SectionControl c, EVisitorContext<Object> ctx)
                                                                         throws Exception {
        if (c.isSigned()) {

            if (FormSubmissionState.SAVED_LITERAL.equals(formSubmissionState)) {
                FormSubmissionUtil.signControl(c, fs, false);
            } else {
                FormSubmissionUtil.signControl(c, fs, true);
            }
        }

        // A section with children yields either a group submission or, in flat mode, the raw child
        // states for the parent to merge.
        if (ctx.getChildStates().size() > 0) {
            // When controls are ignored no group control submission is created for the section.
            if (ignoreControls) {
                return null;
            }

            // In flat mode no group is built, and the children stay at the level of the enclosing
            // section.
            if (FormSubmissionTypeCreator.isFlat()) {
                return ctx.getChildStates();
            }
            // create also puts the group at the front of the submission's control list and gives
            // it a null value.
            GroupControlSubmission group = (GroupControlSubmission)create(
                    c, SubmissionFactory.eINSTANCE
                    .createGroupControlSubmission(), null);

            group.getControls().addAll(FN.consolidate(ctx.getChildStates()));

            return group;
        }

        // A section with no child states still returns the empty list in flat mode, and null
        // otherwise.
        if (FormSubmissionTypeCreator.isFlat()) {
            return ctx.getChildStates();
        }

        return null;
    }

    /**
     * Input, textarea, select, upload and combo box controls all share createAndSetFSKey.
     */
    public Object visitOut(InputControl c, EVisitorContext<Object> ctx)
                                                                       throws Exception {
        return createAndSetFSKey(c, ctx);
    }

    public Object visitOut(TextareaControl c, EVisitorContext<Object> ctx)
                                                                          throws Exception {
        return createAndSetFSKey(c, ctx);
    }

    public Object visitOut(SelectControl c, EVisitorContext<Object> ctx)
                                                                        throws Exception {
         return createAndSetFSKey(c, ctx);
     }

    public Object visitOut(UploadControl c, EVisitorContext<Object> ctx) throws Exception {
        return createAndSetFSKey(c, ctx);
    }

    public Object visitOut(ComboBoxControl c, EVisitorContext<Object> ctx) throws Exception {
         return createAndSetFSKey(c, ctx);
     }

    /**
     * A group builds no submission of its own. It passes on its own state if set, else its
     * consolidated child states, else null.
     */
    public Object visitOut(GroupControl c, EVisitorContext<Object> ctx)
                                                                       throws Exception {
        if (ctx.getState() != null) {
            return ctx.getState();
        }
        if (ctx.getChildStates() != null && ctx.getChildStates().size() > 0) {
            return FN.consolidate(ctx.getChildStates());
        }
        return null;
    }

    /**
     * Key values are gathered before the ignoreControls check, so keys are filled even when
     * control submissions are skipped. When a control is both a key and saved, its value is
     * computed only once.
     */
    private ControlSubmission createAndSetFSKey(Control c, EVisitorContext<Object> ctx) {
        String value =  null;
        if (isKeyField(c)) {
            value = getValue(c);
            // Key slots are matched by the control type's extId, while the key and saved lists are
            // checked by its type id.
            setFSKeys(fst, fs, c.getType().getExtId(),
                    value);
        }
        if (ignoreControls) {
            return null;
        }
        if (isSavedField(c)) {
            if(value == null) {
                value = getValue(c);
            }
            return create(c, SubmissionFactory.eINSTANCE.createControlSubmission(), value);
        }
        return null;
    }

    /**
     * Each new submission goes in at index 0, so the list ends up in reverse visit order: controls
     * visited as a, b, c appear as c, b, a. The control submission type is null when none matches.
     */
    protected ControlSubmission create(Control c, ControlSubmission cs, String value) {

        ControlSubmissionType cst = getControlSubmissionType(c.getType().getId());
        cs.setId(UUID.randomUUID().toString());
        cs.setControlType(cst);

        fs.getControls().add(0, cs);

        cs.setValue(value);

        return cs;
    }

    /**
     * Joins the bound values with single spaces, so ["a", "b"] gives "a b". Sensitive and password
     * controls store the hex of a digest instead of the text. A missing binding or an empty join
     * gives null.
     */
    private String getValue(Control c) {
        String value;
        ControlType ct = c.getType();
        // protect against null bindings
        if (c.getBinding() != null) {
            value = FormSubmissionUtil.join(c.getBinding()
                    .getValuesAsStringList(), " ", null);
            if (value != null && value.length() > 0) {
                if (ct.isSensitive() || ct.isPassword()) {
                    return Long.toHexString(FormSubmissionUtil.digest(value.getBytes()));
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Fills only the first key slot whose name matches, because of the else-if chain. A repeat
     * match appends a comma and the value. With "A" then null the slot holds "A,", while null then
     * "B" leaves just "B", because a null slot is simply overwritten. name must be non-null.
     */
    public static void setFSKeys(FormSubmissionType fst, FormSubmission fs,
                                 String name, String value) {
        if (fst == null) {
            return;
        }
        if (name.equals(fst.getKey1Name())) {
            if (fs.getKey1Value() != null) {
                fs.setKey1Value(fs.getKey1Value() + "," + ((value!=null)?value:""));
            } else {
                fs.setKey1Value(value);
            }
        }
        else if (name.equals(fst.getKey2Name())) {
            if (fs.getKey2Value() != null) {
                fs.setKey2Value(fs.getKey2Value() + "," + ((value!=null)?value:""));
            } else {
                fs.setKey2Value(value);
            }
        }
        else if (name.equals(fst.getKey3Name())) {
            if (fs.getKey3Value() != null) {
                fs.setKey3Value(fs.getKey3Value() + "," + ((value!=null)?value:""));
            } else {
                fs.setKey3Value(value);
            }
        }
        else if (name.equals(fst.getKey4Name())) {
            if (fs.getKey4Value() != null) {
                fs.setKey4Value(fs.getKey4Value() + "," + ((value!=null)?value:""));
            } else {
                fs.setKey4Value(value);
            }
        }
        else if (name.equals(fst.getKey5Name())) {
            if (fs.getKey5Value() != null) {
                fs.setKey5Value(fs.getKey5Value() + "," + ((value!=null)?value:""));
            } else {
                fs.setKey5Value(value);
            }
        }
    }

    /**
     * A control is saved when its type id is in the form type's save id list.
     */
    private boolean isSavedField(Control c) {
        if (formType.getSaveIds().contains(c.getType().getId())) {
            return true;
        }
        return false;
    }

    /**
     * A control feeds a key when its type id is in the form type's key id list.
     */
    private boolean isKeyField(Control c) {
        if (formType.getKeyIds().contains(c.getType().getId())) {
            return true;
        }
        return false;
    }
}
