/*
 * Tests DocumentsUtil on document instances built in memory. The first test fills simple elements
 * under a root from Rison data converted to JSON, matching keys to element names in order, so a
 * repeated name takes successive array items. The second test merges a source document set into a
 * target set whose document is of a copied type with the same ids.
 */
package com.galranex.forms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.json.JSONObject;
import org.junit.Test;

import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.document.instance.util.DocumentInstantiator;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.util.DocumentTypeMerginatorTest;
import com.galranex.forms.document.instance.SimpleElement;

public class DocumentsUtilTest {

	/**
	 * Appends the new element to its parent, so the order of calls is the order of the children.
	 */
	private static SimpleElement simple(ComplexElement parent, String name) {
		SimpleElement e = DocumentFactory.eINSTANCE.createSimpleElement();
		e.setName(name);
		parent.getChildElements().add(e);
		return e;
	}

	@Test
	public void requestDataFillsTheElementsOfItsNamesInOrder() throws Exception {
		Document doc = DocumentFactory.eINSTANCE.createDocument();
		ComplexElement root = DocumentFactory.eINSTANCE.createComplexElement();
		root.setName("Document");
		doc.setRootElement(root);
		SimpleElement name = simple(root, "name");
		SimpleElement item1 = simple(root, "item");
		SimpleElement item2 = simple(root, "item");

		// In Rison, !' escapes a quote and !(a,b) is an array; the two "item" elements take "a"
		// and "b" in order, and "other" matches no element.
		JSONObject data = new JSONObject(FormsUtil.Rison2JSON("(name:'Ann O!'Neil',item:!(a,b),other:1)"));
		// Returns true here because values were set; the same call with the same data then returns
		// false.
		assertTrue(DocumentsUtil.initializeDocumentFromParameterData(doc, data, Collections.<String, String[]>emptyMap()));
		assertEquals("Ann O'Neil", name.getValues().get(0).getValue());
		assertEquals("a", item1.getValues().get(0).getValue());
		assertEquals("b", item2.getValues().get(0).getValue());
		// the same data again changes nothing
		assertFalse(DocumentsUtil.initializeDocumentFromParameterData(doc, data, Collections.<String, String[]>emptyMap()));
	}

	/**
	 * Assumes the root is a complex element whose i-th child is a simple element.
	 */
	private static SimpleElement child(Document d, int i) {
		return (SimpleElement) ((ComplexElement) d.getRootElement()).getChildElements().get(i);
	}

	@Test
	public void mergedDocumentsTakeTheNonEmptySourceValuesAndNewDocumentsAreCopied() {
		DocumentType type = DocumentTypeMerginatorTest.docType("t", DocumentTypeMerginatorTest.simple("n", "name"),
				DocumentTypeMerginatorTest.simple("e", "email"));
		// the flow's document type is another object with the same ids
		DocumentType flowType = EcoreUtil.copy(type);
		DocumentType other = DocumentTypeMerginatorTest.docType("o", DocumentTypeMerginatorTest.simple("x", "x"));

		DocumentSet src = DocumentFactory.eINSTANCE.createDocumentSet();
		Document s = DocumentInstantiator.newInstance(type);
		child(s, 0).getValues().get(0).setValue("Ann");
		// An empty source value, which the merge must not copy over the target's email.
		child(s, 1).getValues().get(0).setValue("");
		src.getDocuments().add(s);
		src.getDocuments().add(DocumentInstantiator.newInstance(other));
		DocumentSet dst = DocumentFactory.eINSTANCE.createDocumentSet();
		Document d = DocumentInstantiator.newInstance(flowType);
		// Only the email is set in the target, so the name has to come from the source.
		child(d, 1).getValues().get(0).setValue("ann@example.com");
		dst.getDocuments().add(d);

		DocumentsUtil.mergeDocuments(src, dst);

		assertEquals("Ann", child(d, 0).getValues().get(0).getValue());
		assertEquals("ann@example.com", child(d, 1).getValues().get(0).getValue());
		assertEquals(2, ((ComplexElement) d.getRootElement()).getChildElements().size());
		// The source document of the other type has no match in the target, so a copy of it is
		// added as a second document that keeps the same type object.
		assertEquals(2, dst.getDocuments().size());
		assertSame(other, dst.getDocuments().get(1).getType());
		assertNotSame(src.getDocuments().get(1), dst.getDocuments().get(1));
		// The source set keeps both of its documents.
		assertEquals(2, src.getDocuments().size());
		// The merged document keeps its own flow type rather than taking the source's type.
		assertSame(flowType, d.getType());
	}
}
