package com.galranex.forms.document.type.xsdtype.util;

import com.galranex.forms.xsd.util.XSDTraversor;

import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDParticle;

/**
 * Checks whether a schema element is fit to generate a form from.
 */
public class XmlSchemaValidator {

    /**
     * True when the element tree of decl exceeds the node depth or node count limit of
     * {@link XSDTraversor}, i.e. its document type would be cut short.
     */
    public boolean isNodeLimitTriggered(XSDElementDeclaration decl) {
        XSDTraversor<Object> counter = new XSDTraversor<Object>() {
            @Override
            protected Object element(XSDElementDeclaration d, XSDParticle particle, Object parent) {
                return d;
            }

            @Override
            protected Object modelGroup(XSDModelGroup group, XSDParticle particle, Object parent) {
                return group;
            }

            @Override
            protected void attribute(XSDAttributeUse use, Object parent) {
            }
        };
        counter.traverse(decl);
        return counter.isLimitTriggered();
    }
}
