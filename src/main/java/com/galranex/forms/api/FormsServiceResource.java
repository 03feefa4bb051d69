/*
 * Serves the Atom service document: a GET sets the atomsvc content type and then includes the
 * output of the service stylesheet in the response.
 */
package com.galranex.forms.api;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FormsServiceResource extends AtomResource {
	
	public FormsServiceResource() {
		super("obvefen.Designer");
		handle("GET", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest req, HttpServletResponse resp)
				throws ServletException, IOException
			{
				// The content type is set before the include so that the included output goes out
				// as a UTF-8 Atom service document.
				resp.setContentType("application/atomsvc+xml; charset=utf-8");
				new Redirector("/WEB-INF/xsl/app/api/service.xsl").include().handle(path, req, resp);
			}			
		});
	}	
}
