package com.galranex.forms.flow.formgen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The state of one form generation mapping: the fields of its template and whether its field
 * mappings fit them. Made by FormGenerationAdapter whenever the template or the mappings change.
 */
public class FormGenerationMappingStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One field of the template (an AcroForm field of the PDF). */
    public static class FieldState implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String generatedFieldName;
        private final FormGenerator.FieldType generatedFieldType;
        private final String[] selectableValues;

        public FieldState(String name, FormGenerator.FieldType type, String[] selectableValues) {
            this.generatedFieldName = name;
            this.generatedFieldType = type;
            this.selectableValues = selectableValues != null ? selectableValues : new String[0];
        }

        public String getGeneratedFieldName() {
            return generatedFieldName;
        }

        /** The literal of the field's FormGenerator.FieldType, e.g. "TEXT". */
        public String getGeneratedFieldType() {
            return generatedFieldType.toString();
        }

        public FormGenerator.FieldType getFieldType() {
            return generatedFieldType;
        }

        /** The states (checkbox, radio) or options (list, combo) of the field. */
        public String[] getGeneratedFieldSelectableValues() {
            return selectableValues.clone();
        }

        public String getGeneratedFieldSelectableValuesAsString(String separator) {
            StringBuilder sb = new StringBuilder();
            for (String v : selectableValues) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(v);
            }
            return sb.toString();
        }
    }

    private final List<FieldState> fieldStates;
    private final boolean inError;
    private final String stateMessage;

    public FormGenerationMappingStatus(List<FieldState> fieldStates, boolean inError, String stateMessage) {
        this.fieldStates = Collections.unmodifiableList(new ArrayList<FieldState>(fieldStates));
        this.inError = inError;
        this.stateMessage = stateMessage;
    }

    public List<FieldState> getFieldStates() {
        return fieldStates;
    }

    /** The template field of that name, or null. */
    public FieldState getFieldState(String name) {
        for (FieldState s : fieldStates) {
            if (s.getGeneratedFieldName().equals(name)) {
                return s;
            }
        }
        return null;
    }

    public boolean isInError() {
        return inError;
    }

    /** Why the mapping is in error ("" when it is not). */
    public String getStateMessage() {
        return stateMessage;
    }
}
