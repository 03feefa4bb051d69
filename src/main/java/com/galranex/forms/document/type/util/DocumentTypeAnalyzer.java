/*
 * Carries ids from an old type tree over to a new one by walking both in parallel. fixDocumentType
 * pairs the two roots, fixElement copies an element's id, display type and attribute and value
 * type ids, and fixGroup pairs the children of two model groups and recurses through fixElement.
 * Only the new tree is written to; node types with no counterpart keep their own ids.
 */
package com.galranex.forms.document.type.util;

import com.galranex.forms.document.type.AttributeType;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.ParticleType;
import com.galranex.forms.document.type.SimpleElementType;

/**
 * Keeps what a regenerated document type (a changed schema) shares with the type it replaces:
 * the resource types, and the ids of the node types found again under the same path of names
 * (so control bindings by node type id stay valid), with their display types.
 */
public class DocumentTypeAnalyzer {

    private DocumentTypeAnalyzer() {
    }

    /**
     * Both arguments must be non-null. A resource type is copied only when the new type has none,
     * so a resource type the new type already has is kept.
     */
    public static void fixDocumentType(DocumentType oldDT, DocumentType newDT) {
        if (newDT.getResourceType() == null && oldDT.getResourceType() != null)
            newDT.setResourceType(org.eclipse.emf.ecore.util.EcoreUtil.copy(oldDT.getResourceType()));
        if (newDT.getWriteResourceType() == null && oldDT.getWriteResourceType() != null)
            newDT.setWriteResourceType(org.eclipse.emf.ecore.util.EcoreUtil.copy(oldDT.getWriteResourceType()));
        ElementType o = oldDT.getRootElementType();
        ElementType n = newDT.getRootElementType();
        // The roots must have the same name; otherwise no id is carried over at all.
        if (o != null && n != null && o.getName() != null && o.getName().equals(n.getName()))
            fixElement(o, n);
    }

    private static void fixElement(ElementType o, ElementType n) {
        // This returns only when one element is simple and the other complex, which keeps the
        // casts below valid. Two complex elements of different classes are still paired.
        if (o.eClass() != n.eClass() && (o instanceof SimpleElementType) != (n instanceof SimpleElementType))
            return;
        n.setId(o.getId());
        n.setDisplayType(o.getDisplayType());
        // An attribute is paired with the first old attribute of the same name. A new attribute
        // with no match keeps its id.
        for (AttributeType na : n.getAttributeTypes()) {
            for (AttributeType oa : o.getAttributeTypes()) {
                if (na.getName() != null && na.getName().equals(oa.getName())) {
                    na.setId(oa.getId());
                    if (na.getValueType() != null && oa.getValueType() != null)
                        na.getValueType().setId(oa.getValueType().getId());
                    break;
                }
            }
        }
        if (o instanceof SimpleElementType) {
            SimpleElementType os = (SimpleElementType) o, ns = (SimpleElementType) n;
            if (ns.getValueType() != null && os.getValueType() != null)
                ns.getValueType().setId(os.getValueType().getId());
        } else {
            ModelGroupType og = ((ComplexElementType) o).getModelGroupType();
            ModelGroupType ng = ((ComplexElementType) n).getModelGroupType();
            if (og != null && ng != null)
                fixGroup(og, ng);
        }
    }

    private static void fixGroup(ModelGroupType og, ModelGroupType ng) {
        ng.setId(og.getId());
        for (ParticleType np : ng.getParticleTypes()) {
            if (np instanceof ElementType) {
                // The old element is searched in nested groups too, so an element moved into or
                // out of a nested group still keeps its id.
                ElementType oe = find(og, np.getName());
                if (oe != null)
                    fixElement(oe, (ElementType) np);
            } else if (np instanceof ModelGroupType) {
                // Nested groups are paired only by name and only among the direct particles of og,
                // so an unnamed group is never paired.
                for (ParticleType op : og.getParticleTypes()) {
                    if (op instanceof ModelGroupType && op.getName() != null && op.getName().equals(np.getName())) {
                        fixGroup((ModelGroupType) op, (ModelGroupType) np);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Depth first, returning the first hit. A null name finds nothing.
     */
    private static ElementType find(ModelGroupType g, String name) {
        for (ParticleType p : g.getParticleTypes()) {
            if (p instanceof ElementType && name != null && name.equals(p.getName()))
                return (ElementType) p;
            if (p instanceof ModelGroupType) {
                ElementType e = find((ModelGroupType) p, name);
                if (e != null)
                    return e;
            }
        }
        return null;
    }
}
