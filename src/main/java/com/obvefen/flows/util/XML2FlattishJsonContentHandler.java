/*
 * Flattens a SAX-parsed XML document into one JSON object keyed by element qualified name,
 * ignoring nesting and attributes. Each element's trimmed text becomes its value, and elements
 * with blank text are skipped. A repeated name becomes an array: for <a>x</a><a>y</a> the result
 * is ["x","y"]. Call getJSON after parsing ends.
 */
package com.obvefen.flows.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XML2FlattishJsonContentHandler extends DefaultHandler {
	
	private JSONObject j = new JSONObject();
	
	private String value;
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Chunks are joined as they arrive; the whole value is trimmed once in endElement.
		value = value != null && value.length() > 0 ? value+(new String(ch, start, length)) :new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		if (value != null) value = value.trim();
		if (value == null || value.length() == 0) return;
		try {
			Object o = j.opt(qName);
			if (o != null) {
				if (o instanceof JSONArray) {
					JSONArray jarr = (JSONArray)o;	
					jarr.put(value);
				} else if (o instanceof String) {
					JSONArray jarr = new JSONArray();
					jarr.put(o);	
					jarr.put(value);			
					j.put(qName, jarr);
				}
			} else {
				j.put(qName, value);
			}
		} catch (JSONException e) {
			throw new SAXException(e);
		}
		value = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {		
		// Clearing here drops any text that comes before a child element, so <p>hi<b>x</b></p>
		// yields only b.
		value = null;      
	}

	public JSONObject getJSON () {
		return j;
	}

}
