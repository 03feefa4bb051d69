package com.galranex.forms.storage.jdbc;

import com.galranex.forms.storage.PathFilter;
import com.galranex.forms.storage.Persister;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.PersisterURIHandler;
import com.galranex.forms.storage.ResourceEntry;
import com.galranex.forms.storage.util.PersisterCacheFactory;
import com.galranex.forms.storage.util.PersisterImpl;
import com.galranex.forms.storage.util.PersisterURIHandlerImpl;
import com.galranex.forms.storage.util.PersisterUtil;
import com.galranex.forms.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Persister keeping the model resources in the database through a JdbcResourceDAO. Resources not
 * stored in the database are read from the given (read-only) URI handler, which holds the
 * defaults shipped with the application. Transactions are JDBC transactions on the DAO's
 * DataSource; one already running in the thread (e.g. a JPA one on the same DataSource) is joined.
 */
public class DatabasePersister extends PersisterImpl {

	private static final Logger logger = LoggerFactory.getLogger("com.obvefen.forms.storage.jdbc.DatabasePersister");

	/**
	 * Store paths in the OBV_RESOURCE table; folders exist implicitly as path prefixes.
	 */
	public static class JdbcURIHandler extends PersisterURIHandlerImpl {

		private final JdbcResourceDAO dao;
		private final String scheme;

		public JdbcURIHandler(PersisterURIHandler parent, JdbcResourceDAO dao) {
			super(parent);
			this.dao = dao;
			this.scheme = parent != null ? parent.getScheme() : "obvefen";
		}

		public String getScheme() {
			return scheme;
		}

		private static String clean(String path) {
			while (path.startsWith(PersisterUtil.PATH_SEPARATOR)) {
				path = path.substring(1);
			}
			return path;
		}

		public InputStream doGetInputStream(String path, Map<String, Object> response) throws IOException {
			try {
				ResourceEntry e = dao.find(clean(path));
				if (e == null) {
					return null;
				}
				if (response != null) {
					response.put(TIME_STAMP, e.getTimestamp());
				}
				return e.getInputStream();
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Children of the folder in the database and, for paths it does not hold, in the parent
		 * handler.
		 */
		public Iterator<String> doGetChildren(String path, PathFilter filter) throws IOException {
			String folder = clean(path);
			if (folder.length() > 0 && !folder.endsWith(PersisterUtil.PATH_SEPARATOR)) {
				folder += PersisterUtil.PATH_SEPARATOR;
			}
			Set<String> children = new LinkedHashSet<String>();
			try {
				Iterator<String> paths = dao.queryByPrefix(folder);
				while (paths.hasNext()) {
					String rest = paths.next().substring(folder.length());
					int i = rest.indexOf(PersisterUtil.PATH_SEPARATOR);
					String child = i < 0 ? folder + rest : folder + rest.substring(0, i + 1);
					children.add(child);
				}
			} catch (SQLException e) {
				throw new IOException(e);
			}
			if (getParent() != null) {
				Iterator<String> parentChildren = getParent().doGetChildren(folder, null);
				while (parentChildren.hasNext()) {
					children.add(clean(parentChildren.next()));
				}
			}
			List<String> result = new ArrayList<String>();
			for (String c : children) {
				boolean isFolder = c.endsWith(PersisterUtil.PATH_SEPARATOR);
				if ((filter == PathFilter.FILES_ONLY && isFolder) || (filter == PathFilter.FOLDERS_ONLY && !isFolder)) {
					continue;
				}
				result.add(c);
			}
			return result.iterator();
		}

		public boolean doRemoveResource(String path) throws IOException {
			try {
				return dao.remove(clean(path)) > 0;
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}

		public boolean doInsertResource(String path, InputStream is) throws IOException {
			try {
				return dao.insert(clean(path), is);
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}

		public boolean doSaveResource(String path, InputStream is) throws IOException {
			try {
				dao.save(clean(path), is);
				return true;
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}

		public boolean doHasResource(String path) throws IOException {
			try {
				return dao.exists(clean(path));
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}

		public long doGetUpdated(String path) throws IOException {
			try {
				ResourceEntry e = dao.find(clean(path));
				return e == null ? -1 : e.getTimestamp();
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}
	}

	private final JdbcResourceDAO resourceDAO;
	private final PersisterCacheFactory cacheFactory;
	private final DataSourceTransactionManager txManager;
	private final ThreadLocal<TransactionStatus> transaction = new ThreadLocal<TransactionStatus>();

	/**
	 * A persister on the URI handler of the installed one, used only to build URIs and resource
	 * sets; it has no database of its own.
	 */
	public DatabasePersister() {
		this(currentHandler(), null, null);
	}

	public DatabasePersister(PersisterURIHandler uriHandler, PersisterCacheFactory cacheFactory,
			JdbcResourceDAO resourceDAO) {
		super(resourceDAO != null ? new JdbcURIHandler(uriHandler, resourceDAO) : uriHandler);
		this.resourceDAO = resourceDAO;
		this.cacheFactory = cacheFactory;
		this.txManager = resourceDAO != null ? new DataSourceTransactionManager(resourceDAO.getDataSource()) : null;
	}

	private static PersisterURIHandler currentHandler() {
		if (PersisterManager.isInitialized()) {
			Persister p = PersisterManager.getPersister();
			if (p instanceof PersisterImpl) {
				return ((PersisterImpl) p).getURIHandler();
			}
		}
		return null;
	}

	public JdbcResourceDAO getResourceDAO() {
		return resourceDAO;
	}

	public PersisterCacheFactory getCacheFactory() {
		return cacheFactory;
	}

	@Override
	protected boolean doBeginTransaction() {
		if (txManager == null || transaction.get() != null
				|| TransactionSynchronizationManager.isActualTransactionActive()) {
			// none, or already running, or a transaction of the program (JPA, TransactedResourceHandler)
			// runs: its owner commits it and the DAO's connections join it
			return false;
		}
		TransactionStatus status = txManager.getTransaction(
				new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED));
		if (!status.isNewTransaction()) {
			// joined an outer transaction: its owner commits it
			txManager.commit(status);
			return false;
		}
		transaction.set(status);
		return true;
	}

	@Override
	protected void doCommitTransaction() {
		TransactionStatus status = transaction.get();
		if (status != null) {
			transaction.remove();
			txManager.commit(status);
		}
	}

	@Override
	protected void doRollbackTransaction() {
		TransactionStatus status = transaction.get();
		if (status != null) {
			transaction.remove();
			txManager.rollback(status);
		}
	}

	@Override
	public boolean isInTransaction() {
		return transaction.get() != null;
	}

	/**
	 * Reloads every loaded user whose stored resource changed since it was loaded (e.g. written by
	 * another node), and tells the callback about each.
	 */
	public void reloadInvalidResources(ReloadCallback callback) throws IOException {
		URIConverter converter = getResourceSet().getURIConverter();
		for (Resource rs : new ArrayList<Resource>(getResourceSet().getResources())) {
			if (!rs.isLoaded() || rs.getContents().isEmpty() || !(rs.getContents().get(0) instanceof User)) {
				continue;
			}
			Object stamp = converter.getAttributes(rs.getURI(), null).get(URIConverter.ATTRIBUTE_TIME_STAMP);
			if (stamp instanceof Long && (Long) stamp > rs.getTimeStamp()) {
				logger.info("Reloading changed resource {}", rs.getURI());
				rs.unload();
				rs.load(getResourceSet().getLoadOptions());
				if (!rs.getContents().isEmpty()) {
					User user = (User) rs.getContents().get(0);
					loadSchemas(user);
					if (callback != null) {
						callback.onReloaded(user.getTenant(), user);
					}
				}
			}
		}
	}
}
