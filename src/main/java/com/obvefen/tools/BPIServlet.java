/*
 * Handles a posted document set by process name. Process p1 answers with a redirect, and any other
 * name renders the non-empty documents through an XSLT view. invokeRedirect picks the target and
 * uses isSameHostURI to accept only relative URIs or absolute http/https ones naming this server's
 * host.
 */
package com.obvefen.tools;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.TextFragmentValue;

public class BPIServlet extends ProcessDocsetServlet {

	/**
	 * Apply the given process to the given document set.
	 */
	@Override
	public void apply(Map<String, byte[]> documents, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String process = request.getParameter("process");
		if (process == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Process name is required.");
			return;
		} else {
			// Any other non-null value, including an empty string, takes the XSLT branch.
			if (process.equals("p1")) {
				invokeRedirect(documents, request, response);
			} else {
				List documentList = new ArrayList();
				for (String key : documents.keySet()) {
					byte[] doc = documents.get(key);
					if (doc != null && doc.length > 0) {
						// Bytes are decoded with the platform default charset, and null or
						// zero-length documents are dropped.
						documentList.add(new TextFragmentValue(new String(doc), null));
					}
				}
				request.setAttribute("documents", new ListIterator(documentList));
				RequestDispatcher dispatcher = request.getRequestDispatcher("/WEB-INF/xsl/tools/bpi/formprocessed.xsl");
				dispatcher.forward(request, response);
			}
		}
	}

	private void invokeRedirect (Map<String, byte[]> documents, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// perform form submission redirect for P1
		// Default URI for the form data acceptor.
		String redirectURI = request.getContextPath() + request.getServletPath() + "/home";

		// Check if a redirect URI was sent in the original request
		String requestedURI = request.getParameter("redirectURI");
		// A requested URI that fails the check is ignored without error, and the default /home
		// target is used.
		if (requestedURI != null && isSameHostURI(requestedURI, request)) {
			redirectURI = requestedURI;
		}
		response.sendRedirect(response.encodeRedirectURL(redirectURI));
	}

	private static boolean isSameHostURI(String uri, HttpServletRequest request) {
		try {
			URI u = new URI(uri);
			// No scheme and no authority means a relative reference such as /app/done, which is
			// accepted as is.
			if (u.getScheme() == null && u.getRawAuthority() == null) {
				return true;
			}
			// An absolute URI on host H passes when the server name is h, because the comparison
			// ignores case. A scheme-relative //host/x has an authority but no scheme, so it fails
			// here.
			return ("http".equalsIgnoreCase(u.getScheme()) || "https".equalsIgnoreCase(u.getScheme()))
					&& u.getHost() != null && u.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			// Input that cannot be parsed counts as not same-host, so the default redirect
			// applies.
			return false;
		}
	}
}
