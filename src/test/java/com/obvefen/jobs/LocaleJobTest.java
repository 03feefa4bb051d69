/*
 * Drives a running program over HTTP through one admin session to translate a form type: it makes
 * an application and a form type, uploads a German properties file on the locale page, checks it
 * is listed and downloadable, opens a form in German and back in English, then deletes the locale.
 * Each step reads ids and names out of the previous page's HTML with find, so the order of steps
 * matters.
 */
package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvefen.RunningProgram;

/**
 * The administrator of tenant d translates a form type: uploads German strings, downloads
 * them, opens a form in German, removes them.
 */
public class LocaleJobTest {

	/**
	 * Pages of the admin user of tenant d, under which the application and form type are made.
	 */
	private static final String OWNER = "/web/tn/d/user/admin";

	private static RunningProgram program;

	/**
	 * Signs in once; the session kept by program serves every request of the test.
	 */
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
		HttpResponse<String> r = program.post(OWNER + "/app", "edit", "true", "new", "true");
		assertEquals(r.body(), 200, r.statusCode());
		String app = OWNER + "/app/" + find("action=\"app/([^\"]+)\"", r.body());
		// A new form type answers 302; its id and display name are then read from the
		// application's form type list.
		r = program.post(app + "/formtype", "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		r = program.get(app + "/formtype");
		String type = app + "/formtype/" + find("<a href=\"formtype/([^\"]+)\">", r.body());
		String name = find("<a href=\"formtype/[^\"]+\">([^<]+)</a>", r.body());

		r = program.get(type + "/locale?edit=true&backlink=x");
		assertEquals(r.body(), 200, r.statusCode());
		// The locale page of a new form type starts with no locales but offers German.
		assertTrue(r.body(), r.body().contains("id=\"no-locales\""));
		assertTrue(r.body(), r.body().contains("<option value=\"de\">"));

		String boundary = "b0undary";
		// Multipart body written by hand; spaces in the type's name are backslash-escaped because
		// a properties key otherwise ends at its first space.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"locale\"\r\n\r\nde\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"lang-file\"; filename=\"f_de.properties\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nSubmit=Senden\r\n" + name.replace(" ", "\\ ") + "=Bestellung\r\n\r\n"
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
		// a form of the type opened in German shows the translated title and button
		r = program.post(type, "locale", "de");
		assertEquals(r.body(), 302, r.statusCode());
		r = program.getPage(program.location(r));
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<title>Bestellung</title>"));
		assertTrue(r.body(), r.body().contains("data-submit=\"\">Senden</button>"));
		r = program.getPage(program.location(program.post(type, "locale", "en")));
		assertTrue(r.body(), r.body().contains("<title>" + name + "</title>"));

		// The _method field turns this POST into a DELETE of locale de.
		r = program.post(type + "/locale", "_method", "DELETE", "edit", "true", "locale", "de", "backlink", "x");
		assertEquals(r.body(), 302, r.statusCode());
		r = program.get(type + "/locale?edit=true&backlink=x");
		assertTrue(r.body(), r.body().contains("id=\"no-locales\""));
	}
}
