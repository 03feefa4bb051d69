/*
 * Picks, from the flow's form activities, the default form whose form type id and form id match
 * two request attributes. It stores that form under formAttribute and continues the chain. With no
 * match, it sets localized error title and message headers and passes the request to the error
 * redirector instead of the chain.
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.security.Subject;
import com.galranex.forms.core.DeviceFilter;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.ui.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Finds, among the flow's form activities, the default form whose id and form type id
 * are specified by formIdAttribute and formTypeIdAttribute.
 */
public class LoadFlowDefaultFormFilter extends DeviceFilter {
	public static final String NEW_FORM_TEMPLATE = "../formtype/{0}?_method=POST";
	private String formIdAttribute;
	private String formTypeIdAttribute;
	private String formAttribute;
	private String flowAttribute;
	private Redirector errorRedirector;

	public LoadFlowDefaultFormFilter(String formIdAttribute,
			String formTypeIdAttribute, String flowAttribute,
			String formAttribute, Redirector errorRedirector) {
		this.formIdAttribute = formIdAttribute;
		this.formTypeIdAttribute = formTypeIdAttribute;
		this.formAttribute = formAttribute;
		this.errorRedirector = errorRedirector;
		this.flowAttribute = flowAttribute;
	}

	@Override
	protected void handle(String path, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		Subject subject = AuthUtil.getCurrentSubject(request);
		if (subject == null) {
			subject = AuthUtil.getSubjectApiKeyDefaultTenant(request, null,
					null);
		}

		// The ids and the flow must already be request attributes, set by an earlier filter.
		String formId = (String) request.getAttribute(formIdAttribute);
		String formTypeId = (String) request.getAttribute(formTypeIdAttribute);
		Flow flow = (Flow) request.getAttribute(flowAttribute);

		Form form = null;
		FlowType ft = flow.getType();
		for (ActivityType at : ft.getActivityTypes()) {
			// Non-form activities and virtual activities are skipped.
			if (!(at instanceof FormActivityType) || at.isVirtual()) {
				continue;
			}
			FormActivityType fat = (FormActivityType) at;
			FormType formType = fat.getFormType().getFormType();
			Form f = formType.getDefaultForm();
			// Both ids must match and the first match wins. With formTypeId T and formId F, the
			// activity whose form type is T and whose default form has id F is chosen.
			if (formType.getId().equals(formTypeId)
					&& f.getId().equals(formId)) {
				form = f;
				break;
			}
		}

		if (form == null) {
			// The locale parameter picks the language of both header texts.
			String locale = request.getParameter("locale");
			response.setHeader("obvefen.app.error.title",
					ObvefenLocaleResolver.translate(locale, "Error"));
			response.setHeader("obvefen.app.error.message",
					ObvefenLocaleResolver.translate(locale, "Default form not found."));
			errorRedirector.handle(path, request, response);
			return;
		}
		request.setAttribute(formAttribute, form);
		super.handle(path, request, response);
	}
}
