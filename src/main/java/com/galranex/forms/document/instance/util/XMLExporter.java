package com.galranex.forms.document.instance.util;

import com.galranex.forms.document.instance.Attribute;
import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.Value;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.TransformerException;

/**
 * Writes a document instance as XML (UTF-8): each element with its name in its namespace (the
 * default namespace, declared where it changes), its attributes unqualified, the values of a
 * simple element or attribute joined by a space, and the control type id of
 * {@link ElementMetadata} as a metadata attribute. A document without root element writes
 * nothing but the XML declaration.
 */
public class XMLExporter {

    private XMLExporter() {
    }

    /** Writing to memory cannot fail for I/O, so an export error is unchecked here. */
    public static byte[] exportBytes(Document d) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            export(d, baos);
        } catch (IOException | TransformerException e) {
            throw new IllegalStateException(e);
        }
        return baos.toByteArray();
    }

    public static void export(Document d, OutputStream os) throws IOException, TransformerException {
        try {
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            if (d.getRootElement() != null)
                write(w, d.getRootElement(), null, true);
            w.writeEndDocument();
            w.flush();
            w.close();
            os.flush();
        } catch (XMLStreamException e) {
            throw new IOException("Could not export document " + d.getId(), e);
        }
    }

    private static void write(XMLStreamWriter w, Element e, String parentNs, boolean root)
            throws XMLStreamException {
        String ns = e.getNamespace() != null ? e.getNamespace() : "";
        w.writeStartElement("", e.getName(), ns);
        if (root || !ns.equals(parentNs))
            w.writeDefaultNamespace(ns);
        String typeId = ElementMetadata.getTypeId(e);
        if (typeId != null) {
            w.writeNamespace(ElementMetadata.PREFIX, ElementMetadata.NAMESPACE);
            w.writeAttribute(ElementMetadata.PREFIX, ElementMetadata.NAMESPACE, ElementMetadata.TYPE_ID, typeId);
        }
        for (Attribute a : e.getAttributes()) {
            w.writeAttribute(a.getName(), join(a.getValues()));
        }
        if (e instanceof ComplexElement) {
            for (Element c : ((ComplexElement) e).getChildElements())
                write(w, c, ns, false);
        } else if (e instanceof SimpleElement) {
            w.writeCharacters(join(((SimpleElement) e).getValues()));
        }
        w.writeEndElement();
    }

    private static String join(List<Value> values) {
        StringBuilder sb = new StringBuilder();
        for (Value v : values) {
            if (v == null || v.getValue() == null)
                continue;
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(v.getValue());
        }
        return sb.toString();
    }
}
