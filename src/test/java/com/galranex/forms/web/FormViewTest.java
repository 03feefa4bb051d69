/*
 * Builds a small order form from control types, instantiates it and renders it through the Saxon
 * servlet with the form stylesheet, then checks the HTML with regular expressions. The form holds
 * one control of each kind the page must draw. Widgets are found by the data-c attribute that
 * carries the control id, and controls are reached by index in the root group. The stylesheet is
 * read from src/main/webapp relative to the working directory, so the test must run from the
 * module root.
 */
package com.galranex.forms.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.SelectItem;
import com.galranex.forms.form.instance.util.FormInstantiator;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.FormTypePackage;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.util.ControlTypeCreator;

/**
 * Renders the form page (app/form.xsl, FormResource.FORM_XSL) for a small form the way FormResource
 * does: the form instance is the request attribute "form".
 */
public class FormViewTest {

	/**
	 * Creates a control type of the given EClass, lets ControlTypeCreator initialise it and sets
	 * its label. The unchecked cast lets each caller take the concrete type it needs; a wrong
	 * choice fails as a ClassCastException at the caller's assignment.
	 */
	private static <T extends ControlType> T type(EClass ec, String label) {
		@SuppressWarnings("unchecked")
		T ct = (T) ControlTypeCreator.initControlType((ControlType) FormTypeFactory.eINSTANCE.create(ec));
		ct.setLabel(label);
		return ct;
	}

	/** name, when (date), notes, color (radio), address section (city), items repeat (qty), send */
	private static Form form() {
		FormTypePackage p = FormTypePackage.eINSTANCE;
		FormType ft = FormTypeFactory.eINSTANCE.createFormType();
		ft.setName("Order");
		// The root type has no label; the h1 checked later comes from the form type name set
		// above.
		GroupControlType root = type(p.getGroupControlType(), null);
		ft.setRootControlType(root);
		root.getControlTypes().add(type(p.getInputControlType(), "Name"));
		ControlType when = type(p.getDateTimeControlType(), "When");
		when.setDisplayType("Date");
		root.getControlTypes().add(when);
		root.getControlTypes().add(type(p.getTextareaControlType(), "Notes"));
		ControlType color = type(p.getSelect1ControlType(), "Color");
		color.setDisplayType("Radio");
		root.getControlTypes().add(color);
		GroupControlType address = type(p.getSectionControlType(), "Address");
		address.getControlTypes().add(type(p.getInputControlType(), "City"));
		root.getControlTypes().add(address);
		// The repeat's type holds the item section type, which holds the input type; the instance
		// is expected to have one item section under the repeat.
		GroupControlType items = type(p.getRepeatControlType(), "Items");
		GroupControlType item = type(p.getSectionControlType(), "Item");
		item.getControlTypes().add(type(p.getInputControlType(), "Qty"));
		items.getControlTypes().add(item);
		root.getControlTypes().add(items);
		ControlType send = type(p.getSubmitControlType(), "Send");
		send.setExtId("send");
		root.getControlTypes().add(send);

		// The indexes below assume the instance's controls follow the type order: 0 is Name, 3 is
		// Color, 4 is Address.
		Form form = FormInstantiator.newInstance(ft);
		GroupControl r = form.getRootControl();
		r.getControls().get(0).setValues(Arrays.asList("Ann"));
		SelectControl sc = (SelectControl) r.getControls().get(3);
		// Two items whose labels are their upper-cased values; setting the values to blue
		// afterwards selects the second one, which the radio check relies on.
		for (String v : new String[] { "red", "blue" }) {
			SelectItem si = FormFactory.eINSTANCE.createSelectItem();
			si.setValue(v);
			si.setLabel(v.toUpperCase());
			sc.getSelectItems().add(si);
		}
		sc.setValues(Arrays.asList("blue"));
		((GroupControl) r.getControls().get(4)).getControls().get(0).setVisible(false);
		return form;
	}

	private static String render(Form form) throws Exception {
		// The context serves files from the absolute webapp path. The request path has the shape
		// of a form page URL ending in the form id.
		MockServletContext ctx = new MockServletContext("file:" + new File("src/main/webapp").getAbsolutePath());
		MockHttpServletRequest req = new MockHttpServletRequest(ctx, "GET", "/web/tn/t/user/u/app/a/form/" + form.getId());
		req.setAttribute("form", form);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		SaxonServlet.newInstance(ctx, new MockServletConfig(ctx)).apply(FormResource.FORM_XSL, req, resp);
		return new String(resp.getContentAsByteArray(), "utf-8");
	}

	/** The start tag of the widget of control c (the element carrying data-c="id"). */
	private static String widget(String html, Control c) {
		// Matches the first input, textarea, select or button start tag that carries this id in
		// data-c; [^>]* keeps the match inside a single tag.
		Matcher m = Pattern.compile("<(input|textarea|select|button)[^>]*data-c=\"" + c.getId() + "\"[^>]*>").matcher(html);
		assertTrue("no widget for " + c.getLabel(), m.find());
		return m.group();
	}

	@Test
	public void pageShowsAWidgetPerControlAndTheSubmit() throws Exception {
		Form form = form();
		String html = render(form);
		GroupControl r = form.getRootControl();

		assertTrue(html, html.contains("<h1>Order</h1>"));
		String name = widget(html, r.getControls().get(0));
		assertTrue(name, name.startsWith("<input") && name.contains("type=\"text\"") && name.contains("value=\"Ann\""));
		assertTrue(widget(html, r.getControls().get(1)).contains("type=\"date\""));
		assertTrue(widget(html, r.getControls().get(2)).startsWith("<textarea"));
		// one radio per item, the value of the control checked
		Control color = r.getControls().get(3);
		// Each radio of the select carries the same data-c, so counting matches counts radios. For
		// each radio, being checked must coincide with holding value blue, so exactly the selected
		// one is checked.
		Matcher radios = Pattern.compile("<input[^>]*data-c=\"" + color.getId() + "\"[^>]*>").matcher(html);
		int count = 0;
		while (radios.find()) {
			count++;
			String radio = radios.group();
			assertTrue(radio, radio.contains("type=\"radio\""));
			assertTrue(radio, radio.contains("value=\"blue\"") == radio.contains("checked"));
		}
		assertTrue("radios: " + count, count == 2);
		// the section and its hidden input
		GroupControl address = (GroupControl) r.getControls().get(4);
		assertTrue(html.contains("<legend data-label=\"" + address.getId() + "\">Address</legend>"));
		widget(html, address.getControls().get(0));
		// The hidden city's wrapper div must carry hidden and the visible name's wrapper must not,
		// so the check cannot pass merely because every wrapper is hidden.
		assertTrue(Pattern.compile("<div id=\"c-" + address.getControls().get(0).getId() + "\"[^>]*hidden").matcher(html).find());
		assertFalse(Pattern.compile("<div id=\"c-" + r.getControls().get(0).getId() + "\"[^>]*hidden").matcher(html).find());
		// the repeat item with its add button and its input
		GroupControl item = (GroupControl) ((GroupControl) r.getControls().get(5)).getControls().get(0);
		assertTrue(html.contains("data-add=\"" + item.getId() + "\""));
		widget(html, item.getControls().get(0));
		// the submit names its control type for FormResource (cname), and the post form carries formAction
		String send = widget(html, r.getControls().get(6));
		assertTrue(send, send.contains("data-submit=\"send\""));
		assertTrue(html.contains("name=\"formAction\" value=\"Submit\""));
		assertTrue(html.contains("/control/"));
	}
}
