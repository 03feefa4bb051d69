package com.galranex.forms.flow.formgen;

import com.galranex.forms.core.Asset;
import com.galranex.forms.core.CoreFactory;
import com.galranex.forms.document.mapping.FormFieldMapping;
import com.galranex.forms.document.mapping.FormGenerationMapping;
import com.galranex.forms.document.mapping.MappedFieldAttributeType;
import com.galranex.forms.document.type.DocumentTypeContainer;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.flow.type.FormGenerationActivityType;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.GroupDisplayTypes;
import com.galranex.forms.form.type.SelectDisplayTypes;
import com.galranex.forms.form.type.TextDisplayTypes;
import com.galranex.forms.form.type.TriggerDisplayTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * The run-time side of a form generation mapping (a PDF template filled from the data of a form
 * or flow): the template's bytes and fields, the editing of the field mappings, and the
 * generation itself. One adapter per mapping, attached on first use ({@link #get}).
 * <p>
 * The template's bytes live in the adapter (the mapping records its name and MIME type and has
 * an asset of that name); writeExternal/readExternal carry them through the type caches, and
 * touchTemplate marks a template copied into a new mapping as to be saved.
 * <p>
 * A field mapping names a template field and a form field: the id of the element type (node
 * type) the form field's control is bound to, the part of it (mappedAttribute, with the option
 * value for OPTION) and the repeat index (1-based, up to the element's maxOccurs, which is capped
 * at the configured limit, "obvefen.pdf.mappping.maxoccurs.limit", default 10).
 */
public class FormGenerationAdapter extends AdapterImpl {

    /** The display types of the controls whose values can fill a generated form. */
    public static final Set<String> mappableControlTypes;

    static {
        Set<String> s = new HashSet<String>();
        for (TextDisplayTypes t : new TextDisplayTypes[] { TextDisplayTypes.TEXT_LITERAL, TextDisplayTypes.TEXT_AREA_LITERAL,
                TextDisplayTypes.NUMBER_LITERAL, TextDisplayTypes.QUANTITY_LITERAL, TextDisplayTypes.MONEY_LITERAL,
                TextDisplayTypes.EMAIL_LITERAL, TextDisplayTypes.PHONE_LITERAL, TextDisplayTypes.DATE_LITERAL,
                TextDisplayTypes.TIME_LITERAL, TextDisplayTypes.DATE_TIME_LITERAL, TextDisplayTypes.SIGNATURE_LITERAL,
                TextDisplayTypes.COMBO_BOX_LITERAL }) {
            s.add(t.toString());
        }
        for (SelectDisplayTypes t : SelectDisplayTypes.VALUES) {
            s.add(t.toString());
        }
        s.add(GroupDisplayTypes.SECTION_LITERAL.toString());
        s.add(TriggerDisplayTypes.UPLOAD_LITERAL.toString());
        mappableControlTypes = Collections.unmodifiableSet(s);
    }

    private static volatile int maxOccursLimit = 10;

    private static final String PDF_MIME_TYPE = "application/pdf";

    private byte[] template;
    private List<FormGenerationMappingStatus.FieldState> templateFields;
    private String templateError;
    private boolean templateTouched;

    public static FormGenerationAdapter get(FormGenerationMapping fgm) {
        synchronized (fgm.eAdapters()) {
            for (Adapter a : fgm.eAdapters()) {
                if (a instanceof FormGenerationAdapter) {
                    return (FormGenerationAdapter) a;
                }
            }
            FormGenerationAdapter fga = new FormGenerationAdapter();
            fgm.eAdapters().add(fga);
            return fga;
        }
    }

    public static void setMaxOccursLimit(Integer limit) {
        if (limit != null && limit.intValue() > 0) {
            maxOccursLimit = limit.intValue();
        }
    }

    @Override
    public boolean isAdapterForType(Object type) {
        return type == FormGenerationAdapter.class;
    }

    private FormGenerationMapping getMapping() {
        return (FormGenerationMapping) getTarget();
    }

    // ---- form fields ---------------------------------------------------------------------------

    /**
     * How many repeats of the node a mapping can address: the largest maxOccurs of the node and
     * the node types containing it (unbounded counts as the limit), at most the limit, at least 1.
     */
    public static int determineMaxOccurs(NodeType nodeType) {
        int max = 1;
        for (NodeType n = nodeType; n != null; n = n.getParentNodeType()) {
            int occurs = n.getMaxOccurs();
            if (occurs < 0 || occurs > maxOccursLimit) {
                occurs = maxOccursLimit;
            }
            max = Math.max(max, occurs);
        }
        return Math.min(max, maxOccursLimit);
    }

    /** The kind of value a control of that display type gives (TEXT for none or an unknown one). */
    public static FormFieldType getFormFieldType(String displayType) {
        if (displayType == null) {
            return FormFieldType.TEXT;
        }
        if (displayType.equals(TextDisplayTypes.TEXT_AREA_LITERAL.toString())) return FormFieldType.TEXTAREA;
        if (displayType.equals(TextDisplayTypes.NUMBER_LITERAL.toString())) return FormFieldType.NUMBER;
        if (displayType.equals(TextDisplayTypes.QUANTITY_LITERAL.toString())) return FormFieldType.QUANTITY;
        if (displayType.equals(TextDisplayTypes.MONEY_LITERAL.toString())) return FormFieldType.MONEY;
        if (displayType.equals(TextDisplayTypes.EMAIL_LITERAL.toString())) return FormFieldType.EMAIL;
        if (displayType.equals(TextDisplayTypes.PHONE_LITERAL.toString())) return FormFieldType.PHONE;
        if (displayType.equals(TextDisplayTypes.DATE_LITERAL.toString())) return FormFieldType.DATE;
        if (displayType.equals(TextDisplayTypes.TIME_LITERAL.toString())) return FormFieldType.TIME;
        if (displayType.equals(TextDisplayTypes.DATE_TIME_LITERAL.toString())) return FormFieldType.DATETIME;
        if (displayType.equals(TextDisplayTypes.SIGNATURE_LITERAL.toString())) return FormFieldType.SIGNATURE;
        if (displayType.equals(TextDisplayTypes.COMBO_BOX_LITERAL.toString())) return FormFieldType.COMBOBOX;
        if (displayType.equals(SelectDisplayTypes.DROPDOWN_LITERAL.toString())) return FormFieldType.SELECT;
        if (displayType.equals(SelectDisplayTypes.RADIO_LITERAL.toString())) return FormFieldType.RADIO;
        if (displayType.equals(SelectDisplayTypes.CHECKBOX_LITERAL.toString())) return FormFieldType.CHECKBOX;
        if (displayType.equals(SelectDisplayTypes.BOOLEAN_CHECKBOX_LITERAL.toString())) return FormFieldType.TF;
        if (displayType.equals(TriggerDisplayTypes.UPLOAD_LITERAL.toString())) return FormFieldType.FILE_IMAGE;
        if (displayType.equals(GroupDisplayTypes.SECTION_LITERAL.toString())) return FormFieldType.SECTION_SIGNATURE;
        return FormFieldType.TEXT;
    }

    /** The kind of the given part of a field of the display type, null if it has no such part. */
    private static FormFieldType getFormFieldType(String displayType, MappedFieldAttributeType attribute, String value) {
        FormFieldType base = getFormFieldType(displayType);
        if (attribute == null) {
            attribute = MappedFieldAttributeType.NONE;
        }
        if (attribute == MappedFieldAttributeType.NONE && value != null && value.length() > 0) {
            attribute = MappedFieldAttributeType.OPTION;
        }
        switch (attribute) {
        case OPTION:
            return base == FormFieldType.CHECKBOX ? FormFieldType.CHECKBOX_OPTION
                    : base == FormFieldType.RADIO ? FormFieldType.RADIO_OPTION
                    : base == FormFieldType.SELECT ? FormFieldType.SELECT_OPTION : null;
        case COMMENT:
            return base == FormFieldType.CHECKBOX ? FormFieldType.CHECKBOX_COMMENT
                    : base == FormFieldType.RADIO ? FormFieldType.RADIO_COMMENT
                    : base == FormFieldType.SELECT ? FormFieldType.SELECT_COMMENT : null;
        case SIGNATURE:
            return base == FormFieldType.SECTION_SIGNATURE ? FormFieldType.SECTION_SIGNATURE : null;
        case SIGNATURE_DATE:
            return base == FormFieldType.SECTION_SIGNATURE ? FormFieldType.SECTION_DATE : null;
        default:
            return base == FormFieldType.SECTION_SIGNATURE ? null : base;
        }
    }

    /**
     * The descriptor of a value of the element: type null means the kind given by the display
     * type; optionValue is the option of an *_OPTION value.
     */
    public static FormGenerator.FieldDescriptor buildEformField(ElementType et, String displayType, FormFieldType type,
            boolean repeating, int index, int maxOccurs, String optionValue) {
        if (type == null) {
            type = getFormFieldType(displayType);
        }
        StringBuilder name = new StringBuilder(String.valueOf(et.getName()));
        if (optionValue != null) {
            name.append('.').append(optionValue);
        } else if (type.getAttribute() != MappedFieldAttributeType.NONE) {
            name.append('.').append(type.getAttribute());
        }
        if (repeating) {
            name.append('[').append(index).append(']');
        }
        return new FormGenerator.FieldDescriptor(et.getId(), name.toString(), type, repeating, index, maxOccurs, optionValue);
    }

    public static Map<String, Set<ControlType>> getElementTypeControlTypeMappingForFormOrFlowType(FormType formType) {
        return getElementTypeControlTypeMappingForFormOrFlowType((DocumentTypeContainer) formType);
    }

    /**
     * Element type (node type) id to the control types bound to it: those of the form type (of the
     * type an editing copy was made from), or of the form types of a flow type's (non-virtual)
     * form activities.
     */
    public static Map<String, Set<ControlType>> getElementTypeControlTypeMappingForFormOrFlowType(DocumentTypeContainer dtc) {
        Map<String, Set<ControlType>> result = new HashMap<String, Set<ControlType>>();
        // the editing copy's own controls are bound to nodes only in the form type it was copied from
        if (dtc instanceof FormType && ((FormType) dtc).getLastPersistedFormType() != null) {
            dtc = ((FormType) dtc).getLastPersistedFormType();
        }
        if (dtc instanceof FormType) {
            addControlTypes((FormType) dtc, result);
        } else if (dtc instanceof FlowType) {
            for (ActivityType at : ((FlowType) dtc).getActivityTypes()) {
                if (at instanceof FormActivityType && !at.isVirtual() && ((FormActivityType) at).getFormType() != null) {
                    addControlTypes(((FormActivityType) at).getFormType().getFormType(), result);
                }
            }
        }
        return result;
    }

    private static void addControlTypes(FormType formType, Map<String, Set<ControlType>> result) {
        if (formType == null || formType.getRootControlType() == null) {
            return;
        }
        List<EObject> objects = new ArrayList<EObject>();
        objects.add(formType.getRootControlType());
        for (Iterator<EObject> it = formType.getRootControlType().eAllContents(); it.hasNext();) {
            objects.add(it.next());
        }
        for (EObject o : objects) {
            if (!(o instanceof ControlType)) {
                continue;
            }
            ControlType ct = (ControlType) o;
            if (ct.getBindingType() != null && ct.getBindingType().getNodeType() instanceof NodeType) {
                String id = ((NodeType) ct.getBindingType().getNodeType()).getId();
                Set<ControlType> set = result.get(id);
                if (set == null) {
                    set = new LinkedHashSet<ControlType>();
                    result.put(id, set);
                }
                set.add(ct);
            }
        }
    }

    // ---- template ------------------------------------------------------------------------------

    public String getTemplateName() {
        return getMapping().getFormTemplateName();
    }

    /** Writes the template's bytes (nothing when there is no template). */
    public void writeTemplateFile(OutputStream out) throws IOException {
        if (template != null) {
            out.write(template);
        }
    }

    /** Sets a new template (a PDF form) of the given file name. The field mappings are kept. */
    public void setTemplate(DocumentTypeContainer dtc, String fileName, InputStream is) throws FormGeneratorException {
        byte[] bytes;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                baos.write(buf, 0, n);
            }
            bytes = baos.toByteArray();
        } catch (IOException e) {
            throw new FormGeneratorException("Could not read the template " + fileName, e);
        }
        List<FormGenerationMappingStatus.FieldState> fields = FormGenerator.readFields(bytes);
        FormGenerationMapping fgm = getMapping();
        String oldName = fgm.getFormTemplateName();
        template = bytes;
        templateFields = fields;
        templateError = null;
        templateTouched = true;
        fgm.setFormTemplateName(fileName);
        fgm.setTemplateMimeType(PDF_MIME_TYPE);
        setTemplateAsset(fgm, oldName, fileName);
    }

    /** The mapping's assets: a parent asset whose child names the template. */
    private static void setTemplateAsset(FormGenerationMapping fgm, String oldName, String newName) {
        if (fgm.getAssets().isEmpty()) {
            fgm.getAssets().add(CoreFactory.eINSTANCE.createAsset());
        }
        Asset parent = fgm.getAssets().get(0);
        for (Iterator<Asset> it = parent.getChildren().iterator(); it.hasNext();) {
            Asset a = it.next();
            if (a.getName() != null && (a.getName().equals(oldName) || a.getName().equals(newName))) {
                it.remove();
            }
        }
        Asset asset = CoreFactory.eINSTANCE.createAsset();
        asset.setName(newName);
        parent.getChildren().add(asset);
    }

    /** Marks the template as changed, so that it is saved with the mapping's owner. */
    public void touchTemplate() {
        templateTouched = true;
    }

    public boolean isTemplateTouched() {
        return templateTouched;
    }

    /** Takes the template of another mapping's adapter (the mapping of a copied type). */
    public void initFrom(FormGenerationAdapter other) {
        template = other.template != null ? other.template.clone() : null;
        templateFields = other.templateFields;
        templateError = other.templateError;
        templateTouched = other.templateTouched;
    }

    public void writeExternal(ObjectOutputStream out) throws IOException {
        out.writeObject(template);
        out.writeBoolean(templateTouched);
    }

    public void readExternal(ObjectInputStream in) throws IOException, ClassNotFoundException {
        template = (byte[]) in.readObject();
        templateTouched = in.readBoolean();
        templateFields = null;
        templateError = null;
    }

    private List<FormGenerationMappingStatus.FieldState> getTemplateFields() {
        if (templateFields == null && templateError == null) {
            if (template == null) {
                templateError = "The form generation has no template.";
            } else {
                try {
                    templateFields = FormGenerator.readFields(template);
                } catch (FormGeneratorException e) {
                    templateError = e.getMessage();
                }
            }
        }
        return templateFields != null ? templateFields : Collections.<FormGenerationMappingStatus.FieldState>emptyList();
    }

    // ---- mappings ------------------------------------------------------------------------------

    /** True when the mapping belongs to a flow type (else to a form type). */
    public boolean isInFlow() {
        EObject owner = getMapping().eContainer();
        return owner instanceof FlowType || owner instanceof FormGenerationActivityType;
    }

    private DocumentTypeContainer getOwner() {
        EObject o = getMapping().eContainer();
        while (o != null && !(o instanceof DocumentTypeContainer)) {
            o = o.eContainer();
        }
        return (DocumentTypeContainer) o;
    }

    /**
     * The template's fields, and whether each field mapping still fits: its template field exists,
     * its form field exists and can fill that template field at that repeat index.
     */
    public FormGenerationMappingStatus getMappingStatus() {
        List<FormGenerationMappingStatus.FieldState> fields = getTemplateFields();
        List<FormFieldMapping> mappings = getMapping().getFormFieldMappings();
        if (templateError != null) {
            return new FormGenerationMappingStatus(fields, !mappings.isEmpty(), mappings.isEmpty() ? "" : templateError);
        }
        DocumentTypeContainer dtc = getOwner();
        if (dtc instanceof FormType && ((FormType) dtc).getLastPersistedFormType() != null) {
            dtc = ((FormType) dtc).getLastPersistedFormType();
        }
        Map<String, Set<ControlType>> controlTypes = getElementTypeControlTypeMappingForFormOrFlowType(dtc);
        StringBuilder message = new StringBuilder();
        for (FormFieldMapping ffm : mappings) {
            Set<ControlType> cts = controlTypes.get(ffm.getEFormDataField());
            String problem = null;
            if (cts == null || cts.isEmpty()) {
                problem = "the mapped field no longer exists";
            } else if (isFieldMappingInError(ffm, cts.iterator().next())) {
                problem = "the mapped field does not fit the template field";
            }
            if (problem != null) {
                if (message.length() > 0) {
                    message.append("; ");
                }
                message.append(ffm.getGenFormField()).append(": ").append(problem);
            }
        }
        return new FormGenerationMappingStatus(fields, message.length() > 0, message.toString());
    }

    public boolean isMappingInError() {
        return getMappingStatus().isInError();
    }

    /**
     * Whether the field mapping, whose form field is bound by ct, does not fit: the template has
     * no such field, the form field (part) cannot fill it, or the repeat index is out of range.
     */
    public boolean isFieldMappingInError(FormFieldMapping ffm, ControlType ct) {
        getTemplateFields();
        FormGenerationMappingStatus.FieldState state = findFieldState(ffm.getGenFormField());
        if (state == null || ct == null) {
            return true;
        }
        FormFieldType t = getFormFieldType(ct.getDisplayType(), ffm.getMappedAttribute(), ffm.getMappedAttributeValue());
        if (t == null || !state.getFieldType().accepts(t)) {
            return true;
        }
        Object nt = ct.getBindingType() != null ? ct.getBindingType().getNodeType() : null;
        int max = nt instanceof NodeType ? determineMaxOccurs((NodeType) nt) : 1;
        return ffm.getMappedIndex() < 1 || ffm.getMappedIndex() > max;
    }

    private FormGenerationMappingStatus.FieldState findFieldState(String name) {
        for (FormGenerationMappingStatus.FieldState s : getTemplateFields()) {
            if (s.getGeneratedFieldName().equals(name)) {
                return s;
            }
        }
        return null;
    }

    /** Maps the template field of ffm (replacing its previous mapping). */
    public void setMapping(DocumentTypeContainer dtc, FormFieldMapping ffm) throws FormGeneratorException {
        getTemplateFields();
        if (templateError != null) {
            throw new FormGeneratorException(templateError);
        }
        if (findFieldState(ffm.getGenFormField()) == null) {
            throw new FormGeneratorException("The template has no field " + ffm.getGenFormField());
        }
        clearMapping(dtc, ffm.getGenFormField());
        getMapping().getFormFieldMappings().add(ffm);
    }

    public void clearMapping(DocumentTypeContainer dtc, String genFormField) {
        for (Iterator<FormFieldMapping> it = getMapping().getFormFieldMappings().iterator(); it.hasNext();) {
            FormFieldMapping ffm = it.next();
            if (ffm.getGenFormField() != null && ffm.getGenFormField().equals(genFormField)) {
                it.remove();
            }
        }
    }

    public void setMappings(DocumentTypeContainer dtc, List<FormFieldMapping> mappings) {
        getMapping().getFormFieldMappings().clear();
        getMapping().getFormFieldMappings().addAll(mappings);
    }

    /** The form field the template field is mapped to, null when it is not mapped. */
    public MappableObvefenField findMappedObvefenField(DocumentTypeContainer dtc, String genFormField) {
        for (FormFieldMapping ffm : getMapping().getFormFieldMappings()) {
            if (ffm.getGenFormField() == null || !ffm.getGenFormField().equals(genFormField)) {
                continue;
            }
            Set<ControlType> cts = getElementTypeControlTypeMappingForFormOrFlowType(dtc).get(ffm.getEFormDataField());
            if (cts == null || cts.isEmpty()) {
                return null;
            }
            ControlType ct = cts.iterator().next();
            NodeType nt = (NodeType) ct.getBindingType().getNodeType();
            FormFieldType t = getFormFieldType(ct.getDisplayType(), ffm.getMappedAttribute(), ffm.getMappedAttributeValue());
            if (t == null) {
                return null;
            }
            return mappable(ct, nt, t, t.getAttribute() == MappedFieldAttributeType.OPTION ? ffm.getMappedAttributeValue() : null);
        }
        return null;
    }

    public boolean hasMappableObvefenFields(DocumentTypeContainer dtc, String genFormFieldType) {
        return !findMappableObvefenFields(dtc, genFormFieldType, null).isEmpty();
    }

    /**
     * The form fields (and parts) that can fill a template field of the type (a
     * FormGenerator.FieldType literal), whose name contains the filter text (any case).
     */
    public SortedSet<MappableObvefenField> findMappableObvefenFields(DocumentTypeContainer dtc, String genFormFieldType,
            String filterText) {
        FormGenerator.FieldType pdfType;
        try {
            pdfType = FormGenerator.FieldType.valueOf(genFormFieldType);
        } catch (RuntimeException e) {
            pdfType = FormGenerator.FieldType.TEXT;
        }
        String filter = filterText != null ? filterText.trim().toLowerCase() : "";
        SortedSet<MappableObvefenField> result = new TreeSet<MappableObvefenField>();
        for (Set<ControlType> cts : getElementTypeControlTypeMappingForFormOrFlowType(dtc).values()) {
            for (ControlType ct : cts) {
                String displayType = ct.getDisplayType();
                NodeType nt = (NodeType) ct.getBindingType().getNodeType();
                if (displayType != null ? !mappableControlTypes.contains(displayType) : !(nt instanceof SimpleElementType)) {
                    continue;
                }
                FormFieldType base = getFormFieldType(displayType);
                List<MappableObvefenField> candidates = new ArrayList<MappableObvefenField>();
                if (base == FormFieldType.SECTION_SIGNATURE) {
                    candidates.add(mappable(ct, nt, FormFieldType.SECTION_SIGNATURE, null));
                    candidates.add(mappable(ct, nt, FormFieldType.SECTION_DATE, null));
                } else {
                    candidates.add(mappable(ct, nt, base, null));
                    FormFieldType option = getFormFieldType(displayType, MappedFieldAttributeType.OPTION, null);
                    if (option != null) {
                        for (String value : optionValues(nt)) {
                            candidates.add(mappable(ct, nt, option, value));
                        }
                        candidates.add(mappable(ct, nt, getFormFieldType(displayType, MappedFieldAttributeType.COMMENT, null), null));
                    }
                }
                for (MappableObvefenField m : candidates) {
                    if (pdfType.accepts(m.getType()) && (filter.length() == 0 || m.getName().toLowerCase().contains(filter))) {
                        result.add(m);
                    }
                }
            }
        }
        return result;
    }

    private static MappableObvefenField mappable(ControlType ct, NodeType nt, FormFieldType type, String optionValue) {
        String name = nt.getName();
        if (optionValue != null) {
            name = name + "." + optionValue;
        } else if (type.getAttribute() != MappedFieldAttributeType.NONE) {
            name = name + "." + type.getAttribute();
        }
        return new MappableObvefenField(ct.getId(), nt.getId(), name, type, optionValue, determineMaxOccurs(nt));
    }

    /** The option values ("value=label" allowed values) of a simple element type. */
    private static List<String> optionValues(NodeType nt) {
        List<String> result = new ArrayList<String>();
        if (nt instanceof SimpleElementType && ((SimpleElementType) nt).getValueType() != null) {
            for (String item : ((SimpleElementType) nt).getValueType().getAllowedValues()) {
                String value = item.split("=")[0];
                if (value.length() > 0) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    // ---- generation ----------------------------------------------------------------------------

    /**
     * Writes the template filled with the field values. strict: a template field that cannot be
     * filled fails the generation (a user's download); otherwise it stays empty (submissions,
     * which record mapping errors on the submission).
     */
    public void generateForm(List<FormGenerator.EFormField> fields, OutputStream out, boolean strict)
            throws FormGeneratorException {
        FormGenerationMapping fgm = getMapping();
        FormGenerator.generate(template, new ArrayList<FormFieldMapping>(fgm.getFormFieldMappings()), fields,
                fgm.isFlattenFields(), strict, out);
    }
}
