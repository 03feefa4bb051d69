/*
 * Builds a form type with enhanced accessibility and one input control labelled City, and
 * instantiates it. The control is then marked required and not valid, and the test checks the
 * status text in the JSON state that ControlStateGeneratorUseMode generates for it.
 */
package com.galranex.forms.ui.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.util.FormInstantiator;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.FormTypePackage;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.util.ControlTypeCreator;

/** The state of a control the browser gets while the form is filled in. */
public class ControlStateGeneratorUseModeTest {

	@Test
	public void theFullStateOfARequiredEmptyControlTellsItMustBeFilled() throws Exception {
		FormType ft = FormTypeFactory.eINSTANCE.createFormType();
		ft.setEnhancedAccessibility(true);
		GroupControlType root = (GroupControlType) ControlTypeCreator.initControlType(FormTypeFactory.eINSTANCE
				.createGroupControlType());
		ft.setRootControlType(root);
		ControlType city = ControlTypeCreator.initControlType((ControlType) FormTypeFactory.eINSTANCE.create(
				FormTypePackage.eINSTANCE.getInputControlType()));
		city.setLabel("City");
		root.getControlTypes().add(city);
		Form form = FormInstantiator.newInstance(ft);
		Control c = form.getRootControl().getControls().get(0);
		c.setRequired(true);
		// The control is left without a value; the expected status names its label.
		c.setValid(false);

		JSONObject state = ControlStateGeneratorUseMode.generateState(c, null, null);

		// The whole JSON state is the failure message, so a mismatch shows every field.
		assertEquals(state.toString(), "You can't leave this empty: City", state.getString("status"));
	}
}
