package com.galranex.forms.rule.dsl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.RepeatControlType;
import com.galranex.forms.form.type.TableControlType;

/**
 * A control the rule builder offers: its name (the extId rules use), its display type, and
 * whether it repeats (is inside a repeat or table, named by repeatAncestorName).
 */
public record Field(String name, String type, boolean repeating, String repeatAncestorName) {

    /** Chooses the control types a list of fields is made of. */
    interface Filter {
        boolean accept(ControlType ct);
    }

    /** @return the fields of the form type's controls that the filter accepts, in form order */
    static List<Field> list(FormType formType, final Filter filter) {
        final List<Field> fields = new ArrayList<Field>();
        if (formType == null || formType.getRootControlType() == null) {
            return fields;
        }
        new ETraversor<ControlType>(new EVisitor<ControlType>() {
            @SuppressWarnings("unused")
            public EObject visitIn(ControlType ct, EVisitorContext<EObject> ctx) {
                if (ct.getExtId() != null && ct.getExtId().length() > 0 && filter.accept(ct)) {
                    fields.add(of(ct));
                }
                return null;
            }
        }, ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY).traverse(formType.getRootControlType(), null);
        return fields;
    }

    static Field of(ControlType ct) {
        String ancestor = null;
        for (EObject o = ct.eContainer(); o != null && !(o instanceof FormType); o = o.eContainer()) {
            if (o instanceof RepeatControlType || o instanceof TableControlType) {
                ancestor = ((ControlType) o).getExtId();
                break;
            }
        }
        return new Field(ct.getExtId(), ct.getDisplayType(), ancestor != null, ancestor);
    }
}
