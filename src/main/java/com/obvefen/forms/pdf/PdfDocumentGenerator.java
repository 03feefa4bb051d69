package com.obvefen.forms.pdf;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.Value;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.xsdtype.XSDDocumentType;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.xsd.XSDElementDeclaration;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class PdfDocumentGenerator. This class generates a pdf document by filling document values
 * into the text fields of a pdf form.
 */
public class PdfDocumentGenerator extends EVisitor<EObject> {
  private PdfReader reader;
  private PdfStamper stamper;

  /**
   * Generate pdf.
   * 
   * @param doc
   *          the doc
   * @param os
   *          the os
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   * @throws DocumentException
   *           the document exception
   */
  public static void generatePdf(Document doc, OutputStream os) throws IOException,
      DocumentException {
    // For a null document, nothing is written to the output stream.
    if (doc == null) {
      return;
    }
    DocumentType dt = doc.getType();
    // Output is produced only for XSD document types whose schema carries PDF content. Otherwise
    // the stream is left untouched.
    if (dt instanceof XSDDocumentType) {
      XSDElementDeclaration dtElem = ((XSDDocumentType) dt).getXsdElementDeclaration();
      byte[] pdfContent = PdfSchemaGenerator.getPdfContent(dtElem);
      if (pdfContent != null) {
        generatePdf(new ByteArrayInputStream(pdfContent), os, doc);
      }
    }
  }

  /**
   * Generate pdf.
   * 
   * @param doc
   *          the doc
   * @return the pdf content as byte array
   */
  public static byte[] generatePdf(Document doc) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      generatePdf(doc, bos);
      return bos.toByteArray();
    } catch (Exception e) {
      // Checked IOException and DocumentException are rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  /**
   * Generate pdf.
   * 
   * @param pdfInput
   *          the pdf input
   * @param pdfOutput
   *          the pdf output
   * @param doc
   *          the doc
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   * @throws DocumentException
   *           the document exception
   */
  public static void generatePdf(InputStream pdfInput, OutputStream pdfOutput, Document doc)
      throws IOException, DocumentException {
    // The traversal calls visitIn and visitOut for each node. The filled PDF is written only when
    // visitOut(Document) closes the stamper at the end.
    new ETraversor(new PdfDocumentGenerator(pdfInput, pdfOutput)).traverse(doc, null);
  }

  /**
   * Instantiates a new pdf document generator.
   * 
   * @param is
   *          the input stream
   * @param os
   *          the output stream
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   * @throws DocumentException
   *           the document exception
   */
  public PdfDocumentGenerator(InputStream is, OutputStream os) throws IOException, DocumentException {
    // The reader and stamper are opened here, so each instance fills exactly one PDF.
    reader = new PdfReader(is);
    stamper = new PdfStamper(reader, os);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galranex.ecore.EVisitor#visitIn(org.eclipse.emf.ecore.EObject,
   * com.galranex.ecore.EVisitorContext)
   */
  public Element visitIn(Document doc, EVisitorContext<EObject> context) throws Exception {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galranex.ecore.EVisitor#visitOut(org.eclipse.emf.ecore.EObject,
   * com.galranex.ecore.EVisitorContext)
   */
  public Element visitOut(Document el, EVisitorContext<EObject> context) throws Exception {
    // close the stamper
    stamper.close();
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galranex.ecore.EVisitor#visitIn(org.eclipse.emf.ecore.EObject,
   * com.galranex.ecore.EVisitorContext)
   */
  public Element visitIn(Element el, EVisitorContext<EObject> context) throws Exception {
    String fieldName = null;
    ElementType type = (ElementType) el.getType();
    org.w3c.dom.Element appInfo = PdfSchemaGenerator.getPdfAppInfo(type);
    if (appInfo != null) {
      NodeList nodeList = appInfo.getChildNodes();
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node child = nodeList.item(i);
        // When several field children exist, the last one's name is used.
        if ("field".equals(child.getLocalName())) {
          fieldName = ((org.w3c.dom.Element) child).getAttribute("name");
        }
      }
      if (fieldName != null && fieldName.length() > 0) {
        // valid field name
        List<Value> values = ((SimpleElement) el).getValues();
        // Every value is written to the same field in turn, so with several values the last one
        // remains.
        for (Value value : values) {
          // Fields of any type other than text are skipped without error. This includes names the
          // form does not contain.
          switch (stamper.getAcroFields().getFieldType(fieldName)) {
          case AcroFields.FIELD_TYPE_TEXT:
            // only text fields are filled
            stamper.getAcroFields().setField(fieldName, value.getValue());
            continue;
          default:
            continue;
          }
        }
      }
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galranex.ecore.EVisitor#visitOut(org.eclipse.emf.ecore.EObject,
   * com.galranex.ecore.EVisitorContext)
   */
  public Element visitOut(Element el, EVisitorContext<EObject> context) throws Exception {
    return null;
  }

}
