/*
 * Serves read-only persister resources from the web application's own content. Each requested path
 * is mapped under the /WEB-INF/data folder and resolved through the ServletContext that Spring
 * autowires, so that injection must happen before any lookup. Reads, existence checks, timestamps
 * and child listings all go through getResource or getResourcePaths, which prefix the root folder.
 * Listings then strip that root back off, so callers only ever see paths relative to it. Every
 * write, insert, save and removal only logs at debug level and then returns false or discards the
 * bytes, and copying between folders throws.
 */
package com.galranex.forms.storage;

import com.galranex.forms.storage.util.PersisterURIHandlerImpl;
import com.galranex.forms.storage.util.PersisterUtil;
import com.galranex.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ServletContextURIHandler extends PersisterURIHandlerImpl {

	public final static String SCHEME = "obvefen";
	
	/**
	 * Removes every occurrence of root from path, not just a leading one; for root "/WEB-INF/data"
	 * and path "/WEB-INF/data/forms/a.xml" the result is "/forms/a.xml".
	 */
	protected static String subpath(String root, String path) {
		// strip out context
		path = path.replace(root, "");
		return path;
	}
	
	private final Logger logger = LoggerFactory.getLogger("com.obvefen.forms.storage.jdbc.ServletContextURIHandler");
	private String rootFolder;
	private String scheme;
	
	@Autowired
	private ServletContext context;
	
	public ServletContextURIHandler() {
		this(null);
	}
	
	/**
	 * A null scheme falls back to SCHEME, so the no-argument constructor always uses it.
	 */
	public ServletContextURIHandler(String scheme) {
		super(null);
		if (scheme == null)
			scheme = SCHEME;
		this.scheme = scheme;
		rootFolder = "/WEB-INF/data";
		
	}
	
	protected Logger getLogger() {
		return logger;
	}
	
	public String getRootFolder() {
		return rootFolder;
	}
	
	public ServletContext getContext() {
		return context;
	}
	
	public String getScheme() {
		return scheme;
	}
	
	/**
	 * Joins the root folder and the caller's path through the inherited path helper, so callers
	 * pass paths relative to /WEB-INF/data; a null URL from the context means the resource is
	 * missing.
	 */
	public URL getResource(String path) throws IOException {
		path = path(new String[] {rootFolder, path});
		return getContext().getResource(path);
	}
	
	/**
	 * Returns -1 when the resource is absent, otherwise the connection's last-modified value,
	 * which URLConnection reports as 0 when it is unknown.
	 */
	public long getTimestamp(String path) throws IOException {
		URL pathURL = getResource(path);
		if (pathURL != null) {
			URLConnection connection = pathURL.openConnection();
			connection.connect();
			return lastModified(connection);			
		}
		return -1;
	}
	
	/**
	 * Reads the last-modified time and closes the stream that connecting may have opened.
	 */
	private static long lastModified(URLConnection connection) throws IOException {
		try {
			return connection.getLastModified();
		} finally {
			// Closing is attempted even after getLastModified throws, and an IOException here is
			// swallowed so it cannot replace the returned value or the original exception.
			try {
				connection.getInputStream().close();
			} catch (IOException e) {
				// nothing to close
			}
		}
	}
	
	public Set<String> getResourcePaths(String path) throws IOException {
		path = path(new String[] {rootFolder, path});
		return getContext().getResourcePaths(path);
	}
	
	/**
	 * With a response map the connection is opened explicitly so its last-modified time can be
	 * stored under TIME_STAMP before the stream is handed back; without one, openStream is enough.
	 * The caller must close the returned stream and gets null when the resource is absent.
	 */
	public InputStream doGetInputStream(String path, Map<String, Object> response) throws IOException {
		URL pathURL = getResource(path);
		if (pathURL != null) {
			if (response != null) {
				URLConnection connection = pathURL.openConnection();
				connection.connect();
				response.put("TIME_STAMP", connection.getLastModified());
				return connection.getInputStream();
			}
			return pathURL.openStream();
		}
		return null;
	}
	
	/**
	 * Writes appear to succeed: every byte is discarded, so nothing in the stream tells callers
	 * that nothing was stored.
	 */
	public OutputStream doGetOutputStream(String path, Map<String, Object> response, boolean insertOnly) throws IOException {
		getLogger().debug("Ignoring resource writes for path " + path);
		return new NullOutputStream();
	}
	
	public Iterator<String> doGetChildren(String path, final PathFilter filter) throws IOException {
		final Set<String> paths = getResourcePaths(path);
		
		// ServletContext.getResourcePaths yields null when the folder holds no entries, so an
		// empty iterator is returned instead.
		if (paths == null) {
			return Collections.EMPTY_SET.iterator();
		}
		
		// strip out invisible paths
		Iterator<String> iter = paths.iterator();
		// Entries from the context end in a slash when they are folders, which is what both
		// filters test; names starting with a dot are dropped first, whatever the filter.
		while (iter.hasNext()) {
			String current = iter.next();
			// strip out hidden folders
			if (PersisterUtil.name(current).startsWith(".")) {
				iter.remove();
				continue;
			}
			if (filter != null && filter == PathFilter.FOLDERS_ONLY) {
				// remove resource paths
				if (!current.endsWith("/")) {
					iter.remove();
				}
				
			}
			if (filter != null && filter == PathFilter.FILES_ONLY) {
				// remove folders
				if (current.endsWith("/")) {
					iter.remove();
				}
			}
		}
		
		// Names are computed as the caller advances, each made relative to the root folder; for
		// "/WEB-INF/data/forms/" next returns "/forms/".
		return new Iterator<String>() {
			private Iterator<String> pathsIterator = paths.iterator();
			private String current;
			
			public boolean hasNext() {
				return pathsIterator.hasNext();
			}
			
			public String next() {
				this.current = pathsIterator.next();
				return getName(current);
			}
			
			private String getName(String path) {
				// strip out the root path
				return subpath(getRootFolder(), path);
			}
			
			// remove needs a preceding next and forwards the absolute path to doRemoveResource,
			// which only logs here; an IOException is wrapped because Iterator.remove cannot throw
			// checked exceptions.
			public void remove() {				
				if (current == null) {
					throw new NoSuchElementException();
				}
				
				try {
					doRemoveResource(current);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			
		};
	}
	
	/**
	 * Collects every file under folderPath depth first, descending into each child that ends with
	 * the path separator; folders themselves are never added.
	 */
	public Iterator<String> doGetNested(String folderPath) throws IOException {
		return doGetNested(folderPath, folderPath, new ArrayList<String>()).iterator();
	}
	
	private List<String> doGetNested(String root, String path, List<String> paths) throws IOException {		
		Iterator<String> children = doGetChildren(path);
		while (children.hasNext()) {
			String childPath = children.next();
			// Child names are relative to the root folder, the same form this handler accepts, so
			// a folder can be recursed into directly.
			if (childPath.endsWith(PersisterUtil.PATH_SEPARATOR)) {
				doGetNested(root, childPath, paths);
			} else {
				paths.add(childPath);
			}
		}
		return paths;
	}
	public void doCopyResources(String sourceFolder, String targetFolder) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	public boolean doRemoveResource(String path) throws IOException {
		getLogger().debug("Ignoring remove for resource {}", path);
		return false;
	}
	
	public boolean doInsertResource(String path, InputStream is) throws IOException {
		getLogger().debug("Ignoring save for resource {}", path);
		return false;
	}
	
	public boolean doSaveResource(String path, InputStream is) throws IOException {
		getLogger().debug("Ignoring save for resource {}", path);
		return false;
	}
	
	/**
	 * A null response skips the timestamp lookup and leaves response untouched; the stream is
	 * closed even when copying fails, and false means the resource does not exist.
	 */
	public boolean doLoadResource(String path, Map<String, Object> response, OutputStream os) throws IOException {
		InputStream is = doGetInputStream(path, null);
		if (is != null) {
			try {
				FileUtil.copy(is, os);
				return true;
			} finally {
				is.close();
			}
		} 
		return false;
	}
	
	public boolean doLoadResourceRange(String path, Map<String, Object> response, OutputStream os, long offset,
			long size) throws IOException {
		// Opens the whole resource and lets FileUtil.copyRange apply offset and size to it; the
		// stream is closed even if the copy fails.
		InputStream is = doGetInputStream(path, null);
		if (is != null) {
			try {				
				FileUtil.copyRange(is, offset, size, os);
				return true;
			} finally {
				is.close();
			}
		} 
		return false;
	}

	@Override
	public boolean doHasResource(String path) throws IOException {
		// Existence is decided by the context's URL lookup alone, without opening the resource.
		return getResource(path) != null;
	}
	
	public long doGetUpdated(String path) throws IOException {
		URL url = getResource(path);
		if (null == url) {
			return -1;
		}
		// getLastModified connects implicitly, so unlike getTimestamp no explicit connect is made;
		// lastModified still closes the stream afterwards.
		return lastModified(url.openConnection());
	}
	
	public boolean doRemoveFlowType(String flowTypeFolder, boolean removeLocales, boolean removeAssets) throws IOException {
		getLogger().debug("Ignoring remove for flowtype {}", flowTypeFolder);
		return false;
	}
}
