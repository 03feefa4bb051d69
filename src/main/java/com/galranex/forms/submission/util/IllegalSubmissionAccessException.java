package com.galranex.forms.submission.util;

/**
 * Thrown when a submission may not be opened or changed by the current subject (locked by
 * somebody else, versioned, missing permissions, unparseable content). The message is already
 * translated for the user; errCode is the ObvefenStrings id it was made from.
 */
public class IllegalSubmissionAccessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int errCode;

    public IllegalSubmissionAccessException(String message, int errCode) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
