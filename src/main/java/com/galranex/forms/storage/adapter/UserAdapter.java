package com.galranex.forms.storage.adapter;

import com.galranex.forms.storage.Persister;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.PersisterImpl;
import com.galranex.forms.storage.util.PersisterResourceSet;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Attached to loaded users: an application is stored in a resource of its own, so a loaded user
 * holds proxies for its applications; when one is resolved (first use) it is initialized through
 * doInitialize. The adapter last constructed is the one the persister attaches (getInstance).
 */
public class UserAdapter extends AdapterImpl {

	private static volatile UserAdapter instance;

	public UserAdapter() {
		instance = this;
	}

	/**
	 * The installed adapter; a plain UserAdapter when none was constructed.
	 */
	public static UserAdapter getInstance() {
		UserAdapter a = instance;
		if (a == null) {
			a = new UserAdapter();
		}
		return a;
	}

	protected Persister getPersister() {
		return PersisterManager.getPersister();
	}

	/**
	 * Attaches the adapter to the user once.
	 */
	public void register(User user) {
		if (!user.eAdapters().contains(this)) {
			user.eAdapters().add(this);
		}
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == UserAdapter.class;
	}

	@Override
	public void setTarget(Notifier newTarget) {
		// shared by every user: the notifier of each notification is the user
	}

	@Override
	public void unsetTarget(Notifier oldTarget) {
	}

	@Override
	public void notifyChanged(Notification n) {
		if (n.getEventType() == Notification.RESOLVE && n.getNotifier() instanceof User
				&& n.getNewValue() instanceof Application && n.getFeature() instanceof EStructuralFeature
				&& "applications".equals(((EStructuralFeature) n.getFeature()).getName())) {
			doInitialize((User) n.getNotifier(), (Application) n.getNewValue());
		}
	}

	/**
	 * Initializes an application just resolved; proxies are left alone.
	 */
	protected void doInitialize(User owner, Application resolved) {
		if (resolved.eIsProxy()) {
			return;
		}
		((PersisterImpl) PersisterResourceSet.getPersister(owner)).initializeApplication(null, owner, resolved);
	}
}
