/*
 * Wraps each incoming servlet request and response so that, when an external forms server URL is
 * configured, the request reports that URL's scheme, host and port, a POST can name another HTTP
 * method through the _method parameter, and relative redirects are resolved against the current
 * request. service derives the dispatch path, wraps the request and response at most once per
 * thread through thread-locals, records forward attributes and hands control to the single shared
 * Filter. Only the service call that created a wrapper removes it from its thread-local, so nested
 * calls reuse the outer wrappers. Context parameters are read either from servlet init parameters
 * or from the Spring Environment.
 */
package com.galranex.forms.core;

import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.net.URI;

import javax.annotation.PostConstruct;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

public class ResourceContainer {

	public static final String METHOD_PARAMETER_DEFAULT = "_method";
	public static final String SERVLET_PATH = "/web";

	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceContainer.class);

	public static class ResourceRequest extends HttpServletRequestWrapper {

		/**
		 * Returns the wrapper the constructor stored for this thread, or null when no service call
		 * on this thread has created one.
		 */
		public static ResourceRequest getCurrent() {
			return current.get();
		}

		static ThreadLocal<ResourceRequest> current = new ThreadLocal<ResourceRequest>();

		protected HttpServletRequest request;
		protected URI externalUrl;

		public ResourceRequest(HttpServletRequest request) {
			super(request);
			this.request = request;
			// Constructing a wrapper makes it the thread's current one, which is why service
			// checks getCurrent before wrapping.
			current.set(this);
			// When this is null, every override below falls back to the wrapped request's own
			// value.
			this.externalUrl = ApplicationContainer.getFormsServerExternalUrl();
		}

		@Override
		public StringBuffer getRequestURL() {
			StringBuffer sb = super.getRequestURL();
			if (externalUrl != null) {
				// Everything before the request URI is replaced by the external URL text, so for
				// URI "/app/web/x" the original scheme, host and port prefix is swapped while
				// "/app/web/x" is kept; if the URI is not found, an unmodified URL is returned.
				int i = sb.indexOf(getRequestURI());
				if (i >= 0) {
					return sb.replace(0, i, externalUrl.toString());
				}
			}
			return super.getRequestURL();
		}

		@Override
		public String getScheme() {
			// The external scheme is used only when it is longer than one character.
			if (externalUrl != null && externalUrl.getScheme() != null
					&& externalUrl.getScheme().length() > 1) {
				return externalUrl.getScheme();
			} else {
				return super.getScheme();
			}
		}

		@Override
		public String getServerName() {
			if (externalUrl != null && externalUrl.getHost() != null
					&& externalUrl.getHost().length() > 0) {
				return externalUrl.getHost();
			} else {
				return super.getServerName();
			}
		}

		@Override
		public int getServerPort() {
			// URI.getPort returns -1 when the external URL has no port, so the container's port is
			// used then.
			if (externalUrl != null && externalUrl.getPort() > 0) {
				return externalUrl.getPort();
			} else {
				return super.getServerPort();
			}
		}

		@Override
		public String getMethod() {
			// Only POST can be overridden, and the value is upper-cased: _method=put makes
			// getMethod return "PUT", which Resource.handle then uses to pick its Handler; a
			// missing or empty value leaves "POST".
			if ("POST".equalsIgnoreCase(super.getMethod())) {
				String httpMethod = getParameter(METHOD_PARAMETER_DEFAULT);
				if (httpMethod != null && httpMethod.length() > 0) {
					return httpMethod.toUpperCase();
				}
			}
			return super.getMethod();
		}

		/**
		 * Reports the container servlet path for any request under it.
		 */
		@Override
		public String getServletPath() {
			// Matches "/web" and "/web/..." but not "/webx", because the prefix test includes the
			// trailing slash.
			if (isContainerServlet()) {
				return SERVLET_PATH;
			}
			return super.getServletPath();
		}

		/**
		 * For requests under the container servlet, returns the part of the
		 * servlet path that follows the container servlet path.
		 */
		@Override
		public String getPathInfo() {
			if (isContainerServlet()) {
				// For servlet path "/web/forms/a" this returns "/forms/a"; for exactly "/web" it
				// returns an empty string.
				return super.getServletPath().substring(getServletPath().length());
			}
			return super.getPathInfo();
		}

		private boolean isContainerServlet() {
			return super.getServletPath().equals(SERVLET_PATH)
					|| super.getServletPath().startsWith(SERVLET_PATH + '/');
		}

		/**
		 * Wrap initial dispatcher so that forwards and includes receive the
		 * underlying, unwrapped servlet requests / responses.
		 */
		@Override
		public RequestDispatcher getRequestDispatcher(String path) {
			final RequestDispatcher dispatcher = super.getRequestDispatcher(path);
			if (dispatcher == null) {
				return null;
			}
			// The returned dispatcher strips one layer of these wrappers before forwarding or
			// including; other request and response types pass through as they are.
			return new RequestDispatcher() {

				@Override
				public void forward(ServletRequest req, ServletResponse resp)
						throws ServletException, IOException {

					dispatcher.forward(unwrap(req), unwrap(resp));

				}

				@Override
				public void include(ServletRequest req, ServletResponse resp)
						throws ServletException, IOException {
					dispatcher.include(unwrap(req), unwrap(resp));
				}

				protected ServletRequest unwrap(ServletRequest req) {
					if (req instanceof ResourceRequest) {
						return ((ResourceRequest) req).request;
					}
					return req;
				}

				protected ServletResponse unwrap(ServletResponse resp) {
					if (resp instanceof ResourceResponse) {
						return ((ResourceResponse) resp).response;
					}
					return resp;
				}

			};
		}

		@Override
		public String toString() {
			return request.toString();
		}
	}

	public static class ResourceResponse extends HttpServletResponseWrapper {

		public static ResourceResponse getCurrent() {
			return current.get();
		}

		static ThreadLocal<ResourceResponse> current = new ThreadLocal<ResourceResponse>();

		protected HttpServletResponse response;

		public ResourceResponse(HttpServletResponse response) {
			super(response);
			this.response = response;
			current.set(this);
		}

		@Override
		public void sendRedirect(String location) throws IOException {
			// Any exception while resolving or sending falls back to the wrapped sendRedirect with
			// the original location.
			try {
				HttpServletRequest req = ResourceRequest.getCurrent();
				if (req == null) {
					// No parent request, so no need to resolve context.
					response.sendRedirect(location);
				} else {
					// Resolve context-relative path.
					String resolved = new URI(req.getRequestURI()).resolve(location).normalize()
							.toString();
					// With an external URL configured, resolution uses the rewritten full request
					// URL so the redirect carries the external host; otherwise "../b" from URI
					// "/app/web/a/c" resolves to "/app/web/b".
					if (ApplicationContainer.getFormsServerExternalUrl() != null) {
						resolved = new URI(req.getRequestURL().toString()).resolve(location).toString();
					}
					response.sendRedirect(resolved);
				}
			} catch (Exception e) {
				// If resolution fails, rely on servlet container.
				super.sendRedirect(location);
			}
		}

		@Override
		public String toString() {
			return response.toString();
		}

	}

	@Autowired
	private ApplicationContext appContext;

	@Autowired
	private ServletContext servletContext;

	@Autowired
	private ServletConfig config;

	@Autowired
	private Environment environmet;

	/**
	 * One Filter serves every request; attach hands it the baselets and init prepares it.
	 */
	private final Filter filter = new Filter(this);

	@PostConstruct
	public void init() throws ServletException {
		// Runs after Spring has injected the fields, so appContext is available to back the
		// post-processor given to the filter.
		AutowiredAnnotationBeanPostProcessor bpp = new AutowiredAnnotationBeanPostProcessor();
		bpp.setBeanFactory(appContext.getAutowireCapableBeanFactory());
		filter.init(bpp);
	}

	/**
	 * Attach a Baselet to this Container.
	 *
	 * @param baselet
	 */
	public void attach(Baselet baselet) {
		filter.attach(baselet);
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Default the character encoding to UTF-8 when the request doesn't specify one,
		// so that UTF-8 characters in URLs or query params are decoded correctly.
		if (request.getCharacterEncoding() == null)
			request.setCharacterEncoding("utf-8");

		String path = request.getPathInfo();
		// The fallback requires the servlet path to start with SERVLET_PATH; "/web/forms" yields
		// "/forms".
		if (StringUtils.isEmpty(path)) {
			// Servlet mapped as something else than /*.
			path = request.getServletPath().substring(SERVLET_PATH.length());
		}

		// This only logs; the method rewrite itself happens in ResourceRequest.getMethod.
		checkMethodParameter(request);

		// If an outer call on this thread already created the wrappers, the incoming objects are
		// used as they are.
		ResourceRequest currentRequest = ResourceRequest.getCurrent();
		if (currentRequest == null) {
			request = new ResourceRequest(request);
		}
		ResourceResponse currentResponse = ResourceResponse.getCurrent();
		if (currentResponse == null) {
			response = new ResourceResponse(response);
		}
		// Called after wrapping, so servlet path and path info are the wrapper's values when a new
		// wrapper was created.
		setForwardAttributes(request);
		try {
			filter.handle(path != null ? path : "", request, response);
		} finally {
			// Only the call that created a wrapper clears it, leaving an outer call's wrapper
			// intact and keeping a stale wrapper from being left on a reused thread.
			if (currentRequest == null) {
				ResourceRequest.current.remove();
			}
			if (currentResponse == null) {
				ResourceResponse.current.remove();

			}
		}
	}

	private void checkMethodParameter(HttpServletRequest request) {
		String _method = request.getParameter(METHOD_PARAMETER_DEFAULT);
		if (StringUtils.hasText(_method)) {
			LOGGER.info("Rewriting HTTP request method from {} to {} in URL " + request.getRequestURI()
					+ '?' + request.getQueryString(), request.getMethod(), _method.toUpperCase());
		}
	}

	public ServletConfig getServletConfig() {
		return config;
	}

	public static String getContextParam(ServletContext context, String name) {
		return getContextParam(context, name, null);
	}

	public static String getContextParam(ServletContext context, String name, String defaultVal) {
		// A null context yields null even when a default is supplied.
		if (context == null)
			return null;
		String val = context.getInitParameter(name);
		if (val == null)
			val = defaultVal;
		return val;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getContextParam(ServletContext context, String name, Class<T> cls,
			T defaultValue) {
		String value = getContextParam(context, name);
		// A missing or empty value, a value that fails to parse, or an unsupported class all
		// return defaultValue; Boolean.valueOf gives false for any text other than "true" in any
		// case.
		if(value == null || value.length() == 0) return defaultValue;
		try{
			if (Short.class.equals(cls)) {
				return (T)Short.valueOf(value);
			} else if (Integer.class.equals(cls)) {
				return (T)Integer.valueOf(value);
			} else if (Long.class.equals(cls)) {
				return (T)Long.valueOf(value);
			} else if (Boolean.class.equals(cls)) {
				return (T)Boolean.valueOf(value);
			} else if (Double.class.equals(cls)) {
				return (T)Double.valueOf(value);
			}
		}catch(Exception e){
			return defaultValue;
		}
		return defaultValue;
	}

	public String getContextParam(String name) {
		return getContextParam(name, null);
	}

	public String getContextParam(String name, String defaultValue) {
		// These instance overloads read the Spring Environment rather than servlet init
		// parameters.
		return environmet.getProperty(name, defaultValue);
	}

	public <T> T getContextParam(String name, Class<T> cls, T defaultValue) {
		return environmet.getProperty(name, cls ,defaultValue);
	}

	private void setForwardAttributes(HttpServletRequest request) {
		request.setAttribute("com.obvefen.forward.servlet_path", request.getServletPath());
		request.setAttribute("com.obvefen.forward.request_uri", request.getRequestURI());
		request.setAttribute("com.obvefen.servlet.forward.context_path", request.getContextPath());
		request.setAttribute("com.obvefen.servlet.forward.servlet_path", request.getServletPath());
		request.setAttribute("com.obvefen.servlet.forward.path_info", request.getPathInfo());
		request.setAttribute("com.obvefen.servlet.forward.query_string", request.getQueryString());
	}

}
