/*
 * Abstract node of a request-routing tree: each node holds the shared ResourceContainer and a link
 * to its parent, and subclasses implement handle to process the remaining path of a request.
 * Containers are handed down when nodes are attached. init passes each node to a Spring
 * AutowiredAnnotationBeanPostProcessor so its annotated fields are injected before requests
 * arrive.
 */
package com.galranex.forms.core;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;

public abstract class Baselet {

	private ResourceContainer container;
	
	private Baselet parent;
	
	public Baselet() {}
	
	public ResourceContainer getContainer() {
		return container;
	}

	/**
	 * Goes through getContainer, so a container must have been assigned before this is called.
	 */
	public ServletContext getServletContext() {
		return getContainer().getServletContext();
	}
	
	public Baselet setContainer(ResourceContainer container) {
		this.container = container;
		return this;
	}
	
	public Baselet setParent(Baselet resourceBase) {
		this.parent = resourceBase;
		return this;
	}
	
	public Baselet getParent() {
		return this.parent;
	}
	
	/**
	 * Delegates upward, passing itself as the child; a node without a parent yields an empty path.
	 */
	public String getPatternPath(Baselet baselet) {
		if (getParent() != null)
			return getParent().getPatternPath(this) + "";
		return "";
	}
	
	protected void init (AutowiredAnnotationBeanPostProcessor beanPostProcessorParam) {
		beanPostProcessorParam.processInjection(this);
	}
	
	abstract protected void handle(String path, HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException;
}
