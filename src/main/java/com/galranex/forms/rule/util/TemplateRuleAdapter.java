package com.galranex.forms.rule.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;

import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;

/**
 * The template rules of a form type: a control whose type's label, help or hint names other
 * controls in braces shows those controls' current values ({@code "Dear {FirstName}"} becomes
 * {@code "Dear Ann"}). A name is looked up first in the control's own repeat item, then in the
 * whole form; a repeating control gives its values joined with ", ", an unknown or empty one "".
 */
public class TemplateRuleAdapter extends AdapterImpl {

    private TemplateRuleAdapter() {
    }

    /** @return the adapter of the form type, attached on first use */
    public static TemplateRuleAdapter get(FormType formType) {
        synchronized (formType) {
            for (Adapter a : formType.eAdapters()) {
                if (a instanceof TemplateRuleAdapter) {
                    return (TemplateRuleAdapter) a;
                }
            }
            TemplateRuleAdapter adapter = new TemplateRuleAdapter();
            formType.eAdapters().add(adapter);
            return adapter;
        }
    }

    @Override
    public boolean isAdapterForType(Object type) {
        return type == TemplateRuleAdapter.class;
    }

    /**
     * Evaluates every template of the form.
     * @return true when a control's label, help or hint changed
     */
    public boolean evalTemplates(Form form) {
        FormType ft = form.getType();
        if (ft == null || ft.getRootControlType() == null || form.getRootControl() == null) {
            return false;
        }
        return evalTemplates(ControlTypesCache.get(ft.getRootControlType()), form, null, form.getRootControl(), false, null);
    }

    /**
     * Evaluates the templates of the controls from start down.
     * @param cache the cache of the control types covering start's type
     * @param form the form the values are read from
     * @param changedName when not null, only the templates using this control name are evaluated
     * @param start the control the evaluation starts at (a new repeat item, the root control)
     * @param force set the texts even when they did not change (a new control still shows the raw
     *            template)
     * @param modified when not null, receives the controls whose texts were set
     * @return true when a text changed
     */
    public boolean evalTemplates(ControlTypesCache cache, Form form, String changedName, Control start,
            boolean force, List<Control> modified) {
        Map<ControlType, List<String>> templates = cache.getTemplateControlTypes();
        if (templates.isEmpty() || start == null) {
            return false;
        }
        boolean changed = false;
        List<Control> controls = new ArrayList<Control>();
        controls.add(start);
        for (Iterator<EObject> it = start.eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof Control) {
                controls.add((Control) o);
            }
        }
        for (Control c : controls) {
            ControlType ct = c.getType();
            List<String> names = templates.get(ct);
            if (names == null || (changedName != null && !names.contains(changedName))) {
                continue;
            }
            boolean set = false;
            String label = evaluate(ct.getLabel(), c, form);
            if (force || !equal(label, c.getLabel())) {
                set |= !equal(label, c.getLabel());
                c.setLabel(label);
            }
            String help = evaluate(ct.getHelp(), c, form);
            if (force || !equal(help, c.getHelp())) {
                set |= !equal(help, c.getHelp());
                c.setHelp(help);
            }
            String hint = evaluate(ct.getHint(), c, form);
            if (force || !equal(hint, c.getHint())) {
                set |= !equal(hint, c.getHint());
                c.setHint(hint);
            }
            if (set || force) {
                if (modified != null) {
                    modified.add(c);
                }
            }
            changed |= set;
        }
        return changed;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** @return the text with each {name} replaced by the named control's value */
    static String evaluate(String template, Control control, Form form) {
        if (template == null) {
            return null;
        }
        Matcher m = ControlTypesCache.TEMPLATE_REFERENCE.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(valueOf(m.group(1), control, form)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String valueOf(String name, Control control, Form form) {
        // the nearest repeat item holding a control of that name wins
        for (EObject scope = control.eContainer(); scope != null; scope = scope.eContainer()) {
            if (scope.eContainer() instanceof RepeatControl) {
                List<Control> found = find(scope, name);
                if (!found.isEmpty()) {
                    return join(found);
                }
            }
        }
        return form.getRootControl() == null ? "" : join(find(form.getRootControl(), name));
    }

    private static List<Control> find(EObject root, String name) {
        List<Control> found = new ArrayList<Control>();
        for (Iterator<EObject> it = root.eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof Control && name.equals(((Control) o).getType().getExtId())) {
                found.add((Control) o);
            }
        }
        return found;
    }

    private static String join(List<Control> controls) {
        StringBuilder sb = new StringBuilder();
        for (Control c : controls) {
            for (String v : c.getValues()) {
                if (v == null || v.length() == 0) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(v);
            }
        }
        return sb.toString();
    }
}
