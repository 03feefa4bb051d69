/*
 * Clears the type links from a document and from the nodes the traversal visits, using an
 * ETraversor with the node-visiting strategy so each object reaches its matching visitIn overload.
 * Before the document's type is dropped, its target namespace is copied onto the root element so
 * that information survives.
 */
package com.galranex.forms.ui.util;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.Node;

import org.eclipse.emf.ecore.EObject;

public class DocumentTypeNullifier extends EVisitor<Node>
{    
    public static Document nullTypes(Document doc)
    {
        return (Document)new ETraversor(new DocumentTypeNullifier(), ETraversorStrategy.VISIT_NODE_STRATEGY).
                traverse(doc, null);
    }

    public EObject visitIn(Document doc, EVisitorContext<EObject> ctx)
    {
        if (doc.getType() == null)
        { // Type already cleared
            return doc;
        }
        if (doc.getRootElement() != null)
        {
            // Must run before setType(null) below, since the namespace is read from the type.
            doc.getRootElement().setNamespace(doc.getType().getTargetNamespace());
        }
        doc.setType(null);
        return doc;
    }

    public EObject visitOut(Document doc, EVisitorContext<EObject> ctx)
    {
        return doc;
    }

    public EObject visitIn(Node node, EVisitorContext<EObject> ctx)
    {
        node.setType(null);
        return node;
    }

}
