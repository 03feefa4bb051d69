/*
 * Serves the submissions Atom feed. createQuery parses each request into a SubmissionQuery, and
 * getEntries passes that query, the security subject and the current user to
 * FormsService.findSubmissions with the injected submission service. Single entries are found by
 * id, and each entry links to /web/api/submission/ plus its submission id.
 */
package com.galranex.forms.api;

import com.obvefen.security.Subject;
import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.service.FormsServiceUtil;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;

import java.text.MessageFormat;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class SubmissionFeedResource extends AtomFeedResource<SubmissionEntryResource, FormSubmission> {   

	public static String getEntryUri(HttpServletRequest req) {
        // Context path /forms and servlet path /web give /forms/web/api/submissions.
        return MessageFormat.format("{0}{1}/api/submissions", req.getContextPath(), req.getServletPath());
    }

    private static final String FEED_TEMPLATE = "/WEB-INF/xsl/app/api/submissionfeed.xsl";
    
    @Autowired @Qualifier("formSubmissionService")
    private FormSubmissionService fss;
	
	public SubmissionFeedResource() {
		super(null, FEED_TEMPLATE, "/WEB-INF/xsl/app/api/submissionentry.xsl");
	}	
	
	@Override
	protected FormSubmission findEntry(String id, HttpServletRequest req, HttpServletResponse resp, Object ctx)
            throws ServletException {
		return ApplicationContainer.getFormsService(req, resp).findSubmission(getCurrentUser(req), fss, id);		
	}
	
	@Override
	protected Collection<FormSubmission> getEntries(HttpServletRequest req,
			HttpServletResponse resp, AtomQuery query, Object context) throws ServletException {
		Subject subject = AuthUtil.getCurrentSubject(req);
		User currentUser = getCurrentUser(req);

		// With no current user, the feed receives null instead of a collection and no lookup is
		// made.
		if (currentUser==null) return null;
		
		FormsService fs = ApplicationContainer.getFormsService(req, resp);
		// The cast holds only when query is a SubmissionQuery, as createQuery builds; any other
		// AtomQuery subtype raises ClassCastException.
		return fs.findSubmissions(subject, currentUser, fss, (SubmissionQuery)query);
	}
	
	@Override
	protected AtomQuery createQuery(HttpServletRequest req){
		return AtomQuery.parse(new SubmissionQuery(), req);
	}
	
	@Override
	public String getEntryUri(FormSubmission entry) {
		// Not prefixed with the context path: a submission id of 42 gives /web/api/submission/42.
		return "/web/api/submission/" + FormsServiceUtil.getSubmissionId(entry);
	}
}
