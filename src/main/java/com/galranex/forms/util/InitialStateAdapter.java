package com.galranex.forms.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.InitialState;
import com.galranex.forms.service.FormInstanceService;
import com.galranex.forms.service.InitStateGenerator;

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

	/**
	 * Starts the initial state of the form on the form thread pool: the initializer
	 * (documents, parameters, rules) runs first, then the
	 * state of the initialized form is generated. The whole is the future of
	 * {@link #getInitialState()}, which fails when the initializer fails.
	 *
	 * @param wait whether to return only once the initializer has run (the form is then ready
	 *            for the caller; the state may still be generated)
	 * @throws ExecutionException when waiting and the initializer failed
	 */
	public void submit(FormInstanceService.FormInitializer initializer, boolean wait) throws InterruptedException, ExecutionException {
		final Form form = (Form) getTarget();
		final FutureTask<InitialState> init = new FutureTask<InitialState>(initializer);
		// the initializer keeps the form in the caller's session cache: it runs with the
		// caller's request
		final RequestAttributes caller = RequestContextHolder.getRequestAttributes();
		Future<InitialState> state = FormThreadPool.getInstance().submit(new Callable<InitialState>() {
			public InitialState call() throws Exception {
				RequestContextHolder.setRequestAttributes(caller);
				try {
					init.run();
				} finally {
					RequestContextHolder.resetRequestAttributes();
				}
				// a failed initializer fails the state
				init.get();
				return new InitStateGenerator(form).call();
			}
		});
		setInitialState(state);
		if (wait) {
			init.get();
		}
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
