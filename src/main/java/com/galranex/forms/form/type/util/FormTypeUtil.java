package com.galranex.forms.form.type.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDInclude;
import org.eclipse.xsd.XSDPatternFacet;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.util.XSDConstants;
import org.eclipse.xsd.util.XSDUtil;

import com.galranex.forms.document.instance.Attribute;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.instance.Value;
import com.galranex.forms.document.instance.util.DocumentInstantiator;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeFactory;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.document.type.xsdtype.XSDDocumentType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.DocumentBinding;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.util.ControlsAnalyzer;
import com.galranex.forms.form.instance.util.DocumentStateExtractor;
import com.galranex.forms.form.instance.util.FormInstantiator;
import com.galranex.forms.form.type.BindingType;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.LabelControlType;
import com.galranex.forms.form.type.OutputControlType;
import com.galranex.forms.form.type.PageBreakControlType;
import com.galranex.forms.form.type.RepeatControlType;
import com.galranex.forms.form.type.SwitchControlType;
import com.galranex.forms.form.type.TriggerControlType;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.util.UUIDGenerator;

/**
 * Form type set-up: the from-scratch document type (the document type the form type generates
 * for the controls not bound to a schema), document bindings, removal of control types and
 * small XSD helpers.
 */
public class FormTypeUtil {

    /** Name of the root element of a from-scratch document. */
    private static final String ROOT_ELEMENT_NAME = "form";

    private FormTypeUtil() {
    }

    // ---- from-scratch document type ----------------------------------------------------------

    public static void setupFormType(User user, Form form, FormType formType, String namespace) {
        setupFormType(user, form, formType, namespace, null, null);
    }

    /**
     * Regenerates the from-scratch document type of the form type from its control types and
     * binds the form to a new instance of it holding the controls' values.
     * <p>
     * Every data control type (no group, switch, output, trigger, label or page break, not
     * transient and not excluded from the document) that is not bound to a node of a schema
     * document type gets a simple element named after the control (extId, else label); a
     * repeat gets a repeating complex element holding the elements of its items; other groups
     * add their controls to the enclosing element. The previous from-scratch type, its document
     * binding type, documents and document bindings are replaced.
     *
     * @param user the user setting up the form type (not needed for the generation)
     * @param namespace target namespace of the document type; null keeps the previous one
     * @param fsDocTypeId id for the new document type; null keeps the previous one
     * @param fsDocId id for the new document; null keeps the previous one
     */
    public static void setupFormType(User user, Form form, FormType formType, String namespace,
            String fsDocTypeId, String fsDocId) {
        if (formType.getDocumentTypeSet() == null)
            formType.setDocumentTypeSet(DocumentTypeFactory.eINSTANCE.createDocumentTypeSet());
        if (formType.getRootControlType() == null) {
            GroupControlType root = FormTypeFactory.eINSTANCE.createGroupControlType();
            ControlTypeCreator.initControlType(root);
            formType.setRootControlType(root);
        }
        if (form != null && form.getDocumentSet() == null)
            form.setDocumentSet(DocumentFactory.eINSTANCE.createDocumentSet());
        if (form != null && form.getRootControl() == null)
            form.setRootControl((com.galranex.forms.form.instance.GroupControl)
                    FormInstantiator.DEFAULT.create(formType.getRootControlType()).get(0));

        DocumentType old = findFromScratchDocumentType(formType);
        Map<String, NodeType> nodeTypes = BindingTypeSetter.nodeTypes(formType);
        Set<String> oldIds = new HashSet<String>();
        if (old != null) {
            for (Iterator<EObject> it = old.eAllContents(); it.hasNext();) {
                EObject o = it.next();
                if (o instanceof NodeType && ((NodeType) o).getId() != null)
                    oldIds.add(((NodeType) o).getId());
            }
        }

        DocumentType dt = DocumentTypeFactory.eINSTANCE.createDocumentType();
        dt.setId(fsDocTypeId != null ? fsDocTypeId : (old != null && old.getId() != null ? old.getId() : UUIDGenerator.generateUUID()));
        dt.setName(formType.getName());
        dt.setTargetNamespace(namespace != null ? namespace : (old != null ? old.getTargetNamespace() : null));
        if (old != null) {
            dt.setResourceType(old.getResourceType());
            dt.setWriteResourceType(old.getWriteResourceType());
        }
        ComplexElementType root = DocumentTypeFactory.eINSTANCE.createComplexElementType();
        root.setId(UUIDGenerator.generateUUID());
        root.setName(ROOT_ELEMENT_NAME);
        root.setModelGroupType(newSequence());
        dt.setRootElementType(root);

        // the previous from-scratch type and everything bound to it go
        String oldDocId = null;
        if (old != null) {
            DocumentBindingType oldDbt = null;
            for (DocumentBindingType dbt : formType.getDocumentBindingType()) {
                if (dbt.getDocumentType() == old)
                    oldDbt = dbt;
            }
            if (oldDbt != null)
                formType.getDocumentBindingType().remove(oldDbt);
            formType.getBindingDocumentTypes().remove(old);
            formType.getDocumentTypeSet().getDocumentTypes().remove(old);
            if (form != null) {
                for (DocumentBinding db : new ArrayList<DocumentBinding>(form.getDocumentBinding())) {
                    if (db.getType() == oldDbt || (db.getDocument() != null && db.getDocument().getType() == old))
                        form.getDocumentBinding().remove(db);
                }
                for (Document d : new ArrayList<Document>(form.getDocumentSet().getDocuments())) {
                    if (d.getType() == old) {
                        oldDocId = d.getId();
                        form.getDocumentSet().getDocuments().remove(d);
                        form.getBindingDocuments().remove(d);
                    }
                }
            }
        }
        formType.getDocumentTypeSet().getDocumentTypes().add(0, dt);
        DocumentBindingType dbt = BindingGenerator.documentBindingType(formType, dt);
        dbt.setNodeType(root);

        generateElements(formType.getRootControlType(), root, dbt, nodeTypes, oldIds);
        adoptBindingTypes(formType);

        if (form == null)
            return;
        Document doc = DocumentInstantiator.newInstance(dt);
        doc.setId(fsDocId != null ? fsDocId : (oldDocId != null ? oldDocId : doc.getId()));
        form.getDocumentSet().getDocuments().add(0, doc);
        if (!form.getBindingDocuments().contains(doc))
            form.getBindingDocuments().add(0, doc);
        addDocumentBindings(form, dt.getId(), doc.getId());

        // bindings follow the new binding types, then the documents take the controls' values
        ControlsAnalyzer.analyzeControls(form);
        DocumentStateExtractor.extractState(form);
    }

    /**
     * The binding types of control types that hang nowhere in the form type (the empty ones
     * ControlTypeCreator gives groups, switches and the device layouts' controls, or ones left
     * under a document binding type just replaced) go under the document binding type: a form
     * type written out (download, template, copy) then holds every binding type its control types
     * point to, and reads back in. Without a document binding type nothing changes.
     */
    public static void adoptBindingTypes(FormType formType) {
        if (formType.getDocumentBindingType().isEmpty())
            return;
        DocumentBindingType dbt = formType.getDocumentBindingType().get(0);
        List<BindingType> loose = new ArrayList<BindingType>();
        for (Iterator<EObject> it = formType.eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof ControlType) {
                BindingType bt = ((ControlType) o).getBindingType();
                if (bt != null && !EcoreUtil.isAncestor(formType, bt) && !loose.contains(bt))
                    loose.add(bt);
            }
        }
        dbt.getBindingTypes().addAll(loose);
    }

    private static void generateElements(ControlType ct, ComplexElementType parent, BindingType parentBt,
            Map<String, NodeType> nodeTypes, Set<String> oldIds) {
        // a binding type bound to no node (groups, outputs, ...) is kept in the form type too, so
        // the form type saved on its own (download, copy) refers to nothing outside it
        if (ct.getBindingType() != null && ct.getBindingType().eContainer() == null)
            parentBt.getBindingTypes().add(ct.getBindingType());
        if (ct instanceof RepeatControlType && !isSchemaBound(ct, nodeTypes, oldIds)) {
            ComplexElementType cet = DocumentTypeFactory.eINSTANCE.createComplexElementType();
            cet.setId(previousId(ct, parent, nodeTypes, oldIds));
            cet.setName(elementName(ct, parent));
            cet.setMaxOccurs(-1);
            cet.setModelGroupType(newSequence());
            parent.getModelGroupType().getParticleTypes().add(cet);
            BindingType bt = bind(ct, cet, parentBt);
            for (ControlType child : ((GroupControlType) ct).getControlTypes())
                generateElements(child, cet, bt, nodeTypes, oldIds);
            return;
        }
        if (ct instanceof GroupControlType) {
            if (ct instanceof com.galranex.forms.form.type.TableControlType
                    && ((com.galranex.forms.form.type.TableControlType) ct).getTableHeaderType() != null)
                generateElements(((com.galranex.forms.form.type.TableControlType) ct).getTableHeaderType(),
                        parent, parentBt, nodeTypes, oldIds);
            for (ControlType child : ((GroupControlType) ct).getControlTypes())
                generateElements(child, parent, parentBt, nodeTypes, oldIds);
            return;
        }
        if (ct instanceof SwitchControlType) {
            for (ControlType child : ((SwitchControlType) ct).getSwitchCaseTypes())
                generateElements(child, parent, parentBt, nodeTypes, oldIds);
            return;
        }
        if (!isDataControlType(ct) || isSchemaBound(ct, nodeTypes, oldIds))
            return;
        SimpleElementType set = DocumentTypeFactory.eINSTANCE.createSimpleElementType();
        set.setId(previousId(ct, parent, nodeTypes, oldIds));
        set.setName(elementName(ct, parent));
        set.setValueType(DocumentTypeFactory.eINSTANCE.createValueType());
        set.getValueType().setId(UUIDGenerator.generateUUID());
        set.setDisplayType(ct.getDisplayType());
        parent.getModelGroupType().getParticleTypes().add(set);
        bind(ct, set, parentBt);
    }

    /**
     * The id of the from-scratch element the control type was bound to before (its binding type's
     * node type, or saved node type id while the binding types are unset), so that what refers to
     * it (a PDF field mapping) still finds it; a new id when there is none or it is taken.
     */
    private static String previousId(ControlType ct, ComplexElementType parent, Map<String, NodeType> nodeTypes,
            Set<String> oldIds) {
        BindingType bt = ct.getBindingType();
        String id = bt == null ? null
                : bt.getNodeType() instanceof NodeType ? ((NodeType) bt.getNodeType()).getId() : bt.getSavedNodeTypeId();
        EObject root = parent;
        while (root.eContainer() != null && !(root instanceof DocumentType))
            root = root.eContainer();
        if (id == null || (nodeTypes.containsKey(id) && !oldIds.contains(id)))
            return UUIDGenerator.generateUUID();
        for (Iterator<EObject> it = root.eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof NodeType && id.equals(((NodeType) o).getId()))
                return UUIDGenerator.generateUUID();
        }
        return id;
    }

    /**
     * Control types that hold a value of the document.
     */
    private static boolean isDataControlType(ControlType ct) {
        return !(ct instanceof OutputControlType || ct instanceof TriggerControlType
                || ct instanceof LabelControlType || ct instanceof PageBreakControlType
                || ct.isExcludeFromDocument() || ct.isTransient());
    }

    /**
     * Whether the control type's binding type names a node of a document type other than the
     * from-scratch one.
     */
    private static boolean isSchemaBound(ControlType ct, Map<String, NodeType> nodeTypes, Set<String> oldIds) {
        BindingType bt = ct.getBindingType();
        if (bt == null)
            return false;
        String id = bt.getNodeType() instanceof NodeType ? ((NodeType) bt.getNodeType()).getId() : bt.getSavedNodeTypeId();
        return id != null && nodeTypes.containsKey(id) && !oldIds.contains(id);
    }

    private static BindingType bind(ControlType ct, NodeType nt, BindingType parentBt) {
        BindingType bt = BindingGenerator.newBindingType(nt);
        parentBt.getBindingTypes().add(bt);
        if (ct.getBindingType() != null)
            bt.setPattern(ct.getBindingType().getPattern());
        ct.setBindingType(bt);
        return bt;
    }

    private static ModelGroupType newSequence() {
        ModelGroupType mgt = DocumentTypeFactory.eINSTANCE.createModelGroupType();
        mgt.setId(UUIDGenerator.generateUUID());
        mgt.setName("sequence");
        return mgt;
    }

    /**
     * A valid XML name from the control's extId (else label, else "field"), unique among the
     * particles of the parent.
     */
    private static String elementName(ControlType ct, ComplexElementType parent) {
        String base = ct.getExtId() != null && !ct.getExtId().isEmpty() ? ct.getExtId() : ct.getLabel();
        StringBuilder sb = new StringBuilder();
        if (base != null) {
            for (char c : base.toCharArray()) {
                if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')
                    sb.append(c);
                else if (Character.isWhitespace(c))
                    sb.append('_');
            }
        }
        if (sb.length() == 0)
            sb.append("field");
        if (!Character.isLetter(sb.charAt(0)) && sb.charAt(0) != '_')
            sb.insert(0, '_');
        Set<String> taken = new HashSet<String>();
        for (Object o : parent.getModelGroupType().getParticleTypes())
            taken.add(((NodeType) o).getName());
        String name = sb.toString();
        for (int i = 2; taken.contains(name); i++)
            name = sb.toString() + i;
        return name;
    }

    /**
     * The form type's from-scratch document type: the first document type not generated from a
     * schema, null if none.
     */
    static DocumentType findFromScratchDocumentType(FormType formType) {
        if (formType.getDocumentTypeSet() == null)
            return null;
        for (DocumentType dt : formType.getDocumentTypeSet().getDocumentTypes()) {
            if (!(dt instanceof XSDDocumentType))
                return dt;
        }
        return null;
    }

    // ---- document bindings -------------------------------------------------------------------

    /**
     * Binds the form to its document docId of the document type docTypeId: the form type's
     * document binding type for the document type (made when missing) and the form's document
     * binding of that type (made when missing, else re-pointed at the document).
     */
    public static DocumentBinding addDocumentBindings(Form form, String docTypeId, String docId) {
        FormType ft = form.getType();
        DocumentType dt = ft.getDocumentTypeSet().getDocumentType(docTypeId);
        if (dt == null)
            throw new IllegalArgumentException("No document type " + docTypeId);
        DocumentBindingType dbt = BindingGenerator.documentBindingType(ft, dt);
        if (dbt.getNodeType() == null)
            dbt.setNodeType(dt.getRootElementType());
        Document doc = null;
        if (form.getDocumentSet() != null) {
            for (Document d : form.getDocumentSet().getDocuments()) {
                if (docId != null && docId.equals(d.getId()))
                    doc = d;
            }
        }
        DocumentBinding db = null;
        for (DocumentBinding b : form.getDocumentBinding()) {
            if (b.getType() == dbt)
                db = b;
        }
        if (db == null) {
            db = FormFactory.eINSTANCE.createDocumentBinding();
            db.setId(UUIDGenerator.generateUUID());
            db.setType(dbt);
            db.setName(dt.getName());
            form.getDocumentBinding().add(db);
        }
        if (db.getDocument() != doc) {
            db.setDocument(doc);
            db.unsetNodes();
        }
        if (doc != null && doc.getRootElement() != null && db.getNodes().isEmpty())
            db.getNodes().add(doc.getRootElement());
        if (doc != null && !form.getBindingDocuments().contains(doc))
            form.getBindingDocuments().add(doc);
        return db;
    }

    /**
     * Sets the attribute "name" of the document's root element (added when missing).
     */
    public static void setNameAttribute(Document doc, String name) {
        if (doc == null || doc.getRootElement() == null)
            return;
        Element root = doc.getRootElement();
        Attribute attr = null;
        for (Attribute a : root.getAttributes()) {
            if ("name".equals(a.getName()))
                attr = a;
        }
        if (attr == null) {
            attr = DocumentFactory.eINSTANCE.createAttribute();
            attr.setId(UUIDGenerator.generateUUID());
            attr.setName("name");
            root.getAttributes().add(attr);
        }
        if (attr.getValues().isEmpty()) {
            Value v = DocumentFactory.eINSTANCE.createValue();
            v.setId(UUIDGenerator.generateUUID());
            attr.getValues().add(v);
        }
        attr.getValues().get(0).setValue(name);
    }

    // ---- control types -----------------------------------------------------------------------

    /**
     * Removes the control type (with its descendants, switch cases and table header) from its
     * container, the controls of those types from the default form, and the binding types no
     * remaining control type uses. A from-scratch node type bound only by the removed types goes
     * too, with its nodes in the default form's documents.
     *
     * @param app the application of the form type (not needed for the removal)
     */
    public static void removeControlType(Application app, FormType formType, ControlType controlType) {
        Set<ControlType> removed = new HashSet<ControlType>();
        removed.add(controlType);
        for (Iterator<EObject> it = controlType.eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof ControlType)
                removed.add((ControlType) o);
        }
        Form form = formType.getDefaultForm();
        if (form != null) {
            List<Control> controls = new ArrayList<Control>();
            for (TreeIterator<EObject> it = form.eAllContents(); it.hasNext();) {
                EObject o = it.next();
                if (o instanceof Control && removed.contains(((Control) o).getType())) {
                    controls.add((Control) o);
                    it.prune();
                }
            }
            for (Control c : controls)
                EcoreUtil.remove(c);
        }
        if (controlType.eContainer() != null)
            EcoreUtil.remove(controlType);

        // binding types still in use
        Set<BindingType> used = BindingTypeUnsetter.collect(formType);
        DocumentType fs = findFromScratchDocumentType(formType);
        for (ControlType ct : removed) {
            BindingType bt = ct.getBindingType();
            if (bt == null || used.contains(bt) || bt instanceof DocumentBindingType)
                continue;
            Object nt = bt.getNodeType();
            if (bt.eContainer() != null)
                EcoreUtil.remove(bt);
            if (nt instanceof NodeType && fs != null && ((NodeType) nt).getDocumentType() == fs
                    && !isBound(used, (NodeType) nt)) {
                removeNodes(form, (NodeType) nt);
                EcoreUtil.remove((NodeType) nt);
            }
        }
    }

    private static boolean isBound(Set<BindingType> used, NodeType nt) {
        for (BindingType bt : used) {
            if (bt.getNodeType() == nt)
                return true;
        }
        return false;
    }

    private static void removeNodes(Form form, NodeType nt) {
        if (form == null || form.getDocumentSet() == null)
            return;
        List<Node> nodes = new ArrayList<Node>();
        for (TreeIterator<EObject> it = form.getDocumentSet().eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof Node && ((Node) o).getType() == nt) {
                nodes.add((Node) o);
                it.prune();
            }
        }
        for (Node n : nodes)
            EcoreUtil.remove(n);
    }

    // ---- XSD ---------------------------------------------------------------------------------

    /**
     * A schema (prefix xsd for the schema for schemas) that includes the schema at the location.
     */
    public static XSDSchema makeSchema(String schemaLocation) {
        XSDSchema schema = XSDFactory.eINSTANCE.createXSDSchema();
        schema.setSchemaForSchemaQNamePrefix("xsd");
        schema.getQNamePrefixToNamespaceMap().put("xsd", XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001);
        XSDInclude include = XSDFactory.eINSTANCE.createXSDInclude();
        include.setSchemaLocation(schemaLocation);
        schema.getContents().add(include);
        return schema;
    }

    /**
     * Gives the control type's binding type an anonymous string type restricted by the pattern.
     */
    public static XSDSimpleTypeDefinition makePatternTypeDefinition(ControlType controlType, String pattern) {
        XSDSimpleTypeDefinition std = XSDFactory.eINSTANCE.createXSDSimpleTypeDefinition();
        std.setBaseTypeDefinition(XSDUtil.getSchemaForSchema(XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001)
                .resolveSimpleTypeDefinition("string"));
        XSDPatternFacet facet = XSDFactory.eINSTANCE.createXSDPatternFacet();
        facet.setLexicalValue(pattern);
        std.getFacetContents().add(facet);
        if (controlType.getBindingType() != null) {
            controlType.getBindingType().setTypeDefinition(std);
            controlType.getBindingType().setPattern(pattern);
        }
        return std;
    }
}
