/*
 * newInstance builds the document node and hands its root element type to newElement, which
 * recurses through addGroup for complex content and calls newAttribute and newValue for the
 * leaves. No state is shared between calls, and each node is filled before its caller attaches it.
 * The namespace passes unchanged from the document type down to every element.
 */
package com.galranex.forms.document.instance.util;

import com.galranex.forms.document.instance.Attribute;
import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.Value;
import com.galranex.forms.document.type.AttributeType;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.ParticleType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.document.type.ValueType;
import com.galranex.util.UUIDGenerator;

/**
 * Creates the minimal valid instance of a document type: every element and attribute as often
 * as its minOccurs demands (a root element always once), each simple element and attribute with
 * one empty value. A choice creates its first alternative only. Every node gets a new id and
 * its type; elements take the type's name and the document type's target namespace.
 */
public class DocumentInstantiator {

    /**
     * Holds only static methods, so no instance is created.
     */
    private DocumentInstantiator() {
    }

    public static Document newInstance(DocumentType dt) {
        Document d = DocumentFactory.eINSTANCE.createDocument();
        d.setId(UUIDGenerator.generateUUID());
        d.setName(dt.getName());
        d.setType(dt);
        // Without a root element type the document stays without a root element, and XMLExporter
        // then writes only the XML declaration.
        if (dt.getRootElementType() != null)
            d.setRootElement(newElement(dt.getRootElementType(), dt.getTargetNamespace()));
        return d;
    }

    /** A new element of et with its required content. */
    public static Element newElement(ElementType et, String namespace) {
        Element e;
        if (et instanceof ComplexElementType) {
            ComplexElement ce = DocumentFactory.eINSTANCE.createComplexElement();
            ModelGroupType mgt = ((ComplexElementType) et).getModelGroupType();
            // A complex type without a model group gets no child elements.
            if (mgt != null)
                addGroup(ce, mgt, namespace);
            e = ce;
        } else {
            SimpleElement se = DocumentFactory.eINSTANCE.createSimpleElement();
            // Exactly one value, with a type but no text.
            se.getValues().add(newValue(((SimpleElementType) et).getValueType()));
            e = se;
        }
        e.setId(UUIDGenerator.generateUUID());
        e.setType(et);
        e.setName(et.getName());
        e.setNamespace(namespace);
        for (AttributeType at : et.getAttributeTypes()) {
            // Attributes with minOccurs 0 are skipped; a required attribute is added once,
            // whatever its minOccurs.
            if (at.getMinOccurs() > 0)
                e.getAttributes().add(newAttribute(at));
        }
        return e;
    }

    public static Attribute newAttribute(AttributeType at) {
        Attribute a = DocumentFactory.eINSTANCE.createAttribute();
        a.setId(UUIDGenerator.generateUUID());
        a.setType(at);
        a.setName(at.getName());
        a.getValues().add(newValue(at.getValueType()));
        return a;
    }

    public static Value newValue(ValueType vt) {
        Value v = DocumentFactory.eINSTANCE.createValue();
        v.setId(UUIDGenerator.generateUUID());
        v.setType(vt);
        return v;
    }

    private static void addGroup(ComplexElement ce, ModelGroupType mgt, String namespace) {
        // A choice is recognised only by the group's name "choice"; any other name is filled like
        // a sequence.
        boolean choice = "choice".equals(mgt.getName());
        // The group runs at least once even when its minOccurs is 0; with minOccurs 2, a sequence
        // of a and b gives a, b, a, b.
        for (int i = 0; i < Math.max(1, mgt.getMinOccurs()); i++) {
            for (ParticleType pt : mgt.getParticleTypes()) {
                if (pt instanceof ModelGroupType) {
                    // A nested group runs only when required, then repeats per its own minOccurs
                    // through the max above.
                    if (pt.getMinOccurs() > 0)
                        addGroup(ce, (ModelGroupType) pt, namespace);
                } else {
                    for (int j = 0; j < pt.getMinOccurs(); j++)
                        ce.getChildElements().add(newElement((ElementType) pt, namespace));
                }
                // A choice takes its first particle on each pass, even one with minOccurs 0, which
                // then adds nothing.
                if (choice)
                    break;
            }
        }
    }
}
