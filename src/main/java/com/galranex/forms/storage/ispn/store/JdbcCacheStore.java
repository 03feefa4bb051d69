/*
 * Connects a JDBC resource DAO to the Infinispan persistence SPI, so cache entries keyed by a path
 * string are written, loaded, deleted, counted and iterated in a database. Infinispan calls init
 * first, which captures the context and configuration, and then start, which takes the DAO from
 * that configuration; the data methods need that DAO, and stop drops it. Content moves as streams:
 * write pushes a ResourceEntry's stream into the DAO, while load and process wrap what the DAO
 * returns in marshalled entries built by the context's factory. SQL failures surface as
 * PersistenceException.
 */
package com.galranex.forms.storage.ispn.store;

import com.galranex.forms.storage.ResourceDAO;
import com.galranex.forms.storage.ResourceEntry;
import com.galranex.forms.storage.impl.ResourceEntryImpl;
import com.galranex.forms.storage.jdbc.JdbcResourceDAO;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.infinispan.filter.KeyFilter;
import org.infinispan.marshall.core.MarshalledEntry;
import org.infinispan.marshall.core.MarshalledEntryFactory;
import org.infinispan.persistence.TaskContextImpl;
import org.infinispan.persistence.spi.AdvancedCacheLoader;
import org.infinispan.persistence.spi.AdvancedCacheWriter;
import org.infinispan.persistence.spi.AdvancedLoadWriteStore;
import org.infinispan.persistence.spi.InitializationContext;
import org.infinispan.persistence.spi.PersistenceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcCacheStore implements AdvancedLoadWriteStore<String, ResourceEntry> {

	private static final Logger logger = LoggerFactory.getLogger("com.obvefen.forms.storage.ispn.JdbcCacheStore");

	private JdbcCacheStoreConfiguration configuration;
	private JdbcResourceDAO resourceDAO;
	/**
	 * Kept so getMarshalledEntryFactory can reach the context's factory on every load and process
	 * call.
	 */
	private InitializationContext ctx;

	@Override
	public void init(InitializationContext ctx) {
		this.ctx = ctx;
		configuration = ctx.getConfiguration();
	}

	@Override
	public void start() {
		logger.debug("Starting JDBC Cache Store");

		// The DAO is supplied by the configuration rather than built here, and stop only clears
		// this reference.
		resourceDAO = configuration.getResourceDAO();
	}

	@Override
	public void stop() {
		logger.debug("Stopping JDBC Cache Store");

		resourceDAO = null;
	}

	@Override
	public void write(MarshalledEntry<? extends String, ? extends ResourceEntry> entry) {
		logger.debug("Writing entry {}: \n{}", entry.getKey(), entry.getValue());
		ResourceEntry resource = (ResourceEntry)entry.getValue();

		// The value is read as a stream, so the DAO stores the entry's content rather than a
		// serialized object.
		InputStream is = resource.getInputStream();
		try {
			resourceDAO.save((String)entry.getKey(), is);
		} catch (SQLException e) {
			throw new PersistenceException(String.format("SQL error while fetching stored resource with key: %s", entry.getKey()), e);
		} finally {
			// The stream is closed whether save succeeds or throws, and closeQuietly swallows any
			// error from closing it.
			IOUtils.closeQuietly(is);
		}
	}

	@Override
	public MarshalledEntry<String, ResourceEntry> load(Object key) {
		logger.debug("Loading entry {}", key);

		try {
			ResourceEntry resource = resourceDAO.find((String)key);
			// A missing row is reported as null, which the loader SPI treats as an absent entry
			// rather than an error.
			if (resource == null) {
				return null;
			}

			// No metadata is attached, so loaded entries carry no expiration information.
			return getMarshalledEntryFactory().newMarshalledEntry(key, resource, null);
		} catch (SQLException e) {
			throw new PersistenceException(String.format("SQL error while fetching stored entry with key: %s", key), e);
		}
	}

	@Override
	public boolean delete(Object key) {
		logger.debug("Deleting entry {}", key);

		try {
			// The DAO's count of removed rows is turned into a flag: 0 gives false, and 1 or more
			// gives true.
			return resourceDAO.remove((String)key) > 0;
		} catch(SQLException e) {
			throw new PersistenceException("Error while removing string keys from database", e);
		}
	}

	@Override
	public void clear() throws PersistenceException {
		logger.debug("Clearing entries");

		throw new UnsupportedOperationException();
	}


	@Override
	public void purge(Executor executor, AdvancedCacheWriter.PurgeListener task) {
		logger.debug("Purging expired entries");
	}

	@Override
	public boolean contains(Object key) {
		try {
			return resourceDAO.exists((String)key);
		} catch (SQLException e) {
			throw new PersistenceException("Error while removing string keys from database", e);
		}
	}

	@Override
	public int size() {
		return resourceDAO.getCount();
	}

	@Override
	public void process(final KeyFilter<? super String> filter, final AdvancedCacheLoader.CacheLoaderTask<String, ResourceEntry> task,
			Executor executor, boolean fetchValue, boolean fetchMetadata) {

		// The work runs on the supplied executor, but the caller then blocks on future.get, so
		// process returns only after every entry has been handed to the task.
		ExecutorCompletionService<Void> ecs = new ExecutorCompletionService<Void>(executor);
		Future<Void> future = ecs.submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// A single task context is shared by all entries in this pass.
				TaskContextImpl taskContext = new TaskContextImpl();

				// When neither values nor metadata are wanted, only keys are iterated and each
				// entry is passed with a null value, so no content is read.
				if (!fetchValue && !fetchMetadata) {
					Iterator<String> iter = resourceDAO.queryAll();
					while (iter.hasNext()) {
						String path = iter.next();
						if (filter == null || filter.accept(path)) {
							logger.debug("Processing entry {}", path);
							MarshalledEntry<String, ResourceEntry> entry = getMarshalledEntryFactory().newMarshalledEntry(path, (ResourceEntry)null, null);
							task.processEntry(entry, taskContext);
						}
					}
				} else {
					// Otherwise each stored resource is streamed, rebuilt as a ResourceEntryImpl
					// with its stored timestamp, and filtered by path before it reaches the task.
					resourceDAO.loadAll(new ResourceDAO.ResourceHandler() {
						@Override
						public boolean handle(String path, long timestamp, InputStream is) throws Exception {
							if (filter == null || filter.accept(path)) {
								logger.debug("Processing entry {}", path);
								ResourceEntry e  = new ResourceEntryImpl(timestamp);
								e.readFrom(is);
								MarshalledEntry<String, ResourceEntry> entry = getMarshalledEntryFactory().newMarshalledEntry(path, e, null);
								task.processEntry(entry, taskContext);
							}
							return true;
						}
					});
				}
				return null;
			}
		});

		try {
			future.get();
		} catch (InterruptedException e) {
			// Interruption restores the thread's flag and returns without an exception, while a
			// failure inside the task is wrapped in PersistenceException.
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * The context's factory is untyped, so it is cast to the String and ResourceEntry types this
	 * store uses.
	 */
	@SuppressWarnings("unchecked")
	protected MarshalledEntryFactory<String, ResourceEntry> getMarshalledEntryFactory() {
		return ctx.getMarshalledEntryFactory();
	}
}
