package com.obvefen.locale;

import java.io.Serializable;
import java.util.Locale;

/**
 * The locale chosen for a request (see {@link ObvefenLocaleResolver#getLocaleInfo}); it is kept
 * in the "localeInfo" request attribute so that later code in the request reuses it.
 */
public class LocaleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String localePrefString;
    private final Locale resolvedLocale;

    public LocaleInfo(String localePrefString, Locale resolvedLocale) {
        this.localePrefString = localePrefString;
        this.resolvedLocale = resolvedLocale;
    }

    /**
     * @return the locale code to use for translations (e.g. "fr", "pt-BR"), or null for the
     *         default strings.
     */
    public String getLocalePrefString() {
        return localePrefString;
    }

    /**
     * @return the Java locale for formatting: the chosen locale, else the browser's.
     */
    public Locale getResolvedLocale() {
        return resolvedLocale;
    }

    @Override
    public String toString() {
        return localePrefString + " (" + resolvedLocale + ")";
    }
}
