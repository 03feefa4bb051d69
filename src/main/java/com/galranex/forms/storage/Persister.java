package com.galranex.forms.storage;

import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.eclipse.emf.common.util.URI;

/**
 * Saves and loads the model resources (tenants, users with their applications) as XML through
 * the persister URI handler.
 */
public interface Persister {

	/**
	 * Told about every user reloaded by reloadInvalidResources.
	 */
	interface ReloadCallback {
		void onReloaded(Tenant t, User user) throws IOException;
	}

	URI getURI(String path);

	/**
	 * Starts a transaction for the current thread. Returns true when this call started it (the
	 * caller is the master and must commit or roll back), false when one is already running.
	 */
	boolean beginTransaction();

	void commitTransaction();

	/**
	 * Does nothing when no transaction is running, e.g. after commitTransaction.
	 */
	void rollbackTransaction();

	/**
	 * Runs the callable inside a transaction, committing when it returns. Any exception rolls the
	 * transaction back and reaches the caller in a WrappedException.
	 */
	<T> T doInTransaction(Callable<T> callable);

	void save(Tenant tenant);

	/**
	 * Saves the user together with its applications.
	 */
	void save(User user);

	/**
	 * The user already loaded in memory, or null.
	 */
	User getUser(String tenantId, String userId) throws IOException;

	/**
	 * Loads the user from the store; null when it is not stored. A loaded user is returned by
	 * getUser afterwards.
	 */
	User load(String tenantId, String userId, User globalUser) throws IOException;

	/**
	 * Ids of the users stored for the tenant.
	 */
	Iterator<String> getUsers(String tenantId) throws IOException;

	boolean removeUser(String tenantId, String userId) throws IOException;

	boolean removeTenant(String tenantId) throws IOException;

	/**
	 * Every stored tenant, loaded.
	 */
	Iterator<Tenant> loadTenantList() throws IOException;
}
