package com.galranex.forms.storage.util;

/**
 * Path helpers for the persister store. Paths use "/" as separator; a path ending with it names
 * a folder.
 */
public class PersisterUtil {

	public static final String PATH_SEPARATOR = "/";

	/**
	 * The last segment of a path, without a trailing separator: "a/b/" and "a/b" both give "b".
	 */
	public static String name(String path) {
		if (path == null) {
			return null;
		}
		String p = path;
		if (p.endsWith(PATH_SEPARATOR)) {
			p = p.substring(0, p.length() - 1);
		}
		int i = p.lastIndexOf(PATH_SEPARATOR);
		return i < 0 ? p : p.substring(i + 1);
	}

	/**
	 * The last segment of a path, keeping a trailing separator when the path names a folder.
	 */
	public static String getLastNameInPath(String path) {
		if (path == null) {
			return null;
		}
		String name = name(path);
		return path.endsWith(PATH_SEPARATOR) ? name + PATH_SEPARATOR : name;
	}

	/**
	 * The folder holding path, ending with the separator, or "" at the root.
	 */
	public static String parent(String path) {
		String p = path.endsWith(PATH_SEPARATOR) ? path.substring(0, path.length() - 1) : path;
		int i = p.lastIndexOf(PATH_SEPARATOR);
		return i < 0 ? "" : p.substring(0, i + 1);
	}

	/**
	 * Joins segments with single separators; null or empty segments are skipped. A trailing
	 * separator on the last segment is kept.
	 */
	public static String path(String... segments) {
		StringBuilder sb = new StringBuilder();
		for (String s : segments) {
			if (s == null || s.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				boolean endsSep = sb.charAt(sb.length() - 1) == '/';
				boolean startsSep = s.startsWith(PATH_SEPARATOR);
				if (endsSep && startsSep) {
					s = s.substring(1);
				} else if (!endsSep && !startsSep) {
					sb.append(PATH_SEPARATOR);
				}
			}
			sb.append(s);
		}
		return sb.toString();
	}
}
