/*
 * Sets up, once for all tests, a new tenant with its API switch on, a tenant administrator and a
 * designer; on the designer's web pages it makes an application, a form type with one text
 * control, one submitted form and one form left open. The static fields hold the ids the tests
 * need. The program's own session stays signed in as the designer, so program.get reaches the API
 * through that session, while api and dora sign each request in by HTTP Basic alone. Each test
 * reads, writes or deletes through the API, checking status codes and Atom ids in the body, and
 * most remove what they add.
 */
package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvefen.RunningProgram;

/**
 * The Atom API of the started program, signed in by HTTP Basic (or the
 * signed-in session). Tenant acme is added with its API switch on (tenant edit form); its designer
 * dora designs a form type and submits a form of it on the web pages, then works through the API.
 * Entries are addressed by composite ids that name their owners: type id!application id!user id.
 */
public class AtomApiJobsTest {

	/**
	 * The designer's page path; in API composite ids the same user is named by the bare user name
	 * after the last !.
	 */
	private static final String OWNER = "/web/tn/acme/user/dora";
	private static RunningProgram program;
	private static String appId;
	/**
	 * The form type made in start, by its id within the application.
	 */
	private static String typeId;
	/** Composite ids name their owners: application id!user id. */
	private static String app;
	/** A form of the type opened and left unsubmitted: form id!application id!user id. */
	private static String formId;
	/** Its text control, holding "Gadget". */
	private static String openInput;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("atomapi");
		// A fresh session signed in as the system administrator, who adds the tenant together with
		// its administrator and password.
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		HttpResponse<String> r = program.postXml("/web/tn?edit=true", "<form><T>acme</T><TN>Acme</TN><SMC>Default</SMC>"
				+ "<U>ann</U><P1>4nn</P1><TE>ann@acme.example</TE></form>");
		assertTrue(r.body(), r.body().contains("Tenant acme was successfully added."));
		// The tenant's SMC value is read back and posted unchanged with ApiEnabled set to Yes.
		String smc = find("name=\"SMC\" value=\"([^\"]*)\"", program.get("/web/tn/acme?edit=true").body());
		r = program.postXml("/web/tn/acme?edit=true", "<form><SMC>" + smc + "</SMC><TN>Acme</TN><ApiEnabled>Yes</ApiEnabled></form>");
		assertEquals(r.body(), 200, r.statusCode());
		// Sessions are renewed before each sign-in so each step acts as one user: here the tenant
		// administrator adds the designer.
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "ann@acme", "password", "4nn");
		r = program.postXml("/web/tn/acme/user?edit=true", "<form><Tenant>acme</Tenant><U>dora</U><P1>d0ra</P1>"
				+ "<FN>Dora</FN><LN>Designer</LN><Email>dora@acme.example</Email><Role>obvefen.Designer</Role></form>");
		assertTrue(r.body(), r.body().contains("User dora was successfully added."));
		// dora designs a form type with a text control and submits a form of it
		program.newSession();
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "dora@acme", "password", "d0ra")
				.statusCode());
		// From here on the session belongs to the designer, and it stays so for the tests that use
		// program.get.
		r = program.post(OWNER + "/app", "edit", "true", "new", "true");
		appId = find("action=\"app/([^\"]+)\"", r.body());
		app = appId + "!dora";
		r = program.post(OWNER + "/app/" + appId, "_method", "PUT", "action", "Update", "dest", "forms", "colorScheme", "",
				"formActionBaseURL", "", "docActionBaseURL", "", "name", "Orders", "description", "");
		assertEquals(r.body(), 302, r.statusCode());
		String list = OWNER + "/app/" + appId + "/formtype";
		assertEquals(302, program.post(list, "edit", "true").statusCode());
		typeId = find("<td><a href=\"formtype/([^\"]+)\">Form \\d+</a></td>", program.get(list).body());
		// Opening the form type with edit=true redirects to its designer form; the path without
		// the query takes the control posts.
		String form = program.location(program.post(list + "/" + typeId, "edit", "true"));
		String formPath = form.substring(0, form.indexOf('?'));
		// The root group control's id, into which the palette's Text control is added.
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form).body());
		r = program.post(formPath + "/control/" + root + "/controls", "typeId", "palette-Text", "where", "in");
		assertEquals(r.body(), 200, r.statusCode());
		// Commit Changes stores the design, so the forms opened afterwards have the text input.
		assertEquals(302, program.post(formPath, "actionType", "Commit Changes").statusCode());
		form = program.location(program.post(list + "/" + typeId));
		formPath = form.substring(0, form.indexOf('?'));
		String input = find("<input id=\"i-([^\"]+)\" data-c=\"[^\"]+\" value=\"\" type=\"text\">", program.getPage(form)
				.body());
		// Widget is typed and submitted, which gives the submission the submissions test reads.
		program.post(formPath + "/control/" + input, "_method", "PUT", "_valueUpdate", "true", "state",
				"{\"value\":\"Widget\"}");
		r = program.post(formPath, "formAction", "Submit");
		assertEquals(r.body(), 200, r.statusCode());
		// A second form is opened; its id from the redirect, joined with the application and the
		// user, becomes formId, and Gadget is typed into it but never submitted.
		form = program.location(program.post(list + "/" + typeId));
		formId = find("/form/([^?/]+)\\?", form) + "!" + appId + "!dora";
		openInput = find("<input id=\"i-([^\"]+)\" data-c=\"[^\"]+\" value=\"\" type=\"text\">", program.getPage(form)
				.body());
		program.post(form.substring(0, form.indexOf('?')) + "/control/" + openInput, "_method", "PUT", "_valueUpdate",
				"true", "state", "{\"value\":\"Gadget\"}");
	}

	@AfterClass
	public static void stop() {
		program.close();
	}



	/** An API request signed in by HTTP Basic as user (user@tenant:password). */
	private static HttpResponse<String> api(String method, String path, String user, String contentType, byte[] body)
			throws Exception {
		// The Basic header encodes user@tenant:password as given; a new HttpClient per call
		// carries no cookie, so only the header signs in, and a null content type or body is left
		// out.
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
		// Signs in as the designer and sends a text body as UTF-8 bytes.
		return api(method, path, "dora@acme:d0ra", contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Opening tag of an Atom entry in the Atom namespace; each test appends its children and the
	 * closing tag.
	 */
	private static final String ENTRY = "<entry xmlns='http://www.w3.org/2005/Atom'>";

	@Test
	public void theServiceDocumentListsTheCollections() throws Exception {
		// The empty path is the service document at /web/api itself.
		HttpResponse<String> r = dora("GET", "", null, null);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("application/atomsvc+xml"));
		assertTrue(r.body(), r.body().contains("<collection href=\"/obvefen/web/api/formtypes\">"));
		assertEquals(401, api("GET", "", "dora@acme:wrong", null, null).statusCode());
	}

	@Test
	public void theApplicationsDownloadIsPostedBack() throws Exception {
		// an application with a flow type of two steps: its download carries the step forms
		String flows = find("<id>/obvefen/web/api/app/([^!<]+)!dora</id>", dora("POST", "/apps?ownerId=dora",
				"application/atom+xml", ENTRY + "<title>Flows</title></entry>").body());
		// The application posted just before as an Atom entry gets a flow type of two steps, so
		// its download carries the step forms.
		String flowType = program.flowTypeOfTwoSteps(OWNER + "/app/" + flows);
		HttpResponse<byte[]> zip = program.getBytes(OWNER + "/app/" + flows);
		assertEquals(200, zip.statusCode());
		// override=true in the content type posts the download back onto the same application: the
		// answer names the same id.
		HttpResponse<String> r = api("POST", "/apps?ownerId=dora", "dora@acme:d0ra", "application/zip;override=true",
				zip.body());
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<id>/obvefen/web/api/app/" + flows + "!dora</id>"));
		// Posting to the flow type and following two redirects must reach a page, so the flow
		// still starts after the re-post.
		assertEquals(200, program.get(program.location(program.get(program.location(program.post(flowType)))))
				.statusCode());
		// a copy, whose flow starts once the original is deleted
		r = api("POST", "/apps?ownerId=dora", "dora@acme:d0ra", "application/zip", zip.body());
		// Without override the same zip is added as a copy, with a new id and the same title.
		assertEquals(r.body(), 200, r.statusCode());
		String copy = find("<id>/obvefen/web/api/app/([^<]+)!dora</id>", r.body());
		assertFalse(copy, copy.equals(flows));
		assertTrue(r.body(), r.body().contains("<title>Flows</title>"));
		assertEquals(200, dora("DELETE", "/app/" + flows + "!dora", null, null).statusCode());
		// The copy's flow type path is the copy's application path plus the original path from
		// /flowtype/ on, so the flow type is expected to keep its id in the copy.
		flowType = OWNER + "/app/" + copy + flowType.substring(flowType.indexOf("/flowtype/"));
		assertEquals(200, program.get(program.location(program.get(program.location(program.post(flowType)))))
				.statusCode());
		assertEquals(200, dora("DELETE", "/app/" + copy + "!dora", null, null).statusCode());
	}

	@Test
	public void formTypesArePostedAsAZipDeployedAndDeleted() throws Exception {
		String id = typeId + "!" + app;
		HttpResponse<String> r = dora("GET", "/formtypes?ownerId=" + app, null, null);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<id>/obvefen/web/api/formtype/" + id + "</id>"));
		r = dora("GET", "/formtype/" + id, null, null);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<category scheme=\"http://schemas.obvefen.com/fdata/2008#kind\" term=\"FormType\"/>"));
		// all of dora's types: the ids name their applications
		assertTrue(dora("GET", "/formtypes", null, null).body().contains("<id>/obvefen/web/api/formtype/" + id + "</id>"));
		// the zip the designer downloads, posted to the feed: a new form type
		HttpResponse<byte[]> zip = program.getBytes(OWNER + "/app/" + appId + "/formtype/" + typeId + "?edit=true");
		assertEquals(200, zip.statusCode());
		// override=false posts the downloaded zip as a new form type; its id must not begin with
		// the original type id.
		r = api("POST", "/formtypes?ownerId=" + app, "dora@acme:d0ra", "application/zip;override=false", zip.body());
		assertEquals(r.body(), 200, r.statusCode());
		String copy = find("<id>/obvefen/web/api/formtype/([^<]+)</id>", r.body());
		assertFalse(copy, copy.startsWith(typeId));
		// A PUT of an entry changes the deploy state; the GET after it shows PRODUCTION.
		r = dora("PUT", "/formtype/" + copy, "application/atom+xml", ENTRY + "<title>Copy</title>"
				+ "<deploystate value='production'/></entry>");
		assertEquals(r.body(), 200, r.statusCode());
		r = dora("GET", "/formtype/" + copy, null, null);
		assertTrue(r.body(), r.body().contains("deployState=\"PRODUCTION\""));
		assertEquals(200, dora("DELETE", "/formtype/" + copy, null, null).statusCode());
		assertEquals(404, dora("GET", "/formtype/" + copy, null, null).statusCode());
	}

	@Test
	public void aFeedsFirstPageLinksToNoPreviousPage() throws Exception {
		HttpResponse<String> r = dora("GET", "/formtypes?ownerId=" + app, null, null);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<link rel=\"first\""));
		assertFalse(r.body(), r.body().contains("<link rel=\"previous\""));
		// its second page of one entry each links back to the first
		r = dora("GET", "/formtypes?ownerId=" + app + "&max-results=1&start-index=2", null, null);
		// One entry per page starting at the second: the previous link must point to start-index
		// 1, followed by & or the closing quote, and (?s) lets .* cross line breaks.
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().matches("(?s).*<link rel=\"previous\"\\s+href=\"[^\"]*start-index=1[&\"].*"));
	}

	@Test
	public void aFeedRefusesABodyOfATypeItDoesNotTake() throws Exception {
		// a note as text posted to the form types (they take Atom entries and zips): not acceptable
		HttpResponse<String> r = dora("POST", "/formtypes?ownerId=" + app, "text/plain", "An order form");
		assertEquals(r.body(), 406, r.statusCode());
	}

	@Test
	public void anOpenFormAndItsControls() throws Exception {
		// the forms the signed-in designer has open: her session's API
		HttpResponse<String> r = program.get("/web/api/forms?ownerId=" + typeId + "!" + app);
		// program.get uses the program's own session, still signed in as the designer since start,
		// instead of Basic; the open form is listed under its form type.
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<id>/obvefen/web/api/form/" + formId + "</id>"));
		r = program.get("/web/api/form/" + formId);
		assertEquals(r.body(), 200, r.statusCode());
		r = program.get("/web/api/controls?ownerId=" + formId);
		assertEquals(r.body(), 200, r.statusCode());
		// A control's composite id ends with !formId; the first one in the feed is read.
		String control = find("<id>/obvefen/web/api/control/([^<]+!" + formId + ")</id>", r.body());
		r = program.get("/web/api/control/" + control);
		assertEquals(r.body(), 200, r.statusCode());
		// the value typed into the form, as text
		r = program.get("/web/api/control/" + openInput + "!" + formId);
		// The open input's id joined with formId addresses the control that holds Gadget.
		assertTrue(r.body(), r.body().contains(" value=\"Gadget\""));
		// The form is closed through the session with a DELETE and an empty text body; it then
		// answers 404.
		assertEquals(200, program.send("DELETE", "/web/api/form/" + formId, "text/plain", "").statusCode());
		assertEquals(404, program.get("/web/api/form/" + formId).statusCode());
	}

	@Test
	public void controlTypesAndDocumentTypesOfTheFormType() throws Exception {
		String id = typeId + "!" + app;
		HttpResponse<String> r = dora("POST", "/controltypes?ownerId=" + id, "application/atom+xml", ENTRY
				+ "<title>Code</title></entry>");
		assertEquals(r.body(), 200, r.statusCode());
		String controlType = find("<id>/obvefen/web/api/controltype/([^<]+)</id>", r.body());
		// The control type's composite id ends with the form type's composite id, its owner.
		assertTrue(controlType, controlType.endsWith("!" + id));
		assertTrue(r.body(), r.body().contains("extId=\"Code\""));
		r = dora("GET", "/controltypes?ownerId=" + id, null, null);
		assertTrue(r.body(), r.body().contains("<id>/obvefen/web/api/controltype/" + controlType + "</id>"));
		assertEquals(200, dora("GET", "/controltype/" + controlType, null, null).statusCode());
		r = dora("GET", "/doctypes?ownerId=" + id, null, null);
		assertEquals(r.body(), 200, r.statusCode());
		// the form type's own document type, addressed through the form type
		assertTrue(r.body(), r.body().contains("<category scheme=\"http://schemas.obvefen.com/fdata/2008#kind\" "
				+ "term=\"DocumentType\"/>"));
		String docType = find("<id>/obvefen/web/api/doctype/([^<]+)</id>", r.body());
		// The form type's own document type is addressed through the form type, so its id also
		// ends with the form type's id.
		assertTrue(docType, docType.endsWith("!" + id));
		assertEquals(200, dora("GET", "/doctype/" + docType, null, null).statusCode());
		// an element of the application's schema added as a document type: the answer names it as GET takes it
		r = dora("POST", "/schemas?ownerId=" + app, "application/xml;rootxsdfile=item.xsd;schemaname=item.xsd",
				"<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:item'>"
				+ "<xs:element name='item' type='xs:string'/></xs:schema>");
		// The posted schema's elements are listed as document types; the one for item, picked by
		// its id prefix item!, is then posted by id into the form type's document types.
		r = dora("GET", "/doctypes?ownerId=" + find("<id>/obvefen/web/api/schema/([^<]+)</id>", r.body()), null, null);
		r = dora("POST", "/doctypes?ownerId=" + id, "application/atom+xml", ENTRY + "<id>"
				+ find("<id>/obvefen/web/api/doctype/(item![^<]+)</id>", r.body()) + "</id></entry>");
		assertEquals(r.body(), 200, r.statusCode());
		docType = find("<id>/obvefen/web/api/doctype/([^<]+)</id>", r.body());
		assertTrue(docType, docType.endsWith("!" + id));
		assertEquals(200, dora("GET", "/doctype/" + docType, null, null).statusCode());
	}

	@Test
	public void aSchemaIsPostedListedAndDeleted() throws Exception {
		HttpResponse<String> r = dora("POST", "/schemas?ownerId=" + app, "application/xml;rootxsdfile=order.xsd;"
				+ "schemaname=order.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace="
				+ "'urn:order'><xs:element name='order' type='xs:string'/></xs:schema>");
		assertEquals(r.body(), 200, r.statusCode());
		String schema = find("<id>/obvefen/web/api/schema/([^<]+)</id>", r.body());
		assertTrue(schema, schema.endsWith("!" + app));
		r = dora("GET", "/schemas?ownerId=" + app, null, null);
		assertTrue(r.body(), r.body().contains("/schema/" + schema + "<"));
		assertTrue(r.body(), r.body().contains("<title>order.xsd</title>"));
		assertEquals(200, dora("GET", "/schema/" + schema, null, null).statusCode());
		// its elements as document types
		r = dora("GET", "/doctypes?ownerId=" + schema, null, null);
		String element = find("<id>/obvefen/web/api/doctype/(order![^<]+)</id>", r.body());
		assertEquals(200, dora("GET", "/doctype/" + element, null, null).statusCode());
		// replaced by another schema file: the answer names the new schema
		String b = "----schema";
		// The replacement comes as a multipart/related body whose part names the new root file and
		// schema name in its content type.
		r = dora("PUT", "/schema/" + schema, "multipart/related; boundary=" + b, "--" + b + "\r\nContent-Type: "
				+ "application/xml;rootxsdfile=order2.xsd;schemaname=order2.xsd\r\n\r\n<xs:schema xmlns:xs="
				+ "'http://www.w3.org/2001/XMLSchema' targetNamespace='urn:order'><xs:element name='line' "
				+ "type='xs:string'/></xs:schema>\r\n--" + b + "--\r\n");
		// The answer names a new schema id; the replaced id answers 404 afterwards.
		assertEquals(r.body(), 200, r.statusCode());
		String replaced = schema;
		schema = find("<id>/obvefen/web/api/schema/([^<]+)</id>", r.body());
		assertFalse(schema, schema.equals(replaced));
		assertEquals(404, dora("GET", "/schema/" + replaced, null, null).statusCode());
		assertEquals(200, dora("DELETE", "/schema/" + schema, null, null).statusCode());
		assertEquals(404, dora("GET", "/schema/" + schema, null, null).statusCode());
	}

	/** A complete style file. */
	private static final String BLUE = "id=blue\nname=Blue\ncolor-base=#84baee\ncolor-bg=#ffffff\n"
			+ "color-borders=#badeff\ncolor-borders-other=#d9edff\n"
			+ "color-collapsed-invalid=#ff5b4f\ncolor-darker-one=#1578d4\ncolor-darker-two=#136bbd\n"
			+ "color-darker-three=#0f5699\ncolor-header-top=#f2f9ff\ncolor-invalid-bot=#fffed9\n"
			+ "color-lighter-one=#a3d3ff\ncolor-lighter-two=#d9edff\ncolor-lighter-three=#f2f9ff\n"
			+ "color-lighter-four=#f7fbff\ncolor-minus-icon=#d03232\ncolor-plus-icon=#3ca959\n"
			+ "color-primary-action=#1578d4\ncolor-gradient-start-primary-action=#84baee\n"
			+ "color-border-primary-action=#136bbd\ncolor-secondary-action=#f7fbff\n"
			+ "color-gradient-start-secondary-action=#ffffff\ncolor-border-secondary-action=#136bbd\n"
			+ "color-focus=#fffcdf\nfont-name=Lucida Grande\nfont-size=14px\ncolor-font-labels=#333333\n"
			+ "color-font-controls=#111111\n";

	@Test
	public void aStyleAndALocaleArePostedAsTextReadAndDeleted() throws Exception {
		// a style file without an application: a style of the user
		HttpResponse<String> r = dora("POST", "/styles?ownerId=", "text/plain", BLUE);
		// An empty ownerId stores the style for the user, so its id ends with the designer's name
		// alone.
		assertEquals(r.body(), 200, r.statusCode());
		r = dora("GET", "/styles", null, null);
		assertEquals(r.body(), 200, r.statusCode());
		String style = find("<id>/obvefen/web/api/style/([^<]+)</id>", r.body());
		assertTrue(style, style.endsWith("!dora"));
		r = dora("GET", "/style/" + style, null, null);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<title>Blue</title>"));
		assertEquals(200, dora("DELETE", "/style/" + style, null, null).statusCode());
		assertEquals(404, dora("GET", "/style/" + style, null, null).statusCode());
		// into the application's styles; an incomplete one is refused and not stored
		r = dora("POST", "/styles?ownerId=" + app, "text/plain", BLUE);
		// Posted with the application's composite id, the style's id ends with that id.
		assertEquals(r.body(), 200, r.statusCode());
		style = find("<id>/obvefen/web/api/style/([^<]+)</id>", r.body());
		assertTrue(style, style.endsWith("!" + app));
		r = dora("POST", "/styles?ownerId=" + app, "text/plain", "id=gray\nname=Gray\ncolor-bg=#ffffff\n");
		// A file with only an id, a name and one colour is incomplete: 400, and the list
		// afterwards shows no Gray.
		assertEquals(r.body(), 400, r.statusCode());
		r = dora("GET", "/styles?ownerId=" + app, null, null);
		assertTrue(r.body(), r.body().contains("<id>/obvefen/web/api/style/" + style + "</id>"));
		assertFalse(r.body(), r.body().contains("Gray"));
		assertEquals(200, dora("DELETE", "/style/" + style, null, null).statusCode());
		assertEquals(404, dora("GET", "/style/" + style, null, null).statusCode());
		String id = typeId + "!" + app;
		r = dora("POST", "/locales?ownerId=" + id, "text/plain;locale=fr", "x=y\n");
		// The locale comes from a parameter of the content type; its id is the locale code joined
		// to the form type's composite id, here fr!typeId!applicationId!user.
		assertEquals(r.body(), 200, r.statusCode());
		String locale = "fr!" + id;
		assertTrue(r.body(), r.body().contains("<id>/obvefen/web/api/locale/" + locale + "</id>"));
		r = dora("GET", "/locales?ownerId=" + id, null, null);
		assertTrue(r.body(), r.body().contains("<id>/obvefen/web/api/locale/" + locale + "</id>"));
		assertEquals(200, dora("GET", "/locale/" + locale, null, null).statusCode());
		// a copy of the form type (its id in the entry) has the locale too
		r = dora("POST", "/formtypes?ownerId=" + app, "application/atom+xml", ENTRY + "<title>Copy</title><id>" + id + "</id></entry>");
		// Posting an entry with the form type's id makes a copy, and the copy's locales list fr
		// under the copy's id.
		String copy = find("<id>/obvefen/web/api/formtype/([^<]+)</id>", r.body());
		r = dora("GET", "/locales?ownerId=" + copy, null, null);
		assertTrue(r.body(), r.body().contains("<id>/obvefen/web/api/locale/fr!" + copy + "</id>"));
		assertEquals(200, dora("DELETE", "/formtype/" + copy, null, null).statusCode());
		// The locale is deleted after the copy is, and then no longer appears among the form
		// type's locales.
		assertEquals(200, dora("DELETE", "/locale/" + locale, null, null).statusCode());
		assertEquals(404, dora("GET", "/locale/" + locale, null, null).statusCode());
		assertFalse(dora("GET", "/locales?ownerId=" + id, null, null).body().contains("/locale/" + locale + "<"));
	}

	@Test
	public void theSubmissionIsListedReadAndDeleted() throws Exception {
		HttpResponse<String> r = dora("GET", "/submissions", null, null);
		assertEquals(r.body(), 200, r.statusCode());
		// The first submission in the feed is read; its body must name the designer as submitter.
		String form = find("<id>/obvefen/web/api/submission/([^<]+)</id>", r.body());
		r = dora("GET", "/submission/" + form, null, null);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("submitterId=\"dora\""));
		assertEquals(200, dora("DELETE", "/submission/" + form, null, null).statusCode());
		assertEquals(404, dora("GET", "/submission/" + form, null, null).statusCode());
	}

	@Test
	public void aSavedFlowIsATaskAddressedByTheFlowsId() throws Exception {
		// a flow of two steps, saved at its second step
		String flow = program.location(program.post(program.flowTypeOfTwoSteps(OWNER + "/app/" + appId)));
		// The flow page is the location without its query; next moves it to the second step, and
		// save stores it there with a redirect.
		flow = flow.substring(0, flow.indexOf('?'));
		program.get(flow);
		program.post(flow, "nextActivityTypeId", "next");
		assertEquals(302, program.post(flow, "nextActivityTypeId", "save").statusCode());
		// The flow's id is the last path segment; the same id addresses both the task and the
		// submission.
		String flowId = flow.substring(flow.lastIndexOf('/') + 1);
		HttpResponse<String> r = dora("GET", "/tasks", null, null);
		assertTrue(r.body(), r.body().contains("<id>/obvefen/web/api/task/" + flowId + "</id>"));
		assertEquals(200, dora("GET", "/task/" + flowId, null, null).statusCode());
		r = dora("GET", "/submissions", null, null);
		assertTrue(r.body(), r.body().contains("<id>/obvefen/web/api/submission/" + flowId + "</id>"));
	}

	@Test
	public void thePublishedTemplateIsInTheTemplatesFeed() throws Exception {
		String b = "----publish";
		// Publishing goes through the page's multipart form, with the tenant and the template name
		// as parts.
		HttpResponse<String> r = program.send("POST", OWNER + "/app/" + appId + "/formtype/" + typeId + "/publish",
				"multipart/form-data; boundary=" + b, "--" + b + "\r\nContent-Disposition: form-data; name=\"Tenant\""
						+ "\r\n\r\nacme\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"TemplateName\"\r\n\r\n"
						+ "Order form\r\n--" + b + "--\r\n");
		assertEquals(r.body(), 302, r.statusCode());
		r = dora("GET", "/templates", null, null);
		assertEquals(r.body(), 200, r.statusCode());
		String template = find("<id>/obvefen/web/api/template/([^<]+)</id>", r.body());
		assertTrue(r.body(), r.body().contains("<title>Order form</title>"));
		assertEquals(200, dora("GET", "/template/" + template, null, null).statusCode());
		assertEquals(200, dora("DELETE", "/template/" + template, null, null).statusCode());
		assertEquals(404, dora("GET", "/template/" + template, null, null).statusCode());
		// none is offered in the new-form wizard
		assertFalse(dora("GET", "/formtypetemplates", null, null).body().contains("<entry>"));
	}

	@Test
	public void theTenantAdminReadsTenantsAndUsers() throws Exception {
		// The tenant administrator signs in by Basic and sees the tenant, whose entry shows the
		// API switch on.
		HttpResponse<String> r = api("GET", "/tns", "ann@acme:4nn", null, null);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<id>/obvefen/web/api/tn/acme</id>"));
		r = api("GET", "/tn/acme", "ann@acme:4nn", null, null);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("apiEnabled=\"true\""));
		r = dora("GET", "/tns", null, null);
		// The designer lacks both roles named in the exact message and gets 403.
		assertEquals(403, r.statusCode());
		assertEquals("User dora@acme does not have the required permission(s): [obvefen.Administrator, "
				+ "obvefen.TenantAdmin]", r.body());
		r = api("GET", "/users", "ann@acme:4nn", null, null);
		assertTrue(r.body(), r.body().contains("<id>/obvefen/web/api/user/dora</id>"));
		// users only, not the records linking their uuids
		assertFalse(r.body(), r.body().contains("linkTarget="));
		r = api("GET", "/user/dora", "ann@acme:4nn", null, null);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("tenant=\"acme\""));
	}

	@Test
	public void theTenantAdminAddsAndRemovesADesigner() throws Exception {
		byte[] eve = (ENTRY + "<title>eve</title><summary>Eve of Acme</summary></entry>").getBytes(StandardCharsets.UTF_8);
		// The entry's title names the new user; posting it a second time is refused with 400.
		HttpResponse<String> r = api("POST", "/users?ownerId=", "ann@acme:4nn", "application/atom+xml", eve);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<id>/obvefen/web/api/user/eve</id>"));
		assertTrue(api("GET", "/users", "ann@acme:4nn", null, null).body().contains("<id>/obvefen/web/api/user/eve</id>"));
		// a user of the users pages, a designer
		assertEquals("{\"users\":[\"eve\"]}", program.get("/web/tn/acme/users?match=e").body());
		assertEquals(400, api("POST", "/users?ownerId=", "ann@acme:4nn", "application/atom+xml", eve).statusCode());
		// a designer adds no users
		r = dora("POST", "/users?ownerId=", "application/atom+xml", ENTRY + "<title>gus</title></entry>");
		// A designer's attempt to add a user answers 400, and no such user exists afterwards.
		assertEquals(r.body(), 400, r.statusCode());
		assertEquals(404, api("GET", "/user/gus", "ann@acme:4nn", null, null).statusCode());
		// Deleting an unknown user answers 404; deleting the new user answers 200 and removes it
		// from the list.
		assertEquals(404, api("DELETE", "/user/nosuch", "ann@acme:4nn", null, null).statusCode());
		assertEquals(200, api("DELETE", "/user/eve", "ann@acme:4nn", null, null).statusCode());
		assertEquals(404, api("GET", "/user/eve", "ann@acme:4nn", null, null).statusCode());
		assertFalse(api("GET", "/users", "ann@acme:4nn", null, null).body().contains("/user/eve<"));
	}
}
