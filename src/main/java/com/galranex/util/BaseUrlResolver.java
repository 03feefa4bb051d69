package com.galranex.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives the base URL of the application for a request.
 */
public interface BaseUrlResolver {

	String get(HttpServletRequest request);
}
