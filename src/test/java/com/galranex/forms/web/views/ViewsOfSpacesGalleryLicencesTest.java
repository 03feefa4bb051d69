/*
 * Renders the pages of the space, gallery, locale, licensing and some admin routes through
 * SaxonServlet, with the webapp sources as the servlet context. One test checks that every listed
 * page renders from an empty request. The other fills the download page with three comma-separated
 * licence strings and a continue URL, then checks the table row, the edition form and the number
 * of forms.
 */
package com.galranex.forms.web.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.web.routes.AdminRoutes;
import com.galranex.forms.web.routes.FormRoutes;
import com.galranex.forms.web.routes.GalleryRoutes;
import com.galranex.forms.web.routes.LicensingRoutes;
import com.galranex.forms.web.routes.LocaleRoutes;
import com.galranex.forms.web.routes.SpaceRoutes;

/** The views of spaces, gallery, locales and licences. */
public class ViewsOfSpacesGalleryLicencesTest {

	/**
	 * Resolved against the working directory, so the stylesheets are read from src/main/webapp of
	 * the sources.
	 */
	private final MockServletContext context = new MockServletContext("src/main/webapp",
			new FileSystemResourceLoader());

	/** Every page of these routes (and those the resources name) renders from an empty request. */
	@Test
	public void everyPageRendersWithoutAttributes() throws Exception {
		// Mixes route constants with literal stylesheet paths of pages that the resources name
		// directly.
		String[] pages = { SpaceRoutes.SPACE_LIST_PAGE, SpaceRoutes.NEW_SPACE_PAGE, SpaceRoutes.SPACE_HOME_PAGE,
				SpaceRoutes.SHARED_ITEMS_PAGE, SpaceRoutes.PUBLISHER_PAGE, "/WEB-INF/xsl/app/space/space.xsl",
				"/WEB-INF/xsl/app/space/space-reload.xsl", GalleryRoutes.GALLERY_PAGE, GalleryRoutes.GALLERY_TAGS_PAGE,
				GalleryRoutes.TENANT_CATEGORIES_PAGE, GalleryRoutes.FORM_PUBLISH_PAGE, GalleryRoutes.CONTROL_PUBLISH_PAGE,
				GalleryRoutes.SEARCH_PAGE, "/WEB-INF/xsl/app/templates/templateCategories.xsl",
				"/WEB-INF/xsl/app/templates/templateTags.xsl", LocaleRoutes.LOCALE_PAGE, LicensingRoutes.LICENSES_PAGE,
				LicensingRoutes.DOWNLOAD_PAGE, AdminRoutes.ANONYMOUS_SIGNUP_PAGE, AdminRoutes.SUBJECT_PAGE,
				FormRoutes.NEW_FORMTYPE_PAGE };
		// One servlet is reused for every page; each render gets its own response and request.
		SaxonServlet servlet = SaxonServlet.newInstance(context, new MockServletConfig(context));
		for (String page : pages) {
			MockHttpServletResponse response = new MockHttpServletResponse();
			servlet.apply(page, new MockHttpServletRequest(context, "GET", "/web/x"), response);
			assertTrue(page, response.getContentAsString().contains("</html>"));
		}
	}

	/** The download page lists the licences (one comma-separated string each) and offers their editions. */
	@Test
	public void theDownloadPageOffersTheEditionsOfTheCustomersLicences() throws Exception {
		// The licence strings and the continue URL are the only request data the download page
		// gets.
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/web/tn/d/user/bob/download");
		// as DownloadPageResource.setLicensesRequestAttribute writes them
		request.setAttribute("licenses", Arrays.asList("L1,bob,7,Flows,10,5,2030-01-01,true,KEY1,false,true,",
				"L2,bob,7,XML,10,5,2030-01-01,true,KEY2,false,true,", "L3,bob,7,Flows,0,0,,false,KEY3,true,true,"));
		// The "&" in this URL must reappear as "&amp;" in the form's action attribute.
		request.setAttribute("continueUrl", "/obvefen/web/tn/d/user/bob/download/file/A1/obvefen.zip?_method=post&version=DL");
		MockHttpServletResponse response = new MockHttpServletResponse();
		SaxonServlet.newInstance(context, new MockServletConfig(context)).apply(LicensingRoutes.DOWNLOAD_PAGE, request,
				response);
		// Each assertion passes the page as its message, so a failure shows the rendered HTML.
		String html = response.getContentAsString();
		// The first seven comma-separated fields of the L2 string each become one table cell, in
		// order.
		assertTrue(html, html.contains("<td>L2</td><td>bob</td><td>7</td><td>XML</td><td>10</td><td>5</td>"
				+ "<td>2030-01-01</td>"));
		// From three licences, two of them with the Flows edition, the select is expected to offer
		// exactly Flows then XML.
		assertTrue(html, html.contains("<form method=\"post\" action=\"/obvefen/web/tn/d/user/bob/download/file/A1/"
				+ "obvefen.zip?_method=post&amp;version=DL\"><label>Edition <select name=\"edition\">"
				+ "<option value=\"Flows\">Flows</option><option value=\"XML\">XML</option></select>"));
		// Splitting on "<form " yields one more part than the number of forms, so exactly one form
		// must be on the page.
		assertEquals(1, html.split("<form ").length - 1); // no Tomcat bundle without continueUrl2
	}
}
