package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galranex.forms.ui.util.ResourceKey;
import com.galranex.forms.web.SessionListener;
import com.obvefen.RunningProgram;

/**
 * The administrator copies a tenant; its tenant admin opens the configuration page,
 * the production forms (and puts a form type in and out of production) and the submission usage;
 * an API key signs a user in; guards refuse the wrong user.
 */
public class TenantSettingsJobsTest {

	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("tenantsettings");
		signInAsAdmin();
		HttpResponse<String> r = program.postXml("/web/tn?edit=true", "<form><T>acme</T><TN>Acme</TN><TD>Acme Inc.</TD>"
				+ "<SMC>Default</SMC><U>ann</U><P1>4nn</P1><TE>ann@acme.example</TE></form>");
		assertTrue(r.body(), r.body().contains("Tenant acme was successfully added."));
		signIn("ann@acme", "4nn");
		r = program.postXml("/web/tn/acme/user?edit=true", "<form><Tenant>acme</Tenant><U>dora</U><P1>d0ra</P1>"
				+ "<FN>Dora</FN><LN>Designer</LN><Email>dora@acme.example</Email><Role>obvefen.Designer</Role></form>");
		assertTrue(r.body(), r.body().contains("User dora was successfully added."));
	}

	@AfterClass
	public static void stop() {
		program.close();
	}


	private static HttpResponse<String> signIn(String user, String password) throws Exception {
		program.newSession();
		HttpResponse<String> r = program.post("/web/login", "lAction", "Login", "username", user, "password", password);
		assertEquals(r.body(), 302, r.statusCode());
		return r;
	}

	private static void signInAsAdmin() throws Exception {
		signIn("admin", "admin");
	}


	@Test
	public void theAdministratorCopiesATenant() throws Exception {
		signInAsAdmin();
		HttpResponse<String> r = program.get("/web/tn/acme/copy?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("action=\"copy?edit=true\""));
		// the full copy form the page includes makes a new tenant
		String form = program.openEmbedded(r.body());
		java.util.Map<String, String> c = program.controls(form);
		String[][] values = { { "Id of the new tenant", "acme3" }, { "Name", "Acme Three" },
				{ "Tenant admin user id", "cy" }, { "Tenant admin password", "cy3" }, { "Tenant admin email address", "cy@acme.example" } };
		for (String[] v : values) {
			program.set(form, c.get(v[0]), v[1]);
		}
		assertEquals(200, program.post(form, "formAction", "Submit").statusCode());
		assertTrue(program.get("/web/tn").body().contains("<a href=\"tn/acme3/manage\">acme3</a>"));
		// a copy gets the calendar (a copy of the configuration) and the tenant keeps its own
		String smc = find("name=\"SMC\" value=\"([^\"]*)\"", program.get("/web/tn/acme?edit=true").body());
		program.postXml("/web/tn/acme?edit=true", "<form><SMC>" + smc + "</SMC><Timezone>Europe/Paris</Timezone>"
				+ "<StartHour>9</StartHour><EndHour>17</EndHour></form>");
		// the designer's flow type of two steps
		signIn("dora@acme", "d0ra");
		String apps = "/web/tn/acme/user/dora/app";
		String app = find("action=\"app/([^\"]+)\"", program.post(apps, "edit", "true", "new", "true").body());
		String flowType = program.flowTypeOfTwoSteps(apps + "/" + app);
		signInAsAdmin();
		r = program.postXml("/web/tn/acme/copy?edit=true", "<form><T>acme2</T><TN>Acme Two</TN><TD>Copy</TD>"
				+ "<U>abe</U><P1>4be</P1><TE>abe@acme.example</TE></form>");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(program.get("/web/tn").body().contains("<a href=\"tn/acme2/manage\">acme2</a>"));
		for (String t : new String[] { "acme", "acme2" }) {
			assertTrue(t, program.get("/web/tn/" + t + "?docuri=true").body().contains("<Timezone>Europe/Paris</Timezone>"));
		}
		// the copy's admin signs in to it and finds the copied designer
		signIn("abe@acme2", "4be");
		r = program.get("/web/tn/acme2/user?letter=d");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains(">dora</a>"));
		// the copy's flow type has step forms of its own: its download (flowtype.xml first) names nothing
		// of acme
		signIn("dora@acme2", "d0ra");
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(program.getBytes(flowType.replace("/tn/acme/",
				"/tn/acme2/") + "?edit=true").body()));
		zip.getNextEntry();
		String xmi = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(xmi, xmi.contains("<storage:FormTypeWrapper") && !xmi.contains("tenants/acme/"));
	}

	@Test
	public void theTenantAdminOpensTheConfigurationPageAndItsLinks() throws Exception {
		signIn("ann@acme", "4nn");
		HttpResponse<String> r = program.get("/web/tn/acme/manage");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<tr><th>Tenant admins</th><td>ann</td></tr>"));
		String list = r.body().substring(r.body().indexOf("<ul>"), r.body().indexOf("</ul>"));
		Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(list);
		int n = 0;
		while (links.find()) {
			String path = URI.create("/web/tn/acme/manage").resolve(links.group(1).replace("&amp;", "&")).toString();
			r = program.get(path);
			assertEquals(path + ": " + r.body(), 200, r.statusCode());
			n++;
		}
		assertEquals(7, n);
		// the tenant list is the administrator's: no way back to it
		assertTrue(r.body(), !r.body().contains("Back to the tenants"));
		signInAsAdmin();
		assertTrue(program.get("/web/tn/acme/manage").body().contains("<a href=\"../../tn\">Back to the tenants</a>"));
	}

	/** A new application of the owner with a new form type: their ids. */
	private static String[] newFormType(String owner) throws Exception {
		HttpResponse<String> r = program.post(owner + "/app", "edit", "true", "new", "true");
		assertEquals(r.body(), 200, r.statusCode());
		String app = find("action=\"app/([^\"]+)\"", r.body());
		assertEquals(302, program.post(owner + "/app/" + app + "/formtype", "edit", "true").statusCode());
		String type = find("<td><a href=\"formtype/([^\"]+)\">Form \\d+</a></td>",
				program.get(owner + "/app/" + app + "/formtype").body());
		return new String[] { app, type };
	}

	@Test
	public void aFormTypeGoesIntoProductionAndBack() throws Exception {
		signIn("ann@acme", "4nn");
		String owner = "/web/tn/acme/user/ann";
		String[] appAndType = newFormType(owner);
		String app = appAndType[0];
		String type = appAndType[1];
		// a new form type is in production (DeployState's first literal) and counted at once
		String listed = "/app/" + app + "/formorflowtype/" + type + "/toggledeploy?_method=post";
		HttpResponse<String> r = program.get("/web/tn/acme/productionforms");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().matches("(?s).*Forms and flows in production: [1-9].*"));
		// "Back to development" posts, then shows the page again
		String back = find("<form method=\"post\" action=\"[^\"]*?/obvefen(/web/tn/acme/u/[-0-9a-f]+"
				+ Pattern.quote(listed) + ")\" onsubmit=\"return postXml\\(this, 'productionforms'\\)\"", r.body());
		r = program.post(back);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(!program.get("/web/tn/acme/productionforms").body().contains(listed));
		// and back to production from the application's forms page
		r = program.get(owner + "/app/" + app + "/formtype");
		String toggle = "formorflowtype/" + type + "/toggledeploy";
		assertTrue(r.body(), r.body().contains("<td>DEVELOPMENT<form method=\"post\" action=\"" + toggle + "\""));
		assertEquals(200, program.post(owner + "/app/" + app + "/" + toggle).statusCode());
		assertTrue(program.get("/web/tn/acme/productionforms").body().contains(listed));
		// an id that is neither a form type nor a flow type
		assertEquals(404, program.post(owner + "/app/" + app + "/formorflowtype/nosuch/toggledeploy").statusCode());
	}

	@Test
	public void theTenantAdminSeesTheSubmissionUsage() throws Exception {
		signIn("ann@acme", "4nn");
		String owner = "/web/tn/acme/user/ann";
		String[] appAndType = newFormType(owner);
		HttpResponse<String> r = program.post(owner + "/app/" + appAndType[0] + "/formtype/" + appAndType[1]);
		assertEquals(r.body(), 302, r.statusCode());
		String form = program.location(r);
		assertEquals(200, program.post(form.substring(0, form.indexOf('?')), "formAction", "Submit").statusCode());
		r = program.get("/web/tn/acme/submissions");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().matches("(?s).*<tr><td>\\d{4}-\\w+</td><td>1</td><td>1</td></tr>.*"));
		r = program.get("/web/tn/acme/submissions?media-type=json");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().matches("\\{\"sc\":\\[\"1\"\\],\"scp\":\\[\"1\"\\],.*\"plan\":\"Unknown\"}"));
	}

	@Test
	public void anApiKeySignsTheUserOfItsSessionIn() throws Exception {
		// the tenant admin signs in as dora: the session is tracked under a session key
		String session = sessionId(signIn("ann@acme", "4nn"), null);
		HttpResponse<String> r = program.get("/web/tn/acme/subject/dora/loginas");
		assertEquals(r.body(), 302, r.statusCode());
		session = sessionId(r, session);
		String sessionKey = find("session key=(\\S+) => sessionId=" + session, SessionListener.getSnapshot());
		// the auto-login key of that session, as the container sign-on hands it to forms clients
		String apikey = ResourceKey.generateAutoLoginKey(new ResourceKey(sessionKey,
				ResourceKey.AUTO_LOGIN_RESOURCE_ID));
		program.newSession();
		assertEquals(302, program.get("/web/tn/acme/user/dora/app").statusCode());
		r = program.get("/web/tn/acme/user/dora/app?apikey=" + apikey);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<title>Applications</title>"));
		// the key stays in the session (apikey.autologin)
		assertEquals(200, program.get("/web/tn/acme/user/dora/app").statusCode());
		// the key with its first block cut off is no key
		byte[] key = org.apache.commons.codec.binary.Base64.decodeBase64(java.net.URLDecoder.decode(apikey, "UTF-8"));
		try {
			ResourceKey.parse(java.util.Arrays.copyOfRange(key, 16, key.length));
			fail("a key cut short was taken");
		} catch (RuntimeException expected) {
		}
	}

	/** The JSESSIONID a response sets, else the one known before. */
	private static String sessionId(HttpResponse<String> r, String before) {
		for (String c : r.headers().allValues("Set-Cookie")) {
			if (c.startsWith("JSESSIONID=")) {
				return c.substring("JSESSIONID=".length(), c.indexOf(';'));
			}
		}
		return before;
	}

	@Test
	public void guardsRefuseTheWrongUser() throws Exception {
		// a designer of acme can't open the tenant admin's pages
		signIn("dora@acme", "d0ra");
		assertEquals(403, program.get("/web/tn/acme/manage").statusCode());
		assertEquals(403, program.get("/web/tn/acme/productionforms").statusCode());
		// a signed-out request to a user's applications goes to sign-in
		program.newSession();
		HttpResponse<String> r = program.get("/web/tn/acme/user/ann/app");
		assertEquals(302, r.statusCode());
		assertEquals("/web/tn/acme/login?target-uri=%2Fobvefen%2Fweb%2Ftn%2Facme%2Fuser%2Fann%2Fapp"
				+ "&message-error=Access+Denied.+Authentication+required.", program.location(r));
	}
}
