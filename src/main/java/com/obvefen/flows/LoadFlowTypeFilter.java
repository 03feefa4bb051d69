/*
 * Loads a flow type by the id stored in a request attribute and hands it to the rest of the chain.
 * The id and type are pushed into the logging context first, and every exit path, including early
 * error returns, restores the earlier values in the finally block. A missing type, or one with a
 * load error on any method but DELETE, is answered with an error page, and the chain is not
 * continued.
 */
package com.obvefen.flows;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.galranex.forms.core.Filter;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.ui.util.UiUtil;
import com.galranex.forms.user.Application;
import com.galranex.util.MDCUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadFlowTypeFilter extends Filter {
	/**
	 * Name of the request attribute holding the flow type id.
	 */
	private String flowTypeIdAttribute;
	/**
	 * Name of the request attribute that receives the loaded flow type.
	 */
	private String flowTypeAttribute;
	
	public LoadFlowTypeFilter(String flowTypeIdAttribute, String flowTypeAttribute) {
		this.flowTypeIdAttribute = flowTypeIdAttribute;
		this.flowTypeAttribute = flowTypeAttribute;
	}

	protected void handle(String path,
                          HttpServletRequest request,
                          HttpServletResponse response)
	throws ServletException, IOException {
		Application application = (Application)request.getAttribute(Application.class.getName());
		
		String flowTypeId = (String)request.getAttribute(flowTypeIdAttribute);
		FlowType flowType = FormsService.getFlowType(application, flowTypeId);
		
		// flowtype.id records the requested id even when no type is found, while type.id and
		// type.name are then null.
		String oldFlowTypeId = MDCUtil.set("flowtype.id", flowTypeId);
		String oldTypeId = MDCUtil.set("type.id", flowType!=null?flowType.getId():null);
		String oldTypeName = MDCUtil.set("type.name", flowType!=null?flowType.getName():null);
		try {
			String locale = request.getParameter("locale");
			
			// The chain is not run on this path; the finally block still restores the logging
			// keys.
			if(flowType == null) {
				UiUtil.handleError(path, request, response, ObvefenLocaleResolver.translate(locale,ObvefenStrings.get(91028)),locale);
				return;
			} else {
				// a flow type with load errors may still be deleted
				boolean isDelete = request.getMethod().equals("DELETE");
				// Any positive error code stops non-DELETE requests, and the load error detail
				// becomes the message.
				if(flowType.getErrCode() > 0 && !isDelete) {
					UiUtil.handleError(path, request, response, "Error: "+flowType.getLoadErrorDetail(),locale);
					return;
				}
			   	// Only a type that loaded cleanly, or a DELETE request, reaches this point.
			   	request.setAttribute(flowTypeAttribute,flowType);
			   	super.handle(path, request, response);
		   	}
		}finally {
	        		MDCUtil.reset("type.name", oldTypeName);
	        		MDCUtil.reset("type.id", oldTypeId);
	        		MDCUtil.reset("flowtype.id", oldFlowTypeId);        		    
		}
	}
}
