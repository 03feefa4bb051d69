/*
 * Finds, among the document wrappers of the FormType request attribute, the one whose id equals
 * the id attribute. It stores that wrapper's DocumentSet under a request attribute and continues
 * the chain, or answers 404 with a message.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Filter;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.DocumentWrapper;
import com.galranex.forms.storage.FormTypeWrapper;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadDocumentSetFilter extends Filter {

	private String docSetIdAttribute;
	private String docSetAttribute;

	public LoadDocumentSetFilter(String docSetIdAttribute,
			String docSetAttribute) {
		this.docSetIdAttribute = docSetIdAttribute;
		this.docSetAttribute = docSetAttribute;
	}

	@Override
	protected void handle(String path, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		FormType formType = (FormType) request
				.getAttribute("com.galranex.forms.form.type.FormType");
		String docSetId = (String) request.getAttribute(docSetIdAttribute);

		DocumentSet docSet = null;
		FormTypeWrapper fw = formType.getWrapper();
		// The first wrapper with a matching id wins. A null docSetId never matches, which ends in
		// the 404 below.
		Iterator<DocumentWrapper> iterator = fw.getDocuments().iterator();
		while (iterator.hasNext()) {
			DocumentWrapper dw = iterator.next();
			if (dw.getId().equals(docSetId)) {
				docSet = dw.getDocumentSet();
				break;
			}
		}

		// The chain is not continued after the 404.
		if (docSet == null) {
			request.setAttribute("message", "The Document Set '" + docSetId
					+ "' was not found");
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		request.setAttribute(docSetAttribute, docSet);
		super.handle(path, request, response);
	}

}
