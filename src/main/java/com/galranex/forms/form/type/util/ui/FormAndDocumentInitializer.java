package com.galranex.forms.form.type.util.ui;

import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.InitialState;
import com.galranex.forms.form.instance.util.DocumentStateExtractor;

/**
 * Makes the present state of a (default) form its initial state: the documents take the
 * controls' values, and the generated client state is dropped so it is generated again.
 */
public class FormAndDocumentInitializer {

    private FormAndDocumentInitializer() {
    }

    public static void setInitialState(Form form) {
        if (form == null)
            return;
        DocumentStateExtractor.extractState(form);
        InitialState is = FormFactory.eINSTANCE.createInitialState();
        is.setGenerated(false);
        form.setInitialState(is);
    }
}
