/*
 * Runs design jobs in method-name order against one program as the admin of tenant d. start
 * creates an application named Orders and a form type with two text controls, first and second,
 * and commits it. The statics app, typeId and controls carry those ids into the tests. Helpers
 * wrap the designer's requests. design opens a type's editing form, addControl and addInto add
 * palette controls, commit saves changes, and open creates a form of a type. newFormType and
 * formTypes read the type list, and state rebuilds the JSON a page's fields would send. Later
 * tests see the edits made by earlier ones, so name order matters.
 */
package com.obvefen.jobs;

import static com.obvefen.RunningProgram.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obvefen.RunningProgram;

/**
 * The administrator of tenant d designs a form type of an application with two text
 * controls: downloads, copies, deletes and uploads it, adds a rule, edits its controls, its
 * access control, document types, searchable fields and form actions.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DesignJobsTest {

	/**
	 * Path of tenant d's admin user, under which the application and its form types live.
	 */
	private static final String OWNER = "/web/tn/d/user/admin";
	private static RunningProgram program;
	private static String app;
	private static String typeId;
	/** The controls of the type by name: forms of the type have controls of the same ids. */
	private static java.util.Map<String, String> controls = new java.util.HashMap<>();

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("design");
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "admin", "password", "admin")
				.statusCode());
		// Posting edit and new creates an application. Its id is read from the action of the
		// page's form.
		HttpResponse<String> r = program.post(OWNER + "/app", "edit", "true", "new", "true");
		app = OWNER + "/app/" + find("action=\"app/([^\"]+)\"", r.body());
		// Every field of the application is sent, with empty strings for the ones left unset; only
		// name is given a value.
		r = program.post(app, "_method", "PUT", "action", "Update", "dest", "forms", "colorScheme", "",
				"formActionBaseURL", "", "docActionBaseURL", "", "name", "Orders", "description", "");
		assertEquals(r.body(), 302, r.statusCode());
		typeId = newFormType();
		// two text controls, first and second
		String form = design(typeId);
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form + "?edit=true")
				.body());
		for (String name : new String[] { "first", "second" }) {
			// Each control gets the same string as its extId and its label. Its id is kept in
			// controls under that name.
			String c = addControl(form, root, "palette-Text");
			r = program.post(form + "/control/" + c + "/type", "_method", "PUT", "state", "{\"extId\":\"" + name
					+ "\",\"label\":\"" + name + "\"}");
			assertEquals(r.body(), 200, r.statusCode());
			controls.put(name, c);
		}
		// The controls must be committed before forms opened with open include them.
		commit(form);
	}

	/** Adds a control of the palette into the group: its id. */
	static String addControl(String form, String group, String paletteId) throws Exception {
		// where=in puts the new control inside the group instead of next to it.
		HttpResponse<String> r = program.post(form + "/control/" + group + "/controls", "typeId", paletteId, "where",
				"in");
		assertEquals(r.body(), 200, r.statusCode());
		return find("\"controlXhtml\":\"<div id=\\\\\"c-([^\\\\]+)\\\\\"", r.body());
	}

	static void commit(String form) throws Exception {
		HttpResponse<String> r = program.post(form, "actionType", "Commit Changes");
		assertEquals(r.body(), 302, r.statusCode());
		// Only the part of app from "/app/" on is compared, and by endsWith, so the check does not
		// depend on what comes before it in the location.
		assertTrue(program.location(r), program.location(r).endsWith(app.substring(app.indexOf("/app/")) + "/formtype"));
	}

	/** A new form of the type: its path. */
	static String open(String type) throws Exception {
		// A plain post on the type, without edit, creates a form. The redirect must have a query,
		// or the substring below throws, because indexOf returns -1.
		HttpResponse<String> r = program.post(app + "/formtype/" + type);
		assertEquals(r.body(), 302, r.statusCode());
		String form = program.location(r);
		return form.substring(0, form.indexOf('?'));
	}

	@Test
	public void test05ARuleSetsOneControlFromAnother() throws Exception {
		String form = design(typeId);
		// Posting edit=true to the rule list creates a rule. Its id is taken from the link to its
		// edit page.
		HttpResponse<String> r = program.post(form + "/rule", "edit", "true");
		assertEquals(r.body(), 200, r.statusCode());
		String rule = find("href=\"rule/([^\"?]+)\\?edit=true\"", r.body());
		// a DSL with a mistake comes back as the validator's answer, naming it
		r = program.post(form + "/rule/" + rule + "/dsl?edit=true", "_method", "PUT", "dsl", "{\"rules\":[{\"actions\":[]");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("\"status\":\"fail\"") && r.body().contains("Malformed rule: Expected"));
		// The rule's script copies first into second with "!" added whenever first has a value.
		r = program.post(form + "/rule/" + rule, "_method", "PUT", "edit", "true", "state", new org.json.JSONObject()
				.put("name", "Copy").put("enabled", "true").put("rule", "if (first.value) { second.value = first.value + '!'; }")
				.toString());
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("\"status\":\"success\"")); // validated by JSHint
		assertTrue(r.body(), r.body().contains("\"ruleName\":\"Copy\""));
		// the rules page lists it, its page shows its code, its DSL is that of a form rule
		assertTrue(program.get(form + "/rule").body().contains("<td><a href=\"rule/" + rule + "?edit=true\">Copy</a></td>"));
		assertTrue(program.get(form + "/rule/" + rule + "?edit=true").body().contains(
				"data-key=\"rule\" data-keep=\"\" rows=\"12\">if (first.value) { second.value = first.value + '!'; }</textarea>"));
		r = program.get(form + "/rule/" + rule + "/dsl");
		assertEquals(r.body(), 200, r.statusCode());
		// The rule only runs in forms opened after this commit.
		commit(form);
		String instance = open(typeId);
		String first = controls.get("first");
		// _valueUpdate marks this PUT as a value change, which lets the rule fire. Setting
		// "Widget" should make second "Widget!".
		r = program.post(instance + "/control/" + first, "_method", "PUT", "_valueUpdate", "true", "state",
				"{\"value\":\"Widget\"}");
		assertEquals(r.body(), 200, r.statusCode());
		// the reply carries the change the rule made
		assertTrue(r.body(), r.body().contains("{\"values\":[\"Widget!\"],\"id\":\"" + controls.get("second") + "\"}"));
		String second = controls.get("second");
		r = program.get(instance + "/control/" + second + "?output.type=html");
		// The HTML is returned inside a JSON string, so the quotes around the value appear
		// escaped.
		assertTrue(r.body(), r.body().contains("value=\\\"Widget!\\\""));
	}

	@AfterClass
	public static void stop() {
		program.close();
	}


	/** A new form type of the application; its id. */
	static String newFormType() throws Exception {
		// The list page is taken before the new type is made. The first listed id not found
		// anywhere in that earlier page is taken as the new one. If none is found, an
		// AssertionError is thrown.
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
		// Like open, but with edit=true, which makes the redirect go to the editing form.
		HttpResponse<String> r = program.post(app + "/formtype/" + type, "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		String form = program.location(r);
		return form.substring(0, form.indexOf('?'));
	}

	/** The rows of the application's form type list: id of each type. */
	static java.util.List<String> formTypes() throws Exception {
		// Ids come in page order, and an id linked twice is listed twice.
		java.util.List<String> ids = new java.util.ArrayList<>();
		Matcher m = Pattern.compile("<td><a href=\"formtype/([^\"?]+)\">").matcher(program.get(app + "/formtype")
				.body());
		while (m.find()) {
			ids.add(m.group(1));
		}
		return ids;
	}

	@Test
	public void test06DownloadCopyAndDeleteAFormTypeThenUploadIt() throws Exception {
		String type = newFormType();
		// A GET on the type with edit=true returns its zip as bytes.
		HttpResponse<byte[]> zip = program.getBytes(app + "/formtype/" + type + "?edit=true");
		assertEquals(new String(zip.body(), StandardCharsets.UTF_8), 200, zip.statusCode());
		String name = find("filename=(.*)", zip.headers().firstValue("Content-Disposition").get());
		assertTrue(name, name.endsWith("_form.zip"));
		int before = formTypes().size();
		// The type's title is the text of its link in the list, kept to recognise the uploaded
		// type later.
		String title = find("formtype/" + type + "\">([^<]+)<", program.get(app + "/formtype").body());
		// The copy adds exactly one row and redirects back to the list.
		HttpResponse<String> r = program.post(app + "/formtype/" + type + "/copy", "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(app + "/formtype", program.location(r));
		assertEquals(before + 1, formTypes().size());
		// DELETE is sent as a POST with _method. The deleted id must then be missing from the
		// list.
		r = program.post(app + "/formtype/" + type, "_method", "DELETE");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(app + "/formtype", program.location(r));
		java.util.List<String> listed = formTypes();
		assertFalse(listed.contains(type));
		// the downloaded zip uploaded brings the form type back
		String boundary = "----upload";
		// The body is built as bytes so the zip goes in unchanged. Only the text parts are encoded
		// as UTF-8.
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"formtype-file\"; filename=\""
				+ name + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(zip.body());
		body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nUpload\r\n--"
				+ boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		r = program.send("POST", app + "/formtype?edit=true", "multipart/form-data; boundary=" + boundary,
				body.toByteArray());
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(app + "/formtype", program.location(r));
		// uploaded without "override": the form type again, under a new id
		java.util.List<String> after = formTypes();
		// Removing the ids listed after the delete leaves only the uploaded type, since the copy
		// is already in that list.
		after.removeAll(listed);
		assertEquals(1, after.size());
		assertEquals(title, find("formtype/" + after.get(0) + "\">([^<]+)<", program.get(app + "/formtype").body()));
	}

	@Test
	public void test02EditAndRemoveAControl() throws Exception {
		String form = design(typeId);
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form + "?edit=true")
				.body());
		String third = addControl(form, root, "palette-Text");
		// The third control is required, and the reply echoes each property it was given.
		HttpResponse<String> r = program.post(form + "/control/" + third + "/type", "_method", "PUT", "state",
				"{\"extId\":\"third\",\"label\":\"Third\",\"required\":\"true\"}");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("\"extId\":\"third\""));
		assertTrue(r.body(), r.body().contains("\"required\":\"true\""));
		r = program.get(form + "/control/" + third + "/editor?edit=true");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<h1>Control properties</h1>"));
		// Deleting the control's type removes it from the designer at once, and after the commit
		// new forms lack it too.
		r = program.post(form + "/control/" + third + "/type", "_method", "DELETE");
		assertEquals(r.body(), 200, r.statusCode());
		assertFalse(program.get(form + "?edit=true").body().contains("c-" + third));
		commit(form);
		assertFalse(program.getPage(open(typeId)).body().contains("c-" + third));
	}

	@Test
	public void test04ChangeAFormTypeOfAShippedApplication() throws Exception {
		// the Reports application shipped for admin: a control added to its form type is committed
		String reports = OWNER + "/app/_emDIAMOTEeW7L7vv0s3PXA/formtype/_NLSVoEsLEeW0eo9R2Fy4Cw";
		String form = program.location(program.post(reports, "edit", "true")).replaceFirst("\\?.*", "");
		String root = find("<div id=\"c-([^\"]+)\" data-kind=\"GroupControl\"", program.get(form + "?edit=true").body());
		String added = addControl(form, root, "palette-Text");
		HttpResponse<String> r = program.post(form, "actionType", "Commit Changes");
		assertEquals(r.body(), 302, r.statusCode());
		r = program.post(reports);
		assertTrue(program.getPage(program.location(r)).body().contains("c-" + added));
	}

	/**
	 * addInto takes the label of an "Into" option and uses it as a regex, so the parentheses of
	 * "Repeat (RepeatControl)" are escaped.
	 */
	@Test
	public void test03TheIntoListAddsAfterTheLastControlAndIntoTheItemOfARepeat() throws Exception {
		String type = newFormType();
		String form = design(type);
		String text = addInto(program, form, "the form", "palette-Text");
		String repeat = addInto(program, form, "the form", "palette-Repeat");
		// the empty repeat is offered: what goes into it goes into its item, a section made for it
		String product = addInto(program, form, "Repeat \\(RepeatControl\\)", "palette-Text");
		String count = addInto(program, form, "Repeat \\(RepeatControl\\)", "palette-Number");
		String submit = addInto(program, form, "the form", "palette-Submit");
		commit(form);
		String page = program.getPage(open(type)).body();
		// The page is cut at the repeat's data-repeat attribute. The next element must be a
		// control div, the item that holds what was added into it.
		String item = page.substring(page.indexOf("data-repeat=\"" + repeat + "\""));
		assertTrue(item, item.startsWith("data-repeat=\"" + repeat + "\"><div id=\"c-"));
		assertTrue(item, item.indexOf("data-kind=\"SectionControl\"") < item.indexOf("c-" + product));
		// Expected order: text, repeat, product, count, the repeat's add button after count, then
		// submit. Each position must be found and be smaller than the next.
		int[] order = { page.indexOf("c-" + text), page.indexOf("c-" + repeat), page.indexOf("c-" + product),
				page.indexOf("c-" + count), page.indexOf("data-add=", page.indexOf("c-" + count)), page.indexOf("c-" + submit) };
		for (int i = 1; i < order.length; i++) {
			assertTrue(page, order[i - 1] >= 0 && order[i - 1] < order[i]);
		}
	}

	/** Adds a control of the palette where the designer's "Into" option of that label puts it: its id. */
	static String addInto(RunningProgram program, String form, String into, String paletteId) throws Exception {
		// Finds the option whose text is the given label. The part of its value from "control/" on
		// is added to the form path, and the palette id is posted there.
		String page = program.get(form + "?edit=true").body();
		HttpResponse<String> r = program.post(form + "/" + find("<option value=\"[^\"/]+/(control/[^\"]+)\">" + into
				+ "</option>", page), "typeId", paletteId);
		assertEquals(r.body(), 200, r.statusCode());
		return find("\"controlXhtml\":\"<div id=\\\\\"c-([^\\\\]+)\\\\\"", r.body());
	}

	/**
	 * The state a page's script (app/core/state-form.xsl) sends for the form of the page that
	 * begins at the text given: its fields with a data-key, by their key paths.
	 */
	static org.json.JSONObject state(String page, String formStart) throws Exception {
		// Cuts the page from formStart to the first </form> after it. If formStart is missing,
		// indexOf gives -1 and the substring throws.
		String f = page.substring(page.indexOf(formStart));
		f = f.substring(0, f.indexOf("</form>"));
		org.json.JSONObject state = new org.json.JSONObject();
		// Inputs must list type first and data-key before value. Groups 1 to 4 are the input's
		// type, key, other attributes and value. Groups 5 and 6 are a select's key and its
		// options.
		Matcher m = Pattern.compile("<input type=\"(\\w+)\"[^>]* data-key=\"([^\"]+)\"([^>]*) value=\"([^\"]*)\"[^>]*>"
				+ "|<select[^>]* data-key=\"([^\"]+)\">(.*?)</select>").matcher(f);
		while (m.find()) {
			String key = m.group(5) != null ? m.group(5) : m.group(2);
			// A select gives its selected option. A data-split input gives an array of trimmed,
			// non-empty parts, so " a, ,b" becomes ["a","b"]. Any other input, or a checked box,
			// gives its value with &amp; decoded. An unchecked box gives "false" if it has
			// data-off="false", else "".
			Object value = m.group(5) != null ? selected(m.group(6))
					: m.group(3).contains("data-split") ? new org.json.JSONArray(java.util.Arrays.stream(m.group(4).split(","))
							.map(String::trim).filter(v -> !v.isEmpty()).collect(java.util.stream.Collectors.toList()))
					: !m.group(1).equals("checkbox") || m.group().contains(" checked") ? m.group(4).replace("&amp;", "&")
					: m.group().contains("data-off=\"false\"") ? "false" : "";
			org.json.JSONObject o = state;
			// Dotted keys become nested objects, so "secured.USE.users" is stored at
			// state.secured.USE.users, and missing levels are created.
			String[] path = key.split("\\.");
			for (int i = 0; i < path.length - 1; i++) {
				if (!o.has(path[i])) {
					o.put(path[i], new org.json.JSONObject());
				}
				o = o.getJSONObject(path[i]);
			}
			// Empty strings are not stored, so empty text fields and unchecked boxes without
			// data-off leave their key out.
			if (!"".equals(value)) {
				o.put(path[path.length - 1], value);
			}
		}
		return state;
	}

	/** The value of the selected option, else of the first. */
	private static String selected(String options) {
		// " selected" must follow the value attribute directly. If no option is selected the first
		// is returned, and null if there are none.
		Matcher o = Pattern.compile("<option value=\"([^\"]*)\"( selected)?").matcher(options);
		String first = null;
		while (o.find()) {
			if (o.group(2) != null) {
				return o.group(1);
			}
			first = first == null ? o.group(1) : first;
		}
		return first;
	}

	@Test
	public void test01TheDesignerPageLeadsToTheDesignJobsAndEditsTheFormAndItsControls() throws Exception {
		String list = program.get(app + "/formtype").body();
		// The type list must offer a Design button that posts edit and showPalette, plus copy and
		// thumbnail links.
		assertTrue(list, list.contains("<form method=\"post\" action=\"formtype/" + typeId + "\" style=\"display:inline\">"
				+ "<input type=\"hidden\" name=\"edit\" value=\"true\"><input type=\"hidden\" name=\"showPalette\""
				+ " value=\"true\"><button type=\"submit\">Design</button>"));
		assertTrue(list, list.contains("<form method=\"post\" action=\"formtype/" + typeId + "/copy\""));
		assertTrue(list, list.contains("<a href=\"formtype/" + typeId + "/thumbnail?edit=true\">Thumbnail</a>"));
		HttpResponse<String> r = program.post(app + "/formtype/" + typeId, "edit", "true", "showPalette", "true");
		String form = program.location(r).substring(0, program.location(r).indexOf('?'));
		String page = program.get(program.location(r)).body();
		// Each string marks a link to a design job, the test button or the Text palette option on
		// the designer page.
		for (String job : new String[] { "rule\">Rules", "wizards/formactions?edit=true\">", "wizards/docactions?edit=true\">",
				"wizards/keyfields?edit=true\">", "acl\">", typeId + "/locale\">", typeId + "/publish\">",
				"button type=\"button\" data-test=\"\">Save and test", "<option value=\"palette-Text\">Text</option>" }) {
			assertTrue(job, page.contains(job));
		}
		// a control's properties: the editor sends all of them; the new label shows in the designer
		String second = controls.get("second");
		String editor = program.get(form + "/control/" + second + "/editor?edit=true").body();
		// The editor's form is the one whose action is "type". All its fields are read, so the PUT
		// below sends every property, changed or not.
		org.json.JSONObject state = state(editor, "action=\"type\"");
		assertEquals("second", state.getString("extId"));
		state.put("label", "Second line").put("hint", "Anything else");
		r = program.post(form + "/control/" + second + "/type", "_method", "PUT", "state", state.toString());
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("\"label\":\"Second line\""));
		assertTrue(program.get(form + "?edit=true").body().contains("<td>Second line</td><td>second</td>"));
		// a harmless mistake: a label that is no valid text is refused, the control keeps its own
		r = program.post(form + "/control/" + second + "/type", "_method", "PUT", "state", state.put("label", "<b>Bold")
				.toString());
		assertTrue(r.body(), r.body().contains("\"status\":\"Invalid label: &lt;b&gt;Bold\""));
		// the form's properties: a new name; the other settings (documents saved) stay
		state = state(page, "id=\"form-properties\"");
		assertEquals("true", state.getString("save-docaction"));
		r = program.post(form + "/type", "_method", "PUT", "state", state.put("name", "Order form").toString());
		assertEquals(r.body(), 200, r.statusCode());
		commit(form);
		assertTrue(program.get(app + "/formtype").body().contains(">Order form</a></td><td></td><td>PRODUCTION"));
		String instance = open(typeId);
		assertTrue(program.getPage(instance).body().contains(">Second line</label>"));
		form = design(typeId);
		// Reopening the designer after the commit shows that the save-docaction box is still
		// checked.
		assertTrue(program.get(form + "?edit=true").body().contains(
				"<input type=\"checkbox\" data-key=\"save-docaction\" value=\"true\" checked>"));
		commit(form);
	}

	@Test
	public void test07AccessControlOfTheFormType() throws Exception {
		String form = design(typeId);
		// The JSON view's typeName must match the type's current title in the list.
		HttpResponse<String> r = program.get(form + "/acl?view=json");
		assertEquals(r.body(), 200, r.statusCode());
		assertEquals(find("formtype/" + typeId + "\">([^<]+)<", program.get(app + "/formtype").body()),
				new org.json.JSONObject(r.body()).getString("typeName"));
		r = program.get(form + "/acl");
		assertEquals(r.body(), 200, r.statusCode());
		// the page's fields: the scope of USE, users and roles of each operation; what it sends is kept
		org.json.JSONObject state = state(r.body(), "data-state=\"state\"");
		// USE starts with the PRIVATE scope. It is switched to CUSTOM with one user.
		assertEquals("PRIVATE", state.getJSONObject("secured").getJSONObject("USE").getString("permissionScope"));
		state.getJSONObject("secured").getJSONObject("USE").put("permissionScope", "CUSTOM").put("users",
				new org.json.JSONArray().put("clerk"));
		r = program.post(form + "/acl", "_method", "PUT", "state", state.toString());
		assertEquals(r.body(), 200, r.statusCode());
		// The user comes back in a data-split field, so state would read it again as an array.
		assertTrue(program.get(form + "/acl").body().contains(
				"<input type=\"text\" id=\"users-USE\" data-key=\"secured.USE.users\" data-split=\"\" value=\"clerk\">"));
		commit(form);
	}
}
