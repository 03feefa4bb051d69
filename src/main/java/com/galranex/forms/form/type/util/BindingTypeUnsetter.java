package com.galranex.forms.form.type.util;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.form.type.BindingType;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.SelectControlType;
import com.galranex.forms.form.type.SelectItemType;

/**
 * Detaches the binding types of a form type from the document types: the id of each binding
 * type's node type is kept in savedNodeTypeId and the node type (and its XSD type definition)
 * is dropped, so the document types can be replaced or copied. BindingTypeSetter resolves
 * them again.
 */
public class BindingTypeUnsetter {

    private BindingTypeUnsetter() {
    }

    public static void unsetAllBindingTypes(FormType formType) {
        if (formType == null)
            return;
        for (BindingType bt : collect(formType)) {
            Object nt = bt.getNodeType();
            if (nt instanceof NodeType) {
                bt.setSavedNodeTypeId(((NodeType) nt).getId());
                bt.setNodeType(null);
            }
            // allowed-value lists (select items) are not node types and stay
            if (!(bt instanceof DocumentBindingType))
                bt.setTypeDefinition(null);
        }
    }

    /**
     * The binding types of the form type: those it contains (document binding type trees) and
     * those its control types and select items point to.
     */
    static Set<BindingType> collect(FormType formType) {
        Set<BindingType> all = new LinkedHashSet<BindingType>();
        for (Iterator<EObject> it = formType.eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof BindingType) {
                all.add((BindingType) o);
            } else if (o instanceof ControlType) {
                ControlType ct = (ControlType) o;
                if (ct.getBindingType() != null)
                    all.add(ct.getBindingType());
                if (ct instanceof SelectControlType) {
                    SelectItemType sit = ((SelectControlType) ct).getSelectItemType();
                    if (sit != null) {
                        for (BindingType b : new BindingType[] {sit.getContextBindingType(),
                                sit.getLabelBindingType(), sit.getValueBindingType()}) {
                            if (b != null)
                                all.add(b);
                        }
                    }
                }
            }
        }
        return all;
    }
}
