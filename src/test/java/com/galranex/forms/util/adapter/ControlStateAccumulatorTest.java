/*
 * Registers a ControlStateAccumulator on a form through AdapterUtil and checks what it gathers
 * from control changes in its two modes. Outside editing it records changed feature names per
 * control. While editing it records whole changed controls and the ids of removed ones.
 */
package com.galranex.forms.util.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.impl.InputControlImpl;
import com.galranex.util.AdapterUtil;

public class ControlStateAccumulatorTest {

	/**
	 * Puts the controls under a root group set on a new form, so they lie inside the tree the
	 * registered adapter observes.
	 */
	private static Form form(Control... controls) {
		Form form = FormFactory.eINSTANCE.createForm();
		GroupControl root = FormFactory.eINSTANCE.createGroupControl();
		root.getControls().addAll(Arrays.asList(controls));
		form.setRootControl(root);
		return form;
	}

	@Test
	public void outsideEditingOnlyTheChangedFeaturesAreCollected() {
		Control input = new InputControlImpl();
		Form form = form(input);
		ControlStateAccumulator acc = new ControlStateAccumulator();
		acc.setEditing(false);
		AdapterUtil.getEObjectAdapter(form).register(acc, ControlStateAccumulator.getNotificationStrategy());

		input.setValues(Collections.singletonList("x"));
		input.setRequired(true);
		assertTrue(acc.getControls().isEmpty());
		// Feature names are kept per control in the order of the changes, and no control is listed
		// whole; removeControlValueFeature then drops only values.
		assertEquals(Arrays.asList("values", "required"), acc.get_controlFeatures().get(input));

		acc.removeControlValueFeature(input);
		assertEquals(Arrays.asList("required"), acc.get_controlFeatures().get(input));
	}

	@Test
	public void whileEditingChangedControlsGoWholeAndRemovedOnesByTheirId() {
		Control a = new InputControlImpl();
		a.setId("a");
		Control b = new InputControlImpl();
		b.setId("b");
		Form form = form(a, b);
		ControlStateAccumulator acc = new ControlStateAccumulator();
		AdapterUtil.getEObjectAdapter(form).register(acc, ControlStateAccumulator.getNotificationStrategy());

		a.setLabel("Name");
		// b leaves the tree, so only its id is recorded; clear is expected to empty both the
		// changed controls and the removed ids.
		form.getRootControl().getControls().remove(b);
		assertTrue(acc.getControls().contains(a));
		assertEquals(Arrays.asList("b"), acc.get_removedIds());

		acc.clear();
		assertTrue(acc.getControls().isEmpty() && acc.get_removedIds().isEmpty());
	}
}
