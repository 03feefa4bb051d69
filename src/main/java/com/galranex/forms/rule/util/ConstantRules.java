package com.galranex.forms.rule.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.util.XMLCatalogResolver;
import org.eclipse.emf.ecore.EObject;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.document.instance.Attribute;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.Value;
import com.galranex.forms.form.instance.Binding;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;

/**
 * The rules every form has besides its own: a control shows the values of the document nodes it
 * is bound to, so when documents change (new data, _data parameters, a rule or service writing a
 * document) the bound controls are refreshed from them. {@link RuleInitializer} keeps this rule
 * running while the form is live; {@link RefreshControlVisitor} applies it at once.
 */
public class ConstantRules {

    private static XMLCatalogResolver xmlCatalogResolver;

    private ConstantRules() {
    }

    /** The catalog resolving the schemas of documents the rules read. */
    public static void setXmlCatalogResolver(XMLCatalogResolver resolver) {
        xmlCatalogResolver = resolver;
    }

    public static XMLCatalogResolver getXmlCatalogResolver() {
        return xmlCatalogResolver;
    }

    /**
     * @return the set values of the nodes (simple elements and attributes) in order; null when no
     *         node holds values
     */
    static List<String> nodeValues(List<?> nodes) {
        List<String> values = null;
        for (Object o : nodes) {
            List<Value> vs = null;
            if (o instanceof SimpleElement) {
                vs = ((SimpleElement) o).getValues();
            } else if (o instanceof Attribute) {
                vs = ((Attribute) o).getValues();
            }
            if (vs != null) {
                if (values == null) {
                    values = new ArrayList<String>();
                }
                for (Value v : vs) {
                    if (v.getValue() != null) {
                        values.add(v.getValue());
                    }
                }
            }
        }
        return values;
    }

    /** @return the document holding the node, null when it is not in a document */
    static Document documentOf(EObject node) {
        EObject o = node;
        while (o != null && !(o instanceof Document)) {
            o = o.eContainer();
        }
        return (Document) o;
    }

    /**
     * Sets each control bound to a node of the given documents to the values of its nodes.
     * Controls whose values are already those are left alone, so no change is notified.
     */
    public static class RefreshControlVisitor extends EVisitor<Control> {

        private final List<Document> documents;

        /** @param documents the changed documents, null for any document */
        public RefreshControlVisitor(List<Document> documents) {
            this.documents = documents;
        }

        /** Refreshes the controls of the form bound to the documents. */
        public static void updateControls(Form form, List<Document> documents) {
            new ETraversor<Control>(new RefreshControlVisitor(documents), ETraversorStrategy.VISIT_CONTROL_STRATEGY)
                    .traverse(form, null);
        }

        public EObject visitIn(Control control, EVisitorContext<Control> ctx) {
            refresh(control, documents);
            return null;
        }

        /** @return true when the control's values were changed */
        static boolean refresh(Control control, List<Document> documents) {
            Binding b = control.getBinding();
            if (b == null || b.getNodes().isEmpty()) {
                return false;
            }
            if (documents != null) {
                boolean inDocuments = false;
                for (Object n : b.getNodes()) {
                    if (documents.contains(documentOf((Node) n))) {
                        inDocuments = true;
                        break;
                    }
                }
                if (!inDocuments) {
                    return false;
                }
            }
            List<String> values = nodeValues(b.getNodes());
            if (values == null || values.equals(new ArrayList<String>(control.getValues()))) {
                return false;
            }
            control.setValues(values);
            return true;
        }
    }
}
