package com.galranex.forms.form.instance.util;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;

import com.galranex.forms.form.instance.Binding;
import com.galranex.forms.form.instance.Form;

/**
 * Detaches the bindings of a form from the document nodes: the nodes of every binding (control
 * bindings and document bindings) are unset, so the documents can be replaced or copied.
 * BindingSetter binds them again. Control values are kept.
 */
public class BindingUnsetter {

    private BindingUnsetter() {
    }

    public static void unsetAllBindings(Form form) {
        if (form == null)
            return;
        for (Iterator<EObject> it = form.eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof Binding)
                ((Binding) o).unsetNodes();
        }
    }
}
