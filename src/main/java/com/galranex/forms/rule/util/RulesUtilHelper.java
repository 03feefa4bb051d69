package com.galranex.forms.rule.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galranex.forms.user.Tenant;
import com.obvefen.forms.database.UserDBUtil;

/**
 * Helpers for the rule builder: the data type of a field, the description of the rule functions
 * (the public methods of {@link RulesUtil}, called as {@code obvefen.<name>(...)}) and the tenant
 * categories passed to the categories form.
 */
public class RulesUtilHelper {

    /** What the functions are offered for. */
    public static enum RuleCategory { RULE, PRECONDITION }

    public static final String STRING = "string";
    public static final String NUMBER = "number";
    public static final String DATE = "date";
    public static final String TIME = "time";
    public static final String DATE_TIME = "datetime";
    public static final String BOOLEAN = "boolean";

    private RulesUtilHelper() {
    }

    /**
     * @param displayType a control type's display type (TextDisplayTypes, SelectDisplayTypes ...)
     * @return the generic data type the rule builder compares values as: number, date, time,
     *         datetime, boolean or string (everything else)
     */
    public static String getGenericDataTypeForDisplayType(String displayType) {
        if (displayType == null) {
            return STRING;
        }
        switch (displayType) {
        case "Number":
        case "Quantity":
        case "Money":
            return NUMBER;
        case "Date":
            return DATE;
        case "Time":
            return TIME;
        case "DateTime":
            return DATE_TIME;
        case "BooleanCheckbox":
            return BOOLEAN;
        default:
            return STRING;
        }
    }

    /**
     * Describes the functions a rule can call: one object per public method of RulesUtil with its
     * name (value), label, arity, argument types and return type. Preconditions run on document
     * values only, without the obvefen object, so they get no functions.
     * @param locale the editor's locale; the labels are the function names, not translated
     */
    public static JSONArray getFunctionMetaData(RuleCategory category, String locale) throws JSONException {
        JSONArray functions = new JSONArray();
        if (category != RuleCategory.RULE) {
            return functions;
        }
        for (Method m : RulesUtil.class.getDeclaredMethods()) {
            if (!Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            JSONArray argTypes = new JSONArray();
            for (Class<?> c : m.getParameterTypes()) {
                argTypes.put(jsType(c));
            }
            functions.put(new JSONObject()
                    .put("value", "obvefen." + m.getName())
                    .put("label", m.getName())
                    .put("arity", m.getParameterTypes().length)
                    .put("argTypes", argTypes)
                    .put("returnType", jsType(m.getReturnType())));
        }
        return functions;
    }

    private static String jsType(Class<?> c) {
        if (c == boolean.class || c == Boolean.class) {
            return BOOLEAN;
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            return NUMBER;
        }
        if (c == String.class) {
            return STRING;
        }
        return "any";
    }

    /**
     * The tenant's categories of one kind ("FT" form types, "CT" control templates) as the value
     * of a _data parameter.
     * @param json true for a JSON array, false for a rison array {@code !('a','b')}
     */
    public static String makeCategories(Tenant tenant, String categoryType, boolean json) {
        List<String> categories = UserDBUtil.getCategoriesForTenant(tenant.getId(), categoryType);
        if (json) {
            return new JSONArray(categories).toString();
        }
        StringBuilder sb = new StringBuilder("!(");
        boolean first = true;
        for (String c : categories) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            // rison escapes ! and ' with !
            sb.append('\'').append(c.replace("!", "!!").replace("'", "!'")).append('\'');
        }
        return sb.append(')').toString();
    }
}
