package com.galranex.forms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.util.ParameterResolver;

public class FormsUtilTest {

	private static ParameterResolver resolver() {
		ParameterResolver r = new ParameterResolver();
		r.setParameter("name", "a b&c");
		return r;
	}

	@Test
	public void urlTemplatesAreEncodedAndUnresolvedOnesEmptied() {
		assertEquals("http://x/q?n=a+b%26c&m=", FormsUtil.resolveUrl("http://x/q?n={name}&m={missing}", resolver()));
		assertEquals("to a b&c {missing}", FormsUtil.resolveUrl("to {name} {missing}", resolver(), false, true));
	}

	@Test
	public void messageTemplatesKeepWhatCannotBeResolved() {
		assertEquals("Hello a b&c, {missing}", FormsUtil.resolveTemplate("Hello {name}, {missing}", resolver()));
		assertEquals("{name}", FormsUtil.resolveTemplate("{name}", null));
		assertTrue(FormsUtil.isTemplatized("x {subject.id} y"));
		assertFalse(FormsUtil.isTemplatized("x { y }"));
	}

	@Test
	public void relativeUrlsGoAfterTheApplicationBaseElseTheServerBase() {
		assertEquals("http://app/docs/a.xml", FormsUtil.getUrl("/docs/a.xml", "http://app/", "http://srv/"));
		assertEquals("http://srv/a.xml", FormsUtil.getUrl("a.xml", "", "http://srv/"));
		assertEquals("https://other/a", FormsUtil.getUrl("https://other/a", "http://app/", "http://srv/"));
	}

	@Test
	public void namesMadeFromLabelsAreValidXmlNames() {
		assertEquals("_1st_name", FormsUtil.toValidQName("1st name"));
		assertEquals("Cafe", FormsUtil.convertUnicodeToAsciiEquivalent("Café"));
		assertEquals("Name", FormsUtil.convertUnicodeToAsciiEquivalent("日本", "Name"));
	}

	@Test
	public void labelsLoseScriptButKeepMarkup() {
		assertEquals("<b>hi</b><a href=\"x\">l</a>",
				FormsUtil.makeXSSSafeHtml("<b onclick=\"evil()\">hi</b><script>evil()</script><a href=\"x\">l</a>"));
		assertFalse(FormsUtil.isXSSSafeString("<img src=x>"));
	}

	@Test
	public void changesMadeWhileTrackingMakeTheFormDirty() {
		Form form = FormFactory.eINSTANCE.createForm();
		form.setExtId("a");
		assertFalse(FormsUtil.isDirty(form));
		FormsUtil.startChangeTracking(form);
		form.setExtId("b");
		assertTrue(FormsUtil.hasUnsavedChanges(form));
		FormsUtil.clearDirty(form);
		FormsUtil.stopChangeTracking(form);
		form.setExtId("c");
		assertFalse(FormsUtil.isDirty(form));
	}
}
