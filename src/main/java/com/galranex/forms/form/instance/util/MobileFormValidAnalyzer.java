package com.galranex.forms.form.instance.util;

import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.VirtualControl;

/**
 * Sets the valid flags of a form's phone or tablet layout: a virtual control is as valid as the
 * control it stands for, a group of the layout is valid when all its controls are.
 */
public class MobileFormValidAnalyzer {

    private MobileFormValidAnalyzer() {
    }

    public static void validateForm(Form form, boolean tablet) {
        if (form == null)
            return;
        Control root = tablet ? form.getTabletRootControl() : form.getPhoneRootControl();
        if (root != null)
            validate(root);
    }

    private static boolean validate(Control c) {
        boolean valid = true;
        for (Control child : BindingSetter.children(c)) {
            if (!validate(child))
                valid = false;
        }
        if (c instanceof VirtualControl && ((VirtualControl) c).getControl() != null)
            valid = valid && ((VirtualControl) c).getControl().isValid();
        if (!c.isSetValid() || c.isValid() != valid)
            c.setValid(valid);
        return valid;
    }
}
