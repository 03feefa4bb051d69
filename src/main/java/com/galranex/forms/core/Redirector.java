/*
 * Sends the request on to a configured URL as a client redirect, a server forward or an include.
 * The chainable mode methods set two flags, and forward is the default. handle redirects absolute
 * URIs at once, rebases relative paths onto the request's directory, then dispatches by mode.
 */
package com.galranex.forms.core;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Redirector extends Handler {

	private String redirectUrl;
	
	private boolean external;
	
	private boolean include;
	
	public Redirector(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
	
	public String getRedirectUrl() {
		return redirectUrl;
	}

	protected void setRedirectUrl(String url) {
		redirectUrl = url;
	}
	
	public Redirector redirect() {
		external = true;
		include = false;
		return this;
	}
	
	public Redirector forward() {
		external = false;
		include = false;
		return this;
	}
	
	public Redirector include() {
		external = false;
		include = true;
		return this;
	}

	public void handle(String pathInfo, HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException {

		String url = redirectUrl;
		try{
			URI to = new URI(url);
			// An absolute URI is redirected whatever the mode; an unparseable URL falls through to
			// path handling.
			if(to.isAbsolute()){
				response.sendRedirect(url);
				return;
			}
		}
		catch(URISyntaxException uriEx){}
		
		File file = new File(url);
        // E.g. URI /app/forms/a/b, pathInfo /b, servletPath /forms, url x gives /app/forms/x,
        // which is trimmed to /forms/x.
        if (!url.startsWith("/") && !file.isAbsolute()) {
        	String baseURI = request.getRequestURI().replace(pathInfo, "");
			url = new File(baseURI).getParent().replaceAll("\\\\", "/") + "/" + url;
			url = url.substring(url.indexOf(request.getServletPath()));
		}
		

		if (external) {
			// The URL is context-relative here, so the context path is added.
			response.sendRedirect( request.getContextPath() + url );
		} else {
			RequestDispatcher dispatcher = request.getRequestDispatcher(url);
			// With no dispatcher, nothing is sent.
			if (dispatcher != null) {
				if (include) {
					dispatcher.include(request, response);
				} else {
					dispatcher.forward(request, response);
				}
			}
		}
	}
	
}
