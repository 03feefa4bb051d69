/*
 * Checks that FormTypeGenerator.generate builds a group of control types from a document type: one
 * bound control type for each element below the root. The test walks both trees, compares the set
 * of element types with the set of bound node types, and then checks the kind of control made for
 * each element. The kinds are: input for a plain simple element, single select for one with
 * allowed values, repeat for a repeatable complex element, and section for a complex element.
 * Binding types must end up under the form type's one document binding type. The helpers here are
 * like those in TestDocs, but they give no id to model groups or value types.
 */
package com.galranex.forms.form.type.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.junit.Test;

import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeFactory;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.document.type.ValueType;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.InputControlType;
import com.galranex.forms.form.type.RepeatControlType;
import com.galranex.forms.form.type.Select1ControlType;
import com.galranex.forms.form.type.SectionControlType;

public class FormTypeGeneratorTest {

    @Test
    public void generatesAControlForEachElement() {
        // person(name, gender [m|f], phone* (number), address (city, zip))
        DocumentType dt = DocumentTypeFactory.eINSTANCE.createDocumentType();
        dt.setId("dt");
        ComplexElementType person = complex("person");
        dt.setRootElementType(person);
        SimpleElementType gender = simple("gender");
        gender.getValueType().getAllowedValues().add("m");
        gender.getValueType().getAllowedValues().add("f");
        ComplexElementType phone = complex("phone");
        // Phone is repeatable (maxOccurs -1) and keeps its default minOccurs. It is generated as a
        // repeat.
        phone.setMaxOccurs(-1);
        ComplexElementType address = complex("address");
        add(person, simple("name"));
        add(person, gender);
        add(person, phone);
        add(phone, simple("number"));
        add(person, address);
        add(address, simple("city"));
        add(address, simple("zip"));

        FormType ft = FormTypeFactory.eINSTANCE.createFormType();
        ft.setDocumentTypeSet(DocumentTypeFactory.eINSTANCE.createDocumentTypeSet());
        // The document type is placed in the form type's document type set before generating. The
        // check on document binding types reads this form type.
        ft.getDocumentTypeSet().getDocumentTypes().add(dt);

        GroupControlType group = FormTypeGenerator.generate(ft, dt);

        // eAllContents leaves out person itself and reaches the nested elements. That gives seven:
        // name, gender, phone, number, address, city and zip.
        List<ElementType> elements = new ArrayList<ElementType>();
        for (Iterator<EObject> it = person.eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof ElementType)
                elements.add((ElementType) o);
        }
        List<Object> bound = new ArrayList<Object>();
        // Only control types whose binding points at an element type are counted, so seven are
        // expected here.
        for (Iterator<EObject> it = group.eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof ControlType && ((ControlType) o).getBindingType().getNodeType() instanceof ElementType)
                bound.add(((ControlType) o).getBindingType().getNodeType());
        }
        // one bound control type per element (the repeat's item section is not bound)
        assertEquals(elements.size(), bound.size());
        // The sizes are equal and every element is present, so each element is bound exactly once.
        assertTrue(bound.containsAll(elements));

        // Child indexes follow the order of person's particles: name 0, gender 1, phone 2, address
        // 3.
        assertTrue(group.getControlTypes().get(0) instanceof InputControlType);
        assertTrue(group.getControlTypes().get(1) instanceof Select1ControlType);
        RepeatControlType repeat = (RepeatControlType) group.getControlTypes().get(2);
        assertTrue(repeat.getControlTypes().get(0) instanceof SectionControlType);
        SectionControlType addr = (SectionControlType) group.getControlTypes().get(3);
        assertEquals(2, addr.getControlTypes().size());
        // The control type's ext id is taken from the element name, so the second address child is
        // "zip".
        assertEquals("zip", addr.getControlTypes().get(1).getExtId());
        // the binding types hang under the document binding type of the document type
        assertEquals(1, ft.getDocumentBindingType().size());
        assertTrue(ft.getDocumentBindingType().get(0).getBindingTypes().contains(addr.getBindingType()));
    }

    /**
     * Builds a complex element type with id "nt-" plus its name and an empty "sequence" model
     * group for its children.
     */
    private static ComplexElementType complex(String n) {
        ComplexElementType c = DocumentTypeFactory.eINSTANCE.createComplexElementType();
        c.setId("nt-" + n);
        c.setName(n);
        ModelGroupType mgt = DocumentTypeFactory.eINSTANCE.createModelGroupType();
        mgt.setName("sequence");
        c.setModelGroupType(mgt);
        return c;
    }

    /**
     * Builds a simple element type with a value type that has no id. Allowed values are added to
     * that value type.
     */
    private static SimpleElementType simple(String n) {
        SimpleElementType s = DocumentTypeFactory.eINSTANCE.createSimpleElementType();
        s.setId("nt-" + n);
        s.setName(n);
        ValueType vt = DocumentTypeFactory.eINSTANCE.createValueType();
        s.setValueType(vt);
        return s;
    }

    /**
     * Appends the child to the parent's sequence, so calls made later give later child indexes.
     */
    private static void add(ComplexElementType parent, ElementType child) {
        parent.getModelGroupType().getParticleTypes().add(child);
    }
}
