package com.galranex.forms.rule.dsl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.TriggerControlType;
import com.galranex.forms.form.type.UploadControlType;

/**
 * The action part of a DSL rule: {@code {"fn": op, "args": [{"field": target}, value]}}, the
 * value being {"value": text} or {"field": name} for binary operators.
 */
public class Action {

    /** The action operators: value (fn), label, arity and the JavaScript template. */
    public static final JSONArray operators = new JSONArray();

    private static final Map<String, String> TEMPLATES = new LinkedHashMap<String, String>();

    static {
        // {0} is the target control, {1} the value
        op("setValue", "set to", 2, "{0}.value = {1};");
        op("clear", "clear", 1, "{0}.value = null;");
        op("show", "show", 1, "{0}.visible = true;");
        op("hide", "hide", 1, "{0}.visible = false;");
        op("enable", "enable", 1, "{0}.enabled = true;");
        op("disable", "disable", 1, "{0}.enabled = false;");
        op("require", "set required", 1, "{0}.required = true;");
        op("optional", "set optional", 1, "{0}.required = false;");
        op("setLabel", "set label to", 2, "{0}.label = {1};");
    }

    private static void op(String value, String label, int arity, String template) {
        try {
            operators.put(new JSONObject().put("value", value).put("label", label).put("arity", arity)
                    .put("type", "action"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        TEMPLATES.put(value, template);
    }

    private Action() {
    }

    /** @return the controls a rule may act on: value controls, groups, triggers and uploads */
    public static List<Field> fields(FormType formType) {
        return Field.list(formType, ct -> When.isValueControl(ct) || ct instanceof GroupControlType
                || ct instanceof TriggerControlType || ct instanceof UploadControlType);
    }

    /**
     * @param action a DSL action
     * @return the JavaScript statement of the action
     * @throws JSONException when the action is malformed or names an unknown operator
     */
    public static String toJs(JSONObject action) throws JSONException {
        String fn = action.getString("fn");
        String template = TEMPLATES.get(fn);
        if (template == null) {
            throw new JSONException("Unknown action operator: " + fn);
        }
        JSONArray args = action.getJSONArray("args");
        String target = args.getJSONObject(0).getString("field");
        String value = args.length() > 1 ? When.operand(args.getJSONObject(1)) : "null";
        return template.replace("{0}", target).replace("{1}", value);
    }
}
