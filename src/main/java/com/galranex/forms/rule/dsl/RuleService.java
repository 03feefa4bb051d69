package com.galranex.forms.rule.dsl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galranex.forms.flow.type.ActivityRuleType;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormRuleType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.rule.type.RuleType;
import com.galranex.forms.rule.util.RuleProcessor;

/**
 * Turns rules built in the rule builder (their JSON DSL) into rule types with JavaScript code.
 * A rule's DSL is {@code {"rules": [{"when": condition, "actions": [...]}, {"actions": [...]}]}}:
 * the actions of the first entry run when the condition holds (always, without a condition), those
 * of the second entry otherwise. A precondition's DSL is a single condition (see {@link When}).
 * The DSL is kept on the rule type so that the builder can show it again.
 */
public class RuleService {

    /**
     * A malformed DSL is not kept: the rule's code is then a call of an undefined function with the
     * mistake, which the rule's validation (JSHint) reports.
     */
    public FormRuleType makeRule(FormType formType, String dsl, String name, String description) {
        String js;
        try {
            js = toRuleJs(dsl);
        } catch (IllegalArgumentException e) {
            js = "malformedRule(" + JSONObject.quote(e.getMessage()) + ");";
            dsl = null;
        }
        FormRuleType frt = RuleProcessor.INSTANCE.makeFormRule(name, description, js, formType);
        frt.setDsl(dsl);
        return frt;
    }

    /** A generated-form precondition of a form, from its condition DSL ("" for none). */
    public RuleType makePrecondition(FormType formType, String when, String name) {
        RuleType rt = RuleProcessor.INSTANCE.makePrecondition(toConditionJs(when), name);
        rt.setDsl(emptyToNull(when));
        return rt;
    }

    /** A generated-form precondition of a flow, from its condition DSL ("" for none). */
    public RuleType makePrecondition(FlowType flowType, String when, String name) {
        RuleType rt = RuleProcessor.INSTANCE.makePrecondition(toConditionJs(when), name);
        rt.setDsl(emptyToNull(when));
        return rt;
    }

    /** A step precondition, from its condition DSL ("" for none). */
    public ActivityRuleType makePrecondition(ActivityType at, FlowType flowType, String when) {
        ActivityRuleType art = RuleProcessor.INSTANCE.makeActivityPrecondition(at, toConditionJs(when));
        art.setDsl(emptyToNull(when));
        return art;
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    /** @return the JavaScript of a condition DSL, "" for an empty one */
    static String toConditionJs(String when) {
        if (when == null || when.trim().length() == 0) {
            return "";
        }
        try {
            return When.toJs(new JSONObject(when));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Malformed rule condition: " + e.getMessage(), e);
        }
    }

    /** @return the JavaScript of a rule DSL, null for an empty one */
    static String toRuleJs(String dsl) {
        if (dsl == null || dsl.trim().length() == 0) {
            return null;
        }
        try {
            JSONArray rules = new JSONObject(dsl).getJSONArray("rules");
            if (rules.length() == 0) {
                return null;
            }
            JSONObject first = rules.getJSONObject(0);
            String then = actions(first.optJSONArray("actions"), "    ");
            if (!first.has("when")) {
                return actions(first.optJSONArray("actions"), "");
            }
            StringBuilder sb = new StringBuilder();
            sb.append("if (").append(When.toJs(first.getJSONObject("when"))).append(") {\n").append(then).append("}");
            if (rules.length() > 1) {
                sb.append(" else {\n").append(actions(rules.getJSONObject(1).optJSONArray("actions"), "    ")).append("}");
            }
            return sb.append("\n").toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Malformed rule: " + e.getMessage(), e);
        }
    }

    private static String actions(JSONArray actions, String indent) throws JSONException {
        StringBuilder sb = new StringBuilder();
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                sb.append(indent).append(Action.toJs(actions.getJSONObject(i))).append("\n");
            }
        }
        return sb.toString();
    }
}
