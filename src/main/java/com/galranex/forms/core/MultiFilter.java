/*
 * Abstract node with several successors: attach makes each given node a child sharing this node's
 * container, and setContainer and init are passed on to all of them. Subclasses decide in handle
 * which successors run, invoking them through call, which skips null entries.
 */
package com.galranex.forms.core;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;

public abstract class MultiFilter extends Baselet {
	
	protected Baselet [] next;
	
	public Baselet setContainer(ResourceContainer container) {
		super.setContainer(container);
		for (Baselet b : next)
			b.setContainer(container);
		return this;
	}
	
	/**
	 * Replaces the whole successor array with the one given, dropping any earlier successors.
	 */
	public MultiFilter attach(Baselet ... baselet) {
		this.next = baselet;
		for (Baselet b : baselet) {
			b.setParent(this);
			b.setContainer(this.getContainer());
		}
		return this;
	}
	
	/**
	 * Because attach replaces the array, this leaves a single new Mapper as the only successor.
	 */
	public Configurator.Patternlet pattern (String pattern) {
		Mapper configurableResourceBase = new Mapper();
		attach (configurableResourceBase);
		return configurableResourceBase.pattern(pattern);
	}
	
	protected void call (Baselet b, String path, HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException {
		if (b != null) {
			b.handle(path, request, response);
		}
	}
	
	protected void init (AutowiredAnnotationBeanPostProcessor beanPostProcessor) {
		super.init(beanPostProcessor);
		for (Baselet n : next)
			n.init(beanPostProcessor);
	}

}
