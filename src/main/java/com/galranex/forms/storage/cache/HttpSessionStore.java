/*
 * Stores ValueHolder entries as HttpSession attributes, each wrapped in a SessionEntry, and keeps
 * three in-memory indexes so an entry can be found from its key, its external key or a composite
 * type id. Servlet container callbacks fill and empty these indexes: binding and activation events
 * on SessionEntry, and attribute and session events on the store itself. A lookup first resolves a
 * key to a session through a weak reference, falling back to the current request's session, and
 * then reads the attribute. The constructor puts the instance in a static field so that
 * SessionEntry callbacks and getStore can reach it, and the last instance constructed replaces any
 * earlier one.
 */
package com.galranex.forms.storage.cache;

import com.obvefen.security.Subject;
import com.galranex.cache.FlowTypeHolder;
import com.galranex.cache.FormTypeHolder;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.web.SessionFormsListener;
import com.galranex.forms.web.Users;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.emf.ecore.EObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.metrics.CounterService;

public class HttpSessionStore implements CollectionStore,
		HttpSessionListener, HttpSessionAttributeListener {
	/**
	 * Returns the instance set by the most recent constructor call, or null if none has run yet.
	 */
	public static CollectionStore getStore() {
		return store;
	}

	/**
	 * The value actually stored in the session; its container callbacks register the wrapped
	 * holder in the store's indexes whenever it is bound or its session is reactivated.
	 */
	public static class SessionEntry implements
			HttpSessionActivationListener, Serializable,
			HttpSessionBindingListener {
		private ValueHolder holder;

		public SessionEntry(ValueHolder holder) {
			this.holder = holder;
		}

		public ValueHolder getHolder() {
			return this.holder;
		}

		@Override
		public int hashCode() {
			return this.holder.hashCode();
		}

		@Override
		public void sessionWillPassivate(HttpSessionEvent se) {
			// Passivation only logs here, and the index entries stay in place.
			if (logger.isDebugEnabled()) {
				logger.debug("sessionWillPassivate : {} (sessionId={}) from local indexes (count=" + store.size() + ")", new Object[] { this.holder.getKey(), se.getSession().getId() });
			}
		}

		@Override
		public void sessionDidActivate(HttpSessionEvent se) {
			if (logger.isDebugEnabled()) {
				logger.debug("sessionDidActivate : adding holder {} (sessionId={}) to local indexes (count=" + store.size() + ")", new Object[] { this.holder.getKey(), se.getSession().getId() });
			}
			((HttpSessionStore) getStore()).addHolder(se.getSession(), this.holder);
		}

		@Override
		public void valueBound(HttpSessionBindingEvent e) {
			if (logger.isDebugEnabled()) {
				logger.debug("valueBound : adding holder {} (sessionId={}) to local indexes (count=" + store.size() + ")", new Object[] { this.holder.getKey(), e.getSession().getId() });
			}
			((HttpSessionStore) getStore()).addHolder(e.getSession(), this.holder);
		}

		@Override
		public void valueUnbound(HttpSessionBindingEvent e) {
			// Only logs; attributeRemoved and removeEntry take care of removing the holder from
			// the indexes.
			if (logger.isDebugEnabled()) {
				logger.debug("valueUnbound : removing holder {} (sessionId={}) from local indexes (count=" + store.size() + ")", new Object[] { this.holder.getKey(), e.getSession().getId() });
			}
		}

		@Override
		public String toString() {
			return this.holder.toString();
		}
	}

	private static final Logger logger = LoggerFactory
			.getLogger("com.obvefen.forms.storage.cache.HttpSessionStore");

	private static HttpSessionStore store;
	/**
	 * Maps a holder key to a weak reference, so the index does not keep a session reachable once
	 * the container drops it.
	 */
	private final Map<String, WeakReference<HttpSession>> sessionsByKeys = new ConcurrentHashMap<String, WeakReference<HttpSession>>();

	/**
	 * Maps an external key to the primary holder key, so lookups by either key reach the same
	 * entry.
	 */
	private final Map<String, String> sessionsByExtKeys = new ConcurrentHashMap<String, String>();

	/**
	 * Maps "typeId!appId!ownerId!tenantId" to the primary holder key.
	 */
	private final Map<String, String> sessionsByTypeIds = new ConcurrentHashMap<String, String>();

	@Autowired
	HttpServletRequest request;

	@Autowired
	CounterService counterService;

	public HttpSessionStore() {
		store = this;
	}

	public int size() {
		return this.sessionsByKeys.size();
	}

	public CounterService getCounterService() {
		return this.counterService;
	}

	/**
	 * Resolution order: primary key, then external key (for example "x" maps to "k1" and the
	 * reference stored for "k1" is used), then the request's session, which is created only when
	 * create is true. A cleared weak reference removes its stale index entry before the fallback
	 * to the request session.
	 */
	protected HttpSession getSession(String key, boolean create) {
		HttpSession session = null;
		WeakReference<HttpSession> ref = (WeakReference) this.sessionsByKeys
				.get(key);
		if ((ref == null) || (ref.get() == null)) {
			String primaryKey = this.sessionsByExtKeys.get(key);
			if (primaryKey != null) {
				key = primaryKey;
				ref = (WeakReference) this.sessionsByKeys.get(key);
			}
		}
		if (ref != null) {
			session = ref.get();
			if ((session == null) && (key != null))
				this.sessionsByKeys.remove(key);
		}
		if (session == null)
			session = this.request.getSession(create);
		return session;
	}

	public int getEntryCount() {
		return this.sessionsByKeys.size();
	}

	/**
	 * A key-set iterator over a ConcurrentHashMap is weakly consistent, so it does not fail when
	 * the indexes change during iteration.
	 */
	public Iterator<String> getKeys() {
		return this.sessionsByKeys.keySet().iterator();
	}

	/**
	 * Returns null when the session belongs to a different subject. If the given key is not an
	 * attribute name, it is retried through its mapped primary key.
	 */
	public ValueHolder getEntry(Subject subject, String key) {
		HttpSession session = getSession(key, false);

		if (session != null) {
			if (!isSessionFromSubject(session, subject)) {
				return null;
			}
			ValueHolder holder = getHolder(session, key);
			if (holder == null) {
				key = this.sessionsByExtKeys.get(key);
				if (key != null) {
					holder = getHolder(session, key);
				}
			}
			return holder;
		}
		return null;
	}

	/**
	 * The typeId must be in the composite form built by addHolder; the method returns null when
	 * that id is not indexed or no session is found for it.
	 */
	public TypedHolder getEntryByTypeId(String typeId) {
		if (typeId == null) {
			return null;
		}
		String holderKey = this.sessionsByTypeIds.get(typeId);

		if (holderKey != null) {
			HttpSession session = getSession(holderKey, false);
			if (session != null) {
				ValueHolder holder = getHolder(session, holderKey);
				return (TypedHolder) holder;
			}
		}
		return null;
	}

	public void putEntry(String entryKey, ValueHolder entry) {
		// Setting the attribute makes the container call SessionEntry.valueBound, which indexes
		// the holder, so this method makes no direct addHolder call.
		HttpSession session = getSession(entryKey, true);

		if (session != null)
			setHolder(session, entryKey, entry);
	}

	public ValueHolder removeEntry(String entryKey) {
		HttpSession session = getSession(entryKey, false);
		return removeEntry(session, entryKey);
	}

	/**
	 * Removes the attribute under whichever key matched, either the given key or its mapped
	 * primary key, and then unindexes the holder.
	 */
	protected ValueHolder removeEntry(HttpSession session, String key) {
		if (session == null) {
			return null;
		}
		ValueHolder entry = getHolder(session, key);
		if (entry == null) {
			key = this.sessionsByExtKeys.get(key);
			if (key != null) {
				entry = getHolder(session, key);
			}
		}
		if (entry != null) {
			session.removeAttribute(key);
			removeHolder(session, entry);
		}
		return entry;
	}

	/**
	 * Counts only the entries that were actually removed from a live session. Every index entry is
	 * dropped, including those whose session has been collected, and the concurrent map allows
	 * removeEntry to change it during this iteration.
	 */
	public int removeEntries() {
		int i = 0;

		Iterator<Map.Entry<String, WeakReference<HttpSession>>> iter = this.sessionsByKeys
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, WeakReference<HttpSession>> current = iter.next();

			WeakReference<HttpSession> ref = (WeakReference) current.getValue();
			if (ref != null) {
				HttpSession session = ref.get();
				if (session != null) {
					String entryKey = current.getKey();
					if (removeEntry(session, entryKey) != null) {
						i++;
					}
				}
			}
			iter.remove();
		}
		return i;
	}

	@Override
	public void attributeAdded(HttpSessionBindingEvent se) {
		logger.debug(se.getSession().getId()
				+ " :: attributeAdded({}, {})", se.getName(), se.getValue());
		HttpSession session = se.getSession();
		Object value = se.getValue();
		// Only SessionEntry values are indexed; any other value is just checked and logged.
		if ((value instanceof SessionEntry)) {
			addHolder(session, ((SessionEntry) value).getHolder());
		} else {
			checkValue(session, se.getName(), value);
		}
	}

	public void attributeRemoved(HttpSessionBindingEvent se) {
		logger.debug(se.getSession().getId()
				+ " :: attributeRemoved({}, {})", se.getName(), se.getValue());
		Object value = se.getValue();
		if ((value instanceof SessionEntry)) {
			ValueHolder holder = ((SessionEntry) value).getHolder();
			removeHolder(se.getSession(), holder);
			// When SessionFormsListener reports the session as invalid, the holder's instances are
			// also cleaned up, not just unindexed.
			if (SessionFormsListener.isInvalid(se.getSession())) {
				cleanupSessionEntry(holder);
			}
		}
	}
	//if a session is invalidated remove associated instances.
	private static void cleanupSessionEntry(ValueHolder holder) {
		// Only TypedHolders carry tenant and owner ids; if no tenant is found, nothing is cleaned
		// up.
		if ((holder instanceof TypedHolder)) {
			TypedHolder th = (TypedHolder) holder;

			Tenant t = UserUtil.getTenant(th.getTenantId());
			if (t != null) {
				User user = Users.getInstance().getUser(t, th.getOwnerId());
				try {
					SessionFormsListener.cleanupInstances(user, holder);
				} catch (IOException e) {
					// A failed cleanup is only logged and does not stop the attribute removal.
					logger.warn("Could not cleanup holder resources to : {}", holder);
				}
			}
		}
	}

	public void attributeReplaced(HttpSessionBindingEvent se) {
		logger.debug(se.getSession().getId()
				+ " :: attributeReplaced({}, {})", se.getName(), se.getValue());
	}

	public void sessionCreated(HttpSessionEvent se) {
		// Indexes any SessionEntry attributes already present in the new session.
		addHolders(se.getSession());
	}

	public void sessionDestroyed(HttpSessionEvent se) {
		// Entries are matched by identity against the destroyed session, and only the primary-key
		// map is pruned here; the external-key and type-id maps are left as they are.
		Iterator<Map.Entry<String, WeakReference<HttpSession>>> entries = this.sessionsByKeys
				.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, WeakReference<HttpSession>> entry = entries
					.next();
			if ((entry.getValue() == null)
					|| ((entry.getValue()).get() != se.getSession()))
				continue;
			logger.debug("Instances index REMOVED {} (Session destroyed): {}",
					entry.getKey(), se.getSession().getId());
			entries.remove();
		}
	}

	public String toString() {
		return super.toString() + " - " + this.sessionsByKeys + ", "
				+ this.sessionsByExtKeys;
	}

	/**
	 * Returns how many SessionEntry attributes were indexed. Attributes of other types add
	 * nothing.
	 */
	protected int addHolders(HttpSession session) {
		int total = 0;

		Enumeration<String> names = getAttributeNames(session);

		while (names.hasMoreElements()) {
			String name = names.nextElement();
			ValueHolder holder = getHolder(session, name);
			if (holder != null)
				total += addHolder(session, holder);
		}
		return total;
	}

	protected int removeHolders(HttpSession session) {
		int total = 0;

		Enumeration<String> names = getAttributeNames(session);

		while (names.hasMoreElements()) {
			String name = names.nextElement();
			ValueHolder holder = getHolder(session, name);
			if (holder != null)
				total += removeHolder(session, holder);
		}
		return total;
	}

	/**
	 * Only logs; values that are not serializable are still kept in the session, with a warning.
	 */
	private void checkValue(HttpSession session, String name, Object value) {
		if ((value instanceof EObject))
			logger.debug("EObject added to session {}: {}", session.getId(),
					name + "=" + value);
		if (!(value instanceof Serializable)) {
			logger.warn("Object not serializable added to session {}: {}",
					session.getId(), name + "=" + value);
		}
		if ((value instanceof User))
			logger.debug("currentUser added/replaced in session {}: {}",
					session.getId(), name + "=" + value);
	}

	protected int addHolder(HttpSession session, ValueHolder holder) {
		if (holder == null) {
			return 0;
		}
		this.sessionsByKeys.put(holder.getKey(),
				new WeakReference<HttpSession>(session));
		if (holder.getExtKey() != null) {
			this.sessionsByExtKeys.put(holder.getExtKey(), holder.getKey());
		}
		// The composite type id is built only for flow and form type holders; for example typeId
		// "t", appId "a", ownerId "o", tenantId "n" gives "t!a!o!n".
		if (((holder instanceof FlowTypeHolder))
				|| ((holder instanceof FormTypeHolder))) {
			TypedHolder typedHolder = (TypedHolder) holder;
			String typeId = typedHolder.getTypeId() + "!"
					+ typedHolder.getAppId() + "!" + typedHolder.getOwnerId()
					+ "!" + typedHolder.getTenantId();
			this.sessionsByTypeIds.put(typeId, holder.getKey());
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Instances index ADDED {}: {}",
					holder.getKey() + " / " + holder.getExtKey() + " in "
							+ session.getId(), holder);
		}
		// Returns 1 for each holder indexed, which addHolders sums into its total.
		return 1;
	}

	protected int removeHolder(HttpSession session, ValueHolder holder) {
		if (holder == null) {
			return 0;
		}
		this.sessionsByKeys.remove(holder.getKey());
		if (holder.getExtKey() != null) {
			this.sessionsByExtKeys.remove(holder.getExtKey());
		}
		// Here the same composite key is rebuilt for any TypedHolder, so it matches what addHolder
		// stored for flow and form holders.
		if ((holder instanceof TypedHolder)) {
			TypedHolder typedHolder = (TypedHolder) holder;
			String typeId = typedHolder.getTypeId() + "!"
					+ typedHolder.getAppId() + "!" + typedHolder.getOwnerId()
					+ "!" + typedHolder.getTenantId();
			this.sessionsByTypeIds.remove(typeId);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Instances index REMOVED {}: {}",
					holder.getKey() + " / " + holder.getExtKey() + " in "
							+ session.getId(), holder);
		}
		return 1;
	}

	/**
	 * Returns an empty enumeration when the session is null or when reading its names throws, so
	 * callers can loop over the result without a try block.
	 */
	public static Enumeration<String> getAttributeNames(HttpSession session) {
		try {
			if (session != null)
				return session.getAttributeNames();
		} catch (Exception e) {
			logger.info(
					"Could not get attribute names in session "
							+ session.getId()
							+ " (the session was probably invalidated). Exception: {}",
					e.getMessage());
		}

		return new Enumeration<String>() {
			public boolean hasMoreElements() {
				return false;
			}

			public String nextElement() {
				throw new NoSuchElementException();
			}
		};
	}

	/**
	 * Returns null for a missing attribute or for a value that is not a SessionEntry.
	 */
	private static ValueHolder getHolder(HttpSession session, String name) {
		Object value = getAttribute(session, name);

		if ((value instanceof SessionEntry)) {
			return ((SessionEntry) value).getHolder();
		}
		return null;
	}

	private static void setHolder(HttpSession session, String name,
			ValueHolder holder) {
		setAttribute(session, name, new SessionEntry(holder));
	}

	/**
	 * A null subject, or a session without an "auth.subject" attribute, counts as a match;
	 * otherwise the two subjects must be equal.
	 */
	private boolean isSessionFromSubject(HttpSession session, Subject subject) {
		if (subject == null) {
			return true;
		}
		Subject sessionSubject = (Subject) session.getAttribute("auth.subject");
		if (sessionSubject == null) {
			return true;
		}
		return sessionSubject.equals(subject);
	}

	/**
	 * Returns null instead of throwing when the session is null or the read fails.
	 */
	public static Object getAttribute(HttpSession session, String name) {
		if (session == null) {
			return null;
		}
		try {
			return session.getAttribute(name);
		} catch (Exception e) {
			logger.info(
					"Could not get attribute " + name + " in session "
							+ session.getId()
							+ " (the session was probably invalidated). Exception: {}",
					e.getMessage());
		}
		return null;
	}

	/**
	 * Does nothing for a null session; a failure is logged and not thrown.
	 */
	public static void setAttribute(HttpSession session, String name,
			Object value) {
		if (session != null)
			try {
				session.setAttribute(name, value);
			} catch (Exception e) {
				logger.info(
						"Could not set attribute " + name + " in session "
								+ session.getId()
								+ " (the session was probably invalidated). Exception: {}",
						e.getMessage());
			}
	}
}
