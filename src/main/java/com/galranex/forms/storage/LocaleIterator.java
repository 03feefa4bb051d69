package com.galranex.forms.storage;

import java.util.Iterator;

/**
 * Iterates the locale names stored for a form or flow type. isUnicode tells whether the
 * language file last returned by next is stored as UTF-8 (true) or as a Latin-1 properties file
 * with unicode escapes (false).
 */
public interface LocaleIterator extends Iterator<String> {

	boolean hasNext();

	String next();

	boolean isUnicode();
}
