package com.galranex.forms.storage;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Keeps resource contents under a path key, each with the time it was last written.
 */
public interface ResourceDAO {

	/**
	 * Receives one stored resource; returning false stops the iteration. The stream is only valid
	 * during the call.
	 */
	interface ResourceHandler {
		boolean handle(String path, long timestamp, InputStream is) throws Exception;
	}

	/**
	 * Inserts or replaces the content stored under path.
	 */
	void save(String path, InputStream is) throws SQLException;

	/**
	 * Returns null when nothing is stored under path.
	 */
	ResourceEntry find(String path) throws SQLException;

	/**
	 * Returns the number of removed rows.
	 */
	int remove(String path) throws SQLException;

	boolean exists(String path) throws SQLException;

	int getCount();

	/**
	 * All stored paths, in path order.
	 */
	Iterator<String> queryAll() throws SQLException;

	/**
	 * The stored paths that start with prefix, in path order.
	 */
	Iterator<String> queryByPrefix(String prefix) throws SQLException;

	void loadAll(ResourceHandler handler) throws Exception;
}
