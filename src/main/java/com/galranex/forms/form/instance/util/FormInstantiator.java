package com.galranex.forms.form.instance.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.core.BaseNode;
import com.galranex.forms.core.Instance;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.instance.util.DocumentInstantiator;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.form.datavis.instance.DatavisFactory;
import com.galranex.forms.form.datavis.instance.DatavisPackage;
import com.galranex.forms.rule.util.RuleInitializer;
import com.galranex.forms.form.instance.Binding;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.DocumentBinding;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.FormPackage;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.Select1Control;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.SelectItem;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.SwitchControl;
import com.galranex.forms.form.instance.TableControl;
import com.galranex.forms.form.instance.TableHeaderControl;
import com.galranex.forms.form.instance.UploadControl;
import com.galranex.forms.form.instance.VirtualControl;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.SelectControlType;
import com.galranex.forms.form.type.SwitchCaseType;
import com.galranex.forms.form.type.SwitchControlType;
import com.galranex.forms.form.type.TableControlType;
import com.galranex.forms.form.type.UploadControlType;
import com.galranex.forms.form.type.VirtualControlType;
import com.galranex.util.UUIDGenerator;

/**
 * Creates form instances from form types and fills their controls from documents.
 * <p>
 * A control type XControlType (SwitchCaseType) gives a control XControl (SwitchCase) of the
 * form package, or of the datavis package for the chart and table types. The control gets a new
 * id, its type, label and, when its type has a binding type, a binding of that type; groups,
 * tables, switches and selects get the controls / cases / items of their types.
 */
public class FormInstantiator {

    public static final FormInstantiator DEFAULT = new FormInstantiator();

    /**
     * The instances made for the control type; the first is its control.
     */
    public List<Instance> create(ControlType controlType) {
        List<Instance> l = new ArrayList<Instance>(1);
        l.add(newControl(controlType));
        return l;
    }

    public List<Instance> create(GroupControlType controlType) {
        return create((ControlType) controlType);
    }

    public List<Instance> create(SwitchCaseType controlType) {
        return create((ControlType) controlType);
    }

    private Control newControl(ControlType ct) {
        Control c = instantiate(ct);
        c.setId(UUIDGenerator.generateUUID());
        c.setType(ct);
        c.setLabel(ct.getLabel());
        c.setHelp(ct.getHelp());
        c.setHint(ct.getHint());
        c.setHideLabel(ct.isHidelabel());
        if (ct.getBindingType() != null) {
            Binding b = FormFactory.eINSTANCE.createBinding();
            b.setId(UUIDGenerator.generateUUID());
            b.setType(ct.getBindingType());
            c.setBinding(b);
        }
        if (c instanceof TableControl && ct instanceof TableControlType
                && ((TableControlType) ct).getTableHeaderType() != null) {
            ((TableControl) c).setTableHeader((TableHeaderControl) newControl(((TableControlType) ct).getTableHeaderType()));
        }
        if (c instanceof GroupControl && ct instanceof GroupControlType) {
            for (ControlType child : ((GroupControlType) ct).getControlTypes())
                ((GroupControl) c).getControls().add(newControl(child));
        }
        if (c instanceof SwitchControl && ct instanceof SwitchControlType) {
            boolean first = true;
            for (SwitchCaseType sct : ((SwitchControlType) ct).getSwitchCaseTypes()) {
                SwitchCase sc = (SwitchCase) newControl(sct);
                sc.setSelected(first);
                first = false;
                ((SwitchControl) c).getSwitchCases().add(sc);
            }
        }
        if (c instanceof SelectControl && ct instanceof SelectControlType)
            addSelectItems((SelectControl) c, (SelectControlType) ct);
        if (c instanceof UploadControl && ct instanceof UploadControlType) {
            ((UploadControl) c).setMinFiles(((UploadControlType) ct).getMinFiles());
            ((UploadControl) c).setMaxFiles(((UploadControlType) ct).getMaxFiles());
        }
        return c;
    }

    private static Control instantiate(ControlType ct) {
        EClass ec = ct.eClass();
        String name = ec.getName().endsWith("Type") ? ec.getName().substring(0, ec.getName().length() - 4) : ec.getName();
        EPackage formPackage = FormPackage.eINSTANCE;
        EPackage datavisPackage = DatavisPackage.eINSTANCE;
        EClassifier target = formPackage.getEClassifier(name);
        if (target instanceof EClass)
            return (Control) FormFactory.eINSTANCE.create((EClass) target);
        target = datavisPackage.getEClassifier(name);
        if (target instanceof EClass)
            return (Control) DatavisFactory.eINSTANCE.create((EClass) target);
        throw new IllegalArgumentException("No control for control type " + ec.getName());
    }

    /**
     * Items from the allowed values of the item context binding type ("value" or
     * "value=label", '\=' for a '=' in the value), a blank item first (as the designer's
     * items have; the labels given to a typed select in the designer skip it).
     */
    private static void addSelectItems(SelectControl c, SelectControlType ct) {
        if (ct.getSelectItemType() == null || ct.getSelectItemType().getContextBindingType() == null)
            return;
        Object nt = ct.getSelectItemType().getContextBindingType().getNodeType();
        if (!(nt instanceof List) || ((List<?>) nt).isEmpty())
            return;
        SelectItem blank = FormFactory.eINSTANCE.createSelectItem();
        blank.setType(ct.getSelectItemType());
        blank.setValue("");
        blank.setLabel("");
        c.getSelectItems().add(blank);
        for (Object o : (List<?>) nt) {
            if (o == null)
                continue;
            String entry = o.toString();
            int eq = -1;
            for (int i = 0; i < entry.length(); i++) {
                if (entry.charAt(i) == '\\') {
                    i++;
                } else if (entry.charAt(i) == '=') {
                    eq = i;
                    break;
                }
            }
            String value = eq < 0 ? entry : entry.substring(0, eq);
            String label = eq < 0 ? value : entry.substring(eq + 1);
            SelectItem item = FormFactory.eINSTANCE.createSelectItem();
            item.setType(ct.getSelectItemType());
            item.setValue(value.replace("\\=", "="));
            item.setLabel(label.replace("\\=", "="));
            c.getSelectItems().add(item);
        }
    }

    // ---- forms -----------------------------------------------------------------------------

    /**
     * A new form of the form type: the controls of its root control types, a new document of
     * each document type it is bound to (one per document binding type) with its document
     * binding, and the controls bound to those documents. Its controls have the ids of the same
     * controls of the type's default form, when it has one: the form page is rendered from the
     * default form and cached for every form of the type (XHTMLCacheFilter), and it names them.
     */
    public static Form newInstance(FormType formType) {
        Form form = FormFactory.eINSTANCE.createForm();
        form.setId(UUIDGenerator.generateUUID());
        form.setType(formType);
        if (formType.getRootControlType() != null)
            form.setRootControl((GroupControl) DEFAULT.newControl(formType.getRootControlType()));
        if (formType.getPhoneRootControlType() != null)
            form.setPhoneRootControl((GroupControl) DEFAULT.newControl(formType.getPhoneRootControlType()));
        if (formType.getTabletRootControlType() != null)
            form.setTabletRootControl((GroupControl) DEFAULT.newControl(formType.getTabletRootControlType()));
        DocumentSet ds = DocumentFactory.eINSTANCE.createDocumentSet();
        ds.setId(UUIDGenerator.generateUUID());
        form.setDocumentSet(ds);
        for (DocumentBindingType dbt : formType.getDocumentBindingType()) {
            DocumentType dt = dbt.getDocumentType();
            if (dt == null)
                continue;
            Document d = DocumentInstantiator.newInstance(dt);
            ds.getDocuments().add(d);
            form.getBindingDocuments().add(d);
            DocumentBinding db = FormFactory.eINSTANCE.createDocumentBinding();
            db.setId(UUIDGenerator.generateUUID());
            db.setType(dbt);
            db.setName(dt.getName());
            db.setDocument(d);
            form.getDocumentBinding().add(db);
        }
        BindingSetter.setAllBindings(form);
        syncRepeats(form, form.getRootControl());
        Form defaultForm = formType.getDefaultForm();
        if (defaultForm != null) {
            sameIds(defaultForm.getRootControl(), form.getRootControl());
            sameIds(defaultForm.getPhoneRootControl(), form.getPhoneRootControl());
            sameIds(defaultForm.getTabletRootControl(), form.getTabletRootControl());
        }
        // the phone and tablet layouts stand for the controls of the root control
        setVirtualControls(form.getRootControl(), form.getPhoneRootControl());
        setVirtualControls(form.getRootControl(), form.getTabletRootControl());
        // the rules of the type watch the controls they depend on (they run once the form's
        // rules are enabled)
        RuleInitializer.setupRules(form);
        return form;
    }

    /**
     * Gives the control and its children, as far as they are of the same types, the ids of the
     * other's and whether they are required (the designer sets it on the default form's control),
     * and a select the other's items when it has any (the page drawn from the default form shows
     * them, labels and all, while its type gives none or only the values).
     */
    private static void sameIds(Control from, Control to) {
        if (from == null || to == null || from.getType() != to.getType())
            return;
        to.setId(from.getId());
        to.setRequired(from.isRequired());
        if (to instanceof SelectControl && !((SelectControl) from).getSelectItems().isEmpty()) {
            ((SelectControl) to).getSelectItems().clear();
            ((SelectControl) to).getSelectItems().addAll(EcoreUtil.copyAll(((SelectControl) from).getSelectItems()));
        }
        List<Control> a = BindingSetter.children(from);
        List<Control> b = BindingSetter.children(to);
        for (int i = 0; i < Math.min(a.size(), b.size()); i++)
            sameIds(a.get(i), b.get(i));
    }

    /** Points each virtual control of the layout at the control of its control type in root. */
    private static void setVirtualControls(GroupControl root, GroupControl layout) {
        if (root == null || layout == null)
            return;
        for (Iterator<EObject> it = layout.eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof VirtualControl && o instanceof Control
                    && ((Control) o).getType() instanceof VirtualControlType) {
                ControlType ct = ((VirtualControlType) ((Control) o).getType()).getControlType();
                for (Iterator<EObject> c = root.eAllContents(); c.hasNext();) {
                    EObject candidate = c.next();
                    if (candidate instanceof Control && ((Control) candidate).getType() == ct) {
                        ((VirtualControl) o).setControl((Control) candidate);
                        break;
                    }
                }
            }
        }
    }

    public static void initialize(Form form, DocumentSet documentSet) {
        initialize(form, documentSet, null);
    }

    /**
     * Fills the form from the documents: each document of the set takes the place of (a copy
     * of) the form's bound document of the same document type, the controls are bound again,
     * repeats get one item per bound node and every bound control takes the value of its node.
     *
     * @param documentSet documents to load, may be null (the form's bound documents are loaded)
     * @param bindingDocumentSet the documents the form is bound to when they are not its own
     *            (set up by Initializer before); only used to find the documents to replace
     */
    public static void initialize(Form form, DocumentSet documentSet, DocumentSet bindingDocumentSet) {
        if (form == null)
            return;
        if (documentSet != null) {
            for (Document d : new ArrayList<Document>(documentSet.getDocuments())) {
                Document old = findDocument(form, bindingDocumentSet, d);
                if (old == null || old == d)
                    continue;
                Document copy = EcoreUtil.copy(d);
                if (old.getType() != null)
                    copy.setType(old.getType());
                EcoreUtil.replace(old, copy);
                for (DocumentBinding db : form.getDocumentBinding()) {
                    if (db.getDocument() == old)
                        db.setDocument(copy);
                }
                int i = form.getBindingDocuments().indexOf(old);
                if (i >= 0)
                    form.getBindingDocuments().set(i, copy);
            }
        }
        BindingUnsetter.unsetAllBindings(form);
        BindingSetter.setAllBindings(form);
        syncRepeats(form, form.getRootControl());
        loadValues(form.getRootControl(), null);
    }

    private static Document findDocument(Form form, DocumentSet bindingDocumentSet, Document d) {
        String typeId = d.getType() != null ? d.getType().getId() : null;
        if (typeId == null)
            return null;
        List<Document> candidates = new ArrayList<Document>(form.getBindingDocuments());
        if (bindingDocumentSet != null)
            candidates.addAll(bindingDocumentSet.getDocuments());
        if (form.getDocumentSet() != null)
            candidates.addAll(form.getDocumentSet().getDocuments());
        for (Document c : candidates) {
            if (c.getType() != null && typeId.equals(c.getType().getId()))
                return c;
        }
        return null;
    }

    /**
     * Gives every bound repeat one item per node it is bound to (at least one item stays): new
     * items are copies of the first one, bound to their nodes.
     */
    static void syncRepeats(Form form, Control c) {
        if (c == null)
            return;
        if (c instanceof RepeatControl && BindingSetter.nodeTypeId(c.getBinding()) != null) {
            RepeatControl rc = (RepeatControl) c;
            List<Node> nodes = rc.getBinding().getNodes();
            if (!rc.getControls().isEmpty()) {
                while (rc.getControls().size() < nodes.size()) {
                    Control item = newItem(rc.getControls().get(0));
                    rc.getControls().add(item);
                    BindingSetter.bind(form, item, nodes.get(rc.getControls().size() - 1), rc.getBinding());
                }
                while (rc.getControls().size() > Math.max(1, nodes.size()))
                    rc.getControls().remove(rc.getControls().size() - 1);
            }
        }
        for (Control child : BindingSetter.children(c))
            syncRepeats(form, child);
    }

    /**
     * A copy of the repeat item with new ids, no values and unbound bindings.
     */
    static Control newItem(Control first) {
        Control item = EcoreUtil.copy(first);
        List<EObject> all = new ArrayList<EObject>();
        all.add(item);
        for (Iterator<EObject> it = item.eAllContents(); it.hasNext();)
            all.add(it.next());
        for (EObject o : all) {
            if (o instanceof BaseNode)
                ((BaseNode) o).setId(UUIDGenerator.generateUUID());
            if (o instanceof Binding)
                ((Binding) o).unsetNodes();
            if (o instanceof Control)
                ((Control) o).getValues().clear();
        }
        return item;
    }

    /**
     * Sets the values of the bound controls (not groups and switches) from their nodes.
     *
     * @param documents only controls bound to nodes of these documents; null for all
     */
    static void loadValues(Control c, List<Document> documents) {
        if (c == null)
            return;
        loadValue(c, documents);
        for (Control child : BindingSetter.children(c))
            loadValues(child, documents);
    }

    private static void loadValue(Control c, List<Document> documents) {
        if (c instanceof GroupControl || c instanceof SwitchControl)
            return;
        Binding b = c.getBinding();
        if (BindingSetter.nodeTypeId(b) == null || b.getNodes().isEmpty())
            return;
        Node n = b.getNodes().get(0);
        if (documents != null && !documents.contains(BindingSetter.document(n)))
            return;
        List<String> values = new ArrayList<String>();
        for (String v : BindingSetter.nodeValues(n)) {
            if (c instanceof SelectControl && !(c instanceof Select1Control) || c instanceof UploadControl)
                values.addAll(Arrays.asList(v.trim().split("\\s+")));
            else
                values.add(ValueFormatter.format(c, v));
        }
        values.removeAll(Collections.singleton(""));
        if (!values.equals(c.getValues()))
            c.setValues(values);
    }

    /**
     * Sets the values of the controls bound to nodes of the updated documents from those nodes
     * (traverse a form or control with ETraversorStrategy.VISIT_CONTROL_STRATEGY).
     */
    public static class RefreshControlVisitor extends EVisitor<Object> {

        private final List<Document> documents;

        public RefreshControlVisitor(List<Document> updatedDocuments) {
            this.documents = updatedDocuments;
        }

        public Object visitIn(Control control, EVisitorContext<Object> ctx) {
            loadValue(control, documents);
            return null;
        }
    }
}
