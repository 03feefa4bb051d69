/*
 * Routes mock requests through a ResourceContainer holding one mapper and one GET resource, and
 * checks the attributes, the remaining path, and the 404 and 501 statuses.
 */
package com.galranex.forms.core;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A request below /web goes through the container's root filter, a mapper whose pattern groups
 * become request attributes, and the resource's handler for the request method.
 */
public class ResourceContainerRoutingTest {

	private final ResourceContainer container = new ResourceContainer();

	public ResourceContainerRoutingTest() {
		// Pattern groups map in order to the attribute names given after the resource; the handler
		// echoes both, then the path left after the match.
		container.attach(new Mapper().attach("/tn/([^/]+)/form/([^/]+)", new Resource("GET", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				response.getWriter().write(request.getAttribute("tenant.id") + ":" + request.getAttribute("form.id") + ":" + path);
			}
		}), "tenant.id", "form.id"));
	}

	private MockHttpServletResponse send(String method, String path) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/obvefen/web" + path);
		request.setContextPath("/obvefen");
		// The container routes on the servlet path: "/web/tn/d/form/f1/state" matches the pattern
		// up to f1, leaving "/state".
		request.setServletPath("/web" + path);
		MockHttpServletResponse response = new MockHttpServletResponse();
		container.service(request, response);
		return response;
	}

	@Test
	public void patternGroupsBecomeAttributesAndTheRestOfThePathGoesOn() throws Exception {
		MockHttpServletResponse response = send("GET", "/tn/d/form/f1/state");
		assertEquals(200, response.getStatus());
		assertEquals("d:f1:/state", response.getContentAsString());
	}

	@Test
	public void anUnknownMethodIsNotImplementedAndAnUnknownPathNotFound() throws Exception {
		// The path matches, but only GET is handled, giving 501; no pattern matches /nowhere,
		// giving 404.
		assertEquals(501, send("DELETE", "/tn/d/form/f1").getStatus());
		assertEquals(404, send("GET", "/nowhere").getStatus());
	}

	@Test
	public void aPostMayCarryItsMethodAsParameter() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/obvefen/web/tn/d/form/f1");
		request.setServletPath("/web/tn/d/form/f1");
		// Lower-case "get" is accepted, and nothing follows the match, so the path part is empty.
		request.addParameter("_method", "get");
		MockHttpServletResponse response = new MockHttpServletResponse();
		container.service(request, response);
		assertEquals("d:f1:", response.getContentAsString());
	}
}
