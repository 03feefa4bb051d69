/*
 * Resolves one id to either a form type or a flow type and publishes whichever it finds under a
 * single request attribute, so later handlers can serve both kinds. The form type lookup runs
 * first, and the flow type service is asked only when it finds nothing. When neither lookup finds
 * a type, error text is set and the configured error redirector answers instead of the chain.
 */
package com.obvefen.flows;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.user.Application;
import com.galranex.forms.web.LoadFormTypeFilter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadFormOrFlowTypeFilter extends Filter {
	/**
	 * Name of the request attribute holding the id to resolve.
	 */
	private String formOrFlowTypeIdAttribute;
	/**
	 * Name of the request attribute that receives the FormType or FlowType; readers must check
	 * which type they got.
	 */
	private String formOrFlowTypeAttribute;
	/**
	 * Answers requests whose id matches neither a form type nor a flow type.
	 */
	private Redirector errorRedirector;
	
	public LoadFormOrFlowTypeFilter(String formOrFlowTypeIdAttribute, 
									String formOrFlowTypeAttribute,
									Redirector errorRedirector) {
		this.formOrFlowTypeIdAttribute = formOrFlowTypeIdAttribute;
		this.formOrFlowTypeAttribute = formOrFlowTypeAttribute;
		this.errorRedirector = errorRedirector;
	}

	protected void handle( String path,
                           HttpServletRequest request,
                           HttpServletResponse response)
	throws ServletException, IOException {
		Application application = (Application)request.getAttribute(Application.class.getName());
		
		String formOrFlowTypeId = (String)request.getAttribute(formOrFlowTypeIdAttribute);
        //look for a form type first; if none is found, check for a flow type with that id
		FormType formType = LoadFormTypeFilter.getFormType(application,formOrFlowTypeId);
		// If a form type and a flow type share an id, the form type always wins.
		if (formType != null) {
			request.setAttribute(formOrFlowTypeAttribute, formType);
			super.handle(path, request, response);
		} else {
			FlowType flowType = FormsService.getFlowType(application, formOrFlowTypeId);
			if(flowType != null) {
				request.setAttribute(formOrFlowTypeAttribute, flowType);
				super.handle(path, request, response);
			} else {
				String locale = request.getParameter("locale");
				// The title stays the literal "Error", while the message is translated for the
				// locale parameter.
				request.setAttribute("obvefen.app.error.title", "Error");
				request.setAttribute("obvefen.app.error.message", ObvefenLocaleResolver.translate(locale,ObvefenStrings.get(91029)));
				// The chain is not continued on this path.
				errorRedirector.handle(path, request, response);
			}
		}
	}
}
