package com.galranex.forms.core;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Resource represents an application entity addressable by a path (relative
 * to container base path, ex '/web/mypath/resource/subresource').
 *
 * This class dispatches each request to the Handler registered for its HTTP
 * method.
 */
public class Resource extends Baselet {

	private static final Logger LOGGER = LoggerFactory
			.getLogger("com.obvefen.forms.core.Resource");

	/**
	 * Keys must match request.getMethod() exactly, so case matters. A key of "get" never matches a
	 * "GET" request.
	 */
	private Map<String, Handler> handlers = new HashMap<String, Handler>();

	public Resource() {
	}

	public Resource(String method, Handler handler) {
		// Registers through handle so the handler is bound to this resource before it is stored.
		handle(method, handler.setResource(this));
	}

	@Override
	public Baselet setContainer(ResourceContainer container) {
		super.setContainer(container);
		// Passes the container to the handlers registered so far. Handlers added later get it only
		// if this is called again.
		for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
			entry.getValue().setContainer(container);
		}
		return this;
	}

	public Resource handle(String method, Handler handler) {
		handlers.put(method, handler.setResource(this));
		return this;
	}

	/**
	 * Gets the {@link Handler} for a HTTP method. If a Handler for the method
	 * doesn't exist yet, creates one and adds it to resource.
	 *
	 * @param method
	 *            HTTP method.
	 * @return handler.
	 */
	public Handler method(String method) {
		Handler handler = handlers.get(method);
		if (handler == null) {
			handler = new Handler();
			handlers.put(method, handler);
		}
		return handler;
	}

	@Override
	public void handle(String path, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		Handler handler = handlers.get(request.getMethod());
		if (handler != null) {
			doHandle(handler, path, request, response);
		} else {
			// No handler for the method: status 501 is set and no body is written.
			LOGGER.info("501 Not implemented - " + request.getMethod() + " "
					+ request.getRequestURL().toString());
			response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
		}
	}

	/**
	 * Hook for subclasses to wrap or replace the call into the handler.
	 */
	protected void doHandle(Handler handler, String path,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		handler.doHandle(path, request, response);
	}

}
