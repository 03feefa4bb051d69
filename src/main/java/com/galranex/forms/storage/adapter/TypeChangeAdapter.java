package com.galranex.forms.storage.adapter;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Shared adapter of the objects persisted in a resource of their own (form types, flow types,
 * color schemes): a change to the object marks its resource modified, so the next save of its
 * owner writes it.
 */
abstract class TypeChangeAdapter extends AdapterImpl {

	protected void attach(EObject object) {
		if (!object.eAdapters().contains(this)) {
			object.eAdapters().add(this);
		}
		Resource rs = object.eResource();
		if (rs != null) {
			rs.setModified(true);
		}
	}

	@Override
	public void setTarget(Notifier newTarget) {
		// shared by every registered object
	}

	@Override
	public void unsetTarget(Notifier oldTarget) {
	}

	@Override
	public void notifyChanged(Notification n) {
		if (n.isTouch() || n.getEventType() == Notification.RESOLVE || n.getEventType() == Notification.REMOVING_ADAPTER
				|| !(n.getNotifier() instanceof EObject)) {
			return;
		}
		EObject object = (EObject) n.getNotifier();
		changed(object, n);
		Resource rs = object.eResource();
		if (rs != null && !rs.isModified()) {
			rs.setModified(true);
		}
	}

	protected void changed(EObject object, Notification n) {
	}
}
