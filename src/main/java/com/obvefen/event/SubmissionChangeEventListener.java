package com.obvefen.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.obvefen.flows.service.FlowService;
import com.obvefen.forms.insight.client.SubmissionDAO;

/**
 * Keeps the submission index in step with the stored submissions, and mails the assignees of a
 * saved task. The index is updated once the
 * transaction that changed a submission has committed (at once when there is none), so that a
 * rolled back save never reaches it; the submission is read again in a transaction of its own.
 * Index failures are logged: they never fail the change itself.
 */
public class SubmissionChangeEventListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(SubmissionChangeEventListener.class);

	private final SubmissionDAO submissionDAO;
	private final TransactionTemplate transactionTemplate;
	private final FormSubmissionService formSubmissionService;

	public SubmissionChangeEventListener(SubmissionDAO submissionDAO, PlatformTransactionManager transactionManager,
			FormSubmissionService formSubmissionService) {
		this.submissionDAO = submissionDAO;
		this.formSubmissionService = formSubmissionService;
		this.transactionTemplate = new TransactionTemplate(transactionManager);
		this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		this.transactionTemplate.setReadOnly(true);
	}

	@TransactionalEventListener(fallbackExecution = true)
	public void onSubmissionChange(final SubmissionEvent event) {
		final FormSubmission submission = event.getSubmission();
		try {
			if (event.getOperation() == SubmissionEvent.Operation.DELETE) {
				submissionDAO.delete(submission);
				return;
			}
			transactionTemplate.execute(new TransactionCallbackWithoutResult() {
				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					// the stored latest version, with its controls and roles loaded
					FormSubmission fs = submission.getId() != null ? formSubmissionService.findById(submission.getId())
							: null;
					submissionDAO.save(fs != null ? fs : submission, event.getBaseUrl());
				}
			});
		} catch (RuntimeException e) {
			LOGGER.warn("Could not update the insight index for submission " + submission.getId() + " ("
					+ event.getOperation() + "): " + e.getMessage(), e);
		}
		if (event.getOperation() == SubmissionEvent.Operation.SAVE && submission instanceof FlowSubmission) {
			notifyAssignee((FlowSubmission) submission, event.getBaseUrl());
		}
	}

	/**
	 * The users and roles a saved task is assigned to (routed, reassigned or reset to them) get
	 * their task mail, once the save has committed (FlowService.notifyAssignee).
	 */
	private void notifyAssignee(final FlowSubmission submission, final String baseUrl) {
		try {
			transactionTemplate.execute(new TransactionCallbackWithoutResult() {
				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					// the stored submission, with its roles and activities loaded
					FormSubmission fs = submission.getId() != null ? formSubmissionService.findById(submission.getId())
							: null;
					FlowService.notifyAssignee(fs instanceof FlowSubmission ? (FlowSubmission) fs : submission, baseUrl);
				}
			});
		} catch (RuntimeException e) {
			LOGGER.warn("Could not notify the assignees of task " + submission.getId() + ": " + e.getMessage(), e);
		}
	}

	@TransactionalEventListener(fallbackExecution = true)
	public void onSubmissionTypeChange(SubmissionTypeEvent event) {
		try {
			if (event.getOperation() == SubmissionTypeEvent.Operation.DELETE) {
				submissionDAO.deleteTypes(event.getTenantId(), event.getUserId(), event.getAppId(), event.getFormTypeId());
			}
		} catch (RuntimeException e) {
			LOGGER.warn("Could not remove submission types from the insight index: " + e.getMessage(), e);
		}
	}
}
