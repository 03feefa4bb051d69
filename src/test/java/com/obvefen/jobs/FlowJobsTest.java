/*
 * Drives the running web program over HTTP to exercise flows end to end: designing a flow type
 * with form steps, committing or cancelling the designer's copy, running flows step by step, and
 * handling the saved-task list. The class-level setup logs in as admin and creates one
 * application, and every test builds its own flow types inside it through the shared program and
 * app fields. Helpers chain together: newFlowType yields a flow type path, edit turns it into a
 * designer copy path, designedFlowType adds two form steps and commits, startFlow starts a run,
 * and currentActivity follows the run's redirect to its current step. Tests run in name order,
 * which test01's exact task count relies on.
 */
package com.obvefen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.galranex.forms.ui.util.Base32Util;
import com.obvefen.RunningProgram;

/**
 * The administrator of the default tenant creates a flow in a new application,
 * designs it (two form steps), runs it, and works with the task list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowJobsTest {

	/**
	 * The administrator's task list; tests add submissionState=SAVED and sometimes
	 * output.type=json to read the saved tasks.
	 */
	private static final String TASKS = "/web/tn/d/subject/admin/tasks";

	/**
	 * One program for the whole class, opened in start and closed in stop; every helper and test
	 * sends its requests through it.
	 */
	private static RunningProgram program;
	/** {o}/app/{a} of the application made at the start. */
	private static String app;

	@BeforeClass
	public static void start() throws Exception {
		// Login must come first, since later requests depend on the session it sets up; a 302 is
		// the expected answer to a successful login post.
		program = new RunningProgram("flows");
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin")
				.statusCode());
		// Posting edit=true to the application list creates an application, and the page answered
		// holds a form whose action names it.
		HttpResponse<String> r = program.post("/web/tn/d/user/admin/app", "edit", "true");
		// The first action="app/..." in the body supplies the new application's id, which is
		// appended to the list path to give app.
		Matcher m = Pattern.compile("action=\"app/([^\"]+)\"").matcher(r.body());
		assertTrue(r.body(), m.find());
		app = "/web/tn/d/user/admin/app/" + m.group(1);
	}

	@AfterClass
	public static void stop() {
		// Shuts down the program started in start once every test has run.
		program.close();
	}

	/** "New flow" on the flow list; returns the flow type's path. */
	private static String newFlowType() throws Exception {
		HttpResponse<String> r = program.post(app + "/flowtype", "edit", "true");
		assertEquals(302, r.statusCode());
		// A fresh flow type answers with a location of app/flowtype/{id}?edit=true&_method=post;
		// the check rejects any other shape.
		String l = program.location(r);
		assertTrue(l, l.startsWith(app + "/flowtype/") && l.endsWith("?edit=true&_method=post"));
		// Everything before the first '?' is kept, so the query that would reopen the designer is
		// dropped.
		return l.substring(0, l.indexOf('?'));
	}

	/** The designer's copy of the flow type (FlowTypeResource POST edit=true): the flow's path. */
	private static String edit(String flowType) throws Exception {
		// Posting edit=true to the flow type creates the designer's editing copy, which lives
		// under a /u/ path rather than the flow type's own path.
		HttpResponse<String> r = program.post(flowType, "edit", "true");
		assertEquals(302, r.statusCode());
		String l = program.location(r);
		// The location must be .../flow/{id}?typeId=...&edit=true; the flow path before '?' is
		// what the other helpers post add, commit and cancel actions to.
		assertTrue(l, l.matches("/web/tn/d/u/[^/]+/app/[^/]+/flow/[^/?]+\\?typeId=[^&]+&edit=true"));
		return l.substring(0, l.indexOf('?'));
	}

	/** A flow type with two form steps, committed. */
	private static String designedFlowType() throws Exception {
		String flowType = newFlowType();
		String flow = edit(flowType);
		// Each post of action=add with kind=form appends one form step to the copy, so two passes
		// give the two-step flow the tests count on.
		for (int i = 0; i < 2; i++) {
			HttpResponse<String> r = program.post(flow + "?edit=true", "action", "add", "kind", "form");
			assertEquals(302, r.statusCode());
		}
		HttpResponse<String> r = program.post(flow + "?edit=true", "actionType", "Commit Changes");
		assertEquals(302, r.statusCode());
		// Only the application's last segment plus /flowtype is compared, so the commit is checked
		// to land on this application's flow list without fixing the rest of the path.
		assertTrue(program.location(r), program.location(r).endsWith(app.substring(app.lastIndexOf('/')) + "/flowtype"));
		return flowType;
	}

	/**
	 * Counts literal occurrences: Pattern.quote stops regex characters in part from acting as
	 * syntax, and the -1 limit keeps trailing empty pieces. For example, "aXbX" split on "X" gives
	 * ["a","b",""], so 3 - 1 = 2; without -1 the trailing "" would be dropped and the count would
	 * come out as 1.
	 */
	private static int count(String s, String part) {
		return s.split(Pattern.quote(part), -1).length - 1;
	}

	/** Starts a flow of the type; returns the flow's path. */
	private static String startFlow(String flowType) throws Exception {
		// A post with no parameters to the flow type starts a new run of it.
		HttpResponse<String> r = program.post(flowType);
		assertEquals(302, r.statusCode());
		String l = program.location(r);
		// The started flow's typeId must equal the flow type's last path segment, quoted so that
		// characters in the id are matched literally.
		assertTrue(l, l.matches("/web/tn/d/u/[^/]+/app/[^/]+/flow/[^/?]+\\?typeId=" + Pattern.quote(
				flowType.substring(flowType.lastIndexOf('/') + 1))));
		return l.substring(0, l.indexOf('?'));
	}

	/** The current activity's form: a redirect to .../current naming the activity. */
	private static String currentActivity(HttpResponse<String> r, String flow) {
		// The response body is the assertion message, so an error page shows up in a failed run.
		assertEquals(r.body(), 302, r.statusCode());
		String l = program.location(r);
		assertTrue(l, l.startsWith(flow + "/current?"));
		// The current step page must also load, not just be redirected to.
		assertEquals(200, statusOf(l));
		// Returns the _cur_activity_id value; if the location had no such parameter, replaceAll
		// would match nothing and the whole location would come back unchanged.
		return l.replaceAll(".*_cur_activity_id=([^&]+).*", "$1");
	}

	/**
	 * Wraps checked exceptions in IllegalStateException so currentActivity can use it without
	 * declaring throws.
	 */
	private static int statusOf(String path) {
		try {
			return program.get(path).statusCode();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void test06NewFlowOpensTheDesignerAndIsListed() throws Exception {
		String flowType = newFlowType();
		// a browser follows the redirect with GET: the designer on an editing copy
		HttpResponse<String> r = program.get(flowType + "?edit=true&_method=post");
		assertEquals(r.body(), 302, r.statusCode());
		String l = program.location(r);
		assertTrue(l, l.matches("/web/tn/d/u/[^/]+/app/[^/]+/flow/[^/?]+\\?typeId=[^&]+&edit=true"));
		r = program.get(l);
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<title>Flow designer</title>"));
		r = program.get(app + "/flowtype");
		assertEquals(200, r.statusCode());
		// The flow list shows the new type as a form whose action ends in its id.
		assertTrue(r.body(), r.body().contains("action=\"flowtype/" + flowType.substring(flowType.lastIndexOf('/') + 1)
				+ "\""));
		// the application's page (its forms) leads to its flows
		assertTrue(program.get(app + "/formtype").body().contains("<a href=\"flowtype\">Flows</a>"));
	}

	@Test
	public void test04TheDesignerAddsTwoFormStepsAndCommits() throws Exception {
		String flowType = designedFlowType();
		// editing again shows the committed steps
		String flow = edit(flowType);
		HttpResponse<String> r = program.get(flow + "?edit=true");
		assertEquals(200, r.statusCode());
		// Each committed form step appears as one Form cell and one Edit the form button, so both
		// counts must be 2.
		assertEquals(r.body(), 2, count(r.body(), "<td>Form</td>"));
		assertEquals(r.body(), 2, count(r.body(), "<button type=\"submit\">Edit the form</button>"));
		// Actions in the page carry a /obvefen prefix, which is cut off by the capture group
		// because the program's paths start at /web.
		Matcher m = Pattern.compile("action=\"/obvefen(/web/[^\"]+/activity/[^\"?]+)\\?action=edit\"").matcher(r.body());
		assertTrue(m.find());
		// a step's form opens in the form designer and its commit goes back to the flow designer
		r = program.post(m.group(1) + "?action=edit");
		assertEquals(302, r.statusCode());
		String form = program.location(r);
		// The step's form designer is opened under the flow copy's path with edit=true.
		assertTrue(form, form.startsWith(flow + "/form/") && form.contains("edit=true"));
		assertEquals(200, program.get(form).statusCode());
		r = program.post(form, "actionType", "Commit Changes");
		assertEquals(302, r.statusCode());
		// Committing the form returns to the flow designer (flow?typeId=...) instead of the
		// application's lists, and the flow copy is then committed on its own.
		assertTrue(program.location(r), program.location(r).startsWith(flow + "?typeId="));
		r = program.post(flow + "?edit=true", "actionType", "Commit Changes");
		assertEquals(302, r.statusCode());
	}

	/** The designer's steps: their paths (.../activity/{ac}) in the designer's order. */
	private static java.util.List<String> steps(String flow) throws Exception {
		// Without DOTALL, the row number cell and the step's edit action must lie on one line for
		// a row to match; the .*? keeps each match inside its own row. Matches come back in page
		// order, which test10 compares.
		Matcher m = Pattern.compile("<tr>\\s*<td>\\d+</td>.*?action=\"/obvefen(/web/[^\"]+/activity/[^\"?]+)\\?action=edit\"")
				.matcher(program.get(flow + "?edit=true").body());
		java.util.List<String> steps = new java.util.ArrayList<>();
		while (m.find()) {
			steps.add(m.group(1));
		}
		return steps;
	}

	/** The designer page moves a step, sets its properties and leads to its set-ups. */
	@Test
	public void test10TheDesignerMovesAStepAndNamesIt() throws Exception {
		String flow = edit(designedFlowType());
		java.util.List<String> steps = steps(flow);
		String body = program.get(flow + "?edit=true").body();
		// One check covers the move control, the step properties box, and each step's
		// approve/reject, access control and key-fields wizard links.
		assertTrue(body, body.contains("<input type=\"hidden\" name=\"action\" value=\"move\">")
				&& body.contains("class=\"step-props\"") && body.contains(steps.get(1) + "/approvereject\">")
				&& body.contains("/acl\">Access control</a>") && body.contains("/wizards/keyfields?edit=true\">"));
		// the second step before the first (the first row's Up): the page's script sends it
		String second = steps.get(1).substring(steps.get(1).lastIndexOf('/') + 1);
		// The post goes to the first step with sourceId naming the second and before=true, which
		// is what the first row's Up button sends; the designer order must then read second,
		// first.
		HttpResponse<String> r = program.post(steps.get(0), "action", "move", "sourceId", second, "before", "true");
		assertEquals(200, r.statusCode());
		assertEquals(java.util.Arrays.asList(steps.get(1), steps.get(0)), steps(flow));
		// steps still holds the old order, so steps.get(1) is the step that is now row 1; naming
		// it Check is then expected in the first row.
		r = program.post(steps.get(1), "_method", "PUT", "edit", "true", "state", "{\"name\":\"Check\"}");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(program.get(flow + "?edit=true").body().contains("<tr><td>1</td><td>Check</td>"));
	}

	/** The designer's flow properties form and the state its script sends: the filled fields, a box only when ticked. */
	private static JSONObject flowProps(String form, String... ticked) throws Exception {
		JSONObject state = new JSONObject();
		// Takes input fields with non-empty values. A checkbox counts only if it is rendered
		// checked or its name is in ticked, as a browser would send it.
		Matcher m = Pattern.compile("<input type=\"(\\w+)\" name=\"([^\"]+)\" value=\"([^\"]*)\"( checked)?>").matcher(form);
		while (m.find()) {
			if (!m.group(3).isEmpty() && (!"checkbox".equals(m.group(1)) || m.group(4) != null
					|| java.util.Arrays.asList(ticked).contains(m.group(2)))) {
				state.put(m.group(2), m.group(3));
			}
		}
		// Select elements must sit on one line, since the pattern is used without DOTALL.
		m = Pattern.compile("<select name=\"([^\"]+)\">(.*?)</select>").matcher(form);
		while (m.find()) {
			String v = null; // the selected option, else the first
			Matcher o = Pattern.compile("<option(?: value=\"([^\"]+)\")?( selected)?>([^<]*)</option>").matcher(m.group(2));
			while (o.find()) {
				// The first option is taken as a default and any later selected option overrides
				// it. The option's value attribute is used when present, otherwise its text, so
				// with options A and B selected the result is B.
				if (v == null || o.group(2) != null) {
					v = o.group(1) != null ? o.group(1) : o.group(3);
				}
			}
			state.put(m.group(1), v);
		}
		return state;
	}

	/** The designer's "Properties of the flow" sent with one property changed (and boxes ticked); returns the form as it was. */
	private static String putFlowProps(String flow, String name, String value, String... ticked) throws Exception {
		// Reads the flow-props form from the copy as it is before the change, which is also what
		// the method returns for comparison.
		String form = RunningProgram.find("(<form method=\"post\" action=\"[^\"]+\" class=\"flow-props\">.*?</form>)",
				program.get(flow + "?edit=true").body());
		// The PUT is tunnelled as a POST with _method, sent to the form's action minus its
		// /obvefen prefix, and the whole state goes as one JSON string with the one property
		// overridden.
		HttpResponse<String> r = program.post(RunningProgram.find("action=\"/obvefen([^\"]+)\"", form), "_method", "PUT",
				"edit", "true", "state", flowProps(form, ticked).put(name, value).toString());
		assertEquals(r.body(), 200, r.statusCode());
		return form;
	}

	/** The designer page renames the flow and makes its first step's Save a task; its other properties stay. */
	@Test
	public void test02TheDesignerSetsTheFlowsProperties() throws Exception {
		String flowType = designedFlowType();
		String flow = edit(flowType);
		String form = putFlowProps(flow, "name", "Orders approval", "createTaskForFirstStep");
		assertEquals(302, program.post(flow + "?edit=true", "actionType", "Commit Changes").statusCode());
		assertTrue(program.get(app + "/flowtype").body().contains("<button type=\"submit\">Orders approval</button>"));
		String again = edit(flowType);
		// The saved properties must equal the earlier form except for the new copy's path, the new
		// name and the now-checked createTaskForFirstStep box. Any other change made by the PUT
		// would break the equality.
		assertEquals(form.replace(flow, again).replaceAll("name=\"name\" value=\"[^\"]+\"", "name=\"name\" value=\"Orders approval\"")
				.replace("name=\"createTaskForFirstStep\" value=\"yes\"", "name=\"createTaskForFirstStep\" value=\"yes\" checked"),
				RunningProgram.find("(<form method=\"post\" action=\"[^\"]+\" class=\"flow-props\">.*?</form>)",
						program.get(again + "?edit=true").body()));
		// a new flow's Save at its first step: a task, no Access Denied
		String started = startFlow(flowType);
		currentActivity(program.get(started), started);
		HttpResponse<String> r = program.post(started, "nextActivityTypeId", "save");
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.location(r), program.location(r).startsWith("/web/tn/d/subject/admin/thanksMessage?"));
		// The tempered (?:(?!</tr>).)* keeps the match inside one task row, so the task id is
		// taken from the row that links this flow's formId.
		String task = RunningProgram.find("<tr class=\"task\" id=\"task-([^\"]+)\">(?:(?!</tr>).)*\\?formId="
				+ started.substring(started.lastIndexOf('/') + 1), program.get(TASKS + "?submissionState=SAVED").body());
		// Aborting the task keeps it out of the saved list for the tests after this one.
		assertEquals(200, program.send("DELETE", "/web/tn/d/subject/admin/task/" + task, "text/plain", "").statusCode());
	}

	/** The designer's Cancel Changes drops a step and a property changed since the last commit; a commit follows. */
	@Test
	public void test03CancelChangesDropsTheDesignersCopy() throws Exception {
		String flowType = designedFlowType();
		String flow = edit(flowType);
		// A summary step and a new name are both pending when Cancel Changes is posted.
		assertEquals(302, program.post(flow + "?edit=true", "action", "add", "kind", "summary").statusCode());
		putFlowProps(flow, "name", "By mistake");
		HttpResponse<String> r = program.post(flow + "?edit=true", "actionType", "Cancel Changes");
		assertEquals(302, r.statusCode());
		assertTrue(program.location(r), program.location(r).endsWith(app.substring(app.lastIndexOf('/')) + "/flowtype"));
		flow = edit(flowType);
		String body = program.get(flow + "?edit=true").body();
		// A fresh copy shows only the two committed form steps, with no summary and no changed
		// name.
		assertTrue(body, count(body, "<td>Form</td>") == 2 && !body.contains("<td>Summary</td>") && !body.contains("By mistake"));
		assertEquals(302, program.post(flow + "?edit=true", "action", "add", "kind", "form").statusCode());
		assertEquals(302, program.post(flow + "?edit=true", "actionType", "Commit Changes").statusCode());
		// Adding a form and committing after a cancel still works, giving three steps.
		assertEquals(3, steps(edit(flowType)).size());
	}

	/** A step's form bound to a schema's element, edited again, sets its dropdown's labels; a flow offers them. */
	@Test
	public void test09AStepFormBoundToASchemaIsEditedAgain() throws Exception {
		String b = "----xsd", xsd = DesignWizardsJobsTest.ORDER_XSD;
		// The multipart body is built by hand: each part opens with --boundary, and the final
		// boundary ends in -- to close the body. It uploads the schema file under the name Orders.
		HttpResponse<String> r = program.send("POST", app + "/schema?edit=true", "multipart/form-data; boundary=" + b, "--" + b
				+ "\r\nContent-Disposition: form-data; name=\"schema-file\"; filename=\"order.xsd\"\r\n\r\n" + xsd + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"schema-name\"\r\n\r\nOrders\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nUpload\r\n--" + b + "--\r\n");
		assertEquals(r.body(), 302, r.statusCode());
		String sw = RunningProgram.find("<a href=\"schema/([^\"]+)\\?edit=true\">Orders</a>", program.get(app + "/schema").body());
		String file = RunningProgram.find("<tr><td>/order.xsd</td><td><code>([^<]+)</code></td></tr>", program.get(app + "/schema/"
				+ sw + "?edit=true").body());
		String flowType = newFlowType();
		String flow = edit(flowType);
		assertEquals(302, program.post(flow + "?edit=true", "action", "add", "kind", "form").statusCode());
		// The one step's edit action redirects to its form designer.
		String form = program.location(program.post(steps(flow).get(0) + "?action=edit"));
		String path = form.substring(0, form.indexOf('?'));
		// The element name is passed through Base32Util.encode to form the path segment; the
		// response lists the document type and node type ids used for binding.
		r = program.post(path + "/schema/" + sw + "/" + file + "/element/" + Base32Util.encode("order"), "edit", "true");
		String dt = RunningProgram.find("<p class=\"doctype\" data-id=\"([^\"]+)\">order</p>", r.body());
		String nt = RunningProgram.find("<li data-id=\"([^\"]+)\"><a href=\"[^\"]+\">order</a></li>", r.body());
		String root = RunningProgram.find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form).body());
		// where=in asks for the bound controls to be added inside the form's root group control.
		r = program.post(path + "/control/" + root + "/controls", "documentTypeId", dt, "nodeTypeId", nt, "where", "in");
		// The controls come back escaped inside a JSON string, so each quote appears as
		// backslash-quote; the pattern matches that pair to find the size label's input id.
		String size = RunningProgram.find("for=\\\\\"i-([^\\\\]+)\\\\\" data-label=\\\\\"[^\\\\]+\\\\\">size<", r.body());
		assertEquals(302, program.post(form, "actionType", "Commit Changes").statusCode());
		assertEquals(302, program.post(flow + "?edit=true", "actionType", "Commit Changes").statusCode());
		// the flow and the step's form edited again
		flow = edit(flowType);
		form = program.location(program.post(steps(flow).get(0) + "?action=edit"));
		// Labels are sent one per line, Little then Big, on the size control's type in the
		// reopened copy.
		r = program.post(form.substring(0, form.indexOf('?')) + "/control/" + size + "/type", "_method", "PUT", "state",
				"{\"allowedValues\":\"Little\\nBig\"}");
		assertEquals(r.body(), 200, r.statusCode());
		r = program.post(form, "actionType", "Commit Changes");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(302, program.post(flow + "?edit=true", "actionType", "Commit Changes").statusCode());
		flow = startFlow(flowType);
		r = program.getPage(program.location(program.get(flow)));
		// A run of the reopened, recommitted flow must show Big as the label of the option whose
		// value is large.
		assertTrue(r.body(), r.body().contains("<option value=\"large\">Big</option>"));
	}

	/** A commit in the designer keeps the steps of the tasks open: a saved one opens again. */
	@Test
	public void test05ACommitKeepsTheOpenTasks() throws Exception {
		String flowType = designedFlowType();
		String flow = startFlow(flowType);
		currentActivity(program.get(flow), flow);
		// The run is moved to its second step before saving, so the reopened task can be checked
		// to resume there.
		String second = currentActivity(program.post(flow, "nextActivityTypeId", "next"), flow);
		assertEquals(302, program.post(flow, "nextActivityTypeId", "save").statusCode());
		String flowId = flow.substring(flow.lastIndexOf('/') + 1);
		Matcher m = Pattern.compile("<tr class=\"task\" id=\"task-([^\"]+)\">(?:(?!</tr>).)*\\?formId=" + flowId)
				.matcher(program.get(TASKS + "?submissionState=SAVED").body());
		assertTrue(m.find());
		String designed = edit(flowType);
		assertEquals(302, program.post(designed + "?edit=true", "actionType", "Commit Changes").statusCode());
		// The task is reopened after the designer has committed again, by posting to the flow type
		// with embed=true and _submission set to the task id.
		HttpResponse<String> r = program.post(flowType + "?embed=true&_submission=" + m.group(1));
		assertEquals(r.body(), 302, r.statusCode());
		// The resumed flow must sit on the same second step it was saved at.
		assertEquals(second, currentActivity(program.get(flow), flow));
	}

	@Test
	public void test08AFlowRunsFromTheFirstStepToTheSecondAndIsSubmitted() throws Exception {
		String flow = startFlow(designedFlowType());
		String first = currentActivity(program.get(flow), flow);
		// the step page's buttons move the flow (nextActivityTypeId), not a submission of its form
		String page = program.getPage(program.location(program.get(flow))).body();
		// The step page must mark itself as a flow step with save and next buttons and have no
		// formAction field, so its buttons move the flow instead of submitting the form.
		assertTrue(page, page.contains("data-flow=\"true\"") && page.contains("data-step=\"save\"")
				&& page.contains("data-step=\"next\"") && !page.contains("name=\"formAction\""));
		String second = currentActivity(program.post(flow, "nextActivityTypeId", "next"), flow);
		assertNotEquals(first, second);
		assertTrue(program.getPage(program.location(program.get(flow))).body().contains("data-step=\"previous\""));
		// Next on the last of the two steps submits the flow and answers 200 with a confirmation
		// page instead of redirecting.
		HttpResponse<String> r = program.post(flow, "nextActivityTypeId", "next");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<h1>Form submitted</h1>"));
		// its row in the submissions list links the flow's submission, which links its document
		JSONArray rows = new JSONObject(program.get(app + "/submissions?q=list&output.type=json").body()).getJSONArray("items");
		String url = null;
		for (int i = 0; i < rows.length(); i++) {
			// The submissions row for this run is the one whose formId is the flow's last path
			// segment; its url has the /obvefen prefix stripped.
			if (flow.endsWith("/" + rows.getJSONObject(i).getString("formId"))) {
				url = rows.getJSONObject(i).getString("url").substring("/obvefen".length());
			}
		}
		r = program.get(url + "?fullPage=true");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<td class=\"state\">SUBMITTED</td>") && !r.body().contains("Edit this submission"));
		r = program.get(RunningProgram.find("<a href=\"/obvefen(/web/[^\"]+/flowtype/[^\"]+/document/[^\"]+)\"", r.body()));
		// The submission page links the flow type's document, which comes back as XML.
		assertTrue(r.body(), r.body().startsWith("<?xml") && r.body().contains("<form xmlns=\"\" name=\"Flow "));
	}

	/** A flow whose progress is "percent done" shows it on its form steps. */
	@Test
	public void test07APercentFlowShowsThePercentOnItsSteps() throws Exception {
		String flowType = designedFlowType();
		String flow = edit(flowType);
		putFlowProps(flow, "e-navigation", "PERCENT");
		assertEquals(302, program.post(flow + "?edit=true", "actionType", "Commit Changes").statusCode());
		flow = startFlow(flowType);
		// With two steps the first shows 0% done, and after one step of two is done the second
		// shows 1/2 = 50%.
		assertTrue(program.getPage(program.location(program.get(flow))).body().contains("<p class=\"f-step\">0% done</p>"));
		currentActivity(program.post(flow, "nextActivityTypeId", "next"), flow);
		assertTrue(program.getPage(program.location(program.get(flow))).body().contains("<p class=\"f-step\">50% done</p>"));
	}

	/** A flow saved at its second step is a task of the administrator; aborting it ends it. */
	@Test
	public void test01ASavedFlowIsInTheTaskListAndCanBeAborted() throws Exception {
		String flow = startFlow(designedFlowType());
		currentActivity(program.get(flow), flow);
		currentActivity(program.post(flow, "nextActivityTypeId", "next"), flow);
		// Saving at the second step ends in the thanks page, which makes it a saved task.
		HttpResponse<String> r = program.post(flow, "nextActivityTypeId", "save");
		assertEquals(302, r.statusCode());
		assertTrue(program.location(r), program.location(r).startsWith("/web/tn/d/subject/admin/thanksMessage?"));

		r = program.get(TASKS + "?submissionState=SAVED&output.type=json");
		assertEquals(200, r.statusCode());
		// The JSON answer carries an x= prefix that is cut off before parsing. Exactly one saved
		// task is expected because this test runs first under the name order, before test05 leaves
		// one behind.
		JSONArray tasks = new JSONObject(r.body().substring("x=".length())).getJSONArray("tasks");
		assertEquals(r.body(), 1, tasks.length());
		// Tasks are grouped, and this run's submission is the first entry in the first group's
		// subs.
		JSONObject task = tasks.getJSONObject(0).getJSONArray("subs").getJSONObject(0);
		assertEquals("SAVED", task.getString("state"));
		String id = task.getString("id");
		r = program.get(TASKS + "?submissionState=SAVED");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<tr class=\"task\" id=\"task-" + id + "\">"));

		// the task's history, then abort it
		String flowId = flow.substring(flow.lastIndexOf('/') + 1);
		r = program.get("/web/tn/d/subject/admin/task/" + id + "?formId=" + flowId);
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<h1>Task history</h1>") && r.body().contains("<td>SAVED</td>"));
		r = program.send("DELETE", "/web/tn/d/subject/admin/task/" + id, "text/plain", "");
		assertEquals(200, r.statusCode());
		// The abort answer is compared as exact text, including its x= prefix and encoded message.
		assertEquals("x={\"status\":\"&message=Task+successfully+aborted\"}", r.body());
		r = program.get(TASKS + "?submissionState=SAVED&output.type=json");
		// After the abort, the saved list must be empty again.
		assertEquals(0, new JSONObject(r.body().substring("x=".length())).getJSONArray("tasks").length());
	}
}
