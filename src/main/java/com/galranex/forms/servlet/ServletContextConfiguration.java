/*
 * Wraps a servlet context so that configuration lookups see Spring environment properties as well
 * as context parameters, and passes every other ServletContext call straight to the wrapped
 * context. The constructor stores this object as a context attribute keyed by the Configuration
 * interface's class name, so any code reading that attribute gets this wrapper. The two lookups
 * search in opposite orders: getValue tries the environment first, getInitParameter tries the
 * context first, so they return different results only when a name is set in both places. A null
 * environment is allowed, and both lookups then read only the context.
 */
package com.galranex.forms.servlet;

import com.obvefen.config.Configuration;

import javax.servlet.ServletContext;

import org.springframework.core.env.Environment;

/**
 * The servlet context of the application seen through the Spring environment: getValue (and
 * getInitParameter) give a property of the environment, or else a context parameter. Made, it
 * installs itself as the context's Configuration attribute, which the heartbeat and Saxon servlets
 * read. Everything else goes to the wrapped context.
 */
public class ServletContextConfiguration implements ServletContext, Configuration {

	/**
	 * Target of every delegated call, source of the context parameters, and the attribute store
	 * this object registers itself in.
	 */
	private final ServletContext context;
	/**
	 * May be null; getValue and getInitParameter both check for that before calling getProperty.
	 */
	private final Environment environment;

	public ServletContextConfiguration(ServletContext context, Environment environment) {
		this.context = context;
		this.environment = environment;
		// The fields are assigned first because setAttribute may notify context attribute
		// listeners, which could call back into this object before the constructor returns.
		context.setAttribute(Configuration.class.getName(), this);
	}

	/**
	 * Gives callers the raw context, whose getInitParameter has no environment fallback.
	 */
	public ServletContext getWrappedContext() {
		return context;
	}

	public Environment getEnvironment() {
		return environment;
	}

	/**
	 * The environment property, or else the context parameter; null when neither is set.
	 */
	public String getValue(String name) {
		// Example: if the environment has x=a and the context parameter is x=b, getValue("x")
		// returns "a" while getInitParameter("x") returns "b".
		String value = environment != null ? environment.getProperty(name) : null;
		// Only null counts as unset, so an empty-string property still beats the context
		// parameter.
		return value != null ? value : context.getInitParameter(name);
	}

	/**
	 * The context parameter, or else the environment property.
	 */
	public String getInitParameter(String name) {
		String value = context.getInitParameter(name);
		// The environment is read only when the context has no such parameter and an environment
		// was given; the result is null when neither holds the name.
		return value != null || environment == null ? value : environment.getProperty(name);
	}

	public String getContextPath() {
		return context.getContextPath();
	}

	public javax.servlet.ServletContext getContext(String p0) {
		return context.getContext(p0);
	}

	public int getMajorVersion() {
		return context.getMajorVersion();
	}

	public int getMinorVersion() {
		return context.getMinorVersion();
	}

	public int getEffectiveMajorVersion() {
		return context.getEffectiveMajorVersion();
	}

	public int getEffectiveMinorVersion() {
		return context.getEffectiveMinorVersion();
	}

	public String getMimeType(String p0) {
		return context.getMimeType(p0);
	}

	public java.util.Set<String> getResourcePaths(String p0) {
		return context.getResourcePaths(p0);
	}

	public java.net.URL getResource(String p0) throws java.net.MalformedURLException {
		return context.getResource(p0);
	}

	public java.io.InputStream getResourceAsStream(String p0) {
		return context.getResourceAsStream(p0);
	}

	public javax.servlet.RequestDispatcher getRequestDispatcher(String p0) {
		return context.getRequestDispatcher(p0);
	}

	public javax.servlet.RequestDispatcher getNamedDispatcher(String p0) {
		return context.getNamedDispatcher(p0);
	}

	public javax.servlet.Servlet getServlet(String p0) throws javax.servlet.ServletException {
		return context.getServlet(p0);
	}

	public java.util.Enumeration<javax.servlet.Servlet> getServlets() {
		return context.getServlets();
	}

	public java.util.Enumeration<String> getServletNames() {
		return context.getServletNames();
	}

	public void log(String p0) {
		context.log(p0);
	}

	public void log(Exception p0, String p1) {
		context.log(p0, p1);
	}

	public void log(String p0, Throwable p1) {
		context.log(p0, p1);
	}

	public String getRealPath(String p0) {
		return context.getRealPath(p0);
	}

	public String getServerInfo() {
		return context.getServerInfo();
	}

	/**
	 * Lists context parameter names only, so a name that getInitParameter finds only in the
	 * environment does not appear here.
	 */
	public java.util.Enumeration<String> getInitParameterNames() {
		return context.getInitParameterNames();
	}

	/**
	 * Goes to the wrapped context; getInitParameter sees the new value, but getValue still returns
	 * an environment property of the same name if there is one.
	 */
	public boolean setInitParameter(String p0, String p1) {
		return context.setInitParameter(p0, p1);
	}

	public Object getAttribute(String p0) {
		return context.getAttribute(p0);
	}

	public java.util.Enumeration<String> getAttributeNames() {
		return context.getAttributeNames();
	}

	/**
	 * Writes to the same store the constructor registered into, so setting the Configuration
	 * class-name key here replaces this wrapper for anyone reading it.
	 */
	public void setAttribute(String p0, Object p1) {
		context.setAttribute(p0, p1);
	}

	public void removeAttribute(String p0) {
		context.removeAttribute(p0);
	}

	public String getServletContextName() {
		return context.getServletContextName();
	}

	public javax.servlet.ServletRegistration.Dynamic addServlet(String p0, String p1) {
		return context.addServlet(p0, p1);
	}

	public javax.servlet.ServletRegistration.Dynamic addServlet(String p0, javax.servlet.Servlet p1) {
		return context.addServlet(p0, p1);
	}

	public javax.servlet.ServletRegistration.Dynamic addServlet(String p0, Class<? extends javax.servlet.Servlet> p1) {
		return context.addServlet(p0, p1);
	}

	public <T extends javax.servlet.Servlet> T createServlet(Class<T> p0) throws javax.servlet.ServletException {
		return context.createServlet(p0);
	}

	public javax.servlet.ServletRegistration getServletRegistration(String p0) {
		return context.getServletRegistration(p0);
	}

	public java.util.Map<String, ? extends javax.servlet.ServletRegistration> getServletRegistrations() {
		return context.getServletRegistrations();
	}

	public javax.servlet.FilterRegistration.Dynamic addFilter(String p0, String p1) {
		return context.addFilter(p0, p1);
	}

	public javax.servlet.FilterRegistration.Dynamic addFilter(String p0, javax.servlet.Filter p1) {
		return context.addFilter(p0, p1);
	}

	public javax.servlet.FilterRegistration.Dynamic addFilter(String p0, Class<? extends javax.servlet.Filter> p1) {
		return context.addFilter(p0, p1);
	}

	public <T extends javax.servlet.Filter> T createFilter(Class<T> p0) throws javax.servlet.ServletException {
		return context.createFilter(p0);
	}

	public javax.servlet.FilterRegistration getFilterRegistration(String p0) {
		return context.getFilterRegistration(p0);
	}

	public java.util.Map<String, ? extends javax.servlet.FilterRegistration> getFilterRegistrations() {
		return context.getFilterRegistrations();
	}

	public javax.servlet.SessionCookieConfig getSessionCookieConfig() {
		return context.getSessionCookieConfig();
	}

	public void setSessionTrackingModes(java.util.Set<javax.servlet.SessionTrackingMode> p0) {
		context.setSessionTrackingModes(p0);
	}

	public java.util.Set<javax.servlet.SessionTrackingMode> getDefaultSessionTrackingModes() {
		return context.getDefaultSessionTrackingModes();
	}

	public java.util.Set<javax.servlet.SessionTrackingMode> getEffectiveSessionTrackingModes() {
		return context.getEffectiveSessionTrackingModes();
	}

	public void addListener(String p0) {
		context.addListener(p0);
	}

	public <T extends java.util.EventListener> void addListener(T p0) {
		context.addListener(p0);
	}

	public void addListener(Class<? extends java.util.EventListener> p0) {
		context.addListener(p0);
	}

	public <T extends java.util.EventListener> T createListener(Class<T> p0) throws javax.servlet.ServletException {
		return context.createListener(p0);
	}

	public javax.servlet.descriptor.JspConfigDescriptor getJspConfigDescriptor() {
		return context.getJspConfigDescriptor();
	}

	public ClassLoader getClassLoader() {
		return context.getClassLoader();
	}

	public void declareRoles(String... p0) {
		context.declareRoles(p0);
	}

	public String getVirtualServerName() {
		return context.getVirtualServerName();
	}
}
