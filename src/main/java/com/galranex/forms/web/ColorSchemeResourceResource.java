/*
 * Serves a color scheme as a CSS stylesheet. The scheme's JSON properties are copied into request
 * attributes, and on a cache miss the XSL template is evaluated into a file found through
 * CacheUtil.getTempFile. That file is streamed to the client on every request until it is removed,
 * which ColorSchemeResource triggers through CacheUtil.clearStyleCache. A missing scheme yields
 * 404, and a failure while building or sending yields 500 if the response is still uncommitted.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.util.CacheUtil;
import com.galranex.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColorSchemeResourceResource extends Resource {
    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.ColorSchemeResourceResource");

	public ColorSchemeResourceResource(final String resourceId) {
		handle("GET", new Handler() {
			public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
				ColorScheme colorScheme = (ColorScheme) Utilities.getRequestAttribute(request, ColorScheme.class.getName());
				// The CSS content type is set first, so it also applies to the 404 and 500
				// answers.
				response.setContentType("text/css; charset=utf-8");

				if (colorScheme != null) {
					try {
						request.setAttribute("color-scheme-name", colorScheme.getName());
						JSONObject props;
						props = new JSONObject(colorScheme.getPropsJSON());
						for(Iterator iter = props.keys(); iter.hasNext();) {
							String key = (String)iter.next();
							if (key != null && key.length() > 0) {
								String value = props.getString(key);
								if (value != null && value.length() > 0) {
									// A leading single quote and the last character are removed,
									// e.g. "'Arial'" becomes "Arial".
									request.setAttribute(key, stripQuotes(value));
								}
							}
						}

						String cf = CacheUtil.makeCachedStylePath(colorScheme);
						File cachedFile = CacheUtil.getTempFile(cf);
	                    // The existence check is repeated inside a lock on the class, so
	                    // concurrent requests for an uncached scheme generate the file only once,
	                    // while cache hits never take the lock.
	                    if(!cachedFile.exists()) {  
	                        //Check again in the lock block
	                        synchronized(ColorSchemeResourceResource.class) {
	                            if(!cachedFile.exists()) {
		                            if(cachedFile.getParentFile() != null)
		                            	cachedFile.getParentFile().mkdirs();
		                            // The stylesheet is written to a ".tmp" sibling and then
		                            // renamed, so readers never see a half-written cached file.
		                            File tmpFile = new File(cachedFile.getPath() + ".tmp");
		                            FileWriter fw = new FileWriter(tmpFile);
		                            try {
			                            BufferedWriter bw = new BufferedWriter(fw);
			                            try {
											// The attributes set above travel to the template on
											// this request; they matter only on a cache miss.
											String resource = ((ApplicationContainer) getContainer()).
												evaluateTemplate(request, response, "/WEB-INF/xsl/app/colorscheme/genColorScheme.xsl");
											bw.write(resource);
			                            } finally {
			                            	bw.close();
			                            }
		                            } finally {
		                            	fw.close();
		                            }
		                            // If the rename fails, the temporary file is deleted and the
		                            // IOException reaches the catch below.
		                            if (!tmpFile.renameTo(cachedFile)) {
		                            	tmpFile.delete();
		                            	throw new IOException("Could not write " + cachedFile);
		                            }
	                            }
	                        }
	                    }
	                    FileInputStream fis = new FileInputStream(cachedFile);
	                    BufferedInputStream bis = new BufferedInputStream (fis);
	                    try {
		                    FileUtil.copy(bis, response.getOutputStream());
	                    } finally {
	                    	bis.close();
	                    }
					} catch (Exception e) {
						LOGGER.warn("Could not process style: " + colorScheme.getName(), e);
						// Once the copy has started, the response may already be committed; in
						// that case the failure is only logged.
						if (!response.isCommitted()) {
							response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						}
					} 
				} else {
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                }
			}
		});
	}
	/**
	 * When the value starts with a single quote, the first and last characters are removed,
	 * whether or not the last one is a quote; other values are returned unchanged.
	 */
	private String stripQuotes(String s) {
		if (s.startsWith("'")) {
			return s.substring(1, s.length()-1);
		} else {
			return s;
		}
	}
}
