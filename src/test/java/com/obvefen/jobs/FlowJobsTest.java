package com.obvefen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvefen.RunningProgram;

/** G1, G2, I1, I3: flow types designed and flows run over HTTP by the administrator. */
public class FlowJobsTest {

	private static final String O = "/web/tn/d/user/admin";

	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("flows");
		program.addUser("d", "admin", "s3cret", "obvefen.Administrator");
		HttpResponse<String> r = program.post("/web/login", "lAction", "Login", "username", "admin", "password",
				"s3cret");
		assertEquals(302, r.statusCode());
	}

	@AfterClass
	public static void stop() {
		program.close();
	}

	private static String newApp() throws Exception {
		HttpResponse<String> r = program.post(O + "/app", "edit", "true");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("action=\"app/([^\"]+)\"").matcher(r.body());
		assertTrue(r.body(), m.find());
		return O + "/app/" + m.group(1);
	}

	private static void show(String what, HttpResponse<String> r) {
		System.out.println("XX " + what + " " + r.statusCode() + " " + program.location(r) + "\n" + r.body());
	}

	@Test
	public void g1() throws Exception {
		String a = newApp();
		HttpResponse<String> r = program.post(a + "/flowtype", "edit", "true");
		show("newft", r);
		String ft = a + "/" + program.location(r).replaceAll(".*/(flowtype/[^?]+).*", "$1");
		r = program.post(ft, "edit", "true");
		show("editft", r);
		String f = program.location(r);
		r = program.post(f, "action", "add", "kind", "form");
		show("add1", r);
		r = program.post(f, "action", "add", "kind", "form");
		show("add2", r);
		r = program.get(program.location(r));
		show("designer", r);
		r = program.post(f, "actionType", "Commit Changes");
		show("commit", r);
		r = program.get(a + "/flowtype");
		show("list", r);
		r = program.post(ft);
		show("start", r);
		String run = program.location(r);
		r = program.get(run);
		show("run", r);
		String cur = program.location(r);
		if (cur != null) {
			r = program.get(cur);
			show("current", r);
		}
		r = program.post(run.replaceAll("\\?.*", ""), "nextActivityTypeId", "next");
		show("next", r);
		if (program.location(r) != null) {
			r = program.get(program.location(r));
			show("next-follow", r);
		}
		r = program.post(run.replaceAll("\\?.*", ""), "nextActivityTypeId", "next");
		show("finish", r);
		if (program.location(r) != null) {
			r = program.get(program.location(r));
			show("finish-follow", r);
		}
		r = program.get("/web/tn/d/subject/admin/tasks");
		show("tasks", r);
		r = program.get("/web/tn/d/subject/admin/tasks?output.type=json");
		show("tasksjson", r);
	}
}
