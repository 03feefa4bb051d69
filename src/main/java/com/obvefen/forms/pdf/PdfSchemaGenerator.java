/*
 * Builds XML schemas that carry an AcroForm PDF inside their annotations, and later recognises
 * such schemas and reads the PDF back out. generatePdfSchema reads the PDF bytes and creates a
 * single "pdf" root element whose anonymous complex type is a sequence of optional string
 * elements, one per form field. It stores the whole PDF as Base64 text in an appinfo section
 * tagged with APP_INFO_SOURCE_URI, and records each field's original name, type and position in
 * the field element's own appinfo. The is* checks and getPdfContent detect a PDF schema by the
 * presence of appinfo with that source. getApplicationInfo serves both the writing and the reading
 * side, and it creates an empty appinfo section when none exists.
 */
package com.obvefen.forms.pdf;

import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.xsdtype.XSDComplexElementType;
import com.galranex.forms.document.type.xsdtype.XSDDocumentType;
import com.galranex.forms.document.type.xsdtype.XSDSimpleElementType;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.FileUtil;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.codec.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDComponent;
import org.eclipse.xsd.XSDCompositor;
import org.eclipse.xsd.XSDDiagnostic;
import org.eclipse.xsd.XSDDiagnosticSeverity;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDImport;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.w3c.dom.Element;

/**
 * Generates an XML schema out of the form fields of an AcroForm PDF.
 *
 */
public class PdfSchemaGenerator {
    public static DocumentBuilderFactory DOC_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

    /**
     * Source value that marks an appinfo section as PDF data, and namespace of the pdf:field and
     * pdf:position elements; every lookup uses it, so changing it stops existing schemas from
     * being recognised.
     */
    public static String APP_INFO_SOURCE_URI = "http://schemas.obvefen.com/pdf";

    /**
     * Returns null for null input and for element types that are neither XSD simple nor complex
     * types, or whose component is not an element declaration with an annotation.
     */
    protected static Element getPdfAppInfo(ElementType et) {
        if (et == null)
            return null;
        XSDComponent cetComp = null;
        if (et instanceof XSDSimpleElementType) {
            XSDSimpleElementType set = (XSDSimpleElementType) et;
            cetComp = set.getXsdComponent();
        } else if (et instanceof XSDComplexElementType) {
            XSDComplexElementType cet = (XSDComplexElementType) et;
            cetComp = cet.getXsdComponent();
        }
        if (cetComp instanceof XSDElementDeclaration) {
            XSDElementDeclaration cetDecl = (XSDElementDeclaration) cetComp;
            XSDAnnotation anno = cetDecl.getAnnotation();
            if (anno != null) {
                // When the annotation has no PDF appinfo yet, getApplicationInfo appends an empty
                // one, so this lookup can change the schema.
                return getApplicationInfo(anno);
            }
        }
        return null;
    }

    public static boolean isPdfSchema(XSDSchema schema) {
        if (schema != null) {
            // Schema-level annotations are checked first; any one of them carrying PDF appinfo is
            // enough.
            for (XSDAnnotation current : schema.getAnnotations()) {
                if (isPdfAnno(current))
                    return true;
            }
            // Only the first top-level element declaration is inspected, which is the "pdf"
            // element in schemas built by generatePdfSchema.
            if (schema.getElementDeclarations().size() > 0) {
                XSDElementDeclaration elemDecl = schema.getElementDeclarations().get(0);
                if (isPdfElement(elemDecl))
                    return true;
            }
        }
        return false;
    }

    public static boolean isPdfDocumentType(DocumentType docType) {
        // Any document type that is not an XSD document type, or that has no element declaration,
        // is reported as not PDF.
        if (docType instanceof XSDDocumentType) {
            XSDDocumentType xsdDocType = (XSDDocumentType) docType;
            XSDElementDeclaration elemDecl = xsdDocType.getXsdElementDeclaration();
            if (elemDecl != null) {
                XSDAnnotation anno = elemDecl.getAnnotation();
                if (isPdfAnno(anno)) {
                    // tag indicating this is a pdf element
                    return true;
                }
                // are we nested in a pdf schema?
                if (isPdfSchema(elemDecl.getSchema()))
                    return true;
            }
        }
        return false;
    }

    public static byte[] getPdfContent(XSDElementDeclaration elem) {
        if (elem != null) {
            // The isPdfElement check means getApplicationInfo is reached only when PDF appinfo
            // already exists, so this read never adds a section.
            Element appInfo = isPdfElement(elem) ? getApplicationInfo(elem.getAnnotation()) : null;

            if (appInfo != null) {
                appInfo.getAttributeNS(APP_INFO_SOURCE_URI, "url");
                // The text content is the Base64 form of the PDF bytes written by
                // generatePdfAnnotation.
                return Base64.decode(appInfo.getTextContent());
            }
        }

        return null;
    }

    /**
     * @param elemDecl
     * @return true if there is a pdf app info section in the element
     */
    public static boolean isPdfElement(XSDElementDeclaration elemDecl) {
        if (elemDecl != null) {
            return isPdfAnno(elemDecl.getAnnotation());
        }

        return false;
    }

    /**
     * @param anno
     * @return true if the annotation has a pdf app info section.
     */
    public static boolean isPdfAnno(XSDAnnotation anno) {
        // A null annotation, a null list or an empty list all give false.
        return anno != null && anno.getApplicationInformation(APP_INFO_SOURCE_URI) != null
                && anno.getApplicationInformation(APP_INFO_SOURCE_URI).size() > 0;
    }

    protected static void generatePdfAnnotation(XSDElementDeclaration pdfElem, String filename, String pdfUrl, byte[] pdfBytes) {
        // A missing annotation is created and attached, so the method works on fresh declarations.
        XSDAnnotation anno = pdfElem.getAnnotation();
        if (anno == null) {
            anno = XSDFactory.eINSTANCE.createXSDAnnotation();
            pdfElem.setAnnotation(anno);
        }
        Element appInfo = getApplicationInfo(anno);
        // Name and url attributes are set only for non-null arguments, so values from an earlier
        // call stay when null is passed.
        if (filename != null) {
            appInfo.setAttributeNS(APP_INFO_SOURCE_URI, "pdf:name", filename);
        }
        if (pdfUrl != null) {
            appInfo.setAttributeNS(APP_INFO_SOURCE_URI, "pdf:url", pdfUrl);
        }
        // setTextContent replaces all existing children of the appinfo element, so any earlier
        // content or child elements of this section are lost.
        appInfo.setTextContent(Base64.encodeBytes(pdfBytes));
    }

    /**
     * @param elem
     * @param fields
     * @param fieldName
     */
    protected static void generateFieldAnnotation(XSDElementDeclaration elem, AcroFields fields, String fieldName) {
        XSDAnnotation anno = elem.getAnnotation();
        if (anno == null) {
            anno = XSDFactory.eINSTANCE.createXSDAnnotation();
            elem.setAnnotation(anno);
        }

        Element appInfo = getApplicationInfo(anno);
        // Each call appends a new pdf:field element; calling it twice for the same declaration
        // leaves two entries.
        Element fieldElem = anno.getElement().getOwnerDocument().createElementNS(APP_INFO_SOURCE_URI, "pdf:field");
        appInfo.appendChild(fieldElem);
        fieldElem.setAttribute("name", fieldName);

        // The type is stored as the numeric field type from AcroFields, written as a decimal
        // string.
        fieldElem.setAttribute("type", String.valueOf(fields.getFieldType(fieldName)));
        // The positions come in groups of five floats per widget (page, llx, lly, urx, ury), and
        // only the first group is written; a field with two widgets gives a length of 10, and the
        // page comes out as text such as "1.0".
        float[] positions = fields.getFieldPositions(fieldName);
        if (positions != null && positions.length > 0) {
            Element pos = anno.getElement().getOwnerDocument().createElementNS(APP_INFO_SOURCE_URI, "pdf:position");
            fieldElem.appendChild(pos);
            pos.setAttribute("page", String.valueOf(positions[0]));
            pos.setAttribute("llx", String.valueOf(positions[1]));
            pos.setAttribute("lly", String.valueOf(positions[2]));
            pos.setAttribute("urx", String.valueOf(positions[3]));
            pos.setAttribute("ury", String.valueOf(positions[4]));
        }
    }

    /**
     * Returns null for a null annotation; otherwise the first appinfo for the PDF source, creating
     * one and appending it to the annotation's DOM element if none exists.
     */
    protected static Element getApplicationInfo(XSDAnnotation anno) {
        if (anno == null)
            return null;
        Element appInfo = null;
        List<Element> appInfos = anno.getApplicationInformation(APP_INFO_SOURCE_URI);
        if (appInfos == null || appInfos.size() == 0) {
            appInfo = anno.createApplicationInformation(APP_INFO_SOURCE_URI);
            anno.getElement().appendChild(appInfo);
        } else {
            appInfo = appInfos.get(0);
        }
        return appInfo;
    }

    public static XSDSchema generatePdfSchema(InputStream pdfIs, String filename) throws IOException {
        String ns = "http://schemas.obvefen.com/pdf/" + filename;

        XSDSchema xsd = XSDFactory.eINSTANCE.createXSDSchema();
        xsd.setTargetNamespace(ns);

        xsd.setSchemaForSchemaQNamePrefix("xsd");
        xsd.getQNamePrefixToNamespaceMap().put(xsd.getSchemaForSchemaQNamePrefix(), "http://www.w3.org/2001/XMLSchema");
        xsd.getQNamePrefixToNamespaceMap().put("types", "http://www.obvefen.com/types");

        // The null prefix maps the default namespace to the target namespace, so unprefixed names
        // resolve in this schema.
        xsd.getQNamePrefixToNamespaceMap().put(null, ns);

        XSDImport typesImport = XSDFactory.eINSTANCE.createXSDImport();
        typesImport.setNamespace("http://www.obvefen.com/types");
        typesImport.setSchemaLocation("http://www.obvefen.com/types.xsd");
        xsd.getContents().add(typesImport);

        // The stream is read fully into memory because the bytes are used twice, once for the
        // reader and once for the Base64 annotation; the stream is not closed here.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileUtil.copy(pdfIs, baos);
        byte[] pdfBytes = baos.toByteArray();

        // read the form fields of the pdf
        PdfReader pdfReader = new PdfReader(new ByteArrayInputStream(pdfBytes));
        AcroFields fields = pdfReader.getAcroFields();
        // With no form fields, the schema is returned holding only the import and an ERROR
        // diagnostic, with no pdf element, instead of an exception being thrown.
        if (fields == null || fields.getFields().size() == 0) {
            // add an error diag and return.
            XSDDiagnostic error = XSDFactory.eINSTANCE.createXSDDiagnostic();
            error.setMessage("There are no form fields in this file. Make sure the file is an AcroForm PDF");
            error.setSeverity(XSDDiagnosticSeverity.ERROR_LITERAL);
            xsd.getDiagnostics().add(error);
            return xsd;
        }

        // we use a single "pdf" element with an anonymous type holding a sequence
        // of one optional element per form field.
        XSDElementDeclaration pdf = XSDFactory.eINSTANCE.createXSDElementDeclaration();
        xsd.getContents().add(pdf);
        pdf.setName("pdf");
        XSDComplexTypeDefinition rootDef = XSDFactory.eINSTANCE.createXSDComplexTypeDefinition();
        pdf.setAnonymousTypeDefinition(rootDef);
        // No url is stored for generated schemas; only the filename and the embedded bytes are
        // kept.
        generatePdfAnnotation(pdf, filename, null, pdfBytes);

        XSDModelGroup rowSequence = XSDFactory.eINSTANCE.createXSDModelGroup();
        rowSequence.setCompositor(XSDCompositor.SEQUENCE_LITERAL);
        XSDParticle particle = XSDFactory.eINSTANCE.createXSDParticle();
        particle.setContent(rowSequence);
        rootDef.setContent(particle);

        // Elements are added in the iteration order of the field map returned by getFields.
        for (Iterator<Map.Entry<String, AcroFields.Item>> i = fields.getFields().entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, AcroFields.Item> entry = i.next();
            String fieldName = entry.getKey();
            // Field names are turned into valid QNames for the element names, so the XSD name can
            // differ from the PDF name.
            String xsdName = normalizeFieldName(fieldName);
            AcroFields.Item fieldItem = entry.getValue();
            XSDElementDeclaration row = XSDFactory.eINSTANCE.createXSDElementDeclaration();
            row.setName(xsdName);
            particle = XSDFactory.eINSTANCE.createXSDParticle();
            // minOccurs 0 and maxOccurs 1 make each field element optional and single-valued.
            particle.setMaxOccurs(1);
            particle.setMinOccurs(0);
            particle.setContent(row);
            generateFieldType(xsd, row, fields, fieldName);
            rowSequence.getContents().add(particle);

            // The annotation keeps the original PDF field name, which is needed to map a
            // normalised element back to its field.
            generateFieldAnnotation(row, fields, fieldName);
        }

        return xsd;
    }

    private static String normalizeFieldName(String key) {
        return FormsUtil.toValidQName(key);
    }

    private static XSDTypeDefinition generateFieldType(XSDSchema schema, XSDElementDeclaration element, AcroFields fields, String fieldName) {
        // TODO map pdf field type to STRING, INTEGER, BOOLEAN. For now, set all to STRING
        // by default
        XSDSimpleTypeDefinition type = null;
        // The switch has only a default branch, so every field type resolves to xsd:string from
        // the schema for schemas, and that type is set on the element and returned.
        int fieldType = fields.getFieldType(fieldName);
        switch (fieldType) {
        default:
            type = schema.getSchemaForSchema().resolveSimpleTypeDefinition("http://www.w3.org/2001/XMLSchema", "string"); //$NON-NLS-1$
            element.setTypeDefinition(type);
            return type;
        }
    }
}
