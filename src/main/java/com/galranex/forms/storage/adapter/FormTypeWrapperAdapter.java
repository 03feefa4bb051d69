package com.galranex.forms.storage.adapter;

import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.FormTypeWrapper;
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
 * Attached to form type wrappers: a form type is stored in a resource of its own, so the wrapper
 * of a loaded application holds a proxy; when it is resolved the form type is initialized through
 * doInitialize. The adapter last constructed is the one the persister attaches (getInstance).
 */
public class FormTypeWrapperAdapter extends AdapterImpl {

	private static volatile FormTypeWrapperAdapter instance;

	public FormTypeWrapperAdapter() {
		instance = this;
	}

	public static FormTypeWrapperAdapter getInstance() {
		FormTypeWrapperAdapter a = instance;
		if (a == null) {
			a = new FormTypeWrapperAdapter();
		}
		return a;
	}

	protected Persister getPersister() {
		return PersisterManager.getPersister();
	}

	public void register(FormTypeWrapper wrapper) {
		if (!wrapper.eAdapters().contains(this)) {
			wrapper.eAdapters().add(this);
		}
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == FormTypeWrapperAdapter.class;
	}

	@Override
	public void setTarget(Notifier newTarget) {
	}

	@Override
	public void unsetTarget(Notifier oldTarget) {
	}

	@Override
	public void notifyChanged(Notification n) {
		if (n.getEventType() == Notification.RESOLVE && n.getNotifier() instanceof FormTypeWrapper
				&& n.getNewValue() instanceof FormType) {
			doInitialize((FormTypeWrapper) n.getNotifier(), (FormType) n.getNewValue());
		}
	}

	protected void doInitialize(FormTypeWrapper ftw, FormType resolved) {
		if (resolved.eIsProxy()) {
			return;
		}
		Application application = AdapterUtil.getApplication(ftw);
		if (application == null || application.getOwner() == null) {
			return;
		}
		try {
			((PersisterImpl) PersisterResourceSet.getPersister(ftw)).doInitFormType(application.getOwner(), application, ftw, resolved);
		} catch (java.io.IOException e) {
			resolved.setLoadError(1);
			resolved.setLoadErrorDetail("Could not initialize form: " + e.getMessage());
		}
	}
}
