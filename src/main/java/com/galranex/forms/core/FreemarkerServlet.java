/*
 * Renders FreeMarker templates as servlet responses. init builds one Configuration that loads
 * templates from /WEB-INF/ftl/ through the servlet context. service picks the template path from
 * the include servlet path when the request was included, else from the servlet path. apply then
 * renders the last segment of that path as the template name, using the model map an earlier stage
 * stored in the request under MODEL_MAP.
 */
package com.galranex.forms.core;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ui.freemarker.FreeMarkerConfigurationFactory;
import org.springframework.web.context.support.ServletContextResourceLoader;

public class FreemarkerServlet extends HttpServlet {

	private static final long serialVersionUID = 7673545514578701947L;

	/**
	 * Request attribute key under which callers must store a Map<String, Object> model before
	 * dispatching here; apply throws a ServletException when it is absent.
	 */
	public static final String MODEL_MAP = "model-map";
	
    private static final Logger logger = LoggerFactory.getLogger(FreemarkerServlet.class);
	
	private Configuration configuration;
	
	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init()
	 */
	@Override
	public void init() throws ServletException {
		FreeMarkerConfigurationFactory configurationFactory = new FreeMarkerConfigurationFactory();
		configurationFactory.setTemplateLoaderPath("/WEB-INF/ftl/");
		configurationFactory.setResourceLoader
			(
				new ServletContextResourceLoader(this.getServletContext())
			);
		// Makes templates load through the servlet-context resource loader rather than as files on
		// disk.
		configurationFactory.setPreferFileSystemAccess(false);
		try {
			configuration = configurationFactory.createConfiguration();
		} catch (Exception exception) {
			// Any configuration failure aborts servlet initialisation as a ServletException.
			throw new ServletException(exception);
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// During a RequestDispatcher include, getServletPath reports the outer request, so the
		// included path is read from this standard attribute first.
		String templateUrl = (String)req.getAttribute("javax.servlet.include.servlet_path");
		if (templateUrl == null || templateUrl.length() == 0)
			templateUrl = req.getServletPath();
		apply(templateUrl, req, resp);
	}
	
	public void apply(String templateUrl, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		Template template = configuration.getTemplate(getTemplateName(templateUrl));
		@SuppressWarnings("unchecked")
		Map<String, Object> modelMap = (Map<String, Object>)req.getAttribute(MODEL_MAP);
		if (modelMap == null)
			throw new ServletException("No model map provided for view template");
		Writer out = new BufferedWriter(resp.getWriter());
		try {
			// Template errors are logged and rethrown as ServletException; IO errors from writing
			// propagate unchanged.
			template.process(modelMap, out);
		} catch (TemplateException exception) {
			logger.error("Template processing failure: ", exception);
			throw new ServletException(exception);
		}
	}
	
	/**
	 * Keeps only the final segment, so "/forms/view.ftl" becomes "view.ftl", looked up directly
	 * under the loader path; a path of only slashes splits to nothing and is returned unchanged.
	 */
	private String getTemplateName(String templateUrl) {
		String[] pathnames = StringUtils.split(templateUrl, '/');
		return pathnames.length == 0 ? templateUrl : pathnames[pathnames.length - 1];
	}
	
}
