/*
 * Builds a JSON tree for a control and the controls below it, holding for each control its id,
 * deletable flag, status, visibility and values. generateState runs an ETraversor that follows
 * only references whose type is Control or SelectItem, and visitIn handles each control it
 * reaches. The first control visited writes into the caller's object. Each later control gets its
 * own object, which is accumulated onto its parent state under its containment feature name.
 */
package com.galranex.forms.ui.util;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.InputControl;
import com.galranex.forms.form.instance.SelectItem;
import com.galranex.forms.form.type.TextDisplayTypes;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlStateRepeatItems extends EVisitor<JSONObject> {

	public static JSONObject  generateState(Control control) throws JSONException {
		JSONObject parent = new JSONObject();
		
		// Repeat item referencing : i.e. item that are instances of Control ; stop at items controls
		new ETraversor<JSONObject>(new ControlStateRepeatItems(),new ETraversorStrategy(){
			@Override
			public boolean traverseReference(EObject eObj, EStructuralFeature feature) {
				return (Control.class.isAssignableFrom(feature.getEType().getInstanceClass()) ||
						SelectItem.class.isAssignableFrom(feature.getEType().getInstanceClass()));		
			}
			
			
		}).traverse(control,parent);
		return parent;
	}

	/**
	 * Stays true only until the first visitIn, so a visitor instance serves a single traversal;
	 * generateState creates a fresh one on every call.
	 */
	private boolean root = true;
	
	public JSONObject visitIn(Control control, EVisitorContext<JSONObject> context) throws JSONException {
		JSONObject jsonObj;
		if(root) {
			jsonObj = context.getParentState();
		} else {
			jsonObj = new JSONObject();
                        EReference containmentRef = control.eContainmentFeature();
			// With accumulate, a single child is stored as a plain object, and a second sibling
			// under the same feature name turns the key into an array, so two repeat items under
			// one feature become an array of two objects.
			context.getParentState().accumulate(containmentRef.getName(),jsonObj);
		}
		root = false;
		
		jsonObj.put("id",control.getId());
		jsonObj.put("deletable",Boolean.toString(control.isDeletable()));
		String s = control.getStatus();
		if(s != null && s.length() > 0) {
			jsonObj.put("status", control.getStatus());
		}
		// Visibility is sent only when it has been explicitly set on the control, so an unset flag
		// leaves the key out.
		if (control.isSetVisible()) {
			jsonObj.put("visible",Boolean.toString(control.isVisible()));
		}
		List values = control.getValues();
		if (values != null) {
			JSONArray jarr = new JSONArray();
			jsonObj.put("values",jarr);

			for (Iterator iter = values.iterator(); iter.hasNext();) {
				Object val = iter.next();
				jarr.put(val);
			}
		}
		//Binding values for date controls stored in array
		if (control instanceof InputControl
				&& (TextDisplayTypes.DATE_LITERAL.toString().equals(control.getType().getDisplayType()))) {
			// Date inputs also send their binding values as strings in dateValues, in addition to
			// the raw values array.
			List dateVal = control.getBinding().getValuesAsStringList();
			JSONArray jarr = new JSONArray();
			jsonObj.put("dateValues",jarr);
			for (Iterator iterator = dateVal.iterator(); iterator.hasNext();) {
				Object val = iterator.next();
				jarr.put(val);
			}
		}
		return jsonObj;
	}

	
}
