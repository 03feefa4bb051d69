/*
 * Collects the settings of the database-backed cache store: the inherited store flags plus one
 * JdbcResourceDAO, which resourceDAO sets and create passes into the configuration it builds. read
 * copies the inherited settings and then the template's DAO, so a builder seeded from an existing
 * configuration keeps the same DAO.
 */
package com.galranex.forms.storage.ispn.store;

import com.galranex.forms.storage.jdbc.JdbcResourceDAO;

import org.infinispan.configuration.cache.AbstractStoreConfigurationBuilder;
import org.infinispan.configuration.cache.PersistenceConfigurationBuilder;

/**
 * Builds the configuration of a JdbcCacheStore; the DAO instance is handed over as it is.
 */
public class JdbcCacheStoreConfigurationBuilder extends
		AbstractStoreConfigurationBuilder<JdbcCacheStoreConfiguration, JdbcCacheStoreConfigurationBuilder> {

	private JdbcResourceDAO resourceDAO;

	public JdbcCacheStoreConfigurationBuilder(PersistenceConfigurationBuilder builder) {
		super(builder);
	}

	public JdbcCacheStoreConfigurationBuilder resourceDAO(JdbcResourceDAO resourceDAO) {
		this.resourceDAO = resourceDAO;
		return this;
	}

	@Override
	public JdbcCacheStoreConfiguration create() {
		return new JdbcCacheStoreConfiguration(purgeOnStartup, fetchPersistentState, ignoreModifications,
				async.create(), singletonStore.create(), preload, shared, properties, resourceDAO);
	}

	@Override
	public JdbcCacheStoreConfigurationBuilder read(JdbcCacheStoreConfiguration template) {
		super.read(template);
		this.resourceDAO = template.getResourceDAO();
		return this;
	}

	/**
	 * Returning this lets the inherited fluent setters keep this builder's type, so resourceDAO
	 * can follow them in a chain.
	 */
	@Override
	public JdbcCacheStoreConfigurationBuilder self() {
		return this;
	}
}
