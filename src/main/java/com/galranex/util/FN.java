package com.galranex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Small functions over strings and lists, mostly for composite ids such as
 * "formTypeId!appId!userId".
 */
public class FN {

	/**
	 * Joins the strings with the separator; a null item adds "null".
	 */
	public static String join(String[] items, String separator) {
		return join(items, 0, separator);
	}

	/**
	 * Joins the strings from index start on.
	 */
	public static String join(String[] items, int start, String separator) {
		if (items == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < items.length; i++) {
			if (i > start)
				sb.append(separator);
			sb.append(items[i]);
		}
		return sb.toString();
	}

	public static String join(List<String> items, String separator) {
		if (items == null)
			return null;
		return join(items.toArray(new String[items.size()]), separator);
	}

	/**
	 * @return a new array with first followed by the items of rest (none for a null rest)
	 */
	public static String[] join(String first, String[] rest) {
		int n = rest != null ? rest.length : 0;
		String[] result = new String[n + 1];
		result[0] = first;
		if (n > 0)
			System.arraycopy(rest, 0, result, 1, n);
		return result;
	}

	/**
	 * The part before the first separator, or the whole string when there is none; "a!b!c" gives
	 * "a".
	 */
	public static String first(String s, String separator) {
		if (s == null)
			return null;
		int i = s.indexOf(separator);
		return i < 0 ? s : s.substring(0, i);
	}

	/**
	 * The part after the first separator, or null when there is none; "a!b!c" gives "b!c".
	 */
	public static String rest(String s, String separator) {
		if (s == null)
			return null;
		int i = s.indexOf(separator);
		return i < 0 ? null : s.substring(i + separator.length());
	}

	/**
	 * Flattens visitor results: nested collections are replaced by their items, recursively,
	 * and nulls are dropped. A null list gives an empty one.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> consolidate(Collection<?> items) {
		List<T> result = new ArrayList<T>();
		if (items != null) {
			for (Object o : items) {
				if (o instanceof Collection)
					result.addAll((List<T>) consolidate((Collection<?>) o));
				else if (o != null)
					result.add((T) o);
			}
		}
		return result;
	}
}
