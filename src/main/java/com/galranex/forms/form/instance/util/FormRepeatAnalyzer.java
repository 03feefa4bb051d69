package com.galranex.forms.form.instance.util;

import java.util.List;

import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.form.instance.Binding;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.RepeatControl;

/**
 * Checks the repeats of a form against the occurrences their binding allows (the binding's
 * minOccurs / maxOccurs when set, else those of the bound node type; unbounded when negative):
 * an item is deletable while the repeat has more than the minimum, and a repeat with fewer
 * items than the minimum, or more than the maximum, is invalid.
 */
public class FormRepeatAnalyzer {

    private FormRepeatAnalyzer() {
    }

    /**
     * @param deliver whether the changes notify the adapters of the controls
     * @param addMissing whether items are added up to the minimum (copies of the first item)
     */
    public static void validateForm(Form form, boolean deliver, boolean addMissing) {
        if (form != null && form.getRootControl() != null)
            analyze(form.getRootControl(), deliver, addMissing);
    }

    private static void analyze(Control c, boolean deliver, boolean addMissing) {
        if (c instanceof RepeatControl)
            analyzeRepeat((RepeatControl) c, deliver, addMissing);
        for (Control child : BindingSetter.children(c))
            analyze(child, deliver, addMissing);
    }

    public static void analyzeRepeat(RepeatControl rc, boolean deliver, boolean addMissing) {
        int min = 0;
        int max = -1;
        Binding b = rc.getBinding();
        Object nt = b != null && b.getType() != null ? b.getType().getNodeType() : null;
        if (nt instanceof NodeType) {
            min = ((NodeType) nt).getMinOccurs();
            max = ((NodeType) nt).getMaxOccurs();
        }
        if (b != null && b.eIsSet(b.eClass().getEStructuralFeature("minOccurs")))
            min = b.getMinOccurs();
        if (b != null && b.eIsSet(b.eClass().getEStructuralFeature("maxOccurs")))
            max = b.getMaxOccurs();
        List<Control> items = rc.getControls();
        if (addMissing && !items.isEmpty()) {
            while (items.size() < min)
                items.add(FormInstantiator.newItem(items.get(0)));
        }
        boolean deletable = items.size() > Math.max(min, 1);
        for (Control item : items)
            set(item, "deletable", deletable, deliver);
        boolean valid = items.size() >= min && (max < 0 || items.size() <= max);
        if (!valid || !rc.isValid())
            set(rc, "valid", valid, deliver);
    }

    private static void set(Control c, String feature, boolean value, boolean deliver) {
        Object old = c.eGet(c.eClass().getEStructuralFeature(feature));
        if (Boolean.valueOf(value).equals(old))
            return;
        boolean d = c.eDeliver();
        if (!deliver)
            c.eSetDeliver(false);
        try {
            c.eSet(c.eClass().getEStructuralFeature(feature), value);
        } finally {
            c.eSetDeliver(d);
        }
    }
}
