/*
 * Resource subtype adding no behavior; both constructors simply delegate to Resource.
 */
package com.galranex.forms.core;

public class ResourceBean extends Resource {

	public ResourceBean() {
		super();
	}

	public ResourceBean(String method, Handler handler) {
		super(method, handler);
	}

}
