/*
 * Drives the running program as the tenant administrator through its upload pages. One program,
 * one application named Orders and its path are shared by tests that JUnit runs in name order, so
 * later tests rely on what earlier ones stored. The upload helper builds multipart bodies by hand
 * and zip makes one-entry archives for it. Pages are judged by status codes, redirect locations
 * and text in the HTML. Two tests load the user straight from the database with a new
 * DatabasePersister, to show that uploaded schemas are stored and still resolve.
 */
package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.xsd.XSDSchema;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.storage.jdbc.DatabasePersister;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.obvefen.RunningProgram;

/**
 * The administrator of tenant d uploads applications, opens the application templates,
 * and uploads themes, styles, custom JavaScript and XML schemas for an application of its own (and
 * schemas for the tenant). The tests run in order and share the application.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApplicationAssetsJobsTest {

	private static final String OWNER = "/web/tn/d/user/admin";
	/**
	 * Prefix of the paths that serve theme and style files by a uuid instead of the user's name;
	 * the theme test fetches through it after dropping its session.
	 */
	private static final String UUID = "/web/tn/d/u/976da6a4-715d-4ed0-a0d6-b7990576b65b";
	/**
	 * A schema with one global element, order, in the urn:orders namespace; the schema test adds a
	 * second element to it and also cuts it short to make a broken file.
	 */
	private static final String ORDER_XSD = "<?xml version=\"1.0\"?>\n"
			+ "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:orders\""
			+ " xmlns=\"urn:orders\" elementFormDefault=\"qualified\">\n"
			+ "  <xs:element name=\"order\"><xs:complexType><xs:sequence>\n"
			+ "    <xs:element name=\"item\" type=\"xs:string\"/>\n"
			+ "  </xs:sequence></xs:complexType></xs:element>\n</xs:schema>\n";
	/**
	 * Set once by start and shared by every test; appId is the application's id and app is its
	 * page path under OWNER.
	 */
	private static RunningProgram program;
	private static String appId;
	private static String app;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("assets");
		HttpResponse<String> r = program.post("/web/login", "lAction", "Login", "username", "admin", "password",
				"admin");
		assertEquals(302, r.statusCode());
		// Makes a new application and reads its id from the form's action; the PUT after it names
		// it Orders, the name test01's collision message and copy count look for.
		r = program.post(OWNER + "/app", "edit", "true", "new", "true");
		assertEquals(r.body(), 200, r.statusCode());
		appId = find("action=\"app/([^\"]+)\"", r.body());
		r = program.post(OWNER + "/app/" + appId, "_method", "PUT", "action", "Update", "dest", "forms", "colorScheme", "",
				"formActionBaseURL", "", "docActionBaseURL", "", "name", "Orders", "description", "Order forms");
		assertEquals(r.body(), 302, r.statusCode());
		app = OWNER + "/app/" + appId;
	}

	@AfterClass
	public static void stop() {
		program.close();
	}


	/** A multipart POST: pairs of name and value; a value of byte[] is a file named by the name. */
	static HttpResponse<String> upload(String path, Object... parts) throws Exception {
		// The boundary is fixed; the shown parts are text and small zip archives.
		String boundary = "----assets";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Parts are read in pairs, but a byte[] value takes a third item, its file name, so the
		// loop steps one place further. Example: (app-file, bytes, orders.zip, action, Upload)
		// writes the file part from index 0 with filename orders.zip, i becomes 1 and then 3, and
		// the next part is action=Upload.
		for (int i = 0; i < parts.length; i += 2) {
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"";
			byte[] value;
			if (parts[i + 1] instanceof byte[]) {
				head += "; filename=\"" + parts[i + 2] + "\"\r\nContent-Type: application/octet-stream";
				value = (byte[]) parts[i + 1];
				++i;
			} else {
				value = ((String) parts[i + 1]).getBytes(StandardCharsets.UTF_8);
			}
			// Each part is its headers, a blank line, the raw value and a CRLF, as the multipart
			// form format lays parts out.
			body.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(value);
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing delimiter, with two trailing dashes, ends the multipart body.
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return program.send("POST", path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	/**
	 * Builds an archive with one entry of the given name holding the text as UTF-8; closing the
	 * stream writes the zip's directory before the bytes are taken.
	 */
	static byte[] zip(String name, String text) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bos)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bos.toByteArray();
	}

	/**
	 * An upload mistake (an empty zip, a zip that holds no application, the id of an
	 * application the user has) comes back to the upload form with its message; the same zip
	 * uploaded as a copy is added.
	 */
	@Test
	public void test01UploadMistakesComeBackToTheUploadForm() throws Exception {
		// The download of the Orders application itself, used as the archive that collides with
		// the application already stored.
		byte[] archive = program.getBytes(app).body();
		ByteArrayOutputStream empty = new ByteArrayOutputStream();
		// Closing a new ZipOutputStream that has no entries yields an empty but valid archive.
		new ZipOutputStream(empty).close();
		String[] mistakes = { "Not an application archive: Empty or unreadable archive",
				"Not an application archive: it has no application.xml",
				"The application 'Orders' already exists: replace it or upload a copy" };
		// Each file is paired with the message at the same index in mistakes.
		byte[][] files = { empty.toByteArray(), zip("theme.css", "body {}"), archive };
		for (int i = 0; i < files.length; i++) {
			HttpResponse<String> r = upload(OWNER + "/app?edit=true", "app-file", files[i], "orders.zip", "action", "Upload");
			assertEquals(r.body(), 200, r.statusCode());
			assertTrue(r.body(), r.body().contains("name=\"app-file\""));
			assertTrue(r.body(), r.body().contains(mistakes[i]));
		}
		// copy=true uploads the same archive as a copy, which answers with a redirect instead of
		// the form.
		HttpResponse<String> r = upload(OWNER + "/app?edit=true", "app-file", archive, "orders.zip", "copy", "true",
				"action", "Upload");
		assertEquals(r.body(), 302, r.statusCode());
		// A split limit of -1 keeps trailing pieces, so the number of pieces minus one counts the
		// links: two Orders links give three pieces, hence 2.
		assertEquals(2, program.get(OWNER + "/app").body().split(">Orders</a>", -1).length - 1);
	}

	@Test
	public void test02OpenTheApplicationTemplates() throws Exception {
		HttpResponse<String> r = program.get(OWNER + "/templates");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<title>Application templates</title>"));
		assertTrue(r.body(), r.body().contains("No application templates are available."));
	}

	@Test
	public void test03UploadAThemeListItAndLoadItsCss() throws Exception {
		assertTrue(program.get(app + "/theme?edit=true").body().contains("name=\"theme-file\""));
		HttpResponse<String> r = upload(app + "/theme?edit=true", "theme-file", zip("theme.css",
				"body { color: #123456; }"), "blue.zip", "theme-name", "Blue", "theme-desc", "Blue forms", "action",
				"Upload");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(app + "/theme", program.location(r));
		r = program.get(app + "/theme");
		assertEquals(r.body(), 200, r.statusCode());
		// The theme id is read from the table row whose link text is Blue.
		String themeId = find("<tr id=\"theme-([^\"]+)\"><td><a href=\"theme/[^\"]+\">Blue</a>", r.body());
		r = program.get(app + "/theme/" + themeId + "?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("value=\"Blue forms\""));
		// its download: a zip of its files, as the theme upload takes them
		r = program.get(app + "/theme/" + themeId);
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.location(r), program.location(r).endsWith("/theme/" + themeId + "/file/Blue_theme.zip"));
		HttpResponse<byte[]> zip = program.getBytes(program.location(r));
		assertEquals("application/zip", zip.headers().firstValue("Content-Type").orElse(""));
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
			assertEquals("theme.css", in.getNextEntry().getName());
			assertEquals("body { color: #123456; }", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// the theme's files, at the URL ThemeResource.getThemeBaseUrl gives it (public)
		program.newSession();
		r = program.get(UUID + "/app/" + appId + "/theme/" + themeId + "/1/theme.css");
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals("text/css", r.headers().firstValue("Content-Type").orElse("").replaceAll(";.*", ""));
		assertEquals("body { color: #123456; }", r.body());
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		// the theme, style and script URLs of a form type of the application
		r = program.post(app + "/formtype", "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		String typeId = find("<td><a href=\"formtype/([^\"]+)\">Form \\d+</a></td>", program.get(app + "/formtype")
				.body());
		r = program.get(app + "/formtype/" + typeId + "/themeUrl");
		assertEquals(r.body(), 200, r.statusCode());
		JSONObject urls = new JSONObject(r.body());
		// The application has no theme set but a style, so the style URL is expected to point to a
		// colorScheme path.
		assertTrue(r.body(), urls.getString("styleUrl").contains("/colorScheme"));
	}

	@Test
	public void test04MakeAStyleAndLoadItsCss() throws Exception {
		// Posting edit=true makes a new style and redirects to its edit page; the style id is read
		// from that location, which also carries newcs=true.
		HttpResponse<String> r = program.post(app + "/colorScheme", "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		String edit = program.location(r);
		String id = find("/colorScheme/([^?]+)\\?edit=true&newcs=true", edit);
		r = program.get(edit);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("name=\"color-base\" value=\"#84baee\""));
		// The update is sent as a multipart form through upload, with text parts only.
		r = upload(app + "/colorScheme/" + id + "?edit=true", "colorScheme-name", "Sea", "colorScheme-desc", "Sea blue",
				"color-base", "#2a6fdb", "font-size", "16px", "action", "Update");
		assertEquals(r.body(), 302, r.statusCode());
		r = program.get(app + "/colorScheme");
		assertTrue(r.body(), r.body().contains("<a href=\"colorScheme/" + id + "?edit=true\">Sea</a>"));
		assertTrue(r.body(), r.body().contains("<a href=\"colorScheme/" + id + "\">Download</a>"));
		// The style's CSS is served under the uuid prefix with the version segment 1 and starts
		// with a comment naming the style.
		r = program.get(UUID + "/app/" + appId + "/colorScheme/" + id + "/1/style.css");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().startsWith("/* Style: Sea */"));
		assertTrue(r.body(), r.body().contains(".f-form .f-base { background-color: #2a6fdb; }"));
		assertTrue(r.body(), r.body().contains("font-size: 16px;"));
		// a style file (.style: properties) of an earlier version, uploaded to the user's styles: the
		// colours of the actions it lacks are taken from its others (Upgrade)
		r = upload(OWNER + "/colorScheme?edit=true", "color-scheme-file", ("id=s1\nname=Dusk\ndescription=Dusk\n"
				+ "color-base=#404040\ncolor-darker-one=#202020\ncolor-darker-two=#101010\ncolor-lighter-four=#f0f0f0\n"
				+ "color-focus=#ffffe0\n").getBytes(StandardCharsets.UTF_8), "dusk.style", "action", "Upload");
		// The uploaded .style file sets only some colours; the gradient of #404040 to #202020 with
		// border #101010 checked below is drawn from the base and darker colours it gives.
		assertEquals(r.body(), 302, r.statusCode());
		r = program.get(OWNER + "/colorScheme");
		String dusk = find("<a href=\"colorScheme/([^\"]+)\\?edit=true\">Dusk</a>", r.body());
		r = program.get(UUID + "/colorScheme/" + dusk + "/1/style.css");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("background: linear-gradient(#404040, #202020); border-color: #101010;"));
		// its download, the .style file the upload reads: uploaded again it replaces Dusk when asked to
		r = program.get(OWNER + "/colorScheme/" + dusk);
		// The download redirects to a file named after the style, Dusk.style.
		assertEquals(OWNER + "/colorScheme/" + dusk + "/file/Dusk.style", program.location(r));
		r = program.get(program.location(r));
		assertEquals(r.body(), 200, r.statusCode());
		// The downloaded text holds the style's stored id and name, and a # in a value is written
		// escaped with a backslash.
		assertTrue(r.body(), r.body().contains("name=Dusk") && r.body().contains("id=" + dusk)
				&& r.body().contains("color-base=\\#404040"));
		byte[] file = r.body().getBytes(StandardCharsets.UTF_8);
		r = upload(OWNER + "/colorScheme?edit=true", "color-scheme-file", file, "dusk.style", "action", "Upload");
		assertEquals(r.body(), 302, r.statusCode());
		// Without override, an upload whose id is already stored is refused: the redirect returns
		// to the edit form with the error in its query.
		assertTrue(program.location(r), program.location(r).contains("?edit=true&message-error=A+color+scheme+with+the+same+ID"));
		r = upload(OWNER + "/colorScheme?edit=true", "color-scheme-file", file, "dusk.style", "override", "true", "action",
				"Upload");
		// With override the upload replaces Dusk: exactly one Dusk link remains, and the served
		// CSS moves to the version segment 2.
		assertEquals(OWNER + "/colorScheme", program.location(r));
		assertEquals(1, program.get(OWNER + "/colorScheme").body().split(">Dusk</a>", -1).length - 1);
		assertTrue(program.get(UUID + "/colorScheme/" + dusk + "/2/style.css").body().contains("#404040, #202020"));
	}

	@Test
	public void test05UploadGetAndDeleteTheCustomScript() throws Exception {
		HttpResponse<String> r = upload(app + "/script?edit=true", "script-file",
				"// obvefen custom JavaScript\nvar orders = 1;\n".getBytes(StandardCharsets.UTF_8), "custom.js",
				"action", "Upload");
		assertEquals(r.body(), 302, r.statusCode());
		// The redirect carries the success message in its query, and the page it leads to shows
		// it.
		assertEquals(app + "/script?edit=true&message-info=Script+successfully+uploaded.", program.location(r));
		r = program.get(program.location(r));
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("Script successfully uploaded."));
		// Dropping the session shows that the script is served under the application's path
		// without a sign-in.
		program.newSession();
		r = program.get(app + "/script/1/custom.js");
		assertEquals(r.body(), 200, r.statusCode());
		// The served text lacks the upload's final newline.
		assertEquals("// obvefen custom JavaScript\nvar orders = 1;", r.body());
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		r = program.post(app + "/script?edit=true", "_method", "DELETE");
		assertEquals(r.body(), 302, r.statusCode());
		// After the delete, the script under the next version segment answers with an empty body.
		assertEquals("", program.get(app + "/script/2/custom.js").body());
	}

	@Test
	public void test06UploadAnApplicationSchema() throws Exception {
		assertTrue(program.get(app + "/schema?edit=true").body().contains("name=\"schema-file\""));
		// two global elements: order and shipment
		String xsd = ORDER_XSD.replace("</xs:schema>", "  <xs:element name=\"shipment\" type=\"xs:string\"/>\n</xs:schema>");
		// Adding shipment gives the schema two global elements, so its configuration form draws
		// two rows.
		HttpResponse<String> r = upload(app + "/schema?edit=true", "schema-file", xsd.getBytes(
				StandardCharsets.UTF_8), "order.xsd", "schema-name", "Orders", "action", "Upload");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(app + "/schema", program.location(r));
		r = program.get(app + "/schema");
		assertEquals(r.body(), 200, r.statusCode());
		String id = find("<a href=\"schema/([^\"]+)\\?edit=true\">Orders</a>", r.body());
		r = program.get(app + "/schema/" + id + "?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		// its Configure page leads back to the application's schemas
		r = program.get(app + "/schema/" + id + "/configure");
		assertEquals(r.body(), 200, r.statusCode());
		// The Back link and the form's cancel URL both lead to the application's schemas, not the
		// tenant's.
		assertTrue(r.body(), r.body().contains("<a href=\"../../schema\">Back to the schemas</a>"));
		assertTrue(r.body(), r.body().contains("_cancelUrl=obvefen://obvefen" + app + "/schema"));
		// its configuration is saved from the form of the page, on the application's schema: a
		// row for each element, the second drawn as the page draws the items it lacks
		String form = program.openForm(find("src=\"([^\"]+_jfYQYMT1EeCvIc_-QCKZHg[^\"]+)\"", r.body()));
		// openForm opens the configuration form framed in the configure page, found by the
		// identifier in its src; its state lists one row per element, order and shipment.
		String state = program.get(form + "/state").body();
		assertTrue(state, state.contains("\"values\":[\"order\"]") && state.contains("\"values\":[\"shipment\"]"));
		org.json.JSONArray cs = new JSONObject(state).getJSONArray("controls");
		String item = null;
		// Keeps the id of the last control whose rIndex is 1, the second row; a control without
		// rIndex counts as -1 and is passed over, and if none matches, item stays null.
		for (int i = 0; i < cs.length(); i++) {
			item = cs.getJSONObject(i).optInt("rIndex", -1) == 1 ? cs.getJSONObject(i).getString("id") : item;
		}
		// The first two characters of the answer are dropped before the rest is parsed as JSON.
		String html = new JSONObject(program.get(form + "/control/" + item + "?output.type=html").body().substring(2))
				.getString("controlXhtml");
		assertTrue(html, html.contains("value=\"shipment\""));
		assertTrue(html, html.contains("<option value=\"POST\">"));
		// The first row's Document URI is set through the label map; the second row's input is
		// found by its data-label in the HTML of that row.
		program.set(form, program.controls(form).get("Document URI"), "http://localhost/app-orders/{id}");
		program.set(form, find("data-label=\"([^\"]+)\">Document URI<", html), "http://localhost/app-shipments/{id}");
		assertTrue(program.post(form, "formAction", "Submit").body().contains("Schema configuration was successful"));
		r = program.get(app + "/schema/" + id + "/configure");
		// The saved configuration appears URL-encoded in the configure page, with both URIs in row
		// order.
		assertTrue(r.body(), r.body().contains(java.net.URLEncoder.encode(
				"DU:!('http://localhost/app-orders/{id}','http://localhost/app-shipments/{id}'!)", "utf-8")));
		state = program.get(program.openForm(find("src=\"([^\"]+_jfYQYMT1EeCvIc_-QCKZHg[^\"]+)\"", r.body())) + "/state").body();
		assertTrue(state, state.contains("\"values\":[\"http://localhost/app-shipments/{id}\"]"));
		// a schema that is not well-formed: the upload form again, with the parser's message
		r = upload(app + "/schema?edit=true", "schema-file", ORDER_XSD.substring(0, 120).getBytes(
				StandardCharsets.UTF_8), "broken.xsd", "schema-name", "Broken", "action", "Upload");
		// The first 120 characters of the schema end in the middle of the document, so the parser
		// rejects the file and the upload form comes back with 200 instead of a redirect.
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("Error: /broken.xsd is not a well-formed schema: "));
		assertTrue(r.body(), r.body().contains("name=\"schema-file\""));
	}

	/**
	 * The schema of an uploaded schema type is not part of the stored application
	 * (XSDSchemaType.schema is transient): it is stored beside it and read back when the user and
	 * its application are loaded again, by a persister that has nothing loaded yet.
	 */
	@Test
	public void test07AnUploadedSchemaSurvivesAReloadOfTheUser() throws Exception {
		User user = new DatabasePersister().load("d", "admin", null);
		Application reloaded = user.getApplication(appId);
		// The first schema is Orders because test06 stored it first and its broken upload was
		// refused.
		SchemaWrapper sw = reloaded.getSchemas().get(0);
		assertEquals("Orders", sw.getMetadata().getName());
		XSDSchema schema = sw.getRootSchemaType().getSchema();
		assertEquals("urn:orders", schema.getTargetNamespace());
		assertEquals("order", schema.getElementDeclarations().get(0).getName());
	}

	/** A schema of two files (a zip, its root importing the other): the import still resolves after a reload. */
	@Test
	public void test08ASchemaOfTwoFilesKeepsItsImportAfterAReload() throws Exception {
		String head = "<?xml version=\"1.0\"?>\n<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" ";
		// po.xsd imports types.xsd by a relative location and types its element with PoType from
		// there; the upload names po.xsd as the root.
		String[][] files = { { "po.xsd", head + "targetNamespace=\"urn:po\" xmlns:t=\"urn:types\">"
				+ "<xs:import namespace=\"urn:types\" schemaLocation=\"types.xsd\"/><xs:element name=\"po\" type=\"t:PoType\"/></xs:schema>" },
				{ "types.xsd", head + "targetNamespace=\"urn:types\"><xs:complexType name=\"PoType\"><xs:sequence>"
						+ "<xs:element name=\"qty\" type=\"xs:int\"/></xs:sequence></xs:complexType></xs:schema>" } };
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			for (String[] f : files) {
				z.putNextEntry(new ZipEntry(f[0]));
				z.write(f[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		HttpResponse<String> r = upload(app + "/schema?edit=true", "schema-file", zip.toByteArray(), "po.zip",
				"schema-name", "PO", "schema-root", "po.xsd", "action", "Upload");
		assertEquals(r.body(), 302, r.statusCode());
		Application reloaded = new DatabasePersister().load("d", "admin", null).getApplication(appId);
		SchemaWrapper sw = reloaded.getSchemas().stream().filter(w -> "PO".equals(w.getMetadata().getName())).findFirst().get();
		// The wrapper holds one schema type per file; the one in urn:po is picked by its
		// namespace.
		XSDSchema po = sw.getSchemaType().stream().map(t -> t.getSchema()).filter(s -> "urn:po".equals(s.getTargetNamespace()))
				.findFirst().get();
		org.eclipse.xsd.XSDTypeDefinition type = po.getElementDeclarations().get(0).getTypeDefinition();
		assertEquals("PoType", type.getName());
		assertTrue(((org.eclipse.xsd.XSDComplexTypeDefinition) type).getContentType() != null); // resolved, not a placeholder
		// no root named, the other file in a folder: the one top-level file is the root
		zip = new ByteArrayOutputStream();
		// The second archive moves types.xsd into a folder, rewrites the import location to match,
		// and sends no schema-root part.
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("po.xsd"));
			z.write(files[0][1].replace("\"types.xsd", "\"types/types.xsd").getBytes(StandardCharsets.UTF_8));
			z.putNextEntry(new ZipEntry("types/types.xsd"));
			z.write(files[1][1].getBytes(StandardCharsets.UTF_8));
		}
		r = upload(app + "/schema?edit=true", "schema-file", zip.toByteArray(), "po2.zip", "schema-name", "PO2", "action",
				"Upload");
		assertEquals(r.body(), 302, r.statusCode());
		sw = new DatabasePersister().load("d", "admin", null).getApplication(appId).getSchemas().stream().filter(
				w -> "PO2".equals(w.getMetadata().getName())).findFirst().get();
		assertEquals("urn:po", sw.getRootSchemaType().getSchema().getTargetNamespace());
	}

	@Test
	public void test09UploadATenantSchema() throws Exception {
		// Posted to OWNER's schemas rather than the application's, so the schema belongs to the
		// user.
		HttpResponse<String> r = upload(OWNER + "/schema?edit=true", "schema-file", ORDER_XSD.getBytes(
				StandardCharsets.UTF_8), "order.xsd", "schema-name", "Tenant orders", "action", "Upload");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(OWNER + "/schema", program.location(r));
		r = program.get(OWNER + "/schema");
		assertEquals(r.body(), 200, r.statusCode());
		String id = find("<a href=\"schema/([^\"]+)\\?edit=true\">Tenant orders</a>", r.body());
		r = program.get(OWNER + "/schema/" + id);
		assertEquals(r.body(), 200, r.statusCode());
		// The schema's download is a zip of its files.
		assertEquals("application/zip", r.headers().firstValue("Content-Type").orElse(""));
		r = program.get(OWNER + "/schema/" + id + "/configure");
		assertEquals(r.body(), 200, r.statusCode());
		assertFalse(r.body().isEmpty());
		// the services of the element, set in the configure form of the administration application
		String form = program.openForm(find("src=\"([^\"]+_jfYQYMT1EeCvIc_-QCKZHg[^\"]+)\"", r.body()));
		// This schema has a single element, so the label map reaches each control of the one row
		// directly.
		java.util.Map<String, String> c = program.controls(form);
		assertTrue(program.get(form + "/state").body().contains("\"values\":[\"order\"]"));
		program.set(form, c.get("Document URI"), "http://localhost/orders/{id}");
		program.set(form, c.get("Read method"), "GET");
		program.set(form, c.get("Write method"), "PUT");
		r = program.post(form, "formAction", "Submit");
		assertTrue(r.body(), r.body().contains("Schema configuration was successful"));
		r = program.get(OWNER + "/schema/" + id + "/configure");
		// The saved Document URI appears URL-encoded in the configure page.
		assertTrue(r.body(), r.body().contains(java.net.URLEncoder.encode("DU:!('http://localhost/orders/{id}'!)", "utf-8")));
	}

	/** The applications page's Delete button deletes an application of the user's own. */
	@Test
	public void test10DeleteAnApplication() throws Exception {
		// A second application is made and deleted, so the shared one stays; it is then checked to
		// be still listed.
		String id = find("action=\"app/([^\"]+)\"", program.post(OWNER + "/app", "edit", "true", "new", "true").body());
		assertTrue(program.get(OWNER + "/app").body().contains("id=\"app-" + id + "\""));
		HttpResponse<String> r = program.post(OWNER + "/app/" + id, "_method", "DELETE");
		assertEquals(r.body(), 302, r.statusCode());
		r = program.get(OWNER + "/app");
		assertFalse(r.body(), r.body().contains("id=\"app-" + id + "\""));
		assertTrue(r.body(), r.body().contains("id=\"app-" + appId + "\""));
	}
}
