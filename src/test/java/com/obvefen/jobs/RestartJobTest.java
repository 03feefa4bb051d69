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
 * with "New form", a flow type made with "New flow" and a space, the built-in applications beside
 * the user's own, tenant d's API switch and the types' deploy states. The program keeps its state in
 * statics, so the first one runs in a JVM of its own.
 */
public class RestartJobTest {

	private static final String O = "/web/tn/d/user/admin";
	private static final String ADMIN_APP = "_bDd4YX76EduXFsA4l9RQeQ";

	private static RunningProgram signedIn(RunningProgram program) throws Exception {
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin")
				.statusCode());
		return program;
	}

	/** The activity view page: a form of the built-in administration application in a frame. */
	private static String activityView(RunningProgram program) throws Exception {
		HttpResponse<String> r = program.post("/web/tn/d/subject/admin/activityView");
		assertEquals(r.body(), 302, r.statusCode());
		r = program.get(program.location(r));
		assertEquals(r.body(), 200, r.statusCode());
		return r.body();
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
			program.get(O + "/space/portal?edit=true"); // "Show login" ticked and committed
			program.post(O + "/space/portal/edit/menu?edit=true", "_method", "PUT", "state", "{\"showLogin\":\"true\"}");
			assertEquals(302, program.post(O + "/space/portal/edit?edit=true", "actionType", "Commit Changes").statusCode());
			// the user saved with its new application still holds the built-in ones
			assertTrue(activityView(program).contains("/app/" + ADMIN_APP + "/form/"));
			r = program.get(O + "/app/" + ADMIN_APP + "/formtype");
			assertTrue(r.body(), r.body().contains("<td>PRODUCTION") && !r.body().contains("<td>DEVELOPMENT"));
			String smc = find("name=\"SMC\" value=\"([^\"]*)\"", program.get("/web/tn/d?edit=true").body());
			r = program.postXml("/web/tn/d?edit=true", "<form><SMC>" + smc + "</SMC><TN>Default</TN><ApiEnabled>Yes</ApiEnabled></form>");
			assertEquals(r.body(), 200, r.statusCode());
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
			assertTrue(program.get(O + "/space/portal?edit=true").body().contains("name=\"showLogin\" value=\"true\" checked"));
			assertTrue(program.get(O + "/space/portal").body().contains(">Logout</a>"));
			// the built-in applications beside the user's own, the API switch and the deploy states
			r = program.get(O + "/app");
			for (String a : new String[] { ADMIN_APP, "_emDIAMOTEeW7L7vv0s3PXA", app.substring(app.lastIndexOf('/') + 1) }) {
				assertTrue(r.body(), r.body().contains("id=\"app-" + a + "\""));
			}
			assertTrue(activityView(program).contains("/app/" + ADMIN_APP + "/form/"));
			r = program.get("/web/tn/d?edit=true");
			assertTrue(r.body(), r.body().contains("name=\"ApiEnabled\" value=\"Yes\" checked"));
			r = program.get(app + "/formtype");
			assertTrue(r.body(), r.body().matches("(?s).*formtype/" + formType + "\">Form \\d+</a></td><td></td><td>PRODUCTION<.*"));
			r = program.get(app + "/flowtype");
			assertTrue(r.body(), r.body().matches("(?s).*flowtype/" + flowType + "\"[^>]*><button type=\"submit\">Flow \\d+</button></form></td><td></td><td>PRODUCTION<.*"));
		}
	}
}
