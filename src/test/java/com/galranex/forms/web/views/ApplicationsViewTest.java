/*
 * Renders XSL pages through SaxonServlet with a MockServletContext rooted at src/main/webapp, so
 * the tests must run from the project directory. The first test puts a User holding two
 * Applications on the request, renders the applications list, and pulls each table row apart with
 * a regular expression. It then spot-checks the edit, delete, new and link controls. The second
 * renders every page constant of the route classes from an empty request and expects each to
 * finish with "</html>", except the tenant page, which is XML.
 */
package com.galranex.forms.web.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.user.UserFactory;
import com.galranex.forms.web.routes.AdminRoutes;
import com.galranex.forms.web.routes.AppRoutes;
import com.galranex.forms.web.routes.AuthRoutes;
import com.galranex.forms.web.routes.FormRoutes;
import com.obvefen.user.tenant.TenantRoutes;
import com.galranex.forms.web.routes.Attrs;

/**
 * Renders the applications list (AppRoutes.APP_LIST_PAGE) the way ApplicationFactoryResource GET
 * leaves the request: the owner is the User attribute, an EMF object that reaches the stylesheet
 * as an element whose "applications" children are the applications.
 */
public class ApplicationsViewTest {

	/**
	 * FileSystemResourceLoader resolves "src/main/webapp" against the working directory, so the
	 * stylesheets come from the source tree.
	 */
	private final MockServletContext context = new MockServletContext("src/main/webapp",
			new FileSystemResourceLoader());

	/**
	 * Builds an Application with only id, name and description set; the rest keep their model
	 * defaults.
	 */
	private static Application app(String id, String name, String description) {
		Application a = UserFactory.eINSTANCE.createApplication();
		a.setId(id);
		a.setName(name);
		a.setDescription(description);
		return a;
	}

	@Test
	public void listsEachApplicationOfTheUserWithLinksToIt() throws Exception {
		User user = UserFactory.eINSTANCE.createUser();
		user.setId("bob");
		// The angle brackets in the description check that the page escapes text, so it shows up
		// as "&lt;orders&gt;" in the row.
		user.getApplications().add(app("_a1", "Orders", "Customer <orders>"));
		Application linked = app("_a2", "Leave", "Holiday requests");
		// A virtual application gets " (linked)" after its link, which is captured in group 4 of
		// the row pattern.
		linked.setVirtual(true);
		user.getApplications().add(linked);

		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/web/tn/acme/user/bob/app");
		request.setAttribute(Attrs.USER, user);

		MockHttpServletResponse response = new MockHttpServletResponse();
		// A new servlet per render; the page is passed by its constant, and the response gets the
		// page's content type.
		SaxonServlet.newInstance(context, new MockServletConfig(context)).apply(AppRoutes.APP_LIST_PAGE, request,
				response);
		assertEquals("text/html; charset=utf-8", response.getContentType());
		String html = response.getContentAsString();

		// Groups: 1 the id after "app-", 2 the link target, 3 the name, 4 the text after the link,
		// and 5 the description cell. Values containing a quote or "<" would not match.
		Matcher rows = Pattern.compile("<tr id=\"app-([^\"]+)\"><td><a href=\"([^\"]+)\">([^<]*)</a>([^<]*)</td>"
				+ "<td>([^<]*)</td>").matcher(html);
		List<List<String>> found = new ArrayList<List<String>>();
		while (rows.find()) {
			found.add(Arrays.asList(rows.group(1), rows.group(2), rows.group(3), rows.group(4), rows.group(5)));
		}
		// The page is the failure message, so a mismatch shows the whole HTML. Rows must come out
		// in the order of user.getApplications().
		assertEquals(html, Arrays.asList(
				Arrays.asList("_a1", "app/_a1/formtype", "Orders", "", "Customer &lt;orders&gt;"),
				Arrays.asList("_a2", "app/_a2/formtype", "Leave", " (linked)", "Holiday requests")), found);
		// Spot checks: the edit link of _a1 and the delete form of _a2, whose hidden _method field
		// asks for DELETE.
		assertTrue(html, html.contains("<a href=\"app/_a1?edit=true\">Edit</a>"));
		assertTrue(html, html.contains("<form method=\"post\" action=\"app/_a2\""));
		assertTrue(html, html.contains("<input type=\"hidden\" name=\"_method\" value=\"DELETE\">"));
		// "New application" posts edit=true to {o}/app (ApplicationFactoryResource POST)
		assertTrue(html, html.contains("<form method=\"post\" action=\"app\" class=\"buttons\">"
				+ "<input type=\"hidden\" name=\"edit\" value=\"true\">"));
		// The "&" between the two query parameters is written as "&amp;" inside the attribute.
		assertTrue(html, html.contains("href=\"app?edit=true&amp;link=true\""));
		// The empty-list marker must be missing when the user has applications.
		assertFalse(html, html.contains("no-applications"));
	}

	/** Every page named by the route classes renders (the stylesheets compile) from an empty request. */
	@Test
	public void everyPageOfTheRoutesRendersWithoutAttributes() throws Exception {
		// Both the route constants and two stylesheets given as literal paths are rendered, so a
		// stylesheet that fails to compile fails this test.
		String[] pages = { AppRoutes.APP_LIST_PAGE, AppRoutes.NEW_APP_PAGE, AppRoutes.UPLOAD_APP_PAGE,
				AppRoutes.LINK_APP_PAGE, AppRoutes.APP_PAGE, AppRoutes.TEMPLATES_PAGE, AppRoutes.THEME_LIST_PAGE,
				AppRoutes.THEME_UPLOAD_PAGE, AppRoutes.STYLE_LIST_PAGE, AppRoutes.STYLE_UPLOAD_PAGE,
				AppRoutes.SCRIPT_PAGE, AppRoutes.SCHEMA_LIST_PAGE, AppRoutes.SCHEMA_UPLOAD_PAGE,
				AppRoutes.SCHEMA_UPDATE_PAGE, AppRoutes.SCHEMA_PAGE, AppRoutes.SCHEMA_CONFIGURE_PAGE,
				FormRoutes.FORMTYPE_LIST_PAGE, FormRoutes.UPLOAD_FORMTYPE_PAGE,
				AdminRoutes.USER_LIST_PAGE, AdminRoutes.NEW_USER_PAGE, AdminRoutes.USERS_UPLOAD_PAGE,
				AdminRoutes.USERS_UPLOAD_RESPONSE_PAGE, AdminRoutes.ROLE_LIST_PAGE, AdminRoutes.NEW_ROLE_PAGE,
				AdminRoutes.MANAGE_SUBJECT_PAGE, AdminRoutes.PROFILE_PAGE, AdminRoutes.WIZARDS_PAGE,
				AdminRoutes.SECURITY_PAGE, AdminRoutes.UPLOAD_SIGNATURE_PAGE, AuthRoutes.LOGOUT_CONFIRM_PAGE,
				TenantRoutes.LIST_PAGE, TenantRoutes.NEW_PAGE, TenantRoutes.EDIT_PAGE, TenantRoutes.COPY_PAGE,
				TenantRoutes.CONFIGURATION_PAGE, TenantRoutes.PRODUCTION_FORMS_PAGE,
				TenantRoutes.MONTHLY_SUBMISSIONS_PAGE, TenantRoutes.ANNUAL_SUBMISSIONS_PAGE,
				"/WEB-INF/xsl/app/messageaction.xsl", "/WEB-INF/xsl/webapp/_data.xsl" };
		// One servlet renders every page in turn, each with a fresh response and an empty GET
		// request.
		SaxonServlet servlet = SaxonServlet.newInstance(context, new MockServletConfig(context));
		for (String page : pages) {
			MockHttpServletResponse response = new MockHttpServletResponse();
			servlet.apply(page, new MockHttpServletRequest(context, "GET", "/web/x"), response);
			// The page path is the failure message, so the failing stylesheet is named.
			assertTrue(page, response.getContentAsString().contains("</html>"));
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The tenant page is checked on its own because it returns XML with a "<form>" element
		// rather than an HTML page.
		servlet.apply(TenantRoutes.TENANT_PAGE, new MockHttpServletRequest(context, "GET", "/web/x"), response);
		assertEquals("application/xml", response.getContentType());
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("<form>"));
	}
}
