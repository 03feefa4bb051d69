/*
 * Exposes the shared HttpSession-backed store as this collection's backing store.
 */
package com.galranex.forms.storage.cache;

import com.galranex.forms.storage.cache.impl.BaseCollectionImpl;

public class HttpSessionCollection extends BaseCollectionImpl {
	@Override
	public CollectionStore getStore() {
		return HttpSessionStore.getStore();
	}
}
