/*
 * Redirects image requests to the same relative path under the images location of the CSS URL that
 * ApplicationContainer supplies.
 */
package com.galranex.forms.core;

import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImagesServlet extends HttpServlet {

	protected void service(HttpServletRequest request, HttpServletResponse response) 
	throws IOException {
		String cssUrl = ApplicationContainer.getCssUrl(request);
		String mainPrefix = "/images";
		StringBuffer originalRequestUrl = request.getRequestURL();
		String beginning = request.getContextPath()+mainPrefix;
		int indexOf = originalRequestUrl.indexOf(beginning);
		String imagesChildPath = originalRequestUrl.substring(indexOf + beginning.length());
		response.sendRedirect(cssUrl + mainPrefix + imagesChildPath);
	}
	
}
