/*
 * Checks that FormInstantiator turns a form type into a form whose controls are bound to elements
 * of a new document. It also checks that initialize reloads values and repeat items from a
 * supplied document set. formType() links the TestDocs document type through a DocumentTypeSet and
 * one DocumentBindingType. It then builds a root group of input, select1, repeat and section
 * controls, each bound through a BindingType to one of TestDocs' node types. The second test edits
 * a control and uses DocumentStateExtractor to write it back into the form's bound document.
 */
package com.galranex.forms.form.instance.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.util.DocumentInstantiator;
import com.galranex.forms.document.type.DocumentTypeFactory;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.InputControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.instance.Select1Control;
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

public class FormInstantiatorTest {

    /**
     * JUnit makes a new test instance for each test method, so each test builds its types on a
     * fresh TestDocs.
     */
    private final TestDocs docs = new TestDocs();

    private ControlType controlType(org.eclipse.emf.ecore.EClass ec, NodeType bound) {
        // Creates an instance of whichever control type class ec names and initialises it. It then
        // binds it to bound through a binding type whose id is "bt-" plus the node name, e.g.
        // "bt-name".
        ControlType ct = ControlTypeCreator.initControlType((ControlType) FormTypeFactory.eINSTANCE.create(ec));
        BindingType bt = FormTypeFactory.eINSTANCE.createBindingType();
        bt.setId("bt-" + bound.getName());
        bt.setNodeType(bound);
        ct.setBindingType(bt);
        return ct;
    }

    /** input(name), select1(color), repeat(item) of section with input(qty), section(address) with input(city) */
    private FormType formType() {
        FormTypePackage p = FormTypePackage.eINSTANCE;
        FormType ft = FormTypeFactory.eINSTANCE.createFormType();
        ft.setDocumentTypeSet(DocumentTypeFactory.eINSTANCE.createDocumentTypeSet());
        ft.getDocumentTypeSet().getDocumentTypes().add(docs.dt);
        DocumentBindingType dbt = FormTypeFactory.eINSTANCE.createDocumentBindingType();
        dbt.setId("dbt");
        dbt.setDocumentType(docs.dt);
        ft.getDocumentBindingType().add(dbt);

        GroupControlType root = FormTypeFactory.eINSTANCE.createGroupControlType();
        ControlTypeCreator.initControlType(root);
        ft.setRootControlType(root);
        root.getControlTypes().add(controlType(p.getInputControlType(), docs.name));
        SelectControlType select = (SelectControlType) controlType(p.getSelect1ControlType(), docs.color);
        // Gives the select its item bindings from the select's own binding type; the first test
        // expects three items to come from this.
        FormTypeGenerator.setupSelectItemBindings(select, select.getBindingType());
        root.getControlTypes().add(select);
        GroupControlType repeat = (GroupControlType) controlType(p.getRepeatControlType(), docs.item);
        // The item section gets no binding type; it only groups the qty input, which binds to the
        // item's first child.
        GroupControlType itemSection = (GroupControlType) ControlTypeCreator.initControlType(
                (ControlType) FormTypeFactory.eINSTANCE.create(p.getSectionControlType()));
        itemSection.getControlTypes().add(controlType(p.getInputControlType(), docs.qty));
        repeat.getControlTypes().add(itemSection);
        root.getControlTypes().add(repeat);
        GroupControlType address = (GroupControlType) controlType(p.getSectionControlType(), docs.address);
        address.getControlTypes().add(controlType(p.getInputControlType(), docs.city));
        root.getControlTypes().add(address);
        return ft;
    }

    @Test
    public void newInstanceBindsControlsToANewDocument() {
        Form form = FormInstantiator.newInstance(formType());

        // Instantiation creates exactly one document, the same one the form's first document
        // binding points at.
        assertEquals(1, form.getDocumentSet().getDocuments().size());
        Document doc = form.getDocumentSet().getDocuments().get(0);
        ComplexElement order = (ComplexElement) doc.getRootElement();
        assertSame(doc, form.getDocumentBinding().get(0).getDocument());

        GroupControl root = form.getRootControl();
        assertEquals(4, root.getControls().size());
        InputControl name = (InputControl) root.getControls().get(0);
        // The name input binds to the root element's first child; item, used below, is the child
        // at index 2.
        assertSame(order.getChildElements().get(0), name.getBinding().getNode());

        Select1Control color = (Select1Control) root.getControls().get(1);
        assertEquals(3, color.getSelectItems().size());
        assertEquals("", color.getSelectItems().get(0).getValue());
        assertEquals("blue", color.getSelectItems().get(2).getValue());
        assertEquals("Blue", color.getSelectItems().get(2).getLabel());

        RepeatControl repeat = (RepeatControl) root.getControls().get(2);
        // A new document holds one item, so the repeat starts with one section.
        assertEquals(1, repeat.getControls().size());
        Element item = order.getChildElements().get(2);
        assertSame(item, repeat.getBinding().getNode());
        Control qty = ((GroupControl) repeat.getControls().get(0)).getControls().get(0);
        assertSame(((ComplexElement) item).getChildElements().get(0), qty.getBinding().getNode());

        SectionControl address = (SectionControl) root.getControls().get(3);
        Control city = address.getControls().get(0);
        assertEquals("city", ((Element) city.getBinding().getNode()).getName());
        // The city element's container is the address element the section is bound to, so the
        // nested binding stays inside its parent's element.
        assertSame(address.getBinding().getNode(), city.getBinding().getNode().eContainer());
    }

    @Test
    public void initializeLoadsValuesAndRepeatItemsFromDocuments() {
        Form form = FormInstantiator.newInstance(formType());

        Document data = DocumentInstantiator.newInstance(docs.dt);
        ComplexElement order = (ComplexElement) data.getRootElement();
        value(order.getChildElements().get(0), "Bob");
        // A second item is created with no parent and inserted at index 3, right after the first
        // item at index 2. The document then holds two items, with qty "3" and "4".
        ComplexElement item2 = (ComplexElement) DocumentInstantiator.newElement(docs.item, null);
        order.getChildElements().add(3, item2);
        value(((ComplexElement) order.getChildElements().get(2)).getChildElements().get(0), "3");
        value(item2.getChildElements().get(0), "4");
        DocumentSet ds = DocumentFactory.eINSTANCE.createDocumentSet();
        ds.getDocuments().add(data);

        // Loads the data document's values into the form; each item becomes one repeat section, in
        // document order.
        FormInstantiator.initialize(form, ds);

        GroupControl root = form.getRootControl();
        assertEquals(Arrays.asList("Bob"), root.getControls().get(0).getValues());
        RepeatControl repeat = (RepeatControl) root.getControls().get(2);
        assertEquals(2, repeat.getControls().size());
        assertEquals(Arrays.asList("3"), ((GroupControl) repeat.getControls().get(0)).getControls().get(0).getValues());
        assertEquals(Arrays.asList("4"), ((GroupControl) repeat.getControls().get(1)).getControls().get(0).getValues());
        // The form binds a different Document object with the same id as data, so the write-back
        // below is read from the form's document, not from data.
        assertTrue(form.getBindingDocuments().get(0) != data);
        assertEquals(data.getId(), form.getBindingDocuments().get(0).getId());

        // the controls' state goes back into the bound document
        root.getControls().get(0).setValues(Arrays.asList("Ann"));
        // Copies control values into the form's bound document, so "Ann" replaces "Bob" as the
        // first value of the name element.
        DocumentStateExtractor.extractState(form);
        Element name = ((ComplexElement) form.getBindingDocuments().get(0).getRootElement()).getChildElements().get(0);
        assertEquals("Ann", ((SimpleElement) name).getValues().get(0).getValue());
    }

    /**
     * Assumes e is a simple element that already has at least one value; otherwise the cast or
     * get(0) throws.
     */
    private static void value(Element e, String v) {
        ((SimpleElement) e).getValues().get(0).setValue(v);
    }
}
