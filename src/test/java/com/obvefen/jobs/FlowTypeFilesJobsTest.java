/*
 * Drives the flow-type and form-type file handling of a running program over HTTP, logged in as
 * the administrator of tenant d. start logs in and creates one application, and its path in the
 * static app is used by every test except the licence one. Each of those tests builds its own type
 * through newFlowType or formTypeWithGeneratedForm, then downloads, copies, deletes, uploads or
 * maps it. A new type's id is found by listing ids before and after a change and keeping only
 * those that appeared, so tests can share the application without relying on one another's types.
 * Multipart bodies are written by hand, and pdfWithField supplies the PDF template the
 * generated-form test maps.
 */
package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvefen.RunningProgram;

/**
 * The administrator of tenant d downloads, copies, deletes and uploads a flow type,
 * maps a generated form's PDF, and a trial registration is refused.
 */
public class FlowTypeFilesJobsTest {

	/**
	 * Opened once in start and closed once in stop; every request in these tests goes through it,
	 * after the login made in start.
	 */
	private static RunningProgram program;
	/** {o}/app/{a} of the application made at the start. */
	private static String app;
	/** The text control of the form type made for pdfMappingOfAGeneratedForm. */
	private static String control;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("flowtypefiles");
		// A successful login answers with a redirect (302); the requests that follow are made
		// after it.
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin")
				.statusCode());
		// Posting edit=true to the application list makes an application, and its page holds a
		// form whose action is "app/<id>"; for example action="app/42" gives app =
		// /web/tn/d/user/admin/app/42.
		HttpResponse<String> r = program.post("/web/tn/d/user/admin/app", "edit", "true");
		app = "/web/tn/d/user/admin/app/" + find("action=\"app/([^\"]+)\"", r.body());
	}

	@AfterClass
	public static void stop() {
		// Runs once, after the last test of the class.
		program.close();
	}


	/** The ids of the flow types listed. */
	private static List<String> flowTypes() throws Exception {
		List<String> ids = new ArrayList<>();
		// Captures the id between "flowtype/" and "?edit=true" of each Download link; for example
		// href="flowtype/7?edit=true" adds "7". The ids keep page order, and the list is empty
		// when no link matches.
		Matcher m = Pattern.compile("<a href=\"flowtype/([^\"?/]+)\\?edit=true\">Download</a>").matcher(program.get(app + "/flowtype").body());
		while (m.find()) {
			ids.add(m.group(1));
		}
		return ids;
	}

	/** A new flow type with one form step, its form given a text control, committed: its id. */
	private static String newFlowType() throws Exception {
		// Creating a flow type answers with a redirect to the new type's path plus a query; the
		// query is cut off just below.
		HttpResponse<String> r = program.post(app + "/flowtype", "edit", "true");
		assertEquals(302, r.statusCode());
		String flowType = program.location(r);
		// Keeps the path before '?'; the Location must hold a '?', or substring(0, -1) throws.
		flowType = flowType.substring(0, flowType.indexOf('?'));
		// Edit on the new type redirects to its designer flow, whose path is then used to add and
		// commit steps.
		r = program.post(flowType, "edit", "true");
		assertEquals(302, r.statusCode());
		String flow = program.location(r);
		flow = flow.substring(0, flow.indexOf('?'));
		// Adds one step of kind form to the designer flow.
		assertEquals(302, program.post(flow + "?edit=true", "action", "add", "kind", "form").statusCode());
		// the step's form edited: its new control's binding type goes into the zip too
		String step = find("action=\"/obvefen(/web/[^\"]+/activity/[^\"?]+)\\?action=edit\"", program.get(flow
				+ "?edit=true").body());
		// The step's edit link, scraped without its "/obvefen" prefix, redirects to the editor of
		// that step's form.
		String form = program.location(program.post(step + "?action=edit"));
		// New controls are added "in" the root GroupControl of the step's form.
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form).body());
		// Adding a palette control answers 200 with the control itself rather than a redirect, so
		// the assertion checks 200 and shows the body on failure.
		r = program.post(form.substring(0, form.indexOf('?')) + "/control/" + root + "/controls", "typeId", "palette-Text",
				"where", "in");
		assertEquals(r.body(), 200, r.statusCode());
		// The step's form is committed first, then the designer flow, each answering with a
		// redirect.
		assertEquals(302, program.post(form, "actionType", "Commit Changes").statusCode());
		assertEquals(302, program.post(flow + "?edit=true", "actionType", "Commit Changes").statusCode());
		// The id is the last path segment; for example ".../flowtype/abc" gives "abc".
		return flowType.substring(flowType.lastIndexOf('/') + 1);
	}

	@Test
	public void downloadCopyAndDeleteAFlowTypeThenUploadIt() throws Exception {
		String type = newFlowType();
		// A GET with edit=true on a flow type downloads it as a zip archive.
		HttpResponse<byte[]> zip = program.getBytes(app + "/flowtype/" + type + "?edit=true");
		// The body is decoded as UTF-8 only to serve as the failure message when the status is not
		// 200.
		assertEquals(new String(zip.body(), StandardCharsets.UTF_8), 200, zip.statusCode());
		// Takes the file name from Content-Disposition with or without opening quote; for example
		// filename="x_flow.zip" gives x_flow.zip. get() throws if the header is absent.
		String name = find("filename=\"?([^\"]*)", zip.headers().firstValue("Content-Disposition").get());
		assertTrue(name, name.endsWith("_flow.zip"));
		// Counted before the copy, so that the copy must add exactly one and the delete must take
		// exactly one away.
		int before = flowTypes().size();
		HttpResponse<String> r = program.post(app + "/flowtype/" + type + "/copy", "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(app + "/flowtype", program.location(r));
		assertEquals(before + 1, flowTypes().size());
		// The _method field carries DELETE in a POST; this deletes the original, leaving its copy.
		r = program.post(app + "/flowtype/" + type, "_method", "DELETE");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(app + "/flowtype", program.location(r));
		List<String> listed = flowTypes();
		assertFalse(listed.contains(type));
		// The copy is still listed, so the count is back to what it was before the copy.
		assertEquals(before, listed.size());
		// the downloaded zip uploaded brings the flow type back
		String boundary = "----upload";
		// The same layout upload() writes: one file part named formtype-file, carrying the
		// downloaded file name, and an action field set to Upload.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"formtype-file\"; filename=\""
				+ name + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(zip.body());
		body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nUpload\r\n--"
				+ boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// Sends the raw bytes with the multipart content type that names the boundary.
		r = program.send("POST", app + "/flowtype?edit=true", "multipart/form-data; boundary=" + boundary,
				body.toByteArray());
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(app + "/flowtype", program.location(r));
		List<String> after = flowTypes();
		// Removing every id listed before the upload leaves only ids the upload added; exactly one
		// must remain.
		after.removeAll(listed);
		assertEquals(1, after.size());
		// its form step came along: a flow of it opens at the step's form
		assertFirstStep("data-kind=\"InputControl\"", after.get(0));
	}

	/** The page of the first step of a new flow of the flow type holds the text. */
	private static void assertFirstStep(String text, String type) throws Exception {
		// A POST without fields on a flow type starts a new flow and redirects to it.
		HttpResponse<String> r = program.post(app + "/flowtype/" + type);
		assertEquals(r.body(), 302, r.statusCode());
		String flow = program.location(r);
		// The flow's path without its query redirects again, to its current step ("/current?").
		r = program.get(flow.substring(0, flow.indexOf('?')));
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.location(r), program.location(r).contains("/current?"));
		// The page of that step must hold the given text.
		r = program.getPage(program.location(r));
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains(text));
	}

	@Test
	public void aStepPageShowsItsOwnFlowTypesSteps() throws Exception {
		String type = newFlowType();
		// A type from newFlowType has a single form step, so its flows show "Step 1 of 1".
		assertFirstStep("Step 1 of 1", type);
		byte[] zip = program.getBytes(app + "/flowtype/" + type + "?edit=true").body();
		List<String> listed = flowTypes();
		// Uploads the downloaded zip under a different file name, fts.zip.
		assertEquals(302, upload(app + "/flowtype?edit=true", "formtype-file", "fts.zip", "application/zip", zip,
				"action", "Upload").statusCode());
		List<String> after = flowTypes();
		after.removeAll(listed);
		// Throws if the upload added no flow type, because the list is then empty.
		String uploaded = after.get(0);
		assertFirstStep("Step 1 of 1", uploaded);
		// a second step committed in the upload's designer: its flows have two steps, the
		// original's (whose step form has the same id) still one
		String flow = program.location(program.post(app + "/flowtype/" + uploaded, "edit", "true"));
		flow = flow.substring(0, flow.indexOf('?'));
		// Adds a second form step, in the uploaded type's designer only.
		assertEquals(302, program.post(flow + "?edit=true", "action", "add", "kind", "form").statusCode());
		assertEquals(302, program.post(flow + "?edit=true", "actionType", "Commit Changes").statusCode());
		assertFirstStep("Step 1 of 2", uploaded);
		// The original type still shows one step, so the two types keep separate step lists.
		assertFirstStep("Step 1 of 1", type);
	}

	@Test
	public void anUploadedOrCopiedFlowTypeOpensADesignerOfItsOwn() throws Exception {
		String type = newFlowType();
		byte[] zip = program.getBytes(app + "/flowtype/" + type + "?edit=true").body();
		List<String> listed = flowTypes();
		HttpResponse<String> r = upload(app + "/flowtype?edit=true", "formtype-file", "ftd.zip", "application/zip", zip,
				"action", "Upload");
		assertEquals(r.body(), 302, r.statusCode());
		List<String> after = flowTypes();
		after.removeAll(listed);
		assertEquals(1, after.size());
		// Edit on the original redirects to a designer flow whose URL ends with its own typeId and
		// edit=true.
		String designer = program.location(program.post(app + "/flowtype/" + type, "edit", "true"));
		assertTrue(designer, designer.endsWith("?typeId=" + type + "&edit=true"));
		// the upload's Edit, in the same session, opens a designer flow of its own with its own id
		String uploaded = program.location(program.post(app + "/flowtype/" + after.get(0), "edit", "true"));
		// The uploaded type's Edit ends with the uploaded id, not the original's.
		assertTrue(uploaded, uploaded.endsWith("?typeId=" + after.get(0) + "&edit=true"));
		// The prefix is the designer path together with its '?'; for example ".../flow/X?"; a
		// different start means a different designer flow.
		assertFalse(uploaded, uploaded.startsWith(designer.substring(0, designer.indexOf('?') + 1)));
		// so does a copy's
		listed = flowTypes();
		assertEquals(302, program.post(app + "/flowtype/" + type + "/copy", "edit", "true").statusCode());
		after = flowTypes();
		after.removeAll(listed);
		// The only id left after removing the earlier list is the copy's.
		String copied = program.location(program.post(app + "/flowtype/" + after.get(0), "edit", "true"));
		assertTrue(copied, copied.endsWith("?typeId=" + after.get(0) + "&edit=true"));
		assertFalse(copied, copied.startsWith(designer.substring(0, designer.indexOf('?') + 1)));
	}

	@Test
	public void aTrialLicenceIsRefusedAndNoTenantIsMade() throws Exception {
		// The tenant count is read before and after the registration request; equal counts show
		// that no tenant was added.
		int tenants = com.galranex.forms.user.util.UserUtil.getTenants().size();
		// DL=true asks for the temporary licence.
		HttpResponse<String> r = program.post("/web/register", "DL", "true");
		// the temporary licence (DL) is asked of the licence generator, which refuses: the
		// program's error page, no licence JSON
		assertEquals(r.body(), 500, r.statusCode());
		// The refusal must appear in the program's error-message header; get() throws if the
		// header is missing, and all headers form the failure message.
		assertTrue(r.headers().map().toString(), r.headers().firstValue("obvefen.app.error.message").get().contains(
				"refused"));
		// No "license" key may appear in the body.
		assertFalse(r.body(), r.body().contains("\"license\""));
		assertEquals(tenants, com.galranex.forms.user.util.UserUtil.getTenants().size());
	}

	/** POSTs a multipart body of one file part (name) and the given fields. */
	private static HttpResponse<String> upload(String path, String name, String fileName, String type, byte[] file,
			String... fields) throws Exception {
		// The boundary is fixed, so neither the file bytes nor any field may contain a line
		// starting with "------upload".
		String boundary = "----upload";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
				+ fileName + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(file);
		// fields are name and value pairs; an odd count makes fields[i + 1] throw. Each part
		// starts with CRLF, ending the part before it.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i]
					+ "\"\r\n\r\n" + fields[i + 1]).getBytes(StandardCharsets.UTF_8));
		}
		// The closing delimiter; with no fields the body holds only the file part, as in the
		// template upload.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return program.send("POST", path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	/** A one-page PDF with a text field "customer" (iText). */
	static byte[] pdfWithField() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// iText's default Document page size is A4, which is the 595 by 842 page that
		// start-mapping reports.
		com.lowagie.text.Document doc = new com.lowagie.text.Document();
		com.lowagie.text.pdf.PdfWriter writer = com.lowagie.text.pdf.PdfWriter.getInstance(doc, out);
		doc.open();
		doc.add(new com.lowagie.text.Paragraph("Invoice"));
		com.lowagie.text.pdf.TextField field = new com.lowagie.text.pdf.TextField(writer,
				new com.lowagie.text.Rectangle(100, 600, 300, 620), "customer");
		writer.addAnnotation(field.getTextField());
		// Closing the document writes the PDF into out, so the bytes are read only afterwards.
		doc.close();
		return out.toByteArray();
	}

	/**
	 * A form type of the application with a generated form "gf1": nothing in the program makes a
	 * new one, so it comes in an uploaded form type archive. Its id.
	 */
	private static String formTypeWithGeneratedForm() throws Exception {
		// The page text before the creation, used to tell the new form type apart.
		String before = program.get(app + "/formtype").body();
		assertEquals(302, program.post(app + "/formtype", "edit", "true").statusCode());
		String list = program.get(app + "/formtype").body();
		Matcher m = Pattern.compile("<td><a href=\"formtype/([^\"?]+)\">").matcher(list);
		String type = null;
		// Stops at the first linked id that does not occur anywhere in the earlier page text; if
		// every id does, type stays null.
		while (m.find() && type == null) {
			type = before.contains(m.group(1)) ? null : m.group(1);
		}
		// a text control "customer", committed
		HttpResponse<String> r = program.post(app + "/formtype/" + type, "edit", "true");
		String form = program.location(r);
		form = form.substring(0, form.indexOf('?'));
		// The new control is added into the root GroupControl of the form being edited.
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form + "?edit=true")
				.body());
		r = program.post(form + "/control/" + root + "/controls", "typeId", "palette-Text", "where", "in");
		assertEquals(r.body(), 200, r.statusCode());
		// The response is escaped JSON, so the pattern matches "controlXhtml":"<div id=\"c- and
		// captures the id up to the next backslash; the id is kept in control.
		control = find("\"controlXhtml\":\"<div id=\\\\\"c-([^\\\\]+)\\\\\"", r.body());
		// Names the control "customer", the same name as the PDF template's text field, so that
		// the two can be matched in the mapping.
		r = program.post(form + "/control/" + control + "/type", "_method", "PUT", "state",
				"{\"extId\":\"customer\",\"label\":\"Customer\"}");
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals(302, program.post(form, "actionType", "Commit Changes").statusCode());
		// Downloads the committed form type as a zip archive, which is then rewritten.
		HttpResponse<byte[]> zip = program.getBytes(app + "/formtype/" + type + "?edit=true");
		assertEquals(200, zip.statusCode());
		ByteArrayOutputStream changed = new ByteArrayOutputStream();
		// Copies every entry into a new archive, changing only formtype.xml; closing both streams
		// at the end of the block completes the new archive before its bytes are read.
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(
				zip.body())); java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(changed)) {
			for (java.util.zip.ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				byte[] data = in.readAllBytes();
				if (e.getName().equals("formtype.xml")) {
					String xmi = new String(data, StandardCharsets.UTF_8);
					// Inserts the mapping just before the last closing tag; for example "...</x>"
					// becomes "...<formGenerationMappings id="gf1" name="Invoice"/></x>". Without
					// any "</" lastIndexOf gives -1 and substring throws.
					int end = xmi.lastIndexOf("</");
					xmi = xmi.substring(0, end) + "<formGenerationMappings id=\"gf1\" name=\"Invoice\"/>"
							+ xmi.substring(end);
					data = xmi.getBytes(StandardCharsets.UTF_8);
				}
				// A new entry with only the name, so that its size and checksum follow the changed
				// data.
				out.putNextEntry(new java.util.zip.ZipEntry(e.getName()));
				out.write(data);
				out.closeEntry();
			}
		}
		r = upload(app + "/formtype?edit=true", "formtype-file", "gen_form.zip",
				"application/zip", changed.toByteArray(), "action", "Upload");
		assertEquals(r.body(), 302, r.statusCode());
		// list was read after the creation, so neither the types that existed before nor the
		// created one count; the first other id is the upload's.
		m = Pattern.compile("<td><a href=\"formtype/([^\"?]+)\">").matcher(program.get(app + "/formtype").body());
		while (m.find()) {
			if (!list.contains(m.group(1))) {
				return m.group(1);
			}
		}
		throw new AssertionError("no uploaded form type");
	}

	@Test
	public void pdfMappingOfAGeneratedForm() throws Exception {
		String type = formTypeWithGeneratedForm();
		HttpResponse<String> r = program.post(app + "/formtype/" + type, "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		String form = program.location(r);
		// gf1 is the id given to the mapping inserted in formtype.xml.
		String gen = form.substring(0, form.indexOf('?')) + "/genform/gf1";
		r = program.get(gen + "?edit=true&action=edit-gen-form");
		assertEquals(r.body(), 200, r.statusCode());
		// the dialog's form sends what the resource reads
		String action = find("<form method=\"post\" action=\"\\?([^\"]+)\">", r.body()).replace("&amp;", "&");
		assertEquals("edit=true&action=edit-gen-form", action);
		assertTrue(r.body(), r.body().contains("name=\"genFormName\" value=\"Invoice\""));
		// Renames the generated form through a PUT sent in a POST.
		r = program.post(gen + "?" + action, "_method", "PUT", "genFormName", "Invoice form");
		assertTrue(r.body(), r.body().contains("<p class=\"message-info\">Saved.</p>"));
		assertTrue(program.get(gen + "?edit=true&action=edit-gen-form").body().contains("value=\"Invoice form\""));
		// The template dialog's form action is read the same way, from the form that has an
		// enctype.
		r = program.get(gen + "?edit=true&action=upload-template");
		action = find("<form method=\"post\" action=\"\\?([^\"]+)\" enctype", r.body()).replace("&amp;", "&");
		byte[] template = pdfWithField();
		// One file part named "file", with no other fields.
		r = upload(gen + "?" + action, "file", "invoice.pdf", "application/pdf", template);
		assertTrue(r.body(), r.body().contains("<p class=\"message-info\">Saved.</p>"));
		// the template's page and its field, not mapped yet
		r = program.get(gen + "?edit=true&action=start-mapping");
		// One A4 page, as pdfWithField writes it; the answer is "x=" followed by JSON.
		assertEquals(r.body(), "x={\"pageDims\":[{\"width\":595,\"height\":842}],\"nPages\":1}", r.body());
		r = program.get(gen + "?edit=true&action=get-pdf-fields&pageNumber=0");
		// Page 0 lists the "customer" field, not mapped yet.
		assertTrue(r.body(), r.body().startsWith("x=[{\"isMapped\":false,") && r.body().contains("\"name\":\"customer\""));
		// the form's own text control fits the template's text field
		r = program.get(gen + "?edit=true&action=filter-mapping-fields&genFormField=customer&filterText=");
		assertTrue(r.body(), r.body().startsWith("x={\"mappableFields\":[{") && r.body().contains("\"name\":\"customer\""));
		// in the designer the template comes back as it was uploaded
		HttpResponse<byte[]> pdf = program.getBytes(gen + "?edit=true&action=gen-form");
		assertEquals(200, pdf.statusCode());
		assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").get());
		assertTrue(java.util.Arrays.equals(template, pdf.body()));
	}
}
