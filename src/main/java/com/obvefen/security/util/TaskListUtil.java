package com.obvefen.security.util;

import com.obvefen.security.Subject;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.misc.TreeNode;
import com.galranex.forms.security.Operation;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskListUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.security.util.TaskListUtil");

	/**
	 * Leaves the node unchanged when either the node or the submission is null.
	 */
	public static void setupTaskTreeNode(String fsKey, TreeNode<FormSubmission> treeNode,
									  FormSubmission fs, FlowSubmissionService fss,
									  Subject subject) {
		if (treeNode == null) {
			return;
		}
		
		if ( fs == null) {
			return;
		}
		
		treeNode.setName(fs.getFormType().getName());
		treeNode.setId(fsKey);
	}	
	
	/**
	 * Only flow types can be set to private audit log and we only want to show
	 * the audit node icon and audit log action item if the current user can
	 * access a private audit.
	 *
	 * @param fs the task
	 * @return true if the current user can access a private audit
	 */
	public static boolean hasAuditTrailAccess(final Subject subject, FormSubmission fs) {
		// Only flow submissions can carry a private audit log, so every other submission is
		// granted audit access without a lookup.
		if (fs instanceof FlowSubmission) {
			FlowType ft = (FlowType) FormsService.findParentType(fs);
			if (ft == null) {
				LOGGER.warn("could not find parent type for submission " + getInfoForLog(fs));
				// err on the side of caution
				return false;
			}
			// A flow type without a private audit log shows its audit trail to everyone, with no
			// permission lookup.
			if (ft.isPrivateAuditLog() == false) {
				return true;
			}
			return hasAccess(subject, fs, Operation.AUDIT_VIEW);
		}
		return true;//audit trail for ddocs is generated via workflow, not the instance audit trail
	}

	/**
	 * Check for MODIFY_TASK access on this task.
	 *
	 * @param fs the task
	 * @return true if the current user can modify the task.
     */
	public static boolean hasModifyTaskAccess(final Subject subject, FormSubmission fs) {
		return hasAccess(subject, fs, Operation.MODIFY_TASK);
	}

	/**
	 * Denies and logs a warning when the parent app, its owner or the parent type cannot be found;
	 * the operation lookup runs only when all three exist.
	 */
	private static boolean hasAccess(final Subject subject, FormSubmission fs, Operation op) {
		Application app = FormsService.findParentApp(fs);
		if (app == null) {
			LOGGER.warn("could not find parent app for submission " + getInfoForLog(fs));
			// err on the side of caution
			return false;
		}
		User user = app.getOwner();
		if (user == null) {
			LOGGER.warn("could not find parent app owner for submission " + getInfoForLog(fs));
			// err on the side of caution
			return false;
		}

		if ( FormsService.findParentType(fs) == null) {
			LOGGER.warn("could not find parent type for submission " + getInfoForLog(fs));
			// err on the side of caution
			return false;
		}

		// Operations are looked up for both the raw submission id and its secured resource id, so
		// a grant recorded under either id counts.
		List<String> resourceIds = new ArrayList<String>();
		resourceIds.add(fs.getId());
		resourceIds.add(SecuredUtil.makeResourceId(fs));
		Set<Operation> ops = getFormSubmissionService().getOperationsForSubjectRolesAndResource(fs.getTenantId(),
				                                                                               subject.getId(),
				                                                                               subject.getRoles(),
				                                                                               resourceIds);
		return SecuredUtil.hasPermission(subject, user, ops, op);
	}

	/**
	 * Returns an empty string for a null submission, so building a warning message never throws.
	 */
	private static String getInfoForLog(FormSubmission fs) {
		String logInfo = "";
		if (fs != null) {
			logInfo = "(tenant:" + fs.getTenantId() + ",id:" + fs.getId() + ")";
		}
		return logInfo;
	}

	private static FormSubmissionService getFormSubmissionService() {
			return ApplicationContainer.getFormSubmissionService();
	}

}
