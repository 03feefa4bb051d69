/*
 * Checks FormTypeUtil.setupFormType on a form type that has controls but no document type. It must
 * generate a document type from the controls and rebind the form's controls to a document of that
 * type, keeping the values already entered. The test gives controls ext ids, instantiates the
 * default form, fills in values including a second repeat row, and runs the set-up. A second run
 * must replace the generated type rather than add another, and keep the values and the namespace.
 */
package com.galranex.forms.form.type.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.util.FormInstantiator;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.FormTypePackage;
import com.galranex.forms.form.type.GroupControlType;

public class FormTypeUtilTest {

    /**
     * Creates and initialises a control type with the given ext id. The ext id becomes the
     * generated element's name, and null is passed for the group and the section.
     */
    private static ControlType make(org.eclipse.emf.ecore.EClass ec, String name) {
        ControlType ct = ControlTypeCreator.initControlType((ControlType) FormTypeFactory.eINSTANCE.create(ec));
        ct.setExtId(name);
        return ct;
    }

    @Test
    public void setupFormTypeGeneratesTheFromScratchDocumentFromTheControls() {
        FormTypePackage p = FormTypePackage.eINSTANCE;
        FormType ft = FormTypeFactory.eINSTANCE.createFormType();
        ft.setName("Order");
        GroupControlType root = (GroupControlType) make(p.getGroupControlType(), null);
        ft.setRootControlType(root);
        root.getControlTypes().add(make(p.getInputControlType(), "customer"));
        // The submit control gets no element (see the existing comment), so it does not count
        // toward the particle total.
        root.getControlTypes().add(make(p.getSubmitControlType(), "send"));
        GroupControlType repeat = (GroupControlType) make(p.getRepeatControlType(), "line");
        GroupControlType section = (GroupControlType) make(p.getSectionControlType(), null);
        section.getControlTypes().add(make(p.getInputControlType(), "qty"));
        repeat.getControlTypes().add(section);
        root.getControlTypes().add(repeat);

        // The form is instantiated while the form type has no document type yet. The values
        // entered next must survive the set-up.
        Form form = FormInstantiator.newInstance(ft);
        ft.setDefaultForm(form);
        GroupControl rc = form.getRootControl();
        rc.getControls().get(0).setValues(Arrays.asList("Ann"));
        RepeatControl lines = (RepeatControl) rc.getControls().get(2);
        // Adds a second repeat row, giving rows 0 and 1 for the qty values "1" and "2".
        lines.addRepeatItem(1);
        ((GroupControl) lines.getControls().get(0)).getControls().get(0).setValues(Arrays.asList("1"));
        ((GroupControl) lines.getControls().get(1)).getControls().get(0).setValues(Arrays.asList("2"));

        FormTypeUtil.setupFormType(null, form, ft, "urn:order");

        DocumentType dt = ft.getDocumentTypeSet().getDocumentTypes().get(0);
        assertEquals("urn:order", dt.getTargetNamespace());
        ComplexElementType formEt = (ComplexElementType) dt.getRootElementType();
        // the submit button has no element
        assertEquals(2, formEt.getModelGroupType().getParticleTypes().size());
        assertEquals("customer", formEt.getModelGroupType().getParticleTypes().get(0).getName());
        // After set-up, the customer control type's binding points at the generated customer
        // element type.
        assertSame(formEt.getModelGroupType().getParticleTypes().get(0), root.getControlTypes().get(0).getBindingType().getNodeType());

        Document doc = form.getBindingDocuments().get(0);
        assertSame(dt, doc.getType());
        ComplexElement formEl = (ComplexElement) doc.getRootElement();
        assertEquals("Ann", ((SimpleElement) formEl.getChildElements().get(0)).getValues().get(0).getValue());
        // There are three children, customer plus two line elements. The unnamed section adds no
        // element level, so qty is each line's child 0.
        assertEquals(3, formEl.getChildElements().size());
        for (int i = 0; i < 2; i++) {
            ComplexElement line = (ComplexElement) formEl.getChildElements().get(1 + i);
            assertEquals("line", line.getName());
            assertEquals(String.valueOf(i + 1), ((SimpleElement) line.getChildElements().get(0)).getValues().get(0).getValue());
            Control qty = ((GroupControl) lines.getControls().get(i)).getControls().get(0);
            // Each row's qty control is bound to the qty element in the line with the same index.
            assertSame(line.getChildElements().get(0), qty.getBinding().getNode());
        }

        // a second set-up replaces the from-scratch type and keeps the values
        FormTypeUtil.setupFormType(null, form, ft, null);
        // There is still one document type and one document, so the generated type is replaced and
        // not added.
        assertEquals(1, ft.getDocumentTypeSet().getDocumentTypes().size());
        assertEquals(1, form.getDocumentSet().getDocuments().size());
        assertEquals("urn:order", ft.getDocumentTypeSet().getDocumentTypes().get(0).getTargetNamespace());
        formEl = (ComplexElement) form.getBindingDocuments().get(0).getRootElement();
        assertEquals("Ann", ((SimpleElement) formEl.getChildElements().get(0)).getValues().get(0).getValue());
    }
}
