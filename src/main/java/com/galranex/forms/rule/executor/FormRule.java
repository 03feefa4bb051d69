package com.galranex.forms.rule.executor;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormRuleType;
import com.galranex.forms.rule.util.RulesUtil;
import com.galranex.forms.util.RuleObserver;

/**
 * The executable form of a form rule: its code runs in a scope whose prototype is the shared scope
 * ({@link RuleExecutor#get_sharedScope()}), with each named control of the form as a
 * {@link ControlProxy} under its name (the first control of that name), the form as {@code form}
 * and {@link RulesUtil} as {@code obvefen}. Errors of the code are thrown to the executor, which
 * reports them.
 */
public class FormRule implements RuleObserver.Rule {

    private final FormRuleType ruleType;

    public FormRule(FormRuleType ruleType) {
        this.ruleType = ruleType;
    }

    public FormRuleType getRuleType() {
        return ruleType;
    }

    @Override
    public String getName() {
        return ruleType.getName();
    }

    @Override
    public void execute(RuleObserver.ControlRuleExecutor executor) throws Exception {
        execute(executor.getForm());
    }

    /** Runs the rule's code on the form. */
    public void execute(Form form) {
        String code = ruleType.getRule();
        if (code == null || code.trim().length() == 0) {
            return;
        }
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_1_7);
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            ScriptableObject shared = RuleExecutor.get_sharedScope();
            Scriptable scope = cx.newObject(shared);
            scope.setPrototype(shared);
            scope.setParentScope(null);
            if (form.getRootControl() != null) {
                put(scope, form.getRootControl());
                for (Iterator<EObject> it = form.getRootControl().eAllContents(); it.hasNext();) {
                    EObject o = it.next();
                    if (o instanceof Control) {
                        put(scope, (Control) o);
                    }
                }
            }
            ScriptableObject.putProperty(scope, "form", Context.javaToJS(form, scope));
            ScriptableObject.putProperty(scope, "obvefen", Context.javaToJS(new RulesUtil(form), scope));
            cx.evaluateString(scope, code, ruleType.getName() != null ? ruleType.getName() : "rule", 1, null);
        } finally {
            Context.exit();
        }
    }

    private static void put(Scriptable scope, Control c) {
        String name = c.getType() instanceof ControlType ? c.getType().getExtId() : null;
        if (name != null && name.length() > 0 && !ScriptableObject.hasProperty(scope, name)) {
            ScriptableObject.putProperty(scope, name, Context.javaToJS(new ControlProxy(c), scope));
        }
    }
}
