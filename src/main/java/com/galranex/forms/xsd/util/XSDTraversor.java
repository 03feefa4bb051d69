package com.galranex.forms.xsd.util;

import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDModelGroupDefinition;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDParticleContent;
import org.eclipse.xsd.XSDTypeDefinition;

/**
 * Walks the element tree an XSD element declaration describes: its attributes, and the
 * elements and model groups of its complex content (element references and group references
 * resolved; wildcards skipped), calling the callbacks of a subclass with the parent's result.
 * <p>
 * Recursive schemas describe endless trees, so the walk stops descending at
 * {@link #getMaxNodeDepth()} nested elements and stops altogether after
 * {@link #getMaxNodeCount()} elements and attributes; {@link #isLimitTriggered()} tells whether
 * that happened. The limits are set at startup (obvefen.schema.max.node.depth/count).
 *
 * @param <T> what the callbacks build (a node type, a counter, ...)
 */
public abstract class XSDTraversor<T> {

    private static volatile int maxNodeDepth = 32;
    private static volatile int maxNodeCount = 10000;

    private int nodeCount;
    private boolean limitTriggered;

    public static void setMaxNodeDepth(Integer depth) {
        maxNodeDepth = depth;
    }

    public static void setMaxNodeCount(Integer count) {
        maxNodeCount = count;
    }

    public static int getMaxNodeDepth() {
        return maxNodeDepth;
    }

    public static int getMaxNodeCount() {
        return maxNodeCount;
    }

    /** True when the last traversal was cut short by the depth or count limit. */
    public boolean isLimitTriggered() {
        return limitTriggered;
    }

    /** Elements and attributes visited by the last traversal. */
    public int getNodeCount() {
        return nodeCount;
    }

    /**
     * Traverses the tree of root (a global element declaration).
     * @return what {@link #element} returned for the root; null if the limits left it out
     */
    public T traverse(XSDElementDeclaration root) {
        nodeCount = 0;
        limitTriggered = false;
        return traverseElement(root, null, null, 0);
    }

    /**
     * An element. particle is null for the root.
     * @return the parent of its attributes and content
     */
    protected abstract T element(XSDElementDeclaration decl, XSDParticle particle, T parent);

    /** A model group (sequence, choice, all) of complex content. */
    protected abstract T modelGroup(XSDModelGroup group, XSDParticle particle, T parent);

    /** An attribute of an element. */
    protected abstract void attribute(XSDAttributeUse use, T parent);

    /** Called after the attributes and content of an element were traversed. */
    protected void elementOut(XSDElementDeclaration decl, T state) {
    }

    private boolean count() {
        if (nodeCount >= maxNodeCount) {
            limitTriggered = true;
            return false;
        }
        nodeCount++;
        return true;
    }

    private T traverseElement(XSDElementDeclaration decl, XSDParticle particle, T parent, int depth) {
        if (depth >= maxNodeDepth) {
            limitTriggered = true;
            return null;
        }
        if (!count())
            return null;
        XSDElementDeclaration resolved = decl.getResolvedElementDeclaration();
        T state = element(resolved, particle, parent);
        XSDTypeDefinition td = resolved.getTypeDefinition();
        if (td instanceof XSDComplexTypeDefinition) {
            XSDComplexTypeDefinition ctd = (XSDComplexTypeDefinition) td;
            for (XSDAttributeUse au : ctd.getAttributeUses()) {
                if (!count())
                    break;
                attribute(au, state);
            }
            if (ctd.getContentType() instanceof XSDParticle) {
                traverseParticle((XSDParticle) ctd.getContentType(), state, depth + 1);
            }
        }
        elementOut(resolved, state);
        return state;
    }

    private void traverseParticle(XSDParticle particle, T parent, int depth) {
        if (limitTriggered && nodeCount >= maxNodeCount)
            return;
        XSDParticleContent term = particle.getContent();
        if (term instanceof XSDElementDeclaration) {
            traverseElement((XSDElementDeclaration) term, particle, parent, depth);
        } else if (term instanceof XSDModelGroup) {
            XSDModelGroup group = (XSDModelGroup) term;
            T state = modelGroup(group, particle, parent);
            for (XSDParticle p : group.getParticles()) {
                traverseParticle(p, state, depth);
            }
        } else if (term instanceof XSDModelGroupDefinition) {
            XSDModelGroup group = ((XSDModelGroupDefinition) term)
                    .getResolvedModelGroupDefinition().getModelGroup();
            if (group != null) {
                T state = modelGroup(group, particle, parent);
                for (XSDParticle p : group.getParticles()) {
                    traverseParticle(p, state, depth);
                }
            }
        }
        // wildcards describe no fixed element
    }
}
