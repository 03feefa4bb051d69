/*
 * Returns the style, theme, custom script and CSS URLs as one JSON object under the keys styleUrl,
 * themeUrl, customUrl and cssUrl; earlier processing stores these URLs as request attributes.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Very simple resource: returns the form style, theme, custom script and css URLs in JSON format.
 */

public class ThemeUrlResource extends Resource {
  public ThemeUrlResource() {

    this.handle("GET", new Handler() {
      public void handle(String path, HttpServletRequest request, HttpServletResponse response)
          throws IOException, ServletException {
        response.setContentType("application/json");
        JSONObject urls = new JSONObject();
        try {
          // Calling org.json's put with a null value removes the key, so an attribute that was
          // never set is left out of the output rather than written as null.
          urls.put("styleUrl", request.getAttribute("formStyleBaseUrl"));
          urls.put("themeUrl", request.getAttribute("formThemeBaseUrl"));
          urls.put("customUrl", request.getAttribute("formScriptUrl"));
          urls.put("cssUrl", request.getAttribute("css-url"));
        } catch (JSONException e) {
          throw new ServletException();
        }
        response.getWriter().write(urls.toString());
      }
    });
  }
}
