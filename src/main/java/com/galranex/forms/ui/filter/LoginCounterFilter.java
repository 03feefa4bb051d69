package com.galranex.forms.ui.filter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Counts API logins per session so that only the logout matching the last open login is passed
 * down the chain.
 */
public class LoginCounterFilter implements Filter {
	private static final String KEY = LoginCounterFilter.class.getName();

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		filter((HttpServletRequest) request, (HttpServletResponse) response,
				chain);

	}

	public void destroy() {
	}

	private void filter(HttpServletRequest req, HttpServletResponse resp,
			FilterChain chain) throws IOException, ServletException {
		// Only requests whose User-Agent contains the API marker are counted. Every other request
		// passes straight through.
		if (isLogin(req)) {
			doApiLogin(req, resp, chain);
		} else if (isLogout(req)) {
			doApiLogout(req, resp, chain);
		} else {
			chain.doFilter(req, resp);
		}
	}

	private void doApiLogin(HttpServletRequest req, HttpServletResponse resp,
			FilterChain chain) throws IOException, ServletException {
		/*
		 * Allow login followers of login to distinguish from the login that
		 * just occurred by checking the session attribute 'KEY' for value of 1.
		 */
		chain.doFilter(req, resp);
		// Incremented after the chain, once the login has run. incCount expects the session to
		// exist by then.
		incCount(req);
	}

	private void doApiLogout(HttpServletRequest req, HttpServletResponse resp,
			FilterChain chain) throws IOException, ServletException {
		/*
		 * Allow login followers to distinguish from the logout that just
		 * occurred by checking the session attribute 'KEY' for value of 0.
		 */
		int count = decCount(req);
		// Example: two logins give a count of 2. The first logout drops it to 1 and answers 200
		// without passing on. The second drops it to 0 and is passed on. No counter also gives 0.
		if (count == 0) {
			chain.doFilter(req, resp);
		} else {
			resp.setStatus(HttpServletResponse.SC_OK);
		}
	}

	private int incCount(HttpServletRequest req) {
		HttpSession session = req.getSession(false);
		if (session == null) {
			return 0; // the login made no session: nothing to count
		}
		// Locks the session object so concurrent requests in the same session do not both create a
		// counter.
		synchronized (session) {
			AtomicInteger counter = (AtomicInteger) session
					.getAttribute(KEY);
			if (counter == null) {
				// The first counted login starts at 1.
				counter = new AtomicInteger(1);
				session
						.setAttribute(KEY, counter);
				return 1;
			}
			return counter.incrementAndGet();
		}

	}

	private int decCount(HttpServletRequest req) {
		HttpSession session = req.getSession(false);
		if (session == null) {
			return 0; // no session, no counted login
		}
		synchronized (session) {
			AtomicInteger counter = (AtomicInteger) session
					.getAttribute(KEY);
			if (counter == null) {
				// no counted login in this session
				return 0;
			}
			if (counter.get() <= 0) {
				return 0;
			}
			return counter.decrementAndGet();
		}
	}

	private boolean isApi(HttpServletRequest req) {
		String userAgent = req.getHeader("User-Agent");
		return userAgent != null && userAgent.contains("Obvefen/formsAPI");
	}

	private boolean isLogin(HttpServletRequest req) {
		if (!isApi(req)) {
			return false;
		}
		String path = pathBelowWeb(req);
		// Only this exact path info counts as a login.
		if (path != null && (path.equals("/tn/test/api"))) {
			return true;
		}
		return false;
	}

	private boolean isLogout(HttpServletRequest req) {
		if (!isApi(req)) {
			return false;
		}
		String path = pathBelowWeb(req);
		return path != null && (path.equals("/logout"));
	}

	/**
	 * The path below the /web dispatcher (the path info of a servlet mapped at /web/*; the
	 * program's dispatcher is mapped at /, so it is taken from the servlet path).
	 */
	private String pathBelowWeb(HttpServletRequest req) {
		String path = req.getPathInfo();
		if (path == null && req.getServletPath().startsWith("/web/")) {
			path = req.getServletPath().substring("/web".length());
		}
		return path;
	}
}
