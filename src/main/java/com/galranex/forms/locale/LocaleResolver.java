package com.galranex.forms.locale;

import java.util.Locale;

import org.eclipse.emf.common.notify.impl.AdapterImpl;

/**
 * The language of a form or flow instance and the translation of its texts. The language
 * (getLocale, e.g. "de" or "de_CH") is the user's choice, set from the request; when it is not
 * set the browser's locale is used. Texts are looked up in the language file of the instance's
 * type; a text without a translation (missing or empty value) is returned as it is.
 */
public abstract class LocaleResolver extends AdapterImpl {

	private String locale;

	private Locale browserLocale;

	/**
	 * The key under which a text is stored in a language file: the text with its white space
	 * runs (line breaks of labels and rich text included) made single spaces, trimmed.
	 */
	public static String getKeyString(String text) {
		if (text == null)
			return null;
		return text.replaceAll("\\s+", " ").trim();
	}

	/**
	 * The translation of the text in the bundle: the value of the text as it is (fixed strings
	 * such as "Max file size (bytes): " are stored that way), else of its key string. A missing
	 * or empty value gives the text itself.
	 */
	static String translate(UTF8PropertyResourceBundle bundle, String text) {
		if (bundle == null || text == null)
			return text;
		String s = bundle.optString(text);
		if (s == null || s.length() == 0)
			s = bundle.optString(getKeyString(text));
		return s == null || s.length() == 0 ? text : s;
	}

	/** The language file of the instance's type for the locale, or null. */
	protected abstract UTF8PropertyResourceBundle getResourceBundle(String locale);

	/**
	 * @return the translation of the text into the instance's language, or the text
	 */
	public String getString(String text) {
		if (text == null)
			return null;
		String l = getEffectiveLocale();
		return l == null ? text : translate(getResourceBundle(l), text);
	}

	private String getEffectiveLocale() {
		String l = getLocale();
		if (l != null && l.length() > 0)
			return l;
		Locale b = getBrowserLocale();
		return b == null || b.toString().length() == 0 ? null : b.toString();
	}

	/**
	 * @return the chosen language, or null to follow the browser
	 */
	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public Locale getBrowserLocale() {
		return browserLocale;
	}

	public void setBrowserLocale(Locale browserLocale) {
		this.browserLocale = browserLocale;
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == getClass();
	}
}
