/*
 * Serves a rule's DSL to the rule editor and stores edited rules back into the form or flow model.
 * The constructor registers a GET and a PUT handler. Both read the form, flow, activity and
 * generation mapping from request attributes whose names are given at construction, and both pick
 * the rule kind with determineRuleCategory. GET returns either the raw DSL with option lists for
 * the UI, or an enriched copy whose functions and arguments carry display text from
 * enrichFunction, enrichActions and getFunctionMetadata. PUT rebuilds the rule through
 * RuleService, carries state over with initRuleType, swaps the rule into the model and returns its
 * validation results.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.document.mapping.FormGenerationMapping;
import com.galranex.forms.flow.FlowServiceUtil;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityRuleType;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormRuleType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.rule.dsl.Action;
import com.galranex.forms.rule.dsl.Field;
import com.galranex.forms.rule.dsl.RuleService;
import com.galranex.forms.rule.dsl.When;
import com.galranex.forms.rule.type.RuleType;
import com.galranex.forms.rule.util.RuleValidator;
import com.galranex.forms.rule.util.RulesUtilHelper;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.util.ConfigurationAdapter;

import java.io.IOException;
import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RuleDslResource extends ResourceBean {
	private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.web.RuleDslResource");

	@Autowired
	private RuleService ruleService;
	
	/**
	 * The kind of rule being edited decides where the existing rule is read from, which fields are
	 * offered, and how PUT rebuilds and stores the rule.
	 */
	private static enum RuleCategory { FORM_RULE, ACTIVITY_PRECONDITION, FORM_PDF_GEN_PRECONDITION, FLOW_PDF_GEN_PRECONDITION };
	/**
	 * The category comes only from which attribute names were configured, not from request
	 * contents, and activityAttribute is never consulted. A form attribute takes precedence over a
	 * flow attribute, and a generated-form attribute turns either into a PDF generation
	 * precondition. For example, form=null, flow="flow", generated=null gives
	 * ACTIVITY_PRECONDITION. With neither a form nor a flow attribute the result is null.
	 */
	private static RuleCategory determineRuleCategory(String formAttribute, String flowAttribute, 
			String activityAttribute, String generatedFormAttribute) {
		if (formAttribute != null) {
			if (generatedFormAttribute != null) {
				return RuleCategory.FORM_PDF_GEN_PRECONDITION;
			}
			return RuleCategory.FORM_RULE;
		}
		else if (flowAttribute != null) {
			if (generatedFormAttribute != null) {
				return RuleCategory.FLOW_PDF_GEN_PRECONDITION;
			}
			return RuleCategory.ACTIVITY_PRECONDITION;
		}
		return null;
	}
	
	/**
	 * Each argument is the name of a request attribute, or null when that object does not take
	 * part in this route.
	 */
	public RuleDslResource(final String ruleIdAttribute, 
						   final String formAttribute, 
						   final String flowAttribute, 
						   final String activityAttribute,
						   final String generatedFormAttribute) {
		handle("GET", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				Form form 		= formAttribute==null?null:(Form) request.getAttribute(formAttribute);
				Flow flow 		= flowAttribute==null?null:(Flow) request.getAttribute(flowAttribute);
				Activity activity 		= activityAttribute==null?null:(Activity) request.getAttribute(activityAttribute);
				FormGenerationMapping  fgm 	= generatedFormAttribute==null?null:(FormGenerationMapping) request.getAttribute(generatedFormAttribute);
				// locale is used only by enriched mode. mode is "raw" (also the default when
				// absent) or "enriched". metaData controls whether raw mode adds option lists,
				// which it does by default.
				String locale 	= request.getParameter("locale");
				String mode 	= request.getParameter("mode");
				String metaData = request.getParameter("metaData");
				FormType formType = null;
				FlowType flowType = null;
				RuleType rt = null;				
				RuleCategory ruleCategory = determineRuleCategory(formAttribute, flowAttribute, activityAttribute, generatedFormAttribute) ;
				// Resolves rt, the existing rule, and the formType or flowType that scopes the
				// field lists. PDF preconditions come from the generation mapping, and activity
				// preconditions come from the activity's type.
				switch (ruleCategory) {
					case FORM_RULE : {
						formType = form.getType();
						String ruleId = (String) request.getAttribute(ruleIdAttribute);
						rt = Utilities.findFormRuleType(formType, ruleId);
						// An unknown rule id is logged and answered with a ServletException rather
						// than with an empty DSL.
						if (rt == null) {
							LOG.info("Could not find rule {} for form {}. Ignoring ...", ruleId, formType.getId());
							throw new ServletException("Internal Error: .../app/{app.id}/form/{form.id}/rule/rule.id/dsl GET requires edit=true. We should not get here.");
						}
						break;
					}
					case FORM_PDF_GEN_PRECONDITION :
						formType = form.getType();
						assert fgm != null;
						rt = fgm.getPrecondition();
						break;
					case FLOW_PDF_GEN_PRECONDITION :
						flowType = flow.getType();
						assert fgm != null;
						rt = fgm.getPrecondition();
						break;
					case ACTIVITY_PRECONDITION : {
						flowType = flow.getType();
						ActivityType at = activity.getType();
						assert at != null;
						rt = at.getPrecondition();
						break;
					}
					default:
						break;
				}
				if ("raw".equals(mode) || mode == null) {
					JSONObject data = new JSONObject();
					try {
						// The stored DSL string is parsed into an object. org.json drops a key put
						// with a null value, so a missing rule or DSL yields no "dsl" entry.
						data.put("dsl", rt != null && rt.getDsl() != null ? new JSONObject(rt.getDsl()) : null);
						if ("true".equals(metaData) || metaData == null) {
							JSONObject metaDataObject = new JSONObject();
							data.put("metaData", metaDataObject);
							boolean formInFlow = false;
							// Step options are built only when a form is present. "steps" is still
							// emitted, empty, when the form has no parent flow.
							if (form != null) {
								// if the form belongs to a flow, list the flow steps that use this form
								ConfigurationAdapter fc = ConfigurationAdapter.get(form);
								Flow parentFlow = fc.getFlow();
								formInFlow = (parentFlow != null);
								JSONArray steps = new JSONArray();
								metaDataObject.put("steps", steps);
								if (formInFlow) {
									final FormType ft = formType;
									FlowType parentFlowType = parentFlow.getType();
									// Activities are matched by form type id: every
									// FormActivityType in the parent flow whose form type id
									// equals this form's type id becomes a {label, value} option.
									// formType is copied into a final local because the lambda
									// needs an effectively final capture.
									parentFlowType.getActivityTypes()
											.stream()
											.filter(at -> at instanceof FormActivityType &&
												FlowServiceUtil.getFormTypeForActivityType((FormActivityType) at).getId().equals(ft.getId()))
											.forEach(at -> {
												try {
													steps.put(new JSONObject().put("label", at.getName()).put("value", at.getId()));
												} catch (JSONException e) {
													// JSONException is checked, so it is wrapped to
													// escape the lambda.
													throw new IllegalArgumentException(e);
												}
											});
								}
							}
							// rules and conditions are both order by name for the UI
		    				TreeSet<Field> orderedFields = new TreeSet<Field>(Comparator.comparing(Field::name));
		    				// add the when clause fields
							if (ruleCategory == RuleCategory.FORM_RULE) {
								orderedFields.addAll(When.fields(formType));
							}
							else {
			    				// preconditions use the form's precondition fields, or the flow's fields
								orderedFields.addAll(formType!=null ? When.preConditionFields(formType) : When.fields(flowType));
							}
		    				JSONArray fields = new JSONArray();
		    				metaDataObject.put("fields", fields);
		    		    	// Orders entries by name ignoring case, whereas the TreeSet ordering
		    		    	// is case-sensitive. For example, "Total", "age", "amount" come out as
		    		    	// "age", "amount", "Total". Names differing only in case collapse into
		    		    	// one entry, and the later one wins.
		    		    	SortedMap<String, JSONObject> sortingMap = new TreeMap< String, JSONObject>((s1, s2) -> s1.toLowerCase().compareTo(s2.toLowerCase()));
		    		    	for (Field f : orderedFields) {
		    		    		// Field options carry isField and a generic dataType derived from
		    		    		// the display type; the condition and action options below omit
		    		    		// both.
		    		    		sortingMap.put(f.name(), new JSONObject().put("value", f.name()).put("isField", true).put("metaData", new JSONObject().put("type", "field").put("fieldType", f.type()).put("dataType", RulesUtilHelper.getGenericDataTypeForDisplayType(f.type())).put("repeating", f.repeating()).put("repeatAncestor", f.repeatAncestorName())));
		    		    	}
		    		    	
		    		    	for (Object o : sortingMap.values()) {
	    		    			fields.put(o);
	    		    		}
		    		    			
		    				JSONObject conditions = new JSONObject();
		    				metaDataObject.put("conditions", conditions);
		    				
		    				// left values for conditions - necessary because above are the select options for the UI
		    				// add the when clause fields
							orderedFields = new TreeSet<Field>(Comparator.comparing(Field::name));
							if (ruleCategory == RuleCategory.FORM_RULE) {
								orderedFields.addAll(When.fields(formType));
							}
							else {
			    				// preconditions use the form's precondition fields, or the flow's fields
								orderedFields.addAll(formType!=null ? When.preConditionFields(formType) : When.fields(flowType));
							}
		    				JSONArray leftOpts = new JSONArray();
		    				conditions.put("leftValOptions", leftOpts);
		    		    	
		    				// sortingMap is reused, so it must be cleared, or the field entries
		    				// above would repeat in leftValOptions.
		    				sortingMap.clear();
		    				if (formInFlow) {
								// The pseudo option is keyed by its label, so it sorts
								// alphabetically among the field names. It is offered only when
								// the form sits in a flow.
								sortingMap.put("current step", new JSONObject().put("value", "current").put("label", "current step").put("metaData", new JSONObject().put("type", "step")));	    					
		    				}
		    				for (Field f : orderedFields) {
		    		    		sortingMap.put(f.name(), new JSONObject().put("value", f.name()).put("metaData", new JSONObject().put("type", "field").put("fieldType", f.type()).put("repeating", f.repeating()).put("repeatAncestor", f.repeatAncestorName())));
		    		    	}
		    		    	for (Object o : sortingMap.values()) {
		    		    		leftOpts.put(o);
		    		    	}
		    		    	
		    				// if its a rule, lets add the action metadata
							if (ruleCategory == RuleCategory.FORM_RULE) {
								JSONObject actions = new JSONObject();
								metaDataObject.put("actions", actions);
								orderedFields = new TreeSet<Field>(Comparator.comparing(Field::name));
								orderedFields.addAll(Action.fields(formType));
			    				leftOpts = new JSONArray();
			    				actions.put("leftValOptions", leftOpts);
			    				sortingMap.clear();
		    		    		for (Field f : orderedFields) {
			    		    		sortingMap.put(f.name(), new JSONObject().put("value", f.name()).put("metaData", new JSONObject().put("type", "field").put("fieldType", f.type()).put("repeating", f.repeating()).put("repeatAncestor", f.repeatAncestorName())));
			    		    	}
			    		    	for (Object o : sortingMap.values()) {
			    		    		leftOpts .put(o);
			    		    	}
		    		    	
							}
						}
						// The body is written only after the whole object has been built, so a
						// JSONException leaves no partial output.
						response.setContentType("text/json; charset=utf-8");
						response.getWriter().println(data.toString());
					}
					catch (JSONException e) {
						throw new ServletException(e);
					}
				} else if ("enriched".equals(mode)) {
					JSONObject viewModel = null;
					// Without a stored DSL the response body is an empty string.
					if (rt != null && rt.getDsl() != null) {
						String jsonModel = rt.getDsl();
						try {
							viewModel = new JSONObject(jsonModel);
							switch (ruleCategory) {
							case FORM_RULE:{
								// A form rule DSL is read as {"rules":[...]}: the first rule has
								// an optional "when" and required "actions". A second rule's
								// actions are enriched too, but not its when. Missing keys raise a
								// JSONException, which surfaces as a ServletException.
								JSONArray rules = viewModel.getJSONArray("rules");
								JSONObject ruleObject = rules.getJSONObject(0);
								if (ruleObject.has("when")) {
									JSONObject when = ruleObject.getJSONObject("when");
									enrichFunction(when, form);
								}
								enrichActions(ruleObject.getJSONArray("actions"));
								if (rules.length() > 1) {
									enrichActions(rules.getJSONObject(1).getJSONArray("actions"));
								}
								break;
							}
							// Preconditions store the condition itself at the top level, matching
							// what extractWhenCondition produces on PUT.
							default: {
								enrichFunction(viewModel, form);
								break;
							}
							}
							// The function list always uses the RULE category, whatever kind of
							// rule is being edited.
							viewModel.put("functions", RulesUtilHelper.getFunctionMetaData(RulesUtilHelper.RuleCategory.RULE, locale));
						}
						catch (JSONException e) {
							throw new ServletException(e);
						}
					}
					String returnValue = viewModel != null?viewModel.toString():"";					
					response.setContentType("text/json; charset=utf-8");
					response.getOutputStream().write(returnValue.getBytes("utf-8"));

				}
			}
		});
		// PUT builds a new rule object from the "dsl" parameter, puts it in place of the old one,
		// and then validates the replacement.
		handle("PUT", new TransactedResourceHandler() {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				Form form 		= formAttribute==null?null:(Form) request.getAttribute(formAttribute);
				Flow flow 		= flowAttribute==null?null:(Flow) request.getAttribute(flowAttribute);
				Activity activity 		= activityAttribute==null?null:(Activity) request.getAttribute(activityAttribute);
				FormGenerationMapping  fgm 	= generatedFormAttribute==null?null:(FormGenerationMapping) request.getAttribute(generatedFormAttribute);
				FormType formType = null;
				FlowType flowType = null;
				RuleType rt = null;
				RuleCategory ruleCategory = determineRuleCategory(formAttribute, flowAttribute, 
						activityAttribute, generatedFormAttribute);
				RuleType newRule = null;
				RuleValidator.RuleValidationResults ruleValidationResults = null;
				
				switch (ruleCategory) {
					case FORM_RULE : {
						formType = form.getType();
						String ruleId = (String) request.getAttribute(ruleIdAttribute);
						rt = Utilities.findFormRuleType(formType, ruleId);
						assert rt != null;
						// The full DSL is passed, and the old rule's name and description are
						// kept.
						newRule = ruleService.makeRule(
								formType,
								request.getParameter("dsl"), rt.getName(), rt.getDescription());
						initRuleType(newRule, ruleId, rt);
						// store edited rule in rule list
						int index = formType.getRuleTypes().indexOf(rt);
						formType.getRuleTypes().remove(rt);
						formType.getRuleTypes().add(index,(FormRuleType) newRule);
						ruleValidationResults = RuleValidator.validateRule(ruleId, newRule.getRule(), form);
						break; 
					}
					case FORM_PDF_GEN_PRECONDITION :{
						formType = form.getType();
						assert fgm != null;
						rt = fgm.getPrecondition();
						newRule = ruleService.makePrecondition(formType,
								// only extract the when portion for the pdf generation precondition
								extractWhenCondition(request.getParameter("dsl")), fgm.getName());
						// Preconditions pass a null id, so the new rule takes the old
						// precondition's id when there is one and otherwise keeps whatever id it
						// was created with.
						initRuleType(newRule, null, rt);
						fgm.setPrecondition(newRule);
						ruleValidationResults = RuleValidator.validatePrecondition(newRule.getId(), newRule.getRule(), form);
						break;
					}
					case FLOW_PDF_GEN_PRECONDITION  : {
						flowType = flow.getType();
						assert fgm != null;
						rt = fgm.getPrecondition();
						newRule = ruleService.makePrecondition(flowType,
								// only extract the when portion for the pdf generation precondition
								extractWhenCondition(request.getParameter("dsl")), fgm.getName());
						initRuleType(newRule, null, rt);
						fgm.setPrecondition(newRule);
						// Flow-level preconditions are validated against the flow instance, and
						// form-level ones against the form.
						ruleValidationResults = RuleValidator.validatePrecondition(newRule.getId(), newRule.getRule(), flow);
						break;
					}
					case ACTIVITY_PRECONDITION : {
						flowType = flow.getType();
						ActivityType at = activity.getType();
						assert at != null;
						rt = at.getPrecondition();
						// Activity preconditions are built from the activity type and the flow
						// type; no name is passed.
						newRule  = ruleService.makePrecondition(at, flowType, extractWhenCondition(request.getParameter("dsl")));
						initRuleType(newRule, null, rt);
						at.setPrecondition((ActivityRuleType) newRule);
						ruleValidationResults = RuleValidator.validatePrecondition(newRule.getId(), newRule.getRule(), flow);
						break;
					}
					default:
						break;
				} 
				
				// newRule stays null only when no category matched, and then no body is written.
				if (newRule != null) {
					try {
						assert ruleValidationResults != null;
						JSONObject retJson = ruleValidationResults.toJsonObject();
						retJson.put("ruleName", newRule.getName());
						retJson.put("ruleDescription", newRule.getDescription());
						retJson.put("ruleCode", newRule.getRule());
						
						// The body is "x=" followed by the JSON, so it is not plain JSON despite
						// the content type.
						String json = "x=" + retJson.toString();
						response.setContentType("text/json; charset=utf-8");
						response.getOutputStream().write(json.getBytes("utf-8"));
					}
					catch (JSONException e) {
						throw new ServletException(e);
					}
					
				}
				
			}
			
		});
	}

	/**
	 * Carries state over from the rule being replaced. An explicit ruleId wins, otherwise the old
	 * id is used. A brand-new rule defaults to enabled and not in code-edit mode; otherwise both
	 * flags are copied. For example, a disabled old rule in code-edit mode yields a disabled new
	 * rule in code-edit mode. Returns the same object it was given.
	 */
	private static RuleType initRuleType(RuleType rt, String ruleId, RuleType oldRt) {
		if (ruleId != null) {
			rt.setId(ruleId);
		}
		else if (oldRt != null) {
			rt.setId(oldRt.getId());
		}
		rt.setEnabled(oldRt == null ? true : oldRt.isEnabled());
		rt.setCodeEditMode(oldRt == null ? false : oldRt.isCodeEditMode());
		return rt;
	}
	
	/**
	 * Takes rules[0].when from the editor's full DSL and re-serializes it. Null, empty or
	 * malformed input gives an empty string, which is then passed to makePrecondition.
	 */
	private String extractWhenCondition(String dsl) throws ServletException {
		String ret = "";
		if (dsl != null && dsl.length() != 0) {
			try {
				ret = new JSONObject(dsl).getJSONArray("rules").getJSONObject(0).getJSONObject("when").toString();
			}
			catch (JSONException e) {
				// a malformed dsl yields an empty condition
			}
		}
		return ret;
	}
	
	/**
	 * Sets each action's "fndesc" to "<controlname> " plus the operator label, followed by the
	 * second argument's value or field name when the operator's arity exceeds 1. For example,
	 * label "set to" with args[1] = {"value":"5"} gives "<controlname> set to 5".
	 */
	private void enrichActions(JSONArray actions) throws JSONException {
		for (int i = 0; i < actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			JSONObject functionMetadata = getFunctionMetadata(action.getString("fn"));
			String functionDesc = "<controlname> " + functionMetadata.getString("label");
			if (functionMetadata.getInt("arity") > 1) {
				JSONObject arg = action.getJSONArray("args").getJSONObject(1);
				if (arg.has("value")) {
					functionDesc += " " + arg.getString("value");
				}
				else if (arg.has("field")) {
					functionDesc += " " + arg.getString("field");
				}
			}
			action.put("fndesc", functionDesc);
		}
	}
	
	/**
	 * A linear search that checks action operators before condition operators, so an action
	 * operator with the same value shadows the condition one. Returns null when nothing matches.
	 */
	private JSONObject getFunctionMetadata(String function) throws JSONException {
		for (int i = 0; i < Action.operators.length(); i++) {
			JSONObject opMetaData = (JSONObject)Action.operators.get(i);
			if (opMetaData.getString("value").equals(function)) {
				return opMetaData;
			}
		}
		//look in conditions
		for (int i = 0; i < When.operators.length(); i++) {
			JSONObject opMetaData = (JSONObject)When.operators.get(i);
			if (opMetaData.getString("value").equals(function)) {
				return opMetaData;
			}
		}
		return null;
	}
	
	/**
	 * Recursively annotates a condition tree: arguments get "argdesc" and the function gets
	 * "fndesc".
	 */
	private void enrichFunction(JSONObject functionObject, Form form) throws JSONException {
		String function = functionObject.getString("fn");
		JSONArray arguments = functionObject.getJSONArray("args");
		// step values are described by the name of the matching activity
		// in the flow that contains the form
		boolean isStep = false;
		// check the arg type and lets see what we can label it as
		for (int i = 0; i < arguments.length(); i++) {
			JSONObject arg = arguments.getJSONObject(i);
			if (arg.has("step")) {
				// a step argument marks the following values as step ids
				arg.put("argdesc", "Current Step");
				// Once set, the flag stays on for the remaining arguments of this call only;
				// recursive calls start afresh.
				isStep = true;
			}
			else if (arg.has("value")) {
				// A step id is resolved against the activities of the form's parent flow. argdesc
				// becomes the matching activity type's name, the last match wins, and with no
				// match argdesc stays unset.
				if (isStep && form != null) {
					//assume this is a step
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
					// A plain value is described by the value itself.
					arg.put("argdesc", arg.getString("value"));			
				}
			}
			else if (arg.has("field")) {
				// A field argument is described by its field name.
				arg.put("argdesc", arg.get("field"));
			}
		}
		// "and" and "or" are labelled with their own name and recurse into every argument, so each
		// argument must itself be an object with "fn" and "args".
		if ("and".equals(function) || "or".equals(function)) {
			functionObject.put("fndesc", function);
			for (int i = 0; i < arguments.length(); i++) {
				enrichFunction(arguments.getJSONObject(i), form);
			}
		}
		else {
			JSONObject functionMetadata = getFunctionMetadata(function);
			// Any other function takes its label from the operator metadata.
			functionObject.put("fndesc", functionMetadata.get("label"));
		}
		
	}

}
