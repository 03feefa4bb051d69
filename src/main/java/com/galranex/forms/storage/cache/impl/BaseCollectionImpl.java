package com.galranex.forms.storage.cache.impl;

import com.galranex.forms.core.Type;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.storage.cache.CollectionStore;
import com.galranex.forms.storage.cache.TypedHolder;
import com.galranex.forms.storage.cache.ValueHolder;
import com.obvefen.security.Subject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Collection over a CollectionStore: holders are stored under their key; a lookup by class,
 * tenant and (ext) id builds the same key the holder gives.
 */
public abstract class BaseCollectionImpl extends CollectionManager {

	public abstract CollectionStore getStore();

	private CollectionStore store() {
		CollectionStore store = getStore();
		if (store == null) {
			throw new IllegalStateException("No collection store");
		}
		return store;
	}

	@Override
	public void put(ValueHolder holder) {
		store().putEntry(holder.getKey(), holder);
	}

	@Override
	public ValueHolder get(Subject subject, Class<? extends ValueHolder> type, String tenantId, String id) {
		if (id == null) {
			return null;
		}
		return checkType(type, store().getEntry(subject, ValueHolderImpl.key(type, new String[] { id, tenantId })));
	}

	@Override
	public ValueHolder getByExtId(Subject subject, Class<? extends ValueHolder> type, String tenantId, String extId) {
		if (extId == null) {
			return null;
		}
		return checkType(type, store().getEntry(subject, ValueHolderImpl.key(type, new String[] { extId, tenantId })));
	}

	@Override
	public TypedHolder getByTypeId(String typeId) {
		return store().getEntryByTypeId(typeId);
	}

	/**
	 * A holder of another subject is not removed. The subject is the one of the holder (id@tenant,
	 * as FormTypeResource compares them), whichever of its sessions holds it: a form resumed in a
	 * new session takes the id of the form left in the old one.
	 */
	@Override
	public ValueHolder remove(Subject subject, Class<? extends ValueHolder> type, String tenantId, String id) {
		if (id == null) {
			return null;
		}
		String key = ValueHolderImpl.key(type, new String[] { id, tenantId });
		if (subject != null) {
			ValueHolder held = store().getEntry(null, key);
			if (held == null || !(subject.getId() + "@" + subject.getTenantId()).equals(held.getSubjectId())) {
				return null;
			}
		}
		return store().removeEntry(key);
	}

	@Override
	public ValueHolder removeByExtId(Class<? extends ValueHolder> type, String tenantId, String extId) {
		if (extId == null) {
			return null;
		}
		return store().removeEntry(ValueHolderImpl.key(type, new String[] { extId, tenantId }));
	}

	/**
	 * Removes the holder itself (under its own key, which may differ from the class/id one).
	 */
	public ValueHolder remove(ValueHolder holder) {
		return store().removeEntry(holder.getKey());
	}

	@Override
	public Iterator<ValueHolder> getAll(Subject subject, Type type) {
		final List<ValueHolder> holders = new ArrayList<ValueHolder>();
		String typeId = type != null ? type.getId() : null;
		CollectionStore store = store();
		Iterator<String> keys = store.getKeys();
		while (keys.hasNext()) {
			ValueHolder h = store.getEntry(subject, keys.next());
			if (h instanceof TypedHolder && (typeId == null || typeId.equals(((TypedHolder) h).getTypeId()))) {
				holders.add(h);
			}
		}
		return new Iterator<ValueHolder>() {
			private int next = 0;
			private ValueHolder current;

			public boolean hasNext() {
				return next < holders.size();
			}

			public ValueHolder next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				current = holders.get(next++);
				return current;
			}

			public void remove() {
				if (current == null) {
					throw new IllegalStateException();
				}
				BaseCollectionImpl.this.remove(current);
				current = null;
			}
		};
	}

	private static ValueHolder checkType(Class<? extends ValueHolder> type, ValueHolder h) {
		return type.isInstance(h) ? h : null;
	}
}
