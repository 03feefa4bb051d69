package com.obvefen.forms.insight.client;

/**
 * The insight (Solr) server could not be reached or refused a request.
 */
public class InsightException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InsightException(String message, Throwable cause) {
		super(message, cause);
	}
}
