package com.galranex.forms.flow.formgen;

import com.galranex.forms.document.mapping.MappedFieldAttributeType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form or flow field (a control type bound to an element type) or a part of it that can fill a
 * template field, as offered by the mapping editor. Put back by the editor as a FormFieldMapping:
 * eFormField (the control type id) and mappedAttribute/mappedAttributeValue. Ordered by name.
 */
public class MappableObvefenField implements Comparable<MappableObvefenField> {

    private final String controlTypeId;
    private final String elementTypeId;
    private final String name;
    private final FormFieldType type;
    private final MappedFieldAttributeType attribute;
    private final String attributeValue;
    private final int maxOccurs;

    public MappableObvefenField(String controlTypeId, String elementTypeId, String name, FormFieldType type,
            String attributeValue, int maxOccurs) {
        this.controlTypeId = controlTypeId;
        this.elementTypeId = elementTypeId;
        this.name = name;
        this.type = type;
        this.attribute = type.getAttribute();
        this.attributeValue = attributeValue;
        this.maxOccurs = maxOccurs;
    }

    public String getControlTypeId() {
        return controlTypeId;
    }

    public String getElementTypeId() {
        return elementTypeId;
    }

    /** The element name with the part, e.g. "color.red" or "approval.SIGNATURE". */
    public String getName() {
        return name;
    }

    public FormFieldType getType() {
        return type;
    }

    public MappedFieldAttributeType getAttribute() {
        return attribute;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", controlTypeId);
        o.put("name", name);
        o.put("type", type.toString());
        o.put("mappedAttribute", attribute.getLiteral());
        o.put("mappedAttributeValue", attributeValue != null ? attributeValue : "");
        o.put("maxOccurs", maxOccurs);
        return o;
    }

    private String key() {
        return name + '\u0000' + controlTypeId + '\u0000' + attribute + '\u0000' + (attributeValue != null ? attributeValue : "");
    }

    @Override
    public int compareTo(MappableObvefenField o) {
        int c = String.CASE_INSENSITIVE_ORDER.compare(name, o.name);
        return c != 0 ? c : key().compareTo(o.key());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MappableObvefenField && key().equals(((MappableObvefenField) o).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
