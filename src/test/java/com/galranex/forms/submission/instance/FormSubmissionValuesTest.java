/*
 * Describes a document type by hand: order, containing a select-bound color and an address section
 * with street and city inputs. It builds a form type over it, instantiates a form and fills in its
 * three fields. The submission type and submission are made from that form, and their control
 * values are checked both directly and after each is saved to XML in a resource of its own and
 * loaded into a new resource set. A second test reads an attachment through
 * DocumentSubmissionSource, first from its content data and then from its content once that is
 * set.
 */
package com.galranex.forms.submission.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentTypeFactory;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.document.type.ValueType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.util.FormInstantiator;
import com.galranex.forms.form.type.BindingType;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.FormTypePackage;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.SelectControlType;
import com.galranex.forms.form.type.util.ControlTypeCreator;
import com.galranex.forms.form.type.util.FormTypeGenerator;
import com.galranex.forms.submission.service.FormSubmissionCreator;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.ui.util.FormSaveUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.user.UserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;
import org.junit.Test;

/**
 * A filled form (a select, and a section with two fields) gets its submission type and its
 * submission the way FormResource does (FormSaveUtil.createFormSubmissionType, then
 * FormSubmissionCreator.createFormSubmission); the control submissions keep the values, also
 * after an XML save and load.
 */
public class FormSubmissionValuesTest {

    /**
     * Factory and package singletons used by the helpers below to create node types and to pick
     * control type EClasses.
     */
    private final DocumentTypeFactory df = DocumentTypeFactory.eINSTANCE;
    private final FormTypePackage fp = FormTypePackage.eINSTANCE;

    @Test
    public void controlSubmissionsKeepTheFormValuesThroughSaveAndLoad() throws Exception {
        // order(color [red|blue], address(street, city))
        ComplexElementType order = complex("order");
        SimpleElementType color = simple("color", order);
        // The select is later set to "blue", and the color submission carries "blue".
        color.getValueType().getAllowedValues().add("red");
        color.getValueType().getAllowedValues().add("blue=Blue");
        ComplexElementType address = complex("address");
        // color was added to order's sequence first, so order's particles are color and then
        // address.
        order.getModelGroupType().getParticleTypes().add(address);
        SimpleElementType street = simple("street", address);
        SimpleElementType city = simple("city", address);

        FormType ft = FormTypeFactory.eINSTANCE.createFormType();
        ft.setId("ft1");
        ft.setName("Order");
        ft.setVersion(1);
        // One document type, dt-order, rooted at order; the document binding type links it into
        // the form type.
        ft.setDocumentTypeSet(df.createDocumentTypeSet());
        ft.getDocumentTypeSet().getDocumentTypes().add(df.createDocumentType());
        ft.getDocumentTypeSet().getDocumentTypes().get(0).setId("dt-order");
        ft.getDocumentTypeSet().getDocumentTypes().get(0).setRootElementType(order);
        DocumentBindingType dbt = FormTypeFactory.eINSTANCE.createDocumentBindingType();
        dbt.setId("dbt");
        dbt.setDocumentType(ft.getDocumentTypeSet().getDocumentTypes().get(0));
        ft.getDocumentBindingType().add(dbt);
        GroupControlType root = (GroupControlType) ControlTypeCreator.initControlType(
                FormTypeFactory.eINSTANCE.createGroupControlType());
        ft.setRootControlType(root);
        // The select is built from the Select1 EClass and bound to color; its item bindings are
        // then set up from that binding type.
        SelectControlType select = (SelectControlType) controlType(ft, fp.getSelect1ControlType(), color);
        FormTypeGenerator.setupSelectItemBindings(select, select.getBindingType());
        root.getControlTypes().add(select);
        // The section is bound to address and holds its inputs in the order street, city; the
        // form's controls follow this order when filled in below.
        GroupControlType section = (GroupControlType) controlType(ft, fp.getSectionControlType(), address);
        section.getControlTypes().add(controlType(ft, fp.getInputControlType(), street));
        section.getControlTypes().add(controlType(ft, fp.getInputControlType(), city));
        root.getControlTypes().add(section);

        // The instance mirrors the control types: index 0 is the select, index 1 the section,
        // whose controls 0 and 1 are street and city.
        Form form = FormInstantiator.newInstance(ft);
        GroupControl rootControl = form.getRootControl();
        rootControl.getControls().get(0).setValues(Arrays.asList("blue"));
        GroupControl sectionControl = (GroupControl) rootControl.getControls().get(1);
        sectionControl.getControls().get(0).setValues(Arrays.asList("1 Main St"));
        sectionControl.getControls().get(1).setValues(Arrays.asList("Springfield"));

        User owner = UserFactory.eINSTANCE.createUser();
        owner.setId("u1");
        owner.setTenant(UserFactory.eINSTANCE.createTenant());
        owner.getTenant().setId("t1");
        Application app = UserFactory.eINSTANCE.createApplication();
        app.setId("a1");
        app.setOwner(owner);
        // The application has an owner with tenant t1, and the same user and tenant ids are passed
        // to the submission.
        FormSubmissionType fst = FormSaveUtil.createFormSubmissionType(app, ft);
        FormSubmission fs = FormSubmissionCreator.createFormSubmission(form, fst, "u1", null,
                "127.0.0.1", FormSubmissionState.SUBMITTED_LITERAL, "t1", false, null, true);
        assertValues(fst, fs);
        // the form's document as exported XML; a Blob has no XML form (it is a database column)
        DocumentSubmission doc = fs.getDocuments().get(0);
        assertEquals("text/xml; target-namespace=; filename=order.xml", doc.getContentType());
        // JDBC Blob positions start at 1, so getBytes(1, length) reads the whole content; the
        // length is cast to int for the call.
        assertTrue(new String(doc.getContent().getBytes(1, (int) doc.getContent().length()), "UTF-8").contains("<order"));
        doc.setContent(null);

        // the type and the submission each in a resource of its own (an XML resource has one root)
        Map<String, byte[]> saved = new HashMap<String, byte[]>();
        ResourceSet out = resourceSet();
        saved.put("type", save(out, "type", fst));
        saved.put("submission", save(out, "submission", fs));
        ResourceSet in = resourceSet();
        // The type is loaded first into a resource with the URI it was saved under, so the
        // submission's references to it resolve within this resource set; assertValues then finds
        // the very same type object.
        FormSubmissionType fst2 = (FormSubmissionType) load(in, "type", saved);
        FormSubmission fs2 = (FormSubmission) load(in, "submission", saved);
        assertValues(fst2, fs2);
        // The document submission's name survives the round trip even though its content was
        // cleared before saving.
        assertEquals("order", fs2.getDocuments().get(0).getName());
    }

    @Test
    public void sourceReadsTheContentOfTheSubmissionOrOfItsContentData() throws Exception {
        SubmissionFactory f = SubmissionFactory.eINSTANCE;
        AttachmentSubmission as = f.createAttachmentSubmission();
        as.setName("photo.png");
        // The content type is built from "image/png" and the file name; getContentBody later gives
        // both back separately.
        as.setContentType(DocumentSubmissionSource.setAttachmentParameter("image/png", "photo.png"));
        ContentData data = f.createContentData();
        data.setData(new SerialBlob(new byte[] { 1, 2, 3 }));
        as.setContentData(data);

        // The submission has no content of its own, so the source reads the three bytes held by
        // its content data.
        DocumentSubmissionSource source = new DocumentSubmissionSource(as);
        assertEquals("photo.png", source.getName());
        assertEquals(3, read(source.getInputStream()).length);
        assertEquals("photo.png", source.getContentBody().getFilename());
        assertEquals("image/png", source.getContentBody().getMimeType());

        // Once the submission has content, the source reads it instead of the content data: one
        // byte, 9.
        as.setContent(new SerialBlob(new byte[] { 9 }));
        assertEquals(9, read(new DocumentSubmissionSource(as, "part").getInputStream())[0]);
    }

    /**
     * Reads one byte at a time until read returns -1; the stream is left open.
     */
    private static byte[] read(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int c;
        while ((c = is.read()) >= 0) {
            bos.write(c);
        }
        return bos.toByteArray();
    }

    /**
     * Used both before and after the XML round trip; fs.getFormType() must be the very submission
     * type object passed in.
     */
    private static void assertValues(FormSubmissionType fst, FormSubmission fs) {
        assertSame(fst, fs.getFormType());
        assertEquals(FormSubmissionState.SUBMITTED_LITERAL, fs.getState());
        // inserted at the front as each control is left: the section's group ahead of its children
        assertEquals(4, fs.getControls().size());
        // The section's group submission carries no value of its own, holds street and city in
        // order, and is the group each of them points back to.
        GroupControlSubmission group = (GroupControlSubmission) fs.getControls().get(0);
        assertEquals("address", group.getControlType().getName());
        assertNull(group.getValue());
        assertEquals(2, group.getControls().size());
        assertEquals("street", group.getControls().get(0).getControlType().getName());
        assertEquals("1 Main St", group.getControls().get(0).getValue());
        assertEquals("Springfield", group.getControls().get(1).getValue());
        assertSame(group, group.getControls().get(1).getGroupControl());
        // The select's submission is at index 3, the last of the four, and belongs to no group.
        ControlSubmission colorSubmission = fs.getControls().get(3);
        assertEquals("color", colorSubmission.getControlType().getName());
        assertEquals("blue", colorSubmission.getValue());
        assertNull(colorSubmission.getGroupControl());
        assertEquals(4, fst.getControlTypes().size());
    }

    /**
     * For example, bound to color: the new control gets ext id "color" and a binding type
     * "bt-color" on that node, and its id is added to the form type's save ids.
     */
    private ControlType controlType(FormType ft, EClass ec, NodeType bound) {
        ControlType ct = ControlTypeCreator.initControlType((ControlType) FormTypeFactory.eINSTANCE.create(ec));
        ct.setExtId(bound.getName());
        BindingType bt = FormTypeFactory.eINSTANCE.createBindingType();
        bt.setId("bt-" + bound.getName());
        bt.setNodeType(bound);
        ct.setBindingType(bt);
        ft.getSaveIds().add(ct.getId());
        return ct;
    }

    /**
     * Ids are "nt-" and "mg-" plus the name, so each name gets distinct ids; the model group is
     * named "sequence" and starts with no particles.
     */
    private ComplexElementType complex(String n) {
        ComplexElementType c = df.createComplexElementType();
        c.setId("nt-" + n);
        c.setName(n);
        ModelGroupType mgt = df.createModelGroupType();
        mgt.setId("mg-" + n);
        mgt.setName("sequence");
        c.setModelGroupType(mgt);
        return c;
    }

    /**
     * Each simple element appends itself to its parent's sequence, so the order of calls fixes the
     * order of particles.
     */
    private SimpleElementType simple(String n, ComplexElementType parent) {
        SimpleElementType s = df.createSimpleElementType();
        s.setId("nt-" + n);
        s.setName(n);
        ValueType vt = df.createValueType();
        vt.setId("vt-" + n);
        s.setValueType(vt);
        parent.getModelGroupType().getParticleTypes().add((ElementType) s);
        return s;
    }

    private static byte[] save(ResourceSet rs, String name, org.eclipse.emf.ecore.EObject root) throws Exception {
        // The URI only names the resource within the set; the bytes go to the stream, and load
        // reuses the same URI for the same name.
        Resource r = rs.createResource(URI.createURI("mem:/" + name + ".xml"));
        r.getContents().add(root);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        r.save(bos, null);
        return bos.toByteArray();
    }

    private static Object load(ResourceSet rs, String name, Map<String, byte[]> saved) throws Exception {
        Resource r = rs.createResource(URI.createURI("mem:/" + name + ".xml"));
        // The name must have been saved before, since the bytes come from the map under that name.
        r.load(new ByteArrayInputStream(saved.get(name)), null);
        return r.getContents().get(0);
    }

    private static ResourceSet resourceSet() {
        ResourceSet rs = new ResourceSetImpl();
        // Registering the XML factory for "xml" on this set gives createResource a factory for the
        // mem:/…xml URIs, whatever the global registry holds.
        rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xml", new XMLResourceFactoryImpl());
        return rs;
    }
}
