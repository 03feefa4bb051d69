/*
 * Finds the document type named by a request attribute among the types of the form already in the
 * request. On a match it stores the type under docTypeAttribute and continues the chain. Otherwise
 * it sets a message attribute and answers 404.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadDocumentTypeFilter extends Filter {

	private String docTypeIdAttribute;
	private String docTypeAttribute;
	private String formAttribute;
	private Redirector redirector;

	public LoadDocumentTypeFilter(String docTypeIdAttribute,
			String formAttribute, String docTypeAttribute, Redirector redirector) {
		this.docTypeIdAttribute = docTypeIdAttribute;
		this.docTypeAttribute = docTypeAttribute;
		this.formAttribute = formAttribute;
		this.redirector = redirector;
	}

	@Override
	protected void handle(String path, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// An earlier filter must have stored the form and the document type id in the request.
		Form form = (Form) request.getAttribute(formAttribute);
		FormType formType = form.getType();
		String docTypeId = (String) request.getAttribute(docTypeIdAttribute);

		DocumentType docType = null;
		// Linear scan in which the first id match wins; a null docTypeId never matches, because
		// equals is called on the stored id.
		for (Object object : formType.getDocumentTypeSet().getDocumentTypes()) {
			if (((DocumentType) object).getId().equals(docTypeId)) {
				docType = (DocumentType) object;
				break;
			}
		}

		// The message attribute is set before sendError, and the chain is not continued.
		if (docType == null) {
			request.setAttribute("message", "The Document Type '" + docTypeId
					+ "' was not found");
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		request.setAttribute(docTypeAttribute, docType);
		super.handle(path, request, response);
	}
}
