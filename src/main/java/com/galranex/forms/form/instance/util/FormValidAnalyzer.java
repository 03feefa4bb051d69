package com.galranex.forms.form.instance.util;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.emf.ecore.EObject;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.SwitchControl;
import com.galranex.forms.form.instance.UploadControl;
import com.galranex.forms.form.type.BindingType;
import com.galranex.forms.form.type.UploadControlType;

/**
 * Sets the valid flag of the controls of a form.
 * <p>
 * A control is invalid when it is required and has no (non-blank) value, when it holds bad
 * data, when a value does not match the pattern of its binding type or does not parse as the
 * date / time / number / amount the control shows, or when an upload has fewer files than its
 * minimum or more than its maximum. Controls that are hidden (themselves or through a parent)
 * or disabled are valid unless hidden controls are validated too. A group, switch or switch
 * case is valid when all its controls are (only when groups are validated; else it is valid).
 */
public class FormValidAnalyzer {

    /** Status of an upload control holding its maximum number of files. */
    static final String MAX_REACHED = "maxReached";

    private FormValidAnalyzer() {
    }

    public static void validateForm(Form form) {
        validateForm(form, false, false, false);
    }

    public static void validateForm(Form form, boolean deliver) {
        validateForm(form, deliver, false, false);
    }

    public static void validateForm(Form form, boolean deliver, boolean groups) {
        validateForm(form, deliver, groups, false);
    }

    /**
     * @param deliver whether changes of the valid flags notify the adapters of the controls
     *            (so they reach the client); when false they are made silently
     * @param groups whether groups take the validity of their controls
     * @param hidden whether hidden and disabled controls are validated too
     */
    public static void validateForm(Form form, boolean deliver, boolean groups, boolean hidden) {
        if (form == null || form.getRootControl() == null)
            return;
        validate(form.getRootControl(), deliver, groups, hidden, true);
    }

    private static boolean validate(Control c, boolean deliver, boolean groups, boolean hidden, boolean shown) {
        shown = shown && c.isVisible() && c.isEnabled();
        boolean valid;
        if (c instanceof GroupControl || c instanceof SwitchControl || c instanceof SwitchCase) {
            boolean all = true;
            for (Control child : BindingSetter.children(c)) {
                if (!validate(child, deliver, groups, hidden, shown))
                    all = false;
            }
            valid = !groups || all;
        } else {
            valid = (!shown && !hidden) || isValid(c);
        }
        setValid(c, valid, deliver);
        return valid;
    }

    /**
     * The validity of a control's own values.
     */
    static boolean isValid(Control c) {
        if (c.isBadData())
            return false;
        boolean empty = true;
        for (String v : c.getValues()) {
            if (v != null && !v.trim().isEmpty())
                empty = false;
        }
        if (c.isRequired() && empty)
            return false;
        Pattern pattern = pattern(c);
        for (String v : c.getValues()) {
            if (v == null || v.isEmpty())
                continue;
            if (pattern != null && !pattern.matcher(v).matches())
                return false;
            if (!ValueParser.isParseable(c, v))
                return false;
        }
        if (c instanceof UploadControl) {
            UploadControl u = (UploadControl) c;
            int n = c.getValues().size();
            if (u.getMinFiles() > 0 && n < u.getMinFiles() && (c.isRequired() || n > 0))
                return false;
            if (u.getMaxFiles() > 0 && n > u.getMaxFiles())
                return false;
        }
        return true;
    }

    private static Pattern pattern(Control c) {
        BindingType bt = c.getType() != null ? c.getType().getBindingType() : null;
        if (bt == null || bt.getPattern() == null || bt.getPattern().isEmpty())
            return null;
        try {
            return Pattern.compile(bt.getPattern());
        } catch (PatternSyntaxException e) {
            return null;
        }
    }

    private static void setValid(Control c, boolean valid, boolean deliver) {
        if (c.isSetValid() && c.isValid() == valid)
            return;
        if (deliver) {
            c.setValid(valid);
            return;
        }
        boolean d = c.eDeliver();
        c.eSetDeliver(false);
        try {
            c.setValid(valid);
        } finally {
            c.eSetDeliver(d);
        }
    }

    /**
     * Sets the status of the upload control to "maxReached" when the values hold its maximum
     * number of files (of the control, else of its type) and clears that status otherwise.
     */
    public static void setMaxReached(UploadControl control, List<String> values) {
        int max = control.getMaxFiles();
        if (max <= 0 && control.getType() instanceof UploadControlType)
            max = ((UploadControlType) control.getType()).getMaxFiles();
        boolean reached = max > 0 && values != null && values.size() >= max;
        if (reached)
            control.setStatus(MAX_REACHED);
        else if (MAX_REACHED.equals(control.getStatus()))
            control.setStatus(null);
    }

    /**
     * Enables / disables the descendants of a control (a signed control, the root control of a
     * read-only form); the control itself keeps its state, so a signed control can be unsigned.
     * A descendant disabled with its ancestor records the ancestor's id in readOnlyParentId;
     * enabling the ancestor enables again only the descendants it had disabled.
     */
    public static class ReadOnlyVisitor extends EVisitor<Object> {

        private final Control root;
        private final boolean enabled;

        private ReadOnlyVisitor(Control root, boolean enabled) {
            this.root = root;
            this.enabled = enabled;
        }

        /** The form's controls, or a control and its descendants. */
        public static void setControlsEnabled(EObject formOrControl, boolean enabled) {
            if (formOrControl instanceof Form) {
                Control root = ((Form) formOrControl).getRootControl();
                if (root != null)
                    setControlsEnabled(root, enabled, true);
            } else if (formOrControl instanceof Control) {
                setControlsEnabled((Control) formOrControl, enabled, true);
            }
        }

        /**
         * @param recursive whether the descendants are enabled / disabled rather than the control
         */
        public static void setControlsEnabled(Control control, boolean enabled, boolean recursive) {
            if (control == null)
                return;
            if (!recursive) {
                control.setEnabled(enabled);
                return;
            }
            new ETraversor<Object>(new ReadOnlyVisitor(control, enabled), ETraversorStrategy.VISIT_CONTROL_STRATEGY)
                    .traverse(control, null);
        }

        public Object visitIn(Control c, EVisitorContext<Object> ctx) {
            if (c == root) {
                return null;
            } else if (!enabled) {
                if (c.isEnabled()) {
                    c.setEnabled(false);
                    c.setReadOnlyParentId(root.getId());
                }
            } else if (root.getId() != null && root.getId().equals(c.getReadOnlyParentId())) {
                c.setEnabled(true);
                c.setReadOnlyParentId(null);
            }
            return null;
        }
    }
}
