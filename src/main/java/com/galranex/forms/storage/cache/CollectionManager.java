package com.galranex.forms.storage.cache;

import com.galranex.forms.core.Type;
import com.obvefen.security.Subject;

import java.util.Iterator;

/**
 * The cache of the application's holders (forms and flows being used or edited, spaces). The
 * installed collection is reached through get(); set() installs it at start-up.
 */
public abstract class CollectionManager {

	private static volatile CollectionManager collection;

	public static CollectionManager get() {
		CollectionManager c = collection;
		if (c == null) {
			throw new IllegalStateException("No holder collection installed");
		}
		return c;
	}

	public static void set(CollectionManager c) {
		collection = c;
	}

	/**
	 * Stores the holder under its key (and ext key), replacing any holder with the same key.
	 */
	public abstract void put(ValueHolder holder);

	/**
	 * The holder of the value with the given id, or null.
	 */
	public abstract ValueHolder get(Subject subject, Class<? extends ValueHolder> type, String tenantId, String id);

	/**
	 * The holder put with the given external id, or null.
	 */
	public abstract ValueHolder getByExtId(Subject subject, Class<? extends ValueHolder> type, String tenantId,
			String extId);

	/**
	 * The form or flow type holder of typeId!appId!ownerId!tenantId, or null.
	 */
	public abstract TypedHolder getByTypeId(String typeId);

	/**
	 * Removes the holder of the value with the given id; returns it, or null when there was none
	 * (or it belongs to another subject).
	 */
	public abstract ValueHolder remove(Subject subject, Class<? extends ValueHolder> type, String tenantId, String id);

	public abstract ValueHolder removeByExtId(Class<? extends ValueHolder> type, String tenantId, String extId);

	/**
	 * The typed holders of the subject whose type is the given one. The iterator's remove drops
	 * the current holder from the collection.
	 */
	public abstract Iterator<ValueHolder> getAll(Subject subject, Type type);
}
