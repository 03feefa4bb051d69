package com.galranex.forms.flow;

import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.FormTypeWrapper;

/**
 * Helpers shared by the flow services and resources.
 */
public class FlowServiceUtil {

    private FlowServiceUtil() {
    }

    /**
     * The form type a form activity shows. A virtual activity shows the form of the activity it
     * stands for (its virtual node, followed until a non-virtual one). Null when the activity has
     * no form type.
     */
    public static FormType getFormTypeForActivityType(FormActivityType fat) {
        FormActivityType at = fat;
        // guard against a cycle of virtual nodes
        for (int i = 0; at != null && at.isVirtual() && i < 100; i++) {
            ActivityType node = at.getVirtualNode();
            if (!(node instanceof FormActivityType) || node == at) {
                break;
            }
            at = (FormActivityType) node;
        }
        if (at == null) {
            return null;
        }
        FormTypeWrapper wrapper = at.getFormType();
        return wrapper != null ? wrapper.getFormType() : null;
    }
}
