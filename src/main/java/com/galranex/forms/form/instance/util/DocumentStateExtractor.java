/*
 * Walks a control and its children top down and writes each bound control's values into the first
 * node of its binding through BindingSetter.setNodeValues. A bound repeat is handled before its
 * values are written: missing element nodes are made with DocumentInstantiator, and the extra
 * items are bound to them with BindingSetter.bind, so later writes find nodes for those items.
 * Both public entry points find the form and hand over to the private recursive method.
 */
package com.galranex.forms.form.instance.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.instance.util.DocumentInstantiator;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.form.instance.Binding;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.Select1Control;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.SwitchControl;

/**
 * Writes the state of controls into the document nodes they are bound to: each bound control
 * (not groups and switches) gives its node its values (parsed by ValueParser; the values of a
 * multiple select joined by a space). A bound repeat with more items than nodes first gets new
 * elements (after its last one) for the extra items, which are bound to them.
 */
public class DocumentStateExtractor {

    private DocumentStateExtractor() {
    }

    public static void extractState(Form form) {
        if (form != null && form.getRootControl() != null)
            extractState(form, form.getRootControl());
    }

    /**
     * The form comes from the control itself; when it is null, nodes are still added for repeat
     * items, but the new items are not bound.
     */
    public static void extractState(Control control) {
        if (control != null)
            extractState(control.getForm(), control);
    }

    private static void extractState(Form form, Control c) {
        Binding b = c.getBinding();
        // A control counts as bound only when its binding names a node type and holds at least one
        // node, so document bindings never count.
        boolean bound = BindingSetter.nodeTypeId(b) != null && !b.getNodes().isEmpty();
        if (c instanceof RepeatControl && bound)
            addRepeatNodes(form, (RepeatControl) c);
        if (bound && !(c instanceof GroupControl) && !(c instanceof SwitchControl)) {
            List<String> values = new ArrayList<String>();
            // A multiple select writes one unparsed value: items a and b become "a b". With no
            // items nothing is added, so the node is cleared.
            if (c instanceof SelectControl && !(c instanceof Select1Control)) {
                StringBuilder sb = new StringBuilder();
                for (String v : c.getValues()) {
                    if (sb.length() > 0)
                        sb.append(' ');
                    sb.append(v);
                }
                if (sb.length() > 0)
                    values.add(sb.toString());
            } else {
                for (String v : c.getValues())
                    values.add(ValueParser.parse(c, v));
            }
            // Only the first node is written, even when the binding holds several.
            BindingSetter.setNodeValues(b.getNodes().get(0), values);
        }
        for (Control child : BindingSetter.children(c))
            extractState(form, child);
    }

    @SuppressWarnings("unchecked")
    private static void addRepeatNodes(Form form, RepeatControl rc) {
        List<Node> nodes = rc.getBinding().getNodes();
        Node last = nodes.get(nodes.size() - 1);
        // New nodes can only be made for an element that has an element type; otherwise the extra
        // items stay without nodes.
        if (!(last instanceof Element) || !(last.getType() instanceof ElementType))
            return;
        EObject container = last.eContainer();
        // The new elements go into the same list that holds the last node, so it must sit in a
        // many-valued containment.
        if (container == null || !last.eContainmentFeature().isMany())
            return;
        EList<EObject> siblings = (EList<EObject>) container.eGet(last.eContainmentFeature());
        Document doc = BindingSetter.document(last);
        String ns = ((Element) last).getNamespace();
        while (nodes.size() < rc.getControls().size()) {
            Element e = DocumentInstantiator.newElement((ElementType) last.getType(), ns);
            // Each new element goes right after the previous one. With one node and three items,
            // the two new elements follow it in item order, so item i pairs with node i.
            siblings.add(siblings.indexOf(last) + 1, e);
            nodes.add(e);
            last = e;
            // The item at the new node's index is bound to that node, with the repeat's binding as
            // its parent.
            if (form != null && doc != null)
                BindingSetter.bind(form, rc.getControls().get(nodes.size() - 1), e, rc.getBinding());
        }
    }
}
