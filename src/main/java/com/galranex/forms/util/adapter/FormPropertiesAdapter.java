package com.galranex.forms.util.adapter;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;

import com.galranex.forms.form.instance.Form;

/**
 * Named properties kept beside a form that are not part of its model (for instance the change
 * version of the form type's default form, saved with the cached form type).
 */
public class FormPropertiesAdapter extends AdapterImpl {

	private final Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * @return the adapter of the form, attaching a new one when there is none
	 */
	public static synchronized FormPropertiesAdapter get(Form form) {
		for (Adapter a : form.eAdapters()) {
			if (a instanceof FormPropertiesAdapter) {
				return (FormPropertiesAdapter) a;
			}
		}
		FormPropertiesAdapter adapter = new FormPropertiesAdapter();
		form.eAdapters().add(adapter);
		return adapter;
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == FormPropertiesAdapter.class;
	}

	public synchronized Object getProperty(String name) {
		return properties.get(name);
	}

	/** A null value removes the property. */
	public synchronized void setProperty(String name, Object value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}
}
