package com.galranex.forms.util;

import java.io.File;

import com.galranex.util.FileUtil;

/**
 * The server's temp folder, where generated files (forms, static resources, styles, fonts, the
 * XML catalog) are cached under paths relative to it.
 */
public class CacheUtil {

	/** Folder (under the temp folder) of the cached generated forms. */
	public static final String FORMS_CACHE_PATH_PREFIX = "/forms";

	/** Folder (under the temp folder) of the cached static resources. */
	public static final String STATIC_CACHE_PATH_PREFIX = "/static";

	private static File tempFolder = new File(System.getProperty("java.io.tmpdir"), "obvefen");

	private CacheUtil() {
	}

	public static synchronized File getTempFolder() {
		return tempFolder;
	}

	public static synchronized void setTempFolder(File folder) {
		tempFolder = folder;
	}

	/**
	 * @param path a path relative to the temp folder ("/" separated, a leading "/" or not)
	 * @return the file at the path in the temp folder; "/" gives the folder itself
	 */
	public static File getTempFile(String path) {
		File folder = getTempFolder();
		if (path == null) {
			return folder;
		}
		String p = path.replace('\\', '/');
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		if (p.length() == 0) {
			return folder;
		}
		File f = new File(folder, p.replace('/', File.separatorChar));
		// a path may not lead out of the temp folder
		try {
			if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
				throw new IllegalArgumentException("Path outside the temp folder: " + path);
			}
		} catch (java.io.IOException e) {
			throw new IllegalArgumentException("Bad temp path: " + path, e);
		}
		return f;
	}

	/**
	 * Deletes the cached files under the folder (an absolute path within the temp folder); the
	 * folder itself is kept.
	 */
	public static void clearCache(String path) {
		if (path == null) {
			return;
		}
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				FileUtil.deleteDirectory(f);
			} else {
				f.delete();
			}
		}
	}
}
