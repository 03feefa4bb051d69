/*
 * Looks up a control inside a form that an earlier step stored on the request, using a control id
 * also taken from a request attribute. The control is stored under a third attribute before the
 * chain continues. When no control matches, the filter sends 404 and does not call the rest of the
 * chain.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Filter;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.ui.util.Utilities;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadControlFilter extends Filter {
	private static final Logger LOG =
		LoggerFactory.getLogger("com.obvefen.forms.web.LoadControlFilter");

	private String controlIdAttribute;
	private String controlAttribute;
	private String formAttribute;

	
	/**
	 * The argument order is form, control id, then control, which differs from the field order.
	 * Callers must pass the attribute names in this order.
	 */
	public LoadControlFilter(String formAttribute, String controlIdAttribute, String controlAttribute) {
		this.controlIdAttribute = controlIdAttribute;
		this.controlAttribute = controlAttribute;
		this.formAttribute = formAttribute;
	}

	@Override
	protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		Form form = (Form)request.getAttribute(formAttribute);
		String controlId = (String)request.getAttribute(controlIdAttribute);
		Control control = Utilities.findControl(form, controlId);
		if (control == null) {
			LOG.warn("Could not find control {} in form {}", controlId, form);
			// The message attribute is set before sendError, so whatever renders the 404 can read
			// it.
			request.setAttribute("message", "The Control '" + controlId + "' was not found");
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		request.setAttribute(controlAttribute, control);
		super.handle(path, request, response);
	}
	
}
