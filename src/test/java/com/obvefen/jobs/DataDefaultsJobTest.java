/*
 * Starts one program whose _data defaults folder is new for each run, logs in as admin, and then
 * checks two things: uploading and downloading the _data properties, and opening a form with a
 * _data parameter. Both tests share the static program that start creates. Uploads go through a
 * hand-built multipart body. The second test builds its own form type through the designer's HTTP
 * calls before it opens a form.
 */
package com.obvefen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvefen.RunningProgram;

/**
 * The administrator uploads the _data defaults properties and downloads them again (the file
 * is kept in obvefen.data.defaults.dir); a form opened with _data takes only the values it names.
 */
public class DataDefaultsJobTest {

	/**
	 * The nanoTime suffix gives each run a folder that does not exist yet under target, so the
	 * first download cannot find a properties file left by an earlier run.
	 */
	private static final String DIR = "target/data-defaults-" + System.nanoTime();
	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("data", true, "--obvefen.data.defaults.dir=" + DIR);
		// This login runs once before any test, so the requests in both tests are made after the
		// admin has logged in.
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
	}

	@AfterClass
	public static void stop() {
		program.close();
	}

	/**
	 * Builds the multipart body by hand. One file part named props-file carries the content, and
	 * one action field holds Upload. Every line ends in CRLF, and the closing boundary ends with
	 * "--". The body is posted to the download path, and the response is returned as it is, so
	 * callers can read its redirect location.
	 */
	private static HttpResponse<String> upload(String content) throws Exception {
		String b = "----b0undary";
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"props-file\"; filename=\"_data.properties\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + content + "\r\n--" + b + "\r\n"
				+ "Content-Disposition: form-data; name=\"action\"\r\n\r\nUpload\r\n--" + b + "--\r\n";
		return program.send("POST", "/web/_data/download", "multipart/form-data; boundary=" + b, body);
	}

	@Test
	public void uploadedDefaultsAreDownloadedAgain() throws Exception {
		HttpResponse<String> r = program.get("/web/_data");
		assertTrue(r.body(), r.body().contains("enctype=\"multipart/form-data\""));
		r = program.get("/web/_data/download");
		// Before any upload, the download redirects back with an error, which shows that the
		// folder starts empty.
		assertTrue(program.location(r), program.location(r).startsWith("/web/_data?message-error=Properties file not found."));

		r = upload("customer.country=Portugal\n");
		// In the redirect location the message is form-encoded, with + for each space.
		assertEquals("/web/_data?message=Properties+were+successfully+updated.", program.location(r));
		r = program.get("/web/_data/download");
		assertEquals(200, r.statusCode());
		// The download comes back as an attachment whose body is exactly the uploaded text,
		// newline included.
		assertEquals("attachment; filename=_data.properties", r.headers().firstValue("Content-Disposition").get());
		assertEquals("customer.country=Portugal\n", r.body());
		// an empty file changes nothing
		assertTrue(program.location(upload("")).startsWith("/web/_data?message-error=Properties+were+not+updated."));
		assertEquals("customer.country=Portugal\n", program.get("/web/_data/download").body());
		// kept in the configured folder, which lasts across restarts
		assertEquals("customer.country=Portugal\n", new String(java.nio.file.Files.readAllBytes(
				java.nio.file.Paths.get(DIR, "_data.properties")), "UTF-8"));
	}

	@Test
	public void aFormOpenedWithDataLeavesACheckBoxListItDoesNotNameEmpty() throws Exception {
		// a form type with a text "name" and a check box list "extras", committed
		String list = "/web/tn/d/user/admin/app/" + RunningProgram.find("action=\"app/([^\"]+)\"", program.post(
				"/web/tn/d/user/admin/app", "edit", "true", "new", "true").body()) + "/formtype";
		// Adds a form type to the list at this path and returns its id.
		String type = program.newFormType(list);
		// Posting edit=true redirects to the designer. The query is cut off to get the path that
		// control and commit requests go to.
		String designer = program.location(program.post(list + "/" + type, "edit", "true"));
		String design = designer.substring(0, designer.indexOf('?'));
		// The root group control is found by its div id, which is "c-" followed by the control id.
		String root = RunningProgram.find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(designer).body());
		// Each entry is a palette kind and an extId separated by a colon. The Checkbox entry
		// becomes the list "extras", and the Text entry becomes "name".
		for (String c : new String[] { "Checkbox:extras", "Text:name" }) {
			// The reply is JSON, so the quotes inside controlXhtml are escaped. The regex matches
			// the backslash before the quote and captures the id up to the next backslash.
			String id = RunningProgram.find("\"controlXhtml\":\"<div id=\\\\\"c-([^\\\\]+)", program.post(design + "/control/"
					+ root + "/controls", "typeId", "palette-" + c.split(":")[0], "where", "in").body());
			// The PUT is sent as a POST with _method. It sets only the control's extId.
			assertEquals(200, program.post(design + "/control/" + id + "/type", "_method", "PUT", "state", "{\"extId\":\""
					+ c.split(":")[1] + "\"}").statusCode());
		}
		assertEquals(302, program.post(design, "actionType", "Commit Changes").statusCode());
		// opened with _data naming the text only: the check box list has no value, in its state and its document
		String form = program.location(program.post(list + "/" + type, "_data", "(name:Ann)")).replaceAll("\\?.*", "");
		HttpResponse<String> r = program.get(form + "/state");
		// The state must hold Ann as the only value and contain no null anywhere, so the unnamed
		// check box list has no value at all.
		assertTrue(r.body(), r.body().contains("\"values\":[\"Ann\"]") && !r.body().contains("null"));
		assertEquals(200, program.post(form, "formAction", "Submit").statusCode());
		// Lists the submissions of this form type as JSON through the ftid filter. The first item
		// is the one just submitted.
		r = program.get(list.replace("/formtype", "/submissions?q=list&ftid=") + type + "&output.type=json");
		String submission = new org.json.JSONObject(r.body()).getJSONArray("items").getJSONObject(0).getString("url");
		// Submission URLs start with /obvefen, which is removed because the program's paths start
		// at /web.
		r = program.get(submission.substring("/obvefen".length()));
		r = program.get(RunningProgram.find("href=\"/obvefen(/web/[^\"]+/document/[^\"]+)\"", r.body()));
		// The stored document still holds an extras element, empty, after the name.
		assertTrue(r.body(), r.body().endsWith("<form xmlns=\"\"><name>Ann</name><extras></extras></form>"));
	}
}
