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
 * The administrator of tenant d creates a space and opens it, its home page and its menu items,
 * on a desktop and on a phone.
 */
public class SpaceJobTest {

	private static final String OWNER = "/web/tn/d/u/976da6a4-715d-4ed0-a0d6-b7990576b65b";

	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("spaces");
		HttpResponse<String> r = program.post("/web/login", "lAction", "Login", "username", "admin", "password",
				"admin");
		assertEquals(302, r.statusCode());
	}

	@AfterClass
	public static void stop() {
		program.close();
	}

	@Test
	public void createASpaceAndOpenItsHome() throws Exception {
		HttpResponse<String> r = program.get(OWNER + "/space");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("id=\"no-spaces\""));
		r = program.get(OWNER + "/space?edit=true");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<input type=\"hidden\" name=\"action\" value=\"Create\">"));

		r = program.post(OWNER + "/space", "edit", "true", "action", "Create", "space-id", "portal", "space-name",
				"Our portal");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(OWNER + "/space", program.location(r));
		r = program.get(OWNER + "/space");
		assertTrue(r.body(), r.body().contains("<a href=\"space/portal\">Our portal</a>"));

		// the space: its menu, and its home page in the iframe
		r = program.get(OWNER + "/space/portal");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("/space/portal/home?embed=true&amp;browserok=true\""));
		assertTrue(r.body(), r.body().contains("<a href=\"/obvefen/web/tn/d/user/admin/space/portal?mi="));
		assertTrue(r.body(), r.body().contains(">Task List</a>"));
		r = program.get(OWNER + "/space/portal/home?embed=true&browserok=true");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<div class=\"space-home\"><h1>Our portal</h1>"));

		// Task List and Shared Items: the space shows the signed-in subject's pages in its iframe
		String[][] items = { { "Task List", "<h1>My Tasks</h1>" }, { "Shared Items", "<h1>Shared items</h1>" } };
		for (String[] item : items) {
			String mi = find("space/portal\\?mi=([^\"]+)\">" + item[0] + "</a>", program.get(OWNER + "/space/portal")
					.body());
			r = program.get(OWNER + "/space/portal?mi=" + mi);
			String src = find("<iframe [^>]*src=\"/obvefen([^\"]+)\"", r.body()).replace("&amp;", "&");
			assertTrue(src, src.startsWith("/web/tn/d/subject/(subject.id)/"));
			r = program.get(src);
			assertEquals(r.body(), 200, r.statusCode());
			assertTrue(r.body(), r.body().contains(item[1]));
		}
		// Submissions: the reports application's form, opened with the tenant in its _data, gets its state
		String mi = find("space/portal\\?mi=([^\"]+)\">Submissions</a>", program.get(OWNER + "/space/portal").body());
		r = program.get(OWNER + "/space/portal?mi=" + mi);
		r = program.get(find("<iframe [^>]*src=\"/obvefen([^\"]+)\"", r.body()).replace("&amp;", "&"));
		assertEquals(r.body(), 302, r.statusCode());
		r = program.get(program.location(r).replaceFirst("\\?.*", "/state"));
		assertEquals(r.body(), 200, r.statusCode());
		// "Show login" ticked on the edit page and committed: the menu's Logout item
		assertTrue(program.get(OWNER + "/space/portal?edit=true").body().contains("name=\"showLogin\" value=\"true\">"));
		program.post(OWNER + "/space/portal/edit/menu?edit=true", "_method", "PUT", "state", "{\"showLogin\":\"true\"}");
		assertEquals(302, program.post(OWNER + "/space/portal/edit?edit=true", "actionType", "Commit Changes").statusCode());
		assertTrue(program.get(OWNER + "/space/portal").body().contains(">Logout</a>"));
		// on a phone: the menu to scroll, its items opened with the device
		r = program.get(OWNER + "/space/portal?_device=phone");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<body class=\"mobile\">"));
		assertTrue(r.body(), r.body().contains("&amp;_device=phone\">Task List</a>"));
		// menu lines of the reports marker without labels: the space opens, its items named by the form type
		program.post(OWNER + "/space/portal/edit/menu?edit=true", "_method", "PUT", "state",
				"{\"item\":\"menu\",\"content\":\"* <OBVEFEN_REPORTS>\\n* Reports\\n** <OBVEFEN_REPORTS>\"}");
		assertEquals(302, program.post(OWNER + "/space/portal/edit?edit=true", "actionType", "Commit Changes")
				.statusCode());
		r = program.get(OWNER + "/space/portal");
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals(r.body(), 2, r.body().split(">Submissions</a>", -1).length - 1);
	}

	@Test
	public void aSpaceIdThatIsNotAValidNameIsRefused() throws Exception {
		HttpResponse<String> r = program.post(OWNER + "/space", "edit", "true", "action", "Create", "space-id",
				"1 bad", "space-name", "Bad");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("Space Id is not valid."));
		assertTrue(r.body(), r.body().contains("value=\"1 bad\""));
	}
}
