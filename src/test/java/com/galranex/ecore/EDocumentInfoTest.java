/*
 * Checks that EMF objects can be used in XSLT 2.0 stylesheets compiled by EcoreTransformerFactory,
 * either as the source document wrapped in EDocumentInfo or as parameters (a list iterator from
 * ENodeInfo, a single object, or a Java list). Each test compiles a stylesheet written inline and
 * compares the text it produces. Together they pin down the mapping: objects become elements named
 * after their EClass, single-valued attributes become XML attributes, and containment references
 * and multi-valued features become child elements.
 */
package com.galranex.ecore;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.impl.InputControlImpl;

public class EDocumentInfoTest {

	/**
	 * Compiles the stylesheet, sets at most one parameter (none when param is null) and returns
	 * the text the transformation writes; source is typed as Object, so a caller must pass
	 * something that is a Source or the cast fails.
	 */
	private static String transform(String xsl, Object source, String param, Object value) throws Exception {
		Transformer t = EcoreTransformerFactory.INSTANCE
				.newTemplates(new StreamSource(new StringReader(xsl))).newTransformer();
		if (param != null) {
			t.setParameter(param, value);
		}
		StringWriter sw = new StringWriter();
		t.transform((javax.xml.transform.Source) source, new StreamResult(sw));
		return sw.toString();
	}

	/**
	 * Text output makes the result exactly the value-of text, with no XML declaration or markup;
	 * each stylesheet appends its templates and the closing tag.
	 */
	private static final String HEAD = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:output method='text'/>";

	@Test
	public void stylesheetWalksTheObjectTreeAsElementsAndAttributes() throws Exception {
		Form form = FormFactory.eINSTANCE.createForm();
		form.setId("f1");
		GroupControl root = FormFactory.eINSTANCE.createGroupControl();
		form.setRootControl(root);
		Control name = new InputControlImpl();
		name.setLabel("Name");
		name.setValues(Arrays.asList("Ann", "Bob"));
		Control city = new InputControlImpl();
		city.setLabel("City");
		city.setVisible(false);
		root.getControls().add(name);
		root.getControls().add(city);

		// For each control, prints label, visible, values joined by commas, the number of sibling
		// controls and the parent element's name.
		String xsl = HEAD + "<xsl:template match='/Form'>"
				+ "<xsl:value-of select='@id'/>:<xsl:for-each select='rootControl/controls'>"
				+ "[<xsl:value-of select='@label'/>|<xsl:value-of select='@visible'/>|"
				+ "<xsl:value-of select='values' separator=','/>|<xsl:value-of select='count(../controls)'/>"
				+ "|<xsl:value-of select='name(..)'/>]</xsl:for-each>"
				+ "</xsl:template></xsl:stylesheet>";

		// The template matches /Form, so the document element is named after the form's EClass.
		// Tracing the expected text: Name never set visible yet prints true; City has no values,
		// so nothing appears between its bars; both count 2 siblings; and the parent element is
		// named rootControl, after the reference that holds the controls rather than after its
		// class.
		String out = transform(xsl, new EDocumentInfo(form, null, EcoreConfiguration.INSTANCE), null, null);
		assertEquals("f1:[Name|true|Ann,Bob|2|rootControl][City|false||2|rootControl]", out);
	}

	@Test
	public void listIteratorHandsObjectsToTheStylesheetAsElements() throws Exception {
		Control a = new InputControlImpl();
		a.setLabel("A");
		Control b = new InputControlImpl();
		b.setLabel("B");
		String xsl = HEAD + "<xsl:param name='items'/><xsl:template match='/'>"
				+ "<xsl:for-each select='$items'><xsl:value-of select='concat(name(), \"=\", @label, \";\")'/></xsl:for-each>"
				+ "<xsl:value-of select='count(/*)'/></xsl:template></xsl:stylesheet>";
		String out = transform(xsl, EcoreTransformerFactory.NULL_SOURCE, "items",
				ENodeInfo.createListIterator(Arrays.asList(a, b)));
		assertEquals("InputControl=A;InputControl=B;0", out);
	}

	@Test
	public void objectsGivenAsParametersAreElements() throws Exception {
		Control a = new InputControlImpl();
		a.setLabel("A");
		Control b = new InputControlImpl();
		b.setLabel("B");
		String xsl = HEAD + "<xsl:param name='control'/><xsl:param name='controls'/><xsl:template match='/'>"
				+ "<xsl:value-of select='$control/@label'/>:<xsl:value-of select='$controls/@label' separator=','/>"
				+ "</xsl:template></xsl:stylesheet>";
		// Built by hand because two parameters are needed. The single object gives one element,
		// and the list gives a sequence whose labels join as A,B.
		Transformer t = EcoreTransformerFactory.INSTANCE.newTemplates(new StreamSource(new StringReader(xsl))).newTransformer();
		t.setParameter("control", a);
		t.setParameter("controls", Arrays.asList(a, b));
		StringWriter out = new StringWriter();
		t.transform(EcoreTransformerFactory.NULL_SOURCE, new StreamResult(out));
		assertEquals("A:A,B", out.toString());
	}
}
