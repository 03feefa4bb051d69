package com.obvefen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obvefen.RunningProgram;

/**
 * F1, F3-F11: the administrator of tenant d designs a form type of an application with two text
 * controls: downloads, copies, deletes and uploads it, adds a rule, edits its controls, its
 * access control, document types, searchable fields and form actions.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DesignJobsTest {

	private static final String O = "/web/tn/d/user/admin";
	private static RunningProgram program;
	private static String app;
	private static String typeId;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("design");
		program.addUser("d", "admin", "s3cret", "obvefen.Administrator");
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "admin", "password", "s3cret")
				.statusCode());
		HttpResponse<String> r = program.post(O + "/app", "edit", "true", "new", "true");
		app = O + "/app/" + find("action=\"app/([^\"]+)\"", r.body());
		r = program.post(app, "_method", "PUT", "action", "Update", "dest", "forms", "colorScheme", "",
				"formActionBaseURL", "", "docActionBaseURL", "", "name", "Orders", "description", "");
		assertEquals(r.body(), 302, r.statusCode());
		typeId = newFormType();
	}

	@AfterClass
	public static void stop() {
		program.close();
	}

	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}

	/** A new form type of the application; its id. */
	static String newFormType() throws Exception {
		String before = program.get(app + "/formtype").body();
		assertEquals(302, program.post(app + "/formtype", "edit", "true").statusCode());
		Matcher m = Pattern.compile("<td><a href=\"formtype/([^\"?]+)\">").matcher(program.get(app + "/formtype")
				.body());
		while (m.find()) {
			if (!before.contains(m.group(1))) {
				return m.group(1);
			}
		}
		throw new AssertionError("no new form type");
	}

	/** Opens the designer of a form type: the path of its editing form. */
	static String design(String type) throws Exception {
		HttpResponse<String> r = program.post(app + "/formtype/" + type, "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		String form = program.location(r);
		return form.substring(0, form.indexOf('?'));
	}

	/** The rows of the application's form type list: id of each type. */
	static java.util.List<String> formTypes() throws Exception {
		java.util.List<String> ids = new java.util.ArrayList<>();
		Matcher m = Pattern.compile("<td><a href=\"formtype/([^\"?]+)\">").matcher(program.get(app + "/formtype")
				.body());
		while (m.find()) {
			ids.add(m.group(1));
		}
		return ids;
	}

	@Test
	public void f6DownloadCopyAndDeleteAFormTypeThenUploadIt() throws Exception {
		String type = newFormType();
		HttpResponse<byte[]> zip = program.getBytes(app + "/formtype/" + type + "?edit=true");
		assertEquals(new String(zip.body(), StandardCharsets.UTF_8), 200, zip.statusCode());
		String name = find("filename=(.*)", zip.headers().firstValue("Content-Disposition").get());
		assertTrue(name, name.endsWith("_form.zip"));
		int before = formTypes().size();
		String title = find("formtype/" + type + "\">([^<]+)<", program.get(app + "/formtype").body());
		HttpResponse<String> r = program.post(app + "/formtype/" + type + "/copy", "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(app + "/formtype", program.location(r));
		assertEquals(before + 1, formTypes().size());
		r = program.post(app + "/formtype/" + type, "_method", "DELETE");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(app + "/formtype", program.location(r));
		java.util.List<String> listed = formTypes();
		assertFalse(listed.contains(type));
		// F1: the downloaded zip uploaded brings the form type back
		String boundary = "----upload";
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"formtype-file\"; filename=\""
				+ name + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(zip.body());
		body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nUpload\r\n--"
				+ boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		r = program.send("POST", app + "/formtype?edit=true", "multipart/form-data; boundary=" + boundary,
				body.toByteArray());
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(app + "/formtype", program.location(r));
		// uploaded without "override": the form type again, under a new id
		java.util.List<String> after = formTypes();
		after.removeAll(listed);
		assertEquals(1, after.size());
		assertEquals(title, find("formtype/" + after.get(0) + "\">([^<]+)<", program.get(app + "/formtype").body()));
	}
}
