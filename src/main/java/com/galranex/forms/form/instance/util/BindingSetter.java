package com.galranex.forms.form.instance.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.galranex.forms.document.instance.Attribute;
import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.Value;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.form.instance.Binding;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.DocumentBinding;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.SwitchControl;
import com.galranex.forms.form.instance.TableControl;
import com.galranex.forms.form.type.BindingType;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.util.UUIDGenerator;

/**
 * Binds the controls of a form to the nodes of its binding documents.
 * <p>
 * A control's binding type names a node type (nodeType, or savedNodeTypeId while the binding
 * types are unset). The control is bound to the first node of that type inside the node its
 * nearest bound ancestor is bound to (a repeat item: the repeat's node of the same index), or,
 * at the top, inside the bound document holding such a node. A repeat is bound to all such
 * nodes. Bindings whose nodes are already set keep them; BindingUnsetter clears them.
 * Each control binding's parent binding becomes that of the nearest bound ancestor, or the
 * document binding of its document.
 */
public class BindingSetter {

    private BindingSetter() {
    }

    public static void setAllBindings(Form form) {
        if (form == null)
            return;
        for (DocumentBinding db : form.getDocumentBinding()) {
            Document d = db.getDocument();
            if (d != null && d.getRootElement() != null && db.getNodes().isEmpty())
                db.getNodes().add(d.getRootElement());
        }
        if (form.getRootControl() != null)
            bind(form, form.getRootControl(), null, null);
    }

    /**
     * Binds the control and its descendants.
     *
     * @param context the node the nearest bound ancestor is bound to, null at the top
     * @param parent the binding of the nearest bound ancestor, null at the top
     */
    static void bind(Form form, Control c, Node context, Binding parent) {
        Binding b = c.getBinding();
        String typeId = nodeTypeId(b);
        Node childContext = context;
        Binding childParent = parent;
        if (typeId != null) {
            if (b.getNodes().isEmpty()) {
                List<Node> found = find(form, context, typeId, c instanceof RepeatControl);
                b.getNodes().addAll(found);
            }
            Binding p = parent != null ? parent : documentBinding(form, b);
            if (p != null && b.getParentBinding() != p)
                b.setParentBinding(p);
            if (b.getName() == null && b.getType().getNodeType() instanceof NodeType)
                b.setName(((NodeType) b.getType().getNodeType()).getName());
            childParent = b;
            childContext = b.getNodes().isEmpty() ? null : b.getNodes().get(0);
        }
        if (c instanceof RepeatControl) {
            List<Control> items = ((RepeatControl) c).getControls();
            for (int i = 0; i < items.size(); i++) {
                Node itemContext = typeId == null ? context
                        : (i < b.getNodes().size() ? b.getNodes().get(i) : null);
                if (typeId != null && itemContext == null)
                    continue; // an item without a node of its own stays unbound
                bind(form, items.get(i), itemContext, childParent);
            }
            return;
        }
        for (Control child : children(c)) {
            if (typeId != null && childContext == null)
                continue;
            bind(form, child, childContext, childParent);
        }
    }

    /**
     * The child controls of a control: group controls, table header, switch cases.
     */
    static List<Control> children(Control c) {
        List<Control> l = new ArrayList<Control>();
        if (c instanceof TableControl && ((TableControl) c).getTableHeader() != null)
            l.add(((TableControl) c).getTableHeader());
        if (c instanceof GroupControl)
            l.addAll(((GroupControl) c).getControls());
        if (c instanceof SwitchControl)
            l.addAll(((SwitchControl) c).getSwitchCases());
        return l;
    }

    /**
     * The id of the node type the binding is bound to, null for no binding, a document binding
     * and a binding bound to no node type.
     */
    static String nodeTypeId(Binding b) {
        if (b == null || b.getType() == null || b instanceof DocumentBinding)
            return null;
        return nodeTypeId(b.getType());
    }

    static String nodeTypeId(BindingType bt) {
        if (bt == null || bt instanceof DocumentBindingType)
            return null;
        Object nt = bt.getNodeType();
        if (nt instanceof NodeType)
            return ((NodeType) nt).getId();
        return nt == null ? bt.getSavedNodeTypeId() : null;
    }

    private static DocumentBinding documentBinding(Form form, Binding b) {
        Node n = b.getNodes().isEmpty() ? null : b.getNodes().get(0);
        Document d = n == null ? null : document(n);
        for (DocumentBinding db : form.getDocumentBinding()) {
            if (d != null && db.getDocument() == d)
                return db;
        }
        return null;
    }

    static Document document(Node n) {
        for (org.eclipse.emf.ecore.EObject o = n; o != null; o = o.eContainer()) {
            if (o instanceof Document)
                return (Document) o;
        }
        return null;
    }

    private static List<Node> find(Form form, Node context, String typeId, boolean all) {
        List<Node> found = new ArrayList<Node>();
        if (context != null) {
            collect(context, typeId, all, found);
            return found;
        }
        List<Document> docs = new ArrayList<Document>(form.getBindingDocuments());
        if (docs.isEmpty() && form.getDocumentSet() != null)
            docs.addAll(form.getDocumentSet().getDocuments());
        for (Document d : docs) {
            if (d.getRootElement() != null)
                collect(d.getRootElement(), typeId, all, found);
            if (!found.isEmpty())
                break;
        }
        return found;
    }

    /**
     * Depth first, the node itself first; matching nodes are not searched further.
     */
    private static boolean collect(Node n, String typeId, boolean all, List<Node> found) {
        if (n.getType() != null && typeId.equals(n.getType().getId())) {
            found.add(n);
            return !all;
        }
        if (n instanceof Element) {
            for (Attribute a : ((Element) n).getAttributes()) {
                if (collect(a, typeId, all, found))
                    return true;
            }
        }
        if (n instanceof ComplexElement) {
            for (Element e : ((ComplexElement) n).getChildElements()) {
                if (collect(e, typeId, all, found))
                    return true;
            }
        }
        return false;
    }

    // ---- node values ---------------------------------------------------------------------------

    /**
     * The values of a simple element, attribute or value node (none for other nodes).
     */
    static List<String> nodeValues(Node n) {
        List<Value> values = valueNodes(n);
        if (values == null)
            return Collections.emptyList();
        List<String> l = new ArrayList<String>();
        for (Value v : values) {
            if (v.getValue() != null)
                l.add(v.getValue());
        }
        return l;
    }

    /**
     * Replaces the values of a simple element, attribute or value node; a value node takes the
     * values joined by a space. Existing value nodes are reused so their ids stay.
     */
    static void setNodeValues(Node n, List<String> values) {
        if (n instanceof Value) {
            StringBuilder sb = new StringBuilder();
            for (String s : values) {
                if (sb.length() > 0)
                    sb.append(' ');
                sb.append(s);
            }
            ((Value) n).setValue(values.isEmpty() ? null : sb.toString());
            return;
        }
        List<Value> l = valueNodes(n);
        if (l == null)
            return;
        int i = 0;
        for (; i < values.size(); i++) {
            if (i >= l.size()) {
                Value v = DocumentFactory.eINSTANCE.createValue();
                v.setId(UUIDGenerator.generateUUID());
                if (!l.isEmpty())
                    v.setType(l.get(0).getType());
                // valued before it is added: the add is seen by the document refresh rule,
                // which sets the bound control to the node's values
                v.setValue(values.get(i));
                l.add(v);
            } else {
                l.get(i).setValue(values.get(i));
            }
        }
        // one (empty) value node is kept, as a new document has
        while (l.size() > Math.max(i, 1))
            l.remove(l.size() - 1);
        if (values.isEmpty() && !l.isEmpty())
            l.get(0).setValue(null);
    }

    private static List<Value> valueNodes(Node n) {
        if (n instanceof SimpleElement)
            return ((SimpleElement) n).getValues();
        if (n instanceof Attribute)
            return ((Attribute) n).getValues();
        if (n instanceof Value)
            return Collections.singletonList((Value) n);
        return null;
    }
}
