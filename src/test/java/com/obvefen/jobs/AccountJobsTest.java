/*
 * End-to-end tests of the account features of a running program for tenant acme: password reset,
 * sign-in as another user, profile editing, tenant isolation, activation, self-registration,
 * signatures and keys, and vacuuming deleted submissions. One program and one GreenMail SMTP
 * server are started once for the class and shared by every test. Each test starts its own session
 * through signIn or a fresh admin login, so the cookies a test sees are its own. State written to
 * the server (passwords, profiles, submissions, mail counts) still carries over between tests, so
 * tests measure mail by the count seen before they act.
 */
package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.obvefen.RunningProgram;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

/**
 * The accounts of tenant acme (tenant admin ann, designer dora). The
 * program sends its mail to a test SMTP server; the links in it are followed as a user would.
 */
public class AccountJobsTest {

	/**
	 * Directory the program is told to keep its signing keys in; the keys test reads public.key
	 * from here to see that it changes.
	 */
	private static final String KEYS = "target/keys-accounts";
	private static GreenMail mail;
	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Binding port 0 makes the OS pick a free port; the socket is closed again so GreenMail
		// can bind the same port and the program can be pointed at it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		mail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// The program sends its mail to the GreenMail port and keeps its keys under KEYS, which
		// lets the tests read both.
		program = new RunningProgram("accounts", true, "--spring.mail.port=" + port,
				"--obvefen.signature.key.location=" + KEYS);
		// Sets up acme as the administrator: the tenant with its admin ann, then the designers
		// dora and rita, which the tests expect to exist.
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		HttpResponse<String> r = program.postXml("/web/tn?edit=true", "<form><T>acme</T><TN>Acme</TN><TD>Acme Inc.</TD>"
				+ "<SMC>Default</SMC><U>ann</U><P1>4nn</P1><TE>ann@acme.example</TE></form>");
		assertTrue(r.body(), r.body().contains("Tenant acme was successfully added."));
		// Adding users to acme is done as ann, acme's tenant admin, in a fresh session.
		signIn("ann", "4nn");
		r = program.postXml("/web/tn/acme/user?edit=true", "<form><Tenant>acme</Tenant><U>dora</U><P1>d0ra</P1>"
				+ "<FN>Dora</FN><LN>Designer</LN><Email>dora@acme.example</Email><Role>obvefen.Designer</Role></form>");
		assertTrue(r.body(), r.body().contains("User dora was successfully added."));
		r = program.postXml("/web/tn/acme/user?edit=true", "<form><Tenant>acme</Tenant><U>rita</U><P1>r1ta</P1>"
				+ "<Email>rita@acme.example</Email><Role>obvefen.Designer</Role></form>");
		assertTrue(r.body(), r.body().contains("User rita was successfully added."));
	}

	@AfterClass
	public static void stop() {
		program.close();
		mail.stop();
	}


	/** Signs a user of acme in, in a new session; the redirect after sign-in. */
	private static String signIn(String user, String password) throws Exception {
		program.newSession();
		HttpResponse<String> r = program.post("/web/login", "lAction", "Login", "username", user + "@acme",
				"password", password);
		assertEquals(r.body(), 302, r.statusCode());
		return program.location(r);
	}

	/** The text of the last mail to an address, after waiting for it. */
	private static String lastMailTo(String address, int count) throws Exception {
		// count is the total number of messages the server must hold, not a count per address,
		// which is why callers pass the count they saw before acting plus one. If nothing arrives
		// within 10 seconds the test fails.
		assertTrue("mail to " + address, mail.waitForIncomingEmail(10000, count));
		String text = null;
		// Each match overwrites text, so only the last message listed is returned, as subject,
		// newline and body text.
		for (MimeMessage m : mail.getReceivedMessagesForDomain(address)) {
			text = m.getSubject() + "\n" + text(m);
		}
		assertTrue("no mail to " + address, text != null);
		return text;
	}

	/**
	 * Walks a MIME part depth first. A multipart is the concatenation of its parts' texts, a
	 * String content is returned as is, and any other content (such as a binary attachment) adds
	 * nothing.
	 */
	private static String text(Part p) throws Exception {
		Object content = p.getContent();
		if (content instanceof Multipart) {
			StringBuilder sb = new StringBuilder();
			Multipart mp = (Multipart) content;
			for (int i = 0; i < mp.getCount(); i++) {
				sb.append(text(mp.getBodyPart(i)));
			}
			return sb.toString();
		}
		return content instanceof String ? (String) content : "";
	}


	/** The path below /obvefen of a link in a mail. */
	private static String path(String url) {
		return url.substring(url.indexOf("/obvefen") + "/obvefen".length());
	}

	@Test
	public void aForgottenPasswordIsResetThroughTheMailedLink() throws Exception {
		program.newSession();
		// Counting mail before acting lets the waits below ask for one and then two new messages,
		// whatever earlier tests sent.
		int before = mail.getReceivedMessages().length;
		HttpResponse<String> r = program.get("/web/tn/acme/login");
		assertTrue(r.body(), r.body().contains("name=\"fpAction\""));
		// The forgot-password action on acme's login page starts the reset and redirects to a
		// confirmation page; the mail with the reset link is sent as a side effect.
		r = program.post("/web/tn/acme/login", "fpAction", "ForgotPassword", "username", "rita", "tenantId", "acme");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals("/web/forgotPassword", program.location(r));
		r = program.get("/web/forgotPassword");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("link to reset your password has been sent"));
		// The reset link is taken from the href of the first mail that arrives after the request.
		String link = find("href='([^']*fpAction=ResetPassword[^']*)'", lastMailTo("rita@acme.example", before + 1));
		assertTrue(link, link.contains("/web/login?fpAction=ResetPassword&passwordChangeToken="));

		// the link carries _method=post: opened with GET, it posts the reset
		String token = find("passwordChangeToken=([^&]+)", link);
		// The reset is triggered with a plain GET of the mailed link, because the link itself says
		// it should be treated as a post.
		r = program.get(path(link));
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals("/web/resetPassword", program.location(r));
		assertTrue(program.get("/web/resetPassword").body().contains("Your password has been reset"));
		// The second mail holds the new password, which is then used to sign rita in.
		String password = find("Your password has been reset to: ([-0-9a-zA-Z]+)",
				lastMailTo("rita@acme.example", before + 2));
		assertTrue(signIn("rita", password).matches("/web/tn/acme/u/[-0-9a-f]+/app"));
		// the token is used up
		r = program.post("/web/login", "fpAction", "ResetPassword", "passwordChangeToken", token, "username", "rita",
				"tenantId", "acme");
		// Replaying the same token no longer resets anything; the program sends the user to
		// "/web/" instead of the reset page.
		assertEquals("/web/", program.location(r));
	}

	@Test
	public void theTenantAdminSignsInAsAnotherUser() throws Exception {
		signIn("ann", "4nn");
		// As ann, loginas switches the session to dora; /web/auth then reports dora as the
		// signed-in user.
		HttpResponse<String> r = program.get("/web/tn/acme/subject/dora/loginas");
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.location(r), program.location(r).matches("/web/tn/acme/u/[-0-9a-f]+/app"));
		r = program.get(program.location(r));
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<title>Applications</title>"));
		assertEquals("x={\"userName\":\"dora\",\"status\":4}", program.get("/web/auth").body());
	}

	@Test
	public void aUserChangesHerProfile() throws Exception {
		signIn("dora", "d0ra");
		HttpResponse<String> r = program.get("/web/tn/acme/subject/dora/profile?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("name=\"UserName\" value=\"dora\""));
		// Dora changes her own first name and password; from here on in this test she signs in
		// with "n3w".
		r = program.postXml("/web/tn/acme/subject/dora/profile", "<form><UserName>dora</UserName><FirstName>Doris</FirstName>"
				+ "<P1>n3w</P1></form>");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(signIn("dora", "n3w").matches("/web/tn/acme/u/[-0-9a-f]+/app"));
		// the tenant admin sees the new first name in the profile form's data
		signIn("ann", "4nn");
		r = program.get("/web/tn/acme/subject/dora/profile?edit=true");
		// The edit page embeds the form data URL-encoded, so the expected fragment is encoded the
		// same way before searching.
		assertTrue(r.body(), r.body().contains(java.net.URLEncoder.encode("FirstName:\"Doris\"", "UTF-8")));
		// the full profile form the page includes: a changed name is stored
		String form = program.openEmbedded(r.body());
		program.set(form, program.controls(form).get("Last name"), "Framed");
		r = program.post(form, "formAction", "Submit");
		// The success message may be in the body or only in the redirect location, so both are
		// searched together.
		assertTrue(r.body(), (r.body() + program.location(r)).contains("message=The+profile+was+saved."));
		r = program.get("/web/tn/acme/subject/dora/profile?edit=true");
		assertTrue(r.body(), r.body().contains(java.net.URLEncoder.encode("LastName:\"Framed\"", "UTF-8")));
		// and saves the profile with the roles and the enabled flag the page holds: dora stays a designer
		String roles = find("name=\"Role\" value=\"([^\"]*)\"", r.body());
		assertEquals("obvefen.Designer", roles);
		assertTrue(r.body(), r.body().contains("<option value=\"true\" selected>"));
		r = program.postXml("/web/tn/acme/subject/dora/profile", "<form><UserName>dora</UserName><LastName>D.</LastName>"
				+ "<Role>" + roles + "</Role><Enabled>true</Enabled></form>");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(signIn("dora", "n3w").matches("/web/tn/acme/u/[-0-9a-f]+/app"));
		// the administrator keeps the administrator's roles when saving his own profile
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		r = program.get("/web/tn/d/subject/admin/profile?edit=true");
		roles = find("name=\"Role\" value=\"([^\"]*)\"", r.body());
		// The Role element is left out when the admin's page holds no role value; landing on
		// /manage after a new login shows his administrator access survived the save.
		program.postXml("/web/tn/d/subject/admin/profile", "<form><UserName>admin</UserName><FirstName>Ada</FirstName>"
				+ (roles.isEmpty() ? "" : "<Role>" + roles + "</Role>") + "<Enabled>true</Enabled></form>");
		program.newSession();
		r = program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		assertTrue(program.location(r), program.location(r).matches("/web/tn/d/u/[-0-9a-f]+/manage"));
		// the designer's own profile page offers neither
		signIn("dora", "n3w");
		// Dora's own edit page has no Role field, so a designer cannot change her own roles.
		assertTrue(!program.get("/web/tn/acme/subject/dora/profile?edit=true").body().contains("name=\"Role\""));
		// the maximum attachment size the tenant admin sets stays when dora saves her own profile
		signIn("ann", "4nn");
		// Ann sets dora's MaxAttachmentSize to 2048. Dora then saves her profile without that
		// field, and the value must still be 2048.
		program.postXml("/web/tn/acme/subject/dora/profile", "<form><UserName>dora</UserName><Role>obvefen.Designer</Role>"
				+ "<Enabled>true</Enabled><MaxAttachmentSize>2048</MaxAttachmentSize></form>");
		assertTrue(program.get("/web/tn/acme/subject/dora/profile?edit=true").body().contains(
				"name=\"MaxAttachmentSize\" value=\"2048\""));
		signIn("dora", "n3w");
		assertEquals(200, program.postXml("/web/tn/acme/subject/dora/profile", "<form><UserName>dora</UserName>"
				+ "<FirstName>Dora</FirstName></form>").statusCode());
		signIn("ann", "4nn");
		r = program.get("/web/tn/acme/subject/dora/profile?edit=true");
		assertTrue(r.body(), r.body().contains("name=\"MaxAttachmentSize\" value=\"2048\""));
	}

	/** A tenant admin of another tenant gets none of a user's profile, security, key, signature and wizards pages. */
	@Test
	public void theAccountPagesRefuseAnotherTenantsAdmin() throws Exception {
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		// Creates a second tenant, beta, whose admin chief is used to probe acme's and the default
		// tenant's pages.
		program.postXml("/web/tn?edit=true", "<form><T>beta</T><SMC>Default</SMC><U>chief</U><P1>ch1ef</P1></form>");
		program.newSession();
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "chief@beta", "password", "ch1ef")
				.statusCode());
		// Both a user of another tenant and the default tenant's administrator must be refused
		// with 403, for every page listed.
		for (String s : new String[] { "/web/tn/acme/subject/dora/", "/web/tn/d/subject/admin/" }) {
			for (String page : new String[] { "profile?edit=true", "security", "uploadsignature?edit=true", "keys", "signature" }) {
				assertEquals(s + page, 403, program.get(s + page).statusCode());
			}
			// The wizards page is exercised with a POST, since that is how it is submitted.
			assertEquals(s + "wizards", 403, program.postXml(s + "wizards", "<form><fa>1 2</fa></form>").statusCode());
		}
		// Saving another tenant's user's profile is refused too, while chief's own profile page is
		// still allowed.
		assertEquals(403, program.postXml("/web/tn/acme/subject/dora/profile", "<form><UserName>dora</UserName>"
				+ "<LastName>ByChief</LastName></form>").statusCode());
		assertEquals(200, program.get("/web/tn/beta/subject/chief/profile?edit=true").statusCode());
		// acme's tenant admin still sets her users' wizards
		signIn("ann", "4nn");
		assertTrue(program.postXml("/web/tn/acme/subject/dora/wizards", "<form><fa>1 2</fa></form>").body()
				.contains("Wizards successfully updated"));
	}

	@Test
	public void aNewUserActivatesHerAccountFromTheMail() throws Exception {
		signIn("ann", "4nn");
		// The mail count taken before the user is added lets lastMailTo wait for exactly the
		// activation mail.
		int before = mail.getReceivedMessages().length;
		HttpResponse<String> r = program.postXml("/web/tn/acme/user?edit=true", "<form><Tenant>acme</Tenant><U>eve</U>"
				+ "<P1>3ve</P1><Email>eve@acme.example</Email><Anonymous>Yes</Anonymous></form>");
		assertTrue(r.body(), r.body().contains("User eve was successfully added."));
		String link = find("href=\"([^\"]*/activate/[^\"]*)\"", lastMailTo("eve@acme.example", before + 1));
		assertTrue(link, link.contains("/web/tn/acme/subject/eve/activate/"));
		// not yet activated
		program.newSession();
		// Before activation, login does not redirect (200 instead of 302), so the user is not
		// signed in.
		r = program.post("/web/login", "lAction", "Login", "username", "eve@acme", "password", "3ve");
		assertEquals(200, r.statusCode());
		r = program.get(path(link));
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("successfully activated"));
		// After the link is opened, the same credentials sign in with a redirect.
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "eve@acme", "password", "3ve")
				.statusCode());
		// a user of the default tenant is activated at /tn/d/user/{u}/activate/{id}
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		before = mail.getReceivedMessages().length;
		r = program.postXml("/web/tn/d/user?edit=true", "<form><Tenant>d</Tenant><U>sam</U><P1>s4m</P1>"
				+ "<Email>sam@d.example</Email><Anonymous>Yes</Anonymous></form>");
		assertTrue(r.body(), r.body().contains("User sam was successfully added."));
		link = find("href=\"([^\"]*/activate/[^\"]*)\"", lastMailTo("sam@d.example", before + 1));
		// In the default tenant the activation link has /user/ in the place where acme's link has
		// /subject/.
		assertTrue(link, link.contains("/web/tn/d/user/sam/activate/"));
		program.newSession();
		r = program.get(path(link));
		assertTrue(r.body(), r.body().contains("account was successfully activated"));
		// Opening the link a second time reports the account as already activated.
		assertTrue(program.get(path(link)).body().contains("This user has already been activated."));
	}

	/** The default tenant's self-registered users are designers: such a user is added (once). */
	@Test
	public void aSelfRegisteredDesignerJoinsTheDefaultTenant() throws Exception {
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		// the tenant settings page, its fields as its script posts them, with self-registration as designers
		StringBuilder xml = new StringBuilder("<form>");
		// Copies the current values of the settings page so the post below keeps them. Only hidden
		// and text inputs whose name is followed directly by a non-empty value are matched, so
		// empty fields are not sent.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<input type=\"(?:hidden|text)\"[^>]* name=\"([^\"]+)\""
				+ " value=\"([^\"]+)\"").matcher(program.get("/web/tn/d?edit=true").body());
		while (m.find()) {
			xml.append('<').append(m.group(1)).append('>').append(m.group(2)).append("</").append(m.group(1)).append('>');
		}
		// Anon and Role are appended after the copied fields to switch on self-registration as
		// designers.
		program.postXml("/web/tn/d?edit=true", xml.append("<Anon>Yes</Anon><Role>obvefen.Designer</Role></form>").toString());
		assertTrue(program.get("/web/tn/d?edit=true").body().contains("name=\"Role\" value=\"obvefen.Designer\""));
		// a sign-up as signup.xsl posts it
		HttpResponse<String> r = program.postXml("/web/tn/d/user?edit=true", "<form><Tenant>d</Tenant><Anonymous>true</Anonymous>"
				+ "<U>sue</U><P1>s0e</P1><Email>sue@d.example</Email></form>");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("User sue was successfully added."));
	}

	@Test
	public void theTenantAdminUploadsASignatureAndNewKeysAreMade() throws Exception {
		signIn("ann", "4nn");
		HttpResponse<String> r = program.get("/web/tn/acme/subject/dora/uploadsignature?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("name=\"signature-file\""));
		String b = "----sig";
		// A hand-built multipart body: each part starts with "--" plus the boundary, lines end in
		// CRLF, and the last boundary ends with "--". It holds the file part and the action field.
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"signature-file\"; filename=\"s.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\nPNGDATA\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nUpload/Delete\r\n--" + b + "--\r\n";
		r = program.send("POST", "/web/tn/acme/subject/dora/uploadsignature?edit=true", "multipart/form-data; boundary=" + b,
				body);
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.location(r), program.location(r).contains("message=Successfully added signature for dora"));
		r = program.get("/web/tn/acme/subject/dora/signature");
		assertEquals(200, r.statusCode());
		// The stored bytes come back with the content type they were uploaded with.
		assertEquals("image/png", r.headers().firstValue("Content-Type").get());
		assertEquals("PNGDATA", r.body());
		r = program.get("/web/tn/acme/subject/dora/security");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<img src=\"signature\""));
		assertTrue(r.body(), r.body().contains("href=\"uploadsignature?edit=true\""));
		// the manage page leaves out the wizards (administrators in SaaS only)
		assertTrue(!program.get("/web/tn/acme/subject/dora/manage").body().contains("wizards"));
		// not to the signed-out, nor to another user; dora sees her own, without the upload link
		program.newSession();
		// orElse("") covers a response with no Content-Type; signed out, the response must not be
		// the PNG.
		assertTrue(!"image/png".equals(program.get("/web/tn/acme/subject/dora/signature").headers()
				.firstValue("Content-Type").orElse("")));
		signIn("ann", "4nn");
		// Ann signs in as rita, who must not get dora's signature; ann signs in again after each
		// loginas because loginas leaves the session as the other user.
		program.get("/web/tn/acme/subject/rita/loginas");
		assertTrue(!program.get("/web/tn/acme/subject/dora/signature").body().equals("PNGDATA"));
		signIn("ann", "4nn");
		program.get("/web/tn/acme/subject/dora/loginas");
		assertEquals("PNGDATA", program.get("/web/tn/acme/subject/dora/signature").body());
		r = program.get("/web/tn/acme/subject/dora/security");
		// As dora herself, the security page shows the signature but has no upload link.
		assertTrue(r.body(), r.body().contains("<img src=\"signature\"") && !r.body().contains("uploadsignature"));
		signIn("ann", "4nn");
		Path key = Paths.get(KEYS, "public.key");
		// The public key file is read before and after the keys page so the test can see that it
		// was written again.
		String before = new String(Files.readAllBytes(key), StandardCharsets.US_ASCII);
		r = program.get("/web/tn/acme/subject/dora/keys");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("New signing keys were generated."));
		assertNotEquals(before, new String(Files.readAllBytes(key), StandardCharsets.US_ASCII));
	}

	/** In a new application and form type of the owner, one submission, then deleted. */
	private static void submitAndDelete(String owner) throws Exception {
		HttpResponse<String> r = program.post(owner + "/app", "edit", "true", "new", "true");
		String type = owner + "/app/" + find("action=\"app/([^\"]+)\"", r.body()) + "/formtype";
		program.post(type, "edit", "true");
		type += "/" + find("<td><a href=\"formtype/([^\"]+)\">", program.get(type).body());
		String form = program.location(program.post(type));
		assertEquals(200, program.post(form.substring(0, form.indexOf('?')), "formAction", "Submit").statusCode());
		assertEquals(200, program.post(type + "/submissions?q=list", "_method", "DELETE").statusCode());
	}

	/** The deleted submissions of a tenant still stored. */
	private static int deleted(String tenant) throws Exception {
		try (java.sql.Connection c = com.obvefen.billing.database.DBUtil.getConnection();
				java.sql.PreparedStatement s = c.prepareStatement(
						"SELECT COUNT(*) FROM \"formsubmission\" WHERE \"tenantid\" = ? AND \"deleted\" IS NOT NULL")) {
			s.setString(1, tenant);
			try (java.sql.ResultSet r = s.executeQuery()) {
				r.next();
				return r.getInt(1);
			}
		}
	}

	@Test
	public void theAdministratorVacuumsDeletedSubmissions() throws Exception {
		signIn("ann", "4nn");
		submitAndDelete("/web/tn/acme/user/ann");
		// a tenant admin may not, not even in her own tenant
		assertEquals(403, program.post("/web/tn/acme/vacuum").statusCode());
		assertEquals(403, program.post("/web/vacuum").statusCode());
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		submitAndDelete("/web/tn/d/user/admin");
		// Each tenant now holds exactly one deleted submission, made by ann in acme and by admin
		// in d.
		assertEquals(1, deleted("acme"));
		assertEquals(1, deleted("d"));
		// the tenant's deleted submissions, whoever made them
		HttpResponse<String> r = program.post("/web/tn/acme/vacuum");
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals(0, deleted("acme"));
		assertEquals(1, deleted("d"));
		// all tenants'
		signIn("ann", "4nn");
		submitAndDelete("/web/tn/acme/user/ann");
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		// The global vacuum empties every tenant's deleted submissions, here both acme's new one
		// and d's.
		assertEquals(200, program.post("/web/vacuum").statusCode());
		assertEquals(0, deleted("acme"));
		assertEquals(0, deleted("d"));
	}
}
