package com.galranex.forms.ui.util;

import com.obvefen.security.ControlSignResource;
import com.obvefen.security.Subject;
import com.galranex.forms.form.datavis.instance.C3ChartControl;
import com.galranex.forms.form.datavis.instance.DataVisComponent;
import com.galranex.forms.form.instance.ComboBoxControl;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.InputControl;
import com.galranex.forms.form.instance.OutputControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.SelectItem;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.TableControl;
import com.galranex.forms.form.instance.UploadControl;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.SelectDisplayTypes;
import com.galranex.forms.form.type.TextDisplayTypes;
import com.galranex.forms.locale.FlowLocaleResolver;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.locale.LocaleResolver;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.ConfigurationAdapter;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Produces an JSONObject to send to the browser for a given control. 
 * 
 * Use mode: the JSONObject carries the binding values in the values element and
 * does not send along a bindingType element.
 */
public class ControlStateGeneratorUseMode {
	/**
	 * Sends every attribute, with no signer information.
	 */
	public static JSONObject  generateState(Control control) throws JSONException {
		return generateState(control,null);
	}

	/**
	 * Generates an JSONObject based on the state of the control passed in.
	 * The JSONObject is a map of name-value pairs that represents selective
	 * attributes of the control as well as the values element which represents the
	 * binding values of the control. 
	 *
	 * The 2nd arg is the list of control attributes to write out. If it is null,
	 * all attributes are written.
	 *
	 * @param control -- {@link Control}
	 * @param ignores -- The list of control attributes to include, or null for all
	 * @throws JSONException
	 */
	public static JSONObject generateState(Control control, List<String> ignores) throws JSONException {
		// Same as the two-argument form with no signer.
		return generateState(control,ignores,null);
	}

	/**
	 * Generates an JSONObject based on the state of the control passed in.
	 * The JSONObject is a map of name-value pairs that represents selective
	 * attributes of the control as well as the values element which represents the
	 * binding values of the control. 
	 *
	 * The 2nd arg is the list of control attributes to write out. If it is null,
	 * all attributes are written.
	 *
	 * The subject represents the user signing a control. If it is null, no signer
	 * information is written.
	 *
	 * @param control -- {@link Control}
	 * @param ignores -- The list of control attributes to include, or null for all
	 * @param subject -- if the control sign status is being request a subject should be provided to 
	 * obtain user info related to the signature.
	 * @throws JSONException
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject generateState(Control control, List<String> ignores, Subject subject) throws JSONException {

		JSONObject json = new JSONObject();
		json.put("id",control.getId());
		// A control inside a repeat reports its repeat's id as "rcid". For a repeat that is a
		// table's row container, it reports the table's id instead. "rIndex" is the control's
		// position among the repeat's children.
		if (control.getParentControl() != null && control.getParentControl() instanceof RepeatControl) {
			if(control.getParentControl().getParentControl() instanceof TableControl)
				json.put("rcid",control.getParentControl().getParentControl().getId());
			else
				json.put("rcid",control.getParentControl().getId());
			json.put("rIndex",control.getParentControl().getControls().indexOf(control)); 
		}
			
		if(addFeature("label",ignores)) json.put("label",FormsUtil.translate(control.getForm(), control.getLabel()));
		if(addFeature("hideLabel",ignores)) json.put("hideLabel",bToString(control.isHideLabel()));
		if(addFeature("help",ignores)) json.put("help",FormsUtil.translate(control.getForm(), control.getHelp()));
		if(addFeature("hint",ignores)) json.put("hint",FormsUtil.translate(control.getForm(), control.getHint()));

		if( control instanceof DataVisComponent && addFeature("configOptions",ignores))
			json.put("configOptions", ((DataVisComponent)control).getConfigOptions());
		
		if(control instanceof C3ChartControl && addFeature("showLegend",ignores))
			json.put("showLegend", bToString(((C3ChartControl)control).isShowLegend()));
		
		// A status set on the control always wins. Otherwise a "can't leave this empty" message is
		// built, but only for enhanced-accessibility forms and flows.
		if(addFeature("status",ignores)) {
			// use the control's own status message if it has one
			if (control.getStatus() != null && control.getStatus().length() > 0)
				json.put("status", control.getStatus());
			else {
				ConfigurationAdapter cnfAdpter = ConfigurationAdapter.get(control.getForm());
				// This English text is also the lookup key in the resource bundle. It stays as is
				// when no resolver is found.
				String mustFillMsg = "You can't leave this empty:";
				if (cnfAdpter != null && control.getForm() != null) {
					LocaleResolver lr = null;
					// use the flow resource bundle if the form is part of a flow
					if (cnfAdpter.getFlow() != null)
						lr = FlowLocaleResolver.get(cnfAdpter.getFlow());
					else
						lr = FormLocaleResolver.get(control.getForm());
					if (lr != null)
						mustFillMsg = lr.getString(mustFillMsg);
				}
					
				FormType formType = control.getType().getFormType();
				// When the form belongs to a flow type, that flow's accessibility setting is used
				// instead of the form's.
				boolean accessibleFlow = FormsUtil.getFlowType(formType) != null ? FormsUtil.getFlowType(formType).isEnhancedAccessibility() : formType.isEnhancedAccessibility();

				// For a table, the status comes from the first cell found, searching row by row,
				// that has a status or is required and invalid. The first match ends the whole
				// search.
				if (control instanceof TableControl) {
					traverseRepeatControls:
					for (Control tblChildCtrl : ((TableControl)control).getControls()) {
						if (tblChildCtrl instanceof RepeatControl) {
							for (Control rptChildCtrl : ((RepeatControl)tblChildCtrl).getControls()) {
								if (rptChildCtrl instanceof SectionControl) {
									for (Control sectionChildCtrl : ((SectionControl)rptChildCtrl).getControls()) {
										if (sectionChildCtrl.getStatus() != null && sectionChildCtrl.getStatus().length() > 0) {
											json.put("status", sectionChildCtrl.getStatus());
											break traverseRepeatControls;
										}
										if (accessibleFlow && sectionChildCtrl.isRequired() && !sectionChildCtrl.isValid()) {
											json.put("status", mustFillMsg+" "+resolveLabel(control, sectionChildCtrl.getLabel()));
											break traverseRepeatControls;
										}
									}
								}
							}
						}
					}
				}
				else {
					if (accessibleFlow && control.isRequired() && !control.isValid()) {
						json.put("status",mustFillMsg+" "+resolveLabel(control, control.getLabel())); 
					}
				}
			}
		}
		if(addFeature("valid",ignores)) json.put("valid",bToString(control.isValid()));
		if(addFeature("minOccurs",ignores)) {
			if (control instanceof TableControl) {
				// Requires the table's first child to be a RepeatControl whose first child is a
				// SectionControl. The row limits come from that section's binding.
				RepeatControl rc = (RepeatControl)((TableControl)control).getControls().get(0);
				SectionControl sc = (SectionControl) rc.getControls().get(0);	
				json.put("minOccurs",sc.getBinding().getMinOccurs());
			} else if(control.getBinding() != null)
				json.put("minOccurs",control.getBinding().getMinOccurs());
		}
		if(addFeature("maxOccurs",ignores)) {
			if (control instanceof TableControl) {
				RepeatControl rc = (RepeatControl)((TableControl)control).getControls().get(0);
				SectionControl sc = (SectionControl) rc.getControls().get(0);				
				json.put("maxOccurs",sc.getBinding().getMaxOccurs());
			}else if (control.getBinding() != null)
				json.put("maxOccurs",control.getBinding().getMaxOccurs());
		}
		if(addFeature("required",ignores)) json.put("required",bToString(control.isRequired()));
		if(addFeature("visible",ignores)) json.put("visible",bToString(control.isVisible()));
		if(addFeature("deletable",ignores) ) json.put("deletable",bToString(control.isDeletable()));
		if(control instanceof OutputControl && addFeature("outputValue",ignores)) {
			json.put("outputValue",((OutputControl)control).getOutputValue());
		}
		if(addFeature("signed",ignores)) {
			json.put("signed",bToString(control.isSigned()));
			json.put("badData",bToString(control.isBadData()));
			if(control.isSigned()) {
				if(control.getSignDate() != null)
					json.put("signDate",ControlSignResource.signDF.format(control.getSignDate()));
				if(subject != null) {
					json.put("signUser",subject.getId());
					json.put("signUserFullName",subject.getFullName());
				}
				if(control.getSignatureImageUrl() != null && control.getSignatureImageUrl().length() > 0)
					json.put("signatureImageUrl",control.getSignatureImageUrl());
			}
		}

		if(control.getBinding() != null &&  addFeature("name",ignores)) json.put("name",control.getBinding().getName());

		if(addFeature("expanded",ignores) ) { 
			if (control instanceof GroupControl)
				json.put("expanded",bToString(((GroupControl)control).isExpanded()));
		}

		// Any disabled ancestor forces "enabled" to false, even when the control itself is
		// enabled.
		if (addFeature("enabled",ignores)) {
			json.put("enabled",bToString(control.isEnabled()));
			if (FormsUtil.hasDisabledAscendentParents(control))
				json.put("enabled",bToString(false));
		}

		// Also writes "enabled". When both features are requested, the value from this block
		// replaces the one above.
		if (addFeature("transientDisabled",ignores)) {
			if (control.isTransientDisabled())
				json.put("enabled",bToString(false));
			else {
				json.put("enabled",bToString(control.isEnabled())); // put enabled first!
				if (FormsUtil.hasDisabledAscendentParents(control))
					json.put("enabled",bToString(false));
			}
		}

		if( (control instanceof SwitchCase) && addFeature("selected",ignores) )
			json.put("selected",bToString(((SwitchCase)control).isSelected()));		

		// "maxReached" is only sent while uploads are possible, meaning the control is enabled and
		// not transiently disabled.
		if (control instanceof UploadControl && (addFeature("maxReached",ignores)) && (control.isEnabled()) && (! control.isTransientDisabled()))
			json.put("maxReached",bToString(((UploadControl)control).isMaxReached()));

		if (control instanceof SelectControl && (addFeature("selectItems",ignores))) {
			JSONArray ilArr = new JSONArray();
			JSONArray ivArr = new JSONArray();

			json.put("itemLabels",ilArr);
			json.put("itemValues",ivArr);
			// A boolean checkbox sends only the first two items, so it needs at least two select
			// items.
			if (SelectDisplayTypes.BOOLEAN_CHECKBOX_LITERAL.equals(SelectDisplayTypes.get(control.getType().getDisplayType()))) {
				for(int i = 0; i < 2; i++) {
					SelectItem si = ((SelectControl)control).getSelectItems().get(i);
					ilArr.put(si.getLabel());
					ivArr.put(si.getValue());
				}
			}
			else {
				for (Iterator itr=((SelectControl)control).getSelectItems().iterator(); itr.hasNext();) {
					SelectItem si = (SelectItem)itr.next();
					ilArr.put(si.getLabel());
					ivArr.put(si.getValue());
				}
			}
			// Values always travel with the item lists, even when "values" is not requested.
			// addValues skips a second call, so the later "values" step adds nothing twice.
			addValues(control,json);
		}

		if( (control instanceof ComboBoxControl) && (addFeature("matchingOptions",ignores)) ) {
			if(((ComboBoxControl)control).getMatchingOptions() != null) {
				for (Iterator itr=((ComboBoxControl)control).getMatchingOptions().iterator(); itr.hasNext();) {
					String s = (String)itr.next();
					// accumulate stores a single match as a plain string and two or more as an
					// array.
					json.accumulate("matchingOptions",s);
				}
			}
		}
		if ((addFeature("optionsUrl",ignores))){
			if (control instanceof SelectControl)
				json.put("optionsUrl",((SelectControl)control).getOptionsUrl());
			else if (control instanceof ComboBoxControl)
				json.put("optionsUrl",((ComboBoxControl)control).getOptionsUrl());
		}
		
		if (control instanceof SelectControl && (addFeature("commentValue", ignores)))
			json.put("commentValue", ((SelectControl)control).getCommentValue());

		if (addFeature("values",ignores))
			addValues(control,json);
		return json;
	}

	@SuppressWarnings("unchecked")
	private static void addValues(Control control, JSONObject json) throws JSONException {
		// Guards against writing the values twice when both "selectItems" and "values" are
		// requested.
		if (json.optJSONArray("values") != null) {
			// values have already been added to the json
			return;
		}
		ControlType ct = control.getType();
		List values = control.getValues();
		if (values != null) {
			JSONArray jarr = new JSONArray();
			json.put("values",jarr);

			for (Iterator iter = values.iterator(); iter.hasNext();) {
				Object val = iter.next();
				jarr.put(val);
			}
		}
		//Binding values for date controls stored in array
		if (control instanceof InputControl
				&& (TextDisplayTypes.DATE_LITERAL.toString().equals(ct.getDisplayType()))) {
			// Date inputs also carry the binding's string forms, which requires a binding on the
			// control.
			List dateVal = control.getBinding().getValuesAsStringList();
			JSONArray jarr = new JSONArray();
			json.put("dateValues",jarr);
			for (Iterator iterator = dateVal.iterator(); iterator.hasNext();) {
				Object val = iterator.next();
				jarr.put(val);
			}
		}
	}

	/**
	 * A null list means every feature is written. Otherwise only the names in the list are
	 * written.
	 */
	private static boolean addFeature(String name, List<String> ignores) {
		
		if (ignores != null && !ignores.contains(name)) return false;
		return true;
	}

	/**
	 * Booleans are sent to the browser as the strings "true" and "false", not as JSON booleans.
	 */
	private static String bToString(boolean bValue) {
		return bValue ? "true": "false";
	}

	/**
	 * Translates a label with the form's resource bundle, or returns it as is when no resolver exists.
	 */
	private static String resolveLabel(Control control, String label) {
		LocaleResolver lr = FormLocaleResolver.get(control.getForm());
		return lr != null ? lr.getString(label) : label;
	}
}
