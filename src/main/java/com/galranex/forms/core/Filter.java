/*
 * Single-successor node in the routing chain: it passes each request to the one node attached
 * after it, first adding an X-UA-Compatible header when the response lacks one. Attaching makes
 * the successor a child and gives it this filter's container. setContainer and init are forwarded
 * down the chain, so a whole chain can be wired and injected from its head.
 */
package com.galranex.forms.core;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;

public class Filter extends Baselet {
	
	private Baselet next;
	
	public Filter() {}
	
	public Filter(ResourceContainer container) {
		setContainer(container);
	}
	
	public Baselet setContainer (ResourceContainer container) {
		super.setContainer(container);
		if (next != null) {
			next.setContainer(container);
		}
		return this;
	}
	
	/**
	 * Replaces any earlier successor; the child gets the container held at this moment, and later
	 * setContainer calls reach it through the override above.
	 */
	public Filter attach(Baselet baselet) {
		this.next = baselet;
		baselet.setParent(this);
		baselet.setContainer(this.getContainer());
		return this;
	}
	
	/**
	 * Inserts a fresh Mapper as the successor, replacing any earlier one, and starts a pattern on
	 * it.
	 */
	public Configurator.Patternlet pattern (String pattern) {
		Mapper configurableResourceBase = new Mapper();
		attach (configurableResourceBase);
		return configurableResourceBase.pattern(pattern);
	}
	
	protected void init (AutowiredAnnotationBeanPostProcessor beanPostProcessor) {
		super.init(beanPostProcessor);
		if (next != null) {
			next.init(beanPostProcessor);
		}
	}
	
	protected void handle(String path, HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException {
		if (!response.containsHeader("X-UA-Compatible"))
			response.setHeader("X-UA-Compatible", "IE=edge");
		if (next != null) {
			next.handle(path, request, response);
		}
	}

}
