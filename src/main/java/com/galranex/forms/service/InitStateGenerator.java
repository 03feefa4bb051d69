/*
 * Builds a form's initial client state as a Callable task. call reads theme and login details from
 * the form's InitialStateAdapter and generates the base JSON. It then adds phone or tablet layout
 * data according to the device configuration and attaches any flow state. Finally it stores the
 * JSON string on the form's InitialState and marks it as generated.
 */
package com.galranex.forms.service;

import com.obvefen.flows.util.FlowsUtil;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.InitialState;
import com.galranex.forms.ui.util.ControlStateGeneratorInit;
import com.galranex.forms.util.InitialStateAdapter;
import com.galranex.util.ConfigurationAdapter;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitStateGenerator implements Callable<InitialState> {
    public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.service.InitStateGenerator");
    private Form f;

    public InitStateGenerator(Form f) {
        this.f = f;
    }

    /**
     * Skips generation when the initial state is already flagged as an error. Any exception is
     * logged as a warning and swallowed, and the same InitialState object is returned either way,
     * so callers must check its flags rather than expect a thrown error.
     */
    @Override
    public InitialState call() {
        InitialStateAdapter isa = InitialStateAdapter.get(f);
        try {
            if (!f.getInitialState().isError()) {
                JSONObject obj = ControlStateGeneratorInit.generateState(f, isa.getThemeId(), isa.getThemeBaseUrl(), isa.getLoggedInAs());

                ConfigurationAdapter ca = ConfigurationAdapter.get(f);
                // When the form runs inside a flow, device settings come from the flow's
                // configuration instead of the form's own.
                ConfigurationAdapter cf = ca;
                if (ca.getFlow() != null)
                    cf = ConfigurationAdapter.get(ca.getFlow());

                // The flag passed is false for phone and true for tablet. A configuration that is
                // neither leaves obj without device-specific state.
                if (cf.isPhone()) {
                    ControlStateGeneratorInit.generatePhoneTabletState(f, obj, false);
                } else if (cf.isTablet()) {
                    ControlStateGeneratorInit.generatePhoneTabletState(f, obj, true);
                }

                JSONObject flowState = FlowsUtil.getFlowState(f);
                if (flowState != null)
                    obj.put("flow-state", flowState);

                f.getInitialState().setState(obj.toString());
                f.getInitialState().setGenerated(true);
            }

        } catch (Exception e) {
            LOGGER.warn("Warning: unable to generate initial state for form: " + f.getType().getName() + " with id: "+f.getId(), e);
        }

        return f.getInitialState();
    }

}
