/*
 * Checks how a control value is converted between its stored text and its displayed text.
 * ValueFormatter.format turns stored text into display text, and ValueParser.parse turns display
 * text back. The control type's display type, and for dates its date format, select the
 * conversion. Money unformatting is checked on its own, with no control.
 */
package com.galranex.forms.form.instance.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.FormPackage;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DateFormats;
import com.galranex.forms.form.type.DateTimeControlType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.FormTypePackage;
import com.galranex.forms.form.type.TextDisplayTypes;

public class ValueFormatterTest {

    /**
     * Creates an InputControl through the reflective factory, looked up by class name, and gives
     * it the control type. The control has no form and no binding.
     */
    private static Control control(ControlType ct) {
        Control c = (Control) FormFactory.eINSTANCE.create((org.eclipse.emf.ecore.EClass) FormPackage.eINSTANCE.getEClassifier("InputControl"));
        c.setType(ct);
        return c;
    }

    @Test
    public void dateIsShownInTheControlsFormatAndStoredAsXmlDate() {
        DateTimeControlType ct = (DateTimeControlType) FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getDateTimeControlType());
        ct.setDisplayType(TextDisplayTypes.DATE_LITERAL.toString());
        // With this format the test expects dates shown as month/day/year, so "2024-03-25" is
        // shown as "03/25/2024".
        ct.setDateFormat(DateFormats.MMSLAS_HDD_SLAS_HYYYY_LITERAL);
        Control c = control(ct);

        assertTrue(ValueParser.isDateControl(c));
        assertEquals("03/25/2024", ValueFormatter.format(c, "2024-03-25"));
        assertEquals("2024-03-25", ValueParser.parse(c, "03/25/2024"));
        // not a date: kept as it is
        assertEquals("13/45/2024", ValueParser.parse(c, "13/45/2024"));
        // A stored value that is not a date makes the control invalid, even though parse left the
        // text as it was.
        assertFalse(FormValidAnalyzer.isValid(withValue(c, "13/45/2024")));
    }

    @Test
    public void numberIsShownWithGroupingAndStoredPlain() {
        ControlType ct = (ControlType) FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getInputControlType());
        ct.setDisplayType(TextDisplayTypes.NUMBER_LITERAL.toString());
        Control c = control(ct);

        assertTrue(ValueParser.isNumberControl(c));
        // Grouping commas are added every three digits and the decimals are kept. Parsing strips
        // the commas again.
        assertEquals("1,234,567.25", ValueFormatter.format(c, "1234567.25"));
        assertEquals("1234567.25", ValueParser.parse(c, "1,234,567.25"));
        // A negative number survives a format-then-parse round trip.
        assertEquals("-3", ValueParser.parse(c, ValueFormatter.format(c, "-3")));
    }

    @Test
    public void moneyIsUnformatted() {
        // The currency sign and grouping commas are removed.
        assertEquals("1234.50", ValueFormatter.unformatMoney("$1,234.50"));
        // Parentheses mark a negative amount: "($12.00)" becomes "-12.00".
        assertEquals("-12.00", ValueFormatter.unformatMoney("($12.00)"));
    }

    /**
     * Adds to the control's value list and returns the same control, so it can be used inside an
     * assertion.
     */
    private static Control withValue(Control c, String v) {
        c.getValues().add(v);
        return c;
    }
}
