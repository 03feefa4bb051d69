package com.galranex.forms.document.type.util;

import com.galranex.forms.document.type.AttributeType;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.ParticleType;

/**
 * A search over the node types of a document type: each traverse method returns the first
 * non-null result of the node's attributes and then of its content, depth first, so a subclass
 * overrides the methods of the nodes it looks for and returns the hit (LoadNodeTypeFilter).
 *
 * @param <T> what the search finds
 */
public class DocumentTypeTraversor2<T> {

    /** The first hit in dt, or null. */
    public Object traverse(DocumentType dt) {
        if (dt == null || dt.getRootElementType() == null)
            return null;
        return traverseET(dt.getRootElementType(), 0);
    }

    /** An element type: its attributes, then its model group. */
    protected Object traverseET(ElementType nt, int childIndex) {
        int i = 0;
        for (AttributeType at : nt.getAttributeTypes()) {
            Object r = traverseAT(at, i++);
            if (r != null)
                return r;
        }
        if (nt instanceof ComplexElementType && ((ComplexElementType) nt).getModelGroupType() != null)
            return traverseMGT(((ComplexElementType) nt).getModelGroupType(), 0);
        return null;
    }

    /** A model group type: its particles in order. */
    protected Object traverseMGT(ModelGroupType nt, int childIndex) {
        int i = 0;
        for (ParticleType pt : nt.getParticleTypes()) {
            Object r = pt instanceof ModelGroupType ? traverseMGT((ModelGroupType) pt, i)
                    : traverseET((ElementType) pt, i);
            i++;
            if (r != null)
                return r;
        }
        return null;
    }

    /** An attribute type: a leaf, nothing found by default. */
    protected Object traverseAT(AttributeType nt, int childIndex) {
        return null;
    }
}
