/*
 * Callback given to OpenEntityManagerTemplate.execute; doWhileOpen holds the work to run.
 */
package com.galranex.forms.core;

public interface OpenEntityManagerCallback {

	void doWhileOpen();
	
}
