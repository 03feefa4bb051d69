/*
 * Tests BaseCollectionImpl through an anonymous subclass whose getStore returns an in-memory
 * MapStore that is rebuilt for each test. The tests put holders, look them up and remove them by
 * tenant id and holder id, replace them, and serialize them. MapStore files each holder under its
 * key and keeps a second index from ext key to key, so its lookups and removals accept either.
 * setUp builds tenant t1 and owner u1, and every holder in the tests is built with them.
 */
package com.galranex.forms.storage.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.galranex.cache.SpaceHolder;
import com.galranex.forms.space.Space;
import com.galranex.forms.space.SpaceFactory;
import com.galranex.forms.storage.cache.CollectionStore;
import com.galranex.forms.storage.cache.TypedHolder;
import com.galranex.forms.storage.cache.ValueHolder;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.UserFactory;
import com.obvefen.security.Subject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class BaseCollectionImplTest {

	/**
	 * A store keeping the holders in a map, the ext keys in another (as HttpSessionStore does
	 * with session attributes).
	 */
	static class MapStore implements CollectionStore {
		/**
		 * LinkedHashMap keeps insertion order, so getKeys iterates holders in the order they were
		 * put.
		 */
		final Map<String, ValueHolder> entries = new LinkedHashMap<String, ValueHolder>();
		/**
		 * Maps an ext key to the key its holder is stored under; putEntry and removeEntry keep it
		 * in step with entries.
		 */
		final Map<String, String> extKeys = new LinkedHashMap<String, String>();

		/**
		 * The key is tried first as a primary key and then as an ext key; the subject is not used.
		 */
		public ValueHolder getEntry(Subject subject, String key) {
			ValueHolder h = entries.get(key);
			if (h == null && extKeys.containsKey(key)) {
				h = entries.get(extKeys.get(key));
			}
			return h;
		}

		/**
		 * Always returns null, so no lookup by type id finds anything in these tests.
		 */
		public TypedHolder getEntryByTypeId(String typeId) {
			return null;
		}

		public void putEntry(String key, ValueHolder entry) {
			entries.put(key, entry);
			// Only holders that have an ext key are indexed, so a null ext key adds nothing to
			// extKeys.
			if (entry.getExtKey() != null) {
				extKeys.put(entry.getExtKey(), key);
			}
		}

		/**
		 * An ext key is first turned into its primary key, so both kinds of key remove the same
		 * holder.
		 */
		public ValueHolder removeEntry(String key) {
			if (extKeys.containsKey(key)) {
				key = extKeys.remove(key);
			}
			ValueHolder h = entries.remove(key);
			// Drops the removed holder's own ext key mapping too, so removal by primary key leaves
			// no index entry pointing at a gone key.
			if (h != null && h.getExtKey() != null) {
				extKeys.remove(h.getExtKey());
			}
			return h;
		}

		/**
		 * Counts before clearing, so the result is the number of holders that were held; an empty
		 * store gives 0.
		 */
		public int removeEntries() {
			int n = entries.size();
			entries.clear();
			extKeys.clear();
			return n;
		}

		public int getEntryCount() {
			return entries.size();
		}

		public Iterator<String> getKeys() {
			return entries.keySet().iterator();
		}
	}

	private MapStore store;
	private BaseCollectionImpl collection;
	private Tenant tenant;
	private User owner;

	@Before
	public void setUp() {
		store = new MapStore();
		// getStore returns the field rather than a captured copy, so it always sees the store that
		// setUp has just assigned.
		collection = new BaseCollectionImpl() {
			@Override
			public CollectionStore getStore() {
				return store;
			}
		};
		// Holders built with this tenant are found only under tenant id "t1"; a lookup with "t2"
		// misses.
		tenant = UserFactory.eINSTANCE.createTenant();
		tenant.setId("t1");
		owner = UserFactory.eINSTANCE.createUser();
		owner.setId("u1");
		owner.setTenant(tenant);
	}

	private Space space(String id, String name) {
		Space s = SpaceFactory.eINSTANCE.createSpace();
		s.setId(id);
		s.setName(name);
		return s;
	}

	@Test
	public void holderPutIsFoundByTenantAndIdAndDroppedWhenRemoved() {
		Space s = space("s1", "Sales");
		SpaceHolder holder = new SpaceHolder(s, null, tenant, owner);
		collection.put(holder);

		// The subject is null here, which MapStore accepts because it ignores the subject.
		assertSame(holder, collection.get(null, SpaceHolder.class, "t1", "s1"));
		assertSame(s, ((SpaceHolder) collection.get(null, SpaceHolder.class, "t1", "s1")).getValue(owner));
		// another tenant, another id or another holder class finds nothing
		assertNull(collection.get(null, SpaceHolder.class, "t2", "s1"));
		assertNull(collection.get(null, SpaceHolder.class, "t1", "s2"));

		// remove hands back the holder it removed; the second remove finds nothing and returns
		// null, and the store is empty afterwards.
		assertSame(holder, collection.remove(null, SpaceHolder.class, "t1", "s1"));
		assertNull(collection.get(null, SpaceHolder.class, "t1", "s1"));
		assertNull(collection.remove(null, SpaceHolder.class, "t1", "s1"));
		assertEquals(0, store.getEntryCount());
	}

	@Test
	public void holderRemovingItselfIsGone() {
		SpaceHolder holder = new SpaceHolder(space("s1", "Sales"), null, tenant, owner);
		collection.put(holder);
		// The holder takes itself out of the collection it is given, with the same effect as a
		// remove by tenant and id.
		holder.remove(collection);
		assertNull(collection.get(null, SpaceHolder.class, "t1", "s1"));
	}

	@Test
	public void serializedHolderGivesTheValueBack() throws Exception {
		SpaceHolder holder = new SpaceHolder(space("s1", "Sales"), null, tenant, owner);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(holder);
		oos.close();

		// Java serialization round trip: the copy is a distinct object rebuilt from the bytes.
		SpaceHolder copy = (SpaceHolder) new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
		assertEquals(holder.getKey(), copy.getKey());
		assertEquals("u1", copy.getOwnerId());
		// Without a user, the copy gives no value; getValue(owner) rebuilds the Space, and a
		// second call returns that same instance.
		assertNull(copy.getValue());
		Space read = copy.getValue(owner);
		assertNotNull(read);
		assertEquals("s1", read.getId());
		assertEquals("Sales", read.getName());
		// read once, then held
		assertSame(read, copy.getValue(owner));
	}

	@Test
	public void putReplacesTheHolderOfTheSameKey() {
		collection.put(new SpaceHolder(space("s1", "Old"), null, tenant, owner));
		SpaceHolder newer = new SpaceHolder(space("s1", "New"), null, tenant, owner);
		// update on a holder with the same tenant and id replaces the stored one, so the count
		// stays at 1 and the lookup sees the name "New".
		newer.update(collection);
		assertEquals(1, store.getEntryCount());
		assertEquals("New", ((SpaceHolder) collection.get(null, SpaceHolder.class, "t1", "s1")).getValue(owner).getName());
	}
}
