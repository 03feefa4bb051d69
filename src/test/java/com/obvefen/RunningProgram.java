package com.obvefen;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import com.galranex.forms.core.Filter;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.ConfigurationResource;
import com.galranex.forms.web.routes.RootRoutes;
import com.galranex.forms.web.routes.Scopes;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.util.AuthenticationUtil;

/**
 * The program started as ObvefenApplication.main starts it (in-memory HSQLDB, a free port), with
 * the routing tree of the program attached again without its licence checks: a job test begins
 * behind the licence check (there is no licence here, and none is made). Requests go over HTTP
 * with a session cookie, redirects not followed.
 */
public class RunningProgram implements AutoCloseable {

	/** The program's scopes, without LicenseFilter and the flows licence guard. */
	public static class BehindLicenceScopes extends Scopes {
		@Override
		public Filter[] tenant() {
			Filter[] all = super.tenant();
			Filter[] rest = new Filter[all.length - 1];
			System.arraycopy(all, 1, rest, 0, rest.length);
			return rest;
		}

		@Override
		public Filter flows() {
			return new Filter();
		}
	}

	private final ConfigurableApplicationContext ctx;
	private final String base;
	private HttpClient http;
	/** The program's own JVM (inOwnJvm), or null. */
	private Process process;

	public RunningProgram(String name) {
		this(name, true);
	}

	/** behindLicence false: the program's own routing tree, licence checks in force. */
	public RunningProgram(String name, boolean behindLicence) {
		this(name, behindLicence, new String[0]);
	}

	/** More command-line arguments ("--name=value"), e.g. the SMTP port of a test mail server. */
	public RunningProgram(String name, boolean behindLicence, String... args) {
		SpringApplicationBuilder builder = new ObvefenApplication().configure(
				new SpringApplicationBuilder().profiles(ObvefenApplication.EMBEDDED_PROFILE));
		// command-line arguments: they go before obvefen.properties; the defaults only where args give none
		java.util.List<String> all = new java.util.ArrayList<>(java.util.Arrays.asList(args));
		String[][] defaults = { { "--server.port=", "0" },
				{ "--spring.datasource.url=", "jdbc:hsqldb:mem:" + name + System.nanoTime() },
				{ "--obvefen.insight.dir=", "target/insight-" + name + System.nanoTime() } };
		for (String[] d : defaults) {
			if (all.stream().noneMatch(a -> a.startsWith(d[0]))) {
				all.add(d[0] + d[1]);
			}
		}
		ctx = builder.run(all.toArray(new String[0]));
		ApplicationContainer container = ctx.getBean(ApplicationContainer.class);
		if (behindLicence) {
			attachBehindLicence(container);
		}
		int port = ((EmbeddedWebApplicationContext) ctx).getEmbeddedServletContainer().getPort();
		base = "http://localhost:" + port + "/obvefen";
		newSession();
	}

	/**
	 * The program started by main in a JVM of its own (this JVM's class path and options, a free
	 * port), as a user starts it; close() stops it as a user stops it. Its output goes to log.
	 */
	public static RunningProgram inOwnJvm(java.io.File log, String... args) throws Exception {
		int port;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		java.util.List<String> cmd = new java.util.ArrayList<>();
		cmd.add(java.nio.file.Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.addAll(java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.addAll(java.util.Arrays.asList("-cp", System.getProperty("java.class.path"), RunningProgram.class.getName(),
				"--server.port=" + port));
		cmd.addAll(java.util.Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		String started = "Started behind the licence check: ";
		for (int i = 0; i < 300 && p.isAlive(); i++) {
			String line = new String(java.nio.file.Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).lines()
					.filter(l -> l.startsWith(started)).findFirst().orElse(null);
			if (line != null) {
				return new RunningProgram(p, line.substring(started.length()));
			}
			Thread.sleep(1000);
		}
		p.destroyForcibly();
		throw new IllegalStateException("The program did not start; see " + log);
	}

	private RunningProgram(Process process, String base) {
		this.ctx = null;
		this.process = process;
		this.base = base;
		newSession();
	}

	/**
	 * A try by hand, behind the licence check: the program with the given arguments (e.g.
	 * --server.port=8081 --spring.datasource.url=jdbc:hsqldb:file:work/db/obvefen), until stopped.
	 */
	public static void main(String[] args) {
		System.out.println("Started behind the licence check: " + new RunningProgram("try", true, args).base);
	}

	private void attachBehindLicence(ApplicationContainer container) {
		container.attach(new RootRoutes(ctx.getBean(ConfigurationResource.class), new BehindLicenceScopes()) {
		}.build());
		try {
			container.init(); // autowires the tree, as at start
		} catch (javax.servlet.ServletException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new browser: no cookies. */
	public void newSession() {
		http = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER)
				.build();
	}

	/** A user of the program's own sign-in (users table), with one role. */
	public void addUser(String tenantId, String userId, String password, String role) {
		UserDBUtil.insertNewUser(tenantId, userId, AuthenticationUtil.saltAndHash(password,
				AuthenticationUtil.generateSalt()), userId + "@example.com", "First", "Last", new Date(), null, null,
				"OFF", true, true, null);
		UserDBUtil.insertNewRole(tenantId, role, role); // false when the tenant has it already
		UserDBUtil.insertRolesForNewUser(tenantId, userId, Collections.singletonList(role));
	}

	/** The full URL of a path below /obvefen. */
	public String url(String path) {
		return base + path;
	}

	public HttpResponse<String> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).GET().build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** A GET answered as a browser reads it: a gzip body (the form page cache sends one) unpacked. */
	public HttpResponse<String> getPage(String path) throws Exception {
		HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Accept-Encoding",
				"gzip").GET().build(), HttpResponse.BodyHandlers.ofByteArray());
		byte[] body = r.body();
		if ("gzip".equals(r.headers().firstValue("Content-Encoding").orElse(null))) {
			body = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes();
		}
		String text = new String(body, StandardCharsets.UTF_8);
		return new HttpResponse<String>() {
			public int statusCode() { return r.statusCode(); }
			public HttpRequest request() { return r.request(); }
			public java.util.Optional<HttpResponse<String>> previousResponse() { return java.util.Optional.empty(); }
			public java.net.http.HttpHeaders headers() { return r.headers(); }
			public String body() { return text; }
			public java.util.Optional<javax.net.ssl.SSLSession> sslSession() { return r.sslSession(); }
			public URI uri() { return r.uri(); }
			public HttpClient.Version version() { return r.version(); }
		};
	}

	/** A form post; pairs of name and value. */
	public HttpResponse<String> post(String path, String... params) throws Exception {
		return send("POST", path, "application/x-www-form-urlencoded", form(params));
	}

	public HttpResponse<String> send(String method, String path, String contentType, String body) throws Exception {
		return send(method, path, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/** The XML document of an embedded form, posted as the multipart file "xml" its pages send. */
	public HttpResponse<String> postXml(String path, String xml) throws Exception {
		String boundary = "----xmlpost";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"xml\"; filename=\"form.xml\"\r\n"
				+ "Content-Type: text/xml\r\n\r\n" + xml + "\r\n--" + boundary + "--\r\n";
		return send("POST", path, "multipart/form-data; boundary=" + boundary, body);
	}

	/** A GET whose body is kept as bytes (downloads). */
	public HttpResponse<byte[]> getBytes(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	/** A request with a body of bytes (file uploads). */
	public HttpResponse<String> send(String method, String path, String contentType, byte[] body) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", contentType)
				.method(method, HttpRequest.BodyPublishers.ofByteArray(body)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	private static String form(String... params) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8.name()));
		}
		return sb.toString();
	}

	/**
	 * A built-in form opened as the frame of its page opens it: the form type URL the page gives
	 * (its embed URL names the same form type) posted, as its _method=POST asks. Returns the
	 * form's path.
	 */
	public String openForm(String url) throws Exception {
		String path = url.replace("&amp;", "&").replaceFirst("/embed\\?", "?");
		path = path.startsWith(base) ? path.substring(base.length()) : path;
		HttpResponse<String> r = post(path);
		org.junit.Assert.assertEquals(r.body(), 302, r.statusCode());
		String l = location(r);
		return l.substring(0, l.indexOf('?'));
	}

	/**
	 * The form a page includes with an embed script, opened as a browser does: the script writes
	 * the form's frame, whose address is opened.
	 */
	public String openEmbedded(String page) throws Exception {
		String src = find("<script type=\"text/javascript\" src=\"([^\"]+/embed\\?[^\"]*)\">", page).replace("&amp;", "&");
		HttpResponse<String> r = get(src.substring(base.length()));
		org.junit.Assert.assertTrue(r.body(), r.body().startsWith("(function(){") && r.body().contains("document.write(\"<"));
		return openForm(java.net.URLDecoder.decode(find("<iframe id='.+decodeURIComponent\\('([^']+)'\\)", r.body()), "UTF-8"));
	}

	/** A flow type of two form steps made in the designer below an application's path; its path. */
	public String flowTypeOfTwoSteps(String appPath) throws Exception {
		String flowType = location(post(appPath + "/flowtype", "edit", "true"));
		flowType = flowType.substring(0, flowType.indexOf('?'));
		String design = location(post(flowType, "edit", "true"));
		design = design.substring(0, design.indexOf('?')) + "?edit=true";
		post(design, "action", "add", "kind", "form");
		post(design, "action", "add", "kind", "form");
		org.junit.Assert.assertEquals(302, post(design, "actionType", "Commit Changes").statusCode());
		return flowType;
	}

	/** A form type made on an application's form types page ({app}/formtype); its id. */
	public String newFormType(String list) throws Exception {
		String before = get(list).body();
		org.junit.Assert.assertEquals(302, post(list, "edit", "true").statusCode());
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<td><a href=\"formtype/([^\"?]+)\">").matcher(get(list).body());
		while (m.find()) {
			if (!before.contains("formtype/" + m.group(1) + "\"")) {
				return m.group(1);
			}
		}
		throw new AssertionError("no new form type");
	}

	/** The ids of the controls of a form by their labels, as its page shows them. */
	public java.util.Map<String, String> controls(String formPath) throws Exception {
		java.util.Map<String, String> ids = new java.util.HashMap<>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("data-label=\"([^\"]+)\">([^<]*)</label>")
				.matcher(getPage(formPath).body());
		while (m.find()) {
			ids.put(m.group(2).replace("&amp;", "&").replace("&quot;", "\""), m.group(1));
		}
		return ids;
	}

	/** A value typed into a control of a form. */
	public void set(String formPath, String controlId, String value) throws Exception {
		HttpResponse<String> r = post(formPath + "/control/" + controlId, "_method", "PUT", "_valueUpdate", "true",
				"state", new org.json.JSONObject().put("value", value).toString());
		org.junit.Assert.assertEquals(r.body(), 200, r.statusCode());
	}

	/** The path of a redirect below the context ("/web/..."), or null. */
	public String location(HttpResponse<String> r) {
		String l = r.headers().firstValue("Location").orElse(null);
		if (l != null && l.startsWith(base)) {
			return l.substring(base.length());
		}
		return l != null && l.startsWith("/obvefen") ? l.substring("/obvefen".length()) : l;
	}

	/** Group 1 of the first match of regex in text; fails the test when there is none. */
	public static String find(String regex, String text) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex).matcher(text);
		org.junit.Assert.assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}

	@Override
	public void close() {
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return;
		}
		ctx.close();
	}
}
