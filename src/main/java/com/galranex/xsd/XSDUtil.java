package com.galranex.xsd;

import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDSchema;

/**
 * Look-ups in XSD schemas.
 */
public class XSDUtil {

    private XSDUtil() {
    }

    /**
     * The global element declaration of schema (its own or one it includes/imports) named by
     * elementId: either the component URI "namespace#name" or the bare name; a bare name prefers
     * a declaration of the schema's target namespace. Null if none.
     */
    public static XSDElementDeclaration getXSDElement(XSDSchema schema, String elementId) {
        if (schema == null || elementId == null)
            return null;
        int hash = elementId.lastIndexOf('#');
        XSDElementDeclaration byName = null;
        for (XSDElementDeclaration ed : schema.getElementDeclarations()) {
            if (hash >= 0) {
                if (elementId.equals(ed.getURI()))
                    return ed;
            } else if (elementId.equals(ed.getName())) {
                String tns = schema.getTargetNamespace();
                if (tns == null ? ed.getTargetNamespace() == null : tns.equals(ed.getTargetNamespace()))
                    return ed;
                if (byName == null)
                    byName = ed;
            }
        }
        return byName;
    }
}
