package com.galranex.forms.flow.type.util;

import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDPackage;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;

/**
 * Keeps the custom XML schema types (FlowType/FormType.customTypes: the simple types the
 * editors derive for controls, referenced by BindingType.typeDefinition and
 * SimpleElementType.typeDefinition) of a flow type consistent with its form types.
 * <p>
 * A flow type and each form type own a schema of their own. When the document types and
 * controls of a form type are merged into a flow type, the flow type's objects still refer to the
 * definitions of the form type's schema; when a form type is extracted from a flow type, its
 * objects refer to the flow type's. Both cases are fixed the same way: the referenced
 * definitions are copied into the schema of the type that uses them (a definition with the same
 * name already there is reused) and the references are pointed at the copies.
 */
public class FlowTypeUtil {

    private FlowTypeUtil() {
    }

    /**
     * After the form type was merged into the flow type (FlowsUtil.mergeDocumentsForAddedFormType):
     * the flow type refers only to definitions of its own custom types. The form type is left as
     * it is.
     */
    public static void fixCustomTypeDefinitions(FlowType flowType, FormType formType) {
        XSDSchema source = formType.getCustomTypes();
        if (source == null || source == flowType.getCustomTypes()) {
            return;
        }
        if (flowType.getCustomTypes() == null) {
            flowType.setCustomTypes(newSchemaLike(source));
        }
        moveReferences(flowType, source, flowType.getCustomTypes());
    }

    /**
     * Before a form type extracted from the flow type is saved on its own (ActivityTypeResource
     * download): the form type gets its own custom types holding the definitions of the flow
     * type's custom types that it refers to.
     */
    public static void copyCustomTypeDefinitionsToExtractedFormType(FlowType flowType, FormType formType) {
        XSDSchema source = flowType.getCustomTypes();
        if (source == null) {
            return;
        }
        if (formType.getCustomTypes() == null || formType.getCustomTypes() == source) {
            formType.setCustomTypes(newSchemaLike(source));
        }
        moveReferences(formType, source, formType.getCustomTypes());
    }

    /** An empty schema with the namespace and prefixes of the given one. */
    private static XSDSchema newSchemaLike(XSDSchema like) {
        XSDSchema schema = XSDFactory.eINSTANCE.createXSDSchema();
        schema.setTargetNamespace(like.getTargetNamespace());
        schema.setSchemaForSchemaQNamePrefix(like.getSchemaForSchemaQNamePrefix());
        schema.getQNamePrefixToNamespaceMap().putAll(like.getQNamePrefixToNamespaceMap());
        schema.setSchemaLocation(like.getSchemaLocation());
        return schema;
    }

    /**
     * Points every reference from root or its contents to a top-level definition of source at
     * the definition of the same name in target, copying the definitions target lacks.
     */
    private static void moveReferences(EObject root, XSDSchema source, XSDSchema target) {
        // the references to redirect: object, reference, referenced definition of source
        List<Object[]> settings = new ArrayList<Object[]>();
        Map<XSDTypeDefinition, XSDTypeDefinition> mapping = new LinkedHashMap<XSDTypeDefinition, XSDTypeDefinition>();
        List<XSDTypeDefinition> toCopy = new ArrayList<XSDTypeDefinition>();

        List<EObject> objects = new ArrayList<EObject>();
        objects.add(root);
        for (Iterator<EObject> it = root.eAllContents(); it.hasNext();) {
            objects.add(it.next());
        }
        for (EObject o : objects) {
            for (EReference ref : o.eClass().getEAllReferences()) {
                if (ref.isContainment() || ref.isContainer() || ref.isDerived() || !ref.isChangeable()
                        || !ref.getEReferenceType().isSuperTypeOf(XSDPackage.Literals.XSD_TYPE_DEFINITION)) {
                    continue;
                }
                if (ref.isMany()) {
                    for (Object v : (List<?>) o.eGet(ref)) {
                        collect(o, ref, v, source, target, settings, mapping, toCopy);
                    }
                } else {
                    collect(o, ref, o.eGet(ref), source, target, settings, mapping, toCopy);
                }
            }
        }
        if (settings.isEmpty()) {
            return;
        }

        // the definitions of source that copied definitions derive from are copied as well,
        // unless target has a definition of the same name
        for (int i = 0; i < toCopy.size(); i++) {
            XSDTypeDefinition base = toCopy.get(i).getBaseType();
            if (base == null || base.eContainer() != source || mapping.containsKey(base) || toCopy.contains(base)) {
                continue;
            }
            XSDTypeDefinition existing = null;
            for (XSDTypeDefinition t : target.getTypeDefinitions()) {
                if (t.getName() != null && t.getName().equals(base.getName())) {
                    existing = t;
                    break;
                }
            }
            if (existing != null) {
                mapping.put(base, existing);
            } else {
                toCopy.add(base);
            }
        }

        // copy together, so that copied definitions deriving from each other stay linked
        EcoreUtil.Copier copier = new EcoreUtil.Copier();
        for (XSDTypeDefinition def : toCopy) {
            mapping.put(def, (XSDTypeDefinition) copier.copy(def));
        }
        copier.copyReferences();
        for (XSDTypeDefinition def : toCopy) {
            target.getContents().add(mapping.get(def));
        }
        for (XSDTypeDefinition def : toCopy) {
            XSDTypeDefinition copy = mapping.get(def);
            XSDTypeDefinition base = def.getBaseType();
            if (base == null || copier.containsKey(base) || !mapping.containsKey(base)) {
                continue;
            }
            XSDTypeDefinition newBase = mapping.get(base);
            if (copy instanceof XSDSimpleTypeDefinition && newBase instanceof XSDSimpleTypeDefinition) {
                ((XSDSimpleTypeDefinition) copy).setBaseTypeDefinition((XSDSimpleTypeDefinition) newBase);
            } else if (copy instanceof XSDComplexTypeDefinition) {
                ((XSDComplexTypeDefinition) copy).setBaseTypeDefinition(newBase);
            }
        }

        for (Object[] s : settings) {
            EObject o = (EObject) s[0];
            EReference ref = (EReference) s[1];
            XSDTypeDefinition def = (XSDTypeDefinition) s[2];
            if (ref.isMany()) {
                @SuppressWarnings("unchecked")
                EList<Object> list = (EList<Object>) o.eGet(ref);
                int i = list.indexOf(def);
                if (i >= 0) {
                    list.set(i, mapping.get(def));
                }
            } else {
                o.eSet(ref, mapping.get(def));
            }
        }
    }

    private static void collect(EObject o, EReference ref, Object value, XSDSchema source, XSDSchema target,
            List<Object[]> settings, Map<XSDTypeDefinition, XSDTypeDefinition> mapping,
            List<XSDTypeDefinition> toCopy) {
        if (!(value instanceof XSDTypeDefinition)) {
            return;
        }
        XSDTypeDefinition def = (XSDTypeDefinition) value;
        if (def.eContainer() != source) {
            return;
        }
        settings.add(new Object[] { o, ref, def });
        if (mapping.containsKey(def) || toCopy.contains(def)) {
            return;
        }
        for (XSDTypeDefinition existing : target.getTypeDefinitions()) {
            if (existing.getName() != null && existing.getName().equals(def.getName())) {
                mapping.put(def, existing);
                return;
            }
        }
        toCopy.add(def);
    }
}
