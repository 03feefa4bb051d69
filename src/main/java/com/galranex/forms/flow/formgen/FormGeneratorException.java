package com.galranex.forms.flow.formgen;

/**
 * A generated form could not be made: the template is missing or not a PDF form, or a field of
 * the template could not be filled.
 */
public class FormGeneratorException extends Exception {

    private static final long serialVersionUID = 1L;

    public FormGeneratorException(String message) {
        super(message);
    }

    public FormGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
