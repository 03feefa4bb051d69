/*
 * Answers GET requests on a form's rule collection in three ways chosen by the action parameter.
 * "validate" returns the validation results of the form's rules as JSON. "loadCompletionData"
 * returns the form's control names with their attribute names as JSON. Any other value forwards to
 * the page at newUrl with an edit flag set.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.rule.util.RuleValidator;
import com.galranex.forms.util.FormsUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleTypesResource extends Resource {
    public RuleTypesResource(final String formAttribute,
                             final String listUrl, final String newUrl) {
        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                Form form = (Form) request.getAttribute("form");
                String action = request.getParameter("action");
                if ("validate".equals(action)) {
                    // The form's rules are validated and each result object is added to the
                    // "results" array.
                    List<RuleValidator.RuleValidationResults> results = RuleValidator
                            .validateRules(form);
                    try {
                        JSONArray jsonArr = new JSONArray();
                        for (RuleValidator.RuleValidationResults ruleValidationResults : results) {
                            jsonArr.put(ruleValidationResults.toJsonObject());
                        }
                        
                        JSONObject jObj=new JSONObject();
                        jObj.put("results",jsonArr);
                        
                        // The body is "x=" followed by the JSON text, e.g. x={"results":[...]},
                        // not bare JSON.
                        String json = "x=" + jObj.toString();        
                        response.setContentType("text/json; charset=utf-8");
                        response.getOutputStream().write(json.getBytes("utf-8"));
                    } catch (JSONException e) {
                        throw new ServletException(e);
                    }
                } else if ("loadCompletionData".equals(action)) { 
                    Map<String, Set<String>> controlsAndAttributes = RuleValidator.getControlsAndAttributes(form);
                    try {
                        JSONArray jArr = new JSONArray();
                        // Each map entry becomes one object with the control name and its
                        // attributes, e.g. a control "name" with attributes "value" and "visible"
                        // gives {"objName":"name","attributes":["value","visible"]}; the order
                        // follows the map's and sets' iteration order.
                        for (Map.Entry<String, Set<String>> mapEntry : controlsAndAttributes.entrySet()) {
                            JSONObject jObj = new JSONObject();
                            jObj.put("objName", mapEntry.getKey());
                            
                            JSONArray jAttributes = new JSONArray();
                            for (String attr : mapEntry.getValue()) {
                                jAttributes.put(attr);
                            }
                            jObj.put("attributes", jAttributes);
                            jArr.put(jObj);
                        }
                        String json = "x=" + jArr.toString();
                        response.setContentType("text/json; charset=utf-8");
                        response.getOutputStream().write(json.getBytes("utf-8"));
                    } catch (JSONException e) {
                        throw new ServletException(e);
                    }                    
                } else {
                    // Any other or missing action forwards to the page at newUrl, with the form's
                    // editing state in the "edit" attribute.
                    request.setAttribute("edit", FormsUtil.isEditing(form));
                    new Redirector(newUrl).forward().handle(path, request, response);
                }
            }
        });

    }
}
