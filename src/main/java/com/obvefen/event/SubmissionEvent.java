package com.obvefen.event;

import com.galranex.forms.submission.instance.FormSubmission;

import org.springframework.context.ApplicationEvent;

/**
 * Published by FormSubmissionService when a form submission is saved, locked, unlocked or deleted,
 * so that listeners (the submission index) can follow the change.
 */
public class SubmissionEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public enum Operation {
        SAVE, LOCK, UNLOCK, DELETE
    }

    private final Operation operation;

    /** The server base URL of the request that saved the submission; null when not known. */
    private final String baseUrl;

    public SubmissionEvent(FormSubmission submission, Operation operation) {
        this(submission, operation, null);
    }

    public SubmissionEvent(FormSubmission submission, Operation operation, String baseUrl) {
        super(submission);
        this.operation = operation;
        this.baseUrl = baseUrl;
    }

    public FormSubmission getSubmission() {
        return (FormSubmission) getSource();
    }

    public Operation getOperation() {
        return operation;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
