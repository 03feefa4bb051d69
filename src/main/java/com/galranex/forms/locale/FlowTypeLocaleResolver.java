package com.galranex.forms.locale;

import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.storage.LocaleIterator;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The language files of a flow type (see {@link TypeLocaleResolver}); attached to the flow type
 * by {@link #adapt(FormType)}.
 */
public class FlowTypeLocaleResolver extends TypeLocaleResolver {

	FlowTypeLocaleResolver(FlowType flowType) {
		super(flowType);
	}

	/**
	 * @return the resolver of the flow type, attached on first use; null for a null type
	 */
	public static FlowTypeLocaleResolver adapt(FlowType flowType) {
		if (flowType == null)
			return null;
		EList<Adapter> adapters = flowType.eAdapters();
		synchronized (adapters) {
			FlowTypeLocaleResolver r = (FlowTypeLocaleResolver) EcoreUtil.getExistingAdapter(flowType, FlowTypeLocaleResolver.class);
			if (r == null) {
				r = new FlowTypeLocaleResolver(flowType);
				adapters.add(r);
			}
			return r;
		}
	}

	@Override
	protected LocaleIterator getLocaleNames(User owner, Application application) throws IOException {
		return PersisterManager.getPersister().getLocaleNames(owner, application, (FlowType) type);
	}

	@Override
	protected void download(Application application, String name, ByteArrayOutputStream out) throws IOException {
		PersisterManager.getPersister().getDownloader().downloadLanguage(application, (FlowType) type, name, out);
	}

	/**
	 * Drops the cached languages of the flow type, so they are read again on next use (after an
	 * upload or an update of its strings).
	 */
	public static void clearResourceBundleCache(User owner, Application application, FlowType flowType) {
		clear(owner, application, flowType);
	}
}
