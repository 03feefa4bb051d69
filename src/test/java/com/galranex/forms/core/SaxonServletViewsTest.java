/*
 * Runs XSLT views from the webapp's WEB-INF/xsl through SaxonServlet, using Spring mock requests
 * and responses. Each test fills a request with the parameters and attributes a resource would
 * leave, calls render, and checks fragments of the returned HTML text. The configuration test
 * reads the table rows back with a regular expression, which shows that parallel attribute
 * sequences are paired by position.
 */
package com.galranex.forms.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.StringValue;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * Renders views of src/main/webapp/WEB-INF/xsl the way a resource's forward does: request
 * attributes and parameters reach the stylesheet as parameters.
 */
public class SaxonServletViewsTest {

	/**
	 * Rooted at src/main/webapp on the file system, so view paths such as
	 * /WEB-INF/xsl/webapp/login.xsl resolve relative to the directory the tests run in.
	 */
	private final MockServletContext context = new MockServletContext("src/main/webapp",
			new FileSystemResourceLoader());

	private String render(String view, MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A new servlet is built on each call, so no servlet state carries from one render into
		// the next.
		SaxonServlet.newInstance(context, new MockServletConfig(context)).apply(view, request, response);
		// Every view must declare this exact content type, charset included, so a change in a
		// stylesheet's output settings fails these tests.
		assertEquals("text/html; charset=utf-8", response.getContentType());
		return response.getContentAsString();
	}

	@Test
	public void loginPageShowsTheErrorAndTheFormLoginResourceReads() throws Exception {
		// as LoginResource.badLogin leaves the request
		MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", "/web/login");
		request.setParameter("target-uri", "/web/tn/acme/app?x=1");
		request.setAttribute("showLoginForgotPassword", Boolean.TRUE);
		request.setAttribute("loginUsernamePlaceholder", "user@tenant");
		// The angle brackets let the assertion below show that attribute text is escaped in the
		// page rather than written out as markup.
		request.setAttribute("message-error", "Invalid user name or <password>");

		String html = render("/WEB-INF/xsl/webapp/login.xsl", request);

		assertTrue(html, html.contains("<p class=\"message-error\">Invalid user name or &lt;password&gt;</p>"));
		assertTrue(html, html.contains("<form method=\"post\""));
		assertTrue(html, html.contains("name=\"username\""));
		assertTrue(html, html.contains("placeholder=\"user@tenant\""));
		assertTrue(html, html.contains("<input type=\"password\" id=\"password\" name=\"password\""));
		assertTrue(html, html.contains("<input type=\"hidden\" name=\"target-uri\" value=\"/web/tn/acme/app?x=1\">"));
		assertTrue(html, html.contains("name=\"lAction\" value=\"Login\""));
		assertTrue(html, html.contains("name=\"fpAction\""));
		// showLoginTenant was not set
		assertFalse(html, html.contains("name=\"tenantId\""));
	}

	@Test
	public void checkConfigShowsOneRowPerCheck() throws Exception {
		// as ConfigurationResource GET leaves the request
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/web/checkconfig");
		request.setAttribute("configStatus", "Warning");
		// The four sequences are parallel: entry i of each describes the same check. The empty
		// first description must still give its row an empty cell.
		request.setAttribute("titles", strings("Database schema", "Email Configuration"));
		request.setAttribute("descrs", strings("", "The mail resource was not configured"));
		request.setAttribute("status", strings("Ok", "Warning"));
		request.setAttribute("help", strings("/docs/db", "/docs/install#mail"));

		String html = render("/WEB-INF/xsl/app/checkConfig.xsl", request);

		assertTrue(html, html.contains("Configuration status: Warning"));
		// The groups capture the row's status class, title, description and help link; the second
		// cell only has to be one word and is not compared.
		Matcher rows = Pattern.compile("<tr class=\"status-(\\w+)\"><td>([^<]*)</td><td>\\w+</td><td>([^<]*)</td>"
				+ "<td><a href=\"([^\"]*)\">").matcher(html);
		assertTrue(html, rows.find());
		assertEquals(Arrays.asList("Ok", "Database schema", "", "/docs/db"),
				Arrays.asList(rows.group(1), rows.group(2), rows.group(3), rows.group(4)));
		assertTrue(html, rows.find());
		assertEquals(Arrays.asList("Warning", "Email Configuration", "The mail resource was not configured",
				"/docs/install#mail"), Arrays.asList(rows.group(1), rows.group(2), rows.group(3), rows.group(4)));
		// A third match would mean an extra row, so the two checks must give exactly two rows.
		assertFalse(html, rows.find());
	}

	/**
	 * Wraps the values as Saxon string items in a ListIterator, which gives the attribute a
	 * sequence value; each call builds a fresh iterator.
	 */
	private static ListIterator strings(String... values) {
		StringValue[] items = new StringValue[values.length];
		for (int i = 0; i < values.length; i++) {
			items[i] = StringValue.makeStringValue(values[i]);
		}
		return new ListIterator(Arrays.asList(items));
	}
}
