package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.obvefen.RunningProgram;

/** D2, D3, D5: licence, download and buy-now pages of a SaaS program (obvefen.standalone=false). */
public class LicensingJobsTest {

	private static RunningProgram program;
	private static GreenMail mail;

	@BeforeClass
	public static void start() throws Exception {
		int port, mailPort; // a port of its own: the billing stand-in's URL names the server's port
		try (java.net.ServerSocket s = new java.net.ServerSocket(0); java.net.ServerSocket m = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
			mailPort = m.getLocalPort();
		}
		mail = new GreenMail(new ServerSetup(mailPort, "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		program = new RunningProgram("licensing", true, "--obvefen.standalone=false", "--server.port=" + port,
				"--spring.mail.port=" + mailPort);
		HttpResponse<String> r = program.post("/web/login", "lAction", "Login", "username", "obvefen@d", "password", "admin");
		assertEquals(302, r.statusCode()); // the global user of a SaaS program signs in as user@tenant
	}

	@AfterClass
	public static void stop() {
		program.close();
		mail.stop();
	}

	@Test
	public void theLicenceAndDownloadPagesListNoLicence() throws Exception {
		HttpResponse<String> r = program.get("/web/tn/d/purchase");
		assertEquals("/web/tn/d/user/obvefen/licenses/DL", program.location(r));
		r = program.get(program.location(r));
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<h1>Licences</h1>"));
		assertTrue(r.body(), r.body().contains("<p id=\"no-licenses\">There are no licences.</p>"));

		r = program.get("/web/tn/d/download");
		assertEquals("/web/tn/d/user/obvefen/download", program.location(r));
		r = program.get(program.location(r));
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<h1>Download</h1>"));
	}

	/** D2, D3: the licence request form asks the licence generator, which refuses: no licence. */
	@Test
	public void aLicenceRequestIsRefused() throws Exception {
		String form = program.openForm(find("<a href=\"([^\"]+)\">Request a licence</a>",
				program.get("/web/tn/d/user/obvefen/licenses/DL").body()));
		program.set(form, program.controls(form).get("Customer name"), "Acme Widgets");
		HttpResponse<String> r = program.post(form, "formAction", "Submit");
		assertTrue(r.body(), r.body().contains("register%3FDL%3DDL.+HTTP+status+500&amp;title=Error"));
		assertTrue(program.get("/web/tn/d/user/obvefen/licenses/DL").body().contains("There are no licences."));
	}

	/**
	 * D5: a cloud tenant's admin buys the service in the buy-now form of obvefen.com; the billing
	 * service answers unpaid and the form tells so: the licence is not upgraded.
	 */
	@Test
	public void buyingTheCloudServiceIsAnsweredUnpaid() throws Exception {
		HttpResponse<String> r = program.postXml("/web/tn?edit=true", "<form><T>shop</T><TN>Shop</TN><U>owner</U>"
				+ "<P1>0wner</P1><TE>owner@shop.example</TE></form>");
		assertTrue(r.body(), r.body().contains("Tenant shop was successfully added."));
		program.newSession();
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "owner@shop", "password",
				"0wner").statusCode());
		// the form CloudBuyNowResource embeds
		String form = program.openForm("/web/tn/obvefen.com/user/designer/app/_EGlcYNLtEeS1raCvUyACXg/formtype/"
				+ "_IPBRYNLtEeS1raCvUyACXg?embed=true&_data=" + java.net.URLEncoder.encode("(Tenant:shop,SaaSPlan:Trial)", "utf-8"));
		java.util.Map<String, String> c = program.controls(form);
		String[][] values = { { "Plan", "Pro" }, { "First name", "Olga" }, { "Last name", "Owner" },
				{ "Email address", "owner@shop.example" }, { "Email address for invoices", "billing@shop.example" } };
		for (String[] v : values) {
			program.set(form, c.get(v[0]), v[1]);
		}
		r = program.post(form, "formAction", "Submit");
		assertTrue(r.body(), r.body().contains("message=Internal+Error%3A+Unable+to+create+Client.+The+license+was+not+upgraded."));
		assertTrue(mail.waitForIncomingEmail(10000, 1)); // the vendor is told, at the address for invoices
		assertEquals("[ERROR] Failure upgrading cloud tenant shop", mail.getReceivedMessages()[0].getSubject());
		program.newSession(); // the other jobs are the global user's
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "obvefen@d", "password", "admin")
				.statusCode());
	}
}
