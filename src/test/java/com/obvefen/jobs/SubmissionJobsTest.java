/*
 * Exercises the submission features of one program instance end to end over HTTP. The tests run in
 * name order (test01 before test02, despite the source order) because they share what start builds
 * and what earlier tests leave. start signs in and creates an application, a form type with one
 * text control, and one submitted form holding Widget, keeping appId, typeId and formId in static
 * fields. type() and list() build the form type's path and fetch its submission list as JSON, and
 * submitAForm opens, fills and submits a new form. test08 deletes every submission, so test09
 * starts from an empty list.
 */
package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obvefen.RunningProgram;

/**
 * The administrator of tenant d designs a form with a text control, fills in "Widget" and
 * submits it (as in FormJobsTest), then browses, exports and counts the submissions, opens the
 * submission and its document and edits it, asks the insight queries, looks at activity and
 * reports, and deletes submissions. The tests run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubmissionJobsTest {

	private static final String OWNER = "/web/tn/d/user/admin";
	private static RunningProgram program;
	/**
	 * Set in start from the pages' links and redirects; the tests build their URLs from these
	 * three ids.
	 */
	private static String appId;
	private static String typeId;
	private static String formId;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("subs");
		HttpResponse<String> r = program.post("/web/login", "lAction", "Login", "username", "admin", "password",
				"admin");
		assertEquals(302, r.statusCode());
		r = program.post(OWNER + "/app", "edit", "true", "new", "true");
		// The new application's id is read from the form action of the page that the create post
		// returns.
		appId = find("action=\"app/([^\"]+)\"", r.body());
		program.post(OWNER + "/app/" + appId, "_method", "PUT", "action", "Update", "dest", "forms", "colorScheme", "",
				"formActionBaseURL", "", "docActionBaseURL", "", "name", "Orders", "description", "Order forms");
		String list = OWNER + "/app/" + appId + "/formtype";
		program.post(list, "edit", "true");
		// The type list is read after the create post, and the link whose text is Form followed by
		// a number gives the new type's id.
		typeId = find("<td><a href=\"formtype/([^\"]+)\">Form \\d+</a></td>", program.get(list).body());
		// Opening the type for editing redirects to the designer. Its Location carries a query
		// string, which is used for the GET and then cut off below to build the designer's
		// sub-paths.
		String design = program.location(program.post(list + "/" + typeId, "edit", "true"));
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(design).body());
		design = design.substring(0, design.indexOf('?'));
		// Drops a Text control from the palette into the root group control found above; nothing
		// is kept until the commit, which answers 302.
		program.post(design + "/control/" + root + "/controls", "typeId", "palette-Text", "where", "in");
		assertEquals(302, program.post(design, "actionType", "Commit Changes").statusCode());
		String formPath = submitAForm("Widget");
		// The form's id is the last segment of its path, so .../form/abc gives abc. test01 and
		// test05 compare this id with the submissions list.
		formId = formPath.substring(formPath.lastIndexOf('/') + 1);
	}

	/** Opens a new form of the type, fills in its text control (unless null) and submits it. */
	private static String submitAForm(String value) throws Exception {
		// Posting to the form type creates a new form and redirects to it; the query string is cut
		// to get the path that the control and submit posts use.
		String form = program.location(program.post(OWNER + "/app/" + appId + "/formtype/" + typeId));
		String formPath = form.substring(0, form.indexOf('?'));
		// A fresh form's text input has an empty value, and its id after the i- prefix addresses
		// the control.
		String inputId = find("<input id=\"i-([^\"]+)\" data-c=\"[^\"]+\" value=\"\" type=\"text\">",
				program.getPage(form).body());
		// A null value submits the form with the control left empty, as test08 does for its second
		// submission.
		if (value != null) {
			program.post(formPath + "/control/" + inputId, "_method", "PUT", "_valueUpdate", "true", "state",
					"{\"value\":\"" + value + "\"}");
		}
		HttpResponse<String> r = program.post(formPath, "formAction", "Submit");
		assertEquals(r.body(), 200, r.statusCode());
		return formPath;
	}

	@AfterClass
	public static void stop() {
		program.close();
	}


	private static String type() {
		return OWNER + "/app/" + appId + "/formtype/" + typeId;
	}

	private static JSONObject list() throws Exception {
		HttpResponse<String> r = program.get(type() + "/submissions?q=list&output.type=json");
		assertEquals(r.body(), 200, r.statusCode());
		return new JSONObject(r.body());
	}

	/**
	 * The submissions page embeds the filter form of the administration application; the
	 * CSV export reads the filter that form holds.
	 */
	@Test
	public void test02FilterTheSubmissionsAndExportThemAsCsv() throws Exception {
		// Posting to the type's submission path redirects to the submissions page, which holds the
		// filter iframe, the export link and the rows link.
		HttpResponse<String> r = program.post(type() + "/submission");
		assertEquals(r.body(), 302, r.statusCode());
		r = program.get(program.location(r));
		assertEquals(r.body(), 200, r.statusCode());
		// The iframe source is absolute and carries the test server's port, so only the path after
		// the context prefix, without its query, is kept.
		String filter = find("<iframe class=\"submissions-filter\" src=\"http://localhost:\\d+/obvefen(/web/[^\"?]+)", r.body());
		String export = type() + "/" + find("href=\"(submissions2\\?action=export[^\"]+)\"", r.body()).replace("&amp;", "&");
		String rows = type() + "/" + find("data-rows=\"(submissions2\\?[^\"]+)\"", r.body()).replace("&amp;", "&");
		r = program.get(export);
		assertEquals("text/csv", r.headers().firstValue("Content-Type").get());
		String[] lines = r.body().trim().split("\n");
		assertEquals(r.body(), 2, lines.length); // the header and the one submission
		assertTrue(r.body(), lines[1].contains(",SUBMITTED,admin,"));
		// the page's script fills its table from the rows it names
		assertEquals(1, new JSONObject(program.get(rows).body()).getJSONArray("results").length());
		// the filter form offers no Submit, which would end it
		String form = program.getPage(filter).body();
		assertTrue(form, form.contains("data-kind=\"SubmitControl\" class=\"f-c f-SubmitControl\" hidden=\"hidden\">")
				&& !form.contains("<button type=\"button\" class=\"f-submit\" data-submit=\"\">"));
		// Sets a rule that keeps only SAVED submissions. The one submission is SUBMITTED, so the
		// export drops to its header line and the rows to none, which shows that both read the
		// filter's state.
		program.set(filter, "_ozLnFjpHEeaRJJ2O36X4mQ", "{\"rules\":[{\"field\":\"state_s\",\"operator\":\"equal\",\"value\":\"SAVED\"}]}");
		r = program.get(export);
		assertEquals(r.body(), 1, r.body().trim().split("\n").length);
		assertEquals(0, new JSONObject(program.get(rows).body()).getJSONArray("results").length());
	}

	@Test
	public void test01BrowseTheApplicationsSubmissions() throws Exception {
		HttpResponse<String> r = program.get(OWNER + "/app/" + appId + "/submission?ftid=" + typeId);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<strong class=\"formtype\">Form 2</strong>"));
		// the page lists the rows its script reads
		String rows = find("<table id=\"submission-rows\" class=\"submission-rows\" data-src=\"([^\"]+)\"", r.body())
				.replace("&amp;", "&");
		// The data-src is relative to the application, so it is appended to the application's path
		// below.
		assertEquals("submissions?q=list&output.type=json&ftid=" + typeId, rows);
		r = program.get(OWNER + "/app/" + appId + "/" + rows);
		assertEquals(r.body(), 200, r.statusCode());
		JSONObject list = new JSONObject(r.body());
		assertEquals(1, list.getInt("totalCount"));
		assertEquals(formId, list.getJSONArray("items").getJSONObject(0).getString("formId"));
		// another form type's id: no rows
		r = program.get(OWNER + "/app/" + appId + "/submissions?q=list&output.type=json&ftid=nope");
		assertEquals(0, new JSONObject(r.body()).getInt("totalCount"));
	}

	@Test
	public void test03CountTheSubmissionsByDate() throws Exception {
		java.time.LocalDate today = java.time.LocalDate.now();
		// Asking from yesterday to today with daily grouping gives two buckets: yesterday with 0
		// and today with the one submission made in start.
		HttpResponse<String> r = program.get(type() + "/submissions?q=count&g=DAILY&from=" + today.minusDays(1)
				+ "&to=" + today);
		assertEquals(r.body(), 200, r.statusCode());
		org.json.JSONArray days = new JSONObject(r.body()).getJSONArray("items");
		assertEquals(r.body(), 2, days.length());
		assertEquals(0, days.getJSONObject(0).getInt("submissionCount"));
		assertEquals(1, days.getJSONObject(1).getInt("submissionCount"));
		// each count with the start of its day (UTC, as the list's dates)
		assertEquals(today.atStartOfDay(java.time.ZoneId.systemDefault()).withZoneSameInstant(java.time.ZoneOffset.UTC)
				.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME),
				days.getJSONObject(1).getString("submittedDate"));
	}

	@Test
	public void test04ExportTheSubmissionsAsExcelAndQueryThemByType() throws Exception {
		HttpResponse<String> r = program.get(type() + "/submissions?q=list&output.type=xls");
		assertEquals(200, r.statusCode());
		assertEquals("application/vnd.ms-excel", r.headers().firstValue("Content-Type").get());
		// The file name has its parentheses percent-encoded as %28 and %29, around two runs of six
		// digits.
		assertTrue(r.headers().firstValue("Content-Disposition").get().matches(
				"inline; filename=Submissions%28\\d{6}-\\d{6}%29\\.xls"));
		// the sheet of Form 2: one row, submitted by the administrator
		assertTrue(r.body().contains("Form 2 (v1)"));
		assertTrue(r.body().contains("SUBMITTED"));
		assertTrue(r.body().contains("Administrator admin"));
		// the rows of the form type in the insight index, with the links to their documents
		r = program.get(type() + "/submissions2?start=0&rows=10");
		assertEquals(200, r.statusCode());
		JSONObject rows = new JSONObject(r.body());
		assertEquals(1, rows.getInt("count"));
		JSONObject row = rows.getJSONArray("results").getJSONObject(0);
		assertEquals(formId, row.getString("instanceid"));
		assertTrue(row.getJSONObject("submissionDocuments").getJSONObject("Form 2").getString("externalUrl")
				.startsWith(program.url("/web/tn/d/u/976da6a4-715d-4ed0-a0d6-b7990576b65b/app/" + appId
						+ "/formtype/" + typeId + "/document/")));
	}

	@Test
	public void test05OpenTheSubmissionItsDocumentAndEditIt() throws Exception {
		// the link the submissions list gives
		String url = list().getJSONArray("items").getJSONObject(0).getString("url").substring("/obvefen".length());
		assertEquals("/web/tn/d/u/976da6a4-715d-4ed0-a0d6-b7990576b65b/app/" + appId + "/formtype/" + typeId
				+ "/submission/" + formId, url);
		HttpResponse<String> r = program.get(url + "?fullPage=true");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<title>Submission</title>"));
		assertTrue(r.body(), r.body().contains("<td class=\"state\">SUBMITTED</td>"));
		String doc = find("<a href=\"/obvefen(/web/[^\"]+/document/[^\"]+)\" data-doc=\"[^\"]+\">Form 2</a>", r.body());
		// the submitted XML document, with the value filled in
		r = program.get(doc);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/xml; target-namespace=; filename=Form 2.xml"));
		// The back-reference makes the element that holds Widget open and close with the same
		// name, whatever name the control was given.
		assertTrue(r.body(), r.body().matches("<\\?xml version='1.0' encoding='UTF-8'\\?><form xmlns=\"\"><(\\w+)>Widget</\\1></form>"));
		// an unknown document
		r = program.get(doc.substring(0, doc.lastIndexOf('/') + 1) + "nope");
		assertEquals(r.body(), 404, r.statusCode());
		// edit: the form type of the submission, followed with GET, opens a form with its values
		r = program.post(url, "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals("/web/tn/d/u/976da6a4-715d-4ed0-a0d6-b7990576b65b/app/" + appId + "/formtype/" + typeId
				+ "?embed=true&_method=POST&_submission=" + formId, program.location(r));
		r = program.get(program.location(r));
		assertEquals(r.body(), 302, r.statusCode());
		String form = program.location(r);
		assertTrue(form, form.contains("/app/" + appId + "/form/" + formId + "?"));
		r = program.get(form.substring(0, form.indexOf('?')) + "/state");
		// The form's state holds the submitted value, so editing starts from the stored data.
		assertTrue(r.body(), r.body().contains("\"values\":[\"Widget\"]"));
	}

	@Test
	public void test06AskTheSubmissionInsight() throws Exception {
		// The insight type id joins the type, the application and the user name with !. As a query
		// parameter the ! is sent percent-encoded as %21.
		String docType = typeId + "!" + appId + "!admin";
		HttpResponse<String> r = program.get("/web/tn/d/insight?query=countSubmissionsPerDay&period-days=7");
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals("application/json", r.headers().firstValue("Content-Type").get().split(";")[0]);
		JSONObject perDay = new JSONObject(r.body());
		assertEquals(1, perDay.getInt("count"));
		// Seven period days give eight daily results; the last, at index 7, counts the one
		// submission.
		assertEquals(8, perDay.getJSONArray("results").length());
		assertEquals(1, perDay.getJSONArray("results").getJSONObject(7).getInt("count"));
		r = program.get("/web/tn/d/insight?query=countSubmissionsByTypeForDate");
		JSONObject byType = new JSONObject(r.body()).getJSONArray("results").getJSONObject(0);
		assertEquals(docType, byType.getString("name"));
		assertEquals("Form 2", byType.getString("typename"));
		// every query the resource knows answers JSON
		for (String q : new String[] { "countActiveFlowsByType", "countActiveFlowsForTypeByAssignee",
				"getActiveFlowsForType", "countErrorSubmissionsForPeriod", "countErrorSubmissionsPerDay",
				"getErrorSubmissionsByTypeAndDate", "getSubmissionsByTypeAndDate", "processingTimeForFlowsByType",
				"getFinalSubmissionsByTypeAndDate", "processingTimeForTypeByTask",
				"processingTimeDistForTypeByTask" }) {
			r = program.get("/web/tn/d/insight?query=" + q + "&period-days=7&start=0&rows=10&typeid="
					+ docType.replace("!", "%21"));
			assertEquals(q + ": " + r.body(), 200, r.statusCode());
			JSONObject answer = new JSONObject(r.body());
			// Some queries answer under users instead of results, so either key is accepted.
			assertTrue(q + ": " + r.body(), answer.has("results") || answer.has("users"));
		}
		r = program.get("/web/tn/d/insight?query=getSubmissionsByTypeAndDate&start=0&rows=10&typeid="
				+ docType.replace("!", "%21"));
		assertEquals(formId, new JSONObject(r.body()).getJSONArray("results").getJSONObject(0).getString("instanceid"));
	}

	@Test
	public void test07SeeActivityAndReports() throws Exception {
		HttpResponse<String> r = program.get("/web/tn/d/subject/admin/activityQuery");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<title>Activity</title>"));
		// the list shows the activity view read-only; choosing what to show comes back here
		assertTrue(r.body(), r.body().contains("data-src=\"activityView?outputType=json&amp;readonly=true\""));
		r = program.get("/web/tn/d/subject/admin/activityView");
		assertEquals(302, r.statusCode());
		assertTrue(program.location(r), program.location(r).endsWith(
				"&_backUrl=/obvefen/web/tn/d/subject/admin/activityQuery&_cancelUrl=/obvefen/web/tn/d/subject/admin/activityQuery"));
		r = program.get("/web/tn/d/reports");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<title>Reports</title>"));
		// the insight links of the page answer JSON
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("href=\"(insight\\?[^\"]+)\"").matcher(r.body());
		int links = 0;
		for (; m.find(); links++) {
			HttpResponse<String> answer = program.get("/web/tn/d/" + m.group(1).replace("&amp;", "&"));
			assertEquals(m.group(1) + ": " + answer.body(), 200, answer.statusCode());
			assertTrue(answer.body(), new JSONObject(answer.body()).has("results"));
		}
		assertEquals(3, links);
		// the dashboard of the reports application and the activity view show the insight figures
		r = program.get("/web/tn/d/dashboards");
		assertEquals(r.body(), 200, r.statusCode());
		String form = program.openForm(find("<li><a href=\"([^\"]+)\" target=\"dashboard\">Submissions</a></li>", r.body()));
		// The state embeds the figures as a JSON string, so the quotes around typename appear
		// escaped.
		assertTrue(program.get(form + "/state").body().contains("\\\"typename\\\":\\\"Form 2\\\""));
		r = program.post("/web/tn/d/subject/admin/activityView");
		assertEquals(r.body(), 302, r.statusCode());
		// Posting to the activity view redirects to a page whose iframe holds the form; its path
		// is taken the same way as in test02.
		form = find("<iframe src=\"http://localhost:\\d+/obvefen(/web/[^\"?]+)", program.get(program.location(r)).body());
		assertTrue(program.get(form + "/state").body().contains("\\\"typename\\\":\\\"Form 2\\\""));
	}

	@Test
	public void test08DeleteOneSubmissionThenTheRestInBulk() throws Exception {
		// A second submission, without a value, so that one can be deleted alone and the other in
		// bulk.
		submitAForm(null);
		assertEquals(2, list().getInt("totalCount"));
		String one = type() + "/submission/" + formId;
		HttpResponse<String> r = program.post(one, "_method", "DELETE");
		assertEquals(r.body(), 200, r.statusCode());
		// A deleted submission is reported through the error message header of the reply.
		assertEquals("Error. Submission not found.", program.get(one).headers().firstValue(
				"obvefen.app.error.message").get());
		assertEquals(1, list().getInt("totalCount"));
		// A DELETE on the list URL removes every remaining submission of the type.
		r = program.post(type() + "/submissions?q=list", "_method", "DELETE");
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals(0, list().getInt("totalCount"));
	}

	/**
	 * A submission whose form had two files attached, edited: the form's upload control
	 * lists the files, and sent again (twice) the submission still holds them.
	 */
	@Test
	public void test09EditASubmissionWithAttachedFiles() throws Exception {
		// Adds an Upload control to the form type, as start added the Text control, and commits
		// it.
		String design = program.location(program.post(type(), "edit", "true"));
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(design).body());
		design = design.substring(0, design.indexOf('?'));
		program.post(design + "/control/" + root + "/controls", "typeId", "palette-Upload", "where", "in");
		assertEquals(302, program.post(design, "actionType", "Commit Changes").statusCode());
		String form = program.location(program.post(type()));
		String formPath = form.substring(0, form.indexOf('?'));
		String upload = find("<div id=\"c-([^\"]+)\" data-kind=\"UploadControl\"", program.getPage(form).body());
		// The boundary uses nanoTime. The part template takes a file name and a content, so
		// formatting it twice with four arguments gives a.txt holding first file and b.txt holding
		// second file.
		String b = "----obvefen" + System.nanoTime(), part = "--" + b + "\r\nContent-Disposition: form-data; "
				+ "name=\"file\"; filename=\"%s.txt\"\r\nContent-Type: text/plain\r\n\r\n%s file\r\n";
		HttpResponse<String> r = program.send("POST", formPath + "/control/" + upload + "/upload",
				"multipart/form-data; boundary=" + b, String.format(part + part, "a", "first", "b", "second") + "--"
						+ b + "--\r\n");
		assertTrue(r.body(), r.body().contains("data-status=\"4\""));
		assertEquals(200, program.post(formPath, "formAction", "Submit").statusCode());
		// test08 left the list empty, so the first item is the submission just made.
		String url = list().getJSONArray("items").getJSONObject(0).getString("url").substring("/obvefen".length());
		// Editing and sending the submission twice checks that the files survive more than one
		// resubmission.
		for (int i = 0; i < 2; i++) {
			form = program.location(program.get(program.location(program.post(url, "edit", "true"))));
			formPath = form.substring(0, form.indexOf('?'));
			r = program.get(formPath + "/state");
			assertTrue(r.body(), r.body().contains("\"fullname\":\"a.txt\"") && r.body().contains("\"fullname\":\"b.txt\""));
			assertEquals(200, program.post(formPath, "formAction", "Submit").statusCode());
			String page = program.get(url + "?fullPage=true").body();
			// The negative lookahead skips the Form 2 document link and leaves the attachments. A
			// TreeSet sorts their bodies, so the comparison does not depend on the order of the
			// links.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile(
					"<a href=\"/obvefen(/web/[^\"]+)\" data-doc=\"[^\"]+\">(?!Form 2<)").matcher(page);
			java.util.Set<String> files = new java.util.TreeSet<>();
			while (m.find()) {
				files.add(program.get(m.group(1)).body());
			}
			assertEquals(page, "[first file, second file]", files.toString());
		}
	}
}
