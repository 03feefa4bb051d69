/*
 * Drives a running program over HTTP as the administrator of tenant d. Setup signs in, creates an
 * application and one form type whose root group gets a text control, commits it, and keeps the
 * ids in static fields that the helpers and tests share. The helpers open a new form of that type,
 * fill its text control, build multipart bodies and publish the type as a template. JUnit runs the
 * tests in name order, not in source order, and later tests rely on what earlier ones leave
 * behind: test09 signs in as a designer of tenant acme that test06 creates. Tests that switch
 * sessions sign the administrator in again before they end.
 */
package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obvefen.RunningProgram;
import com.obvefen.forms.database.UserDBUtil;

/**
 * Print, PDF, snapshot, a dropdown's labels; resume a saved form in a new session; template gallery,
 * form templates, control templates; shared items, publisher list, share dialog; edit a
 * space: the administrator of tenant d, with a form type holding one text control. The tests
 * run in order (test06SharedItemsPublisherListAndShareDialog signs the administrator in again as a publisher).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GalleryAndPrintJobsTest {

	/**
	 * Path prefix of the administrator's own resources in tenant d; applications and form types
	 * are addressed below it.
	 */
	private static final String OWNER = "/web/tn/d/user/admin";
	/**
	 * Created once in start and closed in stop. Each request runs in the session the program holds
	 * at that moment, and after newSession the next request needs a fresh login.
	 */
	private static RunningProgram program;
	/**
	 * Scraped from setup's responses and set once in start; the helpers and most tests build paths
	 * from it.
	 */
	private static String appId;
	/**
	 * The form type created in start, which holds the single text control that open and fill rely
	 * on.
	 */
	private static String typeId;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("gallery");
		// A successful login answers with a 302 redirect; any other status fails setup before
		// anything is created.
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin")
				.statusCode());
		// Posting edit and new creates an application, and its id is read from the form action
		// app/{id} in the page that comes back.
		HttpResponse<String> r = program.post(OWNER + "/app", "edit", "true", "new", "true");
		appId = find("action=\"app/([^\"]+)\"", r.body());
		String list = OWNER + "/app/" + appId + "/formtype";
		// Posting edit to the list adds a form type. The new application holds no other type, so
		// the one link labelled Form plus digits is the new one.
		assertEquals(302, program.post(list, "edit", "true").statusCode());
		typeId = find("<td><a href=\"formtype/([^\"]+)\">Form \\d+</a></td>", program.get(list).body());
		r = program.post(list + "/" + typeId, "edit", "true");
		// Opening the type for editing redirects to the designer. The query string is cut off so
		// control paths can be appended; a location without '?' would make indexOf return -1 and
		// substring throw, failing setup.
		String form = program.location(r);
		String formPath = form.substring(0, form.indexOf('?'));
		// The root group is the designer page's div whose data-kind is GroupControl.
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form).body());
		// The palette's Text control is inserted into the root group (where=in). The response body
		// is the assertion message, so a failure shows the server's page.
		r = program.post(formPath + "/control/" + root + "/controls", "typeId", "palette-Text", "where", "in");
		assertEquals(r.body(), 200, r.statusCode());
		// Commit Changes saves the design, so forms opened later carry the text control.
		r = program.post(formPath, "actionType", "Commit Changes");
		assertEquals(r.body(), 302, r.statusCode());
	}

	@AfterClass
	public static void stop() {
		// JUnit calls this after the class's tests even when some of them fail.
		program.close();
	}


	/** A new form of the type: its path .../form/{f}. */
	static String open(String... params) throws Exception {
		HttpResponse<String> r = program.post(OWNER + "/app/" + appId + "/formtype/" + typeId, params);
		assertEquals(r.body(), 302, r.statusCode());
		String form = program.location(r);
		// The redirect goes to form/{f} plus a query string, which is cut off here so that callers
		// can append sub-paths.
		return form.substring(0, form.indexOf('?'));
	}

	/**
	 * Sets the form's text control to value and returns the input's id, which test02 compares with
	 * the id in the state JSON.
	 */
	static String fill(String formPath, String value) throws Exception {
		HttpResponse<String> r = program.getPage(formPath);
		assertEquals(r.body(), 200, r.statusCode());
		// The pattern matches only an input whose value is still empty, so the form must not have
		// been filled yet.
		String input = find("<input id=\"i-([^\"]+)\" data-c=\"[^\"]+\" value=\"\" type=\"text\">", r.body());
		// _method PUT asks the server to treat this POST as a PUT on the control. The value is
		// spliced into the JSON string as given, so callers pass plain text.
		r = program.post(formPath + "/control/" + input, "_method", "PUT", "_valueUpdate", "true", "state",
				"{\"value\":\"" + value + "\"}");
		assertEquals(r.body(), 200, r.statusCode());
		return input;
	}

	@Test
	public void test01MapAPdfFieldToAControlAndGenerateTheFilledPdf() throws Exception {
		HttpResponse<String> r = program.post(OWNER + "/app/" + appId + "/formtype/" + typeId, "edit", "true");
		// location(r) is read twice and its query is cut, which gives the designer's base path.
		String form = program.location(r).substring(0, program.location(r).indexOf('?'));
		// "New PDF form" of the designer, then its template: a PDF with the text field "customer"
		r = program.post(form + "/genform?edit=true&action=edit-gen-form", "_method", "PUT", "genFormName", "Order sheet",
				"genFormDontFlattenFields", "on");
		assertTrue(r.body(), r.body().contains("<p class=\"message-info\">Saved.</p>"));
		// The upload link in the save response gives the new PDF form's relative path
		// genform/{id}; &amp; is how the page escapes &.
		String gen = find("<a href=\"(genform/[^\"?]+)\\?edit=true&amp;action=upload-template\">", r.body());
		String boundary = "----template";
		// A multipart body built by hand: one file part carrying the PDF bytes, then the closing
		// boundary, which ends in --.
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"order.pdf\"\r\n"
				+ "Content-Type: application/pdf\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		body.write(FlowTypeFilesJobsTest.pdfWithField());
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		// send posts the raw bytes with the boundary named in the content type. _method=PUT in the
		// query makes the upload an update of this PDF form's template.
		r = program.send("POST", form + "/" + gen + "?edit=true&action=upload-template&_method=PUT",
				"multipart/form-data; boundary=" + boundary, body.toByteArray());
		assertTrue(r.body(), r.body().contains("<p class=\"message-info\">Saved.</p>"));
		// the mapping dialog offers the form's text control (the form is saved first)
		assertEquals(200, program.get(form + "/" + gen + "?edit=true&action=start-mapping").statusCode());
		r = program.get(form + "/" + gen + "?edit=true&action=filter-mapping-fields&genFormField=customer&filterText=");
		// substring(2) drops the two characters that come before the JSON object in the answer.
		// Element 0 of mappableFields is the field whose id and attribute are mapped.
		org.json.JSONObject field = new org.json.JSONObject(r.body().substring(2)).getJSONArray("mappableFields")
				.getJSONObject(0);
		// mappedIndex 1 is accepted. The next request shows that indexes start at 1, because 0 is
		// rejected with an error message.
		r = program.post(form + "/" + gen + "?edit=true&action=put-mapping", "_method", "PUT", "genFormField", "customer",
				"eFormField", field.getString("id"), "mappedAttribute", field.getString("mappedAttribute"),
				"mappedAttributeValue", "", "mappedIndex", "1");
		assertTrue(r.body(), r.body().contains("\"error\":false"));
		// a harmless mistake: no repeat item 0
		r = program.post(form + "/" + gen + "?edit=true&action=put-mapping", "_method", "PUT", "genFormField", "customer",
				"eFormField", field.getString("id"), "mappedAttribute", field.getString("mappedAttribute"),
				"mappedAttributeValue", "", "mappedIndex", "0");
		assertTrue(r.body(), r.body().contains("\"errMsg\":\"Incorrect Mapping, invalid mappedIndex (<=0).\""));
		// saved twice, the mapping still finds its field (no save-error=form-mapping)
		for (int i = 0; i < 2; i++) {
			r = program.post(form, "actionType", "Commit Changes");
			assertFalse(program.location(r), program.location(r).contains("save-error"));
			r = program.post(OWNER + "/app/" + appId + "/formtype/" + typeId, "edit", "true");
		}
		// The loop's last reopen is committed as well before forms are opened.
		assertEquals(302, program.post(form, "actionType", "Commit Changes").statusCode());
		// a form filled in: its PDF form (fields kept fillable) carries the value
		String formPath = open();
		fill(formPath, "Widget Co");
		// The bytes are fetched with getBytes and read by the com.lowagie PdfReader. Because the
		// fields were not flattened, the AcroForm field customer still exists and holds the filled
		// value.
		HttpResponse<byte[]> pdf = program.getBytes(formPath + "/" + gen + "?action=gen-form");
		assertEquals(200, pdf.statusCode());
		assertEquals("Widget Co", new com.lowagie.text.pdf.PdfReader(pdf.body()).getAcroFields().getField("customer"));
	}

	@Test
	public void test03PrintAFormAsPdfAndTakeASnapshot() throws Exception {
		String formPath = open();
		fill(formPath, "Printed");
		// the page's Print button (a printable type's form) opens format=pdf with print=true, which the
		// page cache lets through
		assertTrue(program.getPage(formPath).body().contains("<button type=\"button\" class=\"f-print\" data-print=\"\">Print</button>"));
		// The print=true request must be answered with a PDF body: the content type, the %PDF
		// header and a /Type/Page object are checked.
		HttpResponse<String> r = program.get(formPath + "?format=pdf&print=true");
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals("application/pdf", r.headers().firstValue("Content-Type").orElse(""));
		assertTrue(r.body().startsWith("%PDF"));
		assertTrue(r.body(), r.body().contains("/Type/Page"));
		// the PDF shows the value as text, and the page's styles as none
		String text = new String(new com.lowagie.text.pdf.PdfReader(program.getBytes(formPath
				+ "?format=pdf&print=true").body()).getPageContent(1), "ISO-8859-1");
		assertTrue(text, text.contains("(Printed)Tj"));
		assertFalse(text, text.contains("f-c"));
		// The snapshot resource renders the same form in the format the query asks for: pdf here,
		// png below.
		r = program.get(formPath + "/snapshot?format=pdf");
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals("application/pdf", r.headers().firstValue("Content-Type").orElse(""));
		assertTrue(r.body().startsWith("%PDF"));
		r = program.get(formPath + "/snapshot?format=png");
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals("image/png", r.headers().firstValue("Content-Type").orElse(""));
	}

	@Test
	public void test04PrintADropdownsLabelAndAddARowOfDropdownsWithLabels() throws Exception {
		// a form type of its own: a dropdown with the options s=Small and l=Large, a repeat holding another
		String list = OWNER + "/app/" + appId + "/formtype";
		// A separate type is used here, so the shared type keeps its single text control for the
		// other tests.
		String type = program.newFormType(list);
		// replaceFirst strips any query and, unlike substring with indexOf, leaves a location
		// without '?' unchanged.
		String design = program.location(program.post(list + "/" + type, "edit", "true")).replaceFirst("\\?.*", "");
		String size = DesignJobsTest.addInto(program, design, "the form", "palette-Dropdown");
		DesignJobsTest.addInto(program, design, "the form", "palette-Repeat");
		// addInto takes the target's label as a regex, so the parentheses are escaped.
		String rowSize = DesignJobsTest.addInto(program, design, "Repeat \\(RepeatControl\\)", "palette-Dropdown");
		for (String c : new String[] { size, rowSize }) {
			// Both dropdowns get the label Size and the allowed values s=Small and l=Large. The
			// \\n in the Java string becomes a JSON newline escape, so each line is one
			// value=label pair.
			assertEquals(200, program.post(design + "/control/" + c + "/type", "_method", "PUT", "state",
					"{\"label\":\"Size\",\"allowedValues\":\"s=Small\\nl=Large\"}").statusCode());
		}
		assertEquals(302, program.post(design, "actionType", "Commit Changes").statusCode());
		// a new form, Large picked: its print and its PDF show the label
		String formPath = program.location(program.post(list + "/" + type)).replaceFirst("\\?.*", "");
		assertEquals(200, program.post(formPath + "/control/" + size, "_method", "PUT", "_valueUpdate", "true", "state",
				"{\"value\":\"l\"}").statusCode());
		HttpResponse<String> r = program.get(formPath + "?print=true");
		assertTrue(r.body(), r.body().contains("data-out=\"" + size + "\">Large</div>"));
		String text = new String(new com.lowagie.text.pdf.PdfReader(program.getBytes(formPath
				+ "?format=pdf&print=true").body()).getPageContent(1), "ISO-8859-1");
		assertTrue(text, text.contains("(Large)Tj"));
		// a row added by +: its dropdown offers the labels
		String item = find("<div id=\"c-([^\"]+)\" data-kind=\"SectionControl\"", program.getPage(formPath).body());
		r = program.post(formPath + "/control/" + item, "action", "addItem");
		// addItem answers with HTML inside a JSON string, so the expected text carries escaped
		// quotes and <\/option>.
		assertTrue(r.body(), r.body().contains("<option value=\\\"s\\\">Small<\\/option><option value=\\\"l\\\">Large"));
	}

	@Test
	public void test02ResumeASavedFormWithItsValues() throws Exception {
		String formPath = open();
		String input = fill(formPath, "Half done");
		// /save stores the unfinished form and answers with JSON carrying its submissionId.
		HttpResponse<String> r = program.post(formPath + "/save");
		assertEquals(r.body(), 200, r.statusCode());
		String saved = find("\"submissionId\":\"([^\"]+)\"", r.body());
		// later, signed in anew: the form type opened with the saved submission
		program.newSession();
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin")
				.statusCode());
		r = program.get(OWNER + "/app/" + appId + "/formtype/" + typeId + "?_submission=" + saved);
		assertEquals(r.body(), 200, r.statusCode());
		// The page opened with _submission passes the id on in its links, escaped as &amp; in the
		// HTML.
		assertTrue(r.body(), r.body().contains("&amp;_submission=" + saved + "\""));
		String resumed = open("_submission", saved);
		// the form takes the saved form's id, and its values
		assertEquals(formPath, resumed);
		r = program.get(resumed + "/state");
		assertEquals(r.body(), 200, r.statusCode());
		// The state JSON lists each control with its validity, its values and its id; the text
		// control must still hold Half done.
		assertTrue(r.body(), r.body().contains("{\"valid\":\"true\",\"values\":[\"Half done\"],\"id\":\"" + input + "\"}"));
		assertTrue(r.body(), r.body().contains("\"submissionId\":\"" + saved + "\""));
	}

	/**
	 * Builds a multipart/form-data body of text parts from name and value pairs. fields must have
	 * an even length, or fields[i + 1] throws ArrayIndexOutOfBoundsException. For example,
	 * multipart(p, "Tenant", "d") sends one part named Tenant with body d, then the closing
	 * boundary.
	 */
	static HttpResponse<String> multipart(String path, String... fields) throws Exception {
		// System.nanoTime() in the boundary makes it differ from call to call.
		String b = "----obvefen" + System.nanoTime();
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
					.append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		body.append("--").append(b).append("--\r\n");
		return program.send("POST", path, "multipart/form-data; boundary=" + b, body.toString());
	}

	/** The form type published as a template, as its publish page does; the template's id. */
	static String publish() throws Exception {
		// Each call publishes the type again. test07 and test08 both call this, and test08 deletes
		// the template it gets back.
		String type = OWNER + "/app/" + appId + "/formtype/" + typeId;
		// The form type list must offer a Publish link for this type before its publish page is
		// used.
		assertTrue(program.get(OWNER + "/app/" + appId + "/formtype").body().contains("<a href=\"formtype/" + typeId
				+ "/publish?edit=true\">Publish</a>"));
		HttpResponse<String> r = program.get(type + "/publish?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<input type=\"hidden\" name=\"Tenant\" value=\"d\">"));
		assertTrue(r.body(), r.body().contains("<form method=\"post\" action=\"publish?edit=true\""));
		r = multipart(type + "/publish?edit=true", "Tenant", "d", "TemplateName", "Order form", "Description",
				"An order", "TagsCommaSeparated", "orders, shop", "Categories", "business", "Features", "rules");
		assertEquals(r.body(), 302, r.statusCode());
		// Publishing redirects back to the application's form type list.
		assertEquals(OWNER + "/app/" + appId + "/formtype", program.location(r));
		// The id comes from the first template row found on tenant d's gallery page.
		return find("<tr id=\"template-([^\"]+)\">", program.get("/web/tn/d/gallery").body());
	}

	@Test
	public void test07BrowseTheTemplateGallery() throws Exception {
		String id = publish();
		// The gallery filters by category, tag or feature. A category with no templates shows the
		// no-templates element instead of rows.
		HttpResponse<String> r = program.get("/web/tn/d/gallery?category=business");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<tr id=\"template-" + id + "\"><td>Order form</td><td>An order</td>"));
		assertTrue(r.body(), r.body().contains("<a href=\"gallery?feature=rules\">rules</a>"));
		assertTrue(program.get("/web/tn/d/gallery?tag=shop").body().contains("template-" + id));
		assertTrue(program.get("/web/tn/d/gallery?feature=rules").body().contains("template-" + id));
		assertTrue(program.get("/web/tn/d/gallery?category=other").body().contains("id=\"no-templates\""));
		r = program.get("/web/tn/d/gallery/tags");
		assertTrue(r.body(), r.body().contains("<a class=\"class1\" href=\"../gallery?tag=shop\" title=\"1\">shop</a>"));
		// the categories and tags lead to the tenant's gallery, also from the form templates' pages
		for (String page : new String[] { "/web/tn/d/templates/categories", "/web/tn/d/subject/admin/formTemplateCategories" }) {
			r = program.get(page);
			assertTrue(r.body(), r.body().contains("<li><a href=\"/obvefen/web/tn/d/gallery?category=business\">business</a></li>"));
		}
		for (String page : new String[] { "/web/tn/d/templates/tags", "/web/tn/d/subject/admin/formTemplateTags" }) {
			r = program.get(page);
			assertTrue(r.body(), r.body().contains("href=\"/obvefen/web/tn/d/gallery?tag=orders\" title=\"1\">orders</a>"));
		}
		// the tenant's categories, set in the categories form of the administration application
		String form = program.openForm(find("src=\"([^\"]+_WIs80K7oEd-hd9bHKB1NbA[^\"]+)\"",
				program.get("/web/tn/d/categories?categoryType=FT").body()));
		// controls maps each control's label to its id, so the field is found by its visible
		// label.
		program.set(form, program.controls(form).get("Categories (separated by commas)"), "Orders,Surveys");
		assertTrue(program.post(form, "formAction", "Submit").body().contains("message=The+categories+were+saved."));
		// The page shows the saved list URL-encoded, so the expected text is encoded the same way
		// with URLEncoder.
		assertTrue(program.get("/web/tn/d/categories?categoryType=FT").body().contains(
				java.net.URLEncoder.encode("Category:!('Orders','Surveys')", "utf-8")));
	}

	@Test
	public void test08MakeAFormTypeFromAFormTemplate() throws Exception {
		String id = publish();
		// the tenant's form templates: offered in the new-form wizard
		String list = "/web/tn/d/subject/admin/formTemplates";
		HttpResponse<String> r = program.get(list);
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<tr id=\"template-" + id + "\"><td>Order form</td>"));
		// showInWizard marks the template for the new-form wizard; the update redirects back to
		// the list.
		r = program.post(list + "/" + id, "_method", "PUT", "showInWizard", "true");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(list, program.location(r));
		assertTrue(program.get(OWNER + "/app/" + appId + "/formtype").body().contains(
				"<a href=\"formtemplates\">New form from a template</a>"));
		r = program.get(OWNER + "/app/" + appId + "/formtemplates");
		assertEquals(r.body(), 200, r.statusCode());
		// The wizard's hidden state field holds the template id as JSON, with its quotes escaped
		// as &#34; in the HTML.
		assertTrue(r.body(), r.body().contains("<input type=\"hidden\" name=\"state\" value=\"{&#34;templateId&#34;:&#34;"
				+ id + "&#34;}\">"));
		// a new form type of the template, opened in the designer
		r = program.post(OWNER + "/app/" + appId + "/formtemplates", "state", "{\"templateId\":\"" + id
				+ "\",\"formname\":\"From the template\",\"thankyou\":\"Thanks for your order\"}");
		assertEquals(r.body(), 302, r.statusCode());
		String made = find("/formtype/([^?]+)\\?edit=true&_method=post", program.location(r));
		// followed with GET, as a browser does: the designer
		String designer = program.location(r);
		r = program.get(OWNER + "/app/" + appId + "/formtype");
		assertTrue(r.body(), r.body().contains("<a href=\"formtype/" + made + "\">From the template</a>"));
		// A GET on that location redirects once more; the second location is the designer page,
		// which holds the template's text control (InputControl).
		r = program.get(designer);
		assertEquals(r.body(), 302, r.statusCode());
		r = program.get(program.location(r));
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("data-kind=\"InputControl\""));
		// the thank-you text given is the form's message, as the designer's message wizard shows it
		r = program.get(r.uri().getPath().substring("/obvefen".length()) + "/wizards/DisplayAMessage?edit=true");
		assertTrue(r.body(), r.body().contains("data-key=\"formactionaux\" rows=\"4\">Thanks for your order</textarea>"));
		// Deleting the template redirects to the list, and its row is gone afterwards.
		r = program.post(list + "/" + id, "_method", "DELETE");
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.get(list).body().indexOf("template-" + id) < 0);
	}

	@Test
	public void test09PublishAControlToTheCustomPalette() throws Exception {
		// in the designer: the text control published as a template, added to the palette
		HttpResponse<String> r = program.post(OWNER + "/app/" + appId + "/formtype/" + typeId, "edit", "true");
		String form = program.location(r);
		String formPath = form.substring(0, form.indexOf('?'));
		// The shared type's text control is found in the designer page as the InputControl div.
		String text = find("<div id=\"c-([^\"]+)\" data-kind=\"InputControl\"", program.getPage(form).body());
		r = program.get(formPath + "/control/" + text + "/publish");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<form method=\"post\" action=\"publish?palette=true\""));
		// palette=true publishes the control as a palette template and redirects to the form's
		// controltemplates page.
		r = multipart(formPath + "/control/" + text + "/publish?palette=true", "Tenant", "d", "TemplateName",
				"Customer name", "Description", "A name", "TagsCommaSeparated", "people", "Categories", "contacts");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(formPath + "/controltemplates", program.location(r));
		r = program.get(formPath + "/controltemplates");
		assertEquals(r.body(), 200, r.statusCode());
		// The new template's row shows its name, its description and the control's kind, Text.
		String id = find("<tr id=\"template-([^\"]+)\"><td>Customer name</td><td>A name</td><td>Text</td>", r.body());
		// below the form too, its links and Delete lead to the subject's pages
		assertTrue(r.body(), r.body().contains("<a href=\"/obvefen/web/tn/d/subject/admin/controlTemplateTags\">Tags</a>"));
		assertTrue(r.body(), r.body().contains("action=\"/obvefen/web/tn/d/subject/admin/control2Templates/" + id + "\""));
		r = program.get(formPath + "/controltemplates/search");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains(">people</a>"));
		// The state query is a URL-encoded JSON object asking for templates tagged people; the
		// found template is listed already checked.
		r = program.get(formPath + "/controltemplates/search?action=find&state=%7B%22taglist%22%3A%22people%22%7D");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("value=\\\"" + id + "\\\" checked> Customer name"));
		// a designer who is not a tenant admin may not delete it (test06SharedItemsPublisherListAndShareDialog made the designer dan of acme)
		program.newSession();
		// The login's result is not checked; the refusal asserted below shows that the request ran
		// in a session other than the administrator's.
		program.post("/web/login", "lAction", "Login", "username", "dan@acme", "password", "d4n");
		r = program.post("/web/tn/acme/subject/dan/control2Templates/" + id, "_method", "DELETE");
		assertEquals(r.body(), 302, r.statusCode());
		// The refusal is a redirect back to the list carrying a message-error, and the list offers
		// no Delete button.
		assertTrue(program.location(r), program.location(r).contains("/control2Templates?message-error=You"));
		assertTrue(program.get("/web/tn/acme/subject/dan/control2Templates").body().indexOf(">Delete<") < 0);
		// The administrator signs in again, because this template is deleted below through tenant
		// d's own list.
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
		// the tenant's control templates
		String list = "/web/tn/d/subject/admin/control2Templates";
		assertTrue(program.get(list).body().contains("<tr id=\"template-" + id + "\">"));
		assertTrue(program.get("/web/tn/d/subject/admin/controlTemplateCategories").body().contains("<li>contacts</li>"));
		r = program.post(list + "/" + id, "_method", "DELETE");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(list, program.location(r));
		assertTrue(program.get(list).body().contains("id=\"no-templates\""));
	}

	@Test
	public void test06SharedItemsPublisherListAndShareDialog() throws Exception {
		HttpResponse<String> r = program.get("/web/tn/d/subject/admin/shared");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<h1>Shared items</h1>"));
		// the share dialog of the form type
		String type = OWNER + "/app/" + appId + "/formtype/" + typeId;
		r = program.get(type + "/share");
		assertEquals(r.body(), 200, r.statusCode());
		// The share dialog shows the type's absolute URL and the URL of its embed script.
		assertTrue(r.body(), r.body().contains("value=\"" + program.url(type) + "\""));
		assertTrue(r.body(), r.body().contains(program.url(type) + "/embed?type=js&amp;container=true"));
		// no site named in obvefen.embed.origins: another site's page reads nothing with a visitor's session
		assertEquals("", FormUseJobsTest.visit(java.net.http.HttpClient.newHttpClient(), program.url("/web/thanksMessage"),
				"http://shop.example").headers().firstValue("Access-Control-Allow-Origin").orElse(""));
		// a publisher lists the designers: the administrator is made a publisher too
		program.addUser("d", "dee", "s3cret", "obvefen.Designer");
		assertEquals(404, program.get("/web/tn/d/subject/admin/publisher").statusCode());
		// The role is created and granted directly in the user database, then the administrator
		// signs in anew so the new role applies to the session.
		UserDBUtil.insertNewRole("d", "obvefen.Publisher", "obvefen.Publisher");
		UserDBUtil.insertRolesForNewUser("d", "admin", Collections.singletonList("obvefen.Publisher"));
		program.newSession();
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin")
				.statusCode());
		// letter=d lists the users whose names start with d, here the one designer added above.
		r = program.get("/web/tn/d/subject/admin/publisher?letter=d");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<ul id=\"users\"><li><a href=\"../../user/dee/app\">dee</a></li></ul>"));
		// a publisher who is no administrator follows that link to a designer's applications
		r = program.postXml("/web/tn?edit=true", "<form><T>acme</T><TN>Acme</TN><SMC>Default</SMC><U>boss</U>"
				+ "<P1>b0ss</P1></form>");
		assertEquals(r.body(), 200, r.statusCode());
		program.addUser("acme", "dan", "d4n", "obvefen.Designer");
		program.addUser("acme", "pia", "p1a", "obvefen.Publisher");
		program.newSession(); // the designer has signed in once
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "dan@acme", "password", "d4n")
				.statusCode());
		program.newSession();
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "pia@acme", "password", "p1a")
				.statusCode());
		assertTrue(program.get("/web/tn/acme/subject/pia/publisher?letter=d").body().contains("../../user/dan/app"));
		r = program.get("/web/tn/acme/user/dan/app");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<p>Applications of dan</p>"));
		// dan lets pia edit a form of his (access control EDIT): Edit on her shared items opens the designer
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "dan@acme", "password", "d4n");
		// Signed in as acme's designer, the test creates an application and a form type of his
		// own, then opens that type's designer.
		String dans = "/web/tn/acme/user/dan/app/" + find("action=\"app/([^\"]+)\"", program.post(
				"/web/tn/acme/user/dan/app", "edit", "true", "new", "true").body());
		assertEquals(302, program.post(dans + "/formtype", "edit", "true").statusCode());
		String dansType = find("<td><a href=\"formtype/([^\"]+)\">Form \\d+</a></td>", program.get(dans + "/formtype").body());
		String design = program.location(program.post(dans + "/formtype/" + dansType, "edit", "true")).replaceFirst("\\?.*", "");
		// The type's access list is read as JSON. Its EDIT entry is given the CUSTOM scope with
		// the publisher added, and it is written back wrapped under secured.
		org.json.JSONObject acl = new org.json.JSONObject(program.get(design + "/acl?view=json").body());
		acl.getJSONObject("EDIT").put("permissionScope", "CUSTOM").getJSONArray("users").put("pia");
		assertEquals(200, program.post(design + "/acl", "_method", "PUT", "state", new org.json.JSONObject().put("secured",
				acl).toString()).statusCode());
		// Only after the commit does the publisher's shared items page offer the type.
		assertEquals(302, program.post(design, "actionType", "Commit Changes").statusCode());
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "pia@acme", "password", "p1a");
		// The shared items page's edit form is found, and the /obvefen context path is stripped
		// from its action.
		String edit = find("<form method=\"post\" action=\"[^\"]*/obvefen([^\"]+)\"[^>]*><input type=\"hidden\" name=\"edit\"",
				program.get("/web/tn/acme/subject/pia/shared").body());
		r = program.post(edit, "edit", "true", "showPalette", "true");
		assertEquals(r.body(), 302, r.statusCode());
		// Opening it with edit redirects to the designer of the designer's form type.
		assertTrue(program.location(r), program.location(r).contains("/form/" + dansType + "?"));
		// The administrator of tenant d signs in again for the tests that follow.
		program.newSession();
		program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin");
	}

	@Test
	public void test05EditASpace() throws Exception {
		// Spaces are created below this owner path, while the pages asserted below use the
		// /user/admin path for the same space.
		String owner = "/web/tn/d/u/976da6a4-715d-4ed0-a0d6-b7990576b65b";
		HttpResponse<String> r = program.post(owner + "/space", "edit", "true", "action", "Create", "space-id",
				"desk", "space-name", "Help desk");
		assertEquals(r.body(), 302, r.statusCode());
		String space = owner + "/space/desk";
		// The space's edit page posts its form to the space's edit resource.
		r = program.get(space + "?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<h1>Edit space Help desk</h1>"));
		assertTrue(r.body(), r.body().contains("<form method=\"post\" action=\"/obvefen/web/tn/d/user/admin/space/desk/edit?edit=true\""));
		r = program.get(space + "/edit/home?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<form id=\"editable\" data-item=\"homecontent\""));
		// the editors' script: PUT state JSON, on the edited copy of the space
		r = program.post(space + "/edit/home?edit=true", "_method", "PUT", "state",
				"{\"item\":\"homecontent\",\"content\":\"<p>Welcome to the desk</p>\"}");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().startsWith("x={\"item\":\"homecontent\""));
		// The settings page offers a blue colour scheme, which the menu update below selects.
		assertTrue(r.body(), program.get(space + "?edit=true").body().contains("<option value=\"blue\">Blue</option>"));
		r = program.post(space + "/edit/menu?edit=true", "_method", "PUT", "state",
				"{\"name\":\"The help desk\",\"colorScheme\":\"blue\"}");
		assertTrue(r.body(), r.body().startsWith("x={") && r.body().contains("\"name\":\"The help desk\""));
		r = program.get(space + "/edit/logo?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("enctype=\"multipart/form-data\""));
		String b = "----obvefen" + System.nanoTime();
		// A hand-built multipart upload whose file part holds the three bytes PNG; the upload
		// redirects to the edit page.
		r = program.send("POST", space + "/edit/logo?edit=true", "multipart/form-data; boundary=" + b, "--" + b
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"logo.png\"\r\nContent-Type: image/png\r\n\r\nPNG\r\n--"
				+ b + "--\r\n");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(space + "/edit?edit=true", program.location(r));
		r = program.get(space + "/edit?edit=true");
		assertTrue(r.body(), r.body().contains("<h1>Edit space The help desk</h1>"));
		// the space still shows its old home page until the changes are committed
		assertTrue(program.get(space + "/home?embed=true").body().contains("<h1>Help desk</h1>"));
		// Commit Changes publishes the edited copy and redirects to the owner's space list.
		r = program.post(space + "/edit?edit=true", "actionType", "Commit Changes");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(owner + "/space", program.location(r));
		r = program.get(space + "/home?embed=true");
		assertTrue(r.body(), r.body().contains("<h1>The help desk</h1><div id=\"space-home\"><p>Welcome to the desk</p></div>"));
		r = program.get(space + "/logo");
		// The logo is served back as the uploaded bytes, with the content type given at upload.
		assertEquals("PNG", r.body());
		assertEquals("image/png", r.headers().firstValue("Content-Type").orElse(""));
		// the space shows its logo, and its settings keep the style chosen
		assertTrue(program.get(space).body().contains("<p id=\"space-logo\"><img src=\"/obvefen/web/tn/d/user/admin/space/desk/logo\""));
		assertTrue(program.get(space + "?edit=true").body().contains("<option value=\"blue\" selected>Blue</option>"));
	}
}
