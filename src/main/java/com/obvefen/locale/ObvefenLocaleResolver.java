package com.obvefen.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates the application's own (English) strings. The translations are UTF-8 properties
 * files on the class path, com/obvefen/locale/strings_&lt;code&gt;.properties, keyed by the English
 * text; com/obvefen/locale/strings.properties is the "default" bundle (an empty one when the file
 * is missing, so that every string stays English). Locale codes are IETF tags as used in the
 * locale parameter ("fr", "pt-BR", also "pt_BR"); locale.mappings (see Locales.load) maps codes
 * to the supported ones, e.g. "en-US=en".
 */
public class ObvefenLocaleResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObvefenLocaleResolver.class);

    public static final String DEFAULT = "default";

    static final String BUNDLE_PATH = "com/obvefen/locale/strings";

    /** Pattern of the dates given to {@link #formatDate}. */
    public static final String INPUT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static volatile Properties localeMappings = new Properties();

    /** Bundles by code; EMPTY marks a code without bundle. */
    private static final Map<String, ResourceBundle> BUNDLES = new ConcurrentHashMap<String, ResourceBundle>();

    private static final ResourceBundle EMPTY = new ResourceBundle() {
        @Override
        protected Object handleGetObject(String key) {
            return null;
        }

        @Override
        public Enumeration<String> getKeys() {
            return Collections.emptyEnumeration();
        }
    };

    public static void setLocaleMappings(Properties mappings) {
        localeMappings = mappings != null ? mappings : new Properties();
        clearCache();
    }

    public static void clearCache() {
        BUNDLES.clear();
    }

    /** "pt_BR" and "pt-br" become "pt-BR"; then locale.mappings applies. */
    static String normalize(String code) {
        if (code == null) {
            return null;
        }
        String c = code.trim();
        if (c.isEmpty()) {
            return null;
        }
        if (DEFAULT.equals(c)) {
            return DEFAULT;
        }
        String tag = Locale.forLanguageTag(c.replace('_', '-')).toLanguageTag();
        if ("und".equals(tag)) {
            tag = c;
        }
        String mapped = localeMappings.getProperty(tag);
        if (mapped == null) {
            mapped = localeMappings.getProperty(c);
        }
        return mapped != null ? mapped.trim() : tag;
    }

    /**
     * @return the bundle of a locale code ("default" for the default strings), or null when there
     *         is no bundle for it.
     */
    public static ResourceBundle getResourceBundle(String locale) {
        String code = normalize(locale);
        if (code == null) {
            code = DEFAULT;
        }
        ResourceBundle b = BUNDLES.get(code);
        if (b == null) {
            b = load(code);
            BUNDLES.put(code, b);
        }
        return b == EMPTY ? (DEFAULT.equals(code) ? EMPTY : null) : b;
    }

    private static ResourceBundle load(String code) {
        String name = DEFAULT.equals(code) ? BUNDLE_PATH + ".properties"
                : BUNDLE_PATH + "_" + code.replace('-', '_') + ".properties";
        ClassLoader cl = ObvefenLocaleResolver.class.getClassLoader();
        try (InputStream is = cl.getResourceAsStream(name)) {
            if (is == null) {
                return EMPTY;
            }
            return new PropertyResourceBundle(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOGGER.warn("Could not read the strings of locale " + code, e);
            return EMPTY;
        }
    }

    /**
     * @return the translation of key for the locale; the key itself when the locale or the key
     *         has no translation (the key is the English text). A null key gives null.
     */
    public static String translate(String locale, String key) {
        if (key == null) {
            return null;
        }
        ResourceBundle b = locale != null ? getResourceBundle(locale) : null;
        if (b == null) {
            // a regional locale ("fr-CA") falls back to its language ("fr")
            String code = normalize(locale);
            if (code != null && code.indexOf('-') > 0) {
                b = getResourceBundle(code.substring(0, code.indexOf('-')));
            }
        }
        String s = lookup(b, key);
        if (s == null) {
            s = lookup(getResourceBundle(DEFAULT), key);
        }
        return s != null ? s : key;
    }

    private static String lookup(ResourceBundle b, String key) {
        if (b == null || !b.containsKey(key)) {
            return null;
        }
        try {
            String s = b.getString(key);
            return s.isEmpty() ? null : s;
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * The locale code to use: the locale parameter when given, else the browser's locale (the
     * full tag when it has strings, else its language). Codes are normalized and mapped.
     *
     * @return the code, or null when neither is known.
     */
    public static String getLocalePrefString(String localeParam, Locale browserLocale) {
        String code = normalize(localeParam);
        if (code != null) {
            return code;
        }
        if (browserLocale == null || browserLocale.getLanguage().isEmpty()) {
            return null;
        }
        String tag = normalize(browserLocale.toLanguageTag());
        if (getResourceBundle(tag) != null || tag.indexOf('-') < 0) {
            return tag;
        }
        return normalize(browserLocale.getLanguage());
    }

    public static LocaleInfo getLocaleInfo(Locale browserLocale, String localeParam) {
        String code = getLocalePrefString(localeParam, browserLocale);
        Locale resolved = browserLocale;
        if (code != null && !DEFAULT.equals(code)) {
            Locale l = Locale.forLanguageTag(code);
            if (!l.getLanguage().isEmpty()) {
                resolved = l;
            }
        }
        return new LocaleInfo(code, resolved);
    }

    /**
     * Formats a server date for a user.
     *
     * @param date
     *            in {@link #INPUT_DATE_PATTERN}, server time zone.
     * @param tz
     *            the user's time zone: an id ("Europe/Paris") or the browser's
     *            Date.getTimezoneOffset() in minutes ("-60" for UTC+1); null or unknown keeps the
     *            server's.
     * @return the date and time in the locale's medium/short style, or date unchanged when it
     *         cannot be parsed.
     */
    public static String formatDate(String locale, String date, String tz) {
        if (date == null) {
            return null;
        }
        Date d;
        try {
            d = new SimpleDateFormat(INPUT_DATE_PATTERN).parse(date);
        } catch (ParseException e) {
            return date;
        }
        Locale l = Locale.getDefault();
        String code = normalize(locale);
        if (code != null && !DEFAULT.equals(code)) {
            Locale p = Locale.forLanguageTag(code);
            if (!p.getLanguage().isEmpty()) {
                l = p;
            }
        }
        DateFormat out = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, l);
        TimeZone zone = toTimeZone(tz);
        if (zone != null) {
            out.setTimeZone(zone);
        }
        return out.format(d);
    }

    static TimeZone toTimeZone(String tz) {
        if (tz == null || tz.trim().isEmpty()) {
            return null;
        }
        String t = tz.trim();
        try {
            int minutesBehindUtc = Integer.parseInt(t);
            int offset = -minutesBehindUtc;
            String id = String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
            return TimeZone.getTimeZone(id);
        } catch (NumberFormatException e) {
            TimeZone zone = TimeZone.getTimeZone(t);
            // getTimeZone answers GMT for unknown ids
            return "GMT".equals(zone.getID()) && !"GMT".equals(t) ? null : zone;
        }
    }
}
