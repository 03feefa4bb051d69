package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

import com.obvefen.RunningProgram;

/**
 * What the administrator of tenant d makes through the pages is there after the program stops and
 * starts again on the same database (an HSQLDB file database under target/): a form type made
 * with "New form", a flow type made with "New flow" and a space. The program keeps its state in
 * statics, so the first one runs in a JVM of its own.
 */
public class RestartJobTest {

	private static final String O = "/web/tn/d/user/admin";

	private static RunningProgram signedIn(RunningProgram program) throws Exception {
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin")
				.statusCode());
		return program;
	}

	@Test
	public void aNewFormTypeFlowTypeAndSpaceOutliveARestart() throws Exception {
		String dir = "target/restart-" + System.nanoTime();
		String[] args = { "--spring.datasource.url=jdbc:hsqldb:file:" + dir + "/db",
				"--obvefen.insight.dir=" + dir + "/insight" };
		String app;
		String formType;
		String flowType;
		// first in a JVM of its own, stopped as a user stops it; then again, here, on the same files
		new java.io.File(dir).mkdirs();
		try (RunningProgram program = signedIn(RunningProgram.inOwnJvm(new java.io.File(dir, "first.log"), args))) {
			HttpResponse<String> r = program.post(O + "/app", "edit", "true", "new", "true");
			assertEquals(r.body(), 200, r.statusCode());
			app = O + "/app/" + find("action=\"app/([^\"]+)\"", r.body());
			assertEquals(302, program.post(app + "/formtype", "edit", "true").statusCode());
			formType = find("<td><a href=\"formtype/([^\"]+)\">Form \\d+</a></td>", program.get(app + "/formtype").body());
			r = program.post(app + "/flowtype", "edit", "true");
			assertEquals(302, r.statusCode());
			flowType = find("/flowtype/([^?]+)\\?", program.location(r));
			r = program.post(O + "/space", "edit", "true", "action", "Create", "space-id", "portal", "space-name",
					"Our portal");
			assertEquals(r.body(), 302, r.statusCode());
		}

		try (RunningProgram program = signedIn(new RunningProgram("restart", true, args))) {
			HttpResponse<String> r = program.get(app + "/formtype");
			assertEquals(r.body(), 200, r.statusCode());
			assertTrue(r.body(), r.body().contains("<a href=\"formtype/" + formType + "\">Form "));
			r = program.get(app + "/flowtype");
			assertEquals(r.body(), 200, r.statusCode());
			assertTrue(r.body(), r.body().contains("action=\"flowtype/" + flowType + "\""));
			r = program.get(O + "/space");
			assertTrue(r.body(), r.body().contains("<a href=\"space/portal\">Our portal</a>"));
			// the space's detail is read from its row when it is first opened
			r = program.get(O + "/space/portal/home?embed=true");
			assertEquals(r.body(), 200, r.statusCode());
			assertTrue(r.body(), r.body().contains("<div class=\"space-home\"><h1>Our portal</h1>"));
		}
	}
}
