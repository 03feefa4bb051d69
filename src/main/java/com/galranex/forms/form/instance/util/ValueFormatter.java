package com.galranex.forms.form.instance.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import com.galranex.forms.form.instance.Control;

/**
 * Turns document (XML Schema) values into the values controls show, the reverse of
 * ValueParser: a date in the control's date format, a date and time as
 * "&lt;date format&gt; HH:mm", a number with grouping, an amount with grouping and two decimals.
 * Other values, and values that do not parse, are shown as they are.
 */
public class ValueFormatter {

    private ValueFormatter() {
    }

    public static String format(Control c, String value) {
        if (value == null || value.trim().isEmpty())
            return value;
        String v = value.trim();
        try {
            if (ValueParser.isDateControl(c))
                return ValueParser.format(ValueParser.datePattern(c), ValueParser.parseDate(ValueParser.XML_DATE, v));
            if (ValueParser.isDateTimeControl(c)) {
                // seconds and a time zone of the document value are not shown
                String dt = v.length() > 19 ? v.substring(0, 19) : v;
                if (dt.length() == 16)
                    dt = dt + ":00";
                return ValueParser.format(ValueParser.datePattern(c) + " " + ValueParser.DISPLAY_TIME,
                        ValueParser.parseDate(ValueParser.XML_DATE_TIME, dt));
            }
            if (ValueParser.isMoneyControl(c))
                return decimalFormat("#,##0.00").format(new BigDecimal(v));
            if (ValueParser.isNumberControl(c))
                return decimalFormat("#,##0.##########").format(new BigDecimal(v));
        } catch (ParseException e) {
            return value;
        } catch (NumberFormatException e) {
            return value;
        }
        return value;
    }

    /**
     * The amount without currency signs, grouping and blanks ("$1,234.50" gives "1234.50");
     * an amount in parentheses is negative.
     */
    public static String unformatMoney(String value) {
        if (value == null)
            return null;
        String v = value.trim();
        boolean negative = v.startsWith("(") && v.endsWith(")");
        StringBuilder sb = new StringBuilder();
        for (char ch : v.toCharArray()) {
            if (Character.isDigit(ch) || ch == '.' || ch == '-')
                sb.append(ch);
        }
        if (negative && sb.length() > 0 && sb.charAt(0) != '-')
            sb.insert(0, '-');
        return sb.toString();
    }

    private static DecimalFormat decimalFormat(String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
    }
}
