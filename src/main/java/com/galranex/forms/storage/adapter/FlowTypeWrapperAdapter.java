/*
 * Reacts when a flow type wrapper resolves its flow type. A resolved, non-proxy flow type of an
 * application that has an owner is initialized through the persister of the wrapper's resource
 * set, and an IOException is recorded on the flow type as load error 1 with a detail message. Each
 * constructed adapter becomes the shared instance that register attaches.
 */
package com.galranex.forms.storage.adapter;

import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.Persister;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.PersisterImpl;
import com.galranex.forms.storage.util.PersisterResourceSet;
import com.galranex.forms.user.Application;
import com.galranex.util.AdapterUtil;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;

/**
 * Attached to flow type wrappers; see FormTypeWrapperAdapter. doSaveFlowType stores a flow type in
 * its own resource.
 */
public class FlowTypeWrapperAdapter extends AdapterImpl {

	private static volatile FlowTypeWrapperAdapter instance;

	/**
	 * Each construction replaces the static instance, so getInstance returns the adapter made
	 * last.
	 */
	public FlowTypeWrapperAdapter() {
		instance = this;
	}

	public static FlowTypeWrapperAdapter getInstance() {
		FlowTypeWrapperAdapter a = instance;
		// When none was made yet, the constructor both builds the adapter and installs it as the
		// instance.
		if (a == null) {
			a = new FlowTypeWrapperAdapter();
		}
		return a;
	}

	protected static Persister getPersister() {
		return PersisterManager.getPersister();
	}

	/**
	 * Saves the flow type (a new one or a copy, already in a wrapper of the application) in its
	 * own resource.
	 */
	public static void doSaveFlowType(Application application, FlowType flowType) throws java.io.IOException {
		try {
			((PersisterImpl) PersisterResourceSet.getPersister(application)).saveFlowType(application, flowType);
		} catch (com.galranex.forms.storage.WrappedException e) {
			// An IOException carried by the wrapper is rethrown as itself, so callers see the
			// checked exception; any other cause leaves the wrapper thrown.
			if (e.unwrap() instanceof java.io.IOException) {
				throw (java.io.IOException) e.unwrap();
			}
			throw e;
		}
	}

	public void register(FlowTypeWrapper wrapper) {
		// Checking first keeps one attachment per wrapper, so a resolve is not handled twice.
		if (!wrapper.eAdapters().contains(this)) {
			wrapper.eAdapters().add(this);
		}
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == FlowTypeWrapperAdapter.class;
	}

	/**
	 * Left empty because one adapter serves many wrappers; the notification's notifier gives the
	 * wrapper.
	 */
	@Override
	public void setTarget(Notifier newTarget) {
	}

	@Override
	public void unsetTarget(Notifier oldTarget) {
	}

	@Override
	public void notifyChanged(Notification n) {
		if (n.getEventType() == Notification.RESOLVE && n.getNotifier() instanceof FlowTypeWrapper
				&& n.getNewValue() instanceof FlowType) {
			doInitialize((FlowTypeWrapper) n.getNotifier(), (FlowType) n.getNewValue());
		}
	}

	protected void doInitialize(FlowTypeWrapper ftw, FlowType resolved) {
		// A proxy that failed to resolve is left alone.
		if (resolved.eIsProxy()) {
			return;
		}
		Application application = AdapterUtil.getApplication(ftw);
		// Without an application and its owner there is nothing to initialize against.
		if (application == null || application.getOwner() == null) {
			return;
		}
		try {
			((PersisterImpl) PersisterResourceSet.getPersister(ftw)).doInitFlowType(application.getOwner(), application, ftw, resolved);
		} catch (java.io.IOException e) {
			resolved.setLoadError(1);
			resolved.setLoadErrorDetail("Could not initialize flow: " + e.getMessage());
		}
	}
}
