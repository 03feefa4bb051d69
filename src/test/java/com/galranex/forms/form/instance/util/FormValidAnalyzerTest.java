/*
 * Tests that FormValidAnalyzer marks a required control with no value as invalid, and that one
 * invalid child makes the root group invalid. It also checks that a hidden required control counts
 * as valid until validateForm is called with a further true flag. form() instantiates a root group
 * with two unbound input controls, and each test makes the first one required.
 */
package com.galranex.forms.form.instance.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.FormTypePackage;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.util.ControlTypeCreator;

public class FormValidAnalyzerTest {

    /**
     * There is no document type or binding type here, so the form is instantiated from control
     * types alone.
     */
    private Form form() {
        FormType ft = FormTypeFactory.eINSTANCE.createFormType();
        GroupControlType root = FormTypeFactory.eINSTANCE.createGroupControlType();
        ControlTypeCreator.initControlType(root);
        ft.setRootControlType(root);
        for (int i = 0; i < 2; i++)
            root.getControlTypes().add(ControlTypeCreator.initControlType(
                    (ControlType) FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getInputControlType())));
        return FormInstantiator.newInstance(ft);
    }

    @Test
    public void requiredEmptyControlIsInvalid() {
        Form form = form();
        Control required = form.getRootControl().getControls().get(0);
        Control optional = form.getRootControl().getControls().get(1);
        required.setRequired(true);

        // Both controls start with no values. Only the required one fails, and the root group
        // takes on its invalid state.
        FormValidAnalyzer.validateForm(form, true, true);
        assertFalse(required.isValid());
        assertTrue(optional.isValid());
        assertFalse(form.getRootControl().isValid());

        // Once the required control has a value, validating again makes both the control and the
        // root group valid.
        required.setValues(Arrays.asList("x"));
        FormValidAnalyzer.validateForm(form, true, true);
        assertTrue(required.isValid());
        assertTrue(form.getRootControl().isValid());
    }

    @Test
    public void hiddenRequiredControlIsValidUnlessHiddenControlsAreChecked() {
        Form form = form();
        Control required = form.getRootControl().getControls().get(0);
        required.setRequired(true);
        required.setVisible(false);

        // The one-argument call leaves the hidden required control valid. The four-argument call
        // with a third true flag marks it invalid.
        FormValidAnalyzer.validateForm(form);
        assertTrue(required.isValid());
        FormValidAnalyzer.validateForm(form, true, true, true);
        assertFalse(required.isValid());
    }
}
