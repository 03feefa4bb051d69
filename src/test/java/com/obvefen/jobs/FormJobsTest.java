package com.obvefen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obvefen.RunningProgram;

/**
 * E1, F1-F3, H1-H2, J1-J2: the administrator of tenant d creates an application and a form type,
 * designs it, fills in and submits a form, then browses and queries the submissions. The tests
 * run in order and carry the state (ids) from one to the next.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormJobsTest {

	private static final String O = "/web/tn/d/user/admin";
	private static RunningProgram program;
	private static String appId;
	private static String typeId;
	private static String formPath;
	private static String inputId;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("forms");
		program.addUser("d", "admin", "s3cret", "obvefen.Administrator");
		HttpResponse<String> r = program.post("/web/login", "lAction", "Login", "username", "admin", "password",
				"s3cret");
		assertEquals(302, r.statusCode());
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

	@Test
	public void e1CreateAnApplication() throws Exception {
		HttpResponse<String> r = program.post(O + "/app", "edit", "true", "new", "true");
		assertEquals(r.body(), 200, r.statusCode());
		appId = find("action=\"app/([^\"]+)\"", r.body());
		r = program.post(O + "/app/" + appId, "_method", "PUT", "action", "Update", "dest", "forms", "colorScheme", "",
				"formActionBaseURL", "", "docActionBaseURL", "", "name", "Orders", "description", "Order forms");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(O + "/app/" + appId + "/formtype", program.location(r));
		r = program.get(O + "/app");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<tr id=\"app-" + appId + "\">"));
		assertTrue(r.body(), r.body().contains(">Orders</a>"));
	}

	@Test
	public void f1CreateAFormTypeInTheApplication() throws Exception {
		String list = O + "/app/" + appId + "/formtype";
		HttpResponse<String> r = program.post(list, "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(list, program.location(r));
		r = program.get(list);
		assertEquals(200, r.statusCode());
		typeId = find("<td><a href=\"formtype/([^\"]+)\">Form \\d+</a></td>", r.body());
	}

	@Test
	public void f2OpenTheFormTypeEditorAddATextControlAndCommit() throws Exception {
		String type = O + "/app/" + appId + "/formtype/" + typeId;
		HttpResponse<String> r = program.post(type, "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		String form = program.location(r);
		assertTrue(form, form.matches("/web/tn/d/u/[-0-9a-f]+/app/" + appId + "/form/" + typeId + "\\?typeId="
				+ typeId + ".*"));
		String formPath = form.substring(0, form.indexOf('?'));
		r = program.get(form);
		assertEquals(r.body(), 200, r.statusCode());
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", r.body());
		r = program.post(formPath + "/control/" + root + "/controls", "typeId", "palette-Text", "where", "in");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().startsWith("x={\"controls\":[{\"parentControlId\":\"" + root + "\""));
		assertTrue(r.body(), r.body().contains("data-kind=\\\"InputControl\\\""));
		r = program.post(formPath, "actionType", "Commit Changes");
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.location(r), program.location(r).endsWith("/app/" + appId + "/formtype"));
	}

	@Test
	public void h1OpenAFormAndFillItIn() throws Exception {
		HttpResponse<String> r = program.post(O + "/app/" + appId + "/formtype/" + typeId);
		System.out.println("H1 " + r.statusCode() + " " + program.location(r) + " " + r.body());
		String form = program.location(r);
		formPath = form.substring(0, form.indexOf('?'));
		r = program.get(form);
		System.out.println("H1b " + r.statusCode() + " " + r.body());
		inputId = find("<input id=\"i-([^\"]+)\"", r.body());
		r = program.post(formPath + "/control/" + inputId, "_method", "PUT", "_valueUpdate", "true", "state",
				"{\"value\":\"Widget\"}");
		System.out.println("H1c " + r.statusCode() + " " + r.body());
	}

	@Test
	public void h2SubmitTheForm() throws Exception {
		HttpResponse<String> r = program.post(formPath, "formAction", "Submit");
		System.out.println("H2 " + r.statusCode() + " " + program.location(r) + " " + r.body());
	}
}
