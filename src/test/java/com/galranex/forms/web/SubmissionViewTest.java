/*
 * Renders one stored submission to HTML through the Saxon servlet, once as a full page and once as
 * the bare panel, and checks the output text. A fixed submission with one control value and one
 * document drives both renders. It is placed on a GET request together with the forwarded request
 * URI. The tests check escaping of user text, the document link built from that URI, and whether
 * the edit field appears.
 */
package com.galranex.forms.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.submission.instance.ControlSubmission;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.instance.SubmissionFactory;

/**
 * Renders one submission (app/submissionpanel_page.xsl, SubmissionResource GET fullPage=true) the way
 * SubmissionResource leaves the request: the FormSubmission as attribute "submission".
 */
public class SubmissionViewTest {

	/**
	 * Resources load from src/main/webapp through the file system loader, relative to the working
	 * directory, so the test runs from the module root.
	 */
	private final MockServletContext context = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());

	private String render(String view, MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		SaxonServlet.newInstance(context, new MockServletConfig(context)).apply(view, request, response);
		// Both views must declare UTF-8 HTML, so the content type is checked on every render.
		assertEquals("text/html; charset=utf-8", response.getContentType());
		return response.getContentAsString();
	}

	private static FormSubmission submission() {
		SubmissionFactory f = SubmissionFactory.eINSTANCE;
		FormSubmission s = f.createFormSubmission();
		s.setId("_s9");
		s.setState(FormSubmissionState.SUBMITTED_LITERAL);
		s.setSubmittedDate(new Date(0));
		// The user info and the control value hold <, > and &, so the page checks can show these
		// are escaped as &lt;, &gt; and &amp;.
		s.setUserInfo("Ann <ann@acme>");
		ControlSubmission c = f.createControlSubmission();
		c.setId("_c1");
		c.setValue("Blue & green");
		s.getControls().add(c);
		DocumentSubmission d = f.createDocumentSubmission();
		d.setId("_d3");
		d.setName("order.pdf");
		d.setContentType("application/pdf");
		s.getDocuments().add(d);
		return s;
	}

	private MockHttpServletRequest request() {
		// The document link on the page is expected to share this path up to the form type segment
		// and to end in document/_d3.
		String uri = "/obvefen/web/tn/acme/u/0f3a/app/_a1/formtype/_ft1/submission/_s9";
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", uri);
		// The same URI is also set as the forward attribute, where a forwarded request keeps its
		// original URI under the servlet standard.
		request.setAttribute("javax.servlet.forward.request_uri", uri);
		request.setAttribute("submission", submission());
		return request;
	}

	@Test
	public void pageShowsStateFieldsDocumentsAndTheEditButton() throws Exception {
		String html = render(SubmissionResource.XSL_TEMPLATE_PAGE, request());
		assertTrue(html, html.contains("<h1>Submission</h1>"));
		assertTrue(html, html.contains("<td class=\"state\">SUBMITTED</td>"));
		assertTrue(html, html.contains("Ann &lt;ann@acme&gt;"));
		assertTrue(html, html.contains("<td class=\"value\">Blue &amp; green</td>"));
		assertTrue(html, html.contains("<a href=\"/obvefen/web/tn/acme/u/0f3a/app/_a1/formtype/_ft1/document/_d3\" data-doc=\"_d3\">order.pdf</a>"));
		assertTrue(html, html.contains("name=\"edit\" value=\"true\""));
	}

	@Test
	public void panelWithoutEditLinkWhenTheResourceClearsIt() throws Exception {
		MockHttpServletRequest request = request();
		// With the edit-link attribute set to false the panel is expected to leave out the edit
		// field, and it starts directly with the submission div named after the submission id.
		request.setAttribute("obvefen.submission.edit.link", Boolean.FALSE);
		String html = render(SubmissionResource.XSL_TEMPLATE, request);
		assertTrue(html, html.startsWith("<div class=\"submission\" id=\"submission-_s9\">"));
		assertFalse(html, html.contains("name=\"edit\""));
	}
}
