/*
 * Runs the rest of the filter chain inside a callback passed to OpenEntityManagerTemplate.execute,
 * so downstream handling happens within whatever scope that template provides.
 */
package com.galranex.forms.core;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OpenEntityManagerFilter extends Filter {
	
	protected void handle(final String path, final HttpServletRequest request, final HttpServletResponse response) 
	throws ServletException, IOException {
		OpenEntityManagerTemplate.execute(new OpenEntityManagerCallback() {
			public void doWhileOpen() {
				try {
					OpenEntityManagerFilter.super.handle(path, request, response);
				} catch (RuntimeException runtimeException) {
					throw runtimeException;
				} catch (Exception exception) {
					throw new RuntimeException(exception);
				}
			}
		});
	}

}
