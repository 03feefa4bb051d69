package com.galranex.forms.storage.cache;

import com.obvefen.security.Subject;

import java.util.Iterator;

/**
 * Where a collection keeps its holders, by primary key; a holder's ext key finds it as well.
 */
public interface CollectionStore {

	/**
	 * The holder stored under key (primary or ext key), or null. A holder put by another subject
	 * is not returned; a null subject sees every holder.
	 */
	ValueHolder getEntry(Subject subject, String key);

	/**
	 * The form or flow type holder of typeId!appId!ownerId!tenantId, or null.
	 */
	TypedHolder getEntryByTypeId(String typeId);

	void putEntry(String key, ValueHolder entry);

	/**
	 * Removes the holder stored under key (primary or ext key) and returns it, or null.
	 */
	ValueHolder removeEntry(String key);

	/**
	 * Removes every holder; returns how many were removed.
	 */
	int removeEntries();

	int getEntryCount();

	/**
	 * The primary keys of the stored holders.
	 */
	Iterator<String> getKeys();
}
