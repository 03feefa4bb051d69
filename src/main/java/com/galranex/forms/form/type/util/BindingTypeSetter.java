package com.galranex.forms.form.type.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.form.type.BindingType;
import com.galranex.forms.form.type.FormType;

/**
 * Resolves the node types of a form type's binding types from their savedNodeTypeId among the
 * form type's document types (the reverse of BindingTypeUnsetter). A binding type whose node
 * type is no longer there keeps its saved id and stays unresolved.
 */
public class BindingTypeSetter {

    private BindingTypeSetter() {
    }

    public static void setAllBindingTypes(FormType formType) {
        if (formType == null)
            return;
        setAllBindingTypes(formType, nodeTypes(formType));
    }

    /**
     * The same among the given document types: a flow's, for the form type of one of its steps,
     * whose binding types point into the flow's document types.
     */
    public static void setAllBindingTypes(FormType formType, List<DocumentType> documentTypes) {
        Map<String, NodeType> nodeTypes = new HashMap<String, NodeType>();
        for (DocumentType dt : documentTypes)
            addNodeTypes(dt, nodeTypes);
        setAllBindingTypes(formType, nodeTypes);
    }

    private static void setAllBindingTypes(FormType formType, Map<String, NodeType> nodeTypes) {
        for (BindingType bt : BindingTypeUnsetter.collect(formType)) {
            if (bt.getNodeType() != null || bt.getSavedNodeTypeId() == null)
                continue;
            NodeType nt = nodeTypes.get(bt.getSavedNodeTypeId());
            if (nt != null) {
                bt.setNodeType(nt);
                if (nt instanceof SimpleElementType && bt.getTypeDefinition() == null)
                    bt.setTypeDefinition(((SimpleElementType) nt).getTypeDefinition());
            }
        }
    }

    /**
     * All node types of the form type's document types by id.
     */
    static Map<String, NodeType> nodeTypes(FormType formType) {
        Map<String, NodeType> m = new HashMap<String, NodeType>();
        if (formType.getDocumentTypeSet() == null)
            return m;
        for (DocumentType dt : formType.getDocumentTypeSet().getDocumentTypes())
            addNodeTypes(dt, m);
        return m;
    }

    private static void addNodeTypes(DocumentType dt, Map<String, NodeType> m) {
        for (Iterator<EObject> it = dt.eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof NodeType && ((NodeType) o).getId() != null)
                m.put(((NodeType) o).getId(), (NodeType) o);
        }
    }
}
