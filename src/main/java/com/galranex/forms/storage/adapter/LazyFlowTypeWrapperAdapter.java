/*
 * Lazily finishes setting up a flow type once its wrapper resolves it. Proxies, and applications
 * lacking an owner or tenant, are skipped. Otherwise, while holding the optional lock, the code
 * asks the persister to initialize the flow type, then fetches and stores its deploy state. Any
 * failure is recorded on the flow type as a load error rather than thrown.
 */
package com.galranex.forms.storage.adapter;

import com.galranex.forms.core.DeployState;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.util.PersisterImpl;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.AdapterUtil;

import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LazyFlowTypeWrapperAdapter extends FlowTypeWrapperAdapter {

	private static final Logger logger = LoggerFactory.getLogger("com.obvefen.forms.storage.adapter.LazyFormTypeWrapperAdapter");
	
	private Lock lock;
	
	/**
	 * The lock may be null, in which case initialization runs without locking.
	 */
	public LazyFlowTypeWrapperAdapter(Lock lock) {
		this.lock = lock;
	}
	
	@Override
	protected void doInitialize(FlowTypeWrapper ftw, FlowType resolved) {
		// don't initialize proxies
		if (resolved.eIsProxy()) {
			return;
		}
		
		Application application = AdapterUtil.getApplication(ftw);

		if (application == null || application.getOwner() == null
				|| application.getOwner().getTenant() == null) {
			return;
		}
		
		// The lock is taken only after the cheap early returns, and it is released in finally so
		// that a failed initialization does not leave it held.
		lock();
		try {
			((PersisterImpl) getPersister()).doInitFlowType(application.getOwner(),
					application, ftw, resolved);
			
			FormSubmissionService fss = ApplicationContainer.getFormSubmissionService();
			Tenant tenant = application.getOwner().getTenant();
			DeployState state = fss.getDeployState(tenant,
					application.getOwner(), application, resolved);
			
			resolved.setDeployState(state);
		} catch (Exception e) {
			// Errors are kept on the flow type as load error 1 with the message, so the caller
			// continues and the failure can be inspected later.
			logger.warn("Could not initialize flow: " + resolved, e);
			
			resolved.setLoadError(1);
			resolved.setLoadErrorDetail("Could not initialize flow: " + e.getMessage());
		} finally {
			unlock();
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
