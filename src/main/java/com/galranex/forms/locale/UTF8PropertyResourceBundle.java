package com.galranex.forms.locale;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The strings of one language file: a .properties file read as characters (UTF-8), or the
 * properties of a file with unicode escapes. Keys are the texts of a form or flow type (see
 * {@link LocaleResolver#getKeyString(String)}); an empty value means not translated yet.
 */
public class UTF8PropertyResourceBundle extends ResourceBundle {

	private final Map<String, String> strings = new LinkedHashMap<String, String>();

	/**
	 * Reads a language file in .properties syntax (escaped keys, comments, continuation lines).
	 */
	public UTF8PropertyResourceBundle(Reader reader) throws IOException {
		Properties p = new Properties();
		p.load(reader);
		putAll(p);
	}

	public UTF8PropertyResourceBundle(Properties properties) {
		putAll(properties);
	}

	private void putAll(Properties p) {
		for (String key : p.stringPropertyNames()) {
			strings.put(key, p.getProperty(key));
		}
	}

	/**
	 * @return the value of the key, or null when the file does not have the key
	 */
	public String optString(String key) {
		if (key == null)
			return null;
		return strings.get(key);
	}

	/**
	 * @return all keys and values of the file (not a copy)
	 */
	public Map<String, String> getStrings() {
		return strings;
	}

	@Override
	protected Object handleGetObject(String key) {
		return strings.get(key);
	}

	@Override
	protected Set<String> handleKeySet() {
		return strings.keySet();
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.enumeration(strings.keySet());
	}
}
