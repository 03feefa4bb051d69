package com.galranex.forms.rule.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.galranex.forms.flow.type.ActivityRuleType;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowTypeFactory;
import org.eclipse.emf.ecore.EObject;

import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormRuleType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.rule.type.RuleDependencyType;
import com.galranex.forms.rule.type.RuleType;
import com.galranex.forms.rule.type.RuleTypeFactory;
import com.galranex.forms.ui.util.RuleTypeAnalyzer;
import com.galranex.util.UUIDGenerator;

/**
 * Makes rule types from rule code.
 * <ul>
 * <li>A form rule's dependencies are the controls its code names (an identifier of a control of
 * the form followed by '.', e.g. {@code Total.value}), plus "form" when it uses the form object
 * ({@code form.load}); the rule runs when one of them changes.</li>
 * <li>A precondition is a JavaScript expression over control values ({@code Amount.value > 100}).
 * It is evaluated on the submitted documents (RuleService.evaluatePrecondition), so its statement
 * is the expression with every {@code Name.value} replaced by {@code arguments[i]}, the i-th
 * argument being the document node named Name.</li>
 * </ul>
 */
public class RuleProcessor {

    public static final RuleProcessor INSTANCE = new RuleProcessor();

    /** The pseudo control a rule depends on when it uses the form object. */
    public static final String FORM = "form";

    protected RuleProcessor() {
    }

    /**
     * @param name the rule's name
     * @param description its description
     * @param rule its code, may be null for a new empty rule
     * @param formType the form type the rule is for (control names are looked up there)
     * @return a new enabled form rule with a fresh id and the dependencies of the code
     */
    public FormRuleType makeFormRule(String name, String description, String rule, FormType formType) {
        FormRuleType frt = FormTypeFactory.eINSTANCE.createFormRuleType();
        frt.setId(UUIDGenerator.generateUUID());
        frt.setName(name);
        frt.setDescription(description);
        frt.setRule(rule);
        frt.setEnabled(true);
        if (rule != null) {
            Set<String> names = controlNames(formType);
            for (String id : JsScanner.objectReferences(rule)) {
                if (FORM.equals(id) || names.contains(id)) {
                    frt.getDependencies().add(dependency(id));
                }
            }
        }
        return frt;
    }

    /**
     * @param rule the precondition expression
     * @param name the name of the precondition (what it guards)
     * @return a new precondition rule type
     */
    public RuleType makePrecondition(String rule, String name) {
        RuleType rt = RuleTypeFactory.eINSTANCE.createRuleType();
        initPrecondition(rt, rule, name);
        return rt;
    }

    /**
     * @param at the activity type the precondition guards
     * @param rule the precondition expression
     */
    public ActivityRuleType makeActivityPrecondition(ActivityType at, String rule) {
        ActivityRuleType art = FlowTypeFactory.eINSTANCE.createActivityRuleType();
        initPrecondition(art, rule, at != null ? at.getName() : null);
        return art;
    }

    private static void initPrecondition(RuleType rt, String rule, String name) {
        rt.setId(UUIDGenerator.generateUUID());
        rt.setName(name);
        rt.setEnabled(true);
        rt.setRule(rule);
        List<String> args = new ArrayList<String>();
        String statement = makeStatement(rule, args);
        rt.setStatement(statement);
        for (String a : args) {
            rt.getArguments().add(dependency(a));
        }
    }

    /**
     * Replaces each {@code Name.value} of the expression by {@code arguments[i]} (one index per
     * distinct name, in order of first use), outside strings and comments.
     * @param args receives the names, in index order
     * @return the statement, null when the expression is empty
     */
    static String makeStatement(String rule, List<String> args) {
        if (rule == null || rule.trim().length() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int last = 0;
        for (JsScanner.Ref ref : JsScanner.valueReferences(rule)) {
            int index = args.indexOf(ref.name);
            if (index < 0) {
                index = args.size();
                args.add(ref.name);
            }
            sb.append(rule, last, ref.start).append("arguments[").append(index).append(']');
            last = ref.end;
        }
        sb.append(rule.substring(last));
        return sb.toString();
    }

    private static RuleDependencyType dependency(String id) {
        RuleDependencyType d = RuleTypeFactory.eINSTANCE.createRuleDependencyType();
        d.setDependsId(id);
        return d;
    }

    /**
     * The names rules use for the controls of the form type: the extIds and, inside a custom
     * control, the custom control's namePrefix followed by the extId.
     */
    static Set<String> controlNames(FormType formType) {
        Set<String> names = new LinkedHashSet<String>();
        if (formType == null || formType.getRootControlType() == null) {
            return names;
        }
        for (String extId : RuleTypeAnalyzer.ExtIdFinder.findExtIds(formType.getRootControlType())) {
            names.add(extId);
        }
        for (java.util.Iterator<EObject> it = formType.getRootControlType().eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof ControlType && ((ControlType) o).getExtId() != null) {
                for (EObject p = o; p instanceof ControlType; p = p.eContainer()) {
                    if (((ControlType) p).isCustom()) {
                        String prefix = ((ControlType) p).getNamePrefix();
                        names.add((prefix == null ? "" : prefix) + ((ControlType) o).getExtId());
                        break;
                    }
                }
            }
        }
        return names;
    }

    /**
     * A small JavaScript scanner that skips strings, template literals, comments and regular
     * expression literals and reports the identifiers used as objects ({@code name.member}).
     */
    static final class JsScanner {

        static final class Ref {
            final String name;
            final int start;
            final int end;

            Ref(String name, int start, int end) {
                this.name = name;
                this.start = start;
                this.end = end;
            }
        }

        /** @return the distinct identifiers followed by '.' that are not themselves members */
        static Set<String> objectReferences(String js) {
            Set<String> names = new LinkedHashSet<String>();
            for (Ref r : scan(js, false)) {
                names.add(r.name);
            }
            return names;
        }

        /** @return each {@code name.value} (not a member itself), spanning the whole expression */
        static List<Ref> valueReferences(String js) {
            return scan(js, true);
        }

        private static List<Ref> scan(String js, boolean valueOnly) {
            List<Ref> refs = new ArrayList<Ref>();
            int n = js.length();
            int i = 0;
            char prevSignificant = 0; // last non-blank character outside comments
            while (i < n) {
                char c = js.charAt(i);
                if (c == '/' && i + 1 < n && js.charAt(i + 1) == '/') {
                    while (i < n && js.charAt(i) != '\n') i++;
                    continue;
                }
                if (c == '/' && i + 1 < n && js.charAt(i + 1) == '*') {
                    int e = js.indexOf("*/", i + 2);
                    i = e < 0 ? n : e + 2;
                    continue;
                }
                if (c == '"' || c == '\'' || c == '`') {
                    i = skipQuoted(js, i, c);
                    prevSignificant = c;
                    continue;
                }
                if (c == '/' && regexAllowed(prevSignificant)) {
                    i = skipQuoted(js, i, '/');
                    prevSignificant = 'r';
                    continue;
                }
                if (Character.isDigit(c)) {
                    // a number literal, exponent and fraction included
                    while (i < n && (Character.isJavaIdentifierPart(js.charAt(i)) || js.charAt(i) == '.')) i++;
                    prevSignificant = 'a';
                    continue;
                }
                if (Character.isJavaIdentifierStart(c)) {
                    int start = i;
                    while (i < n && Character.isJavaIdentifierPart(js.charAt(i))) i++;
                    String id = js.substring(start, i);
                    if (prevSignificant != '.') {
                        int j = skipBlanks(js, i);
                        if (j < n && js.charAt(j) == '.') {
                            if (!valueOnly) {
                                refs.add(new Ref(id, start, i));
                            } else {
                                int k = skipBlanks(js, j + 1);
                                int e = k;
                                while (e < n && Character.isJavaIdentifierPart(js.charAt(e))) e++;
                                if ("value".equals(js.substring(k, e))) {
                                    refs.add(new Ref(id, start, e));
                                }
                            }
                        }
                    }
                    prevSignificant = 'a';
                    continue;
                }
                if (!Character.isWhitespace(c)) {
                    prevSignificant = c;
                }
                i++;
            }
            return refs;
        }

        private static boolean regexAllowed(char prev) {
            // after an operand (identifier, number, closing bracket, literal) '/' divides
            return prev == 0 || "(,=:[!&|?{};+-*%<>~^".indexOf(prev) >= 0;
        }

        private static int skipBlanks(String js, int i) {
            while (i < js.length() && Character.isWhitespace(js.charAt(i))) i++;
            return i;
        }

        private static int skipQuoted(String js, int i, char quote) {
            int n = js.length();
            i++;
            while (i < n) {
                char c = js.charAt(i);
                if (c == '\\') {
                    i += 2;
                    continue;
                }
                i++;
                if (c == quote) {
                    break;
                }
                if (c == '\n' && quote != '`') {
                    break;
                }
            }
            return i;
        }
    }
}
