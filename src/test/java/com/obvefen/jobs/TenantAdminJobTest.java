/*
 * Runs acme's tenant pages end to end over HTTP against one RunningProgram that every test shares.
 * Before the tests, start signs in as admin and adds the tenant acme with its tenant admin ann;
 * after them, stop closes the program. Each test starts a new session and signs in again, as
 * admin, as ann through signInAsTenantAdmin or /web/login, or as an added user, so no test depends
 * on who the previous one left signed in. Server data is still shared: dora, leo, the role Clerk
 * and the name Acme Corp are never removed, so assertions on whole responses must hold whatever
 * tests ran first.
 */
package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvefen.RunningProgram;

/**
 * The administrator adds a tenant with its tenant admin; the tenant admin signs in,
 * adds a designer user and a role, and looks users and roles up; the administrator's pages refuse
 * the tenant admin.
 */
public class TenantAdminJobTest {

	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("tenants");
		program.newSession();
		// The sign-in response is not checked; if it failed, the tenant add below would not report
		// success.
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		// Adds tenant acme whose admin is ann with password 4nn; signInAsTenantAdmin and the
		// sign-ins in the tests rely on exactly these values.
		HttpResponse<String> r = program.postXml("/web/tn?edit=true", "<form><T>acme</T><TN>Acme</TN><TD>Acme Inc.</TD>"
				+ "<SMC>Default</SMC><U>ann</U><P1>4nn</P1><TE>ann@acme.example</TE></form>");
		// The body is the assertion message, so a failure shows the page the server returned.
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("Tenant acme was successfully added."));
	}

	@AfterClass
	public static void stop() {
		program.close();
	}


	/**
	 * Signs ann in through acme's own login page, where the user id is plain ann and the tenant
	 * comes from the tenantId field; compare /web/login, which takes ann@acme.
	 */
	private static void signInAsTenantAdmin() throws Exception {
		program.newSession();
		// Checks that the login page offers the Login action before posting to it.
		assertTrue(program.get("/web/tn/acme/login").body().contains("name=\"lAction\" value=\"Login\""));
		HttpResponse<String> r = program.post("/web/tn/acme/login", "lAction", "Login", "username", "ann",
				"password", "4nn", "tenantId", "acme");
		// Success is a 302 to acme's manage page, not a 200 page.
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals("/web/tn/acme/manage", program.location(r));
	}

	@Test
	public void theAdministratorListsAddsAndEditsTenants() throws Exception {
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		assertTrue(program.get("/web/tn?edit=true").body().contains("name=\"T\""));
		HttpResponse<String> r = program.get("/web/tn");
		assertEquals(200, r.statusCode());
		// Links in the list are relative to /web, e.g. tn/acme/manage.
		assertTrue(r.body(), r.body().contains("<a href=\"tn/acme/manage\">acme</a>"));
		// the default tenant is listed too (its row is shipped)
		assertTrue(r.body(), r.body().contains("<a href=\"tn/d/manage\">d</a>"));
		r = program.get("/web/tn/acme?edit=true");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("value=\"Acme\""));
		// The SMC value is read from the edit page and sent back unchanged with the new TN; the
		// post holds only these two fields.
		Matcher smc = Pattern.compile("name=\"SMC\" value=\"([^\"]*)\"").matcher(r.body());
		assertTrue(r.body(), smc.find());
		r = program.postXml("/web/tn/acme?edit=true", "<form><SMC>" + smc.group(1) + "</SMC><TN>Acme Corp</TN></form>");
		assertEquals(r.body(), 200, r.statusCode());
		r = program.get("/web/tn/acme/manage");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<tr><th>Name</th><td>Acme Corp</td></tr>"));
		// a tenant is deleted from the list (tenants.xsl)
		program.postXml("/web/tn?edit=true", "<form><T>gone</T><SMC>Default</SMC><U>gus</U><P1>g0s</P1></form>");
		assertTrue(program.get("/web/tn").body().contains("<a href=\"tn/gone/manage\">gone</a>"));
		// The DELETE is sent as a POST with _method=DELETE, and the server answers with a 302 back
		// to /web/tn.
		r = program.post("/web/tn/gone", "_method", "DELETE", "edit", "true");
		assertEquals(302, r.statusCode());
		assertEquals("/web/tn", program.location(r));
		r = program.get("/web/tn");
		// Checks that acme is still listed and that gone's links have vanished, so deleting the
		// wrong row fails the test.
		assertTrue(r.body(), r.body().contains("tn/acme/manage") && !r.body().contains("tn/gone/"));
	}

	/**
	 * The tenant admin opens the full tenant form (the administration application's, filled
	 * from the tenant's document); a time zone without hours is refused and the form comes back
	 * with the reason, with the hours the settings are saved.
	 */
	@Test
	public void theTenantAdminSavesTheFullTenantForm() throws Exception {
		signInAsTenantAdmin();
		// The link's target, opened as a form, must lie under the default tenant d's area
		// (/web/tn/d/u/), not under acme's.
		String form = program.openForm(find("<a href=\"([^\"]+)\">Open the full tenant form</a>",
				program.get("/web/tn/acme?edit=true").body()));
		assertTrue(form, form.startsWith("/web/tn/d/u/"));
		// Maps each control's label to its id; the ids are used to set values and to find a
		// control in the state JSON, where the Tenant control's entry must carry the values
		// [acme].
		java.util.Map<String, String> c = program.controls(form);
		assertTrue(program.get(form + "/state").body().contains("\"values\":[\"acme\"],\"id\":\"" + c.get("Tenant") + "\""));
		// Only the time zone is set, so both hour fields are still empty: the submit still
		// redirects with 302, but the form's state then holds the parse warning.
		program.set(form, c.get("Time zone (e.g. America/New_York)"), "Europe/Paris");
		HttpResponse<String> r = program.post(form, "formAction", "Submit");
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.get(form + "/state").body().contains("\"warning\":\"Cannot parse null string\""));
		// With both hours set the same submit succeeds, and the saved message arrives in the
		// redirect's body.
		program.set(form, c.get("Start hour"), "9");
		program.set(form, c.get("End hour"), "17");
		r = program.post(form, "formAction", "Submit");
		assertTrue(r.body(), r.body().contains("message=Your+changes+have+been+saved."));
		// docuri=true returns the tenant's stored document, and the saved settings are checked
		// there as XML elements.
		r = program.get("/web/tn/acme?docuri=true");
		assertTrue(r.body(), r.body().contains("<Timezone>Europe/Paris</Timezone>") && r.body().contains("<EndHour>17</EndHour>"));
		// the short edit page posts its fields (the non-empty ones, as its script does): the calendar stays
		StringBuilder xml = new StringBuilder("<form>");
		// Only inputs with a non-empty value match, because value="([^"]+)" needs at least one
		// character; e.g. name="TN" value="Acme Corp" becomes <TN>Acme Corp</TN>, and empty fields
		// are left out of the post.
		Matcher m = Pattern.compile("<input type=\"(?:hidden|text)\"[^>]* name=\"([^\"]+)\" value=\"([^\"]+)\"")
				.matcher(program.get("/web/tn/acme?edit=true").body());
		while (m.find()) {
			xml.append('<').append(m.group(1)).append('>').append(m.group(2)).append("</").append(m.group(1)).append('>');
		}
		// with a SharePoint client id in its field
		r = program.postXml("/web/tn/acme?edit=true", xml.append("<SPClientId>acme-sp</SPClientId></form>").toString());
		// This post answers with the bare text, not with a redirect as the full form does.
		assertEquals(r.body(), "Your changes have been saved", r.body());
		// EndHour 17, saved through the full form, survives the short form's post.
		assertTrue(program.get("/web/tn/acme?docuri=true").body().contains("<EndHour>17</EndHour>"));
		assertTrue(program.get("/web/tn/acme?edit=true").body().contains("<label for=\"SPClientId\">SharePoint client id"
				+ " (empty: no SharePoint)</label><input type=\"text\" id=\"SPClientId\" name=\"SPClientId\" value=\"acme-sp\">"));
	}

	@Test
	public void theTenantAdminSignsInAndAddsADesigner() throws Exception {
		program.newSession();
		// Here the tenant is given in the user name, as user@tenant, on the administrator's login
		// page; the user still lands on acme's manage page.
		HttpResponse<String> r = program.post("/web/login", "lAction", "Login", "username", "ann@acme",
				"password", "4nn");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals("/web/tn/acme/manage", program.location(r));
		r = program.get("/web/tn/acme/manage");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<tr><th>Tenant</th><td>acme</td></tr>"));
		r = program.get("/web/tn/acme/user?letter=a");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains(">ann</a>"));
		assertTrue(program.get("/web/tn/acme/user?edit=true").body().contains("name=\"Tenant\" value=\"acme\""));
		r = program.postXml("/web/tn/acme/user?edit=true", "<form><Tenant>acme</Tenant><U>dora</U><P1>d0ra</P1>"
				+ "<FN>Dora</FN><LN>Designer</LN><Email>dora@acme.example</Email><Role>obvefen.Designer</Role></form>");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("User dora was successfully added."));
		r = program.get("/web/tn/acme/user?letter=d");
		assertTrue(r.body(), r.body().contains(">dora</a>"));
		// the designer signs in to her applications
		program.newSession();
		r = program.post("/web/login", "lAction", "Login", "username", "dora@acme", "password", "d0ra");
		assertEquals(r.body(), 302, r.statusCode());
		// Dora lands on her applications under /u/ followed by an id made of hex digits and
		// dashes, not under her user name.
		assertTrue(program.location(r), program.location(r).matches("/web/tn/acme/u/[-0-9a-f]+/app"));
		r = program.get(program.location(r));
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<title>Applications</title>"));
	}

	/** The users file downloaded is validated back on the upload page: a last name with a comma stays one column. */
	@Test
	public void theUsersFileIsValidatedBack() throws Exception {
		signInAsTenantAdmin();
		HttpResponse<String> r = program.postXml("/web/tn/acme/user?edit=true", "<form><Tenant>acme</Tenant><U>leo</U>"
				+ "<P1>l3o</P1><FN>Leo</FN><LN>Lee, Jr</LN><Email>leo@example.com</Email><Role>obvefen.Designer</Role></form>");
		assertTrue(r.body(), r.body().contains("User leo was successfully added."));
		String csv = program.get("/web/tn/acme/users/csv").body();
		assertTrue(program.get("/web/tn/acme/users/csv?action=upload-users").body().contains("name=\"usersFile\""));
		String b = "----users";
		// The multipart body is built by hand: the part opens with -- and the boundary, and the
		// body ends with -- boundary --, so the downloaded CSV goes back byte for byte.
		r = program.send("POST", "/web/tn/acme/users/csv?action=validate-users", "multipart/form-data; boundary=" + b, "--" + b
				+ "\r\nContent-Disposition: form-data; name=\"usersFile\"; filename=\"users.csv\"\r\nContent-Type: text/csv\r\n\r\n"
				+ csv + "\r\n--" + b + "--\r\n");
		// The validation page embeds its result in a script as x={...}; the JSON object is cut out
		// and its users array is read.
		org.json.JSONArray users = new org.json.JSONObject(find("x=(\\{.*\\});", r.body())).getJSONArray("users");
		org.json.JSONObject leo = null;
		for (int i = 0; i < users.length(); i++) {
			// There is no break: the last entry whose userId is leo wins, and leo stays null if no
			// entry has it.
			leo = "leo".equals(users.getJSONObject(i).optString("userId")) ? users.getJSONObject(i) : leo;
		}
		assertTrue(csv, leo != null);
		assertEquals(leo.toString(), "Lee, Jr", leo.optString("lastName"));
		assertEquals(leo.toString(), "leo@example.com", leo.optString("email"));
		// Besides the last name and email checked above, no error messages means the comma in Lee,
		// Jr did not split the row into extra columns.
		assertEquals(leo.toString(), 0, leo.getJSONArray("errMsgs").length());
	}

	@Test
	public void theAdministratorsPagesRefuseATenantAdmin() throws Exception {
		signInAsTenantAdmin();
		// Every administrator-only page or action answers 403 to ann, page reads and data-changing
		// posts alike.
		assertEquals(403, program.get("/web/tn/acme/tn?edit=true").statusCode());
		assertEquals(403, program.postXml("/web/tn/acme/tn?edit=true", "<form><T>evil</T><SMC>Default</SMC>"
				+ "<U>eve</U><P1>3ve</P1></form>").statusCode());
		assertEquals(403, program.get("/web/tn/acme/copy?edit=true").statusCode());
		assertEquals(403, program.get("/web/tn/acme/_data").statusCode());
		assertEquals(403, program.get("/web/tn/acme/_data/download").statusCode());
		assertEquals(403, program.post("/web/tn/acme/vacuum").statusCode());
		assertEquals(403, program.get("/web/tn").statusCode());
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		// Signed in as admin, no tenant evil is listed, so the refused add created nothing.
		assertTrue(!program.get("/web/tn").body().contains("tn/evil/"));
		// The admin gets 200 on the same copy page, so the earlier 403 comes from the user and not
		// from the page.
		assertEquals(200, program.get("/web/tn/acme/copy?edit=true").statusCode());
	}

	@Test
	public void theTenantAdminAddsARole() throws Exception {
		signInAsTenantAdmin();
		HttpResponse<String> r = program.get("/web/tn/acme/role");
		assertEquals(200, r.statusCode());
		// obvefen.Designer is listed before any role is added.
		assertTrue(r.body(), r.body().contains("<td>obvefen.Designer</td>"));
		assertTrue(program.get("/web/tn/acme/role?edit=true").body().contains("name=\"R\""));
		r = program.postXml("/web/tn/acme/role?edit=true", "<form><R>Clerk</R></form>");
		assertEquals(r.body(), 200, r.statusCode());
		r = program.get("/web/tn/acme/role");
		assertTrue(r.body(), r.body().contains("<td>Clerk</td>"));
	}

	@Test
	public void membersLookUsersAndRolesUp() throws Exception {
		signInAsTenantAdmin();
		// The body must equal this list exactly, so no other acme user, such as dora or leo, may
		// match an.
		HttpResponse<String> r = program.get("/web/tn/acme/users?match=an");
		assertEquals(200, r.statusCode());
		assertEquals("{\"users\":[\"ann\"]}", r.body());
		// The partial name obvefen.Pub must select only obvefen.Publisher.
		r = program.get("/web/tn/acme/roles?match=obvefen.Pub");
		assertEquals(200, r.statusCode());
		assertEquals("{\"roles\":[\"obvefen.Publisher\"]}", r.body());
	}
}
