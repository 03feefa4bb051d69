package com.galranex.util;

import com.galranex.ecore.adapter.EObjectAdapter;
import com.galranex.forms.core.Type;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.user.Application;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Finds the adapters and owners of model objects.
 */
public class AdapterUtil {

	/**
	 * The EObjectAdapter of an object (form), which dispatches its notifications to the
	 * registered listeners (accumulators, data adapters). It is attached on first use. A null
	 * object gives null.
	 */
	public static EObjectAdapter getEObjectAdapter(EObject eObject) {
		if (eObject == null)
			return null;
		EList<Adapter> adapters = eObject.eAdapters();
		synchronized (adapters) {
			return EObjectAdapter.get(eObject);
		}
	}

	/**
	 * The application holding the wrapper, or null when the wrapper is null or not in an
	 * application.
	 */
	public static Application getApplication(FormTypeWrapper wrapper) {
		return wrapper != null ? application(wrapper.eContainer()) : null;
	}

	public static Application getApplication(FlowTypeWrapper wrapper) {
		return wrapper != null ? application(wrapper.eContainer()) : null;
	}

	/**
	 * The application holding the form type's wrapper, or null.
	 */
	public static Application getApplication(FormType formType) {
		return formType != null ? getApplication(formType.getWrapper()) : null;
	}

	/**
	 * The application holding the flow type's wrapper, or null.
	 */
	public static Application getApplication(FlowType flowType) {
		return flowType != null ? getApplication(flowType.getWrapper()) : null;
	}

	/**
	 * The application of a form or flow type; null for other types.
	 */
	public static Application getApplication(Type type) {
		if (type instanceof FormType)
			return getApplication((FormType) type);
		if (type instanceof FlowType)
			return getApplication((FlowType) type);
		return null;
	}

	private static Application application(EObject container) {
		return container instanceof Application ? (Application) container : null;
	}
}
