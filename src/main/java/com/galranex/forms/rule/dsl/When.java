package com.galranex.forms.rule.dsl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.type.ComboBoxControlType;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.InputControlType;
import com.galranex.forms.form.type.SelectControlType;
import com.galranex.forms.form.type.TextareaControlType;

/**
 * The condition part of a DSL rule. A condition is {@code {"fn": op, "args": [...]}}: "and"/"or"
 * take conditions as arguments; the other operators take a left argument {@code {"field": name}}
 * or {@code {"step": "current"}} and, for binary operators, a right argument {"value": text} or
 * {"field": name}. {@link #toJs(JSONObject)} turns a condition into a JavaScript expression.
 */
public class When {

    /** The condition operators: value (fn), label, arity and the JavaScript template. */
    public static final JSONArray operators = new JSONArray();

    private static final Map<String, String> TEMPLATES = new LinkedHashMap<String, String>();

    static {
        // {0} is the left operand, {1} the right one; n() compares as numbers
        op("eq", "is", 2, "{0} == {1}");
        op("ne", "is not", 2, "{0} != {1}");
        op("gt", "is greater than", 2, "Number({0}) > Number({1})");
        op("ge", "is greater than or equal to", 2, "Number({0}) >= Number({1})");
        op("lt", "is less than", 2, "Number({0}) < Number({1})");
        op("le", "is less than or equal to", 2, "Number({0}) <= Number({1})");
        op("contains", "contains", 2, "String({0}).indexOf({1}) >= 0");
        op("startsWith", "starts with", 2, "String({0}).indexOf({1}) === 0");
        op("empty", "is empty", 1, "({0} === null || {0} === undefined || String({0}).length === 0)");
        op("notEmpty", "is not empty", 1, "({0} !== null && {0} !== undefined && String({0}).length > 0)");
    }

    private static void op(String value, String label, int arity, String template) {
        try {
            operators.put(new JSONObject().put("value", value).put("label", label).put("arity", arity)
                    .put("type", "condition"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        TEMPLATES.put(value, template);
    }

    private When() {
    }

    /** @return the fields a form rule's condition may test: the value controls of the form */
    public static List<Field> fields(FormType formType) {
        return Field.list(formType, When::isValueControl);
    }

    /**
     * @return the fields a precondition of the form may test: value controls bound to a document
     *         node, since preconditions are evaluated on the documents
     */
    public static List<Field> preConditionFields(FormType formType) {
        return Field.list(formType, ct -> isValueControl(ct) && ct.getBindingType() != null);
    }

    /** @return the precondition fields of every form of the flow's form steps */
    public static List<Field> fields(FlowType flowType) {
        List<Field> fields = new ArrayList<Field>();
        if (flowType == null) {
            return fields;
        }
        for (ActivityType at : flowType.getActivityTypes()) {
            if (at instanceof FormActivityType && !at.isVirtual()
                    && ((FormActivityType) at).getFormType() != null) {
                fields.addAll(preConditionFields(((FormActivityType) at).getFormType().getFormType()));
            }
        }
        return fields;
    }

    static boolean isValueControl(ControlType ct) {
        return ct instanceof InputControlType || ct instanceof TextareaControlType
                || ct instanceof SelectControlType || ct instanceof ComboBoxControlType;
    }

    /**
     * @param condition a DSL condition
     * @return the JavaScript boolean expression of the condition
     * @throws JSONException when the condition is malformed or names an unknown operator
     */
    public static String toJs(JSONObject condition) throws JSONException {
        String fn = condition.getString("fn");
        JSONArray args = condition.getJSONArray("args");
        if ("and".equals(fn) || "or".equals(fn)) {
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < args.length(); i++) {
                if (i > 0) {
                    sb.append("and".equals(fn) ? " && " : " || ");
                }
                sb.append(toJs(args.getJSONObject(i)));
            }
            return sb.append(")").toString();
        }
        String template = TEMPLATES.get(fn);
        if (template == null) {
            throw new JSONException("Unknown condition operator: " + fn);
        }
        String left = operand(args.getJSONObject(0));
        String right = args.length() > 1 ? operand(args.getJSONObject(1)) : "null";
        return "(" + template.replace("{0}", left).replace("{1}", right) + ")";
    }

    /** A field's value, the current step's id, or a quoted literal. */
    static String operand(JSONObject arg) throws JSONException {
        if (arg.has("field")) {
            return arg.getString("field") + ".value";
        }
        if (arg.has("step")) {
            return "obvefen.step.getId()";
        }
        return JSONObject.quote(arg.optString("value", ""));
    }
}
