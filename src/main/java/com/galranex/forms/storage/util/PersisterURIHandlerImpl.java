package com.galranex.forms.storage.util;

import com.galranex.forms.storage.PersisterURIHandler;
import com.galranex.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.URIHandlerImpl;

/**
 * Base of the persister URI handlers: maps URIs of the handler's scheme to store paths and the EMF
 * stream calls to the path operations. A handler may have a parent; resources missing here are
 * read from the parent (e.g. the read-only defaults shipped with the web application).
 */
public abstract class PersisterURIHandlerImpl extends URIHandlerImpl implements PersisterURIHandler {

	public static final String TIME_STAMP = "TIME_STAMP";

	private final PersisterURIHandler parent;

	protected PersisterURIHandlerImpl(PersisterURIHandler parent) {
		this.parent = parent;
	}

	public PersisterURIHandler getParent() {
		return parent;
	}

	protected static String path(String[] segments) {
		return PersisterUtil.path(segments);
	}

	/**
	 * The store path of a URI: its path without the leading separator.
	 */
	public static String toPath(URI uri) {
		String path = uri.path();
		if (path == null) {
			path = uri.opaquePart();
		}
		while (path != null && path.startsWith(PersisterUtil.PATH_SEPARATOR)) {
			path = path.substring(1);
		}
		return path;
	}

	public URI toURI(String path) {
		while (path.startsWith(PersisterUtil.PATH_SEPARATOR)) {
			path = path.substring(1);
		}
		return URI.createURI(getScheme() + ":/" + path);
	}

	@Override
	public boolean canHandle(URI uri) {
		return getScheme() != null && getScheme().equals(uri.scheme());
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> response(Map<?, ?> options) {
		if (options != null) {
			Object r = options.get(URIConverter.OPTION_RESPONSE);
			if (r instanceof Map) {
				return (Map<String, Object>) r;
			}
		}
		return null;
	}

	@Override
	public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
		String path = toPath(uri);
		Map<String, Object> response = response(options);
		InputStream is = doGetInputStream(path, response);
		if (is == null && parent != null) {
			is = parent.doGetInputStream(path, response);
		}
		if (is == null) {
			throw new FileNotFoundException(uri.toString());
		}
		if (response != null && response.containsKey(TIME_STAMP)) {
			response.put(URIConverter.RESPONSE_TIME_STAMP_PROPERTY, response.get(TIME_STAMP));
		}
		return is;
	}

	@Override
	public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
		return doGetOutputStream(toPath(uri), response(options), false);
	}

	@Override
	public void delete(URI uri, Map<?, ?> options) throws IOException {
		doRemoveResource(toPath(uri));
	}

	@Override
	public boolean exists(URI uri, Map<?, ?> options) {
		String path = toPath(uri);
		try {
			return doHasResource(path) || (parent != null && parent.doHasResource(path));
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public Map<String, ?> getAttributes(URI uri, Map<?, ?> options) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String path = toPath(uri);
			long updated = doGetUpdated(path);
			if (updated == -1 && parent != null) {
				updated = parent.doGetUpdated(path);
			}
			if (updated != -1) {
				result.put(URIConverter.ATTRIBUTE_TIME_STAMP, updated);
			}
		} catch (IOException e) {
			// no attributes for unreadable resources
		}
		return result;
	}

	/**
	 * Buffers what is written and stores it when the stream is closed, through doSaveResource or,
	 * with insertOnly, doInsertResource. The response gets the time stored, so the saved resource
	 * does not count as changed by another node (reloadInvalidResources).
	 */
	public OutputStream doGetOutputStream(final String path, final Map<String, Object> response, final boolean insertOnly)
			throws IOException {
		return new ByteArrayOutputStream() {
			private boolean closed;

			@Override
			public void close() throws IOException {
				if (closed) {
					return;
				}
				closed = true;
				InputStream is = new ByteArrayInputStream(toByteArray());
				if (insertOnly) {
					doInsertResource(path, is);
				} else {
					doSaveResource(path, is);
				}
				if (response != null) {
					response.put(URIConverter.RESPONSE_TIME_STAMP_PROPERTY, doGetUpdated(path));
				}
			}
		};
	}

	public Iterator<String> doGetChildren(String path) throws IOException {
		return doGetChildren(path, null);
	}

	public Iterator<String> doGetNested(String folderPath) throws IOException {
		List<String> paths = new ArrayList<String>();
		collectNested(folderPath, paths);
		return paths.iterator();
	}

	private void collectNested(String folder, List<String> paths) throws IOException {
		Iterator<String> children = doGetChildren(folder);
		while (children.hasNext()) {
			String child = children.next();
			if (child.endsWith(PersisterUtil.PATH_SEPARATOR)) {
				collectNested(child, paths);
			} else {
				paths.add(child);
			}
		}
	}

	/**
	 * Copies every file below sourceFolder to the same relative path below targetFolder.
	 */
	public void doCopyResources(String sourceFolder, String targetFolder) throws IOException {
		Iterator<String> nested = doGetNested(sourceFolder);
		while (nested.hasNext()) {
			String source = nested.next();
			String relative = source.substring(source.indexOf(sourceFolder) + sourceFolder.length());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (doLoadResource(source, null, bos)) {
				doSaveResource(path(new String[] { targetFolder, relative }), new ByteArrayInputStream(bos.toByteArray()));
			}
		}
	}

	public boolean doLoadResource(String path, Map<String, Object> response, OutputStream os) throws IOException {
		InputStream is = doGetInputStream(path, response);
		if (is == null) {
			return false;
		}
		try {
			FileUtil.copy(is, os);
			return true;
		} finally {
			is.close();
		}
	}

	public boolean doLoadResourceRange(String path, Map<String, Object> response, OutputStream os, long offset,
			long size) throws IOException {
		InputStream is = doGetInputStream(path, response);
		if (is == null) {
			return false;
		}
		try {
			FileUtil.copyRange(is, offset, size, os);
			return true;
		} finally {
			is.close();
		}
	}

	/**
	 * Removes the resources below the flow type folder; its language files and assets only when
	 * asked to. Returns whether anything was removed.
	 */
	public boolean doRemoveFlowType(String flowTypeFolder, boolean removeLocales, boolean removeAssets)
			throws IOException {
		boolean removed = false;
		List<String> paths = new ArrayList<String>();
		Iterator<String> nested = doGetNested(flowTypeFolder);
		while (nested.hasNext()) {
			paths.add(nested.next());
		}
		for (String p : paths) {
			if (!removeLocales && p.contains(PersisterUtil.PATH_SEPARATOR + PersisterIds.LOCALES + PersisterUtil.PATH_SEPARATOR)) {
				continue;
			}
			if (!removeAssets && p.contains(PersisterUtil.PATH_SEPARATOR + PersisterIds.ASSETS + PersisterUtil.PATH_SEPARATOR)) {
				continue;
			}
			removed |= doRemoveResource(p);
		}
		return removed;
	}
}
