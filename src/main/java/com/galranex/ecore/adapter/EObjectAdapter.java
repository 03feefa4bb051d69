package com.galranex.ecore.adapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.util.EContentAdapter;

/**
 * A content adapter on an EObject (a form) that hears the changes of the object and of every
 * object contained in it, and passes each change on to the adapters registered with
 * {@link #register(Adapter, NotificationStrategy)} whose {@link NotificationStrategy} accepts
 * it. The registered adapters are not attached to the model objects themselves, so they can be
 * added and removed around one request without walking the tree.
 */
public class EObjectAdapter extends EContentAdapter {

	private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

	/**
	 * @return the EObjectAdapter attached to the target, attaching a new one when there is none
	 */
	public static EObjectAdapter get(Notifier target) {
		for (Adapter a : target.eAdapters()) {
			if (a instanceof EObjectAdapter) {
				return (EObjectAdapter) a;
			}
		}
		EObjectAdapter adapter = new EObjectAdapter();
		target.eAdapters().add(adapter);
		return adapter;
	}

	/**
	 * Passes on the changes the strategy accepts to the adapter, in registration order after the
	 * adapters registered before. Registering an adapter again only replaces its strategy.
	 *
	 * @param strategy null passes on every change
	 */
	public void register(Adapter adapter, NotificationStrategy strategy) {
		if (adapter == null) {
			return;
		}
		for (Registration r : registrations) {
			if (r.adapter == adapter) {
				r.strategy = strategy;
				return;
			}
		}
		registrations.add(new Registration(adapter, strategy));
	}

	/**
	 * Stops passing changes on to the adapter. Unknown adapters are ignored.
	 */
	public void unregister(Adapter adapter) {
		for (Registration r : registrations) {
			if (r.adapter == adapter) {
				registrations.remove(r);
			}
		}
	}

	/**
	 * Stops passing changes on to every registered adapter that is an instance of the class.
	 */
	public void unregister(Class<?> adapterClass) {
		for (Registration r : registrations) {
			if (adapterClass.isInstance(r.adapter)) {
				registrations.remove(r);
			}
		}
	}

	/**
	 * @return the first registered adapter that is an instance of the class, or null
	 */
	public <A> A getAdapter(Class<A> adapterClass) {
		for (Registration r : registrations) {
			if (adapterClass.isInstance(r.adapter)) {
				return adapterClass.cast(r.adapter);
			}
		}
		return null;
	}

	@Override
	public void notifyChanged(Notification notification) {
		// keeps this adapter on objects added to the tree and takes it off removed ones
		super.notifyChanged(notification);
		// the removal of this adapter from an object is no change of the model
		if (notification.getEventType() == Notification.REMOVING_ADAPTER) {
			return;
		}
		for (Registration r : registrations) {
			if (r.strategy == null || r.strategy.deliver(notification)) {
				r.adapter.notifyChanged(notification);
			}
		}
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == EObjectAdapter.class;
	}

	private static final class Registration {
		final Adapter adapter;
		volatile NotificationStrategy strategy;

		Registration(Adapter adapter, NotificationStrategy strategy) {
			this.adapter = adapter;
			this.strategy = strategy;
		}
	}
}
