package com.galranex.forms.ui.util;

import com.galranex.ecore.EDocumentInfo;
import com.galranex.ecore.EcoreConfiguration;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.Type;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.service.FormsServiceUtil;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.VirtualNode;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.xsd.XSDElementDeclaration;

/**
 * Extension functions for the form views (WEB-INF/xsl/app/core/form-controls.xsl) and the Atom
 * API views (WEB-INF/xsl/app/api/atom.xsl, doctypefeed.xsl): what the
 * element view of an EMF object tree (com.galranex.ecore.ENodeInfo) leaves out of an object,
 * read from the object behind an element. Called from XSLT as
 * xmlns:m="java:com.galranex.forms.ui.util.StylesheetModel", m:kind(.), m:type(.), m:text(., text), m:elements(.).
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
     * @return the text in the language of the form behind the element (the form of a control),
     *         from its type's language file (FormsUtil.translate); the text itself when there is
     *         no form or no translation
     */
    public static String text(NodeInfo node, String text) {
        EObject o = object(node);
        Form form = o instanceof Form ? (Form) o : o instanceof Control ? ((Control) o).getForm() : null;
        return FormsUtil.translate(form, text);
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
     * @return the Atom API's id of the form or flow type, or of the schema element, behind the
     *         element (FormsServiceUtil): its owners joined to its id; "" for other nodes
     */
    public static String compositeId(NodeInfo node) {
        EObject o = object(node);
        if (o instanceof FormType || o instanceof FlowType) {
            return FormsServiceUtil.getFormTypeId((Type) o);
        }
        if (o instanceof XSDElementDeclaration) {
            return FormsServiceUtil.getXSDElemntDeclarationId((XSDElementDeclaration) o);
        }
        return "";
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
