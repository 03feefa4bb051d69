package com.obvefen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvefen.RunningProgram;

/** D2, D3: licence and download pages of a SaaS program (obvefen.standalone=false). */
public class LicensingJobsTest {

	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("licensing", true, "--obvefen.standalone=false");
		HttpResponse<String> r = program.post("/web/login", "lAction", "Login", "username", "obvefen@d", "password", "admin");
		assertEquals(302, r.statusCode()); // the global user of a SaaS program signs in as user@tenant
	}

	@AfterClass
	public static void stop() {
		program.close();
	}

	@Test
	public void theLicenceAndDownloadPagesListNoLicence() throws Exception {
		HttpResponse<String> r = program.get("/web/tn/d/purchase");
		assertEquals("/web/tn/d/user/obvefen/licenses/DL", program.location(r));
		r = program.get(program.location(r));
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<h1>Licences</h1>"));
		assertTrue(r.body(), r.body().contains("<p id=\"no-licenses\">There are no licences.</p>"));

		r = program.get("/web/tn/d/download");
		assertEquals("/web/tn/d/user/obvefen/download", program.location(r));
		r = program.get(program.location(r));
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<h1>Download</h1>"));
	}
}
