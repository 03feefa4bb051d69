package com.obvefen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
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

/**
 * I2, I4-I6, A11, M2: the administrator of the default tenant designs flows of two form steps
 * (the second one bob's), runs them and works with the tasks they leave.
 */
public class FlowTasksJobsTest {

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
		program = new RunningProgram("flowtasks", true, "--spring.mail.port=" + port);
		program.addUser("d", "admin", "s3cret", "obvefen.Administrator");
		program.addUser("d", "bob", "b0b", "obvefen.Designer");
		signIn("admin", "s3cret");
		HttpResponse<String> r = program.post("/web/tn/d/user/admin/app", "edit", "true");
		app = "/web/tn/d/user/admin/app/" + find("action=\"app/([^\"]+)\"", r.body());
	}

	@AfterClass
	public static void stop() {
		program.close();
		mail.stop();
	}

	private static void signIn(String user, String password) throws Exception {
		program.newSession();
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", user, "password", password)
				.statusCode());
	}

	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}

	/**
	 * A committed flow type of two form steps; the steps' design states (ActivityTypeResource PUT)
	 * are given as JSON, null for none. Returns the flow type's path.
	 */
	private static String flowType(String... states) throws Exception {
		return escalatedFlowType(null, states);
	}

	/** The same, with escalations (EscalationTypeResource XML) on the last step. */
	private static String escalatedFlowType(String escalations, String... states) throws Exception {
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
			if (states[i] != null && !"summary".equals(states[i])) {
				r = program.post(steps.get(i), "_method", "PUT", "edit", "true", "state", states[i]);
				assertEquals(r.body(), 200, r.statusCode());
			}
		}
		if (escalations != null) {
			r = upload(steps.get(steps.size() - 1) + "/escalation", "escalations.xml", escalations);
			assertEquals(r.body(), 200, r.statusCode());
		}
		r = program.post(flow + "?edit=true", "actionType", "Commit Changes");
		assertEquals(302, r.statusCode());
		return flowType;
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

	/** A flow of a new type whose second step is bob's, run by admin to that step: the flow's path. */
	private static String flowAtBobsStep(String... secondStep) throws Exception {
		String flow = startFlow(flowType(null, "{\"e-user\":\"bob\"}"));
		program.get(flow);
		HttpResponse<String> r = program.post(flow, "nextActivityTypeId", "next");
		System.out.println("PENDING " + r.statusCode() + " " + program.location(r) + " " + r.body());
		return flow;
	}

	private static void show(String what, HttpResponse<String> r) {
		String b = r.body().replaceAll("(?s)<style.*?</style>", "");
		System.out.println("### " + what + " -> " + r.statusCode() + " " + program.location(r) + "\n"
				+ (b.length() > 3000 ? b.substring(0, 3000) : b));
	}

	@Test
	public void probe() throws Exception {
		String ft = flowType(new String[] {null, null});
		String flow2 = startFlow(ft);
		program.get(flow2);
		program.post(flow2, "nextActivityTypeId", "next");
		show("save", program.post(flow2, "nextActivityTypeId", "save"));
		show("tasks", program.get("/web/tn/d/subject/admin/tasks?submissionState=SAVED"));
		String id = tasks("admin", "SAVED").getJSONObject(0).getString("id");
		String task = "/web/tn/d/subject/admin/task/" + id;
		show("history", program.get(task + "?formId=" + flow2.substring(flow2.lastIndexOf('/') + 1)));
		HttpResponse<String> r = program.get(task + "/mobile");
		show("mobile", r);
		r = program.get(program.location(r));
		show("resume", r);
		if (r.statusCode() == 302) show("resumed", program.get(program.location(r)));
		show("reassign", putXml(task, "<form><User>admin</User><Reason>mine</Reason></form>"));
		JSONArray t = tasks("admin", "PENDING");
		id = t.getJSONObject(0).getString("id");
		task = "/web/tn/d/subject/admin/task/" + id;
		show("history2", program.get(task + "?formId=" + flow2.substring(flow2.lastIndexOf('/') + 1)));
		show("quick reject", program.get(task + "/quick?reject=true"));
		String b = "b0undary";
		show("approve", program.send("POST", task + "/quick?_method=PUT", "multipart/form-data; boundary=" + b,
				"--" + b + "\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\napprove\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"comment\"\r\n\r\nok\r\n--" + b + "--\r\n"));
		System.out.println("AFTER " + tasks("admin", "PENDING") + tasks("admin", "SAVED"));

		String esc = "<Escalations><Escalation><Condition>COMPLETE_WITHIN</Condition><DueDate>2000-01-01T00:00:00Z</DueDate>"
				+ "<Reassignment><ReassigneeType>USER</ReassigneeType><Assignee>admin</Assignee></Reassignment>"
				+ "<Notification><RecipientType>USER</RecipientType><Recipients>admin</Recipients>"
				+ "<NotificationSubject>Late task</NotificationSubject><NotificationMessage>The task is late</NotificationMessage>"
				+ "</Notification></Escalation></Escalations>";
		String flow = startFlow(escalatedFlowType(esc, null, "{\"e-user\":\"bob\"}"));
		program.get(flow);
		show("to bob", program.post(flow, "nextActivityTypeId", "next"));
		for (int i = 0; i < 20 && tasks("admin", "PENDING").length() == 0; i++) Thread.sleep(500);
		System.out.println("ESC " + tasks("admin", "PENDING") + " mails " + mail.getReceivedMessages().length);
		for (jakarta.mail.internet.MimeMessage m : mail.getReceivedMessages()) System.out.println("MAIL " + m.getSubject() + " to " + java.util.Arrays.toString(m.getAllRecipients()));
	}
}
