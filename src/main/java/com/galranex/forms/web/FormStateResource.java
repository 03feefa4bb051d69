package com.galranex.forms.web;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.InitialState;
import com.galranex.forms.form.instance.util.InitialStateAccumulator;
import com.galranex.forms.service.InitStateGenerator;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.InitialStateAdapter;
import com.galranex.util.AdapterUtil;

/**
 * GET .../form/{f}/state: the state of the form instance (InitialState), the JSON of
 * ControlStateGeneratorInit ("controls" with the values and states that differ from the form
 * type's default form). XHTMLCacheFilter serves every instance of a type the same cached page,
 * drawn from the type's default form; the page asks for this state and applies it. The state made
 * when the form was opened is waited for, then generated again, so it has what changed since (the
 * form's InitialStateAccumulator collects every change from the opening on): a page loaded again
 * shows the values filled in so far.
 */
public class FormStateResource extends Resource {

	public FormStateResource(final String formAttribute) {
		handle("GET", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				Form form = (Form) request.getAttribute(formAttribute);
				InitialState state;
				try {
					Future<InitialState> future = InitialStateAdapter.get(form).getInitialState();
					if (future != null) {
						future.get();
					}
				} catch (InterruptedException e) {
					throw new ServletException("Form initial state generation was interrupted", e);
				} catch (ExecutionException e) {
					throw new ServletException("Form initial state generation failed", e);
				}
				synchronized (form) {
					state = form.getInitialState();
					if (state == null || !state.isError()) {
						if (FormsUtil.getInitialStateAccumulator(form) == null) {
							AdapterUtil.getEObjectAdapter(form).register(new InitialStateAccumulator(),
									InitialStateAccumulator.getNotificationStrategy());
						}
						if (state == null) {
							form.setInitialState(com.galranex.forms.form.instance.FormFactory.eINSTANCE
									.createInitialState());
						}
						state = new InitStateGenerator(form).call();
					}
				}
				if (state.isError()) {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, state.getErrorDescription());
					return;
				}
				response.setContentType("application/json; charset=utf-8");
				response.setHeader("Cache-Control", "no-cache");
				response.getOutputStream().write((state.getState() == null ? "{}" : state.getState()).getBytes("utf-8"));
			}
		});
	}
}
