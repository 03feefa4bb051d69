/*
 * Generates a document type from a small order schema held in a string, then checks the generated
 * node types, empty instances, XML import and export, saving through XMI and the schema node-count
 * limit. Every test first loads the schema into an EMF resource set through order(); resourceSet()
 * registers the XSD and XMI resource factories and the type package. A generated type refers to
 * its XSD element declaration, so reloading a saved type needs the schema loaded first into the
 * same resource set under the same URI.
 */
package com.galranex.forms.document.type.xsdtype.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.util.DocumentInstantiator;
import com.galranex.forms.document.instance.util.XMLExporter;
import com.galranex.forms.document.instance.util.XMLImporter;
import com.galranex.forms.document.type.AttributeType;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.document.type.xsdtype.XSDDocumentType;
import com.galranex.forms.document.type.xsdtype.XSDTypePackage;
import com.galranex.forms.xsd.util.XSDTraversor;
import com.galranex.xsd.XSDSimpleTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.junit.Test;
import org.xml.sax.InputSource;

public class DocumentTypeGeneratorTest {

    static final String NS = "urn:test:order";
    /**
     * An order holds a customer, one or more items and an optional note, and has a required id
     * attribute; each item has sku and qty elements and a color attribute restricted to two
     * enumerated values.
     */
    static final String XSD = "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:o='" + NS + "'"
            + " targetNamespace='" + NS + "' elementFormDefault='qualified'>"
            + "<xsd:complexType name='Item'><xsd:sequence>"
            + "<xsd:element name='sku' type='xsd:string'/>"
            + "<xsd:element name='qty' type='xsd:positiveInteger'/>"
            + "</xsd:sequence><xsd:attribute name='color' type='o:Color'/></xsd:complexType>"
            + "<xsd:simpleType name='Color'><xsd:restriction base='xsd:string'>"
            + "<xsd:enumeration value='red'/><xsd:enumeration value='blue'/></xsd:restriction></xsd:simpleType>"
            + "<xsd:element name='order'><xsd:complexType><xsd:sequence>"
            + "<xsd:element name='customer' type='xsd:string'/>"
            + "<xsd:element name='item' type='o:Item' minOccurs='1' maxOccurs='unbounded'/>"
            + "<xsd:element name='note' type='xsd:string' minOccurs='0'/>"
            + "</xsd:sequence><xsd:attribute name='id' type='xsd:string' use='required'/></xsd:complexType></xsd:element>"
            + "</xsd:schema>";

    static ResourceSet resourceSet() {
        ResourceSet rs = new ResourceSetImpl();
        // Factories are chosen by URI extension, so the in-memory URIs below must end in .xsd or
        // .xmi.
        rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xsd", new XSDResourceFactoryImpl());
        rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xmi", new XMIResourceFactoryImpl());
        // Registers the type package under its namespace URI, which XMI loading uses to find the
        // classes of saved objects.
        rs.getPackageRegistry().put(XSDTypePackage.eINSTANCE.getNsURI(), XSDTypePackage.eINSTANCE);
        return rs;
    }

    static XSDElementDeclaration order(ResourceSet rs) throws Exception {
        Resource r = rs.createResource(URI.createURI("mem:/order.xsd"));
        // The URI only names the resource; its content is read from the schema string, and no file
        // lies behind it.
        r.load(new ByteArrayInputStream(XSD.getBytes(StandardCharsets.UTF_8)), null);
        XSDSchema s = (XSDSchema) r.getContents().get(0);
        for (XSDElementDeclaration ed : s.getElementDeclarations())
            if (ed.getName().equals("order"))
                return ed;
        // Reached only if the schema has no global order element declaration.
        throw new AssertionError("no order element");
    }

    @Test
    public void generatesTypesFromTheSchema() throws Exception {
        XSDDocumentType dt = new DocumentTypeGenerator().generate(order(resourceSet()));
        assertEquals(NS, dt.getTargetNamespace());
        assertEquals(NS, dt.getNamespaces().get(0).getNamespace());
        ComplexElementType root = (ComplexElementType) dt.getRootElementType();
        assertEquals("order", root.getName());
        AttributeType id = root.getAttributeTypes().get(0);
        assertEquals("id", id.getName());
        // use='required' on the id attribute gives a minimum count of one.
        assertEquals(1, id.getMinOccurs());
        ModelGroupType seq = root.getModelGroupType();
        assertEquals(3, seq.getParticleTypes().size());
        ComplexElementType item = (ComplexElementType) seq.getParticleTypes().get(1);
        assertEquals("item", item.getName());
        // maxOccurs='unbounded' is stored as -1.
        assertEquals(-1, item.getMaxOccurs());
        assertEquals(0, seq.getParticleTypes().get(2).getMinOccurs());
        // The enumeration of the named Color type reaches the item's color attribute in
        // declaration order.
        assertEquals(Arrays.asList("red", "blue"), item.getAttributeTypes().get(0).getValueType().getAllowedValues());
        SimpleElementType qty = (SimpleElementType) item.getModelGroupType().getParticleTypes().get(1);
        // qty's xsd:positiveInteger definition must count as an int type for XSDSimpleTypes.
        assertTrue(XSDSimpleTypes.isIntTypeDefinition((XSDSimpleTypeDefinition) qty.getTypeDefinition()));
        assertTrue(root == dt.getRootElementType() && qty.getDocumentType() == dt);
    }

    @Test
    public void instantiatesImportsAndExports() throws Exception {
        XSDDocumentType dt = new DocumentTypeGenerator().generate(order(resourceSet()));
        Document empty = DocumentInstantiator.newInstance(dt);
        ComplexElement r = (ComplexElement) empty.getRootElement();
        // customer and one item; note is optional
        assertEquals(2, r.getChildElements().size());
        // The required id attribute is also created in the empty instance.
        assertEquals(1, r.getAttributes().size());

        String xml = "<order xmlns='" + NS + "' id='A1'><customer>Ann</customer>"
                + "<item color='red'><sku>S1</sku><qty>2</qty></item>"
                + "<item><sku>S2</sku><qty>5</qty></item><unknown/></order>";
        // This overload takes a reader and a list of candidate document types.
        Document d = new XMLImporter().parse(new InputSource(new java.io.StringReader(xml)),
                Collections.singletonList((com.galranex.forms.document.type.DocumentType) dt), null, null, null, null);
        ComplexElement root = (ComplexElement) d.getRootElement();
        assertEquals(3, root.getChildElements().size());
        ComplexElement item2 = (ComplexElement) root.getChildElements().get(2);
        assertEquals("5", ((SimpleElement) item2.getChildElements().get(1)).getValues().get(0).getValue());
        // Identity, not equality: the imported element is bound to the generated particle type
        // object itself.
        assertTrue(item2.getType() == ((ComplexElementType) dt.getRootElementType()).getModelGroupType().getParticleTypes().get(1));

        String out = new String(XMLExporter.exportBytes(d), StandardCharsets.UTF_8);
        String expected = "<order xmlns=\"" + NS + "\" id=\"A1\"><customer>Ann</customer>"
                + "<item color=\"red\"><sku>S1</sku><qty>2</qty></item>"
                + "<item><sku>S2</sku><qty>5</qty></item></order>";
        // endsWith leaves room for whatever the exporter writes before the root element. The
        // expected text uses double quotes and no longer contains unknown.
        assertTrue(out, out.endsWith(expected));

        // Reimports the exported bytes through the stream overload with a single type. Exporting
        // again must give the same text, so export and import are stable over a round trip.
        Document again = new XMLImporter().parse(new ByteArrayInputStream(out.getBytes(StandardCharsets.UTF_8)),
                dt, null, null, null, null);
        assertEquals(out, new String(XMLExporter.exportBytes(again), StandardCharsets.UTF_8));
    }

    @Test
    public void documentTypeSurvivesSaveAndLoad() throws Exception {
        ResourceSet rs = resourceSet();
        XSDElementDeclaration order = order(rs);
        XSDDocumentType dt = new DocumentTypeGenerator().generate(order);
        Resource r = rs.createResource(URI.createURI("mem:/type.xmi"));
        r.getContents().add(dt);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        r.save(bos, null);

        ResourceSet rs2 = resourceSet();
        // The schema must be in rs2 under the same URI before the type is loaded; otherwise the
        // saved reference to the order declaration stays a proxy, which the eIsProxy check below
        // tests.
        order(rs2);
        Resource r2 = rs2.createResource(URI.createURI("mem:/type.xmi"));
        r2.load(new ByteArrayInputStream(bos.toByteArray()), null);
        XSDDocumentType back = (XSDDocumentType) r2.getContents().get(0);
        assertEquals(dt.getId(), back.getId());
        assertEquals("order", back.getXsdElementDeclaration().getName());
        assertTrue(!back.getXsdElementDeclaration().eIsProxy());
        ComplexElementType root = (ComplexElementType) back.getRootElementType();
        ComplexElementType item = (ComplexElementType) root.getModelGroupType().getParticleTypes().get(1);
        // Node type ids survive the save, so the ids of the two copies match.
        assertEquals(((ComplexElementType) dt.getRootElementType()).getModelGroupType().getParticleTypes().get(1).getId(), item.getId());
        assertEquals(Arrays.asList("red", "blue"), item.getAttributeTypes().get(0).getValueType().getAllowedValues());
        // the imported instance binds to the loaded type as well
        Document d = new XMLImporter().parse(new InputSource(new java.io.StringReader(
                "<order xmlns='" + NS + "' id='x'><customer>c</customer></order>")), back, null, null, null, null);
        assertNotNull(d);
    }

    @Test
    public void nodeLimitIsReported() throws Exception {
        XSDElementDeclaration order = order(resourceSet());
        assertTrue(!new XmlSchemaValidator().isNodeLimitTriggered(order));
        // The limit is set statically on XSDTraversor, so it affects later checks as well. A limit
        // of four nodes is below what the order schema needs, so the check now fires.
        XSDTraversor.setMaxNodeCount(4);
        try {
            assertTrue(new XmlSchemaValidator().isNodeLimitTriggered(order));
        } finally {
            // Reset in finally, so a failed assertion does not leave the lowered limit in place
            // for later tests in the same JVM.
            XSDTraversor.setMaxNodeCount(10000);
        }
    }
}
