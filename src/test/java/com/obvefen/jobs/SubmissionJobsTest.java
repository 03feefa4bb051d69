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

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubmissionJobsTest {

	private static final String O = "/web/tn/d/user/admin";
	private static RunningProgram program;
	private static String appId;
	private static String typeId;
	private static String formPath;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("subs");
		program.addUser("d", "admin", "s3cret", "obvefen.Administrator");
		HttpResponse<String> r = program.post("/web/login", "lAction", "Login", "username", "admin", "password",
				"s3cret");
		assertEquals(302, r.statusCode());
		r = program.post(O + "/app", "edit", "true", "new", "true");
		appId = find("action=\"app/([^\"]+)\"", r.body());
		r = program.post(O + "/app/" + appId, "_method", "PUT", "action", "Update", "dest", "forms", "colorScheme", "",
				"formActionBaseURL", "", "docActionBaseURL", "", "name", "Orders", "description", "Order forms");
		String list = O + "/app/" + appId + "/formtype";
		program.post(list, "edit", "true");
		typeId = find("<td><a href=\"formtype/([^\"]+)\">Form \\d+</a></td>", program.get(list).body());
		r = program.post(list + "/" + typeId, "edit", "true");
		String form = program.location(r);
		String design = form.substring(0, form.indexOf('?'));
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form).body());
		program.post(design + "/control/" + root + "/controls", "typeId", "palette-Text", "where", "in");
		program.post(design, "actionType", "Commit Changes");
		r = program.post(list + "/" + typeId);
		form = program.location(r);
		formPath = form.substring(0, form.indexOf('?'));
		String inputId = find("<input id=\"i-([^\"]+)\" data-c=\"[^\"]+\" value=\"\" type=\"text\">",
				program.getPage(form).body());
		program.post(formPath + "/control/" + inputId, "_method", "PUT", "_valueUpdate", "true", "state",
				"{\"value\":\"Widget\"}");
		r = program.post(formPath, "formAction", "Submit");
		assertEquals(r.body(), 200, r.statusCode());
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

	static void show(String what, HttpResponse<String> r) {
		System.out.println("=== " + what + " -> " + r.statusCode() + " " + r.headers().map());
		String b = r.body();
		System.out.println(b.length() > 3000 ? b.substring(0, 3000) : b);
	}

	@Test
	public void explore() throws Exception {
		String formId = formPath.substring(formPath.lastIndexOf('/') + 1);
		String ft = O + "/app/" + appId + "/formtype/" + typeId;
		HttpResponse<String> r = program.get(ft + "/submission/" + formId);
		show("sub panel", r);
		String doc = find("data-doc=\"([^\"]+)\"", r.body());
		show("doc", program.get(ft + "/document/" + doc));
		show("json2", program.get(ft + "/submissions2"));
		System.out.println("XLS has Widget: " + program.get(ft + "/submissions?q=list&output.type=xls").body().contains("Widget"));
		show("json1", program.get(ft + "/submissions?q=list&output.type=json"));
		String dt = typeId + "!" + appId + "!admin";
		for (String q : new String[] { "countActiveFlowsByType", "countActiveFlowsForTypeByAssignee",
				"getActiveFlowsForType", "countErrorSubmissionsForPeriod", "countErrorSubmissionsPerDay",
				"getErrorSubmissionsByTypeAndDate", "countSubmissionsPerDay", "countSubmissionsByTypeForDate",
				"getSubmissionsByTypeAndDate", "processingTimeForFlowsByType", "getFinalSubmissionsByTypeAndDate",
				"processingTimeForTypeByTask", "processingTimeDistForTypeByTask" }) {
			show("insight " + q, program.get("/web/tn/d/insight?query=" + q + "&period-days=7&typeid=" + java.net.URLEncoder.encode(dt, "UTF-8")
					+ "&start=0&rows=10"));
		}
		show("insight none", program.get("/web/tn/d/insight?query=countSubmissionsPerDay&period-days=7"));
		show("activityQuery", program.get("/web/tn/d/subject/admin/activityQuery"));
		show("activityView post", program.post("/web/tn/d/subject/admin/activityView"));
		show("subs2 post", program.post(ft + "/submission"));
		show("post edit", program.post(ft + "/submission/" + formId, "edit", "true"));
		show("delete", program.post(ft + "/submission/" + formId, "_method", "DELETE"));
		show("after delete", program.get(ft + "/submission/" + formId));
		show("bulk delete", program.post(ft + "/submissions?q=list", "_method", "DELETE"));
		show("json after", program.get(ft + "/submissions?q=list&output.type=json"));
	}
}
