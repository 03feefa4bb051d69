package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.obvefen.RunningProgram;

import jakarta.mail.internet.MimeMessage;

/**
 * The administrator of the default tenant designs flows of a few steps, runs
 * them, saves them as tasks and acts on the tasks (bob, a user who cannot sign in here, holds a
 * step for the escalation).
 */
public class FlowTasksJobsTest {

	private static final String TASKS = "/web/tn/d/subject/admin/tasks";
	private static final String TASK = "/web/tn/d/subject/admin/task/";
	private static final String ADMIN_UUID = "976da6a4-715d-4ed0-a0d6-b7990576b65b";

	private static RunningProgram program;
	private static GreenMail mail;
	/** {o}/app/{a} of the application made at the start. */
	private static String app;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		mail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// the scheduler looks for due escalations every second (not every 30)
		program = new RunningProgram("flowtasks", true, "--spring.mail.port=" + port,
				"--org.quartz.scheduler.idleWaitTime=1000");
		program.addUser("d", "bob", "b0b", "obvefen.Designer");
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin")
				.statusCode());
		HttpResponse<String> r = program.post("/web/tn/d/user/admin/app", "edit", "true");
		app = "/web/tn/d/user/admin/app/" + find("action=\"app/([^\"]+)\"", r.body());
	}

	@AfterClass
	public static void stop() {
		program.close();
		mail.stop();
	}


	/**
	 * A committed flow type, one step per state: "summary" a summary step, else a form step, "text"
	 * with a text control (item), "number" with a number control (qty), or its design state (ActivityTypeResource PUT) as JSON, null for none.
	 * Returns the flow type's path.
	 */
	private static String flowType(String... states) throws Exception {
		return designed(null, null, states);
	}

	/**
	 * The same, with escalations (EscalationTypeResource XML) and the approve/reject set-up
	 * (ApproveRejectSetupWizard XML) of the last step, null for none.
	 */
	private static String designed(String escalations, String approval, String... states) throws Exception {
		HttpResponse<String> r = program.post(app + "/flowtype", "edit", "true");
		assertEquals(302, r.statusCode());
		String flowType = program.location(r).substring(0, program.location(r).indexOf('?'));
		r = program.post(flowType, "edit", "true");
		String flow = program.location(r).substring(0, program.location(r).indexOf('?'));
		for (int i = 0; i < states.length; i++) {
			assertEquals(302, program.post(flow + "?edit=true", "action", "add", "kind",
					"summary".equals(states[i]) ? "summary" : "form").statusCode());
		}
		List<String> steps = steps(flow);
		for (int i = 0; i < states.length; i++) {
			if ("text".equals(states[i]) || "number".equals(states[i])) {
				controlStep(steps.get(i), states[i]);
			} else if (states[i] != null && !"summary".equals(states[i])) {
				r = program.post(steps.get(i), "_method", "PUT", "edit", "true", "state", states[i]);
				assertEquals(r.body(), 200, r.statusCode());
			}
		}
		if (approval != null) {
			String section = approvalSection(steps.get(steps.size() - 1));
			r = upload(steps.get(steps.size() - 1) + "/approvereject", "approval.xml", approval.replace("{section}",
					section));
			assertEquals(r.body(), 200, r.statusCode());
		}
		if (escalations != null) {
			r = upload(steps.get(steps.size() - 1) + "/escalation", "escalations.xml", escalations);
			assertEquals(r.body(), 200, r.statusCode());
		}
		r = program.post(flow + "?edit=true", "actionType", "Commit Changes");
		assertEquals(302, r.statusCode());
		return flowType;
	}

	/** The step's form gets a text control named "item", or a number control named "qty". */
	private static void controlStep(String step, String kind) throws Exception {
		HttpResponse<String> r = program.post(step + "?action=edit");
		String form = program.location(r);
		String formPath = form.substring(0, form.indexOf('?'));
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form).body());
		r = program.post(formPath + "/control/" + root + "/controls", "typeId", "text".equals(kind) ? "palette-Text"
				: "palette-Number", "where", "in");
		assertEquals(r.body(), 200, r.statusCode());
		String control = find("\"controlXhtml\":\"<div id=\\\\\"c-([^\\\\]+)\\\\\"", r.body());
		r = program.post(formPath + "/control/" + control + "/type", "_method", "PUT", "state", "text".equals(kind)
				? "{\"extId\":\"item\",\"label\":\"Item\"}" : "{\"extId\":\"qty\",\"label\":\"Quantity\"}");
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals(302, program.post(form, "actionType", "Commit Changes").statusCode());
	}

	/**
	 * The step's form gets a section holding a text area, where a quick approval writes its
	 * comment (FlowService.runApprovalFormActivity): the section's type id, as the step offers it.
	 */
	private static String approvalSection(String step) throws Exception {
		HttpResponse<String> r = program.post(step + "?action=edit");
		String form = program.location(r);
		String formPath = form.substring(0, form.indexOf('?'));
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form).body());
		r = program.post(formPath + "/control/" + root + "/controls", "typeId", "palette-Section", "where", "in");
		String section = find("c-([^\\\\\"]+)\\\\\" data-kind=\\\\\"SectionControl", r.body());
		r = program.post(formPath + "/control/" + section + "/controls", "typeId", "palette-TextArea", "where", "in");
		assertEquals(r.body(), 200, r.statusCode());
		r = program.post(form, "actionType", "Commit Changes");
		assertEquals(302, r.statusCode());
		// the approve/reject set-up offers the section's type
		r = program.get(step + "/controls?quickApprove=true");
		assertEquals(r.body(), 200, r.statusCode());
		return new JSONObject(r.body().substring("x=".length())).getJSONArray("names").getJSONObject(0).getString("id");
	}

	/** The steps of a flow in the designer: their paths (.../activity/{ac}). */
	private static List<String> steps(String flow) throws Exception {
		HttpResponse<String> r = program.get(flow + "?edit=true");
		assertEquals(200, r.statusCode());
		Matcher m = Pattern.compile("action=\"/obvefen(/web/[^\"]+/activity/[^\"?]+)\\?action=edit\"").matcher(r.body());
		List<String> steps = new ArrayList<>();
		while (m.find()) {
			steps.add(m.group(1));
		}
		return steps;
	}

	/** Starts a flow of the type; returns the flow's path. */
	private static String startFlow(String flowType) throws Exception {
		HttpResponse<String> r = program.post(flowType);
		assertEquals(302, r.statusCode());
		String l = program.location(r);
		return l.substring(0, l.indexOf('?'));
	}

	/** The tasks of a state in a subject's task list. */
	private static JSONArray tasks(String subject, String state) throws Exception {
		HttpResponse<String> r = program.get("/web/tn/d/subject/" + subject + "/tasks?submissionState=" + state
				+ "&output.type=json");
		assertEquals(r.body(), 200, r.statusCode());
		JSONArray groups = new JSONObject(r.body().substring("x=".length())).getJSONArray("tasks");
		JSONArray all = new JSONArray();
		for (int i = 0; i < groups.length(); i++) {
			JSONArray subs = groups.getJSONObject(i).getJSONArray("subs");
			for (int j = 0; j < subs.length(); j++) {
				all.put(subs.getJSONObject(j));
			}
		}
		return all;
	}

	/** Whether admin's pending task is locked (task list JSON). */
	private static boolean locked(String task) throws Exception {
		JSONArray t = tasks("admin", "PENDING");
		for (int i = 0; i < t.length(); i++) {
			if (task.equals(t.getJSONObject(i).getString("id"))) {
				return t.getJSONObject(i).getBoolean("locked");
			}
		}
		throw new AssertionError(task + " in " + t);
	}

	/** A multipart POST of one file. */
	private static HttpResponse<String> upload(String path, String name, String content) throws Exception {
		String b = "b0undary";
		return program.send("POST", path, "multipart/form-data; boundary=" + b, "--" + b
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: text/xml\r\n\r\n" + content + "\r\n--" + b + "--\r\n");
	}

	/** A multipart PUT of an XML document (the task dialogs' forms). */
	private static HttpResponse<String> putXml(String path, String xml) throws Exception {
		String b = "b0undary";
		return program.send("POST", path + (path.contains("?") ? "&" : "?") + "_method=PUT",
				"multipart/form-data; boundary=" + b, "--" + b + "\r\nContent-Disposition: form-data; name=\"x\"; "
						+ "filename=\"x.xml\"\r\nContent-Type: text/xml\r\n\r\n" + xml + "\r\n--" + b + "--\r\n");
	}

	private static String id(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The activity id the last flow of {@link #savedAtSecondStep} was saved at. */
	private static String savedStep;

	/** A flow of the type run to its second step and saved there: the flow's path. */
	private static String savedAtSecondStep(String flowType) throws Exception {
		String flow = startFlow(flowType);
		program.get(flow);
		HttpResponse<String> r = program.post(flow, "nextActivityTypeId", "next");
		savedStep = find("_cur_activity_id=([^&]+)", program.location(r));
		r = program.post(flow, "nextActivityTypeId", "save");
		assertTrue(program.location(r), program.location(r).startsWith("/web/tn/d/subject/admin/thanksMessage?"));
		return flow;
	}

	/** The task of the flow in admin's task list of that state (its row links the flow's history). */
	private static String taskOf(String flow, String state) throws Exception {
		HttpResponse<String> r = program.get(TASKS + "?submissionState=" + state);
		assertEquals(200, r.statusCode());
		return find("<tr class=\"task\" id=\"task-([^\"]+)\">(?:(?!</tr>).)*\\?formId=" + id(flow), r.body());
	}

	/** The task reassigned to admin (PUT User): its new pending task. */
	private static String reassignedToAdmin(String flow, String task) throws Exception {
		HttpResponse<String> r = putXml(TASK + task, "<form><User>admin</User><Reason>Mine now</Reason></form>");
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.location(r), program.location(r).startsWith(TASKS + "?submissionState=PENDING"));
		return taskOf(flow, "PENDING");
	}

	/** The designer's copy of the flow type: the flow's path. */
	private static String designer(String flowType) throws Exception {
		HttpResponse<String> r = program.post(flowType, "edit", "true");
		return program.location(r).substring(0, program.location(r).indexOf('?'));
	}

	/** Waits until a mail with the subject came (or 20 s passed): the first such mail. */
	private static MimeMessage mailAbout(String subject) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (MimeMessage m : mail.getReceivedMessages()) {
				if (subject.equals(m.getSubject())) {
					return m;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no mail about " + subject);
	}

	/** Admin wants task mails at once (the profile's task notification setting). */
	private static void taskMailsNow() throws Exception {
		HttpResponse<String> r = upload("/web/tn/d/subject/admin/profile", "form.xml", "<form><UserName>admin</UserName>"
				+ "<TaskNotificationPreference>NOW</TaskNotificationPreference></form>");
		assertEquals(r.body(), 200, r.statusCode());
	}

	/** A step routed to the administrators' role: its design state. */
	private static final String TO_ADMINS = "{\"e-role\":\"[\\\"obvefen.Administrator\\\"]\"}";

	/** A value the step's rules refuse keeps the flow at the step; a right one moves it on. */
	@Test
	public void aValueTheStepRefusesKeepsTheFlowThere() throws Exception {
		String flow = startFlow(flowType("number", null));
		String current = program.location(program.get(flow));
		String step = find("_cur_activity_id=([^&]+)", current);
		String input = find("<input id=\"i-([^\"]+)\"", program.getPage(current).body());
		program.post(flow + "/current/control/" + input, "_method", "PUT", "_valueUpdate", "true", "state",
				"{\"value\":\"many\"}");
		HttpResponse<String> r = program.post(flow, "nextActivityTypeId", "next");
		assertEquals(302, r.statusCode());
		assertEquals(step, find("_cur_activity_id=([^&]+)", program.location(r)));
		program.post(flow + "/current/control/" + input, "_method", "PUT", "_valueUpdate", "true", "state",
				"{\"value\":\"2\"}");
		r = program.post(flow, "nextActivityTypeId", "next");
		assertFalse(program.location(r), program.location(r).endsWith("_cur_activity_id=" + step));
	}

	/**
	 * A step routed to a role is its members' pending task (mailed to them), and a
	 * member performs it; the task's text names the flow's values.
	 */
	@Test
	public void aStepRoutedToARoleIsItsMembersTask() throws Exception {
		taskMailsNow();
		String flowType = designed(null, null, "text", TO_ADMINS.replace("}", ",\"e-task-template\":\"Check {item}\"}"));
		String flow = startFlow(flowType);
		String current = program.location(program.get(flow));
		String input = find("<input id=\"i-([^\"]+)\"", program.getPage(current).body());
		program.post(flow + "/current/control/" + input, "_method", "PUT", "_valueUpdate", "true", "state",
				"{\"value\":\"Gadget\"}");
		HttpResponse<String> r = program.post(flow, "nextActivityTypeId", "next");
		assertTrue(program.location(r), program.location(r).startsWith("/web/tn/d/subject/admin/thanksMessage?"));
		String task = taskOf(flow, "PENDING");
		assertTrue(program.get(TASK + task + "?formId=" + id(flow)).body().contains("<td>Check Gadget</td>"));
		MimeMessage m = mailAbout("You have a new task for " + find("<th colspan=\"5\">([^<]+)</th></tr><tr class=\"task\" id=\"task-"
				+ task, program.get(TASKS + "?submissionState=PENDING").body()));
		assertEquals("admin@localhost", m.getAllRecipients()[0].toString());
		// the task's URL opens the step for a member of the role
		assertEquals(302, program.post(flowType + "?embed=true&_submission=" + task).statusCode());
		r = program.get(flow);
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(200, program.get(program.location(r)).statusCode());
	}

	/** The flow's access control and its summary fields, set in the designer. */
	@Test
	public void accessControlAndSummaryFields() throws Exception {
		String flowType = flowType("text", "summary");
		String flow = designer(flowType);
		HttpResponse<String> r = program.get(flow + "/acl?view=json");
		JSONObject acl = new JSONObject(r.body());
		assertEquals(r.body(), "PRIVATE", acl.getJSONObject("USE").getString("permissionScope"));
		for (String op : JSONObject.getNames(acl)) {
			if (!"typeName".equals(op)) {
				acl.getJSONObject(op).put("permissionScope", "CUSTOM");
			}
		}
		acl.getJSONObject("USE").put("users", new JSONArray().put("bob"));
		acl.remove("typeName");
		r = program.post(flow + "/acl", "_method", "PUT", "state", new JSONObject().put("secured", acl).toString());
		assertEquals(r.body(), 200, r.statusCode());
		r = program.get(flow + "/wizards/keyfields?edit=true");
		String field = find("<tr id=\"field-([^\"]+)\"><td>item<br>", r.body());
		r = program.post(flow + "/wizards/keyfields", "edit", "true", "state", "{\"searchableIds\":[],\"saved\":[],"
				+ "\"summary\":{\"" + field + "\":true}}");
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals(302, program.post(flow + "?edit=true", "actionType", "Commit Changes").statusCode());
		assertTrue(program.get(designer(flowType) + "/acl?view=json").body().contains("\"users\":[\"bob\"]"));

		String run = startFlow(flowType);
		String input = find("<input id=\"i-([^\"]+)\"", program.getPage(program.location(program.get(run))).body());
		program.post(run + "/current/control/" + input, "_method", "PUT", "_valueUpdate", "true", "state",
				"{\"value\":\"Widget\"}");
		r = program.get(program.location(program.post(run, "nextActivityTypeId", "next")));
		assertTrue(r.body(), r.body().contains("<h1>Summary</h1>") && r.body().contains("<th>Item</th><td>Widget</td>"));
	}

	/** Operations, the reject page and its form URL, the notify page and the summary step. */
	@Test
	public void summaryRejectOperationsNotify() throws Exception {
		String flowType = flowType(null, null, "summary");
		String flow = startFlow(flowType);
		program.get(flow);
		assertEquals("[]", program.get(flow + "/operations").body());
		program.post(flow, "nextActivityTypeId", "next");
		assertEquals("[\"previous\"]", program.get(flow + "/operations").body());

		HttpResponse<String> r = program.get(flow + "/reject?action=url");
		assertEquals(200, r.statusCode());
		String back = program.url(flow.replace("/user/admin/", "/u/" + ADMIN_UUID + "/") + "/current?embed=true");
		assertTrue(r.body(), r.body().startsWith(program.url("/web/tn/d/user/admin/app/")));
		assertTrue(r.body(), r.body().contains("&obvefen.back.url=" + URLEncoder.encode(back, "utf-8") + "&"));
		assertTrue(r.body(), r.body().contains("appId:'" + id(app) + "'") && r.body().contains("flowId:'" + id(flow) + "'"));
		r = program.get(flow + "/reject");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<iframe id=\"reject-form\""));
		r = program.get("/web/flow-reject-success");
		assertTrue(r.body(), r.body().contains("The task was rejected."));

		r = program.post(flowType + "/notifypage", "_submission", "s1");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("/flowtype/" + id(flowType) + "/notify?embed=true&amp;_method=POST&amp;_submission=s1"));
		r = program.get(flowType + "/popupform?_submission=s1"); // a flow task's link in a mail: the same page
		assertTrue(r.body(), r.body().contains("/flowtype/" + id(flowType) + "/notify?embed=true&amp;_method=POST&amp;_submission=s1"));

		r = program.post(flow, "nextActivityTypeId", "next");
		assertEquals(302, r.statusCode());
		r = program.get(program.location(r));
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<h1>Summary</h1>") && r.body().contains("Step 3 of 3"));
		assertEquals(2, r.body().split("<table class=\"flow-summary\">", -1).length - 1);
	}

	/**
	 * A saved task's link in the task list (named by its flow) resumes the flow at its step;
	 * reassigned to admin it is pending, and its history tells; reset, it goes back to the first step.
	 */
	@Test
	public void performReassignResetAndHistory() throws Exception {
		String flowType = flowType("text", null);
		String flow = startFlow(flowType);
		String current = program.location(program.get(flow));
		String input = find("<input id=\"i-([^\"]+)\"", program.getPage(current).body());
		HttpResponse<String> r = program.post(flow + "/current/control/" + input, "_method", "PUT", "_valueUpdate",
				"true", "state", "{\"value\":\"Widget\"}");
		assertEquals(r.body(), 200, r.statusCode());
		r = program.post(flow, "nextActivityTypeId", "next");
		savedStep = find("_cur_activity_id=([^&]+)", program.location(r));
		r = program.post(flow, "nextActivityTypeId", "save");
		assertTrue(program.location(r), program.location(r).startsWith("/web/tn/d/subject/admin/thanksMessage?"));
		String task = taskOf(flow, "SAVED");
		r = program.get(TASKS + "?submissionState=SAVED");
		String name = find("<th colspan=\"5\">([^<]+)</th></tr><tr class=\"task\" id=\"task-" + task, r.body());
		assertTrue(r.body(), r.body().contains("<a href=\"/obvefen" + TASK + task + "/mobile\">" + name + "</a>"));
		r = program.get(TASK + task + "/mobile");
		assertEquals(302, r.statusCode());
		String perform = program.location(r);
		assertTrue(perform, perform.contains("/flowtype/" + id(flowType) + "?embed=true&_method=post&_task=true"));
		// the perform URL is posted (the task page's form): the flow again, at the saved step
		r = program.send("POST", perform, "application/x-www-form-urlencoded", "");
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.location(r), program.location(r).contains("/flow/" + id(flow) + "?"));
		r = program.get(program.location(r));
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.location(r), program.location(r).contains("/flow/" + id(flow) + "/current?")
				&& program.location(r).endsWith("&_cur_activity_id=" + savedStep));
		assertEquals(200, program.get(program.location(r)).statusCode());
		// the task's own URL (TaskResource.getUrl) resumes it with its values: back at the first step
		r = program.post(flowType + "?embed=true&_submission=" + task);
		assertEquals(302, r.statusCode());
		program.get(program.location(r));
		r = program.post(flow, "nextActivityTypeId", "previous");
		assertEquals(200, program.get(program.location(r)).statusCode());
		r = program.get(flow + "/current/state");
		assertTrue(r.body(), r.body().contains("{\"valid\":\"true\",\"values\":[\"Widget\"],\"id\":\"" + input + "\"}"));

		String pending = reassignedToAdmin(flow, task);
		r = program.get(TASK + pending + "?formId=" + id(flow));
		assertTrue(r.body(), r.body().contains("<td>SAVED</td><td>admin</td><td>Step 2</td>"));
		assertTrue(r.body(), r.body().contains("<td>PENDING</td><td>admin</td><td>Mine now</td>"));

		// reset to the first step (by its name, as the designer lists it)
		r = program.post(flowType, "edit", "true");
		String first = find("<tr><td>1</td><td>([^<]+)</td>", program.get(program.location(r)).body());
		r = putXml(TASK + pending, "<form><Step>" + first + "</Step><Reason>Once more</Reason></form>");
		assertEquals(r.body(), 200, r.statusCode());
		String reset = taskOf(flow, "PENDING");
		r = program.get(TASK + reset + "?formId=" + id(flow));
		assertTrue(r.body(), r.body().contains("<td>PENDING</td><td>admin</td><td>Once more</td>"));
		// performed again, the task opens the first step
		r = program.send("POST", program.location(program.get(TASK + reset + "/mobile")),
				"application/x-www-form-urlencoded", "");
		r = program.get(program.location(r));
		assertTrue(program.location(r), !program.location(r).endsWith("&_cur_activity_id=" + savedStep));
	}

	/**
	 * A file attached at the first step is still attached when the saved task opens the flow
	 * again from its submission, and the flow submitted holds it.
	 */
	@Test
	public void aSavedFlowKeepsItsAttachedFile() throws Exception {
		String flowType = flowType(null, null);
		String design = designer(flowType);
		String form = program.location(program.post(steps(design).get(0) + "?action=edit"));
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form).body());
		program.post(form.substring(0, form.indexOf('?')) + "/control/" + root + "/controls", "typeId", "palette-Upload",
				"where", "in");
		assertEquals(302, program.post(form, "actionType", "Commit Changes").statusCode());
		assertEquals(302, program.post(design + "?edit=true", "actionType", "Commit Changes").statusCode());
		String flow = startFlow(flowType);
		String upload = find("<div id=\"c-([^\"]+)\" data-kind=\"UploadControl\"",
				program.getPage(program.location(program.get(flow))).body());
		HttpResponse<String> r = upload(flow + "/current/control/" + upload + "/upload", "a.txt", "first file");
		assertTrue(r.body(), r.body().contains("data-status=\"4\""));
		r = program.get(flow + "/current?print=true");
		assertTrue(r.body(), r.body().contains("<li>a.txt</li>"));
		program.post(flow, "nextActivityTypeId", "next");
		program.post(flow, "nextActivityTypeId", "save");
		program.get(program.location(program.post(flowType + "?embed=true&_submission=" + taskOf(flow, "SAVED"))));
		program.get(program.location(program.post(flow, "nextActivityTypeId", "previous")));
		r = program.get(flow + "/current/state");
		assertTrue(r.body(), r.body().contains("\"fullname\":\"a.txt\""));
		program.post(flow, "nextActivityTypeId", "next");
		assertTrue(program.post(flow, "nextActivityTypeId", "next").body().contains("<h1>Form submitted</h1>"));
		JSONArray rows = new JSONObject(program.get(app + "/submissions?q=list&output.type=json").body()).getJSONArray("items");
		String files = "";
		for (int i = 0; i < rows.length(); i++) {
			if (flow.endsWith("/" + rows.getJSONObject(i).getString("formId"))) {
				Matcher m = Pattern.compile("<a href=\"/obvefen(/web/[^\"]+/document/[^\"]+)\"").matcher(program.get(
						rows.getJSONObject(i).getString("url").substring("/obvefen".length()) + "?fullPage=true").body());
				while (m.find()) {
					files += program.get(m.group(1)).body();
				}
			}
		}
		assertTrue(files, files.contains("first file"));
	}

	/**
	 * Each step's field stands once, with its value, in the finished flow's document
	 * (the second step's form, shown again after the move to it, stays bound to the flow's element).
	 */
	@Test
	public void eachStepsFieldStandsOnceInTheFlowsDocument() throws Exception {
		String flow = startFlow(flowType("text", "number"));
		for (String value : new String[] { "Widget", "3" }) {
			String input = find("<input id=\"i-([^\"]+)\"", program.getPage(program.location(program.get(flow))).body());
			program.post(flow + "/current/control/" + input, "_method", "PUT", "_valueUpdate", "true", "state",
					"{\"value\":\"" + value + "\"}");
			program.post(flow, "nextActivityTypeId", "next");
		}
		JSONArray rows = new JSONObject(program.get(app + "/submissions?q=list&output.type=json").body()).getJSONArray("items");
		String xml = "";
		for (int i = 0; i < rows.length(); i++) {
			if (flow.endsWith("/" + rows.getJSONObject(i).getString("formId"))) {
				xml = program.get(find("<a href=\"/obvefen(/web/[^\"]+/document/[^\"]+)\"", program.get(
						rows.getJSONObject(i).getString("url").substring("/obvefen".length()) + "?fullPage=true").body())).body();
			}
		}
		assertTrue(xml, xml.contains("><item>Widget</item><qty>3</qty></form>"));
	}

	/**
	 * The task forms of the administration application: the modify form reassigns a saved
	 * task, the search form finds it pending, the reject form sends it back to the first step (a
	 * step it does not know is refused).
	 */
	@Test
	public void modifySearchAndRejectThroughTheTaskForms() throws Exception {
		String flowType = flowType("text", null);
		String flow = savedAtSecondStep(flowType);
		String task = taskOf(flow, "SAVED");
		String form = program.openForm(program.get(TASK + task + "?edit=true&formId=" + id(flow) + "&sType=FLOW").body());
		java.util.Map<String, String> c = program.controls(form);
		program.set(form, c.get("Reassign to user"), "admin");
		program.set(form, c.get("Reason"), "Mine now");
		HttpResponse<String> r = program.post(form, "formAction", "Submit");
		assertTrue(r.body(), r.body().contains("message=Task successfully modified."));
		String pending = taskOf(flow, "PENDING");

		form = program.openForm(find("<a href=\"([^\"]+)\">Search</a>", program.get(TASKS).body()));
		program.set(form, program.controls(form).get("State"), "PENDING");
		r = program.post(form, "formAction", "Submit");
		String results = find("data-url=\"http://localhost:\\d+/obvefen([^\"]+)\"", r.body());
		assertEquals(TASKS + "/history", results);
		assertTrue(program.get(results).body().contains("?formId=" + id(flow)));

		String reject = program.get(TASK + pending + "/quick?reject=true").body();
		form = program.openForm(reject);
		c = program.controls(form);
		program.set(form, c.get("Send the task back to the step (name or id)"), "No such step");
		assertTrue(program.post(form, "formAction", "Submit").body().contains("\"taskMessage\":\"Error. Activity not found.\""));
		r = program.post(flowType, "edit", "true");
		String first = find("<tr><td>1</td><td>([^<]+)</td>", program.get(program.location(r)).body());
		form = program.openForm(reject);
		program.set(form, c.get("Send the task back to the step (name or id)"), first);
		program.set(form, c.get("Reason"), "Once more");
		assertTrue(program.post(form, "formAction", "Submit").body().contains("Task successfully rejected."));
		r = program.get(TASK + pending + "?formId=" + id(flow));
		assertTrue(r.body(), r.body().contains("<td>PENDING</td><td>admin</td><td>Once more</td>"));
	}

	/**
	 * A step set up for quick approval, routed to a role: the quick view names the flow's
	 * values, the reject form URL, the phone link; approved, the next step is the approver's task.
	 */
	@Test
	public void quickApproveRejectAndMobile() throws Exception {
		String flowType = designed(null, "<form><Enabled>true</Enabled><Summary>Approve {item}</Summary>"
				+ "<ApprovalControl>{section}</ApprovalControl><Rejectable>true</Rejectable></form>", "text", TO_ADMINS,
				"summary");
		String flow = startFlow(flowType);
		String current = program.location(program.get(flow));
		String input = find("<input id=\"i-([^\"]+)\"", program.getPage(current).body());
		program.post(flow + "/current/control/" + input, "_method", "PUT", "_valueUpdate", "true", "state",
				"{\"value\":\"Widget\"}");
		program.post(flow, "nextActivityTypeId", "next");
		String task = taskOf(flow, "PENDING");
		HttpResponse<String> r = program.get(TASK + task + "/quick");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<button type=\"submit\" name=\"action\" value=\"approve\">")
				&& r.body().contains("<p class=\"task-summary\">Approve Widget</p>"));
		r = program.get(TASK + task + "/quick?reject=true");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("appId:'" + id(app) + "',submissionId:'" + task + "'"));
		r = program.get(TASK + task + "/mobile");
		assertEquals(302, r.statusCode());
		assertEquals(TASK + task + "/quick/view?_device=phone&locale=&_styleId=", program.location(r));
		// the phone's view answers on the phone: its form keeps the device
		r = program.get(program.location(r));
		assertTrue(r.body(), r.body().contains("action=\"?_method=PUT&amp;_device=phone\""));

		String b = "b0undary";
		r = program.send("POST", TASK + task + "/quick?_method=PUT", "multipart/form-data; boundary=" + b,
				"--" + b + "\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\napprove\r\n--" + b
						+ "\r\nContent-Disposition: form-data; name=\"comment\"\r\n\r\nFine\r\n--" + b + "--\r\n");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("\"taskAction\":1,\"taskMessage\":\"Task successfully approved.\""));
		assertFalse(program.get(TASKS + "?submissionState=PENDING").body().contains("id=\"task-" + task + "\""));
		// the summary after it is the approver's saved task
		String saved = taskOf(flow, "SAVED");
		assertTrue(program.get(TASK + saved + "?formId=" + id(flow)).body().contains("<td>SAVED</td><td>admin</td>"));
	}

	/** Lock and unlock a task, one by one (toggle) and as a list. */
	@Test
	public void lockAndUnlock() throws Exception {
		String flow = savedAtSecondStep(flowType(null, null));
		String task = reassignedToAdmin(flow, taskOf(flow, "SAVED"));
		boolean before = locked(task);
		HttpResponse<String> r = program.post(TASK + task + "/lock", "_method", "PUT");
		assertEquals("x={\"status\":\"success\"}", r.body());
		assertEquals(!before, locked(task));
		program.post(TASK + task + "/lock", "_method", "PUT");
		assertEquals(before, locked(task));
		r = program.post(TASKS + "/unlock", "_method", "PUT", "state", "(submissions:!(" + task + "))");
		assertEquals(302, r.statusCode());
		assertTrue(program.location(r), program.location(r).startsWith(TASKS + "?submissionState=PENDING&"));
		assertFalse(locked(task));
		r = program.post(TASKS + "/lock", "_method", "PUT", "state", "(submissions:!(" + task + "))");
		assertEquals(302, r.statusCode());
		assertTrue(locked(task));
	}

	/** An escalation past its due date reassigns bob's task to admin and mails admin. */
	@Test
	public void escalationReassignsAndNotifies() throws Exception {
		taskMailsNow();
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		String due = gmt.format(new Date(System.currentTimeMillis() + 3000));
		String esc = "<Escalations><Escalation><Condition>COMPLETE_WITHIN</Condition><DueDate>" + due + "</DueDate>"
				+ "<Reassignment><ReassigneeType>USER</ReassigneeType><Assignee>admin</Assignee></Reassignment>"
				+ "<Notification><RecipientType>USER</RecipientType><Recipients>admin</Recipients>"
				+ "<NotificationSubject>Late task</NotificationSubject><NotificationMessage>The task is late</NotificationMessage>"
				+ "</Notification></Escalation></Escalations>";
		String flow = startFlow(designed(esc, null, null, "{\"e-user\":\"bob\"}"));
		program.get(flow);
		HttpResponse<String> r = program.post(flow, "nextActivityTypeId", "next");
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.location(r), program.location(r).startsWith("/web/tn/d/subject/admin/thanksMessage?"));
		// bob's task: not in admin's list
		assertFalse(program.get(TASKS + "?submissionState=PENDING").body().contains("?formId=" + id(flow)));

		// the scheduler runs the escalation at its due date
		MimeMessage m = mailAbout("Late task");
		assertEquals("admin@localhost", m.getAllRecipients()[0].toString());
		String task = taskOf(flow, "PENDING");
		r = program.get(TASK + task + "?formId=" + id(flow));
		assertTrue(r.body(), r.body().contains("<td>PENDING</td><td>bob</td><td>Step 2</td>"));
		assertTrue(r.body(), r.body().contains("<td>PENDING</td><td>admin</td>"
				+ "<td>Escalation deadline exceeded: reassigning task.</td>"));
	}

	/** A flow type's strings are downloaded, a German translation uploaded, listed and removed. */
	@Test
	public void translateAFlow() throws Exception {
		String flowType = flowType(new String[] { null });
		HttpResponse<String> r = program.get(flowType + "/locale?edit=true&backlink=x");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("id=\"no-locales\""));
		r = program.get(flowType + "/locale/download");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().startsWith("# Default strings for formtype: Flow "));
		assertTrue(r.body(), r.body().contains("\r\nNext=\r\n"));
		String b = "b0undary";
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"locale\"\r\n\r\nde\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"lang-file\"; filename=\"f_de.properties\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nSubmit=Senden\r\n\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nUpload\r\n--" + b + "--\r\n";
		r = program.send("POST", flowType + "/locale?edit=true&backlink=x", "multipart/form-data; boundary=" + b, body);
		assertEquals(r.body(), 302, r.statusCode());
		r = program.get(flowType + "/locale?edit=true&backlink=x");
		assertTrue(r.body(), r.body().contains("<tr id=\"locale-de\">"));
		r = program.get(flowType + "/locale/download?locale=de");
		assertTrue(r.body(), r.body().contains("Submit=Senden"));
		r = program.post(flowType + "/locale", "_method", "DELETE", "edit", "true", "locale", "de", "backlink", "x");
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.get(flowType + "/locale?edit=true&backlink=x").body().contains("id=\"no-locales\""));
	}
}
