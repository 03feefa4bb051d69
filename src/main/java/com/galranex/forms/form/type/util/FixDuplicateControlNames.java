package com.galranex.forms.form.type.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;

/**
 * Makes the names (extId) of the control types of a form type unique: constructing it renames,
 * in document order, every control type whose name was already taken by appending the lowest
 * free number ("name2", "name3", ...). Control types without a name are left alone.
 */
public class FixDuplicateControlNames {

    private final Set<String> names = new HashSet<String>();

    public FixDuplicateControlNames(FormType formType) {
        if (formType == null)
            return;
        for (Iterator<EObject> it = formType.eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (!(o instanceof ControlType))
                continue;
            ControlType ct = (ControlType) o;
            String name = ct.getExtId();
            if (name == null || name.isEmpty())
                continue;
            if (!names.add(name)) {
                int i = 2;
                while (names.contains(name + i))
                    i++;
                ct.setExtId(name + i);
                names.add(name + i);
            }
        }
    }
}
