/*
 * Factory helpers for building a routing tree. They create Resource nodes bound to verbs and
 * Handlers, Redirector nodes preset to forward, include or redirect, and empty Mapper nodes. The
 * nested Patternlet pairs a regex pattern with the Mapper that created it, so a handler or child
 * node given to it is registered in that Mapper under the pattern, with optional attribute names
 * for the pattern's capture groups.
 */
package com.galranex.forms.core;

import java.text.MessageFormat;

public class Configurator {

	public Baselet build() {
		return null;
	}
	
	protected Resource resource() {
		return new Resource();
	}
	
	/**
	 * Registers the same worker for each verb in array order; a null array yields a Resource with
	 * no verbs.
	 */
	protected Resource resource (String[] verbs, Handler worker) {
		Resource resourceDef = new Resource();
		if (verbs != null) {
			for (int i = 0; i < verbs.length; ++i) {
				resourceDef.handle(verbs[i], worker);
			}
		}
		return resourceDef;
	}
	
	protected Resource resource (String method, Handler worker) {
		return new Resource().handle(method, worker);
	}
	
	protected Redirector forward(String forwardUrl) {
		return new Redirector(forwardUrl).forward();
	}
	
	protected Redirector include(String includeUrl) {
		return new Redirector(includeUrl).include();
	}
	
	protected Redirector redirect(String redirectUrl) {
		return new Redirector(redirectUrl).redirect();
	}
	
	/**
	 * The URL is a MessageFormat pattern, so "/form/{0}" with "abc" becomes "/form/abc" before the
	 * redirect is set up.
	 */
	protected Redirector redirect(String redirectUrl, Object ... params) {
		return new Redirector(MessageFormat.format(redirectUrl, params)).redirect();
	}
	
	protected Mapper map() {
		return new Mapper();
	}
	
	public static class Patternlet {
		
		private String pattern;
		
		private Mapper mapper;
		
		/**
		 * Request attribute names for the pattern's capture groups, by position; null means Mapper
		 * copies no groups.
		 */
		private String[] extractions;
		
		Patternlet(String pattern, Mapper mapper) {
				this(pattern, mapper, (String[])null);
		}
		
		Patternlet(String pattern, Mapper mapper, String ... extractions) {
			this.pattern = pattern;
			this.mapper = mapper;
			this.extractions = extractions;
		}
		
		Patternlet parameter(String name, boolean optional, String pattern) {
			return this;
		}

		/**
		 * Builds a Resource from the verb and handler and registers it under this pattern,
		 * returning the Resource rather than the mapper.
		 */
		public Resource handle(String verb, Handler handler) {
			Resource resource = new Resource(verb, handler);
			mapper.attach(pattern, resource);
			return resource;
		}
		
		public Mapper attach(Baselet baselet) {
			mapper.attach(pattern, baselet, extractions);
			return mapper;
		}
		
	}
	
}
