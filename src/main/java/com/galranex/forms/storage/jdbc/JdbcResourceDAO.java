/*
 * Each query method takes a connection, runs prepared statements, reads what it needs into memory
 * and hands everything to release in a finally block, so no cursor or statement outlives the call.
 * Content always travels as a byte array, bound as bytes or as a stream depending on bytesContent.
 * save updates first and inserts only when no row matched, while insert checks exists first and
 * never overwrites. Prefix queries escape the LIKE wildcards with '!' before appending '%'.
 */
package com.galranex.forms.storage.jdbc;

import com.galranex.forms.storage.ResourceDAO;
import com.galranex.forms.storage.ResourceEntry;
import com.galranex.forms.storage.impl.ResourceEntryImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.PostgreSQL81Dialect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Stores resources in the OBV_RESOURCE table (created by the Liquibase changelog
 * com/obvefen/sql-saas/storage_changelog.xml): one row per path with its content and the time it
 * was last written. Connections come through DataSourceUtils, so the DAO joins a transaction
 * bound to the current thread.
 */
public class JdbcResourceDAO implements ResourceDAO {

	private static final Logger logger = LoggerFactory.getLogger("com.obvefen.forms.storage.jdbc.JdbcResourceDAO");

	static final String TABLE = "OBV_RESOURCE";

	private static final String SQL_FIND = "SELECT UPDATED, CONTENT FROM " + TABLE + " WHERE PATH = ?";
	private static final String SQL_EXISTS = "SELECT COUNT(*) FROM " + TABLE + " WHERE PATH = ?";
	private static final String SQL_COUNT = "SELECT COUNT(*) FROM " + TABLE;
	private static final String SQL_INSERT = "INSERT INTO " + TABLE + " (PATH, UPDATED, CONTENT) VALUES (?, ?, ?)";
	private static final String SQL_UPDATE = "UPDATE " + TABLE + " SET UPDATED = ?, CONTENT = ? WHERE PATH = ?";
	private static final String SQL_DELETE = "DELETE FROM " + TABLE + " WHERE PATH = ?";
	private static final String SQL_ALL_PATHS = "SELECT PATH FROM " + TABLE + " ORDER BY PATH";
	/**
	 * The '!' escape character here must match the replacements done in queryByPrefix.
	 */
	private static final String SQL_PREFIX_PATHS = "SELECT PATH FROM " + TABLE + " WHERE PATH LIKE ? ESCAPE '!' ORDER BY PATH";
	private static final String SQL_ALL = "SELECT PATH, UPDATED, CONTENT FROM " + TABLE + " ORDER BY PATH";

	private final DataSource dataSource;
	/**
	 * Consulted only by bytesContent to choose how the content column is bound and read.
	 */
	private final Dialect dialect;

	public JdbcResourceDAO(DataSource dataSource, Dialect dialect) {
		this.dataSource = dataSource;
		this.dialect = dialect;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * PostgreSQL keeps the content in a bytea column, read and written as bytes; the others use a
	 * BLOB read and written as a stream.
	 */
	private boolean bytesContent() {
		return dialect instanceof PostgreSQL81Dialect;
	}

	protected Connection getConnection() throws SQLException {
		return DataSourceUtils.getConnection(dataSource);
	}

	/**
	 * Closes the result set, then the statement, logging and swallowing close failures so they do
	 * not hide an exception already thrown. DataSourceUtils leaves a connection bound to a running
	 * transaction open for that transaction's owner.
	 */
	protected void release(ResultSet rs, PreparedStatement ps, Connection cn) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				logger.debug("Could not close result set", e);
			}
		}
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				logger.debug("Could not close statement", e);
			}
		}
		if (cn != null) {
			DataSourceUtils.releaseConnection(cn, dataSource);
		}
	}

	private static byte[] readAll(InputStream is) throws SQLException {
		try {
			// A null stream stores empty content rather than SQL NULL.
			return is == null ? new byte[0] : IOUtils.toByteArray(is);
		} catch (IOException e) {
			// Wrapped so callers deal with SQLException alone.
			throw new SQLException("Could not read resource content", e);
		}
	}

	private byte[] content(ResultSet rs, int column) throws SQLException {
		if (bytesContent()) {
			byte[] b = rs.getBytes(column);
			// A NULL column reads as empty content, as the stream path does through readAll.
			return b == null ? new byte[0] : b;
		}
		InputStream is = rs.getBinaryStream(column);
		try {
			return readAll(is);
		} finally {
			// Closed whether or not reading failed.
			IOUtils.closeQuietly(is);
		}
	}

	private void setContent(PreparedStatement ps, int index, byte[] content) throws SQLException {
		if (bytesContent()) {
			ps.setBytes(index, content);
		} else {
			ps.setBinaryStream(index, new ByteArrayInputStream(content), content.length);
		}
	}

	/**
	 * Updates the row of the path, or inserts it when there is none.
	 */
	public void save(String path, InputStream is) throws SQLException {
		// Read once before either statement runs, because the update and a possible insert both
		// bind the same content and a stream can be consumed only once.
		byte[] content = readAll(is);
		// One timestamp shared by both statements, so the row gets the same UPDATED value
		// whichever one writes it.
		long now = System.currentTimeMillis();
		Connection cn = getConnection();
		PreparedStatement ps = null;
		try {
			ps = cn.prepareStatement(SQL_UPDATE);
			ps.setLong(1, now);
			setContent(ps, 2, content);
			ps.setString(3, path);
			int updated = ps.executeUpdate();
			ps.close();
			// Cleared so the finally block closes the insert statement, or nothing, instead of
			// closing this one a second time.
			ps = null;
			// Zero updated rows means the path has no row yet.
			if (updated == 0) {
				ps = cn.prepareStatement(SQL_INSERT);
				ps.setString(1, path);
				ps.setLong(2, now);
				setContent(ps, 3, content);
				ps.executeUpdate();
			}
		} finally {
			release(null, ps, cn);
		}
	}

	/**
	 * Inserts the row only when the path has none yet; returns whether it was inserted.
	 */
	public boolean insert(String path, InputStream is) throws SQLException {
		// Returns before reading the stream, so the caller's stream is left unread when the path
		// is already stored.
		if (exists(path)) {
			return false;
		}
		byte[] content = readAll(is);
		Connection cn = getConnection();
		PreparedStatement ps = null;
		try {
			ps = cn.prepareStatement(SQL_INSERT);
			ps.setString(1, path);
			ps.setLong(2, System.currentTimeMillis());
			setContent(ps, 3, content);
			// True when the row was written.
			return ps.executeUpdate() > 0;
		} finally {
			release(null, ps, cn);
		}
	}

	public ResourceEntry find(String path) throws SQLException {
		Connection cn = getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = cn.prepareStatement(SQL_FIND);
			ps.setString(1, path);
			rs = ps.executeQuery();
			// No row means the path is not stored, and callers treat null as missing.
			if (!rs.next()) {
				return null;
			}
			// UPDATED holds the System.currentTimeMillis value written by save or insert.
			ResourceEntry entry = new ResourceEntryImpl(rs.getLong(1));
			entry.setContent(content(rs, 2));
			return entry;
		} finally {
			release(rs, ps, cn);
		}
	}

	public int remove(String path) throws SQLException {
		Connection cn = getConnection();
		PreparedStatement ps = null;
		try {
			ps = cn.prepareStatement(SQL_DELETE);
			ps.setString(1, path);
			// The number of deleted rows, 0 when the path was not stored.
			return ps.executeUpdate();
		} finally {
			release(null, ps, cn);
		}
	}

	public boolean exists(String path) throws SQLException {
		return count(SQL_EXISTS, path) > 0;
	}

	/**
	 * Returns -1 when the count cannot be read.
	 */
	public int getCount() {
		try {
			return count(SQL_COUNT, null);
		} catch (SQLException e) {
			logger.warn("Could not count stored resources", e);
			// -1 tells a failed count apart from the 0 of an empty table.
			return -1;
		}
	}

	private int count(String sql, String path) throws SQLException {
		Connection cn = getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = cn.prepareStatement(sql);
			// SQL_COUNT takes no parameter, so a null path binds nothing.
			if (path != null) {
				ps.setString(1, path);
			}
			rs = ps.executeQuery();
			// COUNT(*) returns one row, and the 0 fallback only guards an empty result.
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			release(rs, ps, cn);
		}
	}

	/**
	 * The paths are read into memory before returning, so no connection stays open.
	 */
	public Iterator<String> queryAll() throws SQLException {
		return queryPaths(SQL_ALL_PATHS, null);
	}

	public Iterator<String> queryByPrefix(String prefix) throws SQLException {
		// '!' is doubled first so the escapes added after it stay single. For example, "a_b/"
		// becomes "a!_b/%", which matches paths starting with the literal "a_b/" but not "axb/".
		String escaped = prefix.replace("!", "!!").replace("%", "!%").replace("_", "!_");
		return queryPaths(SQL_PREFIX_PATHS, escaped + "%");
	}

	private Iterator<String> queryPaths(String sql, String param) throws SQLException {
		List<String> paths = new ArrayList<String>();
		Connection cn = getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = cn.prepareStatement(sql);
			if (param != null) {
				ps.setString(1, param);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				paths.add(rs.getString(1));
			}
		} finally {
			release(rs, ps, cn);
		}
		// The iterator runs over the in-memory list after the connection has been released.
		return paths.iterator();
	}

	/**
	 * Unlike queryPaths, this keeps the connection and cursor open while the handler runs on each
	 * row in path order. A handler returning false stops the scan, and any exception it throws
	 * propagates after release.
	 */
	public void loadAll(ResourceHandler handler) throws Exception {
		Connection cn = getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = cn.prepareStatement(SQL_ALL);
			rs = ps.executeQuery();
			while (rs.next()) {
				// The content is read fully into memory before the handler sees it, and column 3
				// matches the PATH, UPDATED, CONTENT order of SQL_ALL.
				InputStream is = new ByteArrayInputStream(content(rs, 3));
				if (!handler.handle(rs.getString(1), rs.getLong(2), is)) {
					break;
				}
			}
		} finally {
			release(rs, ps, cn);
		}
	}
}
