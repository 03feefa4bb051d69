/*
 * Serves a single rule of a form, chosen by the id held in a request attribute. GET with edit=true
 * forwards to the edit URL with the rule as the source attribute. PUT with edit=true rebuilds the
 * rule from a JSON "state" parameter, puts it back at the same list position, validates it and
 * writes the result as "x=" followed by JSON. DELETE with edit=true removes the rule. Each handler
 * finds the rule with getRuleType; when no rule matches, it only logs at info level. A request
 * without edit=true raises a ServletException.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormRuleType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.rule.dsl.Action;
import com.galranex.forms.rule.dsl.When;
import com.galranex.forms.rule.type.RuleType;
import com.galranex.forms.rule.util.RuleProcessor;
import com.galranex.forms.rule.util.RuleValidator;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.ConfigurationAdapter;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleTypeResource extends Resource {

    /**
     * Only used for the info messages about rule ids that match no rule.
     */
    private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.web.RuleTypeResource");

     
    /**
     * ruleIdAttribute and formAttribute name the request attributes that hold the rule id string
     * and the Form; editUrl is the forward target for GET.
     */
    public RuleTypeResource(final String ruleIdAttribute,
                               final String formAttribute, final String editUrl) {
        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                Form form = (Form) request.getAttribute(formAttribute);
                String edit = request.getParameter("edit");
                String ruleId = (String) request.getAttribute(ruleIdAttribute);
                FormType formType = form.getType();
                // The lookup runs before the edit check; rt is null when no rule of the form type
                // has this id.
                RuleType rt = getRuleType(formType, ruleId);

                if ("true".equals(edit)) {
                    String locale = FormLocaleResolver.get(form).getLocale();
                    // The raw locale is exposed to the edit view as "locale"; here there is no
                    // fallback to "default".
                    request.setAttribute("locale", locale);
                    
                    if (rt != null) {
                        request.setAttribute(SaxonServlet.SOURCE_ATTR, rt);
                        // The no-cache header tells clients not to reuse a cached copy of the edit
                        // view.
                        response.setHeader("Cache-control", "no-cache");
                        new Redirector(editUrl).forward().handle(path, request, response);
                        // The source attribute lives only for the duration of the forward.
                        request.removeAttribute(SaxonServlet.SOURCE_ATTR);
                    } else {
                        // For an unknown id nothing is forwarded, and the handler returns without
                        // writing anything.
                        LOG.info("Could not find rule {} for form {}. Ignoring ...",
                                ruleId, formType.getId());                    
                    }
                    
                } else {
                    throw new ServletException(
                            "Internal Error: .../app/{app.id}/form/{form.id}/rule POST requires edit=true. We should not get here.");
                }
            }
        });
        
        handle("PUT", new TransactedResourceHandler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                Form form = (Form) request.getAttribute(formAttribute);
                String edit = request.getParameter("edit");
                String ruleId = (String) request.getAttribute(ruleIdAttribute);
                if ("true".equals(edit)) {
                    FormType formType = form.getType();
                    RuleType r = getRuleType(formType, ruleId);
                    // These are declared outside the try so that the same values can be echoed
                    // into the validation response.
                    String name = null;
                    String descr = null;
                    boolean codeEditMode = false;
                    if (r != null) {
                        try {
                            String stateParameter = request.getParameter("state");
                            // The state parameter must be JSON object text. Malformed text throws
                            // a JSONException, which is rethrown below as a ServletException.
                            JSONObject state = new JSONObject(stateParameter);

                            // optString returns an empty string for a missing key, so a state
                            // without "name" gives an empty name rather than null.
                            name = state.optString("name");
                            // Name and description pass through FormsUtil.makeXSSSafeHtml before
                            // they reach both the rule and the response.
                            name = FormsUtil.makeXSSSafeHtml(name);
                            descr = state.optString("description");
                            descr = FormsUtil.makeXSSSafeHtml(descr);
                            codeEditMode = state.optBoolean("codeEditMode", false);
                            // A new rule object replaces r rather than r being changed in place.
                            // It takes the old id and the old DSL, and the new name, description
                            // and rule text.
                            RuleType nr = RuleProcessor.INSTANCE.makeFormRule(
                                    name, descr, 
                                    state.optString("rule"), formType);
                            nr.setId(ruleId);
                            nr.setCodeEditMode(codeEditMode);
                            nr.setDsl(r.getDsl());
                            // Priority is only overwritten when the key is present; a non-integer
                            // value makes getInt throw a JSONException.
                            if (state.has("priority")) {
                                nr.setPriority(state.getInt("priority"));
                            }
                            // replace the rule at its original position
                            int index = formType.getRuleTypes().indexOf(r);
                            // indexOf must run before remove. For a rule at index 2 of 4, removing
                            // it and adding at 2 keeps every other rule in its place.
                            formType.getRuleTypes().remove(r);
                            formType.getRuleTypes().add(index, (FormRuleType) nr);

                            // A missing key yields an empty string, and parseBoolean returns true
                            // only for "true" in any case, so omitting "enabled" disables the
                            // rule.
                            String enabled = state.optString("enabled");
                            if(enabled!=null){
                            if (Boolean.parseBoolean(enabled)) {
                                nr.setEnabled(true);
                            } else {
                                nr.setEnabled(false);
                            }
                            }
                            r = nr; // validation needs this

                        } catch (IllegalArgumentException e) {
                            throw new ServletException(e);
                        } catch (JSONException e) {
                            throw new ServletException(e);
                        }
                    } else {
                        LOG.info("Could not find rule {} for form {}. Ignoring ...",
                                ruleId, formType.getId());                    
                        // For an unknown id the response body stays empty and no validation runs.
                        return;
                    }
                    try {
                        RuleValidator.RuleValidationResults ruleValidationResults;
                        // Validation runs on the rule text of the replacement rule, under the
                        // original id and against this form.
                        ruleValidationResults = RuleValidator.validateRule(ruleId, r.getRule(), form);
                        JSONObject x = ruleValidationResults.toJsonObject();
                        if (name != null)
                            x.put("ruleName", name);
                        if (descr != null)
                            x.put("ruleDescription", descr);

                        // The response object is the validation result plus ruleName,
                        // ruleDescription and ruleCodeEditMode.
                        x.put("ruleCodeEditMode", codeEditMode);
                        // The body is not bare JSON: it takes the form
                        // x={...,"ruleCodeEditMode":false}.
                        String json = "x=" + x.toString();        
                        // The declared charset matches the UTF-8 bytes written on the next line.
                        response.setContentType("text/json; charset=utf-8");
                        response.getOutputStream().write(json.getBytes("utf-8"));
                        return;
                    } catch (JSONException e) {
                        throw new ServletException(e);
                    }

                } else {
                    throw new ServletException(
                            "Internal Error: .../app/{app.id}/form/{form.id}/rule POST requires edit=true. We should not get here.");
                }

            }
        });
        // DELETE removes the matched rule from the form type's list and writes no response body;
        // an unknown id is only logged.
        handle("DELETE", new TransactedResourceHandler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                Form form = (Form) request.getAttribute(formAttribute);
                String edit = request.getParameter("edit");
                String ruleId = (String) request.getAttribute(ruleIdAttribute);
                if ("true".equals(edit)) {
                    FormType formType = form.getType();
                    RuleType rt = getRuleType(formType, ruleId);
                    if (rt != null) {
                        formType.getRuleTypes().remove(rt);
                    } else {
                        LOG.info("Could not find rule {} for form {}. Ignoring ...",
                                ruleId, formType.getId());                    
                    }
                } else {
                    throw new ServletException(
                            "Internal Error: .../app/{app.id}/form/{form.id}/rule POST requires edit=true. We should not get here.");
                }
            }

        });
    }
    /**
     * Scans the form type's rules in list order and returns the first one whose id equals ruleId,
     * or null when the list is empty or no id matches. ruleId must be non-null, since equals is
     * called on it.
     */
    private RuleType getRuleType(FormType formType, String ruleId) throws ServletException {
        RuleType r=null;
        for (Iterator<FormRuleType> iterator = formType.getRuleTypes().iterator(); iterator.hasNext();) {
            RuleType r1 = iterator.next();
            if(ruleId.equals(r1.getId())){
                r=r1;
                break;
            }
        }
        return r;
    }

    /*
     * include the metadata which decides functionality and labels
     */
    private void enrichActions(JSONArray actions) throws JSONException {
        for(int i=0;i<actions.length();i++){
            JSONObject action=actions.getJSONObject(i);
            
            //get additional props needed for display ( desc , labels etc)
            JSONObject functionMetadata=this.getFunctionMetadata(action.getString("fn"));
            //field name is missing and needs to be added by client
            String functionDesc="<controlname> "+ functionMetadata.getString("label");
            
            if(functionMetadata.getInt("arity")>1){
                //todo : get the localized text for argument
                
                JSONObject arg = action.getJSONArray("args").getJSONObject(1);
                
                if(arg.has("value"))
                functionDesc=functionDesc+" "+ arg.getString("value");
                else if(arg.has("field"))
                    functionDesc=functionDesc+" "+ arg.getString("field");
            }
            //TODO : definitely move msgs out of here
            action.put("fndesc", functionDesc);
                
            
        }
    }
    

    private JSONObject getFunctionMetadata(String function) throws JSONException {
        
        
        for(int i=0; i < Action.operators.length(); i++){
            JSONObject obj=(JSONObject)Action.operators.get(i);
            
            if(obj.getString("value").equals(function)){
                return obj;
            }
                
        }
        
        for(int i=0; i < When.operators.length(); i++){
            JSONObject obj=(JSONObject)When.operators.get(i);
            
            if(obj.getString("value").equals(function)){
                return obj;
            }
                
        }
        return null;
    }
    
    /*
     * If and or functions needs additional enrichments as they have more than 1 join function they wont be covered by enricActions that iterates over actions
     */
    
    private void enrichFunction(JSONObject functionObject, Form form) throws JSONException{
     
        String function = functionObject.getString("fn");
        JSONArray arguments = functionObject.getJSONArray("args");
        boolean isStep = false;
        for (int i = 0; i < arguments.length(); i++) {
            JSONObject arg = arguments.getJSONObject(i);
            if(arg.has("step")) {
                arg.put("argdesc", "Current Step");
                isStep = true;
            }
            else if (arg.has("value")) {
                if(isStep) {
                    String stepId = arg.getString("value");
                    ConfigurationAdapter ca = ConfigurationAdapter.get(form);
                    Flow flow = ca.getFlow();
                    for (Activity activity : flow.getActivities()) {
                        ActivityType activityType = activity.getType();
                        if (activity.getType().getId().equals(stepId)) {
                            arg.put("argdesc", activityType.getName());
        
                        }
                    }
                }
                else {
                    arg.put("argdesc", arg.getString("value"));
                }
            } else if (arg.has("field")) {
                arg.put("argdesc", arg.get("field"));
            }
        }
            
        if("and".equals(function) || "or".equals(function)) {
            functionObject.put("fndesc", function);
            //now sub functions..
            for(int i=0; i< arguments.length(); i++){
                //recursive
                this.enrichFunction(arguments.getJSONObject(i),form);
            }
            
        }else{
 
            //get additional props needed for display ( desc , labels etc)
            JSONObject functionMetadata=this.getFunctionMetadata(function);
            
            //TODO : get localized msg
            functionObject.put("fndesc", functionMetadata.get("label"));
        }
    }    

  
}
