/*
 * Opens a task submission from a mobile device by redirecting the browser. It rejects an
 * unauthenticated caller, then verifies the submission whose id an earlier step stored in the
 * request attribute named by submissionIdAttr. A pending submission with quick actions enabled is
 * sent to a relative quick view URL. Saved submissions, and pending ones without quick actions, go
 * to an embedded task URL filled in from TASK_PERFORM_URL_TEMPLATE. Submissions in any other state
 * get no redirect.
 */
package com.obvefen.security;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.UiUtil;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Restful resource used on mobile devices to launch a task submission
 */

public class TaskMobileActionsResource extends Resource {

	/**
	 * The placeholders take, in order: tenant id, owner path segment, application id, flowtype or
	 * formtype, form type id, form id, a fresh external id, locale and style id.
	 */
	private static final String TASK_PERFORM_URL_TEMPLATE = 
			"/tn/{0}/{1}/app/{2}/{3}/{4}?embed=true&_method=post&_task=true&_readonly=false&_fid={5}&_extId={6}&locale={7}&_styleId={8}";	

	public TaskMobileActionsResource(final String submissionIdAttr) {
		handle("GET", new Handler() {
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
				Subject currentSubject = AuthUtil.getCurrentSubject(request);
				// A null subject and an unauthenticated one are both rejected with an
				// IllegalStateException.
				if (currentSubject == null || !currentSubject.isAuthenticated())
					throw new IllegalStateException("panic: Cannot perform task without authentication. We should not get here.");                
				String locale = request.getParameter("locale");
				String sid = (String) request.getAttribute(submissionIdAttr);
				// The desktop and mobile error redirectors are passed so that verification can
				// answer the request itself; a null result therefore ends this handler.
				FormSubmission fs = TaskQuickActionsResource.verifyFormSubmission(
						sid, path, request, response, currentSubject,
						UiUtil.errorRedirector_d, UiUtil.errorRedirector_m,
						currentSubject.getTenantId(), locale);
				if (fs == null)
					return;// already redirected
				String device = 
						UserAgents.isTablet(null, request) ? "_device=tablet":"_device=phone";
				FormSubmissionType fst = fs.getFormType();                 
				String formTz = request.getParameter("_formTz");
				String colorScheme = request.getParameter("_styleId");
				// state 1 performs the task; state 4 uses the quick view when quick actions are enabled
				switch(fs.getState().getValue()) {
				case FormSubmissionState.SAVED_VALUE:
					break;
				case FormSubmissionState.PENDING_VALUE:
					if(fs.isQuickEnabled()) {
						// Null or empty values become "", so the query reads locale= rather than
						// locale=null.
						locale = locale != null && locale.length()>0 ? locale:"";
						colorScheme = colorScheme != null && colorScheme.length()>0 ? colorScheme : "";                                                                      
						// The URL is relative, so the browser resolves it against the current
						// request path.
						String redirectURL = "quick/view?"+device+"&locale="+locale+"&"+"_styleId"+"="+colorScheme;
						response.sendRedirect(redirectURL);
						return;
					}
					break;
				default:
					return;// do nothing. Html will show an error or return empty list
				}

				// The owner segment is "u/" plus the owner UUID when one exists, otherwise "user/"
				// plus the owner id; flow submissions use "flowtype", and each request gets a new
				// generated _extId.
				String url = ApplicationContainer.generateUrl(request, MessageFormat.format(
						TASK_PERFORM_URL_TEMPLATE,
						fst.getTenantId(),
						fst.getOwnerUuid() != null ? "u/"+fst.getOwnerUuid() : "user/"+fst.getOwnerId(),
								fst.getApplicationId(), 
								(fs instanceof FlowSubmission)? "flowtype":"formtype", 
										fst.getFormTypeId(), fs.getFormId(), UUIDGenerator.generateUUID(), 
										(locale != null && locale.length()>0)?locale:"", 
												(colorScheme != null && colorScheme.length()>0)?colorScheme:""));  
				// The device flag is always appended, and _formTz is appended only when non-empty,
				// giving for example "&_device=phone&_formTz=UTC".
				url += ("&"+device+ ((formTz != null && formTz.length()>0)? ("&_formTz=" + formTz) : "")); 
				response.sendRedirect(url);               
			}
		});
	}
	
}
