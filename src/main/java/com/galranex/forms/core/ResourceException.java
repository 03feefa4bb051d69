/*
 * Servlet exception carrying a display title beside its message, with "Application Error" as the
 * default title. Overloads taking args build the message with MessageFormat, so ("Missing {0}",
 * "id") gives "Missing id".
 */
package com.galranex.forms.core;

import java.text.MessageFormat;

import javax.servlet.ServletException;

public class ResourceException extends ServletException {
	private String title = "Application Error";

	public ResourceException() {
		super();
	}

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(String title, String message) {
		super(message);
		this.title = title;
	}

	/**
	 * Two plain strings pick the (title, message) constructor, because Java prefers a non-varargs
	 * match; this varargs form is chosen only when format arguments follow the message.
	 */
	public ResourceException(String message, Object... args) {
		super(MessageFormat.format(message, args));
	}

	public ResourceException(String title, String message, Object... args) {
		super(MessageFormat.format(message, args));
		this.title = title;
	}

	public ResourceException(String message, Throwable rootCause) {
		super(message, rootCause);
	}

	public ResourceException(String title, String message, Throwable rootCause) {
		super(message, rootCause);
		this.title = title;
	}

	public ResourceException(String message, Throwable rootCause, Object... args) {
		super(MessageFormat.format(message, args), rootCause);
	}

	public ResourceException(String title, String message, Throwable rootCause, Object... args) {
		super(MessageFormat.format(message, args), rootCause);
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

}
