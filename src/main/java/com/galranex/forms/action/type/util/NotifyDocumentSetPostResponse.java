package com.galranex.forms.action.type.util;

/*
 * Response from a POST form submission to resource configured in the Document Set Event that a form was submitted.
 */
public class NotifyDocumentSetPostResponse {
	/**
	 * Plain holder; status stays 0 and the strings stay null until assigned.
	 */
	public int status;
	public String error;
	public String redirectUrl;
	public String contentType;
	public String content;
}
