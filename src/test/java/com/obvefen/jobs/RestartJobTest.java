package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

import com.galranex.forms.ui.util.Base32Util;
import com.obvefen.RunningProgram;

/**
 * What the administrator of tenant d makes through the pages is there after the program stops and
 * starts again on the same database (an HSQLDB file database under target/): a form type made
 * with "New form" (a schema's element bound into it), schemas replaced and deleted on the schemas
 * page, a flow type made with "New flow" and a space, the built-in applications beside the user's own, tenant d's API switch and the types' deploy states and thumbnails. The program
 * keeps its state in statics, so the first one runs in a JVM of its own.
 */
public class RestartJobTest {

	private static final String OWNER = "/web/tn/d/user/admin";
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
		String kept;
		String gone;
		// first in a JVM of its own, stopped as a user stops it; then again, here, on the same files
		new java.io.File(dir).mkdirs();
		try (RunningProgram program = signedIn(RunningProgram.inOwnJvm(new java.io.File(dir, "first.log"), args))) {
			HttpResponse<String> r = program.post(OWNER + "/app", "edit", "true", "new", "true");
			assertEquals(r.body(), 200, r.statusCode());
			app = OWNER + "/app/" + find("action=\"app/([^\"]+)\"", r.body());
			assertEquals(302, program.post(app + "/formtype", "edit", "true").statusCode());
			formType = find("<td><a href=\"formtype/([^\"]+)\">Form \\d+</a></td>", program.get(app + "/formtype").body());
			r = program.post(app + "/flowtype", "edit", "true");
			assertEquals(302, r.statusCode());
			flowType = find("/flowtype/([^?]+)\\?", program.location(r));
			// a schema's order element bound into the form type
			String[] sw = schema(program, app);
			String form = program.location(program.post(app + "/formtype/" + formType, "edit", "true")).replaceFirst("\\?.*", "");
			r = program.post(form + "/schema/" + sw[0] + "/" + sw[1] + "/element/" + Base32Util.encode("order"), "edit", "true");
			String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form + "?edit=true").body());
			assertEquals(200, program.post(form + "/control/" + root + "/controls", "documentTypeId",
					find("<p class=\"doctype\" data-id=\"([^\"]+)\">order</p>", r.body()), "nodeTypeId",
					find("<li data-id=\"([^\"]+)\"><a href=\"[^\"]+\">order</a></li>", r.body()), "where", "in").statusCode());
			assertEquals(302, program.post(form, "actionType", "Commit Changes").statusCode());
			// the form type's thumbnail uploaded, the flow type's chosen from the bundled ones
			r = program.send("POST", app + "/formtype/" + formType + "/thumbnail?edit=true", "multipart/form-data; boundary=b0",
					"--b0\r\nContent-Disposition: form-data; name=\"img-file\"; filename=\"mine.png\"\r\n\r\nmy own image\r\n"
							+ "--b0\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nUpload\r\n--b0--\r\n");
			assertEquals(r.body(), 302, r.statusCode());
			assertEquals(302, program.post(app + "/flowtype/" + flowType + "/thumbnail", "edit", "true", "thumbnail",
					"/css/images/thumbnails/home.png").statusCode());
			r = program.post(OWNER + "/space", "edit", "true", "action", "Create", "space-id", "portal", "space-name",
					"Our portal");
			assertEquals(r.body(), 302, r.statusCode());
			program.get(OWNER + "/space/portal?edit=true"); // "Show login" ticked and committed
			program.post(OWNER + "/space/portal/edit/menu?edit=true", "_method", "PUT", "state", "{\"showLogin\":\"true\"}");
			assertEquals(302, program.post(OWNER + "/space/portal/edit?edit=true", "actionType", "Commit Changes").statusCode());
			// the user saved with its new application still holds the built-in ones
			assertTrue(activityView(program).contains("/app/" + ADMIN_APP + "/form/"));
			r = program.get(OWNER + "/app/" + ADMIN_APP + "/formtype");
			assertTrue(r.body(), r.body().contains("<td>PRODUCTION") && !r.body().contains("<td>DEVELOPMENT"));
			String smc = find("name=\"SMC\" value=\"([^\"]*)\"", program.get("/web/tn/d?edit=true").body());
			r = program.postXml("/web/tn/d?edit=true", "<form><SMC>" + smc + "</SMC><TN>Default</TN><ApiEnabled>Yes</ApiEnabled></form>");
			assertEquals(r.body(), 200, r.statusCode());
			// two more schemas on the schemas page: one replaced by a file memo.xsd, the other deleted
			kept = schema(program, app, "Kept")[0];
			gone = schema(program, app, "Gone")[0];
			r = program.send("POST", app + "/schema/" + kept + "?edit=true", "multipart/form-data; boundary=b1",
					"--b1\r\nContent-Disposition: form-data; name=\"schema-file\"; filename=\"memo.xsd\"\r\n\r\n"
							+ DesignWizardsJobsTest.ORDER_XSD + "\r\n--b1\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nUpdate\r\n--b1--\r\n");
			assertEquals(r.body(), 302, r.statusCode());
			assertEquals(302, program.post(app + "/schema/" + gone, "_method", "DELETE").statusCode());
		}

		try (RunningProgram program = signedIn(new RunningProgram("restart", true, args))) {
			HttpResponse<String> r = program.get(app + "/formtype");
			assertEquals(r.body(), 200, r.statusCode());
			assertTrue(r.body(), r.body().contains("<a href=\"formtype/" + formType + "\">Form "));
			r = program.get(app + "/flowtype");
			assertEquals(r.body(), 200, r.statusCode());
			assertTrue(r.body(), r.body().contains("action=\"flowtype/" + flowType + "\""));
			assertEquals("my own image", program.get(app + "/formtype/" + formType + "/thumbnail/download").body());
			r = program.get(app + "/schema");
			assertTrue(r.body(), r.body().contains(">Kept</a></td><td>Kept</td><td>memo.xsd</td>") && !r.body().contains(">Gone<"));
			assertEquals(200, program.get(app + "/schema/" + find("schema/([^\"]+)\\?edit=true\">Kept<", r.body())).statusCode());
			assertEquals(404, program.get(app + "/schema/" + kept).statusCode());
			assertEquals(404, program.get(app + "/schema/" + gone).statusCode());
			assertTrue(java.util.Arrays.equals(program.getBytes(app + "/flowtype/" + flowType + "/thumbnail/download").body(),
					java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/webapp/css/images/thumbnails/home.png"))));
			// a new form: the value of the optional element size is in its submitted document
			String form = program.location(program.post(app + "/formtype/" + formType)).replaceFirst("\\?.*", "");
			String size = find("for=\"i-([^\"]+)\" data-label=\"[^\"]+\">size</label>", program.getPage(form).body());
			assertEquals(200, program.post(form + "/control/" + size, "_method", "PUT", "_valueUpdate", "true", "state",
					"{\"value\":\"large\"}").statusCode());
			assertEquals(200, program.post(form, "formAction", "Submit").statusCode());
			String url = new org.json.JSONObject(program.get(app + "/submissions?q=list&ftid=" + formType + "&output.type=json")
					.body()).getJSONArray("items").getJSONObject(0).getString("url").substring("/obvefen".length());
			r = program.get(find("<a href=\"/obvefen(/web/[^\"]+/document/[^\"]+)\" data-doc=\"[^\"]+\">order</a>",
					program.get(url + "?fullPage=true").body()));
			assertTrue(r.body(), r.body().contains("<size>large</size>"));
			r = program.get(OWNER + "/space");
			assertTrue(r.body(), r.body().contains("<a href=\"space/portal\">Our portal</a>"));
			// the space's detail is read from its row when it is first opened
			r = program.get(OWNER + "/space/portal/home?embed=true");
			assertEquals(r.body(), 200, r.statusCode());
			assertTrue(r.body(), r.body().contains("<div class=\"space-home\"><h1>Our portal</h1>"));
			assertTrue(program.get(OWNER + "/space/portal?edit=true").body().contains("name=\"showLogin\" value=\"true\" checked"));
			assertTrue(program.get(OWNER + "/space/portal").body().contains(">Logout</a>"));
			// the built-in applications beside the user's own, the API switch and the deploy states
			r = program.get(OWNER + "/app");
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

	/**
	 * What the Atom API writes is there after a restart as the API answered it: an
	 * application posted, one made on the pages deleted, an application's and the user's style
	 * posted, a style made on the pages deleted, tenant d renamed.
	 */
	@Test
	public void atomApiWritesOutliveARestart() throws Exception {
		String dir = "target/restart-" + System.nanoTime();
		String[] args = { "--spring.datasource.url=jdbc:hsqldb:file:" + dir + "/db",
				"--obvefen.insight.dir=" + dir + "/insight" };
		String atom = "application/atom+xml";
		String made;
		String posted;
		String gone;
		String[] styles = new String[2];
		new java.io.File(dir).mkdirs();
		try (RunningProgram program = signedIn(RunningProgram.inOwnJvm(new java.io.File(dir, "first.log"), args))) {
			made = find("action=\"app/([^\"]+)\"", program.post(OWNER + "/app", "edit", "true", "new", "true").body());
			gone = find("colorScheme/([^?]+)\\?", program.location(program.post(OWNER + "/colorScheme", "edit", "true")));
			String smc = find("name=\"SMC\" value=\"([^\"]*)\"", program.get("/web/tn/d?edit=true").body());
			program.postXml("/web/tn/d?edit=true", "<form><SMC>" + smc + "</SMC><TN>Default</TN><ApiEnabled>Yes</ApiEnabled></form>");
			posted = find("<id>/obvefen/web/api/app/([^<]+)</id>", program.send("POST", "/web/api/apps?ownerId=admin", atom,
					"<entry><title>Invoices</title><summary>Made by API</summary></entry>").body());
			assertEquals(200, program.send("DELETE", "/web/api/app/" + made + "!admin", atom, "").statusCode());
			for (int i = 0; i < 2; i++) {
				HttpResponse<String> r = program.send("POST", "/web/api/styles?ownerId=" + (i == 0 ? posted : ""), "text/plain",
						"id=teal\nname=Teal\ncolor-base=#84baee\ncolor-darker-one=#1578d4\ncolor-darker-two=#136bbd\ncolor-lighter-four=#f7fbff\n");
				assertEquals(r.body(), 200, r.statusCode());
				styles[i] = find("<id>/obvefen/web/api/style/([^<]+)</id>", r.body());
			}
			assertEquals(200, program.send("DELETE", "/web/api/style/" + gone + "!admin", atom, "").statusCode());
			HttpResponse<String> r = program.send("PUT", "/web/api/tn/d", atom,
					"<entry><title>Omega Ltd</title><summary>renamed</summary></entry>");
			assertEquals(r.body(), 200, r.statusCode());
		}
		// again in a JVM of its own, as the other test's second: one program in this JVM only
		try (RunningProgram program = signedIn(RunningProgram.inOwnJvm(new java.io.File(dir, "second.log"), args))) {
			HttpResponse<String> r = program.get("/web/api/apps?ownerId=admin");
			assertTrue(r.body(), r.body().contains("<id>/obvefen/web/api/app/" + posted + "</id>") && !r.body().contains(made));
			for (String style : styles) {
				assertTrue(style, program.get("/web/api/style/" + style).body().contains("<title>Teal</title>"));
			}
			assertEquals(404, program.get("/web/api/style/" + gone + "!admin").statusCode());
			r = program.get("/web/api/tn/d");
			assertTrue(r.body(), r.body().contains("<title>Omega Ltd</title>") && r.body().contains("<summary>renamed</summary>"));
		}
	}

	/** DesignWizardsJobsTest's order schema uploaded to the application: its id and its file's. */
	static String[] schema(RunningProgram program, String app) throws Exception {
		return schema(program, app, "Orders");
	}

	/** The same, named so. */
	static String[] schema(RunningProgram program, String app, String name) throws Exception {
		HttpResponse<String> r = program.send("POST", app + "/schema?edit=true", "multipart/form-data; boundary=b1",
				"--b1\r\nContent-Disposition: form-data; name=\"schema-file\"; filename=\"order.xsd\"\r\n\r\n"
						+ DesignWizardsJobsTest.ORDER_XSD + "\r\n--b1\r\nContent-Disposition: form-data; name=\"schema-name\"\r\n\r\n"
						+ name + "\r\n--b1\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nUpload\r\n--b1--\r\n");
		assertEquals(r.body(), 302, r.statusCode());
		String sw = find("<a href=\"schema/([^\"]+)\\?edit=true\">" + name + "</a>", program.get(app + "/schema").body());
		return new String[] { sw, find("<tr><td>/order.xsd</td><td><code>([^<]+)</code>", program.get(app + "/schema/" + sw
				+ "?edit=true").body()) };
	}

	/** The document named so of the submission of a form (its id) listed for the application. */
	private static String document(RunningProgram program, String app, String formId, String name) throws Exception {
		org.json.JSONArray rows = new org.json.JSONObject(program.get(app + "/submissions?q=list&output.type=json").body())
				.getJSONArray("items");
		for (int i = 0; i < rows.length(); i++) {
			if (formId.equals(rows.getJSONObject(i).optString("formId"))) {
				String url = rows.getJSONObject(i).getString("url").substring("/obvefen".length());
				return program.get(find("<a href=\"/obvefen(/web/[^\"]+/document/[^\"]+)\" data-doc=\"[^\"]+\">" + name + "</a>",
						program.get(url + "?fullPage=true").body())).body();
			}
		}
		throw new AssertionError("no submission of " + formId);
	}

	/** The flow designer on a copy of the flow type (its Edit): the copy's path. */
	private static String designer(RunningProgram program, String flowType) throws Exception {
		HttpResponse<String> r = program.post(flowType, "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		return program.location(r).substring(0, program.location(r).indexOf('?'));
	}

	/** A flow of the type started with the reason, moved on to the administrators' step: its path. */
	private static String leave(RunningProgram program, String flowType, String control, String reason)
			throws Exception {
		String flow = program.location(program.post(flowType));
		flow = flow.substring(0, flow.indexOf('?'));
		program.get(flow);
		program.set(flow + "/current", control, reason);
		assertEquals(302, program.post(flow, "nextActivityTypeId", "next").statusCode());
		return flow;
	}

	/** The administrators' pending task titled so (their task list). */
	private static String task(RunningProgram program, String title) throws Exception {
		return find("<tr class=\"task\" id=\"task-([^\"]+)\"><td><a [^>]+>" + title + "</a>",
				program.get("/web/tn/d/subject/admin/tasks?submissionState=PENDING").body());
	}

	/**
	 * A flow type designed (a reason on the first step, the administrators' task "Leave: {reason}"
	 * second), then edited and committed once more, opens in the designer after a restart; a flow
	 * sent back to its first step before it opens there with its reason, and a new flow's task
	 * is titled by its reason (the steps' binding types are stored with their form types); a new
 * flow's optional schema element given a value after the restart is in its document.
	 */
	@Test
	public void anEditedFlowTypeAndItsFlowsOutliveARestart() throws Exception {
		String dir = "target/restart-" + System.nanoTime();
		String[] args = { "--spring.datasource.url=jdbc:hsqldb:file:" + dir + "/db",
				"--obvefen.insight.dir=" + dir + "/insight" };
		String app;
		String flowType;
		String control;
		String flow;
		new java.io.File(dir).mkdirs();
		try (RunningProgram program = signedIn(RunningProgram.inOwnJvm(new java.io.File(dir, "first.log"), args))) {
			HttpResponse<String> r = program.post(OWNER + "/app", "edit", "true", "new", "true");
			app = OWNER + "/app/" + find("action=\"app/([^\"]+)\"", r.body());
			r = program.post(app + "/flowtype", "edit", "true");
			flowType = program.location(r).substring(0, program.location(r).indexOf('?'));
			String designer = designer(program, flowType);
			program.post(designer + "?edit=true", "action", "add", "kind", "form");
			program.post(designer + "?edit=true", "action", "add", "kind", "form");
			java.util.regex.Matcher steps = java.util.regex.Pattern.compile("action=\"/obvefen(/web/[^\"]+/activity/[^\"?]+)\\?action=edit\"")
					.matcher(program.get(designer + "?edit=true").body());
			assertTrue(steps.find());
			String form = program.location(program.post(steps.group(1) + "?action=edit"));
			String formPath = form.substring(0, form.indexOf('?'));
			String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form).body());
			r = program.post(formPath + "/control/" + root + "/controls", "typeId", "palette-Text", "where", "in");
			control = find("\"controlXhtml\":\"<div id=\\\\\"c-([^\\\\]+)\\\\\"", r.body());
			r = program.post(formPath + "/control/" + control + "/type", "_method", "PUT", "state",
					"{\"extId\":\"reason\",\"label\":\"Reason\"}");
			assertEquals(r.body(), 200, r.statusCode());
			// and a schema's order element
			String[] sw = schema(program, app);
			r = program.post(formPath + "/schema/" + sw[0] + "/" + sw[1] + "/element/" + Base32Util.encode("order"), "edit", "true");
			assertEquals(200, program.post(formPath + "/control/" + root + "/controls", "documentTypeId",
					find("<p class=\"doctype\" data-id=\"([^\"]+)\">order</p>", r.body()), "nodeTypeId",
					find("<li data-id=\"([^\"]+)\"><a href=\"[^\"]+\">order</a></li>", r.body()), "where", "in").statusCode());
			assertEquals(302, program.post(form, "actionType", "Commit Changes").statusCode());
			assertTrue(steps.find());
			r = program.post(steps.group(1), "_method", "PUT", "edit", "true", "state",
					"{\"e-role\":\"[\\\"obvefen.Administrator\\\"]\",\"e-task-template\":\"Leave: {reason}\"}");
			assertEquals(r.body(), 200, r.statusCode());
			assertEquals(302, program.post(designer + "?edit=true", "actionType", "Commit Changes").statusCode());
			// Edit and Commit once more, changing nothing
			designer = designer(program, flowType);
			String first = find("<tr><td>1</td><td>([^<]+)</td>", program.get(designer + "?edit=true").body());
			assertEquals(302, program.post(designer + "?edit=true", "actionType", "Commit Changes").statusCode());
			// a flow at the second step sent back to the first (the task's reset)
			flow = leave(program, flowType, control, "Holiday");
			String b = "b0undary";
			r = program.send("POST", "/web/tn/d/subject/admin/task/" + task(program, "Leave: Holiday") + "?_method=PUT",
					"multipart/form-data; boundary=" + b, "--" + b + "\r\nContent-Disposition: form-data; name=\"x\"; "
							+ "filename=\"x.xml\"\r\nContent-Type: text/xml\r\n\r\n<form><Step>" + first
							+ "</Step><Reason>Once more</Reason></form>\r\n--" + b + "--\r\n");
			assertEquals(r.body(), 200, r.statusCode());
		}

		// again in a JVM of its own: the other test starts its second program in this one
		try (RunningProgram program = signedIn(RunningProgram.inOwnJvm(new java.io.File(dir, "second.log"), args))) {
			assertEquals(200, program.get(designer(program, flowType) + "?edit=true").statusCode());
			HttpResponse<String> r = program.get("/web/tn/d/subject/admin/task/" + task(program, "Leave: Holiday") + "/mobile");
			r = program.send("POST", program.location(r), "application/x-www-form-urlencoded", "");
			assertEquals(r.body(), 302, program.get(program.location(r)).statusCode());
			r = program.get(flow + "/current/state");
			assertTrue(r.body(), r.body().contains("{\"valid\":\"true\",\"values\":[\"Holiday\"],\"id\":\"" + control + "\"}"));
			// a new flow given the optional size too: its order document holds it
			flow = program.location(program.post(flowType)).replaceFirst("\\?.*", "");
			program.set(flow + "/current", find("for=\"i-([^\"]+)\" data-label=\"[^\"]+\">size</label>",
					program.getPage(program.location(program.get(flow))).body()), "large");
			program.set(flow + "/current", control, "After restart");
			assertEquals(302, program.post(flow, "nextActivityTypeId", "next").statusCode());
			task(program, "Leave: After restart");
			assertTrue(document(program, app, flow.substring(flow.lastIndexOf('/') + 1), "order").contains("<size>large</size>"));
		}
	}
}
