package com.galranex.forms.util;

/**
 * Thrown when controls cannot be generated from a schema node (for instance a node type that
 * has no control representation).
 */
public class IllegalGenerationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IllegalGenerationException(String message) {
		super(message);
	}

	public IllegalGenerationException(String message, Throwable cause) {
		super(message, cause);
	}
}
