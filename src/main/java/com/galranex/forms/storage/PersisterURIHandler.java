package com.galranex.forms.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.ecore.resource.URIHandler;

/**
 * EMF URI handler over a path-keyed store. URIs of the handler's scheme map to paths in the store
 * (the URI path); folder paths end with PersisterUtil.PATH_SEPARATOR.
 */
public interface PersisterURIHandler extends URIHandler {

	String getScheme();

	/**
	 * Returns null when the resource does not exist. A response map, when given, receives the
	 * last-modified time under "TIME_STAMP".
	 */
	InputStream doGetInputStream(String path, Map<String, Object> response) throws IOException;

	/**
	 * The content written is stored when the stream is closed. With insertOnly, an existing
	 * resource is left unchanged.
	 */
	OutputStream doGetOutputStream(String path, Map<String, Object> response, boolean insertOnly) throws IOException;

	Iterator<String> doGetChildren(String path) throws IOException;

	Iterator<String> doGetChildren(String path, PathFilter filter) throws IOException;

	/**
	 * Every file below the folder, at any depth.
	 */
	Iterator<String> doGetNested(String folderPath) throws IOException;

	void doCopyResources(String sourceFolder, String targetFolder) throws IOException;

	boolean doRemoveResource(String path) throws IOException;

	/**
	 * Stores the content only if nothing is stored under path yet; returns whether it was stored.
	 */
	boolean doInsertResource(String path, InputStream is) throws IOException;

	boolean doSaveResource(String path, InputStream is) throws IOException;

	/**
	 * Copies the content to os; false when the resource does not exist.
	 */
	boolean doLoadResource(String path, Map<String, Object> response, OutputStream os) throws IOException;

	boolean doLoadResourceRange(String path, Map<String, Object> response, OutputStream os, long offset, long size)
			throws IOException;

	boolean doHasResource(String path) throws IOException;

	/**
	 * Last-modified time, or -1 when the resource does not exist.
	 */
	long doGetUpdated(String path) throws IOException;

	boolean doRemoveFlowType(String flowTypeFolder, boolean removeLocales, boolean removeAssets) throws IOException;
}
