/*
 * Serves a GET that renders a complex element node type through the doctypeset XSL stylesheet.
 * With edit=true it sets the form's locale, a content flag and the node type as the Saxon source,
 * then forwards to the stylesheet. A node type that is not a ComplexElementType gets an empty
 * response, and a request without edit=true raises a ServletException.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.locale.FormLocaleResolver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * View of a node type (so we can get access to doc type sets).
 */
public class NodeTypeResource extends Resource {
	private static final String DOC_TYPE_URL = "/WEB-INF/xsl/app/core/doctypeset.xsl";
	private static final String CONTENT_PARAM = "content";
	
	public NodeTypeResource(final String nodeTypeAttribute, final String formAttribute) {		
		handle("GET", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				String edit = request.getParameter("edit");
				Form form = (Form)request.getAttribute(formAttribute);
				if ("true".equals(edit)) {
					NodeType nodeType = (NodeType)request.getAttribute(nodeTypeAttribute);
					if (!(nodeType instanceof ComplexElementType)) {
						// Returns without writing a body or setting a status.
						return;
					}
					// The locale comes from the form's locale resolver, so the form attribute must
					// be set for edit requests.
					String locale = FormLocaleResolver.get(form).getLocale();
					request.setAttribute("locale", locale);
					request.setAttribute(CONTENT_PARAM, Boolean.TRUE);
					request.setAttribute(SaxonServlet.SOURCE_ATTR, nodeType);
					// The stylesheet reads the locale, content flag and source attributes set just
					// above.
					new Redirector(DOC_TYPE_URL).forward().handle(path, request, response);
				} 
				else {
					throw new ServletException("Internal Error: nodeType GET requires edit=true. We should not get here.");
				}
			}
		});
	}
}
