/*
 * Drives a running web program over HTTP through the life of one form type's forms. Setup logs in,
 * creates an application and a form type, adds a text, an upload and a signature control in the
 * designer, commits the design, and keeps the ids in static fields the tests reuse. Helpers open a
 * new form, fetch its page, fill its text control, find a sent form's submission page and post a
 * multipart file. Tests run in name order because later ones rely on earlier state: test09 reads
 * the document set that test08 posted. test07 builds its own public form type and acts as an
 * anonymous cross-origin visitor through visit, which decodes gzip bodies itself.
 */
package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.galranex.forms.submission.instance.AttachmentSubmission;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.web.ApplicationContainer;
import com.obvefen.RunningProgram;

/**
 * The administrator of tenant d makes a form type with a text, an upload and a
 * signature control, then uses its forms: reloads a filled-in one, saves it and resumes it from
 * the task list, attaches a file, signs and unsigns, embeds, posts its document set and looks at
 * the form type's document sets (print: GalleryAndPrintJobsTest).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormUseJobsTest {

	/**
	 * Path prefix of the administrator's area; the application, form type and submission list URLs
	 * are built on it.
	 */
	private static final String OWNER = "/web/tn/d/user/admin";
	/**
	 * One program shared by every test, created in start and closed in stop; test07's visitor
	 * sends the same origin that start passes in the embed origins option.
	 */
	private static RunningProgram program;
	/**
	 * Set once in start from the action attribute of the new application's page; every path under
	 * the application uses it.
	 */
	private static String appId;
	/**
	 * Id of the form type that start designs; open, submissionPage and the submissions list all
	 * filter on it.
	 */
	private static String typeId;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("formuse", true, "--obvefen.embed.origins=http://shop.example");
		// Only a 302 counts as a successful login; any other status stops the class before the
		// application is created.
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin")
				.statusCode());
		HttpResponse<String> r = program.post(OWNER + "/app", "edit", "true", "new", "true");
		// The new application's id is the first regex group, read from the action of the page's
		// form.
		appId = find("action=\"app/([^\"]+)\"", r.body());
		String list = OWNER + "/app/" + appId + "/formtype";
		// Posting edit to the list creates a form type, whose id is then scraped from the list's
		// link labelled Form and a number.
		assertEquals(302, program.post(list, "edit", "true").statusCode());
		typeId = find("<td><a href=\"formtype/([^\"]+)\">Form \\d+</a></td>", program.get(list).body());
		// the designer: a text, an upload and a signature control, committed
		r = program.post(list + "/" + typeId, "edit", "true");
		// The edit post redirects to the designer; its query is cut off to get the base path for
		// control posts, while the full location is fetched to find the root GroupControl's id.
		String form = program.location(r);
		String formPath = form.substring(0, form.indexOf('?'));
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form).body());
		for (String palette : new String[] { "palette-Text", "palette-Upload", "palette-Signature" }) {
			// Each palette entry is inserted into the root group; each insert must answer 200, and
			// the body is shown on failure.
			r = program.post(formPath + "/control/" + root + "/controls", "typeId", palette, "where", "in");
			assertEquals(r.body(), 200, r.statusCode());
		}
		// The commit must answer 302; the tests below then find the text, upload and signature
		// controls on forms opened from the type.
		r = program.post(formPath, "actionType", "Commit Changes");
		assertEquals(r.body(), 302, r.statusCode());
	}

	@AfterClass
	public static void stop() {
		// Closes the program once all tests have run.
		program.close();
	}


	/** A new form of the type: its path .../form/{f}. */
	static String open(String... params) throws Exception {
		// Posting to the form type creates a form and redirects to it; params are forwarded as
		// name/value pairs, and the query is stripped, so a location like .../form/abc?x=1 yields
		// .../form/abc.
		HttpResponse<String> r = program.post(OWNER + "/app/" + appId + "/formtype/" + typeId, params);
		assertEquals(r.body(), 302, r.statusCode());
		String form = program.location(r);
		return form.substring(0, form.indexOf('?'));
	}

	static String page(String formPath) throws Exception {
		// Fails the test unless the page answers 200, so callers always get a body they can
		// scrape.
		HttpResponse<String> r = program.getPage(formPath);
		assertEquals(r.body(), 200, r.statusCode());
		return r.body();
	}

	static String fill(String formPath, String value) throws Exception {
		// The regex matches an empty text input, which on this type is its text control; that id
		// names the control the value is put to and is returned to the caller.
		String input = find("<input id=\"i-([^\"]+)\" data-c=\"[^\"]+\" value=\"\" type=\"text\">", page(formPath));
		// The value is a PUT tunnelled through _method with the state as JSON; value is spliced in
		// unescaped, so it must hold no quote or backslash.
		HttpResponse<String> r = program.post(formPath + "/control/" + input, "_method", "PUT", "_valueUpdate",
				"true", "state", "{\"value\":\"" + value + "\"}");
		assertEquals(r.body(), 200, r.statusCode());
		return input;
	}

	/** The page of the submission of a sent form (its path .../form/{f}), "" if none is listed. */
	static String submissionPage(String formPath) throws Exception {
		// Lists the type's submissions as JSON and matches each row's formId against the end of
		// formPath.
		JSONArray items = new JSONObject(program.get(OWNER + "/app/" + appId + "/submissions?q=list&ftid=" + typeId
				+ "&output.type=json").body()).getJSONArray("items");
		String page = "";
		for (int i = 0; i < items.length(); ++i) {
			// When several rows match, the last one wins; when none do, the empty string is
			// returned and the callers' contains checks fail.
			if (formPath.endsWith("/" + items.getJSONObject(i).getString("formId"))) {
				// The row's url starts with /obvefen, which is dropped because program paths are
				// given without it.
				page = program.get(items.getJSONObject(i).getString("url").substring("/obvefen".length())
						+ "?fullPage=true").body();
			}
		}
		return page;
	}

	static HttpResponse<String> upload(String path, String fileName, String text) throws Exception {
		// Each call gets a fresh boundary from nanoTime; the body is one part named file with CRLF
		// line ends and a closing boundary followed by two dashes, as multipart requires.
		String b = "----obvefen" + System.nanoTime();
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: text/plain\r\n\r\n" + text + "\r\n--" + b + "--\r\n";
		return program.send("POST", path, "multipart/form-data; boundary=" + b, body);
	}

	/**
	 * A form opened by a multipart post of a file (as a form action attaching the uploaded
	 * files posts it): sent, its submission holds the file.
	 */
	@Test
	public void test01OpenAFormFromAPostedFile() throws Exception {
		// Unlike upload, the file is posted straight to the form type under the part name upload,
		// so the form is created and given the file in one request.
		String b = "----obvefen" + System.nanoTime();
		HttpResponse<String> r = program.send("POST", OWNER + "/app/" + appId + "/formtype/" + typeId,
				"multipart/form-data; boundary=" + b, "--" + b + "\r\nContent-Disposition: form-data; name=\"upload\"; "
						+ "filename=\"posted.txt\"\r\nContent-Type: text/plain; obvefen-attachment=true\r\n\r\nposted file\r\n--"
						+ b + "--\r\n");
		assertEquals(r.body(), 302, r.statusCode());
		// Drops everything from the first question mark, as the substring in open does.
		String formPath = program.location(r).replaceAll("\\?.*", "");
		// Submitting answers 200 rather than a redirect.
		assertEquals(200, program.post(formPath, "formAction", "Submit").statusCode());
		String page = submissionPage(formPath);
		assertTrue(page, page.contains("\">posted.txt</a>"));
		// The file link's href is captured without its /obvefen prefix and fetched; its body must
		// be exactly the posted text.
		assertEquals("posted file", program.get(find("<a href=\"/obvefen(/web/[^\"]+)\" data-doc=\"[^\"]+\">posted.txt<",
				page)).body());
	}

	@Test
	public void test02SaveForLaterAfterReloadingTheFilledInForm() throws Exception {
		String formPath = open();
		String input = fill(formPath, "Gadget");
		// sent beside a parameter with markup (scrubbed), the value is taken too
		assertEquals(200, program.post(formPath + "/control/" + input, "_method", "PUT", "_valueUpdate", "true",
				"state", "{\"value\":\"Widget\"}", "note", "<b>").statusCode());
		// reloaded: the page is the form type's cached page, the instance's state holds the value
		assertTrue(page(formPath).contains("value=\"\" type=\"text\""));
		// The second PUT replaced the first, so the state lists only Widget for the text control's
		// id.
		HttpResponse<String> r = program.get(formPath + "/state");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("{\"valid\":\"true\",\"values\":[\"Widget\"],\"id\":\"" + input + "\"}"));
		// The save answers with a script assignment x= holding JSON with status 4 and the
		// submissionId that the task link below uses.
		r = program.post(formPath + "/save");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().startsWith("x={") && r.body().contains("\"status\":4"));
		String saved = find("\"submissionId\":\"([^\"]+)\"", r.body());
		r = program.get(OWNER + "/app/" + appId + "/submissions?q=list&ftid=" + typeId + "&output.type=json");
		// Id and state are matched as adjacent keys, so a change in the list's key order would
		// fail this check.
		assertTrue(r.body(), r.body().contains("\"id\":\"" + saved + "\",\"state\":\"SAVED\""));
		// the page's Save button posts to .../save
		assertTrue(page(formPath).contains("<button type=\"button\" class=\"f-save\" data-save=\"\">Save</button>"));
		// resumed from the task list: its link opens the form on a phone (_device=phone), values and all
		r = program.get("/web/tn/d/subject/admin/task/" + saved + "/mobile");
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.location(r), program.location(r).endsWith("&_device=phone"));
		// Posting the redirect's location as-is gives the resumed form, whose state must already
		// hold the saved value.
		r = program.post(program.location(r)); // as the new-form page posts it
		assertEquals(r.body(), 302, r.statusCode());
		String resumed = program.location(r);
		r = program.get(resumed.substring(0, resumed.indexOf('?')) + "/state");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("\"values\":[\"Widget\"],\"id\":\"" + input + "\""));
		assertTrue(r.body(), r.body().contains("\"pageCount\":")); // the phone layout, its pages
		// submitted there: the phone's message page, with its way back to the task list
		page(resumed);
		r = program.post(resumed.substring(0, resumed.indexOf('?')), "formAction", "Submit");
		// The submit answer links to the phone message page; find keeps the path after host, port
		// and /obvefen, and &amp; is turned back into & before the page is fetched.
		r = program.get(find("<a href=\"http://localhost:\\d+/obvefen(/web/tn/d/subject/admin/message_m\\?[^\"]+)\">",
				r.body()).replace("&amp;", "&"));
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<body class=\"mobile\"><div class=\"page\">")
				&& r.body().contains("<p class=\"message-info\">Thank You! Your submission has been received.</p>"));
		// The link back to the tasks keeps embed, locale and the phone device, escaped as &amp; in
		// the HTML.
		assertTrue(r.body(), r.body().contains("/web/tn/d/subject/admin/tasks?embed=true&amp;locale=en&amp;_device=phone"));
	}

	@Test
	public void test03AttachAFileAndSubmitIt() throws Exception {
		String formPath = open();
		String form = page(formPath);
		String uploadId = find("<div id=\"c-([^\"]+)\" data-kind=\"UploadControl\"", form);
		// The upload page must be a multipart form; the file is then posted to the same path.
		HttpResponse<String> r = program.get(formPath + "/control/" + uploadId + "/upload");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("enctype=\"multipart/form-data\""));
		r = upload(formPath + "/control/" + uploadId + "/upload", "notes.txt", "twelve apples");
		assertEquals(r.body(), 200, r.statusCode());
		// The answer must carry data-status 4 and the fileId read from the same body.
		assertTrue(r.body(), r.body().contains("data-status=\"4\""));
		String fileId = find("\"fileId\":\"([^\"]+)\"", r.body());
		// Fetching the attachment returns the raw text and a Content-Disposition naming the file.
		r = program.get(formPath + "/attachment/" + fileId);
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals("twelve apples", r.body());
		assertTrue(r.headers().firstValue("Content-Disposition").orElse(""), r.headers().firstValue(
				"Content-Disposition").orElse("").contains("notes.txt"));
		r = program.post(formPath, "formAction", "Submit");
		assertEquals(r.body(), 200, r.statusCode());
		// the submission of the form holds the attachment
		String formId = formPath.substring(formPath.lastIndexOf('/') + 1);
		r = program.get(OWNER + "/app/" + appId + "/submissions?q=list&ftid=" + typeId + "&output.type=json");
		JSONArray items = new JSONObject(r.body()).getJSONArray("items");
		FormSubmission submitted = null; // the row's submission
		for (int i = 0; i < items.length(); ++i) {
			if (formId.equals(items.getJSONObject(i).getString("formId"))) {
				submitted = ApplicationContainer.getFormSubmissionService().findById(items.getJSONObject(i)
						.getString("id"));
			}
		}
		assertNotNull(r.body(), submitted);
		final String id = submitted.getId();
		// The submission is loaded again inside a transaction and its documents are walked there;
		// the first AttachmentSubmission's content type is returned, or null if there is none.
		String stored = ApplicationContainer.getTransactionTemplate().execute(status -> {
			for (DocumentSubmission d : ApplicationContainer.getFormSubmissionService().findById(id).getDocuments()) {
				if (d instanceof AttachmentSubmission) {
					return d.getContentType();
				}
			}
			return null;
		});
		// The stored content type carries the file name as a filename parameter; if no attachment
		// was stored, stored is null and contains throws.
		assertTrue(stored, stored.contains("filename=\"notes.txt\""));
	}

	/**
	 * A form opened as the forms page opens it (its document refresh rule set up) takes a
	 * second and a third file on one upload, in one post and after it; sent, the submission holds
	 * each file and the document their ids.
	 */
	@Test
	public void test04AttachSeveralFilesToOneUpload() throws Exception {
		// openForm is given the newform action scraped from the type's page, as the forms page
		// opens it, unlike open, which posts to the type directly.
		String formPath = program.openForm(find("<form id=\"newform\" method=\"post\" action=\"([^\"]+)\">",
				program.get(OWNER + "/app/" + appId + "/formtype/" + typeId).body()));
		String upload = formPath + "/control/" + find("<div id=\"c-([^\"]+)\" data-kind=\"UploadControl\"",
				page(formPath)) + "/upload";
		// part is a template with two %s slots, name and text; formatting part+part with a, first,
		// b, second gives a.txt holding first file and b.txt holding second file, closed by one
		// end boundary.
		String b = "----obvefen" + System.nanoTime(), part = "--" + b + "\r\nContent-Disposition: form-data; "
				+ "name=\"file\"; filename=\"%s.txt\"\r\nContent-Type: text/plain\r\n\r\n%s file\r\n";
		HttpResponse<String> r = program.send("POST", upload, "multipart/form-data; boundary=" + b,
				String.format(part + part, "a", "first", "b", "second") + "--" + b + "--\r\n");
		assertEquals(r.body(), 200, r.statusCode());
		// A third file posted through upload goes to the same control, which then reports 3
		// attachments.
		r = upload(upload, "c.txt", "third file");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("data-attachments=\"3\""));
		// Captures the quoted ids inside the values array, for example "x","y","z"; splitting on
		// commas counts them, so three ids are expected.
		String values = find("\"values\":\\[(\"[^\\]]+)\\]", program.get(formPath + "/state").body());
		assertEquals(values, 3, values.split(",").length);
		assertEquals(200, program.post(formPath, "formAction", "Submit").statusCode());
		String page = submissionPage(formPath);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<a href=\"/obvefen(/web/[^\"]+)\" data-doc=")
				.matcher(page);
		java.util.Set<String> docs = new java.util.TreeSet<>();
		while (m.find()) {
			// Each document link on the submission page is fetched and its body kept in a sorted
			// set, which collapses duplicates.
			docs.add(program.get(m.group(1)).body());
		}
		assertTrue(docs.toString(), docs.containsAll(java.util.Arrays.asList("first file", "second file", "third file")));
		// One document must show the ids space-separated: quotes removed and commas turned to
		// spaces, so "x","y","z" becomes >x y z<.
		assertTrue(docs.toString(), docs.toString().contains(">" + values.replace("\"", "").replace(",", " ") + "<"));
	}

	@Test
	public void test05SignAControl() throws Exception {
		String formPath = open();
		String input = fill(formPath, "Signed value");
		// A base64 PNG, sent as signatureData and later expected verbatim in the signature page's
		// data URI.
		String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
		// Signing the text control with a drawing is a PUT through _method and answers with an x=
		// script.
		HttpResponse<String> r = program.post(formPath + "/control/" + input + "/sign", "_method", "PUT",
				"signatureData", png);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().startsWith("x={"));
		// signed: the control is read-only and names its signer
		r = program.get(formPath + "/control/" + input + "?output.type=html");
		// The control's HTML comes back inside a JSON string, hence the escaped quotes; readonly
		// and aria-readonly must follow its value.
		assertTrue(r.body(), r.body().contains("value=\\\"Signed value\\\" type=\\\"text\\\" readonly aria-readonly=\\\"true\\\">"));
		assertTrue(program.get(formPath + "/state").body().contains("\"signUser\":\"admin\",\"signed\":\"true\""));
		String form = page(formPath);
		String signature = find("<div id=\"c-([^\"]+)\" data-kind=\"SignatureControl\"", form);
		assertTrue(form, form.contains("<button type=\"button\" class=\"f-sign\" data-c=\"" + signature + "\" data-sign=\""
				+ signature + "\">Sign</button>"));
		// the signature control unsigned, then signed with the Sign button (no drawing), then unsigned
		assertTrue(program.get(formPath + "/control/" + signature + "/signature").body().contains("Not signed"));
		// A sign PUT without a drawing toggles the state: this one signs, and the one after the
		// check unsigns, leaving the control unsigned before the drawing is posted.
		assertEquals(200, program.post(formPath + "/control/" + signature + "/sign", "_method", "PUT").statusCode());
		r = program.get(formPath + "/control/" + signature + "/signature");
		assertTrue(r.body(), !r.body().contains("Not signed") && r.body().contains("<p class=\"signed-by\">Signed by "));
		assertEquals(200, program.post(formPath + "/control/" + signature + "/sign", "_method", "PUT").statusCode());
		// the signature control signed with a drawing: its page shows the image
		r = program.post(formPath + "/control/" + signature + "/sign", "_method", "PUT", "signatureData", png);
		assertEquals(r.body(), 200, r.statusCode());
		r = program.get(formPath + "/control/" + signature + "/signature");
		assertEquals(r.body(), 200, r.statusCode());
		// The image's data URI must hold the posted base64 exactly.
		assertTrue(r.body(), r.body().contains("<div id=\"signature\" data-control=\"" + signature
				+ "\"><img id=\"signature-image\" alt=\"Signature\" src=\"data:image/png;base64," + png + "\">"));
		// signed again: unsigned, the value can be changed
		r = program.post(formPath + "/control/" + input + "/sign", "_method", "PUT");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("\"signed\":\"false\""));
		r = program.get(formPath + "/control/" + input + "?output.type=html");
		// The expected input ends right after type, so a readonly attribute left behind would fail
		// the match.
		assertTrue(r.body(), r.body().contains("value=\\\"Signed value\\\" type=\\\"text\\\">"));
	}

	@Test
	public void test06EmbedTheFormInAnotherSite() throws Exception {
		String type = OWNER + "/app/" + appId + "/formtype/" + typeId;
		// Script embed of the type with a container and width; the body names the type's URL
		// percent-encoded, %2F for / and %3F for ?, with embed=true.
		HttpResponse<String> r = program.get(type + "/embed?type=js&container=true&width=500");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.headers().firstValue("Content-Type").orElse(""), r.headers().firstValue("Content-Type")
				.orElse("").startsWith("text/javascript"));
		assertTrue(r.body(), r.body().contains("%2Fformtype%2F" + typeId + "%3Fembed%3Dtrue"));
		// The html variant must contain a script tag with a src.
		r = program.get(type + "/embed?type=html");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<script language='Javascript' type='text/javascript' src='"));
		String formPath = open();
		r = program.get(formPath + "/embed?type=js");
		assertEquals(r.body(), 200, r.statusCode());
		// A single form's script embed names the form's id followed by an encoded question mark.
		assertTrue(r.body(), r.body().contains(formPath.substring(formPath.lastIndexOf('/') + 1) + "%3F"));
		// the tenant's embed of an address: a web address framed, a script URL not
		r = program.get("/web/tn/d/embed?type=js&resize=false&url=" + program.url(formPath));
		assertTrue(r.body(), r.body().contains(" src='" + program.url(formPath) + "'>"));
		// A javascript: URL is left out, leaving an empty src, while the form's own absolute URL
		// above is kept as given.
		r = program.get("/web/tn/d/embed?type=js&resize=false&url=javascript:alert(1)");
		assertTrue(r.body(), r.body().contains(" src=''>"));
	}

	@Test
	public void test07FillAndSubmitAFormEmbeddedRawInAnotherSitesPage() throws Exception {
		// a form type with a text and a submit control, usable by anyone
		String list = OWNER + "/app/" + appId + "/formtype";
		// newFormType creates a second type in the same application, so the shared typeId and its
		// forms stay untouched.
		String type = program.newFormType(list);
		String designer = program.location(program.post(list + "/" + type, "edit", "true"));
		String design = designer.substring(0, designer.indexOf('?'));
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(designer).body());
		for (String palette : new String[] { "palette-Submit", "palette-Text" }) {
			assertEquals(200, program.post(design + "/control/" + root + "/controls", "typeId", palette, "where", "in")
					.statusCode());
		}
		// The ACL is read as JSON, the USE permission's scope is set to PUBLIC, and the whole
		// object is put back under secured before the design is committed.
		JSONObject acl = new JSONObject(program.get(design + "/acl?view=json").body());
		acl.getJSONObject("USE").put("permissionScope", "PUBLIC");
		assertEquals(200, program.post(design + "/acl", "_method", "PUT", "state", new JSONObject().put("secured", acl)
				.toString()).statusCode());
		assertEquals(302, program.post(design, "actionType", "Commit Changes").statusCode());

		// a visitor of another site, not signed in, gets a form of the type (as the embed's frame does)
		java.net.http.HttpClient visitor = java.net.http.HttpClient.newBuilder()
				.cookieHandler(new java.net.CookieManager()).build();
		// Must equal the origin given in start's embed origins option; the Access-Control checks
		// below expect it echoed back.
		String site = "http://shop.example";
		// The post is tunnelled as _method=post in the query; with a null origin no Origin header
		// is sent.
		HttpResponse<String> r = visit(visitor, program.url(list + "/" + type + "?_method=post&embed=true"), null);
		assertEquals(r.body(), 302, r.statusCode());
		// HttpClient follows no redirects by default, so the Location of the 302 is read directly
		// and stripped of its query.
		String form = r.headers().firstValue("Location").get().replaceAll("\\?.*", "");
		// the site's page loads the raw embed and the container embed: all they name is served
		r = visit(visitor, form + "/embed/raw?chartSupport=true", site);
		assertEquals(r.body(), 200, r.statusCode());
		// Collects every URL on the program's own host named by the raw embed and the container
		// script; href = and createStyleSheet( are first rewritten to src=' so that one pattern
		// also catches stylesheets.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("src='(" + java.util.regex.Pattern.quote(program.url("/")) + "[^']+)'")
				.matcher(r.body() + visit(visitor, program.url(list + "/" + type + "/embed?type=js&container=true"), site)
						.body().replaceAll("(href = |createStyleSheet\\()'", "src='"));
		// A LinkedHashSet drops repeated URLs and keeps first-seen order, so each is fetched once.
		java.util.Set<String> files = new java.util.LinkedHashSet<>();
		while (m.find()) {
			files.add(m.group(1));
		}
		for (String file : files) {
			assertEquals(file, 200, visit(visitor, file, site).statusCode());
		}
		// The count is pinned to an exact sum, so adding or dropping a resource in either embed
		// fails this until it is updated.
		assertEquals(files.toString(), 28 + 7 + 4, files.size());
		// the icon fonts its stylesheets name may be read by another site's page
		r = visit(visitor, program.url("/font/fontawesome-webfont.woff"), site);
		assertEquals(200, r.statusCode());
		assertEquals(site, r.headers().firstValue("Access-Control-Allow-Origin").orElse(""));

		// its scripts (forms.js) fetch the form page, send the value and submit, with the visitor's session
		r = visit(visitor, form + "?embed=true", site);
		assertEquals(200, r.statusCode());
		assertEquals(site, r.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
		assertEquals("true", r.headers().firstValue("Access-Control-Allow-Credentials").orElse(""));
		String input = find("<input id=\"i-([^\"]+)\" data-c=\"[^\"]+\" value=\"\" type=\"text\">", r.body());
		assertTrue(r.body(), r.body().contains(" data-submit=\"\">"));
		// The value PUT and the submit carry the same Origin, and the visitor's cookie manager
		// resends what earlier answers set.
		r = visit(visitor, form + "/control/" + input, site, "_method", "PUT", "_valueUpdate", "true", "state",
				"{\"value\":\"Grace Hopper\"}");
		assertEquals(r.body(), 200, r.statusCode());
		// With _frameless the submit answers JSON whose _obvefenResponseBody holds submitUrl, an
		// absolute thank-you URL on the program.
		r = visit(visitor, form, site, "formAction", "Submit", "cname", "", "_frameless", "true");
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals(site, r.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
		String thanks = new JSONObject(r.body()).getJSONObject("_obvefenResponseBody").getString("submitUrl");
		assertTrue(thanks, thanks.startsWith(program.url("/web/thanksMessage?")));
		r = visit(visitor, thanks, site);
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("Your submission has been received."));
		assertEquals(site, r.headers().firstValue("Access-Control-Allow-Origin").orElse(""));

		// stored: the administrator finds the visitor's submission and its value
		r = program.get(OWNER + "/app/" + appId + "/submissions?q=list&ftid=" + type + "&output.type=json");
		JSONArray items = new JSONObject(r.body()).getJSONArray("items");
		assertEquals(r.body(), 1, items.length());
		assertEquals("SUBMITTED", items.getJSONObject(0).getString("state"));
		assertEquals("Anonymous", items.getJSONObject(0).getString("submitterInfo"));
		String doc = find("href=\"/obvefen(/web/[^\"]+/document/[^\"]+)\"",
				program.get(items.getJSONObject(0).getString("url").substring("/obvefen".length())).body());
		assertTrue(program.get(doc).body().contains(">Grace Hopper<"));
	}

	/** A request of a browser of another site (origin: its Origin header); a POST when params are given. */
	static HttpResponse<String> visit(java.net.http.HttpClient visitor, String url, String origin, String... params)
			throws Exception {
		// gzip is asked for explicitly, and HttpClient does not decompress, so the body is read as
		// bytes and gunzipped below when Content-Encoding says gzip.
		java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
				.header("Accept-Encoding", "gzip");
		// A null origin sends no Origin header.
		if (origin != null) {
			b.header("Origin", origin);
		}
		// params come as name/value pairs; only values are URL-encoded, names are appended as
		// given, and an odd count throws on the last name.
		if (params.length > 0) {
			StringBuilder q = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				q.append(q.length() > 0 ? "&" : "").append(params[i]).append('=')
						.append(java.net.URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			b.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(java.net.http.HttpRequest.BodyPublishers.ofString(q.toString()));
		}
		HttpResponse<byte[]> r = visitor.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
		byte[] body = r.body();
		if ("gzip".equals(r.headers().firstValue("Content-Encoding").orElse(null))) {
			body = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes();
		}
		// The body is decoded as UTF-8 whatever charset the answer declares.
		String text = new String(body, java.nio.charset.StandardCharsets.UTF_8);
		// The answer is wrapped as an HttpResponse<String> so callers read it like the program's
		// answers; previousResponse is always empty and every other accessor delegates to the raw
		// answer.
		return new HttpResponse<String>() {
			public int statusCode() { return r.statusCode(); }
			public java.net.http.HttpRequest request() { return r.request(); }
			public java.util.Optional<HttpResponse<String>> previousResponse() { return java.util.Optional.empty(); }
			public java.net.http.HttpHeaders headers() { return r.headers(); }
			public String body() { return text; }
			public java.util.Optional<javax.net.ssl.SSLSession> sslSession() { return r.sslSession(); }
			public java.net.URI uri() { return r.uri(); }
			public java.net.http.HttpClient.Version version() { return r.version(); }
		};
	}

	@Test
	public void test08PostTheDocumentSetToAServiceTarget() throws Exception {
		String formPath = open();
		fill(formPath, "Serviced");
		// The form's document set is posted with the tenant's docset page as target; the answer
		// echoes it in a pre that contains the filled value.
		HttpResponse<String> r = program.post(formPath + "/service", "target", program.url("/web/tn/d/docset"));
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<pre id=\"docset\">"));
		assertTrue(r.body(), r.body().contains("Serviced"));
		// the set posted is one of the form type's document sets
		r = program.get(OWNER + "/app/" + appId + "/formtype/" + typeId + "/docset");
		assertTrue(r.body(), r.body().contains("<ul id=\"docsets\"><li><a href=\"docset/"));
	}

	@Test
	public void test09DocumentSetsOfTheFormType() throws Exception {
		// Depends on test08 having run first: the first set listed must hold its Serviced
		// document.
		String sets = OWNER + "/app/" + appId + "/formtype/" + typeId + "/docset";
		HttpResponse<String> r = program.get(sets);
		assertEquals(r.body(), 200, r.statusCode());
		// The set id comes from the first link to an html view and stops at a question mark or
		// quote.
		String set = find("<li><a href=\"docset/([^?\"]+)\\?output.type=html\">", r.body());
		r = program.get(sets + "/" + set + "?output.type=html");
		assertEquals(r.body(), 200, r.statusCode());
		String doc = find("<li class=\"document\">([^<]+)</li>", r.body());
		// The uri-list view must end with the document's URL and a newline.
		r = program.get(sets + "/" + set + "?output.type=uri-list");
		assertTrue(r.body(), r.body().endsWith("/docset/" + set + "/document/" + doc + "\n"));
		r = program.get(sets + "/" + set + "/document/" + doc);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains(">Serviced<"));
		// the set's zip, where its page redirects
		r = program.get(sets + "/" + set);
		assertEquals(r.body(), 302, r.statusCode());
		// The first entry of the set's zip must be form.xml.
		HttpResponse<byte[]> zip = program.getBytes(sets + "/" + set + "/file/" + set + ".zip");
		assertEquals(200, zip.statusCode());
		assertEquals("form.xml", new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip.body()))
				.getNextEntry().getName());
		// the task link the set carries: the page opening the submission's form, with its values
		String serviced = open();
		fill(serviced, "Task value");
		// A second service post carries a task link to popupform whose _submission is 36 hex
		// digits and dashes.
		String task = find("/formtype/" + typeId + "/popupform\\?_submission=([-0-9a-f]{36})", program.post(serviced
				+ "/service", "target", program.url("/web/tn/d/docset")).body());
		r = program.get(OWNER + "/app/" + appId + "/formtype/" + typeId + "/popupform?_submission=" + task);
		assertEquals(r.body(), 200, r.statusCode());
		// The popup page's newform action is absolute on localhost; find drops host, port and
		// /obvefen and &amp; is unescaped, and the post redirects to the reopened form.
		r = program.post(find("<form id=\"newform\" method=\"post\" action=\"http://localhost:\\d+/obvefen([^\"]+_submission="
				+ task + ")\">", r.body()).replace("&amp;", "&"));
		assertEquals(r.body(), 302, r.statusCode());
		r = program.get(program.location(r).replaceAll("\\?.*", "") + "/state");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("\"values\":[\"Task value\"]"));
		// Deleting the set redirects and removes it from the list; an unknown set then answers
		// 404, and deleting the whole list redirects to the form type list.
		r = program.send("DELETE", sets + "/" + set, "text/plain", "");
		assertEquals(r.body(), 302, r.statusCode());
		assertFalse(program.get(sets).body().contains(set));
		r = program.get(sets + "/none?output.type=html");
		assertEquals(r.body(), 404, r.statusCode());
		r = program.send("DELETE", sets, "text/plain", "");
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.location(r), program.location(r).endsWith("/formtype"));
	}
}
