package com.galranex.forms.form.instance.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.instance.util.DocumentInstantiator;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.ParticleType;
import com.galranex.forms.form.instance.Binding;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.DocumentBinding;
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
 * elements (after its last one) for the extra items, which are bound to them. A control with a
 * value bound to an optional element the document does not hold yet first gets that element.
 */
public class DocumentStateExtractor {

    private DocumentStateExtractor() {
    }

    public static void extractState(Form form) {
        if (form != null && form.getRootControl() != null)
            extractState(form, form.getRootControl());
    }

    public static void extractState(Control control) {
        if (control != null)
            extractState(control.getForm(), control);
    }

    private static void extractState(Form form, Control c) {
        Binding b = c.getBinding();
        boolean bound = BindingSetter.nodeTypeId(b) != null && !b.getNodes().isEmpty();
        if (!bound && BindingSetter.nodeTypeId(b) != null && !(c instanceof GroupControl)
                && !(c instanceof SwitchControl) && hasValue(c))
            bound = addOptionalNode(form, c);
        if (c instanceof RepeatControl && bound)
            addRepeatNodes(form, (RepeatControl) c, -1);
        if (bound && !(c instanceof GroupControl) && !(c instanceof SwitchControl)) {
            List<String> values = new ArrayList<String>();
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
            BindingSetter.setNodeValues(b.getNodes().get(0), values);
        }
        for (Control child : BindingSetter.children(c))
            extractState(form, child);
    }

    private static boolean hasValue(Control c) {
        for (String v : c.getValues())
            if (v != null && v.length() > 0)
                return true;
        return false;
    }

    /**
     * An optional element (minOccurs 0, which DocumentInstantiator does not create) that a
     * control with a value is bound to: created in the element of its parent element type (inside
     * the node of the nearest bound ancestor, else in a bound document), after the elements its
     * type's sequence puts before it, and bound. False when there is no such parent element.
     */
    private static boolean addOptionalNode(Form form, Control c) {
        Object nt = c.getBinding().getType().getNodeType();
        if (form == null || !(nt instanceof ElementType))
            return false;
        EObject parentType = ((EObject) nt).eContainer();
        while (parentType instanceof ModelGroupType)
            parentType = parentType.eContainer();
        if (!(parentType instanceof ComplexElementType))
            return false;
        Node context = null;
        Binding parentBinding = null;
        for (Control a = c, p = c.getParentControl(); p != null && context == null; a = p, p = p.getParentControl()) {
            Binding pb = p.getBinding();
            if (BindingSetter.nodeTypeId(pb) == null || pb.getNodes().isEmpty())
                continue;
            int i = p instanceof RepeatControl ? ((RepeatControl) p).getControls().indexOf(a) : 0;
            if (i < 0 || i >= pb.getNodes().size())
                return false;
            context = pb.getNodes().get(i);
            parentBinding = pb;
        }
        ComplexElement parent = null;
        if (context != null) {
            parent = findElement(context, parentType);
        } else {
            for (DocumentBinding db : form.getDocumentBinding())
                if (parent == null && db.getDocument() != null && db.getDocument().getRootElement() != null)
                    parent = findElement(db.getDocument().getRootElement(), parentType);
        }
        if (parent == null)
            return false;
        List<String> order = new ArrayList<String>();
        elementTypes(((ComplexElementType) parentType).getModelGroupType(), order);
        int at = parent.getChildElements().size();
        for (int i = 0; i < parent.getChildElements().size(); i++) {
            Element child = parent.getChildElements().get(i);
            if (child.getType() != null && order.indexOf(child.getType().getId()) > order.indexOf(((ElementType) nt).getId())) {
                at = i;
                break;
            }
        }
        parent.getChildElements().add(at, DocumentInstantiator.newElement((ElementType) nt, parent.getNamespace()));
        BindingSetter.bind(form, c, context != null ? context : parent, parentBinding);
        return !c.getBinding().getNodes().isEmpty();
    }

    private static ComplexElement findElement(Node n, EObject type) {
        if (n instanceof ComplexElement) {
            if (n.getType() != null && n.getType().getId() != null
                    && n.getType().getId().equals(((ComplexElementType) type).getId()))
                return (ComplexElement) n;
            for (Element child : ((ComplexElement) n).getChildElements()) {
                ComplexElement found = findElement(child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void elementTypes(ModelGroupType mgt, List<String> order) {
        if (mgt == null)
            return;
        for (ParticleType pt : mgt.getParticleTypes()) {
            if (pt instanceof ModelGroupType)
                elementTypes((ModelGroupType) pt, order);
            else if (pt instanceof ElementType)
                order.add(pt.getId());
        }
    }

    /**
     * The item of a bound repeat at index, just added, gets an element of its own: a new element
     * of the repeat's element at the same place among the repeat's elements, and is bound to it.
     */
    public static void addRepeatNode(RepeatControl rc, int index) {
        Binding b = rc.getBinding();
        if (BindingSetter.nodeTypeId(b) != null && !b.getNodes().isEmpty())
            addRepeatNodes(rc.getForm(), rc, index);
    }

    /** New elements for the items without one: at the item at index, else after the last. */
    @SuppressWarnings("unchecked")
    private static void addRepeatNodes(Form form, RepeatControl rc, int index) {
        List<Node> nodes = rc.getBinding().getNodes();
        Node last = nodes.get(nodes.size() - 1);
        if (!(last instanceof Element) || !(last.getType() instanceof ElementType))
            return;
        EObject container = last.eContainer();
        if (container == null || !last.eContainmentFeature().isMany())
            return;
        EList<EObject> siblings = (EList<EObject>) container.eGet(last.eContainmentFeature());
        Document doc = BindingSetter.document(last);
        String ns = ((Element) last).getNamespace();
        while (nodes.size() < rc.getControls().size()) {
            int i = index >= 0 && index < nodes.size() ? index : nodes.size();
            Element e = DocumentInstantiator.newElement((ElementType) last.getType(), ns);
            siblings.add(i < nodes.size() ? siblings.indexOf(nodes.get(i)) : siblings.indexOf(last) + 1, e);
            nodes.add(i, e);
            if (i == nodes.size() - 1)
                last = e;
            if (form != null && doc != null)
                BindingSetter.bind(form, rc.getControls().get(i), e, rc.getBinding());
        }
    }
}
