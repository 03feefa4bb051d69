/*
 * Builds the application's route tree with every end point replaced by a reporting stub and the
 * API and space scopes replaced by recorders. It then sends mock requests through a container and
 * compares status and body as one string. That string shows which resource a path reached, which
 * ids were taken from the path and which filters ran in what order. The tests cover the API feeds
 * and entries, the tasks guard, unmatched API paths and a user's space routes.
 */
package com.galranex.forms.web.routes;

import static org.junit.Assert.assertEquals;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.galranex.forms.api.AtomEntryResource;
import com.galranex.forms.core.Baselet;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.web.ConfigurationResource;

/**
 * The API (root hook /api) and space routes through the real tree; scope filters record
 * themselves, leaves report their class and the ids the mappers took (as in RootRoutesTest).
 */
public class ApiSpaceRoutesTest {

	/**
	 * The report looks for these request attributes in this order, so ids appear in the body in
	 * this order whatever order they were set in.
	 */
	private static final String[] IDS = { Attrs.TENANT_ID, Attrs.USER_ID, Attrs.USER_UUID,
			AtomEntryResource.ENTRYID_ATTR, SpaceRoutes.SPACE_ID, Attrs.SUBJECT_ID };

	/**
	 * Adds API and space chains to the shared recording scopes; API requests are expected to pass
	 * basic then tenant, and space requests the space recorder after the tenant and user ones.
	 */
	static class ApiRecordingScopes extends RootRoutesTest.RecordingScopes {
		@Override
		public Filter[] api() {
			return new Filter[] { new RootRoutesTest.Recorder("basic"), new RootRoutesTest.Recorder("tenant") };
		}

		@Override
		public Filter[] space() {
			return new Filter[] { new RootRoutesTest.Recorder("space") };
		}
	}

	/**
	 * Wraps the replaced resource in a new Resource whose one handler serves GET, POST, PUT and
	 * DELETE alike, so a route can be tested with any verb. Only the target's class name is used,
	 * and ids whose attribute is absent are left out.
	 */
	static Baselet report(final Object target) {
		Handler h = new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws java.io.IOException {
				StringBuilder sb = new StringBuilder(target.getClass().getSimpleName());
				for (String id : IDS) {
					if (request.getAttribute(id) != null) {
						sb.append(' ').append(id).append('=').append(request.getAttribute(id));
					}
				}
				// The scopes attribute is appended even when absent, in which case StringBuilder
				// writes [null].
				sb.append(" [").append(request.getAttribute("scopes")).append(']');
				response.getWriter().write(sb.toString());
			}
		};
		Resource r = new Resource();
		for (String verb : new String[] { "GET", "POST", "PUT", "DELETE" }) {
			r.handle(verb, h);
		}
		return r;
	}

	private final RootRoutesTest.Container container = new RootRoutesTest.Container();

	public ApiSpaceRoutesTest() {
		// the product version exists before the tree is built (ThumbnailResource reads it)
		new com.obvefen.util.Version("test", null);
		// end is overridden so each leaf the routes build is replaced by its report, while the
		// routing between leaves stays as built.
		container.attach(new RootRoutes(new ConfigurationResource(), new ApiRecordingScopes()) {
			@Override
			protected Baselet end(Baselet resource) {
				return report(resource);
			}
		}.build());
	}

	private String send(String method, String path) throws Exception {
		// Context path and servlet path are set by hand because the mock request does not derive
		// them from the URI, and routing depends on them.
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/obvefen/web" + path);
		request.setContextPath("/obvefen");
		request.setServletPath("/web" + path);
		MockHttpServletResponse response = new MockHttpServletResponse();
		container.serve(request, response);
		// Status and body are joined with a space, so an empty body, as in a redirect, leaves a
		// trailing space.
		return response.getStatus() + " " + response.getContentAsString();
	}

	@Test
	public void feedsEntriesAndTheServiceDocument() throws Exception {
		assertEquals("200 FormsServiceResource [basic>tenant]", send("GET", "/api"));
		assertEquals("200 ApplicationFeedResource [basic>tenant]", send("GET", "/api/apps"));
		assertEquals("200 ApplicationFeedResource [basic>tenant]", send("POST", "/api/apps/"));
		// The whole segment after /app/ or /formtype/, bang-separated parts included, is expected
		// in the entry id attribute.
		assertEquals("200 ApplicationEntryResource entryId=_a1!jo [basic>tenant]", send("PUT", "/api/app/_a1!jo"));
		assertEquals("200 FormTypeEntryResource entryId=_ft!_a!jo [basic>tenant]",
				send("DELETE", "/api/formtype/_ft!_a!jo"));
		assertEquals("200 SubmissionFeedResource [basic>tenant]", send("GET", "/api/submissions"));
		assertEquals("200 SubmissionEntryResource entryId=s9 [basic>tenant]", send("GET", "/api/submission/s9"));
		assertEquals("200 UserFeedResource [basic>tenant]", send("GET", "/api/users"));
		assertEquals("200 TenantEntryResource entryId=acme [basic>tenant]", send("GET", "/api/tn/acme"));
	}

	@Test
	public void tasksPassTheFlowsLicenceGuard() throws Exception {
		// the guard is real: without the flows edition it redirects to the message page
		String answer = send("GET", "/api/tasks");
		// A 302 with an empty body means the request never reached a report stub.
		assertEquals("302 ", answer);
	}

	@Test
	public void apiIsNotATenantPath() throws Exception {
		// Only the status is compared: an unknown segment under /api finds no route, and /apix
		// must not match the /api hook as a prefix.
		assertEquals(404, Integer.parseInt(send("GET", "/api/nowhere").substring(0, 3)));
		assertEquals(404, Integer.parseInt(send("GET", "/apix").substring(0, 3)));
	}

	@Test
	public void spacesOfAUser() throws Exception {
		// Both u/<uuid> and user/<id> forms are expected to reach space routes, setting user.uuid
		// or user.id. The owner recorder runs only for the factory and edit routes. An extra
		// segment after the space id, as in tasks, still reaches SpaceResource.
		assertEquals("200 SpaceFactoryResource tenant.id=acme user.uuid=0f3a [tenant>user>owner]",
				send("GET", "/tn/acme/u/0f3a/space"));
		assertEquals("200 SpaceResource tenant.id=acme user.uuid=0f3a space.id=_s1 [tenant>user>space]",
				send("GET", "/tn/acme/u/0f3a/space/_s1"));
		assertEquals("200 SpaceResource tenant.id=acme user.id=jo space.id=_s1 [tenant>user>space]",
				send("GET", "/tn/acme/user/jo/space/_s1/tasks"));
		assertEquals("200 SpaceEditResource tenant.id=acme user.uuid=0f3a space.id=_s1 [tenant>user>space>owner]",
				send("PUT", "/tn/acme/u/0f3a/space/_s1/edit/menu"));
		assertEquals("200 SharedItemsResource tenant.id=acme subject.id=jo [tenant>subject>permitted]",
				send("GET", "/tn/acme/subject/jo/shared"));
	}
}
