package com.galranex.forms.locale;

import com.galranex.forms.core.Type;
import com.galranex.forms.storage.LocaleIterator;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.util.Constants;
import com.galranex.util.EObjectUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The language files of a form or flow type, stored with the type in its application. A file
 * is read on first use and kept in a cache shared by all copies of the type (keyed by tenant,
 * owner, application and type id) until the type's languages change.
 * <p>
 * A file whose stored name ends with ".unicode" is a .properties file with unicode escapes;
 * the others are UTF-8.
 */
abstract class TypeLocaleResolver extends AdapterImpl {

	private static final Logger LOGGER = LoggerFactory.getLogger(TypeLocaleResolver.class);

	static final String UNICODE_SUFFIX = ".unicode";

	/** Stands for a language the type has no file for. */
	private static final UTF8PropertyResourceBundle NONE = new UTF8PropertyResourceBundle(new Properties());

	private static final ConcurrentHashMap<String, Map<String, UTF8PropertyResourceBundle>> CACHE =
			new ConcurrentHashMap<String, Map<String, UTF8PropertyResourceBundle>>();

	protected final Type type;

	protected TypeLocaleResolver(Type type) {
		this.type = type;
	}

	/** The locale names stored for the type (language codes, some with ".unicode"). */
	protected abstract LocaleIterator getLocaleNames(User owner, Application application) throws IOException;

	/** Writes the stored language file of the given name. */
	protected abstract void download(Application application, String name, ByteArrayOutputStream out) throws IOException;

	/**
	 * The strings of the language: the file of exactly that locale ("de_CH"), else the file of its
	 * language ("de").
	 *
	 * @return the strings, or null when the locale is null or empty or the type has no file for
	 *         it
	 */
	public UTF8PropertyResourceBundle getResourceBundle(String locale) {
		if (locale == null || locale.length() == 0)
			return null;
		UTF8PropertyResourceBundle b = getBundle(locale);
		if (b == null) {
			int i = indexOfSeparator(locale);
			if (i > 0)
				b = getBundle(locale.substring(0, i));
		}
		return b;
	}

	/**
	 * The translation of a text into the language, or the text itself when there is none.
	 */
	public String getString(String text, String locale) {
		return LocaleResolver.translate(getResourceBundle(locale), text);
	}

	private static int indexOfSeparator(String locale) {
		int i = locale.indexOf('_');
		int j = locale.indexOf('-');
		return i < 0 ? j : (j < 0 ? i : Math.min(i, j));
	}

	private UTF8PropertyResourceBundle getBundle(String locale) {
		Application application = EObjectUtil.getAscendent(type, Application.class);
		if (application == null)
			return null;
		String key = cacheKey(application.getOwner(), application, type);
		Map<String, UTF8PropertyResourceBundle> bundles = CACHE.get(key);
		if (bundles == null) {
			bundles = new ConcurrentHashMap<String, UTF8PropertyResourceBundle>();
			Map<String, UTF8PropertyResourceBundle> old = CACHE.putIfAbsent(key, bundles);
			if (old != null)
				bundles = old;
		}
		UTF8PropertyResourceBundle b = bundles.get(locale);
		if (b == null) {
			try {
				b = load(application, locale);
			} catch (IOException e) {
				// not cached: the next request tries again
				LOGGER.warn("Could not read language " + locale + " of " + type.getId(), e);
				return null;
			}
			bundles.put(locale, b == null ? NONE : b);
		}
		return b == NONE ? null : b;
	}

	private UTF8PropertyResourceBundle load(Application application, String locale) throws IOException {
		LocaleIterator names = getLocaleNames(application.getOwner(), application);
		while (names != null && names.hasNext()) {
			String name = names.next();
			boolean unicode = name.endsWith(UNICODE_SUFFIX);
			String code = unicode ? name.substring(0, name.length() - UNICODE_SUFFIX.length()) : name;
			if (!locale.equals(code))
				continue;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			download(application, name, out);
			ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
			if (unicode) {
				Properties p = new Properties();
				p.load(in);
				return new UTF8PropertyResourceBundle(p);
			}
			return FormTypeLocaleResolver.readUtf8LanguageFile(new InputStreamReader(in, Constants.UTF8_CHARSET));
		}
		return null;
	}

	static String cacheKey(User owner, Application application, Type type) {
		String tenantId = owner == null || owner.getTenant() == null ? null : owner.getTenant().getId();
		String ownerId = owner == null ? null : owner.getId();
		return tenantId + '/' + ownerId + '/' + (application == null ? null : application.getId()) + '/'
				+ type.eClass().getName() + '/' + type.getId();
	}

	/** Drops every cached language of the type. */
	static void clear(User owner, Application application, Type type) {
		if (type != null)
			CACHE.remove(cacheKey(owner, application, type));
	}

	/** Drops one cached language of the type (the name with or without ".unicode"). */
	static void remove(Application application, Type type, String locale) {
		if (type == null || application == null || locale == null)
			return;
		Map<String, UTF8PropertyResourceBundle> bundles = CACHE.get(cacheKey(application.getOwner(), application, type));
		if (bundles != null) {
			bundles.remove(locale.endsWith(UNICODE_SUFFIX) ? locale.substring(0, locale.length() - UNICODE_SUFFIX.length()) : locale);
		}
	}

	@Override
	public boolean isAdapterForType(Object t) {
		return t == getClass();
	}
}
