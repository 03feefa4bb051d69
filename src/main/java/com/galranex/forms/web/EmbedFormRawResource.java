/*
 * Serves a JavaScript snippet that, when run in a host page, writes script tags loading the forms
 * client libraries. The GET handler sets a text/javascript content type and writes the output of
 * generateEmbed. generateEmbed builds an ordered list of script URLs under the request's base URL
 * and JS folder, and may add Google Maps and chart libraries. It then wraps one document.write
 * call per URL in an immediately invoked function.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * EmbedFormRawResource
 */
public class EmbedFormRawResource extends Resource {

	/** default constructor */
    public EmbedFormRawResource() {
        // The handler ignores the path argument; all output depends on request attributes and
        // parameters read in generateEmbed.
        handle("GET", new Handler() {
            public void handle(String p, HttpServletRequest rq, HttpServletResponse rs) throws ServletException, IOException {
				rs.setContentType("text/javascript");
                String embed = generateEmbed(rq, rs);
                rs.getWriter().write(embed);
            }
        });
	}


	/**
	 * generateEmbed
	 * @param rq
	 * @param rs
	 * @return
	 */
	protected String generateEmbed(HttpServletRequest rq, HttpServletResponse rs) {
		String baseUrl = ApplicationContainer.getBaseUrl(rq);
		StringBuilder sb = new StringBuilder();
		 
		appendln(sb, "(function(){");

		// add references to javascript libraries
		String jsFolder = (String) rq.getAttribute("js-url");
		String chartSupport = rq.getParameter("chartSupport");

		// Scripts are written in list order, so each add's position is that library's load order
		// in the host page; a new library must come after anything it depends on.
		List<String> jss = new ArrayList<String>();
		
		jss.add(baseUrl + jsFolder + "/libs/d3/c3prototypefix.js");
	
		jss.add(baseUrl + jsFolder + "/libs/prototype.js");
		jss.add(baseUrl + jsFolder + "/obvefen.js");
		jss.add(baseUrl + jsFolder + "/mobile/mutil.js");
    	jss.add(baseUrl + jsFolder + "/utilities.js");
    	jss.add(baseUrl + jsFolder + "/constants.js");
		jss.add(baseUrl + jsFolder + "/errors.js");
		jss.add(baseUrl + jsFolder + "/libs/scriptaculous/effects.js");
		jss.add(baseUrl + jsFolder + "/libs/behaviour.js");
		jss.add(baseUrl + jsFolder + "/libs/json.js");
		jss.add(baseUrl + jsFolder + "/libs/lightbox.js");
		jss.add(baseUrl + jsFolder + "/libs/jstz.min.js");
		jss.add(baseUrl + jsFolder + "/datepicker.js");
		jss.add(baseUrl + jsFolder + "/commonViews.js");
		jss.add(baseUrl + jsFolder + "/views.js");
		jss.add(baseUrl + jsFolder + "/commonControllers.js");
		jss.add(baseUrl + jsFolder + "/controllers.js");
		jss.add(baseUrl + jsFolder + "/libs/jquery/jquery.js");
		jss.add(baseUrl + jsFolder + "/jquery-noconflict.js");
		jss.add(baseUrl + jsFolder + "/phoneControllers.js");
		jss.add(baseUrl + jsFolder + "/fevents.js");
		jss.add(baseUrl + jsFolder + "/acl.js");
		jss.add(baseUrl + jsFolder + "/forms.js");
		jss.add(baseUrl + jsFolder + "/model.js");
		jss.add(baseUrl + jsFolder + "/jsonProcessor.js");
		jss.add(baseUrl + jsFolder + "/flows/flows.js");
		jss.add(baseUrl + jsFolder + "/flows/model.js");
		jss.add(baseUrl + jsFolder + "/behaviours.js");
		
	    // Maps are loaded unless _includeGoogleMaps is exactly "false", so an absent value or
	    // "FALSE" still loads them. A non-empty key selects the keyed maps.googleapis.com URL,
	    // otherwise the keyless maps.google.com URL is used, both with the request's protocol.
	    if (!"false".equals(rq.getParameter("_includeGoogleMaps"))) {
	      if (ApplicationContainer.GOOGLE_MAPS_API_KEY !=null && ApplicationContainer.GOOGLE_MAPS_API_KEY.length() >0) {
	         jss.add(ApplicationContainer.getProtocol(rq) + "://maps.googleapis.com/maps/api/js?key=" +ApplicationContainer.GOOGLE_MAPS_API_KEY);
	      } else {
	         jss.add(ApplicationContainer.getProtocol(rq) + "://maps.google.com/maps/api/js?sensor=false");
	      }
	    }

                // chart libraries are only loaded on request
                if (chartSupport != null && "true".equalsIgnoreCase(chartSupport)) {
                    // These are enabled by chartSupport=true in any letter case, such as TRUE, and
                    // they follow Maps at the end of the list.
                    jss.add(baseUrl + jsFolder + "/libs/d3/d3.js");
                    jss.add(baseUrl + jsFolder + "/libs/d3/c3.js");
                    jss.add(baseUrl + jsFolder + "/libs/jquery/jquery.dataTables.js");
                    jss.add(baseUrl + jsFolder + "/libs/jquery/dataTables.responsive.js");
                    jss.add(baseUrl + jsFolder + "/libs/jquery/dataTables.select.js");
                    jss.add(baseUrl + jsFolder + "/libs/jquery/dataTables.buttons.js");
                    jss.add(baseUrl + jsFolder + "/libs/jquery/buttons.colVis.js");
                }

		addJSLibs(sb, jss);
		appendln(sb, "})();");
		return sb.toString();
	}
	
	/**
	 * Each URL goes into a single-quoted src attribute inside a double-quoted JavaScript string,
	 * so for x.js the emitted line is document.write("<script type='text/javascript'
	 * src='x.js'></script>");
	 */
	private void addJSLibs(StringBuilder sb, List<String>jss) {
	    for (String js : jss) {
	        appendln(sb, "document.write(\"<script type='text/javascript' src='" + js + "'></script>\");");
	    }
	}

	// Appends the string followed by a newline
	private StringBuilder appendln(StringBuilder sb, String s) {
            // The newline puts each document.write statement on its own line of the output.
            return sb.append(s).append("\n");
	}


}
