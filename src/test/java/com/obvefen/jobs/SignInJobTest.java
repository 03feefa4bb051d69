/*
 * Drives sign-in and sign-out over HTTP against a program started once for the whole class. It
 * covers the form sign-in and its chain of redirects to the tenant page, a refused password, the
 * auth status resource used by scripts, a tenant's own sign-in page, the auth token parameter and
 * the rule-timeout switch. The program is created in start before any test and closed in stop
 * after all of them. Each test calls newSession first, so its checks of being signed in or out do
 * not rest on what another test left behind.
 */
package com.obvefen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galranex.forms.util.RuleObserver;
import com.obvefen.RunningProgram;

/** Signing in to the started program (its own users) and out again. */
public class SignInJobTest {

	/**
	 * Shared by every test of the class: it is set once in start and closed in stop, so no test
	 * may close it.
	 */
	private static RunningProgram program;

	@BeforeClass
	public static void start() {
		program = new RunningProgram("signin");
	}

	@AfterClass
	public static void stop() {
		program.close();
	}

	@Test
	public void theAdministratorSignsInLandsOnTheTenantPageAndSignsOut() throws Exception {
		program.newSession();
		// The sign-in page is recognised by its hidden lAction field, the same name and value the
		// post below sends.
		assertTrue(program.get("/web/login").body().contains("name=\"lAction\" value=\"Login\""));
		HttpResponse<String> r = program.post("/web/login", "lAction", "Login", "username", "admin", "password",
				"admin");
		// A good sign-in answers 302 instead of a page. The test follows each Location by hand,
		// first to the user's manage path and then to the tenant's, before it gets a 200.
		assertEquals(302, r.statusCode());
		assertEquals("/web/tn/d/u/976da6a4-715d-4ed0-a0d6-b7990576b65b/manage", program.location(r));
		r = program.get(program.location(r));
		assertEquals("/web/tn/d/manage", program.location(r));
		r = program.get(program.location(r));
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<tr><th>Tenant</th><td>d</td></tr>"));

		// Signing out also redirects, and the later request for the tenant page shows that the
		// session lost its user, not only that the logout answered.
		r = program.get("/web/logout");
		assertEquals(302, r.statusCode());
		assertTrue(program.location(r), program.location(r).startsWith("/web/login"));
		// signed out: the tenant page sends to sign-in again
		r = program.get("/web/tn/d/manage");
		assertEquals(302, r.statusCode());
		assertTrue(program.location(r), program.location(r).startsWith("/web/tn/d/login?target-uri="));
	}

	@Test
	public void aWrongPasswordStaysOnTheSignInPage() throws Exception {
		program.newSession();
		HttpResponse<String> r = program.post("/web/login", "lAction", "Login", "username", "admin", "password",
				"wrong");
		// A failed sign-in answers 200 with the page and its error instead of a redirect, and the
		// tenant page still redirects, so no user was attached.
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<p class=\"message-error\">Invalid user name or password</p>"));
		assertEquals(302, program.get("/web/tn/d/manage").statusCode());
	}

	@Test
	public void jsClientsSignInThroughTheAuthStatusResource() throws Exception {
		program.newSession();
		HttpResponse<String> r = program.get("/web/auth");
		assertEquals("x={\"status\":2}", r.body()); // not signed in
		// The user name, password and tenant go as URL-encoded JSON in the state parameter; the
		// reply starts with x= and ends with the status that the plain query below repeats.
		r = program.get("/web/auth?state=" + java.net.URLEncoder.encode(
				"{\"userName\":\"admin\",\"password\":\"admin\",\"tenantId\":\"d\"}", "UTF-8"));
		assertTrue(r.body(), r.body().startsWith("x={\"userName\":\"admin\",") && r.body().endsWith("\"status\":4}"));
		assertEquals("x={\"userName\":\"admin\",\"status\":4}", program.get("/web/auth").body());
		assertEquals("x={\"status\":4}", program.get("/web/auth?action=logout").body());
		assertEquals("x={\"status\":2}", program.get("/web/auth").body());
	}

	@Test
	public void aPostOnTheAuthResourceShowsTheSignInPage() throws Exception {
		program.newSession();
		HttpResponse<String> r = program.post("/web/auth");
		assertEquals(200, r.statusCode());
		// its form posts to the sign-in, not back to /auth
		assertTrue(r.body(), r.body().contains("<form method=\"post\" id=\"login-form\" action=\"login\">"));
		r = program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		assertEquals(302, r.statusCode());
		assertEquals("x={\"userName\":\"admin\",\"status\":4}", program.get("/web/auth").body());
	}

	@Test
	public void aSignedInPageShowsTheSignOutWhichKeepsTheLocale() throws Exception {
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		HttpResponse<String> r = program.get("/web/tn/d/manage");
		assertTrue(r.body(), r.body().contains("<p class=\"signout\"><a href=\"/obvefen/web/tn/d/logout\">Sign out</a></p>"));
		// The expected Location drops both the /obvefen prefix and the target-uri, keeping
		// locale=de as its only parameter.
		r = program.get("/web/tn/d/logout?target-uri=/obvefen/web/tn/d/login&locale=de");
		assertEquals("/web/tn/d/login?locale=de", program.location(r));
		r = program.get("/web/tn/d/login?locale=de");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), !r.body().contains("Sign out"));
	}

	@Test
	public void aTenantsOwnSignInPageSignsItsUserInByName() throws Exception {
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		// Creates tenant acme by posting the tenant form as XML. The new session that follows
		// drops the administrator, so the sign-in below stands on its own.
		HttpResponse<String> r = program.postXml("/web/tn?edit=true", "<form><T>acme</T><TN>Acme</TN><TD>Acme Inc.</TD>"
				+ "<SMC>Default</SMC><U>ann</U><P1>4nn</P1><TE>ann@acme.example</TE></form>");
		assertTrue(r.body(), r.body().contains("Tenant acme was successfully added."));
		program.newSession();
		r = program.get("/web/tn/acme/login");
		assertTrue(r.body(), r.body().contains("<input type=\"hidden\" name=\"tenantId\" value=\"acme\">"));
		// what the page posts: the bare user name and the hidden tenant
		r = program.post("/web/tn/acme/login", "username", "ann", "password", "4nn", "tenantId", "acme", "lAction", "Login");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals("/web/tn/acme/manage", program.location(r));
	}

	@Test
	public void anAuthTokenKeepsItsSignedInUserAndSignsNobodyIn() throws Exception {
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		// While signed in, the token parameter does not disturb the session: the tenant page still
		// answers 200.
		assertEquals(200, program.get("/web/tn/d/manage?obvefen.auth.token=abc").statusCode());
		// a token that no sign-in gave: the visitor is sent to sign in
		program.newSession();
		HttpResponse<String> r = program.get("/web/tn/d/manage?obvefen.auth.token=abc");
		assertEquals(302, r.statusCode());
		assertTrue(program.location(r), program.location(r).startsWith("/web/tn/d/login?target-uri="));
		assertEquals("x={\"status\":2}", program.get("/web/auth").body());
	}

	@Test
	public void onlyAnAdministratorSwitchesTheRulesTimeout() throws Exception {
		// The timeout is read through a static getter, so the test sees the running program's
		// value directly.
		long timeout = RuleObserver.getTimeout();
		program.newSession();
		// Before sign-in the page still answers 200, but the parameter leaves the timeout
		// unchanged.
		assertEquals(200, program.get("/web/login?rule-timeout=" + (timeout + 1)).statusCode());
		assertEquals(timeout, RuleObserver.getTimeout());
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		program.get("/web/tn/d/manage?rule-timeout=" + (timeout + 1));
		assertEquals(timeout + 1, RuleObserver.getTimeout());
		// Puts the timeout back so that later tests in this JVM see the original value.
		program.get("/web/tn/d/manage?rule-timeout=" + timeout);
	}
}
