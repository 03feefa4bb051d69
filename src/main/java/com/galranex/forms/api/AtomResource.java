/*
 * Gates each API request by role and by the tenant's API switch before passing it to the inherited
 * handler, and offers static helpers that parse Atom entries and read values from them by XPath.
 * handle checks the current subject against the roles given to the constructor, refuses tenants
 * without API access, sets the "resource" and "self" request attributes, and only then calls
 * super.handle. parseAtom and evaluate are used together: first parse the body into a
 * namespace-aware DOM, then query that DOM.
 */
package com.galranex.forms.api;

import com.obvefen.security.Subject;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class AtomResource extends ResourceBean {

	public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.api.AtomResource");
	
	public static final String ATOM_CONTENT_TYPE = "application/atom+xml";
	public static final String MULTIPART_RELATED_CONTENT_TYPE = "multipart/related";
	public static final String OBVEFEN_SCHEMA_KIND = "http://schemas.obvefen.com/fdata/2008#kind";

	/**
	 * One factory is shared by every parse. It is configured once in the static block before any
	 * DocumentBuilder is made from it, so every builder gets these settings.
	 */
	private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
	
	static {
		// Namespace awareness lets XPath expressions and Atom elements be matched by namespace
		// URI.
		DOCUMENT_BUILDER_FACTORY.setNamespaceAware(true);
		DOCUMENT_BUILDER_FACTORY.setExpandEntityReferences(false);
		// A failed feature call is only logged, so parsing still works with whatever settings were
		// applied before the failing call.
		try {
			DOCUMENT_BUILDER_FACTORY.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			// no external entities or DTDs in parsed entries
			DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DOCUMENT_BUILDER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch(Exception e) {
			LOGGER.warn("Could not enable secure XML processing: {}", e.toString());
		}
	}
	
	/**
	 * The subject needs any one of these roles. Null turns the role check off, while an empty
	 * array makes it fail (see handle).
	 */
	private String[] requiredRole;
	
	public AtomResource(String ... requiredRole) {
		this.requiredRole = requiredRole;
	}
	
	/**
	 * @return the requiredRole
	 */
	public String[] getRequiredRole() {
		return requiredRole;
	}

	/**
	 * Use AuthUtil to get current subject.
	 */
	protected Subject getSubject(HttpServletRequest req) {
		return AuthUtil.getCurrentSubject(req);
	}

	/**
	 * Has given subject one of the required roles?
	 */
	protected boolean hasRequiredRole(Subject subject) {
		// Returns true on the first match, so the order of roles has no effect. A null or empty
		// role list gives false.
		if(requiredRole != null && requiredRole.length > 0) {
			for(String role : requiredRole) {
				if(subject.hasRole(role)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void handle(String path, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Subject subject = AuthUtil.getCurrentSubject(req);
		// The role check runs only when a role list exists. An empty list still reaches
		// hasRequiredRole, which returns false, so every subject is refused.
		if(getRequiredRole() != null && !hasRequiredRole(subject)) {
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			resp.getWriter().write("User " + subject.getId() + "@" + subject.getTenantId() + " does not have the required permission(s): " + Arrays.toString(getRequiredRole()));
			return;
		}
		
		// The tenant check comes after the role check, so a subject without the roles gets the
		// role message even when the tenant also lacks API access.
		Tenant t = Utilities.getRequestTenant(req);
		if(!t.isApiEnabled()) {
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			resp.getWriter().write("obvefen Forms API access is not enabled for tenant " + t.getId());
			return;
		}
		
		// define helper attributes
		req.setAttribute("resource", this);
		// Full request target: URI "/app/api/controls" with query "ownerId=7" gives
		// "/app/api/controls?ownerId=7", and without a query it is the URI alone.
		req.setAttribute("self", req.getRequestURI() + (req.getQueryString() != null ? ("?" + req.getQueryString()) : ""));
		
		// The attributes are set before delegating so that the superclass's handling can read
		// them.
		super.handle(path, req, resp);
	}

	protected ApplicationContainer getApplicationContainer() {
		return (ApplicationContainer)super.getContainer();
	}

	protected User getCurrentUser(HttpServletRequest req) {
		// Returns whatever an earlier step stored under "currentUser", or null if nothing was
		// stored.
		return (User)req.getAttribute("currentUser");
	}

	/**
	 * Evaluate the given xpath, use the default value if the evaluation result was empty.
	 */
	protected static String evaluate(Document entryDoc, String xpath, String defaultValue) throws ServletException {
		// An empty result and an invalid expression both come back as null, so either case yields
		// defaultValue.
		String value = AtomResource.evaluate(entryDoc, xpath);
		if(value == null) {
			value = defaultValue;
		}
		return value;
	}
	
	/**
	 * Evaluate the given xpath, do not encode the result, if result is the empty string, return null.
	 */
	protected static String evaluate(Document entryDoc, String xpath) throws ServletException {
		try {
			// A new XPath is created on each call, because XPath objects are not required to be
			// thread-safe and these methods are static.
			XPathFactory xf = XPathFactory.newInstance();
			XPath xp = xf.newXPath();
			// String evaluation returns "" for a missing node, which is turned into null below.
			// For a node set only the first node's text is returned.
			String result = xp.evaluate(xpath, entryDoc);
			if(result != null && result.length() == 0) {
				result = null;
			}
			return result;
		} catch (XPathExpressionException e) {
			// An invalid expression is logged and yields null, so no exception reaches the caller.
			LOGGER.warn("Could not evaluate xpath '" + xpath + "'", e);
		}
		return null;
	}

	/**
	 * Parse the atom document and return a dom document.
	 */
	protected static Document parseAtom(InputStream is) throws ServletException {
		try {
			// A fresh builder is created per call because DocumentBuilder instances are not
			// thread-safe. Configuration, parse and I/O errors are all wrapped as
			// ServletException, so callers handle a single type.
			DocumentBuilder db = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
			return db.parse(is);
		} catch (ParserConfigurationException e) {
			throw new ServletException(e);
		} catch (SAXException e) {
			throw new ServletException(e);
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

}
