package com.galranex.forms.submission.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galranex.forms.submission.type.ControlSubmissionType;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.submission.type.SubmissionTypeFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

import javax.sql.rowset.serial.SerialBlob;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;
import org.junit.Test;

/**
 * A form submission with the control submissions of a filled form (a section with two fields)
 * and its document submissions keeps its values through a save and a load, and its document
 * submissions keep what they are (DocumentSubmissionSource markers).
 * <p>
 * FormSubmissionCreator does not compile yet, so the submission is built with the model factory
 * the way the creator does: each control submission is put at the front of the submission's
 * controls when the control is left (children before their group), the group lists its children.
 */
public class FormSubmissionValuesTest {

    @Test
    public void controlValuesAndDocumentKindsSurviveSaveAndLoad() throws Exception {
        SubmissionTypeFactory tf = SubmissionTypeFactory.eINSTANCE;
        FormSubmissionType fst = tf.createFormSubmissionType();
        fst.setId("fst1");
        ControlSubmissionType nameType = controlType(fst, "name");
        ControlSubmissionType amountType = controlType(fst, "amount");
        ControlSubmissionType sectionType = controlType(fst, "section");

        SubmissionFactory f = SubmissionFactory.eINSTANCE;
        FormSubmission fs = f.createFormSubmission();
        fs.setId("fs1");
        fs.setFormId("form1");
        fs.setFormType(fst);
        ControlSubmission name = control(fs, f.createControlSubmission(), nameType, "Jo Smith");
        ControlSubmission amount = control(fs, f.createControlSubmission(), amountType, "12.50");
        GroupControlSubmission section = (GroupControlSubmission) control(fs, f.createGroupControlSubmission(), sectionType, null);
        section.getControls().add(name);
        section.getControls().add(amount);

        DocumentSubmission xml = f.createDocumentSubmission();
        xml.setId("d1");
        xml.setName("order.xml");
        xml.setContentType("text/xml; target-namespace=urn%3Aa; filename=order.xml");
        fs.getDocuments().add(xml);
        AttachmentSubmission upload = f.createAttachmentSubmission();
        upload.setId("d2");
        upload.setName("photo.png");
        upload.setContentType(DocumentSubmissionSource.setAttachmentParameter("image/png", "photo.png"));
        fs.getDocuments().add(upload);
        AttachmentSubmission generated = f.createAttachmentSubmission();
        generated.setId("d3");
        generated.setName("Invoice.pdf");
        generated.setContentType(DocumentSubmissionSource.setGeneratedFormIdParameter(
                DocumentSubmissionSource.setGeneratedFormParameter(
                        DocumentSubmissionSource.setAttachmentParameter("application/pdf", "Invoice.pdf")), "fgm1"));
        fs.getDocuments().add(generated);
        AttachmentSubmission snapshot = f.createAttachmentSubmission();
        snapshot.setId("d4");
        snapshot.setName("form.pdf");
        snapshot.setContentType(DocumentSubmissionSource.setSnapshotParameter("application/pdf"));
        fs.getDocuments().add(snapshot);

        // the type and the submission in resources of their own (an XML resource has one root)
        ResourceSet out = newResourceSet();
        Resource tr = out.createResource(URI.createURI("mem:/types/fst1.xml"));
        tr.getContents().add(fst);
        Resource r = out.createResource(URI.createURI("mem:/submissions/fs1.xml"));
        r.getContents().add(fs);
        byte[] typeXml = save(tr);
        byte[] submissionXml = save(r);

        ResourceSet in = newResourceSet();
        Resource tr2 = in.createResource(URI.createURI("mem:/types/fst1.xml"));
        tr2.load(new ByteArrayInputStream(typeXml), null);
        Resource r2 = in.createResource(URI.createURI("mem:/submissions/fs1.xml"));
        r2.load(new ByteArrayInputStream(submissionXml), null);
        FormSubmissionType fst2 = (FormSubmissionType) tr2.getContents().get(0);
        FormSubmission fs2 = (FormSubmission) r2.getContents().get(0);

        assertSame(fst2, fs2.getFormType());
        assertEquals(3, fs2.getControls().size());
        GroupControlSubmission section2 = (GroupControlSubmission) fs2.getControls().get(0);
        assertSame(fst2.getControlTypes().get(2), section2.getControlType());
        assertNull(section2.getValue());
        assertEquals(2, section2.getControls().size());
        assertEquals("Jo Smith", section2.getControls().get(0).getValue());
        assertEquals("name", section2.getControls().get(0).getControlType().getName());
        assertEquals("12.50", section2.getControls().get(1).getValue());
        assertSame(section2, section2.getControls().get(1).getGroupControl());
        assertSame(fs2, section2.getControls().get(1).getForm());

        DocumentSubmission xml2 = fs2.getDocuments().get(0);
        DocumentSubmission upload2 = fs2.getDocuments().get(1);
        DocumentSubmission generated2 = fs2.getDocuments().get(2);
        DocumentSubmission snapshot2 = fs2.getDocuments().get(3);
        assertTrue(DocumentSubmissionSource.isObvefenXML(xml2));
        assertFalse(DocumentSubmissionSource.isUploadAttachment(xml2));
        assertTrue(DocumentSubmissionSource.isUploadAttachment(upload2));
        assertFalse(DocumentSubmissionSource.isObvefenGeneratedForm(upload2));
        assertTrue(DocumentSubmissionSource.isUploadAttachment(generated2));
        assertTrue(DocumentSubmissionSource.isObvefenGeneratedForm(generated2));
        assertEquals("fgm1", DocumentSubmissionSource.getGeneratedFormIdParameter(generated2.getContentType()));
        assertTrue(DocumentSubmissionSource.isObvefenSnapshot(snapshot2));
        assertFalse(DocumentSubmissionSource.isUploadAttachment(snapshot2));
        // the marker readers of the first commit look for these exact strings
        assertTrue(snapshot2.getContentType().contains(";obvefen-snapshot=true"));
        assertTrue(DocumentSubmissionSource.setSignatureImageParameter("image/png").indexOf("obvefen-signature-image=true") > 0);
    }

    @Test
    public void sourceReadsTheContentOfTheSubmissionOrOfItsContentData() throws Exception {
        SubmissionFactory f = SubmissionFactory.eINSTANCE;
        AttachmentSubmission as = f.createAttachmentSubmission();
        as.setName("photo.png");
        as.setContentType(DocumentSubmissionSource.setAttachmentParameter("image/png", "photo.png"));
        ContentData data = f.createContentData();
        data.setData(new SerialBlob(new byte[] { 1, 2, 3 }));
        as.setContentData(data);

        DocumentSubmissionSource source = new DocumentSubmissionSource(as);
        assertEquals("photo.png", source.getName());
        assertEquals(3, read(source.getInputStream()).length);
        assertEquals("photo.png", source.getContentBody().getFilename());
        assertEquals("image/png", source.getContentBody().getMimeType());

        as.setContent(new SerialBlob(new byte[] { 9 }));
        assertEquals(9, read(new DocumentSubmissionSource(as, "part").getInputStream())[0]);
    }

    private static ControlSubmissionType controlType(FormSubmissionType fst, String name) {
        ControlSubmissionType t = SubmissionTypeFactory.eINSTANCE.createControlSubmissionType();
        t.setId(name + "-t");
        t.setName(name);
        fst.getControlTypes().add(t);
        return t;
    }

    /** As FormSubmissionCreator.create: put at the front with its value. */
    private static ControlSubmission control(FormSubmission fs, ControlSubmission cs, ControlSubmissionType t, String value) {
        cs.setId(t.getName() + "-s");
        cs.setControlType(t);
        fs.getControls().add(0, cs);
        cs.setValue(value);
        return cs;
    }

    private static byte[] read(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int c;
        while ((c = is.read()) >= 0) {
            bos.write(c);
        }
        return bos.toByteArray();
    }

    private static byte[] save(Resource r) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        r.save(bos, Collections.singletonMap(XMLResource.OPTION_ENCODING, "UTF-8"));
        return bos.toByteArray();
    }

    private static ResourceSet newResourceSet() {
        ResourceSet rs = new ResourceSetImpl();
        rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xml", new XMLResourceFactoryImpl());
        return rs;
    }
}
