/*
 * Base class for request workers that can be chained: handle passes the request to the next
 * Handler if one is set, and doHandle is an entry point that simply calls handle. A Handler may
 * remember the Resource it belongs to. The static helpers turn strings into values, falling back
 * to a default when the string is null, empty or not a number.
 */
package com.galranex.forms.core;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Handler extends Filter {

	private Resource resource;
	
	private Handler next;
	
	public Resource getResource() {
		return this.resource;
	}

	public Handler setResource(Resource resource) {
		this.resource = resource;
		return this;
	}
	
	public Handler next (Handler worker) {
		this.next = worker;
		return this;
	}
	
	public void doHandle (String pathInfo, HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException {
		handle (pathInfo, request, response);
	}

	/**
	 * Unlike Filter.handle this sets no header and ignores any successor attached through
	 * Filter.attach, following only the Handler set by next.
	 */
	public void handle(String pathInfo, HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException {
		if (next != null) {
			next.handle(pathInfo, request, response);
		}
	}
	
	static public String getString(String tested, String body) {
		return (tested == null || tested.length() == 0) ? body : tested;
	}
	
	/**
	 * For example "12" gives 12, while null, "" or "12a" give the default; values outside the int
	 * range also fail to parse and give the default.
	 */
	static public Integer getInteger(String tested, Integer body) {
		if (tested != null && tested.length() != 0) {
			try {
				return Integer.valueOf(tested);
			} catch (NumberFormatException exception) {
				return body;
			}
		}
		return body;
	}
	

	static public Long getLong(String tested, Long body) {
		if (tested != null && tested.length() != 0) {
			try {
				return Long.valueOf(tested);
			} catch (NumberFormatException exception) {
				return body;
			}
		}
		return body;
	}

}
