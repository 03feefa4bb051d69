package com.galranex.forms.rule.executor;

import com.galranex.forms.form.instance.Control;

/**
 * What a rule sees of a control, by its name: the scriptable properties value, visible, enabled,
 * required, valid, label, help, hint and status. A repeating control's value is an array.
 */
public class ControlProxy {

    private final Control control;

    public ControlProxy(Control control) {
        this.control = control;
    }

    public Object getValue() {
        return control.getValue();
    }

    public void setValue(Object value) {
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value)
                && !Double.isInfinite((Double) value)) {
            // JavaScript numbers are doubles: 3 is set as "3", not "3.0"
            value = Long.toString(((Double) value).longValue());
        }
        control.setValue(value);
    }

    public boolean isVisible() { return control.isVisible(); }
    public void setVisible(boolean b) { control.setVisible(b); }
    public boolean isEnabled() { return control.isEnabled(); }
    public void setEnabled(boolean b) { control.setEnabled(b); }
    public boolean isRequired() { return control.isRequired(); }
    public void setRequired(boolean b) { control.setRequired(b); }
    public boolean isValid() { return control.isValid(); }
    public void setValid(boolean b) { control.setValid(b); }
    public String getLabel() { return control.getLabel(); }
    public void setLabel(String s) { control.setLabel(s); }
    public String getHelp() { return control.getHelp(); }
    public void setHelp(String s) { control.setHelp(s); }
    public String getHint() { return control.getHint(); }
    public void setHint(String s) { control.setHint(s); }
    public String getStatus() { return control.getStatus(); }
    public void setStatus(String s) { control.setStatus(s); }
}
