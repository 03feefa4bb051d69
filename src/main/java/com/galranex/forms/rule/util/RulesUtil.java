package com.galranex.forms.rule.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;

import com.galranex.forms.core.Instance;

/**
 * Utility functions offered to rules as the {@code obvefen} object (RuleValidator lists its public
 * methods as the members of {@code obvefen}; RulesUtilHelper describes them to the rule builder).
 * The rule executor puts one instance, made for the form or flow being run, in the rule scope.
 * Values passed in are control values: a string, an array of strings for a repeating control, or
 * null/undefined.
 */
public class RulesUtil {

    /** The current step, {@code obvefen.step} (a field: RuleValidator adds it as a member). */
    public final StepUtil step;

    public RulesUtil(Instance instance) {
        this.step = new StepUtil(instance);
    }

    /** @return today's date in the value format of date controls, yyyy-MM-dd */
    public String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** @return true when the value is null, undefined, blank, or an array of such values only */
    public boolean isEmpty(Object value) {
        for (Object o : toList(value)) {
            if (o != null && o.toString().trim().length() > 0) {
                return false;
            }
        }
        return true;
    }

    /** @return the number of non-empty values (a repeating control's value is an array) */
    public int count(Object value) {
        int n = 0;
        for (Object o : toList(value)) {
            if (o != null && o.toString().trim().length() > 0) {
                n++;
            }
        }
        return n;
    }

    /** @return the sum of the numeric values; empty and non-numeric values count as 0 */
    public double sum(Object value) {
        double total = 0;
        for (Object o : toList(value)) {
            total += toNumber(o);
        }
        return total;
    }

    /** @return the non-empty values joined with the separator ("" when the separator is null) */
    public String join(Object value, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object o : toList(value)) {
            if (o == null || o.toString().length() == 0) {
                continue;
            }
            if (sb.length() > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(o);
        }
        return sb.toString();
    }

    /** Flattens a JS array, Java array or collection into a list; a single value gives one item. */
    static List<Object> toList(Object value) {
        List<Object> l = new ArrayList<Object>();
        if (value == null || value instanceof Undefined) {
            return l;
        }
        if (value instanceof NativeArray) {
            NativeArray a = (NativeArray) value;
            for (Object id : a.getIds()) {
                if (id instanceof Integer) {
                    l.add(a.get((Integer) id, a));
                }
            }
        } else if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                l.add(o);
            }
        } else if (value instanceof Collection) {
            l.addAll((Collection<?>) value);
        } else {
            l.add(value);
        }
        return l;
    }

    static double toNumber(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o == null || o instanceof Undefined) {
            return 0;
        }
        try {
            // money values may carry grouping separators
            return Double.parseDouble(o.toString().replace(",", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
