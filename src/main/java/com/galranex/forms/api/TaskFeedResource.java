/*
 * Serves the task feed. getEntries returns the tasks that FlowSubmissionService finds for the
 * authenticated subject in the request tenant, and answers unauthenticated callers with status 403
 * and null. Requests are parsed into a TaskQuery, single tasks are found by id through
 * FormsService, and each entry links to /web/api/task/ plus its submission id.
 */
package com.galranex.forms.api;

import com.obvefen.security.Subject;
import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.service.FormsServiceUtil;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.web.ApplicationContainer;

import java.text.MessageFormat;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class TaskFeedResource extends AtomFeedResource<TaskEntryResource, FormSubmission> {
	
	public static String getEntryUri(HttpServletRequest req) {
        // Context path /forms and servlet path /web give /forms/web/api/tasks.
        return MessageFormat.format("{0}{1}/api/tasks", req.getContextPath(), req.getServletPath());
    }

    private static final String FEED_TEMPLATE = "/WEB-INF/xsl/app/api/taskfeed.xsl";
    
    /**
     * This feed injects the flowSubmissionService bean, and findEntry passes it to FormsService.
     */
    @Autowired @Qualifier("flowSubmissionService")
    FlowSubmissionService fss;
	
	public TaskFeedResource() {
		super(null, FEED_TEMPLATE, TaskEntryResource.ENTRY_TEMPLATE, (String[])null);
	}	
	
	@Override
	protected FormSubmission findEntry(String id, HttpServletRequest req, HttpServletResponse resp, Object o)
            throws ServletException {
		return ApplicationContainer.getFormsService(req, resp).findSubmission(
			getCurrentUser(req), fss, id);		
	}
	
	@Override
	protected Collection<FormSubmission> getEntries(HttpServletRequest req,
			HttpServletResponse resp, AtomQuery query, Object o) throws ServletException {
		// The tenant id is read before the authentication check below.
		String tenantId = Utilities.getRequestTenant(req).getId();	
		Subject subject = AuthUtil.getCurrentSubject(req);
		if (subject==null || !subject.isAuthenticated()){
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return null;
		}
		
		// The parsed query isn't passed on, and the two trailing arguments are null.
		return fss.findTasks(subject,tenantId,null,null);

	}
	
	@Override
	protected AtomQuery createQuery(HttpServletRequest req){
		return AtomQuery.parse(new TaskQuery(), req);
	}
	
	@Override
	public String getEntryUri(FormSubmission entry) {
		// A submission id of 7 gives /web/api/task/7, without the context path.
		return "/web/api/task/" + FormsServiceUtil.getSubmissionId(entry);
	}
}
