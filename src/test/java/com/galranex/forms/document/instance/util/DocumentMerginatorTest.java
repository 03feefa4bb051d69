/*
 * Tests merging a form document's values into a flow document. The form's type is first merged
 * into the flow's type with DocumentTypeMerginator, and the map it records from form element types
 * to flow element types is then handed to DocumentMerginator. The test checks a full merge first,
 * then a merge limited to a list of referenced nodes.
 */
package com.galranex.forms.document.instance.util;

import static com.galranex.forms.document.type.util.DocumentTypeMerginatorTest.complex;
import static com.galranex.forms.document.type.util.DocumentTypeMerginatorTest.docType;
import static com.galranex.forms.document.type.util.DocumentTypeMerginatorTest.simple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.util.DocumentTypeMerginator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DocumentMerginatorTest {

    /**
     * These helpers assume a SimpleElement that has at least one value, and they write or read
     * only the first one.
     */
    static void set(Element e, String value) {
        ((SimpleElement) e).getValues().get(0).setValue(value);
    }

    static String value(Element e) {
        return ((SimpleElement) e).getValues().get(0).getValue();
    }

    @Test
    public void mergesValuesIntoTheFlowDocument() {
        // Both types have a "name" element, which the merge must match instead of adding it a
        // second time.
        DocumentType flowType = docType("flow", simple("f-name", "name"), simple("f-note", "note"));
        DocumentType formType = docType("form", simple("s-email", "email"), simple("s-name", "name"),
                complex("s-addr", "address", simple("s-city", "city")));
        DocumentTypeMerginator dtm = new DocumentTypeMerginator(flowType);
        // After this, flowType also has the form's email and address, which is why the flow
        // document below ends up with four children.
        dtm.mergeDocumentTypes(formType, flowType);

        Document flowDoc = DocumentInstantiator.newInstance(flowType);
        List<Element> fc = ((ComplexElement) flowDoc.getRootElement()).getChildElements();
        set(fc.get(0), "Ann");
        set(fc.get(1), "keep");
        Document formDoc = DocumentInstantiator.newInstance(formType);
        List<Element> sc = ((ComplexElement) formDoc.getRootElement()).getChildElements();
        set(sc.get(0), "ann@example.com");
        // the form's empty name does not clear the flow's
        set(sc.get(1), "");
        set(((ComplexElement) sc.get(2)).getChildElements().get(0), "Rome");

        DocumentMerginator dm = new DocumentMerginator(flowDoc);
        // The type map has to be set before mergeDocuments, because merged values are placed under
        // the flow types it names.
        dm.set_NTMerges(dtm.get_noNTMerges());
        dm.mergeDocuments(formDoc);

        // flow type order: name, note, email, address
        assertEquals(4, fc.size());
        // "Ann" stays although the form's name is empty, and note, which exists only in the flow,
        // keeps its value.
        assertEquals("Ann", value(fc.get(0)));
        assertEquals("keep", value(fc.get(1)));
        assertEquals("ann@example.com", value(fc.get(2)));
        // The email element added to the flow has exactly the flow type the map assigns to the
        // form's email type.
        assertSame(dtm.get_noNTMerges().get(sc.get(0).getType()), fc.get(2).getType());
        Element city = ((ComplexElement) fc.get(3)).getChildElements().get(0);
        assertEquals("Rome", value(city));
        // The nested city's type belongs to flowType, so nested types were merged as well.
        assertSame(flowType, city.getType().getDocumentType());

        // with referenced nodes only those come in: a new value for name, nothing else
        set(sc.get(1), "Bob");
        set(sc.get(0), "bob@example.com");
        List<com.galranex.forms.document.instance.Node> referenced = new ArrayList<com.galranex.forms.document.instance.Node>();
        referenced.add(sc.get(1));
        // Only the form's name element is referenced, so only it should be merged.
        dm = new DocumentMerginator(flowDoc, referenced);
        dm.set_NTMerges(dtm.get_noNTMerges());
        dm.mergeDocuments(formDoc);
        assertEquals("Bob", value(fc.get(0)));
        assertEquals("ann@example.com", value(fc.get(2)));
    }
}
