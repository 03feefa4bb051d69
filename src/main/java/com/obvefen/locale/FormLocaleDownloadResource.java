/*
 * Serves, on GET, the UI strings for the locale of the form in the request as a script-style
 * assignment. The locale falls back to "default" when the form has none or no bundle exists for
 * it. Each bundle entry is copied into a JSON object under "strings", and the body is "x="
 * followed by that object. A JSONException produces the same shape with an "error" entry instead.
 */
package com.obvefen.locale;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.locale.FormLocaleResolver;

import java.io.IOException;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormLocaleDownloadResource extends Resource {

    private static final Logger LOG =
        LoggerFactory.getLogger("com.obvefen.locale.FormLocaleDownloadResource");

    public FormLocaleDownloadResource() {

        handle("GET", new Handler() {

            public void handle(String resource, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

                JSONObject jObj = new JSONObject();
                try {
                    Form form = (Form) request.getAttribute("form");
                    String locale = FormLocaleResolver.get(form).getLocale();
                    // Null and empty locales are treated alike.
                    if (locale == null || locale.length() == 0) {

                        locale = "default";
                    }

                    ResourceBundle strings = ObvefenLocaleResolver.getResourceBundle(locale);
                    // A null bundle means the locale is unknown, so a warning is logged and the
                    // default bundle is loaded in its place.
                    if (strings == null) {
                        LOG.warn("Usage of an unknown or unsupported locale/language [" + locale + "] - using default instead.");
                        locale = "default";
                        strings = ObvefenLocaleResolver.getResourceBundle(locale);
                    }
                    // keySet includes keys from parent bundles, so inherited entries are copied
                    // too.
                    Iterator<String> keyIter = strings.keySet().iterator();
                    while (keyIter.hasNext()) {
                        String key = keyIter.next();
                        jObj.put(key, strings.getString(key));
                    }

                    //its actually just an JS object not a json obj but needs to be in x= format for client js
                    JSONObject state = new JSONObject();
                    state.putOpt("strings", jObj);
                    // A bundle with one key "Next" mapped to "Next" gives the body
                    // x={"strings":{"Next":"Next"}}.
                    String json = "x=" + state.toString();

                    response.setContentType("text/json; charset=utf-8");
                    response.getOutputStream().write(json.getBytes("utf-8"));
                } catch (JSONException ex) {
                    try {
                        JSONObject state = new JSONObject();
                        // for debugging. If this doesnt work make a default properties file from some config val.
                        state.putOpt("error", ex.getLocalizedMessage());
                        String json = "x=" + state.toString();

                        response.setContentType("text/json; charset=utf-8");
                        response.getOutputStream().write(json.getBytes("utf-8"));
                    } catch (JSONException ex2) {
                        // A failure while reporting the error is rethrown as a ServletException
                        // for the container to handle.
                        throw new ServletException(ex2);
                    }
                }

            }
        });

    }

}
