package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvefen.RunningProgram;

/** M1: the administrator of tenant d translates a form type: uploads German strings, downloads, removes them. */
public class LocaleJobTest {

	private static final String O = "/web/tn/d/user/admin";

	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("locales");
		HttpResponse<String> r = program.post("/web/login", "lAction", "Login", "username", "admin", "password",
				"admin");
		assertEquals(302, r.statusCode());
	}

	@AfterClass
	public static void stop() {
		program.close();
	}


	@Test
	public void translateAFormType() throws Exception {
		HttpResponse<String> r = program.post(O + "/app", "edit", "true", "new", "true");
		assertEquals(r.body(), 200, r.statusCode());
		String app = O + "/app/" + find("action=\"app/([^\"]+)\"", r.body());
		r = program.post(app + "/formtype", "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		String type = app + "/formtype/" + find("<a href=\"formtype/([^\"]+)\">", program.get(app + "/formtype").body());

		r = program.get(type + "/locale?edit=true&backlink=x");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("id=\"no-locales\""));
		assertTrue(r.body(), r.body().contains("<option value=\"de\">"));

		String boundary = "b0undary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"locale\"\r\n\r\nde\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"lang-file\"; filename=\"f_de.properties\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nSubmit=Senden\r\n\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nUpload\r\n"
				+ "--" + boundary + "--\r\n";
		r = program.send("POST", type + "/locale?edit=true&backlink=x", "multipart/form-data; boundary=" + boundary,
				body);
		assertEquals(r.body(), 302, r.statusCode());
		r = program.get(type + "/locale?edit=true&backlink=x");
		assertTrue(r.body(), r.body().contains("<tr id=\"locale-de\">"));
		assertTrue(r.body(), r.body().contains("<a href=\"locale/download?locale=de\">"));
		r = program.get(type + "/locale/download?locale=de");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("Submit=Senden"));

		r = program.post(type + "/locale", "_method", "DELETE", "edit", "true", "locale", "de", "backlink", "x");
		assertEquals(r.body(), 302, r.statusCode());
		r = program.get(type + "/locale?edit=true&backlink=x");
		assertTrue(r.body(), r.body().contains("id=\"no-locales\""));
	}
}
