package com.galranex.forms.submission.util;

/**
 * Thrown when an anonymous or unauthenticated subject opens a submission assigned to a user or
 * to roles. It is an access failure like any other, so callers catching
 * IllegalSubmissionAccessException see it too; FlowInstanceService tells it apart to offer a
 * login instead of an error page.
 */
public class UnknownUserAccessingAssignedTaskException extends IllegalSubmissionAccessException {

    private static final long serialVersionUID = 1L;

    public UnknownUserAccessingAssignedTaskException(String message, int errCode) {
        super(message, errCode);
    }
}
