/*
 * Drives a running copy of the program over HTTP as the tenant administrator and checks the design
 * wizards of a form type from start to end. The class setup starts the program on a free port,
 * logs in and creates one application, which every test shares through the static program and app
 * fields. Each test makes its own form type with newFormType, opens its designer with design,
 * changes settings through wizard endpoints and saves them with commit. It then opens a new form
 * with open and submits it to see the effect. Files written by connectors are read back from disk
 * by kept, and upload builds the multipart bodies that file-taking wizards need.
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

import com.galranex.forms.ui.util.Base32Util;
import com.obvefen.RunningProgram;

/**
 * The administrator of tenant d configures a form type of an application through the
 * design wizards: form and document actions, searchable and saved fields, schema elements bound
 * as document types, thumbnails and access control.
 */
public class DesignWizardsJobsTest {

	/**
	 * Path of the administrator user in tenant d; the application created in start, and every URL
	 * built from app, sits under it.
	 */
	private static final String OWNER = "/web/tn/d/user/admin";
	/**
	 * A schema with one root element, order, whose sequence has two required children, an optional
	 * note and an optional size limited to two enumerated values; the binding test relies on these
	 * names, on note being optional and on size producing a dropdown.
	 */
	static final String ORDER_XSD = "<?xml version=\"1.0\"?>\n"
			+ "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:orders\""
			+ " xmlns=\"urn:orders\" elementFormDefault=\"qualified\">\n"
			+ "  <xs:element name=\"order\"><xs:complexType><xs:sequence>\n"
			+ "    <xs:element name=\"item\" type=\"xs:string\"/>\n"
			+ "    <xs:element name=\"quantity\" type=\"xs:int\"/>\n"
			+ "    <xs:element name=\"note\" type=\"xs:string\" minOccurs=\"0\"/>\n"
			+ "    <xs:element name=\"size\" minOccurs=\"0\"><xs:simpleType><xs:restriction base=\"xs:string\">"
			+ "<xs:enumeration value=\"small\"/><xs:enumeration value=\"large\"/></xs:restriction></xs:simpleType></xs:element>\n"
			+ "  </xs:sequence></xs:complexType></xs:element>\n</xs:schema>\n";
	/**
	 * Shared by every test and helper; set once in start and closed in stop.
	 */
	private static RunningProgram program;
	/** Where the connectors' stand-in keeps what it is sent. */
	private static final String CONNECTORS = "target/connectors-" + System.nanoTime();
	/**
	 * Path of the application created in start; it ends with the id read from the creation page,
	 * and helpers build form type URLs on it.
	 */
	private static String app;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Opening a socket on port 0 makes the system pick an unused port; the socket is closed at
		// once so that the program can bind that port itself.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The connectors directory carries System.nanoTime, so each run writes to a directory of
		// its own and files left by an earlier run cannot satisfy the counts kept waits for.
		program = new RunningProgram("designwizards", true, "--server.port=" + port, "--obvefen.connectors.dir=" + CONNECTORS);
		// Login must answer with a redirect (302) before any administrator request is made.
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin")
				.statusCode());
		// Posting edit and new creates an application; the returned page has a form whose action
		// is "app/<id>", and that id completes the app path.
		HttpResponse<String> r = program.post(OWNER + "/app", "edit", "true", "new", "true");
		app = OWNER + "/app/" + find("action=\"app/([^\"]+)\"", r.body());
		// The _method field turns the POST into a PUT; it names the application Orders, sends it
		// to forms and leaves the base URLs empty, and a redirect means it was saved.
		r = program.post(app, "_method", "PUT", "action", "Update", "dest", "forms", "colorScheme", "",
				"formActionBaseURL", "", "docActionBaseURL", "", "name", "Orders", "description", "");
		// Passing the body as the message shows the server's page whenever the status differs.
		assertEquals(r.body(), 302, r.statusCode());
	}

	@AfterClass
	public static void stop() {
		program.close();
	}

	@Test
	public void formActionsShowAMessageThenGoToAPageOnSubmit() throws Exception {
		// Each test creates its own type, so settings saved by one test never show up in another.
		String type = newFormType();
		String form = design(type);
		HttpResponse<String> r = program.get(form + "/wizards/formactions?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		// The form actions page lists each wizard as a link with edit=true.
		assertTrue(r.body(), r.body().contains("<a href=\"DisplayAMessage?edit=true\">displayMessage</a>"));
		assertTrue(r.body(), r.body().contains("<a href=\"GoToPage?edit=true\">goToPage</a>"));
		// a new type has an email action: the document actions page opens
		r = program.get(form + "/wizards/docactions?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<a href=\"EmailDocumentDefault?edit=true\">emailDocumentDefault</a>"));
		r = program.get(form + "/wizards/DisplayAMessage?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		// The message wizard starts with an empty text area; its data-key, formactionaux, is the
		// key the state posted next must use.
		assertTrue(r.body(), r.body().contains("<textarea id=\"w-formactionaux\" data-key=\"formactionaux\" rows=\"4\"></textarea>"));
		// Wizard state is a JSON object keyed by the pages' data-key attributes; a successful save
		// answers with the exact text x={}.
		r = program.post(form + "/wizards/DisplayAMessage", "edit", "true", "state",
				"{\"formactionaux\":\"Order taken\"}");
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals("x={}", r.body());
		r = program.get(form + "/wizards/formactions?edit=true");
		// Once saved, the list marks the message action as the current one.
		assertTrue(r.body(), r.body().contains("<strong class=\"form-actions-current\">messageAction</strong>"));
		// the wizard shows the message it set
		r = program.get(form + "/wizards/DisplayAMessage?edit=true");
		assertTrue(r.body(), r.body().contains("data-key=\"formactionaux\" rows=\"4\">Order taken</textarea>"));
		// The window in which the result shows defaults to the top option.
		assertTrue(r.body(), r.body().contains("<option value=\"top\" selected>"));
		// Changes must be committed before a form of the type uses them.
		commit(form);
		r = program.post(open(type), "formAction", "Submit");
		assertEquals(r.body(), 200, r.statusCode());
		String thanks = find("data-url=\"http://localhost:\\d+/obvefen([^\"]+)\"", r.body()).replace("&amp;", "&");
		r = program.get(thanks);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<p id=\"thanks\" class=\"message-info\">Order taken</p>"));
		// then: go to a page
		form = design(type);
		// The URL is posted with a trailing space; the check after the next submit expects it to
		// come back without that space.
		r = program.post(form + "/wizards/GoToPage", "edit", "true", "state",
				"{\"formactionaux\":\"http://shop.example/done \"}");
		assertEquals(r.body(), 200, r.statusCode());
		commit(form);
		r = program.post(open(type), "formAction", "Submit");
		assertEquals(r.body(), 200, r.statusCode());
		// The page tells the client to post to the configured URL in the top window.
		assertTrue(r.body(), r.body().contains("<div id=\"post\" data-url=\"http://shop.example/done\" data-window=\"top\">"));
	}

	/** The files the connectors' stand-in keeps below the directory (waits for the action's thread). */
	static java.util.List<String> kept(String dir, int atLeast) throws Exception {
		// Path of the directory below the run's connectors directory.
		java.nio.file.Path p = java.nio.file.Paths.get(CONNECTORS, dir);
		// Polls up to 50 times, 200 ms apart, for about ten seconds in all, because actions write
		// their files from their own thread after the submit has already answered.
		for (int i = 0; i < 50; i++) {
			if (java.nio.file.Files.exists(p)) {
				// Files.walk keeps a directory stream open, so try-with-resources closes it on
				// each pass.
				try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(p)) {
					// Keeps only regular files, as paths relative to the directory, sorted so that
					// the order is stable; for example "0/12/Form 3.xml" sorts before
					// "0/12/fields.json" because 'F' comes before 'f'.
					java.util.List<String> l = files.filter(java.nio.file.Files::isRegularFile).map(f -> p.relativize(f)
							.toString()).sorted().collect(java.util.stream.Collectors.toList());
					// A directory that holds fewer files than atLeast counts as not yet written,
					// and the loop waits again.
					if (l.size() >= atLeast) {
						return l;
					}
				}
			}
			Thread.sleep(200);
		}
		// Reached after every attempt fails, whether the directory never appeared or held too few
		// files.
		throw new AssertionError("nothing kept in " + p);
	}

	@Test
	public void closeThePageThenPostTheDocumentsAfterTheSubmission() throws Exception {
		String type = newFormType();
		String form = design(type);
		// a wizard without settings is a button that posts
		HttpResponse<String> r = program.get(form + "/wizards/formactions?edit=true");
		// A wizard with no settings is rendered as a form that posts directly to its own name.
		assertTrue(r.body(), r.body().contains("<form method=\"post\" action=\"ClosePage\" data-state=\"state\" data-reload=\"\">"));
		// Posting without any state is enough to choose the close action.
		assertEquals("x={}", program.post(form + "/wizards/ClosePage", "edit", "true").body());
		assertTrue(program.get(form + "/wizards/formactions?edit=true").body().contains(
				"<strong class=\"form-actions-current\">closeAction</strong>"));
		// the documents go to a service after the submission, on a thread of their own
		r = program.post(form + "/wizards/DocPost", "edit", "true", "state", "{\"docactionaux\":\""
				+ program.url("/connectors/filesystem/submission") + "\",\"attachXML\":\"attachXML\"}");
		assertEquals(r.body(), 200, r.statusCode());
		commit(form);
		assertEquals(200, program.post(open(type), "formAction", "Submit").statusCode());
		// The type's first listed submission gives the id under which the connector files the
		// documents.
		String id = new org.json.JSONObject(program.get(app + "/submissions?q=list&ftid=" + type + "&output.type=json")
				.body()).getJSONArray("items").getJSONObject(0).getString("id");
		// At least two files are expected, and the first in sorted order must be "<digits>/Form
		// <digits>.xml".
		assertTrue(kept("filesystem/" + id, 2).toString(), kept("filesystem/" + id, 2).get(0).matches("\\d+/Form \\d+\\.xml"));
	}

	@Test
	public void saveSubmissionsThroughTheConnectors() throws Exception {
		String type = newFormType();
		String form = design(type);
		// Box: the account's folders, once the account approved the program at the OAuth server
		HttpResponse<String> r = program.get(form + "/wizards/box/List?email=clerk@example.com");
		assertEquals(r.body(), 302, r.statusCode());
		while (r.statusCode() == 302) {
			r = program.get(program.location(r));
		}
		assertEquals("x=[]", r.body());
		// With PDF set to NONE and XML set to true, only the XML and the fields file are expected,
		// as the match after the submit checks.
		r = program.post(form + "/wizards/box/Upload", "edit", "true", "state",
				"{\"email\":\"clerk@example.com\",\"attachPDF\":\"NONE\",\"attachXML\":\"true\"}");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(program.get(form + "/wizards/box/Upload?edit=true").body().contains(
				"data-key=\"email\" value=\"clerk@example.com\""));
		commit(form);
		assertEquals(200, program.post(open(type), "formAction", "Submit").statusCode());
		// The whole sorted list must match exactly these two entries, both under one numbered
		// folder below 0.
		assertTrue(kept("box/clerk@example.com", 2).toString().matches("\\[0/\\d+/Form \\d+\\.xml, 0/\\d+/fields.json\\]"));
		// the file system: the wizard sends its settings as XML; a control's name in braces takes its value
		form = design(type);
		// The id of the root group control, taken from the designer page.
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form).body());
		// Adding a Text control answers with JSON whose HTML has escaped quotes; the Java literal
		// \\\\\" becomes the regex \\\", which matches the body's \", and the id is captured up to
		// the next backslash.
		String city = find("<div id=\\\\\"c-([^\\\\]+)\\\\\" data-kind=", program.post(form + "/control/" + root
				+ "/controls", "typeId", "palette-Text", "where", "in").body());
		// Setting extId to city makes {city} in a connector setting resolve to this control's
		// value.
		assertEquals(200, program.post(form + "/control/" + city + "/type", "_method", "PUT", "state", "{\"extId\":\"city\"}")
				.statusCode());
		// entries with an empty value or an empty group: kept as they are, and the wizard opens again
		r = upload(form + "/wizards/filesystem", "file", ("<p0:form xmlns:p0=\"http://www.obvefen.com/schemas/_WEw_EAfREeauBvullLeREA\">"
				+ "<Metadata><EntriesItem><Name>dept</Name><Value/></EntriesItem><EntriesItem><Name>desk</Name><Value>east</Value>"
				+ "<Group/></EntriesItem></Metadata></p0:form>").getBytes(java.nio.charset.StandardCharsets.UTF_8), "filesystem.xml");
		assertEquals(r.body(), 200, r.statusCode());
		r = program.get(form + "/wizards/filesystem");
		assertTrue(r.body(), r.body().contains("<Name>dept</Name><Value/>")
				&& r.body().contains("<Name>desk</Name><Value>east</Value><Group/>"));
		// A submission directory of orders-{city} is resolved when a form is submitted, not when
		// it is saved.
		r = upload(form + "/wizards/filesystem", "file", ("<p0:form xmlns:p0=\"http://www.obvefen.com/schemas/_WEw_EAfREeauBvullLeREA\">"
				+ "<SubmissionDirectory>orders-{city}</SubmissionDirectory><Data>true</Data><Metadata/></p0:form>").getBytes(
						java.nio.charset.StandardCharsets.UTF_8), "filesystem.xml");
		assertEquals(r.body(), 200, r.statusCode());
		// The saved settings gain the URL of the program's filesystem connector, placed before the
		// submission directory.
		assertTrue(program.get(form + "/wizards/filesystem").body().contains(
				"<URL>" + program.url("/connectors/filesystem/submission") + "</URL><SubmissionDirectory>orders-{city}</SubmissionDirectory>"));
		commit(form);
		String filled = open(type);
		// Gives city the value Paris, so the files must land in orders-Paris.
		program.set(filled, city, "Paris");
		assertEquals(200, program.post(filled, "formAction", "Submit").statusCode());
		assertEquals(2, kept("filesystem/orders-Paris", 2).size());
		// PaperVision: the entity is kept as a number ({entity:1,...}), which the action reads
		form = design(type);
		// The entity is posted as the string "1"; the files land under pve/<entity>/<projId>, here
		// pve/1/7.
		r = program.post(form + "/wizards/papervision/Show", "edit", "true", "state",
				"{\"entity\":\"1\",\"user\":\"clerk\",\"password\":\"secret\",\"projId\":\"7\",\"sendxml\":\"true\"}");
		assertEquals(r.body(), 200, r.statusCode());
		commit(form);
		assertEquals(200, program.post(open(type), "formAction", "Submit").statusCode());
		assertEquals(3, kept("pve/1/7", 3).size()); // fields, PDF and XML
		// Google documents: an account whose password has a space
		form = design(type);
		// The password contains a space, and the page read back afterwards must show it unchanged.
		r = program.post(form + "/wizards/googledocs/Upload", "edit", "true", "state", "{\"email\":\"clerk@example.com\","
				+ "\"password\":\"correct horse\",\"folderId\":\"f1\",\"subfolder\":\"orders\"}");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(program.get(form + "/wizards/googledocs/Upload?edit=true").body().contains(
				"data-key=\"password\" value=\"correct horse\""));
		commit(form);
		assertEquals(200, program.post(open(type), "formAction", "Submit").statusCode());
		assertEquals(3, kept("google/documents/clerk@example.com/f1/orders", 3).size()); // fields, PDF and XML
		// SharePoint needs the tenant's configuration: without it the wizard says so
		form = design(type);
		assertTrue(program.get(form + "/wizards/sharepoint?edit=true").body().contains(
				"<p class=\"message-error\">This tenant has no SharePoint configuration"));
		// The token endpoint answers 409 while the tenant has no configuration for this connector.
		assertEquals(409, program.get("/web/sharepoint/token").statusCode());
		// with them from the tenant page, a library's folder takes the control's value
		assertEquals("Your changes have been saved", program.postXml("/web/tn/d?edit=true", "<form><TN>Default</TN>"
				+ "<SPClientId>shop</SPClientId><SPClientSecret>s3</SPClientSecret><SPDomain>shop.example</SPDomain></form>").body());
		// Asking for the libraries of site sites/shop first passes through the OAuth redirects and
		// ends with an empty JSON array.
		r = program.get(form + "/wizards/sharepoint?init=library&siteUrl=sites/shop");
		while (r.statusCode() == 302) { // the tenant's approval at the OAuth server
			r = program.get(program.location(r));
		}
		assertEquals("[]", r.body());
		// One route sends a PDF snapshot, the data and no metadata to the Orders library, in a
		// folder named after the city.
		r = upload(form + "/wizards/sharepoint", "file", ("<p0:form xmlns:p0=\"http://www.obvefen.com/schemas/_LJfYkAgPEeehu5TP_MIVFw\">"
				+ "<SnapshotFormat>PDF</SnapshotFormat><Route1><SiteURL>sites/shop</SiteURL><DestinationType>Library</DestinationType><Destination>{\"url\":\"Orders\","
				+ "\"name\":\"Orders\"}</Destination><Folder>notes-{city}</Folder><Data>true</Data><Metadata/></Route1></p0:form>")
				.getBytes(java.nio.charset.StandardCharsets.UTF_8), "sharepoint.xml");
		assertEquals(r.body(), 200, r.statusCode());
		// saved without a content type, the wizard opens again
		r = program.get(form + "/wizards/sharepoint?view=true");
		// The stored route gains an empty ContentType element after the folder.
		assertTrue(r.body(), r.body().contains("<Folder>notes-{city}</Folder><ContentType/>"));
		commit(form);
		filled = open(type);
		program.set(filled, city, "Lyon");
		assertEquals(200, program.post(filled, "formAction", "Submit").statusCode());
		// The path is built from the site, the destination's url and the resolved folder, for
		// example sites/shop/Orders/notes-Lyon.
		assertEquals(3, kept("sharepoint/sites/shop/Orders/notes-Lyon", 3).size()); // fields, PDF and XML
	}

	@Test
	public void aSavedFieldIsExported() throws Exception {
		String type = newFormType();
		String form = design(type);
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form + "?edit=true")
				.body());
		// The id returned here addresses the same control in the designer and in forms of the
		// type.
		String c = addControl(form, root, "palette-Text");
		// extId item gives the exported key its name, and the label Item is the text that the
		// fields page and the spreadsheet header show.
		HttpResponse<String> r = program.post(form + "/control/" + c + "/type", "_method", "PUT", "state",
				"{\"extId\":\"item\",\"label\":\"Item\"}");
		assertEquals(r.body(), 200, r.statusCode());
		// the page lists the controls by their type ids, which the state names
		r = program.get(form + "/wizards/keyfields?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		// The fields page identifies each row by the control's type id, which differs from the
		// control id c; the lists in the state must use the type id.
		String ct = find("<tr id=\"field-([^\"]+)\"><td>Item</td>", r.body());
		// Marks the field as both searchable and saved, with an empty summary.
		r = program.post(form + "/wizards/keyfields", "edit", "true", "state", "{\"searchableIds\":[\"" + ct
				+ "\"],\"saved\":[\"" + ct + "\"],\"summary\":{}}");
		assertEquals(r.body(), 200, r.statusCode());
		r = program.get(form + "/wizards/keyfields?edit=true");
		assertTrue(r.body(), r.body().contains("<tr id=\"field-" + ct + "\"><td>Item</td><td><code>" + ct + "</code></td>"
				+ "<td><input type=\"checkbox\" data-key=\"searchableIds\" data-list=\"\" value=\"" + ct + "\" checked></td>"
				+ "<td><input type=\"checkbox\" data-key=\"saved\" data-list=\"\" value=\"" + ct + "\" checked></td></tr>"));
		commit(form);
		String instance = open(type);
		// _valueUpdate sets the value of the control in this one form, without changing its
		// definition.
		r = program.post(instance + "/control/" + c, "_method", "PUT", "_valueUpdate", "true", "state",
				"{\"value\":\"Widget\"}");
		assertEquals(r.body(), 200, r.statusCode());
		r = program.post(instance, "formAction", "Submit");
		assertEquals(r.body(), 200, r.statusCode());
		r = program.get(app + "/submissions?q=list&ftid=" + type + "&output.type=json");
		assertEquals(r.body(), 200, r.statusCode());
		// In the JSON list a saved field appears under its extId with the prefix key_.
		assertEquals("Widget", new org.json.JSONObject(r.body()).getJSONArray("items").getJSONObject(0).getString(
				"key_item"));
		HttpResponse<byte[]> xls = program.getBytes(app + "/submissions?q=list&ftid=" + type + "&output.type=xls");
		assertEquals(200, xls.statusCode());
		// The xls export is a binary Excel workbook, so POI's HSSF reader parses it.
		org.apache.poi.ss.usermodel.Sheet sheet = new org.apache.poi.hssf.usermodel.HSSFWorkbook(
				new java.io.ByteArrayInputStream(xls.body())).getSheetAt(0);
		// With a single submission the header is the second-to-last row and the data is the last
		// row; the saved field is the last column, and getLastCellNum is one past the last index,
		// hence the -1.
		org.apache.poi.ss.usermodel.Row header = sheet.getRow(sheet.getLastRowNum() - 1);
		org.apache.poi.ss.usermodel.Row row = sheet.getRow(sheet.getLastRowNum());
		int last = header.getLastCellNum() - 1;
		assertEquals("Item", header.getCell(last).toString());
		assertEquals("Widget", row.getCell(last).toString());
	}

	@Test
	public void bindASchemaElementAndGenerateItsControls() throws Exception {
		// Sends the schema as the schema-file part with the name Orders; a redirect means it was
		// stored.
		HttpResponse<String> r = upload(app + "/schema?edit=true", "schema-file", ORDER_XSD.getBytes(
				java.nio.charset.StandardCharsets.UTF_8), "order.xsd", "schema-name", "Orders", "action", "Upload");
		assertEquals(r.body(), 302, r.statusCode());
		// The schema's id, taken from the link labelled Orders on the schemas page.
		String sw = find("<a href=\"schema/([^\"]+)\\?edit=true\">Orders</a>", program.get(app + "/schema").body());
		// the schema's page names its file's id
		r = program.get(app + "/schema/" + sw + "?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		// The row for /order.xsd on the schema's page gives the id of that file.
		String xsd = find("<tr><td>/order.xsd</td><td><code>([^<]+)</code></td></tr>", r.body());
		String type = newFormType();
		String form = design(type);
		// The element name is Base32-encoded in the path; the POST binds the element as a document
		// type, and the answer names the document type and its root node type.
		r = program.post(form + "/schema/" + sw + "/" + xsd + "/element/" + Base32Util.encode("order"), "edit",
				"true");
		assertEquals(r.body(), 200, r.statusCode());
		String dt = find("<p class=\"doctype\" data-id=\"([^\"]+)\">order</p>", r.body());
		String nt = find("<li data-id=\"([^\"]+)\"><a href=\"[^\"]+\">order</a></li>", r.body());
		r = program.get(form + "/doctype/" + dt + "/nodetype/" + nt + "?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		// the elements of its sequence, each with its own page
		String item = find("<li data-id=\"[^\"]+\"><a href=\"([^\"]+)\">item</a></li>", r.body());
		assertTrue(r.body(), r.body().contains(">quantity</a></li>") && r.body().contains(">note</a></li>"));
		assertEquals(200, program.get(form + "/doctype/" + dt + "/nodetype/" + item).statusCode());
		// the element dropped into the form: a section with a control per child element
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form + "?edit=true")
				.body());
		// Posting a document and node type, rather than a palette typeId, drops in a section with
		// one control per child element.
		r = program.post(form + "/control/" + root + "/controls", "documentTypeId", dt, "nodeTypeId", nt, "where", "in");
		assertEquals(r.body(), 200, r.statusCode());
		// the schema's element is bound once; its type stays while controls are bound to it
		r = program.post(form + "/schema/" + sw + "/" + xsd + "/element/" + Base32Util.encode("order"), "edit",
				"true");
		// Binding the same element a second time answers with a JSON error.
		assertTrue(r.body(), r.body().startsWith("x={\"error\":"));
		// Deleting the document type while controls are bound to it still answers 200, but the
		// body carries an error.
		r = program.post(form + "/doctype/" + dt, "_method", "DELETE", "edit", "true");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().startsWith("x={\"error\":"));
		commit(form); // the phone layout of a section: VirtualControlType is a group type
		String instance = open(type);
		r = program.getPage(instance);
		assertEquals(r.body(), 200, r.statusCode());
		// (?s) lets .* run across line breaks, so the whole page can be matched.
		assertTrue(r.body(), r.body().matches("(?s).*<legend data-label=\"[^\"]+\">order</legend>.*"));
		assertTrue(r.body(), r.body().matches("(?s).*<label class=\"f-label\" for=\"i-[^\"]+\" data-label=\"[^\"]+\">item</label>.*"));
		assertTrue(r.body(), r.body().matches("(?s).*<label class=\"f-label\" for=\"i-[^\"]+\" data-label=\"[^\"]+\">quantity</label>.*"));
		// the optional element, filled, is in the submitted document
		for (String[] v : new String[][] { { "item", "Bolts" }, { "quantity", "12" }, { "note", "Leave at the door" } }) {
			String c = find("<label class=\"f-label\" for=\"i-([^\"]+)\" data-label=\"[^\"]+\">" + v[0] + "</label>", r.body());
			assertEquals(200, program.post(instance + "/control/" + c, "_method", "PUT", "_valueUpdate", "true", "state",
					"{\"value\":\"" + v[1] + "\"}").statusCode());
		}
		// The size control's id is kept for the dropdown check further on.
		String size = find("<label class=\"f-label\" for=\"i-([^\"]+)\" data-label=\"[^\"]+\">size</label>", r.body());
		assertEquals(200, program.post(instance, "formAction", "Submit").statusCode());
		// The first submission's URL starts with the /obvefen context, which is removed because
		// program paths are given without it.
		String url = new org.json.JSONObject(program.get(app + "/submissions?q=list&ftid=" + type + "&output.type=json")
				.body()).getJSONArray("items").getJSONObject(0).getString("url").substring("/obvefen".length());
		// The full-page view links to the submitted document by its name, order.
		String doc = find("<a href=\"/obvefen(/web/[^\"]+/document/[^\"]+)\" data-doc=\"[^\"]+\">order</a>", program.get(
				url + "?fullPage=true").body());
		r = program.get(doc);
		assertTrue(r.body(), r.body().contains("<item>Bolts</item><quantity>12</quantity><note>Leave at the door</note>"));
		// the designer reopened sets the labels of the enumeration's dropdown; a new form offers them
		form = design(type);
		// The newline-separated labels are matched, in order, to the enumeration's values small
		// and large.
		r = program.post(form + "/control/" + size + "/type", "_method", "PUT", "state",
				"{\"allowedValues\":\"Small\\nLarge\"}");
		assertEquals(r.body(), 200, r.statusCode());
		commit(form);
		instance = open(type);
		r = program.getPage(instance);
		assertTrue(r.body(), r.body().contains("<option value=\"large\">Large</option>"));
		assertEquals(200, program.post(instance + "/control/" + size, "_method", "PUT", "_valueUpdate", "true", "state",
				"{\"value\":\"large\"}").statusCode());
		r = program.get(instance + "?print=true");
		// The print view shows the label Large for the stored value large.
		assertTrue(r.body(), r.body().contains("data-out=\"" + size + "\">Large</div>"));
	}

	@Test
	public void chooseThenUploadAThumbnail() throws Exception {
		String type = newFormType();
		String thumb = app + "/formtype/" + type + "/thumbnail";
		// The thumbnail page of a form type is opened from the application, not from the designer.
		HttpResponse<String> r = program.get(thumb + "?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("value=\"/css/images/thumbnails/home.png\""));
		// a new form type shows the form icon
		HttpResponse<byte[]> image = program.getBytes(thumb + "/download");
		assertEquals(200, image.statusCode());
		assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
		// Choosing a built-in image redirects back to the edit page.
		r = program.post(thumb, "edit", "true", "thumbnail", "/css/images/thumbnails/home.png");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(thumb + "?edit=true", program.location(r));
		r = program.get(thumb + "?edit=true");
		assertTrue(r.body(), r.body().contains("<span class=\"current\">/css/images/thumbnails/home.png</span>"));
		byte[] home = program.getBytes(thumb + "/download").body();
		// The downloaded bytes must equal the image file in the web application's sources.
		assertTrue(java.util.Arrays.equals(home, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
				"src/main/webapp/css/images/thumbnails/home.png"))));
		// A short byte array uploaded as mine.png; the download must return it unchanged.
		byte[] own = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		r = upload(thumb + "?edit=true", "img-file", own, "mine.png", "action", "Upload");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(thumb + "?edit=true", program.location(r));
		assertTrue(program.get(thumb + "?edit=true").body().contains("<span class=\"current\">your own image</span>"));
		assertTrue(java.util.Arrays.equals(own, program.getBytes(thumb + "/download").body()));
		// a flow type's, from the flows page's link
		String flowType = program.location(program.post(app + "/flowtype", "edit", "true")).replaceAll("\\?.*", "");
		// The flows page links to the thumbnail by the flow type's last path segment.
		assertTrue(program.get(app + "/flowtype").body().contains("<a href=\"flowtype/"
				+ flowType.substring(flowType.lastIndexOf('/') + 1) + "/thumbnail?edit=true\">Thumbnail</a>"));
		thumb = flowType + "/thumbnail";
		assertEquals(thumb + "?edit=true", program.location(program.post(thumb, "edit", "true", "thumbnail",
				"/css/images/thumbnails/home.png")));
		assertTrue(java.util.Arrays.equals(home, program.getBytes(thumb + "/download").body()));
		assertEquals(thumb + "?edit=true", program.location(upload(thumb + "?edit=true", "img-file", own, "mine.png", "action", "Upload")));
		assertTrue(java.util.Arrays.equals(own, program.getBytes(thumb + "/download").body()));
	}

	@Test
	public void grantTheUseOfAFormTypeToAUserAndItsSubmissionsToARole() throws Exception {
		String type = newFormType();
		String form = design(type);
		// a new form type has the operations the upgrade gives old ones, granted to nobody else
		HttpResponse<String> r = program.get(form + "/acl?view=json");
		assertEquals(r.body(), 200, r.statusCode());
		org.json.JSONObject acl = new org.json.JSONObject(r.body());
		assertEquals("PRIVATE", acl.getJSONObject("USE").getString("permissionScope"));
		// All four operations start with no users and no roles, and each is switched to CUSTOM so
		// that grants can be added.
		for (String op : new String[] { "USE", "SUBMISSION_VIEW", "SUBMISSION_EDIT", "EDIT" }) {
			assertEquals(r.body(), 0, acl.getJSONObject(op).getJSONArray("users").length());
			assertEquals(r.body(), 0, acl.getJSONObject(op).getJSONArray("roles").length());
			acl.getJSONObject(op).put("permissionScope", "CUSTOM");
		}
		acl.getJSONObject("USE").getJSONArray("users").put("clerk");
		acl.getJSONObject("SUBMISSION_VIEW").getJSONArray("roles").put("obvefen.Auditor");
		// The ACL is sent under the key secured.
		r = program.post(form + "/acl", "_method", "PUT", "state", new org.json.JSONObject().put("secured", acl)
				.toString());
		assertEquals(r.body(), 200, r.statusCode());
		// A failed save can still answer 200 and report the problem in this header, so the header
		// must be absent.
		assertTrue(r.headers().map().toString(), r.headers().firstValue("obvefen.app.error.message").isEmpty());
		commit(form);
		// Reopening the designer after the commit reads back what was saved; the last commit
		// closes the designer again.
		form = design(type);
		acl = new org.json.JSONObject(program.get(form + "/acl?view=json").body());
		assertEquals("CUSTOM", acl.getJSONObject("USE").getString("permissionScope"));
		assertEquals("[\"clerk\"]", acl.getJSONObject("USE").getJSONArray("users").toString());
		assertEquals("[\"obvefen.Auditor\"]", acl.getJSONObject("SUBMISSION_VIEW").getJSONArray("roles").toString());
		commit(form);
	}

	/** A multipart POST: pairs of name and value; a value of byte[] is a file named by the name. */
	static HttpResponse<String> upload(String path, Object... parts) throws Exception {
		// One fixed boundary separates every part and ends the body.
		String boundary = "----wizards";
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		// Pairs advance by two, but a byte[] value takes three items (name, bytes, file name); the
		// extra ++i skips the file name, so ("file", bytes, "a.xml", "action", "Upload") reads
		// parts at 0 and then at 3.
		for (int i = 0; i < parts.length; i += 2) {
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"";
			byte[] value;
			// Any value that is not a byte[] is cast to String, so other types throw
			// ClassCastException.
			if (parts[i + 1] instanceof byte[]) {
				head += "; filename=\"" + parts[i + 2] + "\"\r\nContent-Type: application/octet-stream";
				value = (byte[]) parts[i + 1];
				++i;
			} else {
				value = ((String) parts[i + 1]).getBytes(java.nio.charset.StandardCharsets.UTF_8);
			}
			body.write((head + "\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
			body.write(value);
			body.write("\r\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		// The closing boundary ends in two dashes.
		body.write(("--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return program.send("POST", path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	/** Adds a control of the palette into the group: its id. */
	static String addControl(String form, String group, String paletteId) throws Exception {
		HttpResponse<String> r = program.post(form + "/control/" + group + "/controls", "typeId", paletteId, "where",
				"in");
		assertEquals(r.body(), 200, r.statusCode());
		// Same escaped-quote regex as for the city control: the HTML inside the JSON has its
		// quotes escaped with backslashes.
		return find("\"controlXhtml\":\"<div id=\\\\\"c-([^\\\\]+)\\\\\"", r.body());
	}

	static void commit(String form) throws Exception {
		// The Commit Changes action saves the designer's changes and redirects; forms opened
		// afterwards use them.
		HttpResponse<String> r = program.post(form, "actionType", "Commit Changes");
		assertEquals(r.body(), 302, r.statusCode());
	}

	/** A new form of the type: its path. */
	static String open(String type) throws Exception {
		// Posting to the type creates a form and redirects to it; the path is the Location cut
		// before its query, which this relies on being present.
		HttpResponse<String> r = program.post(app + "/formtype/" + type);
		assertEquals(r.body(), 302, r.statusCode());
		String form = program.location(r);
		return form.substring(0, form.indexOf('?'));
	}


	/** A new form type of the application; its id. */
	static String newFormType() throws Exception {
		// The list as it is before creating, so the new id is the first listed one that was not
		// already in it.
		String before = program.get(app + "/formtype").body();
		assertEquals(302, program.post(app + "/formtype", "edit", "true").statusCode());
		Matcher m = Pattern.compile("<td><a href=\"formtype/([^\"?]+)\">").matcher(program.get(app + "/formtype")
				.body());
		while (m.find()) {
			if (!before.contains(m.group(1))) {
				return m.group(1);
			}
		}
		throw new AssertionError("no new form type");
	}

	/** Opens the designer of a form type: the path of its editing form. */
	static String design(String type) throws Exception {
		// With edit=true the type opens in the designer; the path is the Location without its
		// query.
		HttpResponse<String> r = program.post(app + "/formtype/" + type, "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		String form = program.location(r);
		return form.substring(0, form.indexOf('?'));
	}
}
