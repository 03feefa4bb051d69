package com.galranex.forms.web.routes;

import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Mapper;
import com.galranex.forms.security.Operation;
import com.galranex.forms.web.ActivityQueryResource;
import com.galranex.forms.web.ActivityViewResource;
import com.galranex.forms.web.DashboardResource;
import com.galranex.forms.web.DocumentSubmissionResource;
import com.galranex.forms.web.LoadSecuredForDocSubmission;
import com.galranex.forms.web.ReportsResource;
import com.galranex.forms.web.SubmissionInsightResource;
import com.galranex.forms.web.SubmissionResource;
import com.galranex.forms.web.SubmissionsQueryResource;
import com.galranex.forms.web.SubmissionsQueryResource2;
import com.galranex.forms.web.SubmissionsResource;
import com.galranex.forms.web.SubmissionsResource2;
import com.galranex.forms.web.TestDashboardResource;
import com.obvefen.security.acl.SecuredGuardFilter;

/**
 * Submissions and reporting. The submission resources answer 404 themselves while the
 * submission feature is disabled; trial users get app/submissionsTrial.xsl from them.
 *
 * <pre>
 * {o}/app/{a}/submission                   browse the application's submissions (?ftid=)     (owner)
 * {o}/app/{a}/submissions                  query / export (output.type=xls|json, q), DELETE  (owner)
 * {o}/app/{a}/formtype/{ft}/submission     submissions of one form type: filter page, POST filter form,
 *                                          DELETE submissionIds                                (owner)
 * {o}/app/{a}/formtype/{ft}/submissions    query / export of the form type                    (owner)
 * {o}/app/{a}/formtype/{ft}/submissions2   JSON rows (start, rows, sortField, sortDir), action=export (CSV)
 * {o}/app/{a}/formtype/{ft}/submission/{sid}   one submission (fullPage=true), POST edit, DELETE
 * {o}/app/{a}/flowtype/{ft}/submission/{sid}   one flow's submission (no edit), /document/{id} its documents
 * {o}/app/{a}/formtype/{ft}/document/{id}  a document of a submission (SUBMISSION_VIEW on it)
 * /tn/{t}/subject/{s}/activityQuery        activity list                (the subject or tenant admin)
 * /tn/{t}/subject/{s}/activityView         activity view filter form    (the subject or tenant admin)
 * [/tn/{t}]/dashboards  /dashboards/test  /reports  /insight?query=    (tenant member)
 * </pre>
 */
public class SubmissionRoutes extends AreaRoutes {

	public static final String SUBMISSIONS_PAGE = "/WEB-INF/xsl/app/submissions.xsl";
	public static final String SUBMISSIONS_FILTER_PAGE = "/WEB-INF/xsl/app/submissionsFilter.xsl";
	public static final String SUBMISSIONS_FILTER_DEVICE_PAGE = "/WEB-INF/xsl/app/submissionsFilter-device.xsl";

	/** The id of one submission (.../submission/{sid}). */
	public static final String SUBMISSION_ID = "submission.id";

	@Override
	protected void tenant(Mapper m) {
		m.attach("/dashboards/?$", guarded(new DashboardResource(), scopes().tenantUser()));
		m.attach("/dashboards/test/?$", guarded(new TestDashboardResource(Attrs.CURRENT_USER, Attrs.OBVEFEN_USER,
				scopes().appError()), scopes().tenantUser()));
		m.attach("/reports/?$", guarded(new ReportsResource(), scopes().tenantUser()));
		m.attach("/insight/?$", guarded(new SubmissionInsightResource(), scopes().tenantUser()));
	}

	@Override
	protected void subject(Mapper m) {
		m.attach("/activityQuery/?$", guarded(new ActivityQueryResource(Attrs.CURRENT_USER, Attrs.OBVEFEN_USER,
				scopes().appError()), scopes().permittedSubject()));
		m.attach("/activityView/?$", guarded(new ActivityViewResource(Attrs.CURRENT_USER, Attrs.OBVEFEN_USER,
				scopes().appError()), scopes().permittedSubject()));
	}

	@Override
	protected void app(Mapper m) {
		m.attach("/submission/?$", guarded(new SubmissionsResource(SUBMISSIONS_PAGE, Attrs.FORMTYPE), scopes().owner()));
		m.attach("/submissions/?$", guarded(new SubmissionsQueryResource(Attrs.FORMTYPE), scopes().owner()));
	}

	@Override
	protected void formType(Mapper m) {
		m.attach("/submission/?$", guarded(new SubmissionsResource2(Attrs.FORMTYPE_ID, SUBMISSIONS_FILTER_PAGE,
				SUBMISSIONS_FILTER_DEVICE_PAGE, Attrs.CURRENT_USER, Attrs.OBVEFEN_USER, scopes().appError()),
				scopes().owner()));
		m.attach("/submissions/?$", guarded(new SubmissionsQueryResource(Attrs.FORMTYPE), scopes().owner()));
		m.attach("/submissions2/?$", guarded(new SubmissionsQueryResource2(Attrs.FORMTYPE_ID), scopes().owner()));
		// the resource checks SUBMISSION_EDIT itself; viewing needs the owner or SUBMISSION_VIEW
		m.attach("/submission/([^/]+)/?$", guarded(new SubmissionResource(SUBMISSION_ID, Attrs.USER),
				submissionGuards()), SUBMISSION_ID);
		m.attach("/document/([^/]+)/?$", guarded(new DocumentSubmissionResource(), documentGuards()),
				DocumentSubmissionResource.ATTACHMENT_ID_ATTR);
	}

	/** A flow's submission (the link of its row in the submissions list) and its documents. */
	@Override
	protected void flowType(Mapper m) {
		m.attach("/submission/([^/]+)/?$", guarded(new SubmissionResource(SUBMISSION_ID, Attrs.USER),
				submissionGuards()), SUBMISSION_ID);
		m.attach("/document/([^/]+)/?$", guarded(new DocumentSubmissionResource(), documentGuards()),
				DocumentSubmissionResource.ATTACHMENT_ID_ATTR);
	}

	/** The owner of the form type, or a subject granted SUBMISSION_VIEW or SUBMISSION_EDIT. */
	protected Filter[] submissionGuards() {
		return new Filter[] { viewGuard() };
	}

	/** As for a submission, on the submission the document belongs to. */
	protected Filter[] documentGuards() {
		return new Filter[] { new LoadSecuredForDocSubmission(SecuredGuardFilter.RESOURCE_IDS_ATTRIBUTE), viewGuard() };
	}

	private Filter viewGuard() {
		return new SecuredGuardFilter(Attrs.CURRENT_USER, Attrs.USER,
				new Operation[] { Operation.SUBMISSION_VIEW, Operation.SUBMISSION_EDIT }, null);
	}
}
