/*
 * Fills an AcroForm PDF template with form values, and lists the fields of such a template.
 * generate opens the template with a PdfReader and a PdfStamper, looks up the template field named
 * by each mapping, and takes the first EFormField whose FieldDescriptor matches that mapping. It
 * hands that field to fill, which works by the template field's kind: a checkbox or radio state, a
 * list or combo value, text, or an image drawn by placeImage. Every failure passes through fail,
 * which throws in strict mode and only logs otherwise. readFields returns the template's fields
 * sorted by name, with appearance states for the choice kinds.
 */
package com.galranex.forms.flow.formgen;

import com.galranex.forms.document.mapping.FormFieldMapping;
import com.galranex.forms.document.mapping.MappedFieldAttributeType;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills a PDF form template (AcroForm) with the values of a form or flow: each field mapping of
 * the form generation mapping names a template field (genFormField) and the form field giving its
 * value (element type id, part, repeat index), matched against the EFormFields the instance
 * produced (FormGenerationUtil.getEFormFieldsWithValues).
 */
public class FormGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.flow.formgen.FormGenerator");

    /**
     * The appearance state that means unchecked: onState skips it, and the checkbox and radio
     * cases set it to clear a field.
     */
    private static final String OFF = "Off";

    /** The kinds of template (AcroForm) fields. */
    public enum FieldType {
        NONE, PUSHBUTTON, CHECKBOX, RADIO, TEXT, LIST, COMBO, SIGNATURE;

        /** From the AcroFields.FIELD_TYPE_* constants. */
        public static FieldType fromAcroFieldType(int type) {
            // Any code not listed here maps to NONE, and fill returns false for NONE.
            switch (type) {
            case AcroFields.FIELD_TYPE_PUSHBUTTON:
                return PUSHBUTTON;
            case AcroFields.FIELD_TYPE_CHECKBOX:
                return CHECKBOX;
            case AcroFields.FIELD_TYPE_RADIOBUTTON:
                return RADIO;
            case AcroFields.FIELD_TYPE_TEXT:
                return TEXT;
            case AcroFields.FIELD_TYPE_LIST:
                return LIST;
            case AcroFields.FIELD_TYPE_COMBO:
                return COMBO;
            case AcroFields.FIELD_TYPE_SIGNATURE:
                return SIGNATURE;
            default:
                return NONE;
            }
        }

        /** Whether a form field of that kind can fill a template field of this kind. */
        public boolean accepts(FormFieldType t) {
            // TEXT accepts every kind because its content comes from getText. SIGNATURE and
            // PUSHBUTTON accept only image kinds, and NONE accepts nothing.
            switch (this) {
            case TEXT:
                return true;
            case CHECKBOX:
                return t == FormFieldType.TF || t == FormFieldType.CHECKBOX_OPTION
                        || t == FormFieldType.RADIO_OPTION || t == FormFieldType.SELECT_OPTION;
            case RADIO:
                return t == FormFieldType.TF || t == FormFieldType.RADIO || t == FormFieldType.SELECT
                        || t == FormFieldType.CHECKBOX || t == FormFieldType.RADIO_OPTION
                        || t == FormFieldType.SELECT_OPTION || t == FormFieldType.CHECKBOX_OPTION;
            case LIST:
            case COMBO:
                return t == FormFieldType.RADIO || t == FormFieldType.SELECT || t == FormFieldType.CHECKBOX
                        || t == FormFieldType.COMBOBOX || t == FormFieldType.TEXT;
            case SIGNATURE:
            case PUSHBUTTON:
                return t.isImage();
            default:
                return false;
            }
        }
    }

    /**
     * Identifies a form field value: the element type (its id is what a FormFieldMapping stores in
     * eFormDataField), the part of it (attribute, option value) and the 1-based repeat index.
     */
    public static class FieldDescriptor {
        private final String elementTypeId;
        private final String name;
        private final FormFieldType type;
        private final boolean repeating;
        private final int index;
        private final int maxOccurs;
        private final String optionValue;
        /**
         * Not final: the field starts as the type's default attribute, setAttribute can replace
         * it, and matches compares the mapping against the current value.
         */
        private MappedFieldAttributeType attribute;

        public FieldDescriptor(String elementTypeId, String name, FormFieldType type, boolean repeating,
                int index, int maxOccurs, String optionValue) {
            this.elementTypeId = elementTypeId;
            this.name = name;
            this.type = type;
            this.repeating = repeating;
            this.index = index;
            this.maxOccurs = maxOccurs;
            this.optionValue = optionValue;
            this.attribute = type.getAttribute();
        }

        public String getElementTypeId() {
            return elementTypeId;
        }

        /** For messages: element name, option value and repeat index, e.g. "color.red[2]". */
        public String getName() {
            return name;
        }

        public FormFieldType getType() {
            return type;
        }

        public boolean isRepeating() {
            return repeating;
        }

        public int getIndex() {
            return index;
        }

        public int getMaxOccurs() {
            return maxOccurs;
        }

        public String getOptionValue() {
            return optionValue;
        }

        public MappedFieldAttributeType getAttribute() {
            return attribute;
        }

        public void setAttribute(MappedFieldAttributeType attribute) {
            this.attribute = attribute;
        }

        /** Whether the mapping selects this value. */
        public boolean matches(FormFieldMapping ffm) {
            // A mapping must name the same element type id and the same repeat index, and a
            // descriptor with a null id never matches.
            if (elementTypeId == null || !elementTypeId.equals(ffm.getEFormDataField()) || index != ffm.getMappedIndex()) {
                return false;
            }
            // A mapping with no attribute is treated as NONE.
            MappedFieldAttributeType a = ffm.getMappedAttribute() != null ? ffm.getMappedAttribute() : MappedFieldAttributeType.NONE;
            String v = ffm.getMappedAttributeValue();
            // A non-empty attribute value makes even a NONE mapping an option selection. A mapping
            // with NONE and "red" matches only a descriptor whose attribute is OPTION and whose
            // optionValue is "red". Any other mapping needs an equal attribute.
            if (a == MappedFieldAttributeType.OPTION || (a == MappedFieldAttributeType.NONE && v != null && v.length() > 0)) {
                return attribute == MappedFieldAttributeType.OPTION && v != null && v.equals(optionValue);
            }
            return attribute == a;
        }
    }

    /**
     * A value of a form field: text, the selected values (Object[]) of a select with their labels
     * and option indices, the items (String[]) of a combo box, or an image.
     */
    public static class EFormField {
        private final FieldDescriptor descriptor;
        private final Object value;
        private final String[] labels;
        private final Set<Integer> selectedIndices;

        public EFormField(FieldDescriptor descriptor, Object value) {
            this(descriptor, value, null, null);
        }

        public EFormField(FieldDescriptor descriptor, Object value, String[] labels) {
            this(descriptor, value, labels, null);
        }

        public EFormField(FieldDescriptor descriptor, Object value, String[] labels, Set<Integer> selectedIndices) {
            this.descriptor = descriptor;
            this.value = value;
            // Null labels and indices become empty, so getText, getValues and fill can index and
            // iterate them without null checks.
            this.labels = labels != null ? labels : new String[0];
            this.selectedIndices = selectedIndices != null ? selectedIndices : Collections.<Integer>emptySet();
        }

        public FieldDescriptor getDescriptor() {
            return descriptor;
        }

        public Object getValue() {
            return value;
        }

        public String[] getLabels() {
            return labels;
        }

        public Set<Integer> getSelectedIndices() {
            return selectedIndices;
        }

        /** The value as text: labels where known, values joined by ", " otherwise. */
        public String getText() {
            // Labels pair with values by position and fall back to the value where a label is
            // missing or empty. Values {"r","g"} with labels {"Red"} give "Red, g". A null
            // non-array value gives "".
            List<String> parts = new ArrayList<String>();
            if (value instanceof Object[]) {
                Object[] values = (Object[]) value;
                for (int i = 0; i < values.length; i++) {
                    String label = i < labels.length ? labels[i] : null;
                    parts.add(label != null && label.length() > 0 ? label : String.valueOf(values[i]));
                }
            } else if (descriptor.getAttribute() == MappedFieldAttributeType.OPTION && labels.length > 0
                    && labels[0] != null && labels[0].length() > 0) {
                parts.add(labels[0]);
            } else if (value != null) {
                parts.add(String.valueOf(value));
            }
            StringBuilder sb = new StringBuilder();
            for (String p : parts) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(p);
            }
            return sb.toString();
        }

        /** The values (selected values, combo items) or the single value as strings. */
        List<String> getValues() {
            // Labels are ignored here. A null value gives an empty list, which the checkbox case
            // reads as unchecked, and a null element becomes the text "null".
            List<String> result = new ArrayList<String>();
            if (value instanceof Object[]) {
                for (Object o : (Object[]) value) {
                    result.add(String.valueOf(o));
                }
            } else if (value != null) {
                result.add(String.valueOf(value));
            }
            return result;
        }
    }

    private FormGenerator() {
    }

    /** The fields of a PDF form template, by name. */
    public static List<FormGenerationMappingStatus.FieldState> readFields(byte[] template) throws FormGeneratorException {
        List<FormGenerationMappingStatus.FieldState> result = new ArrayList<FormGenerationMappingStatus.FieldState>();
        PdfReader reader;
        try {
            // Any parse failure is wrapped, so callers see only FormGeneratorException.
            reader = new PdfReader(template);
        } catch (Exception e) {
            throw new FormGeneratorException("The template is not a readable PDF file.", e);
        }
        try {
            AcroFields af = reader.getAcroFields();
            // The TreeSet puts the names in sorted order, so the result lists fields
            // alphabetically.
            for (Object o : new TreeSet<Object>(af.getFields().keySet())) {
                String name = (String) o;
                FieldType type = FieldType.fromAcroFieldType(af.getFieldType(name));
                String[] states = null;
                // Only kinds that switch between named states get them. Text, button and signature
                // fields carry null states.
                if (type == FieldType.CHECKBOX || type == FieldType.RADIO || type == FieldType.LIST || type == FieldType.COMBO) {
                    states = af.getAppearanceStates(name);
                }
                result.add(new FormGenerationMappingStatus.FieldState(name, type, states));
            }
        } finally {
            // The reader is closed even when reading the fields throws.
            reader.close();
        }
        return result;
    }

    /**
     * Writes the template with every mapped field filled. flatten: turn the fields into page
     * content. strict: a field that cannot be filled fails the generation; otherwise it is logged
     * and left empty.
     */
    public static void generate(byte[] template, List<FormFieldMapping> mappings, List<EFormField> fields,
            boolean flatten, boolean strict, OutputStream out) throws FormGeneratorException {
        // A null or empty template is rejected before any parsing.
        if (template == null || template.length == 0) {
            throw new FormGeneratorException("The form generation has no template.");
        }
        try {
            PdfReader reader = new PdfReader(template);
            try {
            PdfStamper stamper = new PdfStamper(reader, out);
            AcroFields af = stamper.getAcroFields();
            for (FormFieldMapping ffm : mappings) {
                String name = ffm.getGenFormField();
                // A mapping without a field name, or naming a field the template lacks, fails and
                // the loop moves on to the next mapping.
                if (name == null || af.getFieldItem(name) == null) {
                    fail(strict, "Template field not found: " + name);
                    continue;
                }
                EFormField field = null;
                if (fields != null) {
                    // The first matching field wins, and any later field matching the same mapping
                    // is ignored.
                    for (EFormField f : fields) {
                        if (f.getDescriptor().matches(ffm)) {
                            field = f;
                            break;
                        }
                    }
                }
                if (field == null) {
                    continue; // no value for this field
                }
                // A false result from fill goes through fail. A FormGeneratorException passes up
                // unchanged. Any other exception throws only in strict mode and is otherwise
                // logged while the loop goes on.
                try {
                    if (!fill(stamper, af, name, field)) {
                        fail(strict, "Could not fill template field " + name + " from " + field.getDescriptor().getName());
                    }
                } catch (FormGeneratorException e) {
                    throw e;
                } catch (Exception e) {
                    if (strict) {
                        throw new FormGeneratorException("Could not fill template field " + name, e);
                    }
                    LOGGER.warn("Could not fill template field " + name, e);
                }
            }
            // Flattening must be set before close, because close writes the finished document to
            // out.
            stamper.setFormFlattening(flatten);
            stamper.close();
            } finally {
                reader.close();
            }
        } catch (FormGeneratorException e) {
            throw e;
        } catch (Exception e) {
            // Errors from parsing or stamping are wrapped with their own message.
            throw new FormGeneratorException(e.getMessage(), e);
        }
    }

    /**
     * Strict mode turns the message into an exception, and otherwise it is only logged so
     * generation continues.
     */
    private static void fail(boolean strict, String message) throws FormGeneratorException {
        if (strict) {
            throw new FormGeneratorException(message);
        }
        LOGGER.warn(message);
    }

    private static boolean fill(PdfStamper stamper, AcroFields af, String name, EFormField field) throws Exception {
        FieldDescriptor fd = field.getDescriptor();
        // The branch follows the template field's kind, not the form field's kind.
        FieldType type = FieldType.fromAcroFieldType(af.getFieldType(name));
        // An image value is checked before the switch, so a template field of any kind gets the
        // image overlay.
        if (field.getValue() instanceof java.awt.Image) {
            return placeImage(stamper, af, name, (java.awt.Image) field.getValue());
        }
        switch (type) {
        case CHECKBOX: {
            boolean checked;
            // A TF value is read as a boolean through isTrue. For other kinds, any selected value
            // at all checks the box.
            if (fd.getType() == FormFieldType.TF) {
                checked = isTrue(field.getValue());
            } else {
                checked = !field.getValues().isEmpty();
            }
            // With a null wanted value onState gives the first state that is not "Off", so the box
            // takes whatever on-state name the template uses.
            return af.setField(name, checked ? onState(af, name, null) : OFF);
        }
        case RADIO: {
            String state = null;
            if (fd.getType() == FormFieldType.TF) {
                // Asking for "true" lets onState fall back to the first non-Off state when the
                // template has no state named "true".
                state = isTrue(field.getValue()) ? onState(af, name, "true") : OFF;
            } else {
                // Values are tried before labels, and the first candidate naming an existing state
                // is chosen.
                List<String> candidates = new ArrayList<String>(field.getValues());
                for (String l : field.getLabels()) {
                    candidates.add(l);
                }
                for (String c : candidates) {
                    state = onState(af, name, c);
                    // The equality test rejects onState's fallback for a candidate "true". With
                    // states {Off, Yes}, onState returns "Yes" for "true", the test fails, and the
                    // next candidate is tried.
                    if (state != null && c != null && c.equalsIgnoreCase(state)) {
                        break;
                    }
                    state = null;
                }
            }
            // When no candidate names a state, false is returned and the caller reports the
            // failure.
            return state != null && af.setField(name, state);
        }
        case LIST:
        case COMBO: {
            List<String> values = field.getValues();
            // Only the first value is used, and an empty list yields "".
            String v = values.isEmpty() ? "" : values.get(0);
            String[] options = af.getAppearanceStates(name);
            // When one of the field's options equals the first label, that option replaces the
            // value.
            if (options != null && field.getLabels().length > 0) {
                // prefer the value the list offers, by value or else by label
                for (String o : options) {
                    if (o.equals(field.getLabels()[0])) {
                        v = o;
                    }
                }
            }
            return af.setField(name, v);
        }
        case TEXT:
            // Text fields take getText, so a multi-select shows its labels joined by ", ".
            return af.setField(name, field.getText());
        default:
            // PUSHBUTTON, SIGNATURE and NONE fields without an image value cannot be filled.
            return false;
        }
    }

    private static boolean isTrue(Object value) {
        // For an array only the first element counts: {"1","0"} is true, and an empty array is
        // false.
        if (value instanceof Object[]) {
            Object[] a = (Object[]) value;
            return a.length > 0 && isTrue(a[0]);
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * The "on" state of a checkbox or radio field: the one equal to wanted (case-insensitive), else
     * for a null wanted value the first state that is not "Off"; null when there is none.
     */
    private static String onState(AcroFields af, String name, String wanted) {
        // With states {Off, On, Yes}: a null wanted value gives "On", "yes" gives "Yes", "maybe"
        // gives null, and "true" falls back to "On".
        String[] states = af.getAppearanceStates(name);
        if (states == null) {
            return null;
        }
        String first = null;
        for (String s : states) {
            if (OFF.equals(s)) {
                continue;
            }
            if (wanted != null && s.equalsIgnoreCase(wanted)) {
                return s;
            }
            if (first == null) {
                first = s;
            }
        }
        return wanted == null || "true".equals(wanted) ? first : null;
    }

    /** Draws the image, scaled to fit and centred, over every widget of the field. */
    private static boolean placeImage(PdfStamper stamper, AcroFields af, String name, java.awt.Image image) throws Exception {
        // Positions come in groups of five floats per widget: page, llx, lly, urx, ury.
        float[] positions = af.getFieldPositions(name);
        // Fewer than five values means there is no widget to draw on, so the field counts as
        // unfilled.
        if (positions == null || positions.length < 5) {
            return false;
        }
        // The i + 4 bound skips any incomplete trailing group.
        for (int i = 0; i + 4 < positions.length; i += 5) {
            int page = (int) positions[i];
            float llx = positions[i + 1], lly = positions[i + 2], urx = positions[i + 3], ury = positions[i + 4];
            // A new Image is built for each widget because each copy is scaled and placed on its
            // own.
            Image img = Image.getInstance(image, null);
            img.scaleToFit(urx - llx, ury - lly);
            // The scaled image is centred in the widget box. A 200x50 image in a 100x50 box at
            // (10,20) scales to 100x25 and lands at (10, 32.5).
            img.setAbsolutePosition(llx + (urx - llx - img.getScaledWidth()) / 2,
                    lly + (ury - lly - img.getScaledHeight()) / 2);
            stamper.getOverContent(page).addImage(img);
        }
        // The field's value is emptied so that only the drawn image shows.
        af.setField(name, "");
        return true;
    }
}
