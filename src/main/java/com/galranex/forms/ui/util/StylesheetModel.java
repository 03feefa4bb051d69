package com.galranex.forms.ui.util;

import com.galranex.ecore.EDocumentInfo;
import com.galranex.ecore.EcoreConfiguration;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.Type;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.VirtualNode;

import org.eclipse.emf.ecore.EObject;

/**
 * Extension functions for the form views (WEB-INF/xsl/app/core/form-controls.xsl): what the
 * element view of an EMF object tree (com.galranex.ecore.ENodeInfo) leaves out of an object,
 * read from the object behind an element. Called from XSLT as
 * xmlns:m="java:com.galranex.forms.ui.util.StylesheetModel", m:kind(.), m:type(.), m:elements(.).
 */
public final class StylesheetModel {

    private StylesheetModel() {
    }

    /** The EMF object behind a node of the view; null for other nodes. */
    private static EObject object(NodeInfo node) {
        Object o = node instanceof VirtualNode ? ((VirtualNode) node).getUnderlyingNode() : null;
        return o instanceof EObject ? (EObject) o : null;
    }

    /**
     * @return the EClass name of the object behind the element (InputControl, Select1Control,
     *         SectionControl, ...); "" for a node without one
     */
    public static String kind(NodeInfo node) {
        EObject o = object(node);
        return o == null ? "" : o.eClass().getName();
    }

    /**
     * @return the type of the instance behind the element (the control type of a control, the form
     *         type of a form) as the root element of its own document; null (the empty sequence)
     *         when there is none
     */
    public static NodeInfo type(NodeInfo node) {
        EObject o = object(node);
        if (!(o instanceof Instance)) {
            return null;
        }
        Type t = ((Instance) o).getType();
        return t == null ? null : new EDocumentInfo(t, null, EcoreConfiguration.INSTANCE).getDocumentElement();
    }

    /**
     * @return the names of the global elements of the schema file behind the element (an
     *         uploaded schema file, XSDSchemaType), which the designer binds by name; none when it
     *         is not loaded
     */
    public static java.util.List<String> elements(NodeInfo node) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        EObject o = object(node);
        if (o instanceof com.galranex.forms.document.type.xsdtype.XSDSchemaType
                && ((com.galranex.forms.document.type.xsdtype.XSDSchemaType) o).getSchema() != null) {
            for (Object e : ((com.galranex.forms.document.type.xsdtype.XSDSchemaType) o).getSchema()
                    .getElementDeclarations()) {
                names.add(((org.eclipse.xsd.XSDElementDeclaration) e).getName());
            }
        }
        return names;
    }
}
