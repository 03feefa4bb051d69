package com.galranex.forms.locale;

import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.FlowType;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The language of a flow and the translation of its texts from the flow type's language files
 * (see {@link LocaleResolver}).
 */
public class FlowLocaleResolver extends LocaleResolver {

	private final Flow flow;

	FlowLocaleResolver(Flow flow) {
		this.flow = flow;
	}

	/**
	 * @return the resolver of the flow, attached on first use; null for a null flow
	 */
	public static FlowLocaleResolver get(Flow flow) {
		if (flow == null)
			return null;
		EList<Adapter> adapters = flow.eAdapters();
		synchronized (adapters) {
			FlowLocaleResolver r = (FlowLocaleResolver) EcoreUtil.getExistingAdapter(flow, FlowLocaleResolver.class);
			if (r == null) {
				r = new FlowLocaleResolver(flow);
				adapters.add(r);
			}
			return r;
		}
	}

	@Override
	protected UTF8PropertyResourceBundle getResourceBundle(String locale) {
		if (flow.getType() instanceof FlowType)
			return FlowTypeLocaleResolver.adapt(flow.getType()).getResourceBundle(locale);
		return null;
	}
}
