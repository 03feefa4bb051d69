/*
 * Finds and deletes single form or flow instances for the API through the request's FormsService.
 * When the instance found is in edit mode, findEntry stores FormsService.rest(id) under the owner
 * app id attribute and sets "edit". Any other instance type gives null.
 */
package com.galranex.forms.api;

import com.obvefen.security.Subject;
import com.galranex.forms.core.Instance;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Represents form instance conversational state
 *
 */
public class FormEntryResource extends AtomEntryResource<Instance> {

	public static final String ENTRY_TEMPLATE = "/WEB-INF/xsl/app/api/formentry.xsl";
	
	public static final String KIND_USE = "USE";
	public static final String KIND_EDIT = "EDIT";
	
	public FormEntryResource() {
		super(null, ENTRY_TEMPLATE);
	}

	@Override
	protected Instance findEntry(String id, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		Subject subject = getSubject(req);
		FormsService fs = ApplicationContainer.getFormsService(req, resp);
		Instance instance = fs.findInstance(subject, getCurrentUser(req), id, req);
		// A Form counts as editing when FormsUtil.isEditing says so, and it is returned either
		// way.
		if(instance instanceof Form) {
			if(FormsUtil.isEditing((Form)instance)) {
				req.setAttribute(FormFeedResource.OWNER_APP_ID_ATTR, FormsService.rest(id));
				req.setAttribute("edit", true);
			}
			return instance;
		} else if(instance instanceof Flow) { 
			Flow flow = (Flow)instance;
			if(flow.getType() != null) {
				// This is an identity comparison, so only the exact default flow object of its
				// type is marked as editing. A flow without a type is returned unmarked.
				if(flow.getType().getDefaultFlow() == flow) {
					// default flow is in edit mode
					req.setAttribute(FormFeedResource.OWNER_APP_ID_ATTR, FormsService.rest(id));
					req.setAttribute("edit", true);
				}
			}
			return instance;
		}
		// Instances that are neither Form nor Flow, and a null lookup, give null.
		return null;
	}

	@Override
	protected Instance deleteEntry(String id, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		Subject subject = getSubject(req);
		// Returns whatever the service returns for the deleted instance.
		return ApplicationContainer.getFormsService(req, resp).deleteInstance(subject, getCurrentUser(req), id, req);
	}

}
