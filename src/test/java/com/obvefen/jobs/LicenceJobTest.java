package com.obvefen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvefen.RunningProgram;

/** D1, A8: the started program, with its own routing tree, refuses licensed pages without a licence. */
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
	}
}
