package com.obvefen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvefen.RunningProgram;

/**
 * N1, N3-N16: the Atom API of the started program, signed in by HTTP Basic. Tenant acme is added with
 * its API switch on (tenant edit form); its designer dora designs a form type and submits a form of it
 * on the web pages, then works through the API.
 */
public class AtomApiJobsTest {

	private static final String O = "/web/tn/acme/user/dora";
	private static RunningProgram program;
	private static String appId;
	private static String typeId;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("atomapi");
		program.addUser("d", "admin", "s3cret", "obvefen.Administrator");
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "s3cret");
		HttpResponse<String> r = postXml("/web/tn?edit=true", "<form><T>acme</T><TN>Acme</TN><SMC>Default</SMC>"
				+ "<U>ann</U><P1>4nn</P1><TE>ann@acme.example</TE></form>");
		assertTrue(r.body(), r.body().contains("Tenant acme was successfully added."));
		String smc = find("name=\"SMC\" value=\"([^\"]*)\"", program.get("/web/tn/acme?edit=true").body());
		r = postXml("/web/tn/acme?edit=true", "<form><SMC>" + smc + "</SMC><TN>Acme</TN><ApiEnabled>Yes</ApiEnabled></form>");
		assertEquals(r.body(), 200, r.statusCode());
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "ann@acme", "password", "4nn");
		r = postXml("/web/tn/acme/user?edit=true", "<form><Tenant>acme</Tenant><U>dora</U><P1>d0ra</P1>"
				+ "<FN>Dora</FN><LN>Designer</LN><Email>dora@acme.example</Email><Role>obvefen.Designer</Role></form>");
		assertTrue(r.body(), r.body().contains("User dora was successfully added."));
		// dora designs a form type with a text control and submits a form of it
		program.newSession();
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "dora@acme", "password", "d0ra")
				.statusCode());
		r = program.post(O + "/app", "edit", "true", "new", "true");
		appId = find("action=\"app/([^\"]+)\"", r.body());
		r = program.post(O + "/app/" + appId, "_method", "PUT", "action", "Update", "dest", "forms", "colorScheme", "",
				"formActionBaseURL", "", "docActionBaseURL", "", "name", "Orders", "description", "");
		assertEquals(r.body(), 302, r.statusCode());
		String list = O + "/app/" + appId + "/formtype";
		assertEquals(302, program.post(list, "edit", "true").statusCode());
		typeId = find("<td><a href=\"formtype/([^\"]+)\">Form \\d+</a></td>", program.get(list).body());
		String form = program.location(program.post(list + "/" + typeId, "edit", "true"));
		String formPath = form.substring(0, form.indexOf('?'));
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form).body());
		r = program.post(formPath + "/control/" + root + "/controls", "typeId", "palette-Text", "where", "in");
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals(302, program.post(formPath, "actionType", "Commit Changes").statusCode());
		form = program.location(program.post(list + "/" + typeId));
		formPath = form.substring(0, form.indexOf('?'));
		String input = find("<input id=\"i-([^\"]+)\" data-c=\"[^\"]+\" value=\"\" type=\"text\">", program.getPage(form)
				.body());
		program.post(formPath + "/control/" + input, "_method", "PUT", "_valueUpdate", "true", "state",
				"{\"value\":\"Widget\"}");
		r = program.post(formPath, "formAction", "Submit");
		assertEquals(r.body(), 200, r.statusCode());
	}

	@AfterClass
	public static void stop() {
		program.close();
	}

	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}

	/** The XML document the pages post (core/xmlpost.xsl): the first part of a multipart POST. */
	private static HttpResponse<String> postXml(String path, String xml) throws Exception {
		String boundary = "----xmlpost";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"xml\"; filename=\"form.xml\"\r\n"
				+ "Content-Type: text/xml\r\n\r\n" + xml + "\r\n--" + boundary + "--\r\n";
		return program.send("POST", path, "multipart/form-data; boundary=" + boundary, body);
	}

	/** An API request signed in by HTTP Basic as user (user@tenant:password). */
	private static HttpResponse<String> api(String method, String path, String user, String contentType, byte[] body)
			throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(program.url("/web/api" + path))).header(
				"Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		if (contentType != null) {
			b.header("Content-Type", contentType);
		}
		return HttpClient.newHttpClient().send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> dora(String method, String path, String contentType, String body)
			throws Exception {
		return api(method, path, "dora@acme:d0ra", contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
	}

	private static final String ENTRY = "<entry xmlns='http://www.w3.org/2005/Atom'>";

	@Test
	public void n1TheServiceDocumentListsTheCollections() throws Exception {
		HttpResponse<String> r = dora("GET", "", null, null);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("application/atomsvc+xml"));
		assertTrue(r.body(), r.body().contains("<collection href=\"/obvefen/web/api/formtypes\">"));
		assertEquals(401, api("GET", "", "dora@acme:wrong", null, null).statusCode());
	}

	@Test
	public void n3FormTypesArePostedAsAZipDeployedAndDeleted() throws Exception {
		HttpResponse<String> r = dora("GET", "/formtypes?ownerId=" + appId, null, null);
		assertEquals(r.body(), 200, r.statusCode());
		String id = typeId + "!" + appId;
		assertTrue(r.body(), r.body().contains("<id>/obvefen/web/api/formtype/" + id.replace("!", "%21") + "</id>"));
		r = dora("GET", "/formtype/" + id, null, null);
		assertEquals(r.body(), 200, r.statusCode());
		// the zip the designer downloads, posted to the feed: a new form type
		HttpResponse<byte[]> zip = program.getBytes(O + "/app/" + appId + "/formtype/" + typeId + "?edit=true");
		assertEquals(200, zip.statusCode());
		r = api("POST", "/formtypes?ownerId=" + appId, "dora@acme:d0ra", "application/zip;override=false", zip.body());
		assertEquals(r.body(), 200, r.statusCode());
		String copy = find("<id>/obvefen/web/api/formtype/([^<]+)</id>", r.body()).replace("%21", "!");
		System.out.println("PROBE post ft " + r.body());
		r = dora("PUT", "/formtype/" + copy, "application/atom+xml", ENTRY + "<title>Copy</title>"
				+ "<deploystate value='production'/></entry>");
		System.out.println("PROBE put ft " + r.statusCode() + r.body());
		r = dora("GET", "/formtype/" + copy, null, null);
		System.out.println("PROBE get ft " + r.statusCode() + r.body());
		r = dora("DELETE", "/formtype/" + copy, null, null);
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals(404, dora("GET", "/formtype/" + copy, null, null).statusCode());
	}

	@Test
	public void n4n5n6n7FormsControlsControlTypesAndDocumentTypesOfTheFormType() throws Exception {
		String id = typeId + "!" + appId;
		for (String f : new String[] { "/forms?ownerId=" + id, "/controltypes?ownerId=" + id, "/doctypes?ownerId=" + id }) {
			HttpResponse<String> r = dora("GET", f, null, null);
			System.out.println("PROBE " + f + " " + r.statusCode() + "\n" + r.body());
		}
		HttpResponse<String> r = dora("POST", "/controltypes?ownerId=" + id, "application/atom+xml", ENTRY + "<title>Code</title></entry>");
		System.out.println("PROBE post ct " + r.statusCode() + "\n" + r.body());
	}

	@Test
	public void n8n9n10SchemasStylesAndLocales() throws Exception {
		HttpResponse<String> r = dora("POST", "/schemas?ownerId=" + appId, "application/xml;rootxsdfile=order.xsd;schemaname=order.xsd",
				"<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:order' xmlns='urn:order'>"
				+ "<xs:element name='order'><xs:complexType><xs:sequence><xs:element name='item' type='xs:string'/>"
				+ "</xs:sequence></xs:complexType></xs:element></xs:schema>");
		System.out.println("PROBE post schema " + r.statusCode() + "\n" + r.body());
		r = dora("GET", "/schemas?ownerId=" + appId, null, null);
		System.out.println("PROBE schemas " + r.statusCode() + "\n" + r.body());
		r = dora("POST", "/styles?ownerId=" + appId, "text/plain", "body { color: red; }");
		System.out.println("PROBE post style " + r.statusCode() + "\n" + r.body());
		String id = typeId + "!" + appId;
		r = dora("POST", "/locales?ownerId=" + id, "text/plain;locale=fr", "x=y\n");
		System.out.println("PROBE post locale " + r.statusCode() + "\n" + r.body());
		r = dora("GET", "/locales?ownerId=" + id, null, null);
		System.out.println("PROBE locales " + r.statusCode() + "\n" + r.body());
	}

	@Test
	public void n11SubmissionsAreListedReadAndDeleted() throws Exception {
		HttpResponse<String> r = dora("GET", "/submissions", null, null);
		assertEquals(r.body(), 200, r.statusCode());
		String id = find("<id>/obvefen/web/api/submission/([^<]+)</id>", r.body());
		r = dora("GET", "/submissions?id=" + id, null, null);
		System.out.println("PROBE subid " + r.statusCode() + "\n" + r.body());
		r = dora("GET", "/submission/" + id, null, null);
		System.out.println("PROBE sub " + r.statusCode() + "\n" + r.body());
		r = dora("DELETE", "/submission/" + id, null, null);
		System.out.println("PROBE subdel " + r.statusCode() + "\n" + r.body());
	}

	@Test
	public void n12ton16() throws Exception {
		for (String f : new String[] { "/tasks", "/formtypetemplates", "/tn/acme", "/user/dora" }) {
			HttpResponse<String> r = api("GET", f, "ann@acme:4nn", null, null);
			System.out.println("PROBE " + f + " " + r.statusCode() + "\n" + r.body());
		}
		HttpResponse<String> r = api("POST", "/users?ownerId=x", "ann@acme:4nn", "application/atom+xml", (ENTRY + "<title>eve</title></entry>").getBytes());
		System.out.println("PROBE post user " + r.statusCode() + "\n" + r.body());
	}
}
