/*
 * Treats a task, which is a form submission, as an Atom entry. It looks the submission up by id,
 * resets it to an earlier step when the Atom body names one, and aborts it on delete. Resets and
 * aborts go through TaskResource with the request's security subject, the optional locale
 * parameter and a fixed comment text.
 */
package com.galranex.forms.api;

import com.obvefen.security.Subject;
import com.obvefen.security.TaskResource;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.w3c.dom.Document;

public class TaskEntryResource extends AtomEntryResource<FormSubmission> {
	
	public static final String ENTRY_TEMPLATE = "/WEB-INF/xsl/app/api/taskentry.xsl";

	@Autowired @Qualifier("formSubmissionService")
	private FormSubmissionService fss;
	
	public TaskEntryResource() {
		// The cast selects the varargs constructor and passes a null role array.
		super(null, ENTRY_TEMPLATE, (String[]) null);
	}
    	
	@Override
	protected FormSubmission findEntry(String id, HttpServletRequest req,
			HttpServletResponse resp, Object o) throws ServletException {
		FormsService fs = ApplicationContainer.getFormsService(req, resp);
		return fs.findSubmission(getCurrentUser(req), fss, id);  
	}

	@Override
	protected FormSubmission updateEntry(String id, HttpServletRequest req,
			HttpServletResponse resp, Object o) throws ServletException {
		Subject subject = AuthUtil.getCurrentSubject(req);
		try {
			Document entryDoc = parseAtom(req.getInputStream());

			// A body with no root element updates nothing and yields null.
			if (entryDoc.getDocumentElement() == null)
				return null;

			// Reads the value attribute of a top-level child named resetToStep, ignoring
			// namespaces: an entry holding resetToStep with value review gives review.
			String resetToStep = evaluate(entryDoc, "/*/*[local-name()='resetToStep']/@value");
			String locale = req.getParameter("locale");
			// A missing or empty step means no reset and a null result.
			if (resetToStep == null || resetToStep.length()<=0)
				return null;
			return TaskResource.resetFormSubmission(req, resp, null, fss, id, null,
				subject, locale, "Reset from API", resetToStep, null);
		} catch (IOException e) {
			throw new ServletException(e);
		} catch (Exception e) {
			throw new ServletException(e);
		} 
	}

	@Override
	protected FormSubmission deleteEntry(String id, HttpServletRequest req,
			HttpServletResponse resp, Object o) throws ServletException {
		String locale = req.getParameter("locale");
		Subject subject = AuthUtil.getCurrentSubject(req);
		try{
			return TaskResource.abortFormSubmission(req, resp, null, fss, id, "Aborted from API", subject, locale);
		}
		catch(Exception e){
			throw new ServletException(e);
		}
	}
	
}
