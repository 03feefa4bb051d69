/*
 * Takes a form through its whole life on a running program over HTTP, with a GreenMail SMTP server
 * on a free local port receiving the program's mail. Tests run in name order, and static fields
 * carry ids forward: test01 sets appId, test02 typeId and test04 formPath and inputId, so a test
 * run alone finds them null. test03 designs the form type with the designer helpers of
 * DesignJobsTest and name(), test04 to test06 fill in and submit one form, and test07 uses a form
 * type of its own with a local HTTP sink. The last three read the submissions back as a page and
 * as JSON.
 */
package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.obvefen.RunningProgram;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

/**
 * The administrator of tenant d creates an application and a form type,
 * designs it (a required text control "Item", a repeat of two controls per item, a submit control,
 * a thanks message and a mail naming it), fills in and
 * submits a form, then browses and queries the submissions. The tests run in order and carry the
 * state (ids) from one to the next; the program mails to a test SMTP server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormJobsTest {

	/**
	 * The path prefix of the administrator's pages in tenant d, which every URL here starts from.
	 */
	private static final String OWNER = "/web/tn/d/user/admin";
	private static GreenMail mail;
	private static RunningProgram program;
	/**
	 * Set by test01; every later test builds its URLs from it.
	 */
	private static String appId;
	/**
	 * Set by test02 and used for the designer, the form and the submission queries.
	 */
	private static String typeId;
	/**
	 * Set by test04 only; test03 declares a local variable of the same name, so its designer path
	 * is not kept here.
	 */
	private static String formPath;
	/**
	 * Set by test04 from the label of the Item control.
	 */
	private static String inputId;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Binding to port 0 picks a free port, which is released at once so that GreenMail can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		mail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// The program is given the same port as spring.mail.port, so its mail goes to GreenMail.
		program = new RunningProgram("forms", true, "--spring.mail.port=" + port);
		HttpResponse<String> r = program.post("/web/login", "lAction", "Login", "username", "admin", "password",
				"admin");
		assertEquals(302, r.statusCode());
	}

	@AfterClass
	public static void stop() {
		// The program is closed before the mail server is stopped.
		program.close();
		mail.stop();
	}


	@Test
	public void test01CreateAnApplication() throws Exception {
		// With new=true the answer is the new application's page (200) rather than a redirect; its
		// form action "app/<id>" gives appId.
		HttpResponse<String> r = program.post(OWNER + "/app", "edit", "true", "new", "true");
		assertEquals(r.body(), 200, r.statusCode());
		appId = find("action=\"app/([^\"]+)\"", r.body());
		// A PUT sent in a POST saves the name and description; the redirect leads to the
		// application's form type list.
		r = program.post(OWNER + "/app/" + appId, "_method", "PUT", "action", "Update", "dest", "forms", "colorScheme", "",
				"formActionBaseURL", "", "docActionBaseURL", "", "name", "Orders", "description", "Order forms");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(OWNER + "/app/" + appId + "/formtype", program.location(r));
		r = program.get(OWNER + "/app");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<tr id=\"app-" + appId + "\">"));
		assertTrue(r.body(), r.body().contains(">Orders</a>"));
	}

	@Test
	public void test02CreateAFormTypeInTheApplication() throws Exception {
		String list = OWNER + "/app/" + appId + "/formtype";
		// Posting edit=true to the list makes a form type and redirects back to the list.
		HttpResponse<String> r = program.post(list, "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(list, program.location(r));
		r = program.get(list);
		assertEquals(200, r.statusCode());
		// The pattern requires link text "Form" followed by digits, and the captured part is the
		// type's id.
		typeId = find("<td><a href=\"formtype/([^\"]+)\">Form \\d+</a></td>", r.body());
	}

	@Test
	public void test03OpenTheFormTypeEditorAddATextControlAndCommit() throws Exception {
		String type = OWNER + "/app/" + appId + "/formtype/" + typeId;
		// Edit redirects to the designer, under a /u/<hex id>/ path holding the type id both in
		// the path and as typeId.
		HttpResponse<String> r = program.post(type, "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		String form = program.location(r);
		assertTrue(form, form.matches("/web/tn/d/u/[-0-9a-f]+/app/" + appId + "/form/" + typeId + "\\?typeId="
				+ typeId + ".*"));
		String formPath = form.substring(0, form.indexOf('?'));
		r = program.get(form);
		assertEquals(r.body(), 200, r.statusCode());
		// The root GroupControl receives the new control "in" it.
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", r.body());
		r = program.post(formPath + "/control/" + root + "/controls", "typeId", "palette-Text", "where", "in");
		assertEquals(r.body(), 200, r.statusCode());
		// The answer is "x=" followed by JSON whose controls list starts with the new control, its
		// parent the root.
		assertTrue(r.body(), r.body().startsWith("x={\"controls\":[{\"parentControlId\":\"" + root + "\""));
		assertTrue(r.body(), r.body().contains("data-kind=\\\"InputControl\\\""));
		assertFalse(r.body(), r.body().contains("palette-Text")); // a copy of the palette's control, with its own id
		// The new control's id, taken from the escaped HTML inside the JSON.
		String c = find("\"controlXhtml\":\"<div id=\\\\\"c-([^\\\\]+)\\\\\"", r.body());
		// extId "item" names the control in the {item} placeholders below; required makes it
		// invalid while empty.
		r = program.post(formPath + "/control/" + c + "/type", "_method", "PUT", "state",
				"{\"extId\":\"item\",\"label\":\"Item\",\"required\":\"true\"}");
		assertEquals(r.body(), 200, r.statusCode());
		// a repeat of two controls per item and a submit control, each added where the designer's
		// "Into" list puts it (after the last control) and named in its properties dialog
		String repeat = DesignJobsTest.addInto(program, formPath, "the form", "palette-Repeat");
		String product = DesignJobsTest.addInto(program, formPath, "Repeat \\(RepeatControl\\)", "palette-Text");
		String count = DesignJobsTest.addInto(program, formPath, "Repeat \\(RepeatControl\\)", "palette-Number");
		String send = DesignJobsTest.addInto(program, formPath, "the form", "palette-Submit");
		// With null name, name() leaves extId unchanged, so the control keeps the name made from
		// its label.
		name(formPath, repeat, "Products", "products");
		name(formPath, product, "Product", null); // named after its label
		name(formPath, count, "Count", "count");
		name(formPath, send, "Send", null);
		// a thanks message and a mail with the XML document, both naming the control's value
		r = program.post(formPath + "/wizards/DisplayAMessage", "edit", "true", "state",
				"{\"formactionaux\":\"Thanks for {item}!\"}");
		// {item} in the message stands for the value of the control named item.
		assertEquals(r.body(), 200, r.statusCode());
		r = program.post(formPath + "/wizards/EmailDocumentDefault", "edit", "true", "state",
				"{\"docactionaux\":\"orders@shop.example\",\"emailSubject\":\"Order of {item}\","
						+ "\"emailMessage\":\"{item} ordered.\",\"attachXML\":\"attachXML\"}");
		// attachXML adds the form's XML document to the mail.
		assertEquals(r.body(), 200, r.statusCode());
		// Committing redirects to the application's form type list.
		r = program.post(formPath, "actionType", "Commit Changes");
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.location(r), program.location(r).endsWith("/app/" + appId + "/formtype"));
	}

	/** The control's properties as its editor page sends them, with the label and name (if any) given. */
	private static void name(String formPath, String c, String label, String name) throws Exception {
		// DesignJobsTest.state reads the editor's form with action="type" into JSON; only label
		// and, when given, extId are replaced, and the whole state is sent back, so the other
		// properties are kept.
		JSONObject state = DesignJobsTest.state(program.get(formPath + "/control/" + c + "/editor?edit=true").body(),
				"action=\"type\"").put("label", label);
		if (name != null) {
			state.put("extId", name);
		}
		HttpResponse<String> r = program.post(formPath + "/control/" + c + "/type", "_method", "PUT", "state",
				state.toString());
		assertEquals(r.body(), 200, r.statusCode());
	}

	@Test
	public void test04OpenAFormAndFillItIn() throws Exception {
		// A POST without fields on the form type opens a new form and redirects to it.
		HttpResponse<String> r = program.post(OWNER + "/app/" + appId + "/formtype/" + typeId);
		assertEquals(r.body(), 302, r.statusCode());
		String form = program.location(r);
		assertTrue(form, form.matches("/web/tn/d/u/[-0-9a-f]+/app/" + appId + "/form/[-0-9a-f]+\\?typeId=" + typeId
				+ ".*"));
		formPath = form.substring(0, form.indexOf('?'));
		r = program.getPage(form);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<title>Form 2</title>"));
		// the cached page shows the label the designer gave
		inputId = find("<label class=\"f-label\" for=\"i-[^\"]+\" data-label=\"([^\"]+)\">Item</label>", r.body());
		assertTrue(r.body(), r.body().contains("<input id=\"i-" + inputId + "\" data-c=\"" + inputId
				+ "\" value=\"\" type=\"text\" aria-required=\"true\">"));
		// the new form's control is required: invalid while empty
		r = program.get(formPath + "/state");
		// The state JSON holds one object per control, here marked invalid because the required
		// control is empty.
		assertTrue(r.body(), r.body().contains("{\"valid\":\"false\",\"id\":\"" + inputId + "\"}"));
		// _valueUpdate marks the PUT as a change of the control's value.
		r = program.post(formPath + "/control/" + inputId, "_method", "PUT", "_valueUpdate", "true", "state",
				"{\"value\":\"Widget\"}");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().startsWith("x={"));
		// the instance holds the value: the control drawn again shows it
		r = program.get(formPath + "/control/" + inputId + "?output.type=html");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("value=\\\"Widget\\\""));
		assertTrue(program.get(formPath + "/state").body().contains("{\"valid\":\"true\",\"values\":[\"Widget\"],\"id\":\""
				+ inputId + "\"}"));
	}

	@Test
	public void test05FillTwoItemsOfTheRepeat() throws Exception {
		String page = program.getPage(formPath).body();
		// Control ids keyed by label, as read for formPath.
		java.util.Map<String, String> c = program.controls(formPath);
		// one item of the cached page holds both controls
		String item = find("<div id=\"c-([^\"]+)\" data-kind=\"SectionControl\" class=\"f-c f-SectionControl f-item\">", page);
		String items = page.substring(page.indexOf("c-" + item));
		// Within the item, Product comes before Count and both come before the item's add button.
		assertTrue(items.indexOf(c.get("Product")) < items.indexOf(c.get("Count")));
		assertTrue(items.indexOf(c.get("Count")) < items.indexOf("data-add=\"" + item + "\""));
		program.set(formPath, c.get("Product"), "Hexagon head bolt M6 x 20, zinc-plated steel");
		program.set(formPath, c.get("Count"), "10");
		// addItem on the item answers with the new item's HTML; its first id is the new item's.
		HttpResponse<String> r = program.post(formPath + "/control/" + item, "action", "addItem");
		assertEquals(r.body(), 200, r.statusCode());
		String second = find("\"controlXhtml\":\"<div id=\\\\\"c-([^\\\\]+)\\\\\"", r.body());
		assertTrue(r.body(), r.body().contains("\"deletable\":\"true\"")); // the page shows each item's remove button
		// The pattern finds the new item's Product and Count inputs by the escaped data-label in
		// the answer; Product gets the nut's text and Count "20".
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("data-label=\\\\\"([^\\\\]+)\\\\\">(Product|Count)<")
				.matcher(r.body());
		while (m.find()) {
			program.set(formPath, m.group(1), m.group(2).equals("Product") ? "Hexagon nut M6, zinc-plated steel, DIN 934" : "20");
		}
		// the page drawn again from the cache (one item) gets the second from the state and its html
		String state = find("(\\{[^{}]*\"id\":\"" + second + "\"[^{}]*\\})", program.get(formPath + "/state").body());
		assertTrue(state, state.contains("\"rIndex\":1") && state.contains("\"rcid\":\"" + c.get("Products") + "\""));
		assertTrue(program.get(formPath + "/control/" + second + "?output.type=html").body().contains("value=\\\"20\\\""));
		// a harmless mistake: one item too many, removed again
		r = program.post(formPath + "/control/" + second, "action", "addItem");
		r = program.post(formPath + "/control/" + find("\"controlXhtml\":\"<div id=\\\\\"c-([^\\\\]+)\\\\\"", r.body()),
				"action", "removeItem");
		assertEquals(r.body(), 200, r.statusCode());
	}

	@Test
	public void test06SubmitTheForm() throws Exception {
		// the submit control pressed, by the name its page gives it (made from its label)
		String cname = find("data-submit=\"([^\"]+)\">Send</button>", program.getPage(formPath).body());
		assertEquals("Send", cname);
		HttpResponse<String> r = program.post(formPath, "formAction", "Submit", "cname", cname);
		assertEquals(r.body(), 200, r.statusCode());
		// The thanks link is absolute; the captured part drops host, port and "/obvefen", and
		// &amp; is unescaped.
		String thanks = find("<a href=\"http://localhost:\\d+/obvefen(/web/tn/d/subject/admin/thanksMessage\\?[^\"]+)\">",
				r.body()).replace("&amp;", "&");
		r = program.get(thanks);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<p id=\"thanks\" class=\"message-info\">Thanks for Widget!</p>"));
		// the mail: the values filled in, the form's XML document attached
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		MimeMessage m = mail.getReceivedMessages()[0];
		assertEquals("Order of Widget", m.getSubject());
		Multipart parts = (Multipart) m.getContent();
		// The attachment is the last body part, named after the form with ".xml".
		Part xml = parts.getBodyPart(parts.getCount() - 1);
		assertEquals("Form 2.xml", xml.getFileName());
		assertTrue(xml.getContentType(), xml.getContentType().startsWith("text/xml; target-namespace=\"\""));
		String doc = new String(xml.getInputStream().readAllBytes(), "UTF-8");
		// The item value comes first, then one products element per item in order; Product keeps
		// its label as element name because its extId was not given.
		assertTrue(doc, doc.contains("<item>Widget</item><products><Product>Hexagon head bolt M6 x 20, zinc-plated steel"
				+ "</Product><count>10</count></products><products><Product>Hexagon nut M6, zinc-plated steel, DIN 934"
				+ "</Product><count>20</count></products></form>"));
	}

	/** A form action posting the uploaded files posts that of an Upload control left without a name (extId). */
	@Test
	public void test07PostTheFileOfAnUploadControlWithoutName() throws Exception {
		// StringBuffer, because the handler appends from the server's thread while the test reads
		// it.
		StringBuffer posted = new StringBuffer();
		// Port 0 lets the system choose a free port for the sink that receives the form post.
		com.sun.net.httpserver.HttpServer sink = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("localhost", 0), 0);
		sink.createContext("/", x -> {
			posted.append(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
			// -1 answers 200 with no body.
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		sink.start();
		try {
			String type = OWNER + "/app/" + appId + "/formtype/" + program.newFormType(OWNER + "/app/" + appId + "/formtype");
			// Edit's redirect with its query removed is the designer path.
			String design = program.location(program.post(type, "edit", "true")).replaceAll("\\?.*", "");
			DesignJobsTest.addInto(program, design, "the form", "palette-Upload");
			// The FormPost action posts to the sink, with the uploaded files attached.
			assertEquals(200, program.post(design + "/wizards/FormPost", "edit", "true", "state", "{\"formactionaux\":\""
					+ "http://localhost:" + sink.getAddress().getPort() + "/in\",\"attachUploadFiles\":\"attachUploadFiles\"}")
					.statusCode());
			assertEquals(302, program.post(design, "actionType", "Commit Changes").statusCode());
			String form = program.location(program.post(type)).replaceAll("\\?.*", "");
			String upload = find("<div id=\"c-([^\"]+)\" data-kind=\"UploadControl\"", program.getPage(form).body());
			// The boundary includes System.nanoTime() so that it is unlikely to occur in the file
			// text.
			String b = "----obvefen" + System.nanoTime();
			assertEquals(200, program.send("POST", form + "/control/" + upload + "/upload", "multipart/form-data; boundary="
					+ b, "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\n"
					+ "Content-Type: text/plain\r\n\r\ntwelve apples\r\n--" + b + "--\r\n").statusCode());
			// Submitted without cname; the sink must then hold the file's part with its name, type
			// and content.
			assertEquals(200, program.post(form, "formAction", "Submit").statusCode());
			assertTrue(posted.toString(), posted.toString().contains("filename=\"notes.txt\"\r\nContent-Type: text/plain"));
			assertTrue(posted.toString(), posted.toString().contains("twelve apples"));
		} finally {
			// Stopped in finally, so the port is released even when an assertion fails.
			sink.stop(0);
		}
	}

	@Test
	public void test08BrowseTheSubmissionsOfTheFormType() throws Exception {
		HttpResponse<String> r = program.get(OWNER + "/app/" + appId + "/submission?ftid=" + typeId);
		assertEquals(r.body(), 200, r.statusCode());
		// The page names the form type, "Form 2".
		assertTrue(r.body(), r.body().contains("<p>Form: <strong class=\"formtype\">Form 2</strong></p>"));
		assertTrue(r.body(), r.body().contains("<ul class=\"form-names\"><li>Form 2</li></ul>"));
		assertTrue(r.body(), r.body().contains("<option value=\"list\">Submissions</option>"));
	}

	@Test
	public void test09OpenTheSubmissionAndItsDocument() throws Exception {
		// its XML document (two items: over 255 bytes) is listed and read back
		String url = new JSONObject(program.get(OWNER + "/app/" + appId + "/submissions?q=list&ftid=" + typeId
				+ "&output.type=json").body()).getJSONArray("items").getJSONObject(0).getString("url");
		// Removing the "/obvefen" prefix leaves the path the program's requests take.
		HttpResponse<String> r = program.get(url.substring("/obvefen".length()) + "?fullPage=true");
		assertEquals(r.body(), 200, r.statusCode());
		// The submission page links its XML document under the form's name.
		r = program.get(find("<a href=\"/obvefen(/web/[^\"]+/document/[^\"]+)\" data-doc=\"[^\"]+\">Form 2</a>", r.body()));
		assertEquals(r.body(), 200, r.statusCode());
		// Both items make the document longer than 255 characters, and the last product's text
		// must be present.
		assertTrue(r.body(), r.body().length() > 255 && r.body().contains("Hexagon nut M6, zinc-plated steel, DIN 934"));
	}

	@Test
	public void test10QueryTheSubmissions() throws Exception {
		// the page's query form: q, ftid, output.type=json
		HttpResponse<String> r = program.get(OWNER + "/app/" + appId + "/submissions?q=list&ftid=" + typeId
				+ "&output.type=json");
		assertEquals(r.body(), 200, r.statusCode());
		JSONObject list = new JSONObject(r.body());
		// Only the one form submitted in test06 belongs to this type; test07 submitted a form of
		// another type.
		assertEquals(1, list.getInt("totalCount"));
		JSONObject row = list.getJSONArray("items").getJSONObject(0);
		assertEquals(typeId, row.getString("formTypeId"));
		assertEquals("SUBMITTED", row.getString("state"));
		// The form id is the last path segment of formPath, set in test04.
		assertEquals(formPath.substring(formPath.lastIndexOf('/') + 1), row.getString("formId"));
	}
}
