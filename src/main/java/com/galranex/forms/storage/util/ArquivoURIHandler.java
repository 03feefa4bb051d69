/*
 * Maps each store path to a file below the root folder and carries out the persister URI handler
 * operations on it. Every operation goes through file(), which strips leading separators and
 * refuses paths whose canonical form leaves the root. Listings give root-relative paths with '/'
 * separators, and folders end in the separator. Removing a file also prunes the parent folders it
 * empties, up to the root.
 */
package com.galranex.forms.storage.util;

import com.galranex.forms.storage.PathFilter;
import com.galranex.forms.storage.PersisterURIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * URI handler over a folder of the file system: a store path is a file below the root folder
 * (used in development on the shipped data folder, and by ArquivoPersister on a temporary one).
 */
public class ArquivoURIHandler extends PersisterURIHandlerImpl {

	private final String scheme;
	private final File root;

	public ArquivoURIHandler(PersisterURIHandler parent, String scheme, String rootFolder) {
		super(parent);
		this.scheme = scheme;
		this.root = new File(rootFolder);
	}

	public String getScheme() {
		return scheme;
	}

	public File getRoot() {
		return root;
	}

	/**
	 * The file of a store path; paths leaving the root folder are refused.
	 */
	protected File file(String path) throws IOException {
		// Leading separators are dropped so the path is taken relative to root.
		while (path.startsWith(PersisterUtil.PATH_SEPARATOR)) {
			path = path.substring(1);
		}
		File f = new File(root, path);
		// Canonical paths resolve "..", so "a/../../x" is refused. Path.startsWith compares whole
		// name elements, so a root of /data does not admit /data2.
		if (!f.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath())) {
			throw new IOException("Path outside of the store: " + path);
		}
		return f;
	}

	private String relative(File f) throws IOException {
		// Example: root /store and file /store/t1/u.xml give "/t1/u.xml", then "t1/u.xml" once the
		// leading separator is stripped.
		String r = f.getCanonicalPath().substring(root.getCanonicalPath().length()).replace(File.separatorChar, '/');
		while (r.startsWith(PersisterUtil.PATH_SEPARATOR)) {
			r = r.substring(1);
		}
		return f.isDirectory() ? r + PersisterUtil.PATH_SEPARATOR : r;
	}

	public InputStream doGetInputStream(String path, Map<String, Object> response) throws IOException {
		File f = file(path);
		// A missing path or a folder gives null rather than an exception.
		if (!f.isFile()) {
			return null;
		}
		if (response != null) {
			response.put(TIME_STAMP, f.lastModified());
		}
		return new FileInputStream(f);
	}

	public Iterator<String> doGetChildren(String path, PathFilter filter) throws IOException {
		List<String> result = new ArrayList<String>();
		// listFiles returns null for a missing or unreadable folder, which yields an empty
		// iterator.
		File[] files = file(path).listFiles();
		if (files != null) {
			// Sorting gives a stable, path-ordered listing.
			Arrays.sort(files);
			for (File f : files) {
				if ((filter == PathFilter.FILES_ONLY && f.isDirectory()) || (filter == PathFilter.FOLDERS_ONLY && !f.isDirectory())) {
					continue;
				}
				result.add(relative(f));
			}
		}
		return result.iterator();
	}

	/**
	 * Removes the file and the folders it leaves empty.
	 */
	public boolean doRemoveResource(String path) throws IOException {
		File f = file(path);
		if (!f.isFile() || !f.delete()) {
			return false;
		}
		File dir = f.getParentFile();
		// Pruning stops at the root, at the first folder that is not empty, or when a delete
		// fails.
		while (dir != null && !dir.equals(root) && dir.isDirectory() && dir.list().length == 0 && dir.delete()) {
			dir = dir.getParentFile();
		}
		return true;
	}

	public boolean doInsertResource(String path, InputStream is) throws IOException {
		// An existing file or folder makes insert return false and leaves it untouched.
		if (file(path).exists()) {
			return false;
		}
		return doSaveResource(path, is);
	}

	public boolean doSaveResource(String path, InputStream is) throws IOException {
		File f = file(path);
		File dir = f.getParentFile();
		// Missing parent folders are created first; if that fails, an exception is thrown instead
		// of a failed write.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Could not create folder " + dir);
		}
		OutputStream os = new FileOutputStream(f);
		try {
			byte[] buf = new byte[8192];
			int n;
			// Copies until end of stream; the input stream is not closed here.
			while ((n = is.read(buf)) > 0) {
				os.write(buf, 0, n);
			}
		} finally {
			os.close();
		}
		return true;
	}

	public boolean doHasResource(String path) throws IOException {
		return file(path).isFile();
	}

	public long doGetUpdated(String path) throws IOException {
		File f = file(path);
		return f.isFile() ? f.lastModified() : -1;
	}

	/**
	 * Deletes the whole root folder.
	 */
	public void deleteAll() {
		delete(root);
	}

	/**
	 * Children are deleted first because File.delete fails on a folder that is not empty; failed
	 * deletes are ignored.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
