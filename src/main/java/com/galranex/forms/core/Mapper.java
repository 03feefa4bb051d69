/*
 * Routing node that picks a child by matching the start of the remaining path against regular
 * expressions. Children are registered with attach under a compiled pattern, optionally with
 * attribute names for its capture groups. handle chooses the pattern whose prefix match ends
 * furthest along, copies the named groups into request attributes, strips the matched prefix and
 * passes the rest to that child. Container assignment and init are passed on to every registered
 * child, and getPatternPath rebuilds the chain of patterns leading to a child.
 */
package com.galranex.forms.core;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;

public class Mapper extends Baselet {

	private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.core.Mapper");
	
	/**
	 * Keyed by compiled Pattern objects, which compare by identity, so attaching the same pattern
	 * string twice creates two entries; HashMap iteration order decides between matches of equal
	 * length.
	 */
	Map <Pattern, Baselet> mappings = new HashMap<Pattern, Baselet>();
	
	/**
	 * Capture-group attribute names per pattern; patterns attached without names have no entry.
	 */
	Map <Pattern, String[]> extractions = new HashMap<Pattern, String[]>();
	
	public Mapper() {}
	
	public Baselet setContainer (ResourceContainer container) {
		super.setContainer(container);
		for (Map.Entry<Pattern, Baselet> mapping : mappings.entrySet()) {
			mapping.getValue().setContainer(container);
		}
		return this;
	}
	
	public Configurator.Patternlet pattern (String pattern) {
		return new Configurator.Patternlet(pattern, this);
	}
	
	public Configurator.Patternlet pattern (String pattern, String ... extractions) {
		return new Configurator.Patternlet(pattern, this, extractions);
	}

	public Mapper attach(String pattern, Baselet resourceBase) {
		return attach (pattern, resourceBase, (String[])null);
	}
	
	public Mapper attach(String pattern, Baselet resourceBase, String ... params) {
		resourceBase.setParent(this);
		resourceBase.setContainer(this.getContainer());
		// Compiling at attach time makes an invalid pattern fail during configuration with a
		// PatternSyntaxException rather than on a request.
		Pattern p = Pattern.compile(pattern);
		mappings.put(p, resourceBase);
		if (params != null) {
			extractions.put(p, params);
		}
		return this;
	}
	
	/**
	 * Prefixes the parent's pattern path to the pattern this child is registered under, e.g.
	 * "/forms" above "/(\d+)" gives "/forms/(\d+)"; a child not registered here gets only the
	 * parent's path.
	 */
	public String getPatternPath(Baselet baselet) {
		String parentPath = "";
		if (getParent() != null)
			parentPath = getParent().getPatternPath(this);
		for (Map.Entry<Pattern, Baselet> entry : mappings.entrySet()) {
			if (entry.getValue() == baselet)
				return parentPath + entry.getKey().pattern();
		}
		return parentPath;
	}
	
	protected void init (AutowiredAnnotationBeanPostProcessor beanPostProcessor) {
		super.init(beanPostProcessor);
		Iterator<Baselet> mappingelets = this.mappings.values().iterator();
		while (mappingelets.hasNext()) {
			Baselet resourceBase = mappingelets.next();
			resourceBase.init(beanPostProcessor);
		}
	}

	protected void handle(String path, HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException {
 
		// With no path left to route, the method returns without handling the request or setting a
		// status.
		if (path == null) {
			return;
		}
		
		Map.Entry<Pattern, Baselet> entryResult = null;
		MatchResult matchResult = null;
		
		for (Map.Entry<Pattern, Baselet> entry : mappings.entrySet()) {
			Matcher matcher = entry.getKey().matcher(path);
			// lookingAt anchors at the start but need not consume the whole path; with patterns
			// "/a" and "/a/b", the path "/a/b/c" picks "/a/b" because its match ends at 4 rather
			// than 2.
			if (matcher.lookingAt()) {
				if (matchResult == null || matchResult.end() < matcher.end()) {
					matchResult = matcher.toMatchResult();
					entryResult = entry;
				}
			}
		}

		if (matchResult != null) {
			String[] exts = extractions.get(entryResult.getKey());
			if (exts != null) {
				for (int i = 0; i < exts.length; ++i) {
					// Name i receives group i+1; null names and names beyond the group count are
					// skipped, so two names on a one-group pattern set only the first.
					if (i <= matchResult.groupCount() - 1 && exts[i] != null) {
						String group = matchResult.group(i + 1);
						request.setAttribute(exts[i], group);
					}
				}
			}
			// The child sees only the unmatched remainder, e.g. "/c" in the example above.
			path = path.substring(matchResult.end());
			Baselet handler = entryResult.getValue();
			handler.handle(path, request, response);
		} else {
			String msg = "Could route path '" + path + "' to resource '" + request.getRequestURI() + "'";
			LOG.warn(msg + " using routing alternatives: " + mappings.keySet());
			request.setAttribute("message", msg);
			// With no match the request ends with a 404 status and a message attribute; no body is
			// written here.
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}

}
