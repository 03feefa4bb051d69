/*
 * Renders the applications Atom feed stylesheet through SaxonServlet against the project's webapp
 * folder, with the links, owner id and entries placed as request attributes. It then checks the
 * content type, the feed title and links, the escaping of ampersands and the per-application
 * entries.
 */
package com.galranex.forms.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import com.galranex.ecore.ENodeInfo;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.user.UserFactory;

/**
 * The applications feed view, given the request as AtomResource and AtomFeedResource leave it.
 */
public class AtomFeedViewTest {

	/**
	 * Rooted at src/main/webapp through the file system, so the /WEB-INF/xsl path resolves to the
	 * stylesheet on disk; the relative path needs the project folder as working directory.
	 */
	private final MockServletContext context = new MockServletContext("src/main/webapp",
			new FileSystemResourceLoader());

	@Test
	public void applicationsFeedListsOneEntryPerApplication() throws Exception {
		UserFactory f = UserFactory.eINSTANCE;
		User jo = f.createUser();
		jo.setId("jo");
		Application expenses = f.createApplication();
		expenses.setId("app1");
		expenses.setName("Expenses");
		// The ampersand checks that text from the model is escaped in the summary.
		expenses.setDescription("Travel & expenses");
		Application leave = f.createApplication();
		leave.setId("app2");
		leave.setName("Leave");
		jo.getApplications().add(expenses);
		jo.getApplications().add(leave);

		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/obvefen/web/api/apps");
		request.setAttribute("self", "/obvefen/web/api/apps?max-results=2");
		// The owner id is joined to each application id in the edit link, as in app1!jo.
		request.setAttribute("ownerId", "jo");
		// Its ampersand must come out as &amp; inside the href.
		request.setAttribute("next", "/obvefen/web/api/apps?start-index=3&max-results=2");
		request.setAttribute(AtomFeedResource.ENTRIES_ATTR, ENodeInfo.createListIterator(Arrays.asList(expenses, leave)));
		MockHttpServletResponse response = new MockHttpServletResponse();
		SaxonServlet.newInstance(context, new MockServletConfig(context)).apply("/WEB-INF/xsl/app/api/appfeed.xsl",
				request, response);

		assertEquals("application/atom+xml", response.getContentType());
		String xml = response.getContentAsString();
		assertTrue(xml, xml.contains("<feed xmlns=\"http://www.w3.org/2005/Atom\""));
		assertTrue(xml, xml.contains("<title>Applications</title>"));
		assertTrue(xml, xml.contains("<link rel=\"self\" href=\"/obvefen/web/api/apps?max-results=2\"/>"));
		assertTrue(xml, xml.contains("<link rel=\"next\" href=\"/obvefen/web/api/apps?start-index=3&amp;max-results=2\"/>"));
		// A limit of -1 keeps trailing empty pieces, so pieces minus one counts the occurrences:
		// two entries give three pieces.
		assertEquals(xml, 2, xml.split("<entry>", -1).length - 1);
		assertTrue(xml, xml.contains("<title>Expenses</title>"));
		assertTrue(xml, xml.contains("<summary>Travel &amp; expenses</summary>"));
		assertTrue(xml, xml.contains("<link rel=\"edit\" href=\"/obvefen/web/api/app/app1!jo\"/>"));
		assertTrue(xml, xml.contains("<title>Leave</title>"));
	}
}
