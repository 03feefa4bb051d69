/*
 * Finds the document or attachment named by an id attribute and stores it under a request
 * attribute before continuing the chain, or answers 404 with a message. It searches the flow's
 * document set when the form's ConfigurationAdapter has a flow, and otherwise the form's own. A
 * static helper builds the base URL for attachments.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Filter;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentContainer;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.util.ConfigurationAdapter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadDocumentFilter extends Filter {

	private String documentIdAttribute;

	private String documentAttribute;

	private String formAttribute;

	public LoadDocumentFilter(String formAttribute, String documentAttribute,
			String documentIdAttribute) {
		this.formAttribute = formAttribute;
		this.documentIdAttribute = documentIdAttribute;
		this.documentAttribute = documentAttribute;
	}

	/**
	 * Example: tenant "t1", user "u1", app "a1", flow "fl" and form "f1" give
	 * "/tn/t1/user/u1/app/a1/flow/fl/form/f1/attachment". Without a flow the "/flow/fl" segment is
	 * left out.
	 */
	public static final void setAttachmentsBaseUrl(HttpServletRequest request,
			User user, Application app, Form form) {
		ConfigurationAdapter ca = ConfigurationAdapter.get(form);
		if (ca == null) {
			ca = ConfigurationAdapter.get(form);
		}
		if (ca != null && ca.getFlow() != null) {
			request.setAttribute("attachmentsBaseUrl",
					"/tn/" + user.getTenant().getId() + "/user/" + user.getId()
							+ "/app/" + app.getId() + "/flow/"
							+ ca.getFlow().getId() + "/form/" + form.getId()
							+ "/attachment");
		} else {
			request.setAttribute("attachmentsBaseUrl",
					"/tn/" + user.getTenant().getId() + "/user/" + user.getId()
							+ "/app/" + app.getId() + "/form/" + form.getId()
							+ "/attachment");
		}
	}

	@Override
	protected void handle(String path, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		Form form = (Form) request.getAttribute(formAttribute);
		String documentId = (String) request.getAttribute(documentIdAttribute);

		// The form is the container by default and is replaced by the flow when the configuration
		// has one.
		DocumentContainer dc = form;
		ConfigurationAdapter ca = ConfigurationAdapter.get(form);
		if (ca.getFlow() != null) {
			dc = ca.getFlow();
		}
		// Documents are searched before attachments, so a document wins when both share an id, and
		// the chain continues only on a match.
		for (Object o : dc.getDocumentSet().getDocuments()) {
			Document d = (Document) o;
			if (documentId.equals(d.getId())) {
				request.setAttribute(documentAttribute, d);
				super.handle(path, request, response);
				return;
			}
		}
		for (Object o : dc.getDocumentSet().getAttachments()) {
			Attachment a = (Attachment) o;
			if (documentId.equals(a.getId())) {
				request.setAttribute(documentAttribute, a);
				super.handle(path, request, response);
				return;
			}
		}
		// Reached only when neither a document nor an attachment matched; the chain is not
		// continued.
		request.setAttribute("message", "The attachment '" + documentId
				+ "' was not found");
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

}
