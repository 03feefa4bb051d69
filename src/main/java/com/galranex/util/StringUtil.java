package com.galranex.util;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * Null and the empty string count as the same value.
	 */
	public static boolean areStringsDifferent(String a, String b) {
		if (a == null || a.length() == 0)
			return !(b == null || b.length() == 0);
		return !a.equals(b);
	}

	/**
	 * Joins the values' strings with the separator; a null value adds an empty string. A null
	 * array gives "".
	 */
	public static String arrayToString(Object[] values, String separator) {
		if (values == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0 && separator != null)
				sb.append(separator);
			if (values[i] != null)
				sb.append(values[i]);
		}
		return sb.toString();
	}

	/**
	 * Escapes a key of a .properties file: backslash, whitespace, '=', ':', '#' and '!' get a
	 * backslash, e.g. "First name" becomes "First\ name".
	 */
	public static String escapePropertyKey(String key) {
		if (key == null)
			return null;
		StringBuilder sb = new StringBuilder(key.length() + 8);
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case ' ':
				sb.append("\\ ");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '=':
			case ':':
			case '#':
			case '!':
				sb.append('\\').append(c);
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes every character outside printable ASCII as a \\uXXXX escape, as a .properties
	 * file read as ISO-8859-1 expects.
	 */
	public static String toUnicodeEscape(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c > 0x7e) {
				sb.append("\\u");
				String hex = Integer.toHexString(c).toUpperCase();
				for (int j = hex.length(); j < 4; j++)
					sb.append('0');
				sb.append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * "expense report form" gives "ExpenseReportForm".
	 */
	public static String spacesToCamelCase(String s) {
		return spacesToCamelCase(s, true);
	}

	/**
	 * Removes whitespace and capitalizes the letter that follows it.
	 *
	 * @param capitalizeFirst whether the first character is capitalized too; when false it is
	 *            kept as it is
	 */
	public static String spacesToCamelCase(String s, boolean capitalizeFirst) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		boolean upper = capitalizeFirst;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				upper = sb.length() > 0 || capitalizeFirst;
				continue;
			}
			sb.append(upper ? Character.toUpperCase(c) : c);
			upper = false;
		}
		return sb.toString();
	}

	/**
	 * "label-width" with '-' gives "LabelWidth": the separators are dropped and the first
	 * character and each one after a separator are capitalized.
	 */
	public static String toCamelCase(String s, char separator) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		boolean upper = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == separator) {
				upper = true;
				continue;
			}
			sb.append(upper ? Character.toUpperCase(c) : c);
			upper = false;
		}
		return sb.toString();
	}

	/**
	 * Removes all whitespace.
	 */
	public static String stripSpaces(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isWhitespace(c))
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Shortens a display string longer than limit characters to its first limit characters
	 * followed by "...". Null stays null.
	 */
	public static String trim(String s, int limit) {
		if (s == null || s.length() <= limit)
			return s;
		return s.substring(0, limit) + "...";
	}
}
