/*
 * Initializes a resolved application for its owner while holding an optional lock. Under that lock
 * it sets up the application root through the persister and upgrades the application inside a
 * transaction. For virtual applications it then loads the linked tenant and user. Any failure is
 * caught and stored on the application as a load error rather than thrown to the caller.
 */
package com.galranex.forms.storage.adapter;

import com.obvefen.upgrade.Upgrade;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.PersisterImpl;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LazyUserAdapter extends UserAdapter {
	
	private static final Logger logger = LoggerFactory.getLogger("com.obvefen.forms.storage.adapter.LazyUserAdapter");

	/**
	 * May be null, in which case lock and unlock do nothing and initialization is not serialised.
	 */
	private Lock lock;

	public LazyUserAdapter(Lock lock) {
		this.lock = lock;
	}

	@Override
	protected void doInitialize(User owner, Application resolved) {
		// don't initialize proxies
		if (resolved.eIsProxy()) {
			// Proxies get no load error, and the lock is never taken for them.
			return;
		}
		User globalUser = ApplicationContainer.getGlobalUser();
		
		// setup application root
		lock();
		try {
			((PersisterImpl) getPersister()).initializeApplication(globalUser, owner, resolved);
			
			upgrade(resolved);

			if (resolved.isVirtual()) {
				String vUserId = resolved.getVirtualUserId();
				String vTenantId = resolved.getVirtualTenantId();
				logger.info("Loading linked application {} ({}) ...", resolved, vUserId + '@' + vTenantId);
				((PersisterImpl) getPersister()).load(vTenantId, vUserId, globalUser, false);
			}
				
		} catch (Throwable e) {			
			// record the failure on the application instead of propagating it
			logger.warn("Could not initialize application : " + resolved, e);
			
			// Because Throwable is caught, even errors become load error code 1 with the message
			// as detail, and the finally block still releases the lock.
			resolved.setLoadError(1);
			resolved.setLoadErrorDetail("Could not initialize application: " + e.getMessage());
		} finally {
			unlock();
		}
	}

	private void upgrade(Application resolved) throws IOException {
		boolean master = false;

		// beginTransaction reports whether this call started the transaction, and only then is it
		// committed here; clearing master after the commit stops the finally block from rolling
		// back, while an exception from the upgrade leaves master set and triggers the rollback.
		master = PersisterManager.getPersister().beginTransaction();
		try {
			Upgrade.upgradeApplication(resolved, ApplicationContainer.getObvefenVersion());

			if (master) {
				PersisterManager.getPersister().commitTransaction();
				master = false;
			}
		} finally {
			if (master) {
				PersisterManager.getPersister().rollbackTransaction();
			}
		}
	}

	private void lock() {
		if (lock != null) {
			lock.lock();
		}
	}

	private void unlock() {
		if (lock != null) {
			lock.unlock();
		}
	}
}
