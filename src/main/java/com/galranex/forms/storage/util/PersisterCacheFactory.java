package com.galranex.forms.storage.util;

import org.infinispan.Cache;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Hands out the named Infinispan caches the persisters keep resources in.
 */
public class PersisterCacheFactory {

	private final EmbeddedCacheManager cacheManager;

	public PersisterCacheFactory(EmbeddedCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	public EmbeddedCacheManager getCacheManager() {
		return cacheManager;
	}

	public <K, V> Cache<K, V> getCache(String name) {
		return cacheManager.getCache(name);
	}
}
