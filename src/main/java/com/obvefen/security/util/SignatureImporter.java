/*
 * Reads signature XML with a SAX parser and turns each Signature element into a signature
 * submission marked as a control signature. startElement opens a new submission and clears the
 * text buffer, and characters collects text. endElement copies the trimmed text into the current
 * submission according to the element name. parseSignatures creates one handler per call and
 * returns its list in document order, using a factory configured once when the class loads.
 */
package com.obvefen.security.util;

import com.galranex.forms.submission.instance.SignatureSubmission;
import com.galranex.forms.submission.instance.SubmissionFactory;
import com.galranex.forms.submission.instance.WhatIsBeingSigned;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SignatureImporter extends DefaultHandler {
    /**
     * Holds submissions in document order. The last one added is also held in current, which
     * endElement writes to.
     */
    private List<SignatureSubmission> ss = new ArrayList<SignatureSubmission>(1);
    private SignatureSubmission current;
    private String value;

    public SignatureImporter() {
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one text node across several calls, so chunks are joined as they arrive
        // and the whole text is trimmed when the element ends.
        value = (( (value != null) && (value.length()>0)) == true)
            ? value + new String(ch,start,length)
            : new String(ch,start,length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Text that is only whitespace trims to empty and is skipped, so indentation inside a
        // container element never overwrites a field.
        value = (value != null) ? value.trim() : null;
        if (value != null && value.length() != 0) {
            if ("SignDate".equals(qName)) {
                // SignDate holds milliseconds since the epoch. Text that is not a whole number
                // throws NumberFormatException out of the parse.
                current.setSignDate(new Date(Long.parseLong(value)));
            } else if ("SignerId".equals(qName)) {
                current.setSignerId(value);
            }
            else if ("SignerFullName".equals(qName)) {
                current.setSignerFullName(value);
            } else if ("SignedEntityName".equals(qName)) {
                current.setWhatIsBeingSignedName(value);
            } else if ("SignedEntityId".equals(qName)) {
                current.setWhatIsBeingSignedId(value);
            } else if ("SignatureValue".equals(qName)) {
                current.setSignature(value);
            }
            value=null;
        }
    }

    /**
     * Start element.
     */
    @Override
    public void startElement(String uri, String localName, String
        qName, Attributes attributes) throws SAXException {
        if ("Signature".equals(qName)) {
            current = SubmissionFactory.eINSTANCE.createSignatureSubmission();
            current.setWhatIsBeingSigned(WhatIsBeingSigned.CONTROL_LITERAL);
            ss.add(current);
        }
        // Clearing here drops text seen between elements, so each field receives only the text of
        // its own element.
        value = null;
    }

    public static List<SignatureSubmission> parseSignatures(InputStream signatureStream) throws ParserConfigurationException, SAXException, IOException {
        // A new parser and handler on every call keep one document's state out of the next.
        SAXParser saxParser = SAX_PARSER_FACTORY.newSAXParser();
        InputSource xmlSource = new InputSource(signatureStream);
        SignatureImporter si = new SignatureImporter();

        saxParser.parse(xmlSource, si);
        return si.ss;
    }

    // external entities and DTDs are never resolved
    private static SAXParserFactory createParserFactory() {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory;
    }

    private static void setFeature(SAXParserFactory factory, String feature, boolean enabled) {
        try {
            // Unsupported features are ignored so that the factory is still built. A parser
            // lacking a feature runs with its own default for it.
            factory.setFeature(feature, enabled);
        } catch (ParserConfigurationException | SAXException e) {
            // feature not supported by this parser
        }
    }

    /**
     * Built once when the class is initialised and shared by every parseSignatures call.
     */
    private static final javax.xml.parsers.SAXParserFactory SAX_PARSER_FACTORY = createParserFactory();
}
