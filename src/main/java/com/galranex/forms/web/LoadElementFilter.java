/*
 * Decodes the element id attribute with Base32 and looks up that element in the schema of the
 * XSDSchemaType request attribute. It stores the element and continues the chain, or sets a
 * message naming the element and schema and answers 404.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Filter;
import com.galranex.forms.document.type.xsdtype.XSDSchemaType;
import com.galranex.forms.ui.util.Base32Util;
import com.galranex.xsd.XSDUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.xsd.XSDElementDeclaration;

public class LoadElementFilter extends Filter {

	private String schemaAttribute;

	private String elementIdAttribute;

	private String elementAttribute;

	public LoadElementFilter(String schemaAttribute, String elementIdAttribute,
			String elementAttribute) {
		this.schemaAttribute = schemaAttribute;
		this.elementIdAttribute = elementIdAttribute;
		this.elementAttribute = elementAttribute;
	}

	@Override
	protected void handle(String path, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		XSDSchemaType schemaType = (XSDSchemaType) request
				.getAttribute(schemaAttribute);
		String elementId = (String) request.getAttribute(elementIdAttribute);

		// The id arrives Base32-encoded; the decoded form is used both for the lookup and in the
		// not-found message.
		elementId = Base32Util.decode(elementId);

		XSDElementDeclaration element = XSDUtil.getXSDElement(
				schemaType.getSchema(), elementId);

		// The message shows the decoded id and the schema's name, and the chain stops here.
		if (element == null) {
			request.setAttribute("message", "The Element '" + elementId
					+ "' was not found in Schema '" + schemaType.getName()
					+ "'");
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		request.setAttribute(elementAttribute, element);
		super.handle(path, request, response);
	}
}
