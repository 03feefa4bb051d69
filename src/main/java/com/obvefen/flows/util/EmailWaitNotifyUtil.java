/*
 * Sends the task-notification email for an email wait-notify step to one recipient and reports the
 * outcome in a small status object. The subject and the body are each taken from the first of
 * three sources that has text: a non-empty text stored on the current activity submission, then
 * the task action's template resolved against the flow's parameters, then a built-in default that
 * names the form or links to the notify URL. The notify URL is also passed to the sender as the
 * task.notify.url parameter. Send failures are logged and returned rather than thrown.
 */
package com.obvefen.flows.util;

import com.obvefen.flows.service.FlowService;
import com.obvefen.locale.ObvefenStrings;
import com.galranex.forms.action.type.DocumentActionType;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.EmailWaitNotifyActivityType;
import com.galranex.forms.submission.instance.ActivitySubmission;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.ui.util.FormSaveUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class EmailWaitNotifyUtil {

	public static EmailWaitNotifyStatus notifyAnonymousParticipant(
			HttpServletRequest rq, Tenant t, String ftName, FormSubmission fs, 
			String notifyUrl, String to, Flow flow, 
			EmailWaitNotifyActivityType ewnat) throws ServletException {

		// Only a flow submission has a current activity submission; for any other submission this
		// stays null, so the activity-level texts are skipped, and null is still passed to the
		// sender.
		ActivitySubmission as = null;
		if (fs instanceof FlowSubmission) {
			as = FormSaveUtil.getCurrentActivitySubmission((FlowSubmission) fs);
		}

		DocumentActionType dat = ewnat.getTaskAction();
		String emailSubject = null;
		// An empty string counts as absent, so an activity subject of "" falls through to the
		// action's template.
		if (as != null &&
				as.getTaskNotificationSubject() != null &&
				as.getTaskNotificationSubject().length() > 0) {
			emailSubject = as.getTaskNotificationSubject();
		} else if (dat.getEmailSubject() != null && dat.getEmailSubject().length() > 0) {
			emailSubject = FormsUtil.resolveTemplate(dat.getEmailSubject(),FlowParameterResolver.get(flow));
		} else {
			emailSubject = "You have a new task for "+ftName;
		}

		String emailContent = null;
		if (as != null && 
				as.getTaskNotificationMessage() != null && 
				as.getTaskNotificationMessage().length() > 0) {
			emailContent = as.getTaskNotificationMessage();
		} else if (dat.getEmailMessage() != null && dat.getEmailMessage().length() > 0) {
			// Unlike the subject, the body is resolved with the extra true flag.
			emailContent = FormsUtil.resolveTemplate(dat.getEmailMessage(),FlowParameterResolver.get(flow), true);
		} else {
			emailContent = "You can access your task by <a href=\""+notifyUrl+"\">clicking here</a>";
		}

		TaskParameterResolver tpr = new TaskParameterResolver();
		tpr.setParameter("task.notify.url", notifyUrl);

		try {
			// The base URL is generated from the request with an empty path, and the popup flag
			// comes from the task.popup request parameter; parseBoolean gives false when that
			// parameter is missing or is anything other than "true" in any case.
			FormSaveUtil.doSendNotificationEmail(
					ApplicationContainer.generateUrl(rq, ""),
					Boolean.parseBoolean(rq.getParameter("task.popup")), 
					as, 
					t, 
					null, 
					emailSubject, 
					emailContent, 
					tpr, 
					fs, 
					to, 
					null);

			// A success status keeps the defaults, errorMsg null and errCode 0.
			EmailWaitNotifyStatus ewns = new EmailWaitNotifyStatus();
			if (Utilities.isActionDebug()) FlowService.LOGGER.info("Email notification sent to: " + to);
			return ewns;
		} catch (Exception e) {
			// Any exception from sending ends up here; the stored message is the localized text
			// with the recipient appended.
			String errorMsg = ObvefenStrings.get(294949);
			FlowService.LOGGER.warn(errorMsg + to, e);
			EmailWaitNotifyStatus ewns = new EmailWaitNotifyStatus();
			ewns.errorMsg = errorMsg + to;
			ewns.errCode = 294949;
			return ewns;
		}
	}

	public static class EmailWaitNotifyStatus {
		public String errorMsg;
		public int errCode;
	}
}
