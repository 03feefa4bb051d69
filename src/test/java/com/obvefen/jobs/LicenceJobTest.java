package com.obvefen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvefen.RunningProgram;

/**
 * The started program, with its own routing tree, refuses licensed pages without a
 * licence; its parts outside /web need none.
 */
public class LicenceJobTest {

	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("licence", false);
	}

	@AfterClass
	public static void stop() {
		program.close();
	}

	@Test
	public void withoutALicenceEveryTenantPageIsTheNoLicencePage() throws Exception {
		HttpResponse<String> r = program.get("/web/");
		assertEquals("/web/login", program.location(r));
		String noLicence = "<h1>No valid license</h1>";
		assertTrue(program.get("/web/login").body().contains(noLicence));
		// a user with the right password does not get past it
		r = program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains(noLicence));
		// a licence key posted is checked by the licence server (here: refusing) and not taken
		assertTrue(program.post("/web/login", "License", "not-a-licence").body().contains(noLicence));
		assertTrue(program.get("/web/tn/d/manage").body().contains(noLicence));
	}

	@Test
	public void theConfigurationCheckNeedsNoLicence() throws Exception {
		String page = program.get("/web/checkconfig").body();
		assertTrue(page, page.contains("<h1>Configuration check</h1>"));
		assertTrue(page, page.contains("Configuration status: Warning")); // no mail server here
		assertTrue(page, page.contains("<tr class=\"status-Ok\"><td>Database schema<"));
		assertTrue(page, page.contains("<tr class=\"status-Ok\"><td>Insight Server Configuration<"));
		// the mail check's Help link is the installation tasks page of the documentation
		assertTrue(page, page.contains("<a href=\"http://docs.vendor.example/docs/index.php/V3_Installation_Tasks"
				+ "#InstallationTasks-Emailconfiguration\">Help</a>"));
		// the controller's page (rows for failed checks only), never cached
		HttpResponse<String> r = program.get("/checkconfig");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<h1>Configuration check</h1>"));
		assertEquals("private, no-cache, max-age=0, must-revalidate, no-store",
				r.headers().firstValue("Cache-Control").orElse(null));
	}

	@Test
	public void theDocumentSetAcceptorsAndTheCacheOfStaticFiles() throws Exception {
		HttpResponse<String> r = program.get("/tools/gallery");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<h1>Post a document set</h1>"));
		r = program.postXml("/tools/gallery", "<form><Name>Ann</Name></form>");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<p id=\"count\">1 document(s) received.</p>"));
		assertTrue(r.body(), r.body().contains("<pre class=\"document\">&lt;form&gt;&lt;Name&gt;Ann&lt;/Name&gt;&lt;/form&gt;</pre>"));
		// the BPI acceptor needs a process: p1 redirects, others show the documents
		assertEquals(400, program.postXml("/tools/bpi", "<form/>").statusCode());
		r = program.postXml("/tools/bpi?process=p1", "<form/>");
		assertEquals("/tools/bpi/home", program.location(r));
		r = program.postXml("/tools/bpi?process=p2", "<form><Name>Bo</Name></form>");
		assertTrue(r.body(), r.body().contains("<p id=\"process\">Process: p2</p>"));
		assertEquals(405, program.send("PUT", "/tools/bpi", "text/xml", "<form/>").statusCode());
		// static files may be kept a day
		r = program.get("/css/images/thumbnails/shared.png");
		assertEquals(200, r.statusCode());
		assertEquals("max-age=86400", r.headers().firstValue("Cache-Control").orElse(null));
	}
}
