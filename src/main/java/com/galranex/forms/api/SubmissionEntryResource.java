/*
 * Exposes one form submission as an Atom entry. It finds or deletes the submission by id for the
 * current user through the request's FormsService, passing along the injected submission service.
 */
package com.galranex.forms.api;

import com.galranex.forms.service.FormsService;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.web.ApplicationContainer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class SubmissionEntryResource extends AtomEntryResource<FormSubmission> {
	
	public static final String ENTRY_TEMPLATE = "/WEB-INF/xsl/app/api/submissionentry.xsl";

	
	/**
	 * Filled by Spring from the bean named formSubmissionService and handed to every FormsService
	 * call below.
	 */
	@Autowired @Qualifier("formSubmissionService")
	private FormSubmissionService fss;
	
	public SubmissionEntryResource() {
		super(null, ENTRY_TEMPLATE);
	}
    	
	@Override
	protected FormSubmission findEntry(String id, HttpServletRequest req,
			HttpServletResponse resp, Object context) throws ServletException {
		FormsService fs = ApplicationContainer.getFormsService(req, resp);
		return fs.findSubmission(getCurrentUser(req), fss, id);  
	}

	@Override
	protected FormSubmission deleteEntry(String id, HttpServletRequest req,
			HttpServletResponse resp, Object context) throws ServletException {
		// Any failure from the delete, checked or unchecked, is rethrown wrapped in a
		// ServletException.
		try{
			FormsService fs = ApplicationContainer.getFormsService(req, resp);
			return fs.deleteSubmission(getCurrentUser(req), fss, id);
		}
		catch(Exception e){
			throw new ServletException(e);
		}
	}
	
}
