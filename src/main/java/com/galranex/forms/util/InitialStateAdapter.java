package com.galranex.forms.util;

import java.util.concurrent.Future;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;

import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.InitialState;

/**
 * What a form keeps, next to its model, for generating and serving its initial state: the
 * pending generation, the theme and the user it was opened as.
 */
public class InitialStateAdapter extends AdapterImpl {

	private volatile Future<InitialState> initialState;
	private String themeBaseUrl;
	private String themeId;
	private String loggedInAs;

	/**
	 * @return the adapter of the form, attaching a new one when there is none
	 */
	public static synchronized InitialStateAdapter get(Form form) {
		for (Adapter a : form.eAdapters()) {
			if (a instanceof InitialStateAdapter) {
				return (InitialStateAdapter) a;
			}
		}
		InitialStateAdapter adapter = new InitialStateAdapter();
		form.eAdapters().add(adapter);
		return adapter;
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == InitialStateAdapter.class;
	}

	/** @return the generation of the initial state in progress or done; null when none was started */
	public Future<InitialState> getInitialState() {
		return initialState;
	}

	public void setInitialState(Future<InitialState> initialState) {
		this.initialState = initialState;
	}

	public String getThemeBaseUrl() {
		return themeBaseUrl;
	}

	public void setThemeBaseUrl(String themeBaseUrl) {
		this.themeBaseUrl = themeBaseUrl;
	}

	public String getThemeId() {
		return themeId;
	}

	public void setThemeId(String themeId) {
		this.themeId = themeId;
	}

	/** @return the user name the form was opened as, or null */
	public String getLoggedInAs() {
		return loggedInAs;
	}

	public void setLoggedInAs(String loggedInAs) {
		this.loggedInAs = loggedInAs;
	}
}
