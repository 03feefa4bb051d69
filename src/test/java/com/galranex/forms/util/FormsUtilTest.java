/*
 * Exercises FormsUtil's static helpers, one group per test. The groups are template resolution for
 * URLs and messages, joining relative URLs to base URLs, and making XML names and ASCII text from
 * labels. They also cover stripping script from label HTML, change tracking and the dirty flag,
 * and parsing Rison-style request data into JSON. The rest find the from-scratch document type,
 * its binding and its document, and move between a table's header, repeat, rows and cells. Each
 * test builds only the model objects it needs; the one shared fixture is the resolver.
 */
package com.galranex.forms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.json.JSONObject;
import org.junit.Test;

import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeFactory;
import com.galranex.forms.document.type.xsdtype.XSDTypeFactory;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.FormPackage;
import com.galranex.forms.form.instance.LabelControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.instance.TableControl;
import com.galranex.forms.form.instance.TableHeaderControl;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;

import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.util.ParameterResolver;

public class FormsUtilTest {

	/**
	 * A new resolver is made for each call. Only name is defined, and its value holds a space and
	 * an ampersand so that encoded and raw insertion can be told apart; any other placeholder
	 * stays unresolved.
	 */
	private static ParameterResolver resolver() {
		ParameterResolver r = new ParameterResolver();
		r.setParameter("name", "a b&c");
		return r;
	}

	@Test
	public void urlTemplatesAreEncodedAndUnresolvedOnesEmptied() {
		// With one argument the value is expected to be form-encoded (space to +, & to %26) and an
		// unresolved placeholder to become empty; the call with false, true is expected to insert
		// the raw value and keep {missing} as written.
		assertEquals("http://x/q?n=a+b%26c&m=", FormsUtil.resolveUrl("http://x/q?n={name}&m={missing}", resolver()));
		assertEquals("to a b&c {missing}", FormsUtil.resolveUrl("to {name} {missing}", resolver(), false, true));
	}

	@Test
	public void messageTemplatesKeepWhatCannotBeResolved() {
		// Message templates get the raw value and keep unknown placeholders. With a null resolver
		// the text comes back unchanged. isTemplatized is expected to accept a braced dotted name
		// but not braces that hold spaces.
		assertEquals("Hello a b&c, {missing}", FormsUtil.resolveTemplate("Hello {name}, {missing}", resolver()));
		assertEquals("{name}", FormsUtil.resolveTemplate("{name}", null));
		assertTrue(FormsUtil.isTemplatized("x {subject.id} y"));
		assertFalse(FormsUtil.isTemplatized("x { y }"));
	}

	@Test
	public void relativeUrlsGoAfterTheApplicationBaseElseTheServerBase() {
		// A path with a leading slash joins the application base without a doubled slash; with an
		// empty application base a relative name goes after the server base instead; an absolute
		// URL is returned as given.
		assertEquals("http://app/docs/a.xml", FormsUtil.getUrl("/docs/a.xml", "http://app/", "http://srv/"));
		assertEquals("http://srv/a.xml", FormsUtil.getUrl("a.xml", "", "http://srv/"));
		assertEquals("https://other/a", FormsUtil.getUrl("https://other/a", "http://app/", "http://srv/"));
	}

	@Test
	public void namesMadeFromLabelsAreValidXmlNames() {
		// A leading digit gets an underscore prefix and the space becomes an underscore, since an
		// XML name cannot start with a digit or hold a space. Accented letters map to their base
		// letter, and text with no ASCII equivalent falls back to the given default.
		assertEquals("_1st_name", FormsUtil.toValidQName("1st name"));
		assertEquals("Cafe", FormsUtil.convertUnicodeToAsciiEquivalent("Café"));
		assertEquals("Name", FormsUtil.convertUnicodeToAsciiEquivalent("日本", "Name"));
	}

	@Test
	public void labelsLoseScriptButKeepMarkup() {
		// The onclick attribute and the whole script element, content included, are expected to be
		// dropped, while b and a with its href stay; isXSSSafeString is expected to reject an img
		// tag.
		assertEquals("<b>hi</b><a href=\"x\">l</a>",
				FormsUtil.makeXSSSafeHtml("<b onclick=\"evil()\">hi</b><script>evil()</script><a href=\"x\">l</a>"));
		assertFalse(FormsUtil.isXSSSafeString("<img src=x>"));
	}

	@Test
	public void changesMadeWhileTrackingMakeTheFormDirty() {
		Form form = FormFactory.eINSTANCE.createForm();
		form.setExtId("a");
		// A new form is not dirty. A change counts only between startChangeTracking and
		// stopChangeTracking, and clearDirty resets the flag, so the change made after stopping
		// leaves the form clean.
		assertFalse(FormsUtil.isDirty(form));
		FormsUtil.startChangeTracking(form);
		form.setExtId("b");
		assertTrue(FormsUtil.hasUnsavedChanges(form));
		FormsUtil.clearDirty(form);
		FormsUtil.stopChangeTracking(form);
		form.setExtId("c");
		assertFalse(FormsUtil.isDirty(form));
	}

	@Test
	public void requestDataIsRisonWithItsTemplatesResolved() throws Exception {
		// as SubmissionsResource2 and ActivityViewResource write it
		Map<String, String[]> params = new HashMap<String, String[]>();
		// The value uses Rison-style notation: parentheses for an object, quoted strings with a
		// backslash-escaped quote, !t for true and !( ) for an array. The {name} inside a string
		// is expected to come back resolved.
		params.put("_data", new String[] { "(tenantId:'t1', userId:'O\\'Neil', n:5, ok:!t, tags:!('a b',c), who:'{name}')" });
		JSONObject j = FormsUtil.resolveParameterData(resolver(), params);
		assertEquals("O'Neil", j.getString("userId"));
		assertEquals(5, j.getInt("n"));
		assertTrue(j.getBoolean("ok"));
		assertEquals("a b", j.getJSONArray("tags").getString(0));
		assertEquals("a b&c", j.getString("who"));
		// Text that is already JSON passes through Rison2JSON unchanged, and a request with no
		// _data parameter gives null rather than an empty object.
		assertEquals("{\"a\":[1]}", FormsUtil.Rison2JSON("{\"a\":[1]}"));
		assertNull(FormsUtil.resolveParameterData(resolver(), new HashMap<String, String[]>()));
	}

	@Test
	public void theFromScratchDocumentTypeIsTheFirstNotMadeFromASchema() {
		// The schema-made type is added first, so returning scratch shows the lookup skips
		// schema-based types instead of taking the first entry.
		FormType ft = FormTypeFactory.eINSTANCE.createFormType();
		ft.setDocumentTypeSet(DocumentTypeFactory.eINSTANCE.createDocumentTypeSet());
		DocumentType xsd = XSDTypeFactory.eINSTANCE.createXSDDocumentType();
		DocumentType scratch = DocumentTypeFactory.eINSTANCE.createDocumentType();
		ft.getDocumentTypeSet().getDocumentTypes().add(xsd);
		ft.getDocumentTypeSet().getDocumentTypes().add(scratch);
		assertSame(scratch, FormsUtil.findFromScratchDocumentType(ft));
		assertFalse(FormsUtil.isFromScratchDocumentType(xsd));

		// The binding type is found through its document type being the from-scratch one;
		// findDocumentInstance matches a document by its type and gives null when no document has
		// that type.
		DocumentBindingType dbt = FormTypeFactory.eINSTANCE.createDocumentBindingType();
		dbt.setDocumentType(scratch);
		ft.getDocumentBindingType().add(dbt);
		assertSame(dbt, FormsUtil.findFromScratchDocumentBindingType(ft));

		Form form = FormFactory.eINSTANCE.createForm();
		form.setDocumentSet(DocumentFactory.eINSTANCE.createDocumentSet());
		Document doc = DocumentFactory.eINSTANCE.createDocument();
		doc.setType(scratch);
		form.getDocumentSet().getDocuments().add(doc);
		assertSame(doc, FormsUtil.findDocumentInstance(form, scratch));
		assertNull(FormsUtil.findDocumentInstance(form, xsd));
	}

	/**
	 * Looks up the EClass by name in the form package and lets EcoreUtil instantiate it, so each
	 * test can build any control kind from a string.
	 */
	private static Control create(String eClass) {
		return (Control) EcoreUtil.create((EClass) FormPackage.eINSTANCE.getEClassifier(eClass));
	}

	@Test
	public void aTableColumnIsTheHeaderLabelAndTheItemAtItsIndexInEachRow() {
		// The table has a header of two labels and one repeat whose two sections are rows; only
		// row1 holds a cell.
		TableControl table = (TableControl) create("TableControl");
		TableHeaderControl header = (TableHeaderControl) create("TableHeaderControl");
		table.setTableHeader(header);
		LabelControl label0 = (LabelControl) create("LabelControl");
		LabelControl label1 = (LabelControl) create("LabelControl");
		header.getControls().add(label0);
		header.getControls().add(label1);
		RepeatControl repeat = (RepeatControl) create("RepeatControl");
		table.getControls().add(repeat);
		SectionControl row0 = (SectionControl) create("SectionControl");
		SectionControl row1 = (SectionControl) create("SectionControl");
		repeat.getControls().add(row0);
		repeat.getControls().add(row1);
		Control cell = create("InputControl");
		row1.getControls().add(cell);

		// Header label 1 lines up with row 1, which is the column pairing the test name describes.
		// getRowInTable gives null past the last row, and the cell is expected to lead back to
		// both the table header and its own row.
		assertSame(header, FormsUtil.getTableHeaderForLabel(label1));
		assertSame(table, FormsUtil.getTableForTableHeader(header));
		assertSame(repeat, FormsUtil.getRepeatInTable(table));
		assertSame(row1, FormsUtil.getRowInTable(table, 1));
		assertNull(FormsUtil.getRowInTable(table, 2));
		assertSame(header, FormsUtil.getTableHeaderForControl(cell));
		assertSame(row1, FormsUtil.getRepeatItemForControl(cell));
		assertTrue(FormsUtil.isRepeatItem(row0));
	}
}
