package com.obvefen.jobs;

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
 * G3, F7, D4: the administrator of tenant d downloads, copies, deletes and uploads a flow type,
 * maps a generated form's PDF, and a trial registration is refused.
 */
public class FlowTypeFilesJobsTest {

	private static RunningProgram program;
	/** {o}/app/{a} of the application made at the start. */
	private static String app;

	@BeforeClass
	public static void start() throws Exception {
		program = new RunningProgram("flowtypefiles");
		program.addUser("d", "admin", "s3cret", "obvefen.Administrator");
		assertEquals(302, program.post("/web/login", "lAction", "Login", "username", "admin", "password", "s3cret")
				.statusCode());
		HttpResponse<String> r = program.post("/web/tn/d/user/admin/app", "edit", "true");
		app = "/web/tn/d/user/admin/app/" + find("action=\"app/([^\"]+)\"", r.body());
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

	/** The ids of the flow types listed. */
	private static List<String> flowTypes() throws Exception {
		List<String> ids = new ArrayList<>();
		Matcher m = Pattern.compile("<a href=\"flowtype/([^\"?/]+)\\?edit=true\">Download</a>").matcher(program.get(app + "/flowtype").body());
		while (m.find()) {
			ids.add(m.group(1));
		}
		return ids;
	}

	/** A new flow type with one form step, committed: its id. */
	private static String newFlowType() throws Exception {
		HttpResponse<String> r = program.post(app + "/flowtype", "edit", "true");
		assertEquals(302, r.statusCode());
		String flowType = program.location(r);
		flowType = flowType.substring(0, flowType.indexOf('?'));
		r = program.post(flowType, "edit", "true");
		assertEquals(302, r.statusCode());
		String flow = program.location(r);
		flow = flow.substring(0, flow.indexOf('?'));
		assertEquals(302, program.post(flow + "?edit=true", "action", "add", "kind", "form").statusCode());
		assertEquals(302, program.post(flow + "?edit=true", "actionType", "Commit Changes").statusCode());
		return flowType.substring(flowType.lastIndexOf('/') + 1);
	}

	@Test
	public void g3DownloadCopyAndDeleteAFlowTypeThenUploadIt() throws Exception {
		String type = newFlowType();
		HttpResponse<byte[]> zip = program.getBytes(app + "/flowtype/" + type + "?edit=true");
		assertEquals(new String(zip.body(), StandardCharsets.UTF_8), 200, zip.statusCode());
		String name = find("filename=\"?([^\"]*)", zip.headers().firstValue("Content-Disposition").get());
		assertTrue(name, name.endsWith("_flow.zip"));
		int before = flowTypes().size();
		HttpResponse<String> r = program.post(app + "/flowtype/" + type + "/copy", "edit", "true");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(app + "/flowtype", program.location(r));
		assertEquals(before + 1, flowTypes().size());
		r = program.post(app + "/flowtype/" + type, "_method", "DELETE");
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(app + "/flowtype", program.location(r));
		List<String> listed = flowTypes();
		assertFalse(listed.contains(type));
		assertEquals(before, listed.size());
		// the downloaded zip uploaded brings the flow type back
		String boundary = "----upload";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"formtype-file\"; filename=\""
				+ name + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(zip.body());
		body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nUpload\r\n--"
				+ boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		r = program.send("POST", app + "/flowtype?edit=true", "multipart/form-data; boundary=" + boundary,
				body.toByteArray());
		assertEquals(r.body(), 302, r.statusCode());
		assertEquals(app + "/flowtype", program.location(r));
		List<String> after = flowTypes();
		after.removeAll(listed);
		assertEquals(1, after.size());
		// its form step came along: a flow of it opens at the step's form
		r = program.post(app + "/flowtype/" + after.get(0));
		assertEquals(r.body(), 302, r.statusCode());
		String flow = program.location(r);
		r = program.get(flow.substring(0, flow.indexOf('?')));
		assertEquals(r.body(), 302, r.statusCode());
		assertTrue(program.location(r), program.location(r).contains("/current?"));
		assertEquals(200, program.get(program.location(r)).statusCode());
	}

	@Test
	public void d4ATrialLicenceIsRefusedAndNoTenantIsMade() throws Exception {
		int tenants = com.galranex.forms.user.util.UserUtil.getTenants().size();
		HttpResponse<String> r = program.post("/web/register", "DL", "true");
		// the temporary licence (DL) is asked of the licence generator, which refuses: the
		// program's error page, no licence JSON
		assertEquals(r.body(), 500, r.statusCode());
		assertTrue(r.headers().map().toString(), r.headers().firstValue("obvefen.app.error.message").get().contains(
				"refused"));
		assertFalse(r.body(), r.body().contains("\"license\""));
		assertEquals(tenants, com.galranex.forms.user.util.UserUtil.getTenants().size());
	}
}
