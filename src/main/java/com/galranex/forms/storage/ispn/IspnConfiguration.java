package com.galranex.forms.storage.ispn;

import com.galranex.forms.storage.ispn.store.JdbcCacheStoreConfigurationBuilder;
import com.galranex.forms.storage.jdbc.JdbcResourceDAO;
import com.galranex.forms.storage.util.PersisterCacheFactory;

import java.io.IOException;

import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.configuration.global.GlobalConfigurationBuilder;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * The Infinispan (8.2) cache manager of the persister. Its configuration comes from the file named
 * by "obvefen.metadata.cache-config" when set (e.g. a clustered one), otherwise a local one is
 * built. Either way the resources cache (the stored resources, read and written through to the
 * database by JdbcCacheStore) and the folders cache (the folder index of a ResourceTree over it)
 * are defined unless the file defines them.
 */
@Configuration
public class IspnConfiguration {

	private static final Logger logger = LoggerFactory.getLogger("com.obvefen.forms.storage.ispn.IspnConfiguration");

	public static final String PARAM_CACHE_CONFIG = "obvefen.metadata.cache-config";

	public static final String RESOURCES_CACHE = "obvefen-resources";
	public static final String FOLDERS_CACHE = "obvefen-folders";

	@Bean(destroyMethod = "stop")
	public EmbeddedCacheManager persisterCacheManager(Environment env, JdbcResourceDAO resourceDAO) throws IOException {
		String config = env.getProperty(PARAM_CACHE_CONFIG);
		EmbeddedCacheManager manager;
		if (config != null && config.trim().length() > 0) {
			logger.info("Infinispan configuration: {}", config);
			manager = new DefaultCacheManager(config.trim(), false);
		} else {
			GlobalConfigurationBuilder global = new GlobalConfigurationBuilder().nonClusteredDefault();
			global.globalJmxStatistics().allowDuplicateDomains(true);
			manager = new DefaultCacheManager(global.build(), false);
		}
		defineCaches(manager, resourceDAO);
		manager.start();
		return manager;
	}

	/**
	 * Defines the caches the file does not: the resources cache with batching (ResourceTree needs
	 * it) and the database store, and the folders cache in memory.
	 */
	public static void defineCaches(EmbeddedCacheManager manager, JdbcResourceDAO resourceDAO) {
		if (!manager.getCacheNames().contains(RESOURCES_CACHE)) {
			ConfigurationBuilder b = new ConfigurationBuilder();
			b.invocationBatching().enable();
			if (resourceDAO != null) {
				b.persistence().passivation(false).addStore(JdbcCacheStoreConfigurationBuilder.class)
						.resourceDAO(resourceDAO).shared(true).preload(false).fetchPersistentState(false);
			}
			manager.defineConfiguration(RESOURCES_CACHE, b.build());
		}
		if (!manager.getCacheNames().contains(FOLDERS_CACHE)) {
			ConfigurationBuilder b = new ConfigurationBuilder();
			b.invocationBatching().enable();
			manager.defineConfiguration(FOLDERS_CACHE, b.build());
		}
	}

	@Bean
	public PersisterCacheFactory persisterCacheFactory(EmbeddedCacheManager persisterCacheManager) {
		return new PersisterCacheFactory(persisterCacheManager);
	}
}
