package com.galranex.forms.flow.formgen;

import com.galranex.forms.document.mapping.MappedFieldAttributeType;

/**
 * What a form or flow field gives to a generated form: one kind per control display type, plus
 * the parts of a field a mapping can select (an option of a select, the comment of a select, the
 * signature and signing date of a signed section).
 */
public enum FormFieldType {
    TEXT, TEXTAREA, NUMBER, QUANTITY, MONEY, EMAIL, PHONE,
    DATE, TIME, DATETIME,
    /** a boolean checkbox: true or false */
    TF,
    COMBOBOX, SELECT, RADIO, CHECKBOX,
    SELECT_OPTION, RADIO_OPTION, CHECKBOX_OPTION,
    SELECT_COMMENT, RADIO_COMMENT, CHECKBOX_COMMENT,
    SIGNATURE, FILE_IMAGE,
    SECTION_SIGNATURE, SECTION_DATE;

    /** The part of the field a mapping of this kind selects (FormFieldMapping.mappedAttribute). */
    public MappedFieldAttributeType getAttribute() {
        switch (this) {
        case SELECT_OPTION:
        case RADIO_OPTION:
        case CHECKBOX_OPTION:
            return MappedFieldAttributeType.OPTION;
        case SELECT_COMMENT:
        case RADIO_COMMENT:
        case CHECKBOX_COMMENT:
            return MappedFieldAttributeType.COMMENT;
        case SECTION_SIGNATURE:
            return MappedFieldAttributeType.SIGNATURE;
        case SECTION_DATE:
            return MappedFieldAttributeType.SIGNATURE_DATE;
        default:
            return MappedFieldAttributeType.NONE;
        }
    }

    /** Whether the value is an image (placed over the generated field's rectangle). */
    public boolean isImage() {
        return this == SIGNATURE || this == FILE_IMAGE || this == SECTION_SIGNATURE;
    }
}
