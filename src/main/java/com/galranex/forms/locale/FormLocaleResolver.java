package com.galranex.forms.locale;

import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.util.ConfigurationAdapter;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The language of a form and the translation of its texts (see {@link LocaleResolver}). A form
 * shown in a flow takes its strings from the flow type's language files, since those hold the
 * texts of the flow's forms; any other form from its form type's.
 */
public class FormLocaleResolver extends LocaleResolver {

	private final Form form;

	FormLocaleResolver(Form form) {
		this.form = form;
	}

	/**
	 * @return the resolver of the form, attached on first use; null for a null form
	 */
	public static FormLocaleResolver get(Form form) {
		if (form == null)
			return null;
		EList<Adapter> adapters = form.eAdapters();
		synchronized (adapters) {
			FormLocaleResolver r = (FormLocaleResolver) EcoreUtil.getExistingAdapter(form, FormLocaleResolver.class);
			if (r == null) {
				r = new FormLocaleResolver(form);
				adapters.add(r);
			}
			return r;
		}
	}

	@Override
	protected UTF8PropertyResourceBundle getResourceBundle(String locale) {
		ConfigurationAdapter ca = (ConfigurationAdapter) EcoreUtil.getExistingAdapter(form, ConfigurationAdapter.class);
		Flow flow = ca == null ? null : ca.getFlow();
		if (flow != null && flow.getType() instanceof FlowType)
			return FlowTypeLocaleResolver.adapt(flow.getType()).getResourceBundle(locale);
		if (form.getType() instanceof FormType)
			return FormTypeLocaleResolver.adapt(form.getType()).getResourceBundle(locale);
		return null;
	}
}
