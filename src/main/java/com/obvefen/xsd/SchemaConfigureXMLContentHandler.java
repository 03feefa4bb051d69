/*
 * Parses a small XML configuration into a list of ServiceInfo entries with SAX. startElement
 * records the current element name and opens a new entry at each ServiceInfo, and characters
 * gathers the text. endElement copies that text into the open entry according to the element name
 * and keeps an entry at its closing tag only when its URI is non-empty. getXMLContentHandler runs
 * one parse per call on a fresh handler and parser and returns the handler so getServiceInfos can
 * be read.
 */
package com.obvefen.xsd;

import com.galranex.forms.document.type.HttpMethods;
import com.galranex.forms.storage.ServiceInfo;
import com.galranex.forms.storage.StorageFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SchemaConfigureXMLContentHandler extends DefaultHandler {
	/**
	 * Name of the most recently started element; endElement matches EN, DU, RM and WM against this
	 * rather than its own qName.
	 */
	private String name;
	private String value;
	private List<ServiceInfo> serviceInfos = new ArrayList<ServiceInfo>(1);
	/**
	 * Entry being filled, created only at a ServiceInfo start tag, so the field elements must
	 * appear inside a ServiceInfo.
	 */
	private ServiceInfo current  = null;

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one text node over several calls, so each chunk is trimmed and appended.
		// startElement resets value, so it holds only text seen since the last start tag.
		value = (value != null && value.length() > 0)? value + new String(ch, start, length).trim() :
			new String (ch, start, length).trim();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("ServiceInfo".equals(qName)) {
			// Entries without a URI are dropped; for example, a ServiceInfo with only EN and RM
			// children is never added.
			if (current.getUri() != null && current.getUri().length() > 0)
				serviceInfos.add(current);
		} else if ("EN".equals(name))
			current.setGlobalElementName(value);
		else if ("DU".equals(name)) 
			current.setUri(value);
		else if ("RM".equals(name)) {
			// Read and write methods are converted from their text through HttpMethods.get.
			current.setReadMethod(HttpMethods.get(value));
		} else if ("WM".equals(name)) {
			current.setWriteMethod(HttpMethods.get(value));
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		value = null;
		name = localName;
		if ("".equals(name))
			name = qName;
		if ("ServiceInfo".equals(name))
			current = StorageFactory.eINSTANCE.createServiceInfo();
	}

	public List<ServiceInfo> getServiceInfos() {
		return serviceInfos;
	}

  /**
   * Created once when the class loads and shared by all calls; each parse still creates its own
   * SAXParser from it.
   */
  private static final SAXParserFactory SAX_PARSER_FACTORY = createParserFactory();

	// external entities and DTDs are not resolved
	private static SAXParserFactory createParserFactory() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// All three features sit in one try, so if one is rejected, the features after it are
			// not set either.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser, keep its defaults
		} catch (SAXException e) {
			// feature not supported by this parser, keep its defaults
		}
		return factory;
	}

	public static SchemaConfigureXMLContentHandler getXMLContentHandler (InputStream is) throws ServletException {
		try {
			SchemaConfigureXMLContentHandler h = new SchemaConfigureXMLContentHandler();

			SAXParser saxParser = SAX_PARSER_FACTORY.newSAXParser();

			InputSource xmlSource = new InputSource(is);
			// The handler collects its results while parsing, and the caller reads them afterwards
			// through getServiceInfos.
			saxParser.parse(xmlSource, h);
			return h;
		} catch (ParserConfigurationException e) {
			throw new ServletException(e);
		} catch (SAXException e) {
			throw new ServletException(e);
		} catch (IOException e) {
			throw new ServletException(e);			
		}
	}
}
