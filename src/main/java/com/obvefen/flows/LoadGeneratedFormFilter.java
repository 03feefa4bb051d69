/*
 * Selects which generated form mapping a request refers to and hands it on to the next handler.
 * The mapping container comes from the type of the flow attribute when it is set, and otherwise
 * from the type of the "form" attribute. Mappings are scanned in order for the requested id, and a
 * miss ends the request with HTTP 404 instead of continuing.
 */
package com.obvefen.flows;

import com.galranex.forms.core.Filter;
import com.galranex.forms.document.mapping.FormGenerationContainer;
import com.galranex.forms.document.mapping.FormGenerationMapping;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.form.instance.Form;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Looks up a generated form mapping by id and stores it as a request attribute.
 *
 */
public class LoadGeneratedFormFilter extends Filter {
	private String flowAttribute;
	private String formAttribute;
	private String generatedFormIdAttribute;
	private String generatedFormAttribute;
	
	public LoadGeneratedFormFilter(String formAttribute, 
			String flowAttribute, 
			String generatedFormIdAttribute, 
			String generatedFormAttribute) {
		this.flowAttribute = flowAttribute;
		this.formAttribute = formAttribute;
		
		this.generatedFormIdAttribute = generatedFormIdAttribute;
		this.generatedFormAttribute = generatedFormAttribute;
	}

	protected void handle(String path,
			HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Reads the literal "form" attribute, which the flow loading filter fills from the current
		// form activity.
		Form f = (Form) request.getAttribute("form");
		Flow fl = (Flow) request.getAttribute(flowAttribute);
	    FormGenerationContainer fgc = null;
		// A flow in the request takes precedence, so its type supplies the mappings even when a
		// form is also present.
		if (fl!=null) {
			fgc = (FormGenerationContainer)fl.getType();
		} else {
			fgc = (FormGenerationContainer) f.getType();			
		}


		String generatedFormId = (String) request.getAttribute(generatedFormIdAttribute);
		FormGenerationMapping foundFormGenerationMapping = null;
		// Linear scan; the first mapping with a matching id is used and later duplicates are
		// ignored.
		for (FormGenerationMapping fgm : fgc.getFormGenerationMappings()) {

			if (generatedFormId.equals( fgm.getId())) {				
				foundFormGenerationMapping = fgm;
				break;
			}
		}
		
		// The message attribute is for the error page, and sendError sets the 404 status; the
		// chain does not run.
		if (foundFormGenerationMapping == null) {
			// Message for the error page. 
			request.setAttribute("message", "The FormGenerationMapping (generated form) '" + generatedFormId + "' was not found");
			// HTTP error code.
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		// Only a found mapping is published, so later handlers can rely on the attribute being
		// set.
		request.setAttribute(generatedFormAttribute, foundFormGenerationMapping);
		super.handle(path, request, response);
	}

}
