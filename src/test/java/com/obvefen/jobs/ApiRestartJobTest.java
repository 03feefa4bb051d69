/*
 * Runs the program in a JVM of its own on a fresh database and insight folder, signs in on the
 * pages as the tenant administrator, turns the tenant's API on and makes nine empty applications.
 * It then writes form types, a control type and schemas through the api and post helpers, which
 * sign every request with HTTP Basic, and keeps each composite id the API returns in made, deleted
 * and schemas. Once that program is closed, a second one started with the same arguments reads
 * each id back: every made entry must answer 200 and show its title or extId, and every deleted or
 * replaced one must answer 404.
 */
package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.Test;

import com.obvefen.RunningProgram;

/**
 * What the administrator of tenant d writes through the Atom API (HTTP Basic, the
 * tenant's API switch on) is there after a restart as the API answered it: form types made blank,
 * from a template and as a copy, a flow type, a form type deleted, a control type, a schema
 * posted, replaced and deleted; each in an application of its own (made on the pages), so no
 * later save of the application stores it by chance.
 */
public class ApiRestartJobTest {

	/**
	 * Page path of the tenant administrator; applications made under it belong to that user, so
	 * the API owner ids built below end in !admin.
	 */
	private static final String OWNER = "/web/tn/d/user/admin";

	/**
	 * Sends one API request under /web/api with fixed Basic credentials; a null content type sends
	 * no Content-Type header and a null body sends no body. A new HttpClient is built for each
	 * call and has no cookie handler, so the page session is never carried along and only the
	 * Basic header signs the request in.
	 */
	private static HttpResponse<String> api(RunningProgram program, String method, String path, String contentType,
			String body) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(program.url("/web/api" + path))).header(
				"Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("UTF-8")));
		if (contentType != null) {
			b.header("Content-Type", contentType);
		}
		return HttpClient.newHttpClient().send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** An Atom entry posted to a feed: the id of what it made. */
	private static String post(RunningProgram program, String feed, String ownerId, String entry) throws Exception {
		// Posts to the plural feed (formtype becomes /formtypes) with the owner's composite id as
		// ownerId, and fails with the body as its message unless the answer is 200.
		HttpResponse<String> r = api(program, "POST", "/" + feed + "s?ownerId=" + ownerId, "application/atom+xml", entry);
		assertEquals(r.body(), 200, r.statusCode());
		// The id is the text after the singular feed in the first matching Atom id; for a form
		// type posted into application A it reads typeId!A!admin.
		return find("<id>/obvefen/web/api/" + feed + "/([^<]+)</id>", r.body());
	}

	@Test
	public void whatTheApiWritesOutlivesARestart() throws Exception {
		// The directory name comes from System.nanoTime, so each run starts on an empty database
		// instead of data from an earlier run.
		String dir = "target/restart-" + System.nanoTime();
		// Both programs get these same arguments, so the second one opens the database file and
		// the insight folder the first one wrote.
		String[] args = { "--spring.datasource.url=jdbc:hsqldb:file:" + dir + "/db",
				"--obvefen.insight.dir=" + dir + "/insight" };
		// Slot plan: 0 to 3 receive the API form types, 4 the form type deleted through the API, 5
		// the page form type used as template and copy source, 6 the schema posted through the
		// API, and 7 and 8 the page schemas that are replaced and deleted.
		String[] appIds = new String[9];
		// Slots 0 to 3 hold form types, 4 the control type, and 5 and 6 schemas; the check loop
		// after the restart picks each feed from this order.
		String[] made = new String[7];
		String deleted;
		String[] schemas = new String[2];
		new java.io.File(dir).mkdirs();
		// The try block closes the first program before the second one starts, so the second one
		// can only see what was stored.
		try (RunningProgram program = RunningProgram.inOwnJvm(new java.io.File(dir, "first.log"), args)) {
			assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin")
					.statusCode());
			// The tenant edit form is read first so that its SMC value can be posted back
			// unchanged beside ApiEnabled set to Yes.
			String smc = find("name=\"SMC\" value=\"([^\"]*)\"", program.get("/web/tn/d?edit=true").body());
			program.postXml("/web/tn/d?edit=true", "<form><SMC>" + smc + "</SMC><TN>Default</TN><ApiEnabled>Yes</ApiEnabled></form>");
			for (int i = 0; i < appIds.length; i++) {
				appIds[i] = find("action=\"app/([^\"]+)\"", program.post(OWNER + "/app", "edit", "true", "new", "true").body());
			}
			// made on the pages: form types (one published as a template) and schemas
			deleted = program.newFormType(OWNER + "/app/" + appIds[4] + "/formtype") + "!" + appIds[4] + "!admin";
			// Like the form type in deleted, ft is made on the pages in an application of its own;
			// it is published as a template, then used as the source of the copy and as the owner
			// of the control type.
			String ft = program.newFormType(OWNER + "/app/" + appIds[5] + "/formtype");
			assertEquals(302, program.send("POST", OWNER + "/app/" + appIds[5] + "/formtype/" + ft + "/publish",
					"multipart/form-data; boundary=b", "--b\r\nContent-Disposition: form-data; name=\"Tenant\"\r\n\r\nd\r\n"
							+ "--b\r\nContent-Disposition: form-data; name=\"TemplateName\"\r\n\r\nOrder form\r\n--b--\r\n")
					.statusCode());
			// The template's id is the one whose Atom id is directly followed by the title Order
			// form, the name given in the publish form.
			String template = find("<id>/obvefen/web/api/template/([^<]+)</id>\\s*<title>Order form</title>",
					api(program, "GET", "/templates", null, null).body());
			for (int i = 0; i < 2; i++) {
				// Each schema id gets its application and user appended, making the composite id
				// that the schema feed's PUT and DELETE take.
				schemas[i] = RestartJobTest.schema(program, OWNER + "/app/" + appIds[7 + i])[0] + "!" + appIds[7 + i] + "!admin";
			}
			// Shared tail of the entries: it closes the entry and asks for the development deploy
			// state and the extId only-form.
			String entry = "<deploystate value='development'/><extId value='only-form'/></entry>";
			made[0] = post(program, "formtype", appIds[0] + "!admin", "<entry><title>OnlyForm</title>" + entry);
			made[1] = post(program, "formtype", appIds[1] + "!admin", "<entry><title>FromTemplate</title><template id='"
					+ template + "'/>" + entry);
			// An entry that carries the composite id of an existing form type makes a copy of it
			// in application 2.
			made[2] = post(program, "formtype", appIds[2] + "!admin", "<entry><id>" + ft + "!" + appIds[5] + "!admin</id>"
					+ "<title>CopyForm</title>" + entry);
			made[3] = post(program, "formtype", appIds[3] + "!admin", "<entry><title>ApiFlow</title><category scheme="
					+ "'http://schemas.obvefen.com/fdata/2008#kind' term='FLOW'/>" + entry.replace("only-form", "api-flow"));
			assertEquals(200, api(program, "DELETE", "/formtype/" + deleted, null, null).statusCode());
			// The owner of the control type is the form type ft, named by its composite id.
			made[4] = post(program, "controltype", ft + "!" + appIds[5] + "!admin", "<entry><title>Code</title></entry>");
			HttpResponse<String> r = api(program, "POST", "/schemas?ownerId=" + appIds[6] + "!admin",
					"application/xml;rootxsdfile=order.xsd;schemaname=order.xsd", DesignWizardsJobsTest.ORDER_XSD);
			made[5] = find("<id>/obvefen/web/api/schema/([^<]+)</id>", r.body());
			// PUT replaces schemas[0] with order2.xsd in a multipart/related body; the answer
			// names a new schema id, and the old id is expected to answer 404 after the restart.
			r = api(program, "PUT", "/schema/" + schemas[0], "multipart/related; boundary=s", "--s\r\nContent-Type: "
					+ "application/xml;rootxsdfile=order2.xsd;schemaname=order2.xsd\r\n\r\n"
					+ DesignWizardsJobsTest.ORDER_XSD + "\r\n--s--\r\n");
			made[6] = find("<id>/obvefen/web/api/schema/([^<]+)</id>", r.body());
			assertEquals(200, api(program, "DELETE", "/schema/" + schemas[1], null, null).statusCode());
		}

		try (RunningProgram program = new RunningProgram("apirestart", true, args)) {
			String[] kept = { "<title>OnlyForm</title>", "<title>FromTemplate</title>", "<title>CopyForm</title>",
					"<title>ApiFlow</title>", "extId=\"Code\"", "<title>order.xsd</title>", "<title>order2.xsd</title>" };
			for (int i = 0; i < made.length; i++) {
				// Picks the singular feed from the slot: i of 2 reads /formtype/, i of 4 reads
				// /controltype/ and i of 6 reads /schema/.
				String feed = i < 4 ? "formtype" : i == 4 ? "controltype" : "schema";
				HttpResponse<String> r = api(program, "GET", "/" + feed + "/" + made[i], null, null);
				assertEquals(made[i], 200, r.statusCode());
				// Only the form types (i up to 3) are also checked for the DEVELOPMENT deploy
				// state their entries asked for.
				assertTrue(r.body(), r.body().contains(kept[i]) && (i > 3 || r.body().contains("deployState=\"DEVELOPMENT\"")));
			}
			assertTrue(api(program, "GET", "/formtype/" + made[0], null, null).body().contains("extId=\"only-form\""));
			assertTrue(api(program, "GET", "/formtype/" + made[1], null, null).body().contains("privateScope=\"CUSTOM\""));
			assertTrue(api(program, "GET", "/formtype/" + made[3], null, null).body().contains("extId=\"api-flow\""));
			for (String gone : new String[] { deleted, schemas[0], schemas[1] }) {
				// Reference equality holds only for the very string stored in deleted, so that id
				// is looked up as a form type and both schema ids as schemas.
				assertEquals(gone, 404, api(program, "GET", (gone == deleted ? "/formtype/" : "/schema/") + gone, null, null)
						.statusCode());
			}
			// the blank form type's form page opens
			assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin")
					.statusCode());
			// The part before the first ! is the bare form type id the page path takes; the post
			// answers with a redirect whose location is a new form of that type.
			String form = program.location(program.post(OWNER + "/app/" + appIds[0] + "/formtype/" + made[0].split("!")[0]));
			assertEquals(200, program.getPage(form).statusCode());
		}
	}
}
