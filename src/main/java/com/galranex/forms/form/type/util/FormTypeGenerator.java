package com.galranex.forms.form.type.util;

import org.eclipse.emf.common.util.EList;
import org.eclipse.xsd.XSDSimpleTypeDefinition;

import com.galranex.forms.document.type.AttributeType;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.ParticleType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.document.type.ValueType;
import com.galranex.forms.form.type.BindingType;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.GroupDisplayTypes;
import com.galranex.forms.form.type.RepeatControlType;
import com.galranex.forms.form.type.SectionControlType;
import com.galranex.forms.form.type.Select1ControlType;
import com.galranex.forms.form.type.SelectControlType;
import com.galranex.forms.form.type.SelectDisplayTypes;
import com.galranex.forms.form.type.SelectItemType;
import com.galranex.forms.form.type.TextDisplayTypes;

/**
 * Generates control types from a document type: a section for each complex element, a repeat
 * (holding one section) for a repeating complex element, a dropdown for a simple element or
 * attribute with allowed values, a date/time control for date and time values and an input for
 * the other simple elements and attributes. Each control type is bound to its node type.
 */
public class FormTypeGenerator {

    private FormTypeGenerator() {
    }

    /**
     * A new group holding the controls of the document type's root element content (the root
     * element itself is the document binding's node). The binding types hang under the form
     * type's document binding type of the document type, made when missing.
     */
    public static GroupControlType generate(FormType formType, DocumentType documentType) {
        GroupControlType group = (GroupControlType) ControlTypeCreator.initControlType(
                FormTypeFactory.eINSTANCE.createGroupControlType());
        group.setDisplayType(GroupDisplayTypes.GROUP_LITERAL.toString());
        ElementType root = documentType.getRootElementType();
        if (root == null)
            return group;
        DocumentBindingType dbt = BindingGenerator.documentBindingType(formType, documentType);
        if (dbt.getNodeType() == null)
            dbt.setNodeType(root);
        if (root instanceof ComplexElementType)
            addContent(dbt, group, (ComplexElementType) root);
        else
            group.getControlTypes().add(generate(dbt, root));
        return group;
    }

    /**
     * Binds the items of the select to the allowed values of the node type of the binding type
     * (a simple element or attribute): the item binding types get the list of allowed values
     * ("value" or "value=label" entries) as their node type.
     */
    public static void setupSelectItemBindings(SelectControlType controlType, BindingType bindingType) {
        SelectItemType sit = controlType.getSelectItemType();
        if (sit == null) {
            sit = FormTypeFactory.eINSTANCE.createSelectItemType();
            controlType.setSelectItemType(sit);
        }
        if (sit.getContextBindingType() == null)
            sit.setContextBindingType(ControlTypeCreator.makeEmptyBindingType());
        if (sit.getLabelBindingType() == null)
            sit.setLabelBindingType(ControlTypeCreator.makeEmptyBindingType());
        if (sit.getValueBindingType() == null)
            sit.setValueBindingType(ControlTypeCreator.makeEmptyBindingType());
        EList<String> allowed = allowedValues(bindingType == null ? null : bindingType.getNodeType());
        sit.getContextBindingType().setNodeType(allowed);
        sit.getLabelBindingType().setNodeType(allowed);
        sit.getValueBindingType().setNodeType(allowed);
    }

    private static EList<String> allowedValues(Object nodeType) {
        ValueType vt = null;
        if (nodeType instanceof SimpleElementType)
            vt = ((SimpleElementType) nodeType).getValueType();
        else if (nodeType instanceof AttributeType)
            vt = ((AttributeType) nodeType).getValueType();
        return vt == null ? null : vt.getAllowedValues();
    }

    private static void addContent(DocumentBindingType dbt, GroupControlType group, ComplexElementType cet) {
        for (AttributeType at : cet.getAttributeTypes())
            group.getControlTypes().add(generate(dbt, at));
        if (cet.getModelGroupType() != null)
            addParticles(dbt, group, cet.getModelGroupType());
    }

    private static void addParticles(DocumentBindingType dbt, GroupControlType group, ModelGroupType mgt) {
        for (ParticleType pt : mgt.getParticleTypes()) {
            if (pt instanceof ModelGroupType)
                addParticles(dbt, group, (ModelGroupType) pt);
            else
                group.getControlTypes().add(generate(dbt, pt));
        }
    }

    private static ControlType generate(DocumentBindingType dbt, NodeType nt) {
        ControlType ct;
        if (nt instanceof ComplexElementType) {
            SectionControlType section = FormTypeFactory.eINSTANCE.createSectionControlType();
            ControlTypeCreator.initControlType(section);
            addContent(dbt, section, (ComplexElementType) nt);
            if (nt.getMaxOccurs() != 1) {
                RepeatControlType repeat = FormTypeFactory.eINSTANCE.createRepeatControlType();
                ControlTypeCreator.initControlType(repeat);
                repeat.getControlTypes().add(section);
                ct = repeat;
            } else {
                ct = section;
            }
        } else if (allowedValues(nt) != null && !allowedValues(nt).isEmpty()) {
            Select1ControlType select = FormTypeFactory.eINSTANCE.createSelect1ControlType();
            select.setDisplayType(SelectDisplayTypes.DROPDOWN_LITERAL.toString());
            ControlTypeCreator.initControlType(select);
            ct = select;
        } else {
            String display = TextDisplayTypes.TEXT_LITERAL.toString();
            if (nt instanceof SimpleElementType
                    && ((SimpleElementType) nt).getTypeDefinition() instanceof XSDSimpleTypeDefinition)
                display = ControlTypeCreator.getDefaultDisplayType(
                        (XSDSimpleTypeDefinition) ((SimpleElementType) nt).getTypeDefinition());
            boolean dateTime = TextDisplayTypes.DATE_LITERAL.toString().equals(display)
                    || TextDisplayTypes.TIME_LITERAL.toString().equals(display)
                    || TextDisplayTypes.DATE_TIME_LITERAL.toString().equals(display);
            ct = dateTime ? FormTypeFactory.eINSTANCE.createDateTimeControlType()
                    : FormTypeFactory.eINSTANCE.createInputControlType();
            ct.setDisplayType(display);
            ControlTypeCreator.initControlType(ct);
        }
        ct.setLabel(nt.getName());
        ct.setExtId(nt.getName());
        BindingType bt = BindingGenerator.newBindingType(nt);
        dbt.getBindingTypes().add(bt);
        ct.setBindingType(bt);
        if (ct instanceof SelectControlType)
            setupSelectItemBindings((SelectControlType) ct, bt);
        return ct;
    }
}
