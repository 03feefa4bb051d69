package com.galranex.forms.form.type.util;

import org.eclipse.emf.ecore.EObject;

import com.galranex.forms.document.type.AttributeType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.form.instance.Binding;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.DocumentBinding;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.type.BindingType;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.util.UUIDGenerator;

/**
 * Generates the binding of a control to a node type of one of its form type's document types.
 */
public class BindingGenerator {

    private BindingGenerator() {
    }

    /**
     * A new binding (not yet set on the control) whose new binding type is bound to the node
     * type and hangs under the document binding type of the document type (made when missing).
     * The binding's parent is the form's document binding of that document type, if any; its
     * nodes are left for BindingSetter to find.
     *
     * @throws IllegalArgumentException when the control has no form type or the ids name no
     *             document type / node type of it
     */
    public static Binding generateBinding(Control c, String docTypeId, String nodeTypeId) {
        Form form = c.getForm();
        FormType ft = form != null ? form.getType()
                : (c.getType() != null ? c.getType().getFormType() : null);
        if (ft == null || ft.getDocumentTypeSet() == null)
            throw new IllegalArgumentException("Control " + c.getId() + " belongs to no form type");
        DocumentType dt = ft.getDocumentTypeSet().getDocumentType(docTypeId);
        if (dt == null)
            throw new IllegalArgumentException("No document type " + docTypeId);
        NodeType nt = BindingTypeSetter.nodeTypes(ft).get(nodeTypeId);
        if (nt == null)
            throw new IllegalArgumentException("No node type " + nodeTypeId + " in document type " + docTypeId);

        BindingType bt = newBindingType(nt);
        documentBindingType(ft, dt).getBindingTypes().add(bt);

        Binding b = FormFactory.eINSTANCE.createBinding();
        b.setId(UUIDGenerator.generateUUID());
        b.setType(bt);
        b.setName(nt.getName());
        if (form != null) {
            for (DocumentBinding db : form.getDocumentBinding()) {
                if (db.getType() == documentBindingType(ft, dt)) {
                    b.setParentBinding(db);
                    break;
                }
            }
        }
        return b;
    }

    /**
     * A binding type with a new id bound to the node type (given an id if it has none), with the node type's path and, for a
     * simple element, its XSD type definition.
     */
    static BindingType newBindingType(NodeType nt) {
        if (nt.getId() == null)
            nt.setId(UUIDGenerator.generateUUID());
        BindingType bt = FormTypeFactory.eINSTANCE.createBindingType();
        bt.setId(UUIDGenerator.generateUUID());
        bt.setNodeType(nt);
        bt.setSavedNodeTypeId(nt.getId());
        bt.setPath(path(nt));
        bt.setTyped(nt instanceof SimpleElementType && ((SimpleElementType) nt).getTypeDefinition() != null);
        if (nt instanceof SimpleElementType)
            bt.setTypeDefinition(((SimpleElementType) nt).getTypeDefinition());
        return bt;
    }

    /**
     * The document binding type of the form type for the document type; one is added when
     * there is none.
     */
    static DocumentBindingType documentBindingType(FormType ft, DocumentType dt) {
        for (DocumentBindingType dbt : ft.getDocumentBindingType()) {
            if (dbt.getDocumentType() == dt)
                return dbt;
        }
        DocumentBindingType dbt = FormTypeFactory.eINSTANCE.createDocumentBindingType();
        dbt.setId(UUIDGenerator.generateUUID());
        dbt.setDocumentType(dt);
        dbt.setPath("/");
        ft.getDocumentBindingType().add(dbt);
        if (!ft.getBindingDocumentTypes().contains(dt))
            ft.getBindingDocumentTypes().add(dt);
        return dbt;
    }

    /**
     * The names of the elements from the root to the node type joined with '/', an attribute
     * written @name; model groups add nothing.
     */
    static String path(NodeType nt) {
        StringBuilder sb = new StringBuilder();
        for (EObject o = nt; o instanceof NodeType; o = o.eContainer()) {
            if (o instanceof ElementType || o instanceof AttributeType) {
                String name = ((NodeType) o).getName();
                sb.insert(0, (o instanceof AttributeType ? "/@" : "/") + name);
            }
        }
        return sb.toString();
    }
}
