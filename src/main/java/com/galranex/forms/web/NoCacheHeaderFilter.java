/*
 * Adds no-cache response headers, either on every request or only for user agents that match a
 * configured list, and always continues the filter chain.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Filter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Set no cache headers.
 */
public class NoCacheHeaderFilter extends Filter {
	
	private Set<String> userAgents = new HashSet<String> ();
	
	public NoCacheHeaderFilter() {
		
	}
	
	/**
	 * Entries are lowercased and empty strings dropped; a null or all-empty array leaves the set
	 * empty, which targets every request.
	 */
	public NoCacheHeaderFilter(String[] _userAgents) {
		if (_userAgents != null) {
			for (String userAgent : _userAgents) {
				if (userAgent.length() > 0) {
					this.userAgents.add(userAgent.toLowerCase());
				}
			}
		}
	}

	@Override
	protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (isTargetedUserAgent(request)) {
			response.setHeader("Cache-control", "private, max-age=0, must-revalidate");
			response.setHeader("Pragma", "");
		}
		super.handle(path, request, response);		
	}
	
	/**
	 * Case-insensitive substring match: a configured "MSIE" matches "Mozilla/4.0 (compatible; MSIE
	 * 8.0)". With a non-empty list, a request without a User-Agent header is not targeted.
	 */
	private boolean isTargetedUserAgent(HttpServletRequest request) {
		if (userAgents.size() == 0) {
			return true;
		}
		String ua = request.getHeader("User-Agent");
		if (ua == null) {
			return false;
		}
		ua = ua.toLowerCase();
		for (String userAgent : userAgents) {
			if (ua.contains(userAgent)) {
				return true;
			}
		}
		return false;
	}
}
