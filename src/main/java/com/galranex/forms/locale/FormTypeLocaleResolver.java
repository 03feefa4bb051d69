package com.galranex.forms.locale;

import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.LocaleIterator;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The language files of a form type (see {@link TypeLocaleResolver}); attached to the form type
 * by {@link #adapt(FormType)}.
 */
public class FormTypeLocaleResolver extends TypeLocaleResolver {

	FormTypeLocaleResolver(FormType formType) {
		super(formType);
	}

	/**
	 * @return the resolver of the form type, attached on first use; null for a null type
	 */
	public static FormTypeLocaleResolver adapt(FormType formType) {
		if (formType == null)
			return null;
		EList<Adapter> adapters = formType.eAdapters();
		synchronized (adapters) {
			FormTypeLocaleResolver r = (FormTypeLocaleResolver) EcoreUtil.getExistingAdapter(formType, FormTypeLocaleResolver.class);
			if (r == null) {
				r = new FormTypeLocaleResolver(formType);
				adapters.add(r);
			}
			return r;
		}
	}

	@Override
	protected LocaleIterator getLocaleNames(User owner, Application application) throws IOException {
		return PersisterManager.getPersister().getLocaleNames(owner, application, (FormType) type);
	}

	@Override
	protected void download(Application application, String name, ByteArrayOutputStream out) throws IOException {
		PersisterManager.getPersister().getDownloader().downloadLanguage(application, (FormType) type, name, out);
	}

	/**
	 * Reads a UTF-8 language file.
	 */
	public static UTF8PropertyResourceBundle readUtf8LanguageFile(Reader reader) throws IOException {
		return new UTF8PropertyResourceBundle(reader);
	}

	/**
	 * Drops the cached languages of the form type, so they are read again on next use (after an
	 * upload or an update of its strings).
	 */
	public static void clearResourceBundleCache(User owner, Application application, FormType formType) {
		clear(owner, application, formType);
	}

	/** Drops the cached language of the form type (after the language was removed). */
	public static void removeResourceBundle(Application application, FormType formType, String locale) {
		remove(application, formType, locale);
	}

	/** Drops the cached language of the flow type (after the language was removed). */
	public static void removeResourceBundle(Application application, FlowType flowType, String locale) {
		remove(application, flowType, locale);
	}
}
