package com.galranex.forms.rule.util;

import com.galranex.forms.core.Instance;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.form.instance.Form;
import com.galranex.util.ConfigurationAdapter;

/**
 * The current step of the flow a rule runs in, seen by rules as {@code obvefen.step}
 * (for example {@code if (obvefen.step.is('Approval')) ...}). For a form outside a flow there is
 * no step: the id and name are null and {@link #is(String)} is false.
 */
public class StepUtil {

    private final Instance instance;

    public StepUtil(Instance instance) {
        this.instance = instance;
    }

    private Flow getFlow() {
        if (instance instanceof Flow) {
            return (Flow) instance;
        }
        if (instance instanceof Form) {
            return ConfigurationAdapter.get(instance).getFlow();
        }
        return null;
    }

    private ActivityType getActivityType() {
        Flow flow = getFlow();
        Activity current = flow != null ? flow.getCurrent() : null;
        return current != null ? current.getType() : null;
    }

    /** @return the id of the current step's activity type, null outside a flow */
    public String getId() {
        ActivityType at = getActivityType();
        return at != null ? at.getId() : null;
    }

    /** @return the name of the current step, null outside a flow */
    public String getName() {
        ActivityType at = getActivityType();
        return at != null ? at.getName() : null;
    }

    /**
     * @param idOrName the id or the name of a step
     * @return true when the current step has that id or name
     */
    public boolean is(String idOrName) {
        return idOrName != null && (idOrName.equals(getId()) || idOrName.equals(getName()));
    }

    /** @return true when the rule runs in a flow */
    public boolean isInFlow() {
        return getFlow() != null;
    }
}
