package com.galranex.forms.storage.adapter;

import java.lang.reflect.Constructor;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;

/**
 * Adapts model objects to adapter classes: adapt(target, SomeAdapter.class) gives the adapter of
 * that class already on the target, or attaches a new one (made by the class's no-argument
 * constructor; the storage adapters give their installed instance).
 */
public class UserAdapterFactory extends AdapterFactoryImpl {

	public static final UserAdapterFactory INSTANCE = new UserAdapterFactory();

	@Override
	public boolean isFactoryForType(Object type) {
		return type instanceof Class && Adapter.class.isAssignableFrom((Class<?>) type);
	}

	@Override
	public Adapter adapt(Notifier target, Object type) {
		for (Adapter a : target.eAdapters()) {
			if (a.isAdapterForType(type) || (type instanceof Class && ((Class<?>) type).isInstance(a))) {
				return a;
			}
		}
		return adaptNew(target, type);
	}

	@Override
	protected Adapter createAdapter(Notifier target, Object type) {
		if (!isFactoryForType(type)) {
			return null;
		}
		if (type == UserAdapter.class) {
			return UserAdapter.getInstance();
		}
		if (type == FormTypeWrapperAdapter.class) {
			return FormTypeWrapperAdapter.getInstance();
		}
		if (type == FlowTypeWrapperAdapter.class) {
			return FlowTypeWrapperAdapter.getInstance();
		}
		if (type == FormTypeAdapter.class) {
			return FormTypeAdapter.INSTANCE;
		}
		if (type == FlowTypeAdapter.class) {
			return FlowTypeAdapter.INSTANCE;
		}
		if (type == ColorSchemeAdapter.class) {
			return ColorSchemeAdapter.INSTANCE;
		}
		try {
			Constructor<?> c = ((Class<?>) type).getDeclaredConstructor();
			c.setAccessible(true);
			return (Adapter) c.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create an adapter of " + type, e);
		}
	}
}
