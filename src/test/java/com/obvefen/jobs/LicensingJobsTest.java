package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.obvefen.RunningProgram;

/**
 * Licence, download, buy-now, provisioning and autobill pages of a SaaS program
 * (obvefen.standalone=false). The program runs on MariaDB when OBVEFEN_TEST_MARIADB_URL names a
 * database (user and password obvefen; .ci/run starts one), else on HSQLDB, where the autobill
 * report (MySQL's SQL) is skipped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicensingJobsTest {

	private static final String MARIADB = System.getenv("OBVEFEN_TEST_MARIADB_URL");
	private static GreenMail mail;
	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		mail = new GreenMail(new ServerSetup(freePort(), "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// a port of its own: the billing stand-in's URL is on the program's port
		List<String> args = new ArrayList<>(Arrays.asList("--obvefen.standalone=false", "--server.port=" + freePort(),
				"--spring.mail.port=" + mail.getSmtp().getPort()));
		if (MARIADB != null) {
			args.addAll(Arrays.asList("--spring.datasource.url=" + MARIADB, "--spring.datasource.username=obvefen",
					"--spring.datasource.password=obvefen", "--hibernate.dialect=org.hibernate.dialect.MySQL5InnoDBDialect"));
		}
		program = new RunningProgram("licensing", true, args.toArray(new String[0]));
		signIn();
	}

	@AfterClass
	public static void stop() {
		program.close();
		mail.stop();
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void signIn() throws Exception {
		program.newSession();
		HttpResponse<String> r = program.post("/web/login", "lAction", "Login", "username", "obvefen@d", "password", "admin");
		assertEquals(302, r.statusCode()); // the global user of a SaaS program signs in as user@tenant
	}

	/** Tenant acme provisioned through the form of its provisioning page, the fields given by their labels. */
	private static void provisionAcme(String[][] values) throws Exception {
		String form = program.openEmbedded(program.get("/web/tn/acme/billing/provision").body());
		java.util.Map<String, String> c = program.controls(form);
		for (String[] v : values) {
			program.set(form, c.get(v[0]), v[1]);
		}
		HttpResponse<String> r = program.post(form, "formAction", "Submit");
		assertTrue(r.body(), r.body().contains("The tenant license was successfully changed."));
	}

	/** In SaaS, the wizards form (SaaS administrators only) is the global user obvefen's, filled with the subject. */
	@Test
	public void test03TheWizardsFormOfTheSaaSGlobalUserOpens() throws Exception {
		HttpResponse<String> r = program.get("/web/tn/d/subject/obvefen/wizards?edit=true");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("/tn/d/user/obvefen/app/_bDd4YX76EduXFsA4l9RQeQ/formtype/_HqJvANU8Ed-LmPWfqTRnWQ/embed"));
		String form = program.openEmbedded(r.body());
		assertTrue(form, program.get(form + "/state").body().contains("\"values\":[\"obvefen\"]"));
	}

	@Test
	public void test04TheLicenceAndDownloadPagesListNoLicenceAndLeadBackToTheProfile() throws Exception {
		HttpResponse<String> r = program.get("/web/tn/d/purchase");
		assertEquals("/web/tn/d/user/obvefen/licenses/DL", program.location(r));
		r = program.get(program.location(r));
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<h1>Licences</h1>"));
		assertTrue(r.body(), r.body().contains("<p id=\"no-licenses\">There are no licences.</p>"));
		// the back link (../../../subject/{u}?edit=true) opens the profile
		String back = find("<a href=\"\\.\\./\\.\\./\\.\\./(subject/obvefen\\?edit=true)\">", r.body());
		r = program.get("/web/tn/d/" + back);
		assertEquals("/web/tn/d/subject/obvefen/profile?edit=true", program.location(r));
		r = program.get("/web/tn/d/subject/obvefen/profile?edit=true");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<h1>Profile</h1>"));

		// the hosted licence page includes the buy-now form
		assertTrue(program.controls(program.openEmbedded(program.get("/web/tn/d/user/obvefen/licenses/SAAS").body()))
				.containsKey("Email address for invoices"));

		r = program.get("/web/tn/d/download");
		assertEquals("/web/tn/d/user/obvefen/download", program.location(r));
		r = program.get(program.location(r));
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<h1>Download</h1>"));
	}

	@Test
	public void test05AConnectorDownloadSendsItsFileAndAMailOnce() throws Exception {
		HttpResponse<String> r = program.get("/web/tn/d/user/obvefen/download/DB");
		assertEquals(200, r.statusCode());
		String file = find("<form method=\"post\" action=\"/obvefen(/web/tn/d/user/obvefen/download/file/[^\"]+/database\\.zip)\\?_method=post\">",
				r.body());
		int before = mail.getReceivedMessages().length;
		r = program.post(file, "version", "DB");
		assertEquals(200, r.statusCode());
		// the placeholder (a zip of one stored README.txt)
		assertTrue(r.body(), r.body().startsWith("PK") && r.body().contains("Placeholder for database.zip"));
		assertTrue(mail.waitForIncomingEmail(10000, before + 2)); // the user's and the internal one
		assertEquals("Thank you for downloading Acme Suite", mail.getReceivedMessages()[before].getSubject());
		// the activation id is used up
		r = program.post(file, "version", "DB");
		assertTrue(r.body(), r.body().contains("Invalid download request."));
	}

	@Test
	public void test06TheBuyNowAndProvisioningPagesAndAPlanProvisioned() throws Exception {
		HttpResponse<String> r = program.get("/web/tn/d/billing/buynow");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<h1>Buy now</h1>"));
		assertTrue(r.body(), r.body().contains("<p id=\"plan\">This tenant has no hosted licence.</p>"));
		r = program.postXml("/web/tn?edit=true", "<form><T>acme</T><TN>Acme</TN><TD>Acme Inc.</TD>"
				+ "<SMC>Default</SMC><U>ann</U><P1>4nn</P1><TE>ann@acme.example</TE></form>");
		assertTrue(r.body(), r.body().contains("Tenant acme was successfully added."));
		// the provisioning page's form
		String form = program.openEmbedded(program.get("/web/tn/acme/billing/provision").body());
		// it offers the plans the autobill report prices (P1-P6), as the buy-now form does
		assertTrue(program.getPage(form).body().contains("<option value=\"Trial\">Trial</option><option value=\"P1\">P1</option>"));
		assertTrue(program.getPage(program.openEmbedded(program.get("/web/tn/d/user/obvefen/licenses/SAAS").body())).body()
				.contains("<option value=\"P6\">P6</option>"));
		// an annual plan: its figures (sent with isAnnual only for the plan Annual) are the tenant's plan year's
		String[][] annual = { { "Plan", "Annual" }, { "Start (yyyy-mm-dd)", "2025-03-01" }, { "End (yyyy-mm-dd)", "2027-02-28" },
				{ "Maximum concurrent users", "5" }, { "Maximum named users", "10" }, { "Maximum forms", "20" },
				{ "Maximum submissions a month", "1000" }, { "Annual subscription total", "1200" },
				{ "Submissions a year", "12000" }, { "Price of further submissions", "0.05" }, { "Item", "Annual plan" },
				{ "Amount", "1200" } };
		provisionAcme(annual);
		program.newSession();
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "ann@acme", "password", "4nn")
				.statusCode());
		r = program.get("/web/tn/acme/submissions");
		assertTrue(r.body(), r.body().contains("Submissions this plan year") && r.body().contains("Mar 01 2025")
				&& r.body().contains("12000") && r.body().contains("0.05") && r.body().contains("1,200.00"));
		signIn();
		String[][] values = { { "Plan", "P1" }, { "End (yyyy-mm-dd)", "2099-12-31" }, { "Maximum concurrent users", "5" },
				{ "Maximum named users", "10" }, { "Maximum forms", "20" }, { "Maximum submissions a month", "1000" },
				{ "Erase the billing data", "true" } };
		provisionAcme(values);
		r = program.get("/web/tn/acme/billing/provision");
		assertTrue(r.body(), r.body().contains("<h1>Provision</h1>"));
		assertTrue(r.body(), r.body().contains("<p id=\"plan\">Plan: P1</p>"));
		assertTrue(r.body(), r.body().contains("<a href=\"../../manage\">Back to Manage Tenant</a>"));
		// the tenant admin buying a plan asks the billing service, which answers unpaid: the plan stays
		program.newSession();
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "ann@acme", "password", "4nn")
				.statusCode());
		r = program.postXml("/web/tn/acme/billing/buynow", "<form><Tenant>acme</Tenant><SaaSPlan>P2</SaaSPlan>"
				+ "<FirstName>Ann</FirstName><LastName>Acme</LastName><ClientName>Acme Inc.</ClientName>"
				+ "<Email>ann@acme.example</Email><BillingEmail>billing@acme.example</BillingEmail>"
				+ "<SetupUnitCost>50</SetupUnitCost><FirstInvoiceTotal>50</FirstInvoiceTotal></form>");
		assertEquals(r.body(), 422, r.statusCode());
		assertTrue(program.get("/web/tn/acme/billing/buynow").body().contains("<p id=\"plan\">Your plan: P1</p>"));
		// signed out, neither page
		program.newSession();
		for (String page : new String[] { "buynow", "provision" }) {
			r = program.get("/web/tn/acme/billing/" + page);
			assertTrue(r.body(), r.body().contains("<title>Sign in</title>") && !r.body().contains("<p id=\"plan\">"));
		}
		signIn();
	}

	@Test
	public void test07TheAutobillReportCountsTheTenantsOnMariaDb() throws Exception {
		Assume.assumeTrue("the report's SQL is MySQL's: OBVEFEN_TEST_MARIADB_URL not set", MARIADB != null);
		HttpResponse<String> r = program.get("/web/tn/d/billing/autobill?interval=0");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().replaceAll("\\s", "").contains("<customer><tenantId>acme</tenantId><plan>P1</plan>"
				+ "<prodForms>0</prodForms><prodSubs>0</prodSubs><savedSubs>0</savedSubs><midSubs>0</midSubs>"
				+ "<recurringId>NOTFOUND</recurringId></customer>"));
		// provisioned again, keeping its billing data (none: {}), which holds no recurring id
		program.postXml("/web/tn/acme/billing/provision", "<form><Tenant>acme</Tenant><SaaSPlan>P1</SaaSPlan>"
				+ "<ExpirationDate>2099-12-31</ExpirationDate><MCU>5</MCU><MNU>10</MNU><MF>20</MF><MS>1000</MS></form>");
		r = program.get("/web/tn/d/billing/autobill?interval=0");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().replaceAll("\\s", "").contains("<tenantId>acme</tenantId><plan>P1</plan>"
				+ "<prodForms>0</prodForms><prodSubs>0</prodSubs><savedSubs>0</savedSubs><midSubs>0</midSubs>"
				+ "<recurringId>NOTFOUND</recurringId><price>50.0</price>"));
	}

	/** The licence request form asks the licence generator, which refuses: no licence. */
	@Test
	public void test01ALicenceRequestIsRefused() throws Exception {
		String page = "/web/tn/d/user/obvefen/licenses/DL";
		String form = program.openEmbedded(program.get(page + find("<a href=\"([^\"]+)\">Request a licence</a>",
				program.get(page).body())).body());
		program.set(form, program.controls(form).get("Customer name"), "Acme Widgets");
		HttpResponse<String> r = program.post(form, "formAction", "Submit");
		assertTrue(r.body(), r.body().contains("register%3FDL%3DDL.+HTTP+status+500&amp;title=Error"));
		assertTrue(program.get(page).body().contains("There are no licences."));
		assertTrue(program.get(page + find("<a href=\"([^\"]+)\">Version 4.1.2</a>", program.get(page).body())).body()
				.contains("/embed?_data=(CustomerId:obvefen,Tenant:d,Edition:XML,Version:DL,CustomerName:obvefen,"
						+ "LicenseVersion:4,Compatibility:4.1.2)\"></script>"));
	}

	/**
	 * A cloud tenant's admin buys the service in the buy-now form of obvefen.com; the billing
	 * service answers unpaid and the form tells so: the licence is not upgraded.
	 */
	@Test
	public void test02BuyingTheCloudServiceIsAnsweredUnpaid() throws Exception {
		HttpResponse<String> r = program.postXml("/web/tn?edit=true", "<form><T>shop</T><TN>Shop</TN><U>owner</U>"
				+ "<P1>0wner</P1><TE>owner@shop.example</TE></form>");
		assertTrue(r.body(), r.body().contains("Tenant shop was successfully added."));
		program.newSession();
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "owner@shop", "password",
				"0wner").statusCode());
		// the form the buy-now page includes
		String form = program.openEmbedded(program.get("/web/tn/shop/billing/buynow").body());
		java.util.Map<String, String> c = program.controls(form);
		String[][] values = { { "Plan", "Pro" }, { "First name", "Olga" }, { "Last name", "Owner" },
				{ "Email address", "owner@shop.example" }, { "Email address for invoices", "billing@shop.example" } };
		for (String[] v : values) {
			program.set(form, c.get(v[0]), v[1]);
		}
		int before = mail.getReceivedMessages().length;
		r = program.post(form, "formAction", "Submit");
		assertTrue(r.body(), r.body().contains("message=Internal+Error%3A+Unable+to+create+Client.+The+license+was+not+upgraded."));
		assertTrue(mail.waitForIncomingEmail(10000, before + 1)); // the vendor is told, at the address for invoices
		assertEquals("[ERROR] Failure upgrading cloud tenant shop", mail.getReceivedMessages()[before].getSubject());
		signIn(); // the other jobs are the global user's
	}
}
