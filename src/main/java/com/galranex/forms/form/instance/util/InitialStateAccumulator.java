package com.galranex.forms.form.instance.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.galranex.ecore.adapter.NotificationStrategy;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.SwitchControl;

/**
 * Collects, while a form is built, which features of which controls changed, so the initial
 * state sent to the client carries them: the updates map a control id to the list of the names
 * of its changed features ("value" is recorded as "values"). The map is serializable (FormHolder
 * saves it with the form). The documents whose nodes changed are collected too.
 */
public class InitialStateAccumulator extends AdapterImpl {

    private static final NotificationStrategy STRATEGY = new NotificationStrategy() {
        public boolean deliver(Notification n) {
            return !n.isTouch() && n.getFeature() instanceof EStructuralFeature
                    && (n.getNotifier() instanceof Control || n.getNotifier() instanceof Node);
        }
    };

    private Map<Object, Object> updates = new HashMap<Object, Object>();

    private final List<Document> documents = new ArrayList<Document>();

    /**
     * Lets through the changes of control features and of document nodes.
     */
    public static NotificationStrategy getNotificationStrategy() {
        return STRATEGY;
    }

    @Override
    public void notifyChanged(Notification n) {
        if (!STRATEGY.deliver(n))
            return;
        if (n.getNotifier() instanceof Node) {
            Document d = BindingSetter.document((Node) n.getNotifier());
            if (d != null && !documents.contains(d))
                documents.add(d);
            return;
        }
        String name = ((EStructuralFeature) n.getFeature()).getName();
        addUpdate((Control) n.getNotifier(), "value".equals(name) ? "values" : name);
    }

    @SuppressWarnings("unchecked")
    public void addUpdate(Control control, String feature) {
        if (control.getId() == null)
            return;
        List<String> l = (List<String>) updates.get(control.getId());
        if (l == null) {
            l = new ArrayList<String>();
            updates.put(control.getId(), l);
        }
        if (!l.contains(feature))
            l.add(feature);
    }

    @SuppressWarnings("unchecked")
    public void removeUpdate(Control control, String feature) {
        List<String> l = (List<String>) updates.get(control.getId());
        if (l == null)
            return;
        l.remove(feature);
        if (l.isEmpty())
            updates.remove(control.getId());
    }

    /**
     * The documents whose nodes changed, in the order of their first change.
     */
    public List<Document> getDocuments() {
        return documents;
    }

    public Map<Object, Object> getUpdates() {
        return updates;
    }

    public void setUpdates(Map<Object, Object> updates) {
        this.updates = updates != null ? updates : new HashMap<Object, Object>();
    }

    /**
     * Records the values of all value-holding controls of a form as updated.
     */
    public static class ControlValuesAddUpdater {

        private ControlValuesAddUpdater() {
        }

        public static void addAllValuesUpdated(Form form, InitialStateAccumulator accumulator) {
            if (form != null && accumulator != null)
                add(form.getRootControl(), accumulator);
        }

        private static void add(Control c, InitialStateAccumulator accumulator) {
            if (c == null)
                return;
            if (!(c instanceof GroupControl) && !(c instanceof SwitchControl))
                accumulator.addUpdate(c, "values");
            for (Control child : BindingSetter.children(c))
                add(child, accumulator);
        }
    }
}
