package com.galranex.forms.ui.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
  * A SAX handler that maps between XML and an flattish JSON object.
 *
 */
public class XML2FlattishJsonContentHandler extends DefaultHandler {


	/**
	 * All values land as top-level keys of j named by qName, so nesting is flattened.
	 */
	private JSONObject j = new JSONObject();
	private JSONObject cur = j;
	private JSONObject oldCur;
	private String value;

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// Chunks are joined as they arrive; the whole value is trimmed once in endElement.
		this.value = this.value != null && this.value.length() > 0 ? this.value+new String(ch, start, length):new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		try {
			if (value != null)
				value = value.trim();
			if (value == null || value.length() == 0)
				return;
			// The first occurrence stores a String, the second turns it into an array, and later
			// ones append.
			Object o = j.opt(qName);
			if (o != null) {
				if (o instanceof JSONArray) {
					JSONArray jarr = (JSONArray)o;
					jarr.put(value);
				} else if (o instanceof String) {
					// One occurrence exists, so, make an array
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
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		this.oldCur = cur;
		this.cur = new JSONObject();
		// Drops any parent text before a child: in <a>x<b>y</b></a>, only b gets "y".
		this.value = null;
	}
	
	public JSONObject getJSON() {
		return this.j;
	}
}
