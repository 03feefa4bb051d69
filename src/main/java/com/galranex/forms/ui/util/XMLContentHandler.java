/*
 * Collects element text into a map keyed by local name, or qualified name when the local name is
 * empty. For names registered through setHasComment before parsing, a non-empty "comment"
 * attribute replaces the text. Repeated names merge into a comma-separated list of distinct
 * values.
 */
package com.galranex.forms.ui.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects element values (or their comment attributes) into a parameter map.
 */
public class XMLContentHandler extends DefaultHandler {
	
	private Map<String, String> params = new HashMap<String, String>(4);
	private String name;
	private String value;
	private String commentValue;
	private List<String> hasComment;

	public void setHasComment(String name) {
		if (hasComment == null)
			hasComment = new ArrayList<String>(1);
		if (!hasComment.contains(name))
			hasComment.add(name);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Once a comment attribute was taken, the element's text is ignored.
		if (commentValue != null && commentValue.length() > 0)
			return;
		value = value != null && value.length() > 0 ? value+new String(ch, start, length):new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (value == null && commentValue == null)
			return;
		String s = this.params.get(name);
		if (s == null) {
			// The first value is stored even when it trims to an empty string.
			params.put(name, commentValue != null && commentValue.length() > 0 ? commentValue.trim():value.trim());
		} else {
			// Append further distinct values as a comma separated list
			String v = commentValue != null ? commentValue.trim():value.trim();
			if (v != null && v.length() > 0) {
				// Splitting on commas checks for duplicates, e.g. existing "x,y" plus "y" stays
				// unchanged, plus "z" becomes "x,y,z".
				String[] ss = s.split(",");
				boolean containsThisParam = false;
				for (String p : ss) {
					if (p.equals(v))
						containsThisParam = true;
				}
				if (!containsThisParam) {
					s = s + "," + v;
					this.params.put(name, s);
				}
			}
		}
		// Clearing here means a parent's endElement records nothing unless text follows its last
		// child.
		commentValue = null;
		value = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		commentValue = null;
		value = null;
		name = localName;
		if ("".equals(name)) name = qName;
		// Only the first "comment" attribute counts; an empty one leaves the element's text in
		// use.
		if (hasComment != null && hasComment.contains(name)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if ("comment".equals(attributes.getQName(i))) {
					this.commentValue = attributes.getValue(i);
					if (commentValue.length() == 0)
						commentValue = null;
					return;
				}
			}
		}
	}

	public Map<String, String> getParams() {
		return params;
	}    
}
