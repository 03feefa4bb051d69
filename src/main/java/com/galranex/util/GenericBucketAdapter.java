package com.galranex.util;

import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * A bucket of named run-time values attached to a model object, e.g. "revision", "formId" and
 * "counter" of a form, "readonly" of a flow, "saas_quick_trial" of a tenant, "template-app" of
 * an installed template application, "dirty" of a form activity type.
 * <p>
 * Forms, flows, tenants and form activity types get a bucket on first use. Applications, form
 * types, flow types, activity types and submissions have one only when it was created with
 * {@link #GenericBucketAdapter(Notifier)} (installed templates) or through another get; for
 * those get returns null otherwise.
 */
public class GenericBucketAdapter extends AdapterImpl {

	private final Map<String, Object> values = new HashMap<String, Object>();

	/**
	 * Creates a bucket and attaches it to the target.
	 */
	public GenericBucketAdapter(Notifier target) {
		if (target != null) {
			EList<Adapter> adapters = target.eAdapters();
			synchronized (adapters) {
				adapters.add(this);
			}
		}
	}

	public static GenericBucketAdapter get(Form form) {
		return getOrCreate(form);
	}

	public static GenericBucketAdapter get(Flow flow) {
		return getOrCreate(flow);
	}

	public static GenericBucketAdapter get(Tenant tenant) {
		return getOrCreate(tenant);
	}

	public static GenericBucketAdapter get(FormActivityType formActivityType) {
		return getOrCreate(formActivityType);
	}

	/** @return the application's bucket, or null when it has none */
	public static GenericBucketAdapter get(Application application) {
		return find(application);
	}

	/** @return the form type's bucket, or null when it has none */
	public static GenericBucketAdapter get(FormType formType) {
		return find(formType);
	}

	/** @return the flow type's bucket, or null when it has none */
	public static GenericBucketAdapter get(FlowType flowType) {
		return find(flowType);
	}

	/** @return the activity type's bucket, or null when it has none */
	public static GenericBucketAdapter get(ActivityType activityType) {
		return find(activityType);
	}

	/** @return the submission's bucket, or null when it has none */
	public static GenericBucketAdapter get(FormSubmission formSubmission) {
		return find(formSubmission);
	}

	private static GenericBucketAdapter find(Notifier target) {
		if (target == null)
			return null;
		EList<Adapter> adapters = target.eAdapters();
		synchronized (adapters) {
			return (GenericBucketAdapter) EcoreUtil.getExistingAdapter(target, GenericBucketAdapter.class);
		}
	}

	private static GenericBucketAdapter getOrCreate(Notifier target) {
		if (target == null)
			return null;
		EList<Adapter> adapters = target.eAdapters();
		synchronized (adapters) {
			GenericBucketAdapter ba = (GenericBucketAdapter) EcoreUtil.getExistingAdapter(target, GenericBucketAdapter.class);
			if (ba == null)
				ba = new GenericBucketAdapter(target);
			return ba;
		}
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == GenericBucketAdapter.class;
	}

	/** @return the value, or null when it is not set */
	public synchronized Object getValue(String name) {
		return values.get(name);
	}

	/** A null value removes the name. */
	public synchronized void setValue(String name, Object value) {
		if (value == null)
			values.remove(name);
		else
			values.put(name, value);
	}
}
