package com.galranex.forms.submission.util;

/**
 * Thrown when the content of a document submission cannot be parsed back into a document. The
 * message is already translated; errCode is the ObvefenStrings id it was made from.
 */
public class SubmissionParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int errCode;

    public SubmissionParseException(String message, int errCode) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
