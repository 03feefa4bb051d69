package com.galranex.forms.rule.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EContentAdapter;

import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.instance.Value;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormRuleType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.rule.executor.FormRule;
import com.galranex.forms.rule.type.RuleDependencyType;
import com.galranex.forms.util.RuleObserver;

/**
 * Sets up and takes down the document refresh rule of a form (see {@link ConstantRules}): while it
 * is set up, a change to a value of one of the form's binding documents refreshes the controls
 * bound to that node. Callers take it down while they refresh the controls themselves.
 */
public class RuleInitializer {

    private RuleInitializer() {
    }

    /**
     * Sets up the form's enabled rules: each runs (through a RuleObserver) when one of the
     * controls it depends on changes, or when the form's events (load, activate ...) change for a
     * rule that depends on "form" or on nothing. Rules already set up are disposed first.
     */
    public static void setupRules(Form form) {
        unsetupRules(form);
        FormType ft = form.getType();
        if (ft == null || form.getRootControl() == null) {
            return;
        }
        for (FormRuleType rt : ft.getRuleTypes()) {
            if (!rt.isEnabled() || rt.getRule() == null) {
                continue;
            }
            RuleObserver observer = new RuleObserver(form, new FormRule(rt));
            boolean observed = false;
            for (Object o : rt.getDependencies()) {
                String id = ((RuleDependencyType) o).getDependsId();
                if (RuleProcessor.FORM.equals(id)) {
                    observer.observe(form);
                    observed = true;
                    continue;
                }
                for (Control c : controls(form, id)) {
                    observer.observe(c);
                    observed = true;
                }
            }
            if (!observed) {
                observer.observe(form);
            }
        }
    }

    /** Disposes the rule observers of the form and of its controls. */
    public static void unsetupRules(Form form) {
        List<EObject> all = new ArrayList<EObject>();
        all.add(form);
        for (Iterator<EObject> it = form.eAllContents(); it.hasNext();) {
            all.add(it.next());
        }
        for (EObject o : all) {
            for (Adapter a : new ArrayList<Adapter>(o.eAdapters())) {
                if (a instanceof RuleObserver && ((RuleObserver) a).getRule() instanceof FormRule) {
                    ((RuleObserver) a).dispose();
                }
            }
        }
    }

    private static List<Control> controls(Form form, String name) {
        List<Control> l = new ArrayList<Control>();
        for (Iterator<EObject> it = form.getRootControl().eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof Control && ((Control) o).getType() instanceof ControlType) {
                ControlType ct = ((Control) o).getType();
                if (name.equals(ct.getExtId())
                        || name.equals(prefixed(ct))) {
                    l.add((Control) o);
                }
            }
        }
        return l;
    }

    /** Watches the form's binding documents; setting it up twice is harmless. */
    public static void setupDocumentRefreshRule(Form form) {
        for (Document d : documents(form)) {
            if (find(d) == null) {
                d.eAdapters().add(new DocumentRefreshRule(form));
            }
        }
    }

    /** Stops watching the form's binding documents. */
    public static void unsetupDocumentRefreshRule(Form form) {
        for (Document d : documents(form)) {
            DocumentRefreshRule r = find(d);
            if (r != null && r.form == form) {
                d.eAdapters().remove(r);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Document> documents(Form form) {
        List<?> l = form.getBindingDocuments();
        return l == null ? Collections.<Document>emptyList() : new ArrayList<Document>((List<Document>) l);
    }

    private static DocumentRefreshRule find(Document d) {
        for (Adapter a : d.eAdapters()) {
            if (a instanceof DocumentRefreshRule) {
                return (DocumentRefreshRule) a;
            }
        }
        return null;
    }

    /** The content adapter on a document: a changed value refreshes the controls bound to it. */
    static class DocumentRefreshRule extends EContentAdapter {
        final Form form;

        DocumentRefreshRule(Form form) {
            this.form = form;
        }

        @Override
        public void notifyChanged(Notification n) {
            super.notifyChanged(n);
            if (n.isTouch()) {
                return;
            }
            Object notifier = n.getNotifier();
            // a value set, or values added to / removed from an element or attribute
            Node node = null;
            if (notifier instanceof Value) {
                node = ((Value) notifier).getParent();
            } else if (notifier instanceof Node) {
                node = (Node) notifier;
            }
            if (node != null && form.getRootControl() != null) {
                refresh(node);
            }
        }

        private void refresh(Node node) {
            List<Control> bound = new ArrayList<Control>();
            for (Iterator<EObject> it = form.getRootControl().eAllContents(); it.hasNext();) {
                EObject o = it.next();
                if (o instanceof Control && ((Control) o).getBinding() != null
                        && ((Control) o).getBinding().getNodes().contains(node)) {
                    bound.add((Control) o);
                }
            }
            for (Control c : bound) {
                ConstantRules.RefreshControlVisitor.refresh(c, null);
            }
        }
    }

    /** The name of a control type inside a custom control: the custom control's prefix + extId. */
    private static String prefixed(ControlType ct) {
        for (EObject p = ct; p instanceof ControlType; p = p.eContainer()) {
            if (((ControlType) p).isCustom()) {
                String prefix = ((ControlType) p).getNamePrefix();
                return (prefix == null ? "" : prefix) + ct.getExtId();
            }
        }
        return null;
    }
}
