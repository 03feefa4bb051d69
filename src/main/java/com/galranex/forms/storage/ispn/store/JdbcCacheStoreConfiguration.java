/*
 * Holds the standard Infinispan store flags, which it passes to AbstractStoreConfiguration,
 * together with the JdbcResourceDAO that JdbcCacheStore uses. JdbcCacheStoreConfigurationBuilder
 * creates it, and the store reads it in init and start.
 */
package com.galranex.forms.storage.ispn.store;

import com.galranex.forms.storage.jdbc.JdbcResourceDAO;

import java.util.Properties;

import org.infinispan.commons.configuration.BuiltBy;
import org.infinispan.commons.configuration.ConfigurationFor;
import org.infinispan.configuration.cache.AbstractStoreConfiguration;
import org.infinispan.configuration.cache.AsyncStoreConfiguration;
import org.infinispan.configuration.cache.SingletonStoreConfiguration;

@BuiltBy(JdbcCacheStoreConfigurationBuilder.class)
@ConfigurationFor(JdbcCacheStore.class)
public class JdbcCacheStoreConfiguration extends AbstractStoreConfiguration {

	/**
	 * Every start of a store built from this configuration gets this same DAO instance.
	 */
	private JdbcResourceDAO resourceDAO;

	public JdbcCacheStoreConfiguration(
			boolean purgeOnStartup, boolean fetchPersistentState,
			boolean ignoreModifications, AsyncStoreConfiguration async,
			SingletonStoreConfiguration singletonStore, boolean preload, boolean shared,
			Properties properties, JdbcResourceDAO resourceDAO) {
		super(purgeOnStartup, fetchPersistentState, ignoreModifications, async,
				singletonStore, preload, shared, properties);
		this.resourceDAO = resourceDAO;
	}

	public JdbcResourceDAO getResourceDAO() {
		return resourceDAO;
	}

}
