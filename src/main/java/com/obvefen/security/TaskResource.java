package com.obvefen.security;

import com.obvefen.flows.service.EscalationService;
import com.obvefen.flows.service.FlowInstanceService;
import com.obvefen.flows.service.FlowRuleService;
import com.obvefen.flows.util.FlowParameterResolver;
import com.obvefen.flows.util.FlowsUtil;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.locale.LocaleInfo;
import com.obvefen.security.util.TaskListUtil;
import com.galranex.cache.FlowHolder;
import com.galranex.cache.FormHolder;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.core.TransactedHandler;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.State;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.locale.FlowTypeLocaleResolver;
import com.galranex.forms.misc.MiscFactory;
import com.galranex.forms.misc.TreeNode;
import com.galranex.forms.security.SecuredResource;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.submission.instance.ActivitySubmission;
import com.galranex.forms.submission.instance.ControlSubmission;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionAction;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.instance.SignatureSubmission;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.submission.util.IllegalSubmissionAccessException;
import com.galranex.forms.submission.util.SubmissionsUtil;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.FormSaveUtil;
import com.galranex.forms.ui.util.ObvefenServletException;
import com.galranex.forms.ui.util.UiUtil;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.PublicGuardFilter;
import com.galranex.forms.web.UserFactoryResource;
import com.galranex.util.ParameterDecoratedResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs various task actions on a particular task indicated by id. The attribute holding
 * the id is passed in by whatever class is using this resource.
 */
public class TaskResource extends Resource {
	private static final Logger LOGGER = LoggerFactory.getLogger(TaskResource.class.getName());

	private static final String FORM_TASK_EMBED_TEMPLATE = "/tn/{0}/{1}/app/{2}/formtype/{3}?embed=true&_method=POST&_submission={4}";

	private static final String FORM_TASK_URL_TEMPLATE = "/tn/{0}/{1}/app/{2}/formtype/{3}/popupform?_submission={4}";

	private static final String FLOW_TASK_EMBED_TEMPLATE = "/tn/{0}/{1}/app/{2}/flowtype/{3}?embed=true&_method=POST&_submission={4}";

	private static final String FLOW_TASK_URL_TEMPLATE = "/tn/{0}/{1}/app/{2}/flowtype/{3}/popupform?_submission={4}";

	private static final String APP_TASKS_URL_TEMPLATE = "{0}{1}/tn/{2}/{3}/app/{4}/tasks";

	private static final String TASK_ONE_XSL = "/WEB-INF/xsl/app/flows/taskone.xsl";

	private final Redirector taskHistory_d = new Redirector("/WEB-INF/xsl/app/flows/taskhistory.xsl").forward();

	private final Redirector taskHistory_p = new Redirector("/WEB-INF/xsl/mobile/taskhistory.xsl").forward();

	private final Redirector taskHistory_t = new Redirector("/WEB-INF/xsl/mobile/taskhistory.xsl").forward();

	private static EscalationService getEscalationService() {
		return ApplicationContainer.getEscalationService();
	}

	public static String getUrl(HttpServletRequest rq, FormSubmission fs, boolean embed){
		String baseUrl = ApplicationContainer.generateUrl(rq, "");
		return getUrl(baseUrl, fs, embed);
	}

	public static String getUrl(String baseUrl, FormSubmission fs, boolean embed) {
		return getUrl(baseUrl, fs, embed, false);
	}

	/**
	 * Returns the URL to get a task (not the URL for the task list).
	 *
	 * If the submission has a task perform url and the access is not anonymous, that url
	 * is used with the submission id appended. Otherwise the url is built from the
	 * submission's form or flow type.
	 *
	 * @param baseUrl     prefix for the generated url
	 * @param fs          the FormSubmission
	 * @param embed       true for the embedded form url, false for the popup form url
	 * @param isAnonymous true to ignore the task perform url
	 * @return the task url, or null if the submission has no form type
	 */
	public static String getUrl(String baseUrl, FormSubmission fs, boolean embed, boolean isAnonymous) {
		String url = null;
		if ( fs.getTaskPerformUrl() != null && !isAnonymous){
			url = fs.getTaskPerformUrl();
			url = url + (url.indexOf('?') > 0 ? "&" : "?") + "_submission=" +  fs.getId();
			return url;
		}

		FormSubmissionType fst = fs.getFormType();
		if ( fst == null ) return null;

		if ( fs instanceof FlowSubmission ) {
			if ( embed ){
				url = MessageFormat.format(FLOW_TASK_EMBED_TEMPLATE, fst.getTenantId(),
			    	     (fst.getOwnerUuid() != null ? "u/" + fst.getOwnerUuid() : "user/" + fst.getOwnerId()),
			    	     fst.getApplicationId(), 
			    	     fst.getFormTypeId(), fs.getId());
			}else {
				url = MessageFormat.format(FLOW_TASK_URL_TEMPLATE, fst.getTenantId(),
		    	     (fst.getOwnerUuid() != null ? "u/" + fst.getOwnerUuid() : "user/" + fst.getOwnerId()),
		    	     fst.getApplicationId(), 
		    	     fst.getFormTypeId(), fs.getId());
			}
		}else {
			if ( embed ){
				url = MessageFormat.format(FORM_TASK_EMBED_TEMPLATE, fst.getTenantId(),
		    	     (fst.getOwnerUuid() != null ? "u/" + fst.getOwnerUuid() : "user/" + fst.getOwnerId()),
		    	     fst.getApplicationId(), 
		    	     fst.getFormTypeId(), fs.getId());
			}else {
				url = MessageFormat.format(FORM_TASK_URL_TEMPLATE, fst.getTenantId(),
		    	     (fst.getOwnerUuid() != null ? "u/" + fst.getOwnerUuid() : "user/" + fst.getOwnerId()),
		    	     fst.getApplicationId(), 
		    	     fst.getFormTypeId(), fs.getId());
			}
		}
		return baseUrl + url;
	}

	public TaskResource(final String submissionIdAttribute){

	handle("GET", new Handler() { public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Subject subject = AuthUtil.getCurrentSubject(request);
		Subject userSubject = (Subject)request.getAttribute(Subject.class.getName());

		if ( subject == null || !subject.isAuthenticated() ){
			throw new IllegalStateException("panic: Cannot get task list without authentication. We should not get here.");
		}
		if ( userSubject == null ){
			String msg = ObvefenStrings.get(294947) ;
			throw new ObvefenServletException(msg);
		}

		String locale = request.getParameter("locale");
		if (locale == null || locale.isEmpty()){
    		LocaleInfo li = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(), locale);
    		locale = li.getLocalePrefString();
    	}

		String colorScheme = request.getParameter("_styleId");

		String edit = request.getParameter("edit");

		if ( "true".equals(edit) ){
			FormSubmissionService service = ApplicationContainer.getFormSubmissionService();
			String submissionId = (String)request.getAttribute(submissionIdAttribute);
			FormSubmission fs = service.findById(submissionId);
			if ( fs == null ){
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			checkNotDeleted(fs, locale);

			if ( !checkSSO(path, request, response, fs, subject) ){
				return;
			}

			if ( fs.getVersion() != null ) {
			    request.setAttribute("task.remove", true);
			    throw new IllegalSubmissionAccessException(ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(206696)),206696);
			}

			if (!TaskListUtil.hasModifyTaskAccess(subject, fs)){

	            if (!SubmissionsUtil.verifyNotLocked(locale, fs,subject)){
	                request.setAttribute("task.disable", true);
	                throw new IllegalSubmissionAccessException(ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(137922056)) + fs.getLockUserIdentifier(),137922056);
                }

	            if (!SubmissionsUtil.verifyPermissions(null, fs,subject, service)) {
	                request.setAttribute("task.disable", true);
	                throw new IllegalSubmissionAccessException(ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(91012)),91012);
	            }
			}

			String formId = request.getParameter("formId");
			String sType = request.getParameter("sType");

			User globalUser = ApplicationContainer.getGlobalUser();
	        String baseUrl = makeBaseUrl(request);
			String faurl = makeFAUrl(request, baseUrl, colorScheme);
	        String eaurl = makeEAUrl(request, baseUrl, colorScheme);
	        String caMsg = URLEncoder.encode(" ", "utf-8");

	        StringBuilder buf = new StringBuilder();
			buf.append("/tn/d/u/").append(globalUser.getUuid()).
				append("/app/_bDd4YX76EduXFsA4l9RQeQ").append("/formtype/_QCWioBy5Ed-E87nVqN7KSg").
				append("?_method=post&_resize=false").
				append("&embed=true&_nolightbox=true&_unsavedWarning=false").
				append("&_data=").
				append("(").
				append(URLEncoder.encode("Tenant:"+ userSubject.getTenantId() + ",Subject:"+ userSubject.getId() + ",FormId:" + formId + ",Task:"+request.getAttribute(submissionIdAttribute), "utf-8")).
				append(",Type:"+ sType).
				append(","). append("TaskState:").append(fs.getState().getLiteral()).
				append(locale != null && locale.length() > 0 ? ",Locale:" + URLEncoder.encode("\""+locale+"\"","utf-8") : "").
	    		append(")").
	    		append("&_formActionUrl=").append(faurl).
				append("&_errorActionUrl=").append(eaurl).
				append("&").
				append("_cancelMsg").append("=").append(caMsg).
	    		append(colorScheme != null && colorScheme.length() > 0 ? "&_styleId="+colorScheme : "").
	    		append(locale != null ? "&locale="+locale : "");

	        String url = ApplicationContainer.generateUrl(request, buf.toString());
			url = Utilities.addReferrerUrl_IframeId(request, url);
	        String json = url.toString();
			response.setContentType("text/json; charset=utf-8");
			OutputStream os = response.getOutputStream();
			os.write(json.getBytes("utf-8"));
			return;

		}

		String action = request.getParameter("action");
		if ( "xhtml".equals(action) ){
			// request was for task data as html
			FormSubmissionService service = ApplicationContainer.getFormSubmissionService();
			String submissionId = (String)request.getAttribute(submissionIdAttribute);
			FormSubmission fs = service.findById(submissionId);
			if ( fs != null ){
				checkNotDeleted(fs, locale);
				if ( !checkSSO(path, request, response, fs, subject) ){
					return;
				}
				if ( !TaskListUtil.hasModifyTaskAccess(subject, fs) && !SubmissionsUtil.verifyPermissions(null, fs, subject, service) ){
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
	            try {
				    TreeNode<FormSubmission> root = MiscFactory.eINSTANCE.createTreeNode();
				    root.setName("Blah");

				    TreeNode<FormSubmission> ft = MiscFactory.eINSTANCE.createTreeNode();
				    root.getChildren().add(ft);

			        TaskListUtil.setupTaskTreeNode(TaskListResource.makeKey(fs), ft , fs, ApplicationContainer.getFlowSubmissionService(), userSubject);
			        ft.getData().add(fs);
			        request.setAttribute("task-list", root);
			        request.setAttribute(SaxonServlet.SOURCE_ATTR, root);
			        request.setAttribute("task.modifiable.check", true);
			        request.setAttribute("task.current.subject", userSubject);

	            	JSONObject obj = new JSONObject();
	            	obj.put("rid", TaskListResource.makeKey(fs));

	            	String s = ((ApplicationContainer)getContainer()).evaluateTemplate(request, response, TASK_ONE_XSL);
	            	obj.put("taskXhtml", s);

	            	String json = "x=" + obj.toString();
					OutputStream os = response.getOutputStream();
					os.write(json.getBytes("utf-8"));

	        	} catch (Exception e) {
	        		throw new ServletException(e);
				}
			}
			return;
		}

		String formId = request.getParameter("formId");
		if ( formId == null || formId.length() == 0 ){
			throw new IllegalStateException("panic: Cannot get task history without a form id. We should not get here.");
		}

		boolean phone = UserAgents.isPhone(null, request);
		boolean tablet = UserAgents.isTablet(null, request);

		FlowSubmissionService service = ApplicationContainer.getFlowSubmissionService();
		List<FormSubmission> submissions = service.findByFormId(formId);
		TreeNode<FormSubmission> root = MiscFactory.eINSTANCE.createTreeNode();
		if (!submissions.isEmpty()) {
			if ( !checkSSO(path, request, response, submissions.get(0), subject, false ) ){
				setupBackUrl(path, request, response, locale, colorScheme, submissions, phone, tablet);
				UiUtil.handleAjaxError(path, request, response, ObvefenStrings.get(16642), null, null, locale );
				return;
			}
			root.setName(submissions.get(0).getFormType().getName());
		}
		for (FormSubmission fs : submissions) {
			root.getData().add(fs);
		}
		request.setAttribute("task-list", root);

		setupBackUrl(path, request, response, locale, colorScheme, submissions, phone, tablet);

		if ( phone ){
			taskHistory_p.handle(path, request, response);
		}else if ( tablet ){
			taskHistory_t.handle(path, request, response);
		}else {
			taskHistory_d.handle(path, request, response);
		}
	}

	private void setupBackUrl(String path, HttpServletRequest request, HttpServletResponse response, String locale, String colorScheme, List<FormSubmission> submissions, boolean phone, boolean tablet) throws ServletException, IOException {
		String backUrl = null;
		String selectedTask = submissions.isEmpty() ? "" : submissions.get(0).getFormType().getFormTypeId();
		if ( phone ){
			backUrl = UiUtil.setupBackUrl(request, selectedTask, locale, tablet, colorScheme);
		}else if ( tablet ){
			backUrl = UiUtil.setupBackUrl(request, selectedTask, locale, tablet, colorScheme);
		}

		if ( backUrl != null && backUrl.length() > 0 ){
			request.setAttribute("_backUrl", backUrl);
		}
	}

	}); // end "GET"

	handle("DELETE", new TransactedHandler() {
		public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			Subject subject = AuthUtil.getCurrentSubject(request);
			if ( subject == null || !subject.isAuthenticated() ){
				throw new IllegalStateException("panic: Cannot abort task without authentication. We should not get here.");
			}

			String submissionId = (String)request.getAttribute(submissionIdAttribute);

			String locale = request.getParameter("locale");

			final JSONObject obj;
			try {
				FormSubmissionService ss = ApplicationContainer.getFormSubmissionService();
				Boolean success = abortFormSubmission(request, response, null, ss, submissionId, "Aborted by " + subject.getId(), subject, locale) != null;
				obj = new JSONObject();
				if(success) {
					obj.put("status", "&message=Task+successfully+aborted");
				} else {
					obj.put("status", "&message-error=Failed+to+abort+task.+Was+the+form/flow+already+submitted?");
				}
				response.setStatus(HttpServletResponse.SC_OK);
				String json = "x=" + obj.toString();
				response.setContentType("text/json; charset=utf-8");
				OutputStream os = response.getOutputStream();
				os.write(json.getBytes("utf-8"));
			} catch (Exception e) {
				e.printStackTrace();
				throw new ServletException(e);
			}
		}
	});

	handle("PUT", new TransactedHandler() {
		public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			Subject subject = AuthUtil.getCurrentSubject(request);
			Subject userSubject = (Subject)request.getAttribute(Subject.class.getName());

			if ( subject == null || !subject.isAuthenticated() || userSubject == null ){
				throw new IllegalStateException("panic: Cannot get task list without authentication. We should not get here.");
			}
			if ( request.getContentType().startsWith("multipart/form-data")){
				try {
					InputStream is = null;

					List<FileItem> l = Utilities.parseRequest(request);
					for ( FileItem f : l ){
						if ( !f.isFormField() ){
							is = f.getInputStream();
							break;
						}
					}
					if ( is == null ){
						throw new IllegalStateException("panic: Task Search POST request is missing content");
					}

					XMLContentHandler x;
					try (InputStream in = is) {
						x = Utilities.getXMLContentHandler(in);
					}

					String abort = x.getParams().get("Abort");
					String user = x.getParams().get("User");
					String role = x.getParams().get("Role");
					String formId = x.getParams().get("FormId");
					String submissionId = (String)request.getAttribute(submissionIdAttribute);
					String step = x.getParams().get("Step");
					List<String> roles = UserFactoryResource.parseCommaSeparatedStringToList(role);
					String locale = request.getParameter("locale");

					if ( abort != null && "Yes".equals(abort) ){
						FormSubmissionService ss = ApplicationContainer.getFormSubmissionService();
						if ( abortFormSubmission(request, response, null, ss, submissionId, x.getParams().get("Reason"), subject, locale) == null ){
							return;
						}
						response.sendRedirect("../tasks?submissionState=PENDING&message=Task+successfully+aborted&locale="+ locale);
						return;
					}else if ( user != null ){
						modifyFormSubmission((ApplicationContainer)getContainer(), path, request, response, Utilities.getRequestTenant(request), ApplicationContainer.getFormSubmissionService(), submissionId, user, null, x, subject, locale);
						return;
					}else if ( roles != null && !roles.isEmpty() ){
						modifyFormSubmission((ApplicationContainer)getContainer(), path, request, response, Utilities.getRequestTenant(request), ApplicationContainer.getFormSubmissionService(), submissionId, null, roles, x, subject, locale);
						return;
					}else if ( step != null && step.length() > 0 ){
						FlowSubmissionService ss = ApplicationContainer.getFlowSubmissionService();
						resetFormSubmission((ApplicationContainer)getContainer(), request, response, ss, formId, submissionId, x, subject, locale);
						return;
					}
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return;

				} catch (Exception e) {
					throw new ServletException(e);
				}
			}
		}
	});

	} // end ctor

	/**
	 * Abort a form submission - change the state to aborted and obsolete its escalations.
	 *
	 * @param request
	 * @param response
	 * @param submission *null ok
	 * @param fss
	 * @param submissionId
	 * @param reason
	 * @param subject
	 * @return the aborted submission, or null if it was not found or could not be aborted
	 * @throws ServletException
	 * @throws IOException
	 */
	public static FormSubmission abortFormSubmission(HttpServletRequest request, HttpServletResponse response, FormSubmission submission, FormSubmissionService fss, String submissionId, String reason, Subject subject, String locale) throws ServletException, IOException {

		if ( submission == null ){
			submission = fss.findById(submissionId);
		}

		if ( submission == null ) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}

		if ( !checkSubmission(submission, subject, locale)){
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			return null;
		}

		FormSubmission fs = copyFormSubmission(submission);
		fs.setState(FormSubmissionState.ABORTED_LITERAL);
		fs.setVersion(null);
		fs.setLockDate(null);
		fs.setLockUserIdentifier(null);
		fs.setLockUserInfo(null);
		fs.setDescription(reason);
		fs.setSubmittedDate(new Date());
		fs.setSubmitterId(subject.getId());
		fs.setSubmitterIp(request.getRemoteAddr());
		fs.setSubmitterInfo(com.obvefen.security.obvefen.SubjectUtil.getSubmitterInfo(subject));
		fs.setAction(FormSubmissionAction.ABORT);
		fs.setTaskHistoryMsg((reason != null && reason.length() > 0) ? reason : "Aborted by: " + fs.getSubmitterId());

		fss.save(fs, null, true, ApplicationContainer.getBaseUrl(request));

		getEscalationService().obsoleteEscalations(fs.getFormId());
		trashUsingFormsForFormId(subject, fs);
		return fs;
	}

	/**
	 * "Reset" a flow to a previous step. Effectively reset the flow and roll back to where we
	 * were before the step of interest,
	 *
	 * So we clear the userids and descriptions from all steps after the one of interest.
	 * We set the current step to the beginning of where we were going to go.
	 *
	 * @param request
	 * @param response
	 * @param fss
	 * @throws ServletException
	 * @throws IOException
	 */
	private static FormSubmission resetFormSubmission(ApplicationContainer c, HttpServletRequest request, HttpServletResponse response, FormSubmissionService fss, String formId, String submissionId, XMLContentHandler x, Subject subject, String locale)
			throws ServletException, IOException {
		String reason = x.getParams().get("Reason");
		String step = x.getParams().get("Step");

		return resetFormSubmission(request, response, null, fss, formId, submissionId, subject, locale, reason, step, null);
	}

	/**
	 * See other resetFormSubmission
	 *
	 * One of fs, formId, submissionId must be passed.
	 * The submissionId is looked up first, then the formId.
	 *
	 * @param request
	 * @param response
	 * @param fs               *null ok
	 * @param fss
	 * @param formId           *null ok
	 * @param submissionId     *null ok
	 * @param subject
	 * @param locale
	 * @param reason           reason to set in the fs task history
	 * @param step             activityid or name
	 * @param taskInfo         New description of the task
	 * @throws ServletException
	 * @throws IOException
	 */
	public static FormSubmission resetFormSubmission(HttpServletRequest request, HttpServletResponse response, FormSubmission fs,
			FormSubmissionService fss, String formId, String submissionId, Subject subject, String locale, String reason, String step, String taskInfo)
			throws ServletException, IOException {
		if ( fs == null ){
			if ( submissionId != null && submissionId.length() > 0 ){
				fs = fss.findById(submissionId);
			}else if ( formId != null && formId.length() > 0 ){
				fs = fss.findLatestByFormId(formId);
			}
		}

		if ( fs == null ) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}

		if ( fs instanceof FlowSubmission == false ){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

		if ( !checkSubmission(fs, subject, locale)){
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			return null;
		}

		return resetFormSubmission(request, response, (FlowSubmission)fs, fss, subject, locale, reason, step, taskInfo, null);
	}

	/**
	 *
	 * @param request
	 * @param response
	 * @param fs
	 * @param fss
	 * @param subject
	 * @param locale
	 * @param reason
	 * @param step
	 * @param taskInfo
	 * @param flow <em>null ok</em> In most cases flow is null. It is just
	 * 			passed to optimization in cases where we already have a flow handy to avoid recreating it.
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	public static FormSubmission resetFormSubmission(HttpServletRequest request, HttpServletResponse response,
			FlowSubmission fs, FormSubmissionService fss, Subject subject, String locale, String reason,
			String step, String taskInfo, Flow flow)
			throws ServletException, IOException {
		// clone the source
		FormSubmission submission = (FormSubmission)fs;
		FlowSubmission fls = (FlowSubmission) copyFormSubmission(submission);
		fls.setState(FormSubmissionState.PENDING_LITERAL);
		fls.getRoleIdentifier().clear();
		fls.setVersion(null);
		fls.setDescription(reason);
		fls.setSubmittedDate(new Date());
		fls.setSubmitterId(subject.getId());
		fls.setSubmitterIp(request.getRemoteAddr());
		fls.setSubmitterInfo(com.obvefen.security.obvefen.SubjectUtil.getSubmitterInfo(subject));
		fls.setTaskHistoryMsg(StringUtils.isNotBlank(reason) ? reason :
				ObvefenLocaleResolver.translate(locale, "Reset by: ") + fls.getSubmitterId());
		Tenant t = UserUtil.getTenant(fls.getTenantId());

		// remove the cached forms using the same formid
		trashUsingFormsForFormId(subject, fls);

		fls.setAction(FormSubmissionAction.RESET);
		ActivitySubmission as = findActivityNotSkipped(fls, step);

		//find the activity to which we want to reset
		if (as == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, ObvefenStrings.get(294912));
			throw new IllegalStateException(ObvefenStrings.get(294912));
		}
		// clear modifications from everything after we're going to go ...
		FlowType flt = (FlowType) FormsService.findParentType(fls);
		if (flt == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,ObvefenStrings.get(294914));
			throw new IllegalStateException(ObvefenStrings.get(294914));
		}

		String resetUser = as.getSubmitterId();
		if(resetUser == null || resetUser.length() == 0){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,ObvefenStrings.get(294913));
			throw new IllegalStateException(ObvefenStrings.get(294913));
		}
		if ( flow == null ) {
			flow = FlowInstanceService.createFlow(flt, fls);
			FlowInstanceService.initializeFlow(request, flow, request.getParameter("locale"));
		}

		ActivityType resetActivityType = findActivityType(response, as, flt);
		// Get the activity type index
		int resetIndex=flt.getActivityTypes().indexOf(resetActivityType);

	    fls.setCurrentActivityId(as.getActivityId());
	    fls.setResetActivityId(as.getActivityId());
	    Date resetDate = new Date();
	    for(ActivitySubmission als : fls.getActivities()){
	    	ActivityType at = findActivityType(response, als, flt);
		    int activityIndex = flt.getActivityTypes().indexOf(at);
		    if(activityIndex > resetIndex){
		    	als.setResetDate(resetDate);
		    	als.setIgnoreRole(false);
		    	als.setSubmitterId(null);
		    	als.setCurrentState(State.NOTREADY_LITERAL.getLiteral());
		    }else if(as == als)
		    {
		    	als.setResetDate(resetDate);
	    		als.setIgnoreRole(false);
		    	als.setSubmitterId(null);
		    	als.setCurrentState(State.RUNNABLE_LITERAL.getLiteral());
		    }
		}

		// quickview
		if(!resetActivityType.isQuickViewEnabled()){
	        fls.setQuickEnabled(false);
	        fls.setQuickData(null);
	    }else{
	    	fls.setQuickEnabled(true);
	        fls.setQuickData(FormsUtil.resolveTemplate(resetActivityType.getQuickViewSummary(), FlowParameterResolver.get(flow)));
	    }

		fls.setUserIdentifier(resetUser);
		String fullName = FormsUtil.getUserFullName(t, resetUser);
		fls.setUserInfo(fullName);
		fls.setLockDate(new Date());
		fls.setLockUserIdentifier(resetUser);
		fls.setLockUserInfo(fullName);
        String baseUrl = ApplicationContainer.generateUrl(request, "");

        setTaskNotificationParams(as, flow, fls);

        if (taskInfo != null && taskInfo.length() > 0) {
			// limit the task description length
	    	if(taskInfo.length() > 256) {
	    		LOGGER.warn("Truncating task description to 256 characters: " + taskInfo);
	    		taskInfo = taskInfo.substring(0, 256);
	    	}
        	fls.setTaskDescription(taskInfo);
        } else {
        	//Propagate the original task description
        	fls.setTaskDescription(submission.getTaskDescription());
        }

		fss.save(fls, null, true, baseUrl);
		// move all dynamically created PermissionEntitys to the new submission
		copyDynamicAccessControlList(fs, fls);

		if ( resetActivityType.getEscalations().isEmpty() ){
			getEscalationService().obsoleteEscalations(fls.getFormId());
		}else{
			Activity activity = FlowsUtil.getActivityById(flow, as.getActivityId());
			getEscalationService().processTaskEscalations(activity, t.getCalendar(), baseUrl);
		}
		return fls;
	}

	/**
	 * @param as
	 * @param flow
	 * @param fls
	 */
	private static void setTaskNotificationParams(ActivitySubmission as, Flow flow, FlowSubmission fls) {
		Map<String, String> extraParamsToResolve = new HashMap<String, String>();
	    extraParamsToResolve.put("flow.activity.reject.reason", fls.getTaskHistoryMsg());
	    ParameterDecoratedResolver pdr = new ParameterDecoratedResolver(FlowParameterResolver.get(flow), extraParamsToResolve);
	    String emailSubject = ApplicationContainer.TASK_REJECT_NOTIFICATION_EMAIL_SUBJECT;
	    String emailMessage = ApplicationContainer.TASK_REJECT_NOTIFICATION_EMAIL_MESSAGE;
	    FormActivityType fat = null;
	    if ( flow.getCurrent().getType() instanceof FormActivityType ){
	    	fat = (FormActivityType)flow.getCurrent().getType();
	         if(fat.getRejectEmailSubject() != null ){
	        	 emailSubject = fat.getRejectEmailSubject();
	         }
	         if(fat.getRejectEmailMessage() != null){
	        	 emailMessage = fat.getRejectEmailMessage();
	         }
	    }

	    if ( emailSubject != null ){
	    	as.setTaskNotificationSubject(FormsUtil.resolveUrl(emailSubject, pdr, false, true));
	    }
	    if ( emailMessage != null ){
	    	as.setTaskNotificationMessage(FormsUtil.resolveUrl(emailMessage, pdr, false, true));
	    }
	}

	/**
	 * @param response
	 * @param as
	 * @param flt
	 * @return
	 * @throws IOException
	 */
	private static ActivityType findActivityType(HttpServletResponse response, ActivitySubmission as, FlowType flt) throws IOException {
		for ( ActivityType at : flt.getActivityTypes() ){
			if ( at.getId().equals(as.getActivityType().getActivityId())){
				return at;
			}
		}
		response.sendError(HttpServletResponse.SC_BAD_REQUEST, ObvefenStrings.get(294912));
		throw new IllegalStateException(ObvefenStrings.get(294912));

	}

	/**
	 *
	 * @param request
	 * @param response
	 * @param fss
	 * @param x
	 * @throws ServletException
	 */
	private void modifyFormSubmission(ApplicationContainer c, String path, HttpServletRequest request, HttpServletResponse response, Tenant t, FormSubmissionService fss, String submissionId, String user, List<String> roles, XMLContentHandler x, Subject subject, String locale)
			throws ServletException {
		try {
			FormSubmission submission = fss.findById(submissionId);

			if ( submission == null ) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			if ( !checkSubmission(submission, subject, locale)){
				response.setStatus(HttpServletResponse.SC_CONFLICT);
				return;
			}

			if ( submission.getState().equals(FormSubmissionState.WAITING_LITERAL) ) {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			String reason = x.getParams().get("Reason");
			reassignTask(ApplicationContainer.generateUrl(request, ""), request.getRemoteAddr(), Boolean.parseBoolean(request.getParameter("task.popup")), user, roles, subject.getId(),
					com.obvefen.security.obvefen.SubjectUtil.getSubmitterInfo(subject), subject.getEmail(), submission, reason);
			trashUsingFormsForFormId(subject, submission);

			response.sendRedirect("../tasks?submissionState=PENDING&locale="+ locale);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Set the Submission's userId and roleIds to those passed and save it as a new
	 * pending submission.
	 *
	 * Pass in user OR roles.
	 *
	 * @param baseUrl        base url used when saving the submission
	 * @param submitterIP    IP of the request.
	 * @param popup
	 * @param user           user identifier - reassign user
	 * @param roles          role names - reassign role
	 * @param submitterId    submitter id of the initiator
	 * @param submitterInfo  submitter name
	 * @param submitterEmail
	 * @param submission     the submission being reassigned
	 * @param reason         reason for the reassignment
	 */
	public static void reassignTask(
				String baseUrl,
				String submitterIP,
				boolean popup,
				String user,
				List<String> roles,
				String submitterId,
				String submitterInfo,
				String submitterEmail,
				FormSubmission submission,
				String reason) {

		FormSubmissionService fss = ApplicationContainer.getFormSubmissionService();
		FormSubmission fs = copyFormSubmission(submission);
		Tenant tenant=UserUtil.getTenant(fs.getTenantId());
		fs.setState(FormSubmissionState.PENDING_LITERAL);
		fs.setUserIdentifier(user);
		String fullName = user == null ? null : FormsUtil.getUserFullName(tenant, user);
		fs.setUserInfo(fullName);
		fs.getRoleIdentifier().clear();
		if (roles != null) {
			for ( String role : roles ) {
				if (role != null && role.length() > 0) {
					fs.getRoleIdentifier().add(role);
				}
			}
		}
		fs.setVersion(null);
		if ( user != null && user.length() > 0 ){
			fs.setLockDate(new Date());
			fs.setLockUserIdentifier(user);
			fs.setLockUserInfo(fullName);
		}else {
			fs.setLockDate(null);
			fs.setLockUserIdentifier(null);
		}
		fs.setDescription(reason);
		fs.setTaskHistoryMsg(StringUtils.isNotBlank(reason) ? reason : "Reassigned by: " + submitterId);
		fs.setSubmittedDate(new Date());
		fs.setSubmitterId(submitterId);
		fs.setSubmitterIp(submitterIP);
		fs.setSubmitterInfo(submitterInfo);
		fs.setAction(FormSubmissionAction.REASSIGN);
		if (fs instanceof FlowSubmission) {
			FormSaveUtil.getCurrentActivitySubmission((FlowSubmission) fs).setIgnoreRole(true);
			fs.setTaskDescription(submission.getTaskDescription());
		}
		fss.save(fs, null, true, baseUrl);
		// move all dynamically created PermissionEntities to the new submission
		copyDynamicAccessControlList(submission, fs);
	}

	/**
	 * @param fs
	 * @param typeId
	 * @return the activity submission that matches the step passed by the user. or null if not found.
	 */
	private static ActivitySubmission findActivityNotSkipped(FlowSubmission fs, String typeId){
		// the passed in flow step might be either the id or the name of the activity
		// so we need to search through all these activities to find which match
		// we also might be resetting to a step that was skipped this time around
		// in which case we reset to the last activity that was not skipped, if it is found
		ActivitySubmission candidate = null;
		for (ActivitySubmission as : fs.getActivities()) {
			if (typeId.equals(as.getActivityType().getActivityId())
				|| typeId.equals(as.getActivityType().getActivityName())) {
				candidate = as;
				break;
			}
		}
		if (candidate != null) {
			if (!candidate.isSkipped()) {
				return candidate;
			}else {
				// search backwards for a step that wasn't skipped
				for (int i = fs.getActivities().indexOf(candidate); i > -1; i--) {
					ActivitySubmission as = fs.getActivities().get(i);
					if (!as.isSkipped()) {
						return as;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Check whether the task may be accessed by the subject. Fails if the form type prohibits
	 * SSO and the subject is an SSO subject, in which case the not-allowed response is sent.
	 *
	 * @param path
	 * @param request
	 * @param response
	 * @param fs
	 * @param subject
	 * @return true if the check passes
	 * @throws ServletException
	 * @throws IOException
	 */
	public static boolean checkSSO(String path, HttpServletRequest request, HttpServletResponse response, FormSubmission fs, Subject subject) throws ServletException, IOException{
		return checkSSO(path, request, response, fs, subject, true);
	}

	/**
	 *
	 * @param path
	 * @param request
	 * @param response
	 * @param fs
	 * @param subject
	 * @param errorToUser if true and fails, will forward to error page
	 * @return true if check passes
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static boolean checkSSO(String path, HttpServletRequest request, HttpServletResponse response,
			FormSubmission fs, Subject subject, boolean errorToUser) throws ServletException, IOException{

		if ( fs.getFormType().isSso_prohibited() && subject.isSSO() ){
			if ( errorToUser ) {
				PublicGuardFilter.handleNotAllowed(path, request, response, (User)request.getAttribute("currentUser"), null, ObvefenStrings.get(91012));
			}
			return false;
		}
		return true;
	}

	public static boolean checkSubmission(FormSubmission fs, Subject subject, String locale) throws ServletException, IOException{
		if (fs.getVersion() != null) {
	        return false;
        }
		if(TaskListUtil.hasModifyTaskAccess(subject, fs)){
			return true;
		}else{
    		if (SubmissionsUtil.verifyNotLocked(locale, fs, subject) &&
    				SubmissionsUtil.verifyPermissions(locale, fs, subject, ApplicationContainer.getFormSubmissionService())){
    			return true;
    		}
		}
		return false;
	}

	private static void trashUsingFormsForFormId(Subject subject, FormSubmission fs) {
		if (fs instanceof FlowSubmission) {
			CollectionManager.get().remove(subject, FlowHolder.class, fs.getTenantId(), fs.getFormId());
		} else {
			CollectionManager.get().remove(subject, FormHolder.class, fs.getTenantId(), fs.getFormId());
		}
	}

	/**
	 * Clone the passed FormSubmission and all of its children. The ids on the fs, all docs, controls, signatures
	 * and if a flow submission all activities are replaced by new random UUIDs so they can be saved in the db.
	 *
	 * @param original
	 * @return the new clone
	 */
	private static final FormSubmission copyFormSubmission(FormSubmission original){
		FormSubmission fs = EcoreUtil.copy(original);
		fs.setId(UUID.randomUUID().toString());
		for (Object o: fs.getDocuments()) {
			((DocumentSubmission)o).setId(UUID.randomUUID().toString());
		}
		for (Object o: fs.getControls()) {
			((ControlSubmission)o).setId(UUID.randomUUID().toString());
		}
		for (Object o: fs.getSignatures()) {
			((SignatureSubmission)o).setId(UUID.randomUUID().toString());
		}
		if (fs instanceof FlowSubmission) {
			for (Object o: ((FlowSubmission)fs).getActivities()) {
				((ActivitySubmission)o).setId(UUID.randomUUID().toString());
			}
		}
		return fs;
	}

	public static String makeBaseUrl(HttpServletRequest request){

		String baseUrl = null;
		Application a  = (Application)request.getAttribute(Application.class.getName());
        if ( a != null ){
            Tenant t = Utilities.getRequestTenant(request);
		 baseUrl = MessageFormat.format(APP_TASKS_URL_TEMPLATE, request.getContextPath(), request.getServletPath(),
					       t.getId(), (a.getOwner().getUuid() != null ? "u/" + a.getOwner().getUuid() : "user/" + a.getOwner().getId()),
					       a.getId());
	    }else {
			baseUrl =  request.getContextPath() + request.getServletPath() + "/tn/{Tenant}/subject/{Subject}/tasks";
		}
        return baseUrl;
	}

	/**
	 * redirect to error URL with embed/popup/colorScheme params
	 *
	 * @param request
	 * @param baseUrl
	 * @param colorScheme
	 * @return The error url for TaskListUtil
	 * @throws UnsupportedEncodingException
	 */
	public static String makeEAUrl(HttpServletRequest request, String baseUrl, String colorScheme) throws UnsupportedEncodingException {
		String locale = request.getParameter("locale");
		String embed = request.getParameter("embed");
		String popup = request.getParameter("task.popup");
		String eaurl = URLEncoder.encode(request.getContextPath()+request.getServletPath()+"/ajaxAppError"+
				("true".equals(embed)? "?embed=true" : "?embed=")+
				("true".equals(popup)? "&task.popup=true" : "")+
				(colorScheme != null && colorScheme.length() > 0 ? "&_styleId="+colorScheme : "")+
				(locale != null ? "&locale="+locale : "") +
				"&title="+ObvefenLocaleResolver.translate(locale, "An error has occurred")+
				"&message="+ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(294921)), "utf-8");
		return eaurl;
	}

	/**
	 * redirect to the form submitted url with embed/popup/colorScheme params
	 * @param request
	 * @param baseUrl
	 * @param colorScheme
	 * @return The form submitted url for TaskListUtil
	 * @throws UnsupportedEncodingException
	 */
	public static String makeFAUrl(HttpServletRequest request, String baseUrl, String colorScheme) throws UnsupportedEncodingException {
		String locale = request.getParameter("locale");
		String embed = request.getParameter("embed");
		String popup = request.getParameter("task.popup");
		String faurl = URLEncoder.encode(request.getContextPath()+request.getServletPath()+"/message"+
				"?tasklistMsg=true"+
				("true".equals(embed)? "&embed=true" : "")+
				("true".equals(popup)? "&task.popup=true" : "")+
				(colorScheme != null && colorScheme.length() > 0 ? "&_styleId="+colorScheme : "")+
				(locale != null ? "&locale="+locale : "") +
				"&message="+ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(294920)), "utf-8");
		return faurl;
	}

	/**
	 * If the deleted flag is true on this fs then throw an error.
	 * @param fs
	 */
	private static void checkNotDeleted(FormSubmission fs, String language) {
		if ( SubmissionsUtil.isDeleted(fs)){
			throw new IllegalSubmissionAccessException(ObvefenLocaleResolver.translate(language, ObvefenStrings.get(376926745)), 376926745);
		}
	}

	public static boolean hasPreviousTask(String submissionId) {
		if(submissionId == null) {
			return false;
		} else {
			FlowSubmission fs = ApplicationContainer.getFlowSubmissionService().findById(submissionId);
			if ( fs == null ) {
				return false;
			}
			FlowType flt = (FlowType) FormsService.findParentType(fs);
			return !CollectionUtils.isEmpty(findRejectToActivities(fs, flt));
		}
	}

	/**
	 * Find all previous activities that the flow can be rejected back to.
	 * Activity preconditions are evaluated against the flow built from the submission.
	 *
	 * @param fs must be the fs for the current activity
	 * @param flt
	 * @return
	 */
	public static List<Pair<ActivityType, String>> findRejectToActivities(FlowSubmission fs, FlowType flt) {
		String curSubmitter = null;
		String lastTaskSubmitter = null;
		Flow flow = null;
		Tenant t = UserUtil.getTenant(fs.getTenantId());
		Map<String, String> userIdNameMap = new HashMap<String, String>();
		List<Pair<ActivityType, String>> tasks = new ArrayList<Pair<ActivityType, String>>();
		if (flt != null) {
			for ( Activity ac : flt.getDefaultFlow().getActivities() ){
				if ( fs.getCurrentActivityId().equals(ac.getId()) ){
					// stop at the current activity
					break;
				}
				ActivitySubmission as = findSubmissionForActivity(fs, ac);
				if (as != null) {
					if(!as.isSkipped()) {
						boolean rejectTo = true;
						ActivityType at = ac.getType();
						if (StringUtils.isBlank(as.getSubmitterId()) ||
								as.getSubmitterId().equals(curSubmitter) ||
								(!(at instanceof FormActivityType) || !((FormActivityType) at).isRejectableTo())) {
							rejectTo = false;
						}
						if ( rejectTo && at.getPrecondition() != null ) {
							if ( flow == null) {
								flow = FlowInstanceService.createFlow(flt, fs);
							}
							if ( !FlowRuleService.evaluatePrecondition(flow, at) ) {
								rejectTo = false;
							}
						}
						if ( rejectTo ) {
							String fullName = userIdNameMap.get(as.getSubmitterId());
							if ( fullName == null ) {
								fullName = FormsUtil.getUserFullName(t, as.getSubmitterId());
								userIdNameMap.put(as.getSubmitterId(), fullName);
							}
							tasks.add(Pair.of(at, fullName));
							lastTaskSubmitter = as.getSubmitterId();
						}
						curSubmitter = as.getSubmitterId();
					}
				}
			}
		}

		// remove self from list if last submitter
		if ( tasks.size() > 0 && StringUtils.isNotBlank(curSubmitter) && curSubmitter.equals(fs.getLockUserIdentifier())
				&& curSubmitter.equals(lastTaskSubmitter)){
			tasks.remove(tasks.size()-1);
		}
		return tasks;
	}

	private static ActivitySubmission findSubmissionForActivity(FlowSubmission fs, Activity ac) {
		ActivitySubmission as = null;
		for (ActivitySubmission fas : fs.getActivities()) {
			if (ac.getId().equals(fas.getActivityId())) {
				as = fas;
				break;
			}
		}
		return as;
	}

	private static void copyDynamicAccessControlList(FormSubmission previousSubmission, FormSubmission newSubmission) {
		FormSubmissionService fss = ApplicationContainer.getFormSubmissionService();
		SecuredResource sr = fss.findSecuredResourceById(previousSubmission.getId());
		if (sr != null) {
			SecuredResource copy = EcoreUtil.copy(sr);
			copy.setResourceId(newSubmission.getId());
			fss.save(copy);
		}
	}

	public static JSONObject findRejectToActivities(String locale, String submissionId) throws JSONException {
		FlowSubmission fs = ApplicationContainer.getFlowSubmissionService().findById(submissionId);
		if (fs == null) {
			LOGGER.warn("Could not find submission with id: " + submissionId);
			return null;
		}
		FlowType flt = (FlowType) FormsService.findParentType(fs);
		if (flt == null) {
			LOGGER.warn("Flow Type " + fs.getFormType().getFormTypeId() + " was not found");
			return null;
		}
		List<Pair<ActivityType, String>> tasks = findRejectToActivities(fs, flt);
		FlowTypeLocaleResolver ftlr = null;
		if ( locale != null && locale.length() > 0 ) {
			ftlr = FlowTypeLocaleResolver.adapt(flt);
		}
		JSONObject j = new JSONObject();
		JSONArray jarr = new JSONArray();
		j.put("activities", jarr);
		for (Pair<ActivityType, String> task : tasks) {
			JSONObject act = new JSONObject();
			ActivityType at = task.getLeft();
			act.put("id", at.getId());
			act.put("name", (ftlr != null ? ftlr.getString(at.getName(), locale) : at.getName())
											+ " (" + task.getRight() + ")");
			jarr.put(act);
		}
		return j;
	}
}
