/*
 * Builds the routing tree from RootRoutes with a configuration resource and scopes that only
 * record, attaches it to a container, and drives it with mock requests. Every leaf goes through
 * the end() hook, which swaps it for a report resource. send() returns the status and the report,
 * so each test compares one string against the request it sent: class name, extracted ids, scope
 * chain and rest of path. Paths that match nothing are expected to answer 404.
 */
package com.galranex.forms.web.routes;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.galranex.forms.core.Baselet;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.ResourceContainer;
import com.galranex.forms.web.ConfigurationResource;

/**
 * Requests below /web go through the real routing tree (mappers, pattern groups, areas) to the
 * resource of their path. The scope loaders and guards need the database, so here they only
 * record their scope; each leaf resource is replaced by a double that reports its class, the ids
 * the mappers extracted and the rest of the path.
 */
public class RootRoutesTest {

	/**
	 * The order of this array is the order in which the ids appear in each report line.
	 */
	private static final String[] IDS = { Attrs.TENANT_ID, Attrs.USER_ID, Attrs.USER_UUID, Attrs.SUBJECT_ID,
			Attrs.APP_ID, Attrs.FORMTYPE_ID, Attrs.FORM_ID, Attrs.CONTROL_ID };

	/**
	 * Appends its scope to the request's "scopes" attribute, joined by ">", before the rest of the
	 * chain runs, so tenant then user leaves "tenant>user".
	 */
	static class Recorder extends Filter {
		private final String scope;

		Recorder(String scope) {
			this.scope = scope;
		}

		@Override
		protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
			Object seen = request.getAttribute("scopes");
			request.setAttribute("scopes", (seen == null ? "" : seen + ">") + scope);
			super.handle(path, request, response);
		}
	}

	static class RecordingScopes extends Scopes {
		@Override public Filter[] tenant() { return new Filter[] { new Recorder("tenant") }; }
		@Override public Filter[] user() { return new Filter[] { new Recorder("user") }; }
		@Override public Filter[] subject() { return new Filter[] { new Recorder("subject") }; }
		@Override public Filter[] app() { return new Filter[] { new Recorder("app") }; }
		@Override public Filter[] formType() { return new Filter[] { new Recorder("formtype") }; }
		@Override public Filter[] form() { return new Filter[] { new Recorder("form") }; }
		@Override public Filter[] control() { return new Filter[] { new Recorder("control") }; }
		@Override public Filter formCache() { return new Recorder("cache"); }
		@Override public Filter owner() { return new Recorder("owner"); }
		/**
		 * owner and ownerOrPublisher both record "owner", so the expected strings cannot tell them
		 * apart.
		 */
		@Override public Filter ownerOrPublisher() { return new Recorder("owner"); }
		@Override public Filter tenantAdmin() { return new Recorder("tenantAdmin"); }
		@Override public Filter admin() { return new Recorder("admin"); }
		@Override public Filter permittedSubject() { return new Recorder("permitted"); }
		@Override public Filter subjectOrTenantAdmin() { return new Recorder("subjectOrTenantAdmin"); }
		@Override public Filter tenantUser() { return new Recorder("tenantUser"); }
	}

	/**
	 * The handler writes the target's simple class name, each id attribute the mappers set, the
	 * scope chain and the unmatched rest of the path. It is registered for four verbs, so any of
	 * them reaching the leaf answers with the mock's default status 200.
	 */
	static Baselet report(final Object target) {
		Handler h = new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				StringBuilder sb = new StringBuilder(target.getClass().getSimpleName());
				for (String id : IDS) {
					if (request.getAttribute(id) != null) {
						sb.append(' ').append(id).append('=').append(request.getAttribute(id));
					}
				}
				// When no Recorder ran, the attribute is absent and the report shows "[null]", as
				// for /checkconfig.
				sb.append(" [").append(request.getAttribute("scopes")).append("] rest=").append(path);
				response.getWriter().write(sb.toString());
			}
		};
		Resource r = new Resource();
		for (String verb : new String[] { "GET", "POST", "PUT", "DELETE" }) {
			r.handle(verb, h);
		}
		return r;
	}

	/** Opens service() to the test. */
	static class Container extends ResourceContainer {
		void serve(HttpServletRequest request, HttpServletResponse response) throws Exception {
			service(request, response);
		}
	}

	static {
		// ApplicationConfiguration's "obvefenVersion" bean exists before the tree is built; some
		// resources (ThumbnailResource) read it in their constructors.
		new com.obvefen.util.Version("test", null);
	}

	/**
	 * JUnit creates a new test instance per test method, so the tree is rebuilt for each test.
	 */
	private final Container container = new Container();

	public RootRoutesTest() {
		ConfigurationResource config = new ConfigurationResource();
		// Replaces the configuration resource's GET with a report naming ConfigurationResource,
		// since this resource is passed in rather than wrapped through end().
		config.handle("GET", ((Resource) report(config)).method("GET"));
		container.attach(new RootRoutes(config, new RecordingScopes()) {
			@Override
			protected Baselet end(Baselet resource) {
				// Reports under the original resource's class, e.g. FormResource, rather than the
				// wrapper's.
				return report(resource);
			}
		}.build());
	}

	private String send(String method, String path) throws Exception {
		// The mock does not derive the context and servlet paths from the URI, so both are set
		// here.
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/obvefen/web" + path);
		request.setContextPath("/obvefen");
		request.setServletPath("/web" + path);
		MockHttpServletResponse response = new MockHttpServletResponse();
		container.serve(request, response);
		return response.getStatus() + " " + response.getContentAsString();
	}

	@Test
	public void loginOfTheDefaultTenantAndOfANamedTenant() throws Exception {
		assertEquals("200 LoginResource [tenant] rest=", send("GET", "/login"));
		// The default tenant's login runs the tenant scope without setting tenant.id; under
		// /tn/acme the mapper sets it.
		assertEquals("200 LoginResource tenant.id=acme [tenant] rest=", send("POST", "/tn/acme/login"));
	}

	@Test
	public void aFormOpensThroughTenantUserAppAndFormScopes() throws Exception {
		// The u segment gives user.uuid, while user gives user.id. Only the form page adds the
		// cache scope; the control below does not.
		assertEquals("200 FormResource tenant.id=d user.uuid=0f3a app.id=_app1 form.id=_f1"
				+ " [tenant>user>app>form>cache] rest=", send("GET", "/tn/d/u/0f3a/app/_app1/form/_f1"));
		assertEquals("200 ControlResource tenant.id=d user.uuid=0f3a app.id=_app1 form.id=_f1 control.id=c9"
				+ " [tenant>user>app>form>control] rest=", send("PUT", "/tn/d/u/0f3a/app/_app1/form/_f1/control/c9"));
	}

	@Test
	public void aNewFormStartsAtItsFormType() throws Exception {
		assertEquals("200 FormTypeResource tenant.id=d user.uuid=0f3a app.id=_app1 formtype.id=_ft1"
				+ " [tenant>user>app>formtype] rest=", send("POST", "/tn/d/u/0f3a/app/_app1/formtype/_ft1"));
		assertEquals("200 FormTypeFactoryResource tenant.id=acme user.id=jo app.id=_app1"
				+ " [tenant>user>app>owner] rest=", send("GET", "/tn/acme/user/jo/app/_app1/formtype"));
	}

	@Test
	public void adminAndSubjectPages() throws Exception {
		assertEquals("200 UserFactoryResource tenant.id=acme [tenant>tenantAdmin] rest=", send("GET", "/tn/acme/user"));
		assertEquals("200 TenantFactoryResource [tenant>admin] rest=", send("GET", "/tn"));
		assertEquals("200 SignatureResource tenant.id=acme subject.id=jo [tenant>subject>permitted>subjectOrTenantAdmin] rest=",
				send("GET", "/tn/acme/subject/jo/signature"));
		// a tenant's vacuum, and all tenants' at /vacuum
		assertEquals("200 VacuumResource tenant.id=acme [tenant>admin] rest=", send("POST", "/tn/acme/vacuum"));
		// Without a tenant segment, vacuum still passes the tenant scope but sets no tenant id.
		assertEquals("200 VacuumResource [tenant>admin] rest=", send("POST", "/vacuum"));
		assertEquals("200 ApplicationFactoryResource user.id=jo [tenant>user>owner] rest=",
				send("GET", "/user/jo/app"));
	}

	@Test
	public void theConfigurationCheckNeedsNoTenant() throws Exception {
		assertEquals("200 ConfigurationResource [null] rest=", send("GET", "/checkconfig"));
	}

	@Test
	public void unknownPathsAreNotFound() throws Exception {
		// Only the status is parsed, from the first three characters of the "status body" string.
		assertEquals(404, Integer.parseInt(send("GET", "/tn/acme/nowhere").substring(0, 3)));
		assertEquals(404, Integer.parseInt(send("GET", "/tn/d/u/0f3a/app/_app1/form/_f1/nowhere").substring(0, 3)));
	}
}
