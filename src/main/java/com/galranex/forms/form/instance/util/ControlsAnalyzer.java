package com.galranex.forms.form.instance.util;

import com.galranex.forms.form.instance.Binding;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.DocumentBinding;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.type.BindingType;
import com.galranex.forms.form.type.ControlType;
import com.galranex.util.UUIDGenerator;

/**
 * Brings the controls of a form in line with their control types and documents: every control
 * whose type has a binding type gets a binding of that type (a binding whose type changed loses
 * its nodes), document bindings are bound to their documents' root elements and the controls to
 * their nodes (BindingSetter). Repeat items are kept: repeat items without a node of their own
 * stay unbound until DocumentStateExtractor adds nodes for them.
 */
public class ControlsAnalyzer {

    private ControlsAnalyzer() {
    }

    public static void analyzeControls(Form form) {
        if (form == null)
            return;
        for (DocumentBinding db : form.getDocumentBinding()) {
            if (db.getDocument() != null && !db.getNodes().isEmpty()
                    && db.getNodes().get(0) != db.getDocument().getRootElement())
                db.unsetNodes();
        }
        analyze(form.getRootControl());
        BindingSetter.setAllBindings(form);
    }

    private static void analyze(Control c) {
        if (c == null)
            return;
        ControlType ct = c.getType();
        BindingType bt = ct == null ? null : ct.getBindingType();
        Binding b = c.getBinding();
        if (bt != null) {
            if (b == null) {
                b = FormFactory.eINSTANCE.createBinding();
                b.setId(UUIDGenerator.generateUUID());
                c.setBinding(b);
            }
            if (b.getType() != bt) {
                b.setType(bt);
                b.unsetNodes();
                b.setName(null);
            }
        }
        for (Control child : BindingSetter.children(c))
            analyze(child);
    }
}
