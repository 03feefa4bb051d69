/*
 * Tests the Atom API of a running program through HTTP Basic requests as admin: an application
 * entry is posted, listed and deleted, and a tenant is added, renamed, given an application from a
 * zip, and deleted. The methods run in name order, because test01 switches on API access for
 * tenant d, which test02 relies on. That switch is made through the storage classes directly, not
 * over HTTP. Web-session calls through RunningProgram are used only to download an application as
 * a zip.
 */
package com.obvefen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.obvefen.RunningProgram;

/**
 * The Atom API of the started program, signed in by HTTP Basic as the administrator; the
 * first test switches the API of tenant d on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApiJobTest {

	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("api");
	}

	@AfterClass
	public static void stop() {
		program.close();
	}

	/**
	 * Each request uses a new HttpClient with no cookies, so only the Basic header authenticates
	 * it, as user admin with the given password. contentType is optional, and a null body sends no
	 * body.
	 */
	private static HttpResponse<String> send(String method, String path, String password, String contentType,
			String body) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(program.url(path))).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes("UTF-8")));
		if (contentType != null) {
			b.header("Content-Type", contentType);
		}
		return HttpClient.newHttpClient().send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void test01AnApplicationPostedAsAnAtomEntryIsInTheFeed() throws Exception {
		// A wrong password gets 401, while a correct one still gets 403 as long as tenant d's API
		// switch is off.
		assertEquals(401, send("GET", "/web/api/apps", "wrong", null, null).statusCode());
		HttpResponse<String> r = send("GET", "/web/api/apps", "admin", null, null);
		assertEquals(403, r.statusCode()); // the tenant's API switch is off
		assertEquals("obvefen Forms API access is not enabled for tenant d", r.body());

		// Enabling the API and saving tenant d is what turns the 403 above into the 200s that
		// follow.
		Tenant d = UserUtil.getTenant("d");
		d.setApiEnabled(true);
		PersisterManager.getPersister().save(d);
		r = send("POST", "/web/api/apps?ownerId=admin", "admin", "application/atom+xml",
				"<entry xmlns='http://www.w3.org/2005/Atom'><title>Orders</title><summary>Customer orders</summary></entry>");
		assertEquals(200, r.statusCode());
		// The new application's id is captured from the returned entry's id element and then used
		// for the feed link and the delete.
		Matcher id = Pattern.compile("<id>/obvefen/web/api/app/([^<]+)</id>").matcher(r.body());
		assertTrue(r.body(), id.find());

		r = send("GET", "/web/api/apps", "admin", null, null);
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<link rel=\"self\" href=\"/obvefen/web/api/app/" + id.group(1) + "\"/>"));
		assertTrue(r.body(), r.body().contains("<title>Orders</title>"));
		assertTrue(r.body(), r.body().contains("<summary>Customer orders</summary>"));

		assertEquals(200, send("DELETE", "/web/api/app/" + id.group(1), "admin", null, null).statusCode());
		assertFalse(send("GET", "/web/api/apps", "admin", null, null).body().contains("<title>Orders</title>"));
	}

	@Test
	public void test02TheAdministratorAddsRenamesFillsAndDeletesATenant() throws Exception {
		String entry = "<entry xmlns='http://www.w3.org/2005/Atom'><title>eta</title><summary>Eta works</summary>"
				+ "<author><name>boss</name><email>boss@eta.example</email></author></entry>";
		// An empty ownerId is what this call passes when it adds a tenant; the author element
		// supplies the tenant admin boss.
		HttpResponse<String> r = send("POST", "/web/api/tns?ownerId=", "admin", "application/atom+xml", entry);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<id>/obvefen/web/api/tn/eta</id>"));
		assertTrue(r.body(), r.body().contains("adminUserId=\"boss\""));
		assertTrue(r.body(), r.body().contains("<summary>Eta works</summary>"));
		// Posting the same entry again fails with 400 because tenant eta already exists.
		r = send("POST", "/web/api/tns?ownerId=", "admin", "application/atom+xml", entry);
		assertEquals(r.body(), 400, r.statusCode());
		assertTrue(r.body(), r.body().endsWith("Tenant eta already exists"));
		r = send("PUT", "/web/api/tn/eta", "admin", "application/atom+xml",
				"<entry xmlns='http://www.w3.org/2005/Atom'><title>Eta Ltd</title></entry>");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(send("GET", "/web/api/tn/eta", "admin", null, null).body().contains("<title>Eta Ltd</title>"));
		// an application's download, installed for the tenant's admin
		r = send("POST", "/web/api/apps?ownerId=admin", "admin", "application/atom+xml",
				"<entry xmlns='http://www.w3.org/2005/Atom'><title>Tools</title></entry>");
		String app = RunningProgram.find("<id>/obvefen/web/api/app/([^!<]+)", r.body());
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		// The application is downloaded as bytes through a signed-in web session, then posted as
		// application/zip to tns with ownerId=eta. That installs it for eta's admin, and the first
		// application of boss must then be named Tools.
		HttpResponse<byte[]> zip = program.getBytes("/web/tn/d/user/admin/app/" + app);
		assertEquals(200, zip.statusCode());
		HttpResponse<String> posted = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(program.url(
				"/web/api/tns?ownerId=eta"))).header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
				"admin:admin".getBytes("UTF-8"))).header("Content-Type", "application/zip").POST(
				HttpRequest.BodyPublishers.ofByteArray(zip.body())).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(posted.body(), 200, posted.statusCode());
		Tenant eta = UserUtil.getTenant("eta");
		assertEquals("Tools", ApplicationContainer.getUsers().getUser(eta, "boss").getApplications().get(0).getName());
		// the id given is the one deleted
		assertEquals(404, send("DELETE", "/web/api/tn/nosuch", "admin", null, null).statusCode());
		assertEquals(200, send("GET", "/web/api/tn/d", "admin", null, null).statusCode());
		assertEquals(200, send("DELETE", "/web/api/tn/eta", "admin", null, null).statusCode());
		assertEquals(404, send("GET", "/web/api/tn/eta", "admin", null, null).statusCode());
	}
}
