/*
 * Fills in the missing parts of control types made by the factory. The general initControlType
 * sets each null field: a new id, an empty style, an unbound binding type of its own, and a
 * display type picked by the control type's class. It also gives select types three item binding
 * types and date-time types a default date format. Fields that are already set are kept, so
 * calling it again on the same object changes nothing. The switch overload runs the general one
 * first and then adds one initialized case if the switch has none. getDefaultDisplayType maps an
 * XSD simple type to a text display type by walking up its base types.
 */
package com.galranex.forms.form.type.util;

import org.eclipse.xsd.XSDSimpleTypeDefinition;

import com.galranex.forms.form.type.BindingType;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DateTimeControlType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.GroupDisplayTypes;
import com.galranex.forms.form.type.PageBreakControlType;
import com.galranex.forms.form.type.RepeatControlType;
import com.galranex.forms.form.type.SectionControlType;
import com.galranex.forms.form.type.SelectControlType;
import com.galranex.forms.form.type.SelectDisplayTypes;
import com.galranex.forms.form.type.SelectItemType;
import com.galranex.forms.form.type.SwitchCaseType;
import com.galranex.forms.form.type.SwitchControlType;
import com.galranex.forms.form.type.TableControlType;
import com.galranex.forms.form.type.TextDisplayTypes;
import com.galranex.forms.form.type.TextareaControlType;
import com.galranex.forms.form.type.UploadControlType;
import com.galranex.forms.form.type.DateFormats;
import com.galranex.util.UUIDGenerator;

/**
 * Initializes factory-made control types: every control type gets an id, a style and a binding
 * type of its own (empty: bound to no node), and a display type when it has none. The
 * com.galranex.forms.ui.util.ControlTypeCreator builds types by classifier ID on top of this.
 */
public class ControlTypeCreator {

    private ControlTypeCreator() {
    }

    /**
     * Fills in what the control type lacks and returns the same object.
     */
    public static ControlType initControlType(ControlType controlType) {
        // Only a missing id is replaced, so ids that other objects already refer to stay valid.
        if (controlType.getId() == null) {
            controlType.setId(UUIDGenerator.generateUUID());
        }
        if (controlType.getStyle() == null) {
            controlType.setStyle(FormTypeFactory.eINSTANCE.createStyleType());
        }
        // The binding type made here is bound to no node; FormTypeGenerator.generate replaces it
        // with a bound one after calling this method.
        if (controlType.getBindingType() == null) {
            controlType.setBindingType(makeEmptyBindingType());
        }
        // A display type the caller set beforehand is kept, such as the Dropdown that
        // FormTypeGenerator sets on a select.
        if (controlType.getDisplayType() == null) {
            controlType.setDisplayType(defaultDisplayType(controlType));
        }
        // The context, label and value binding types are three separate objects, each with its own
        // id, so BindingTypeUnsetter.collect gathers them as three entries.
        if (controlType instanceof SelectControlType && ((SelectControlType) controlType).getSelectItemType() == null) {
            SelectItemType it = FormTypeFactory.eINSTANCE.createSelectItemType();
            it.setContextBindingType(makeEmptyBindingType());
            it.setLabelBindingType(makeEmptyBindingType());
            it.setValueBindingType(makeEmptyBindingType());
            ((SelectControlType) controlType).setSelectItemType(it);
        }
        // ValueParser.datePattern reads this format, so date controls parse their input with it
        // instead of falling back to yyyy-MM-dd.
        if (controlType instanceof DateTimeControlType && ((DateTimeControlType) controlType).getDateFormat() == null) {
            ((DateTimeControlType) controlType).setDateFormat(DateFormats.YYYY_DASHMMDAS_HDD_LITERAL);
        }
        return controlType;
    }

    /**
     * A switch starts with one case (the switch's display type names the tabs).
     */
    public static SwitchControlType initControlType(SwitchControlType controlType) {
        // The cast picks the general overload rather than this one; that call gives the switch its
        // id, binding type and Tabs display type before the case is added.
        initControlType((ControlType) controlType);
        if (controlType.getSwitchCaseTypes().isEmpty()) {
            SwitchCaseType caseType = FormTypeFactory.eINSTANCE.createSwitchCaseType();
            // The new case is labelled with the literal text of the Tab display type.
            caseType.setLabel(GroupDisplayTypes.TAB_LITERAL.toString());
            // The case gets its id, style, binding type and display type like any other control
            // type.
            initControlType(caseType);
            controlType.getSwitchCaseTypes().add(caseType);
        }
        return controlType;
    }

    /**
     * A binding type with a new id, bound to no node.
     */
    public static BindingType makeEmptyBindingType() {
        BindingType bt = FormTypeFactory.eINSTANCE.createBindingType();
        bt.setId(UUIDGenerator.generateUUID());
        return bt;
    }

    /**
     * The text display type for values of the XSD simple type (looked up by the name of the
     * type or of its nearest built-in base): Date, Time, DateTime, Number or Text.
     */
    public static String getDefaultDisplayType(XSDSimpleTypeDefinition typeDefinition) {
        // The walk goes from the type to its bases until a name matches. For example, a type named
        // "positiveInteger" matches nothing and moves on to its base, until "integer" gives
        // Number.
        for (XSDSimpleTypeDefinition t = typeDefinition; t != null; ) {
            String name = t.getName();
            if (name != null) {
                if ("date".equals(name))
                    return TextDisplayTypes.DATE_LITERAL.toString();
                if ("time".equals(name))
                    return TextDisplayTypes.TIME_LITERAL.toString();
                if ("dateTime".equals(name))
                    return TextDisplayTypes.DATE_TIME_LITERAL.toString();
                if ("decimal".equals(name) || "double".equals(name) || "float".equals(name)
                        || "integer".equals(name) || "int".equals(name) || "long".equals(name)
                        || "short".equals(name))
                    return TextDisplayTypes.NUMBER_LITERAL.toString();
                // Reaching string or anySimpleType ends the walk with Text, so types derived from
                // string never count as dates or numbers.
                if ("string".equals(name) || "anySimpleType".equals(name))
                    break;
            }
            XSDSimpleTypeDefinition base = t.getBaseTypeDefinition();
            // A type that is its own base ends the walk, which keeps the loop from running forever
            // at the top of the hierarchy.
            if (base == t)
                break;
            t = base;
        }
        return TextDisplayTypes.TEXT_LITERAL.toString();
    }

    /**
     * The first instanceof test that matches decides, so a type that passes several tests gets the
     * display type of the earliest one.
     */
    private static String defaultDisplayType(ControlType ct) {
        if (ct instanceof RepeatControlType)
            return GroupDisplayTypes.REPEAT_LITERAL.toString();
        if (ct instanceof SectionControlType)
            return GroupDisplayTypes.SECTION_LITERAL.toString();
        if (ct instanceof TableControlType)
            return GroupDisplayTypes.TABLE_LITERAL.toString();
        if (ct instanceof SwitchControlType)
            return GroupDisplayTypes.TABS_LITERAL.toString();
        if (ct instanceof SwitchCaseType)
            return GroupDisplayTypes.TAB_LITERAL.toString();
        if (ct instanceof GroupControlType)
            return GroupDisplayTypes.GROUP_LITERAL.toString();
        if (ct instanceof SelectControlType)
            return SelectDisplayTypes.DROPDOWN_LITERAL.toString();
        if (ct instanceof TextareaControlType)
            return TextDisplayTypes.TEXT_AREA_LITERAL.toString();
        if (ct instanceof DateTimeControlType)
            return TextDisplayTypes.DATE_LITERAL.toString();
        if (ct instanceof PageBreakControlType)
            return TextDisplayTypes.PAGE_BREAK_LITERAL.toString();
        // Upload has no enum constant here, so the plain string is returned.
        if (ct instanceof UploadControlType)
            return "Upload";
        return TextDisplayTypes.TEXT_LITERAL.toString();
    }
}
