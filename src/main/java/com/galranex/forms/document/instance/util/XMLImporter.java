package com.galranex.forms.document.instance.util;

import com.galranex.forms.document.instance.Attribute;
import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.type.AttributeType;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.ParticleType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.util.RuleListener;
import com.galranex.forms.util.RuleObserver;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.util.XMLCatalogResolver;
import org.eclipse.xsd.XSDSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an XML instance into a document instance of one of the given document types: the type
 * whose root element type has the name of the XML root (and, when the type has a target
 * namespace, its namespace). Elements and attributes are matched with the node types by name
 * (searching nested model groups); those the type does not describe are left out and reported to
 * the listener. A simple element gets one value: its text. The metadata attributes of
 * {@link ElementMetadata} are read back into it.
 * <p>
 * Parsing is namespace aware; DTDs and external entities go through the catalog resolver only
 * (no external general entities are expanded).
 */
public class XMLImporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(XMLImporter.class);

    public XMLImporter() {
    }

    public Document parse(InputStream is, DocumentType docType, XSDSchema customTypes,
            ErrorHandler errorHandler, XMLCatalogResolver resolver, RuleListener.MessageListener listener)
            throws IOException, SAXException, ParserConfigurationException {
        return parse(new InputSource(is), Collections.singletonList(docType), customTypes, errorHandler, resolver, listener);
    }

    public Document parse(InputSource is, DocumentType docType, XSDSchema customTypes,
            ErrorHandler errorHandler, XMLCatalogResolver resolver, RuleListener.MessageListener listener)
            throws IOException, SAXException, ParserConfigurationException {
        return parse(is, Collections.singletonList(docType), customTypes, errorHandler, resolver, listener);
    }

    public Document parse(InputStream is, List<DocumentType> docTypes, XSDSchema customTypes,
            ErrorHandler errorHandler, XMLCatalogResolver resolver, RuleListener.MessageListener listener)
            throws IOException, SAXException, ParserConfigurationException {
        return parse(new InputSource(is), docTypes, customTypes, errorHandler, resolver, listener);
    }

    /**
     * @param customTypes the custom simple types of the form/flow type (values are kept as text,
     *        so it is not needed to read them)
     * @param errorHandler null: a malformed document throws
     * @return the document, or null for an empty input or a root no type describes
     */
    public Document parse(InputSource is, List<DocumentType> docTypes, XSDSchema customTypes,
            ErrorHandler errorHandler, XMLCatalogResolver resolver, RuleListener.MessageListener listener)
            throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder b = f.newDocumentBuilder();
        if (resolver != null)
            b.setEntityResolver(resolver);
        if (errorHandler != null)
            b.setErrorHandler(errorHandler);
        org.w3c.dom.Document dom = b.parse(is);
        org.w3c.dom.Element root = dom.getDocumentElement();
        if (root == null)
            return null;
        String ns = root.getNamespaceURI();
        for (DocumentType dt : docTypes) {
            if (dt == null || dt.getRootElementType() == null)
                continue;
            if (!local(root).equals(dt.getRootElementType().getName()))
                continue;
            String tns = dt.getTargetNamespace();
            if (tns != null && tns.length() > 0 && !tns.equals(ns))
                continue;
            Document d = DocumentFactory.eINSTANCE.createDocument();
            d.setId(UUIDGenerator.generateUUID());
            d.setName(dt.getName());
            d.setType(dt);
            d.setRootElement(read(root, dt.getRootElementType(), listener));
            return d;
        }
        message(listener, RuleObserver.LogLevel.INFO, "No document type for the XML root element {" + ns + "}" + local(root));
        return null;
    }

    private static String local(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private Element read(org.w3c.dom.Element x, ElementType et, RuleListener.MessageListener listener) {
        Element e;
        if (et instanceof ComplexElementType) {
            ComplexElement ce = DocumentFactory.eINSTANCE.createComplexElement();
            ModelGroupType mgt = ((ComplexElementType) et).getModelGroupType();
            for (Node c = x.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                ElementType cet = mgt != null ? find(mgt, local(c)) : null;
                if (cet == null) {
                    message(listener, RuleObserver.LogLevel.DEBUG, "Ignoring element " + local(c) + " in " + et.getName());
                    continue;
                }
                ce.getChildElements().add(read((org.w3c.dom.Element) c, cet, listener));
            }
            e = ce;
        } else {
            SimpleElement se = DocumentFactory.eINSTANCE.createSimpleElement();
            se.getValues().add(DocumentInstantiator.newValue(((SimpleElementType) et).getValueType()));
            se.getValues().get(0).setValue(x.getTextContent());
            e = se;
        }
        e.setId(UUIDGenerator.generateUUID());
        e.setType(et);
        e.setName(local(x));
        e.setNamespace(x.getNamespaceURI());
        NamedNodeMap attrs = x.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            String ans = a.getNamespaceURI();
            if (ElementMetadata.NAMESPACE.equals(ans)) {
                if (ElementMetadata.TYPE_ID.equals(local(a)))
                    ElementMetadata.setTypeId(e, a.getNodeValue());
                continue;
            }
            if (ans != null)
                continue; // xmlns, xsi:..., foreign attributes
            AttributeType at = findAttribute(et, local(a));
            if (at == null) {
                message(listener, RuleObserver.LogLevel.DEBUG, "Ignoring attribute " + local(a) + " of " + et.getName());
                continue;
            }
            Attribute attr = DocumentInstantiator.newAttribute(at);
            attr.getValues().get(0).setValue(a.getNodeValue());
            e.getAttributes().add(attr);
        }
        return e;
    }

    /** The element type named name among the particles of mgt and its nested groups. */
    static ElementType find(ModelGroupType mgt, String name) {
        for (ParticleType pt : mgt.getParticleTypes()) {
            if (pt instanceof ElementType) {
                if (name.equals(pt.getName()))
                    return (ElementType) pt;
            } else if (pt instanceof ModelGroupType) {
                ElementType et = find((ModelGroupType) pt, name);
                if (et != null)
                    return et;
            }
        }
        return null;
    }

    private static AttributeType findAttribute(ElementType et, String name) {
        for (AttributeType at : et.getAttributeTypes()) {
            if (name.equals(at.getName()))
                return at;
        }
        return null;
    }

    private static void message(RuleListener.MessageListener listener, RuleObserver.LogLevel level, String msg) {
        LOGGER.debug(msg);
        if (listener != null)
            listener.onMessage(level, msg, null);
    }
}
