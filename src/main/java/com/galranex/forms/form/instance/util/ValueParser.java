package com.galranex.forms.form.instance.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DateTimeControlType;
import com.galranex.forms.form.type.TextDisplayTypes;

/**
 * Turns the values controls show into document (XML Schema) values, by the control's display
 * type: a date from the control's date format to yyyy-MM-dd, a date and time from
 * "&lt;date format&gt; HH:mm" to yyyy-MM-ddTHH:mm:ss, a number or amount without grouping and
 * currency signs. Other values, and values that do not parse, are taken as they are.
 */
public class ValueParser {

    static final String XML_DATE = "yyyy-MM-dd";
    static final String XML_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";
    static final String DISPLAY_TIME = "HH:mm";

    private ValueParser() {
    }

    public static boolean isDateControl(Control c) {
        return hasDisplayType(c, TextDisplayTypes.DATE_LITERAL);
    }

    public static boolean isTimeControl(Control c) {
        return hasDisplayType(c, TextDisplayTypes.TIME_LITERAL);
    }

    public static boolean isDateTimeControl(Control c) {
        return hasDisplayType(c, TextDisplayTypes.DATE_TIME_LITERAL);
    }

    public static boolean isMoneyControl(Control c) {
        return hasDisplayType(c, TextDisplayTypes.MONEY_LITERAL);
    }

    /** Number and quantity controls. */
    public static boolean isNumberControl(Control c) {
        return hasDisplayType(c, TextDisplayTypes.NUMBER_LITERAL) || hasDisplayType(c, TextDisplayTypes.QUANTITY_LITERAL);
    }

    /**
     * The document value of a value shown by the control.
     */
    public static String parse(Control c, String value) {
        if (value == null || value.trim().isEmpty())
            return value;
        String v = value.trim();
        try {
            if (isDateControl(c))
                return format(XML_DATE, parseDate(datePattern(c), v));
            if (isDateTimeControl(c))
                return format(XML_DATE_TIME, parseDate(datePattern(c) + " " + DISPLAY_TIME, v));
            if (isMoneyControl(c))
                return new BigDecimal(ValueFormatter.unformatMoney(v)).toPlainString();
            if (isNumberControl(c))
                return new BigDecimal(v.replace(",", "")).toPlainString();
        } catch (ParseException e) {
            return value;
        } catch (NumberFormatException e) {
            return value;
        }
        return value;
    }

    /**
     * Whether the value is one the control can store (a value of a date, date-time, number or
     * money control that parses; any value for other controls).
     */
    static boolean isParseable(Control c, String value) {
        if (value == null || value.trim().isEmpty())
            return true;
        if (!(isDateControl(c) || isDateTimeControl(c) || isMoneyControl(c) || isNumberControl(c)))
            return true;
        String parsed = parse(c, value);
        if (isDateControl(c) || isDateTimeControl(c))
            return parsed != value;
        try {
            new BigDecimal(parsed);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The date pattern of the control (yyyy-MM-dd when it sets none). */
    static String datePattern(Control c) {
        ControlType ct = c.getType();
        if (ct instanceof DateTimeControlType && ((DateTimeControlType) ct).getDateFormat() != null)
            return ((DateTimeControlType) ct).getDateFormat().getLiteral();
        return XML_DATE;
    }

    static java.util.Date parseDate(String pattern, String value) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        java.text.ParsePosition pos = new java.text.ParsePosition(0);
        java.util.Date d = f.parse(value, pos);
        if (d == null || pos.getIndex() != value.length())
            throw new ParseException(value, pos.getErrorIndex());
        return d;
    }

    static String format(String pattern, java.util.Date d) {
        return new SimpleDateFormat(pattern).format(d);
    }

    private static boolean hasDisplayType(Control c, TextDisplayTypes t) {
        ControlType ct = c == null ? null : c.getType();
        return ct != null && t.toString().equals(ct.getDisplayType());
    }
}
