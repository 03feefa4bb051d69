/*
 * Builds in memory the order document type that the form instance tests bind to: order(name,
 * color, item(qty), address(city)). Each element type is a package-visible field, so tests can
 * bind control types to it and compare nodes with it. complex and simple give each type the id
 * "nt-" plus its name. add appends a child to its parent's sequence, so the order of the add calls
 * fixes every child index.
 */
package com.galranex.forms.form.instance.util;

import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeFactory;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.document.type.ValueType;

/**
 * An order document type: order(name, color [red|blue], item* (qty), address (city)).
 */
class TestDocs {

    /**
     * All fields are set once in the constructor and are not changed afterwards.
     */
    DocumentType dt;
    ComplexElementType order;
    SimpleElementType name;
    SimpleElementType color;
    ComplexElementType item;
    SimpleElementType qty;
    ComplexElementType address;
    SimpleElementType city;

    TestDocs() {
        DocumentTypeFactory f = DocumentTypeFactory.eINSTANCE;
        dt = f.createDocumentType();
        dt.setId("dt-order");
        dt.setName("order");
        order = complex("order");
        dt.setRootElementType(order);
        name = simple("name");
        color = simple("color");
        // Allowed values live on the value type that simple() attaches, so color becomes a select
        // in the form tests.
        color.getValueType().getAllowedValues().add("red");
        // The instantiator test reads this entry as value "blue" with label "Blue".
        color.getValueType().getAllowedValues().add("blue=Blue");
        item = complex("item");
        // MinOccurs 1 makes a new document hold one item, which gives one repeat row.
        item.setMinOccurs(1);
        item.setMaxOccurs(-1);
        qty = simple("qty");
        address = complex("address");
        city = simple("city");
        // Order's children get indexes in this sequence: name 0, color 1, item 2, address 3.
        add(order, name);
        add(order, color);
        add(order, item);
        add(item, qty);
        add(order, address);
        add(address, city);
    }

    /**
     * Each complex type gets a model group named "sequence" with id "mg-" plus its name. add()
     * appends children to that group.
     */
    private static ComplexElementType complex(String n) {
        ComplexElementType c = DocumentTypeFactory.eINSTANCE.createComplexElementType();
        c.setId("nt-" + n);
        c.setName(n);
        ModelGroupType mgt = DocumentTypeFactory.eINSTANCE.createModelGroupType();
        mgt.setId("mg-" + n);
        mgt.setName("sequence");
        c.setModelGroupType(mgt);
        return c;
    }

    /**
     * Each simple type gets its own value type with id "vt-" plus its name. This is where allowed
     * values are stored.
     */
    private static SimpleElementType simple(String n) {
        SimpleElementType s = DocumentTypeFactory.eINSTANCE.createSimpleElementType();
        s.setId("nt-" + n);
        s.setName(n);
        ValueType vt = DocumentTypeFactory.eINSTANCE.createValueType();
        vt.setId("vt-" + n);
        s.setValueType(vt);
        return s;
    }

    private static void add(ComplexElementType parent, ElementType child) {
        parent.getModelGroupType().getParticleTypes().add(child);
    }
}
