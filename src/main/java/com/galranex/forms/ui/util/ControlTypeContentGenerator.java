/*
 * Serializes a ControlType into JSON, writing its own attributes and, for each reference other
 * than its child types, the attributes of the referenced objects. generateContent runs an
 * ETraversor that follows only references typed as ControlType, and visitIn handles each control
 * type it reaches. The root type's data goes into the caller's object. When deep is set, each
 * nested type gets a new object accumulated on its parent's state under its containment feature
 * name; otherwise only the root is written. putAttributes converts attributes the same way for the
 * type itself and for each object it references.
 */
package com.galranex.forms.ui.util;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.form.type.ControlType;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ControlTypeContentGenerator traverses the ECore instances below the ControlType passed 
 * to it and generates JSONObjects for the ControlType nodes in the ecore object tree. 
 * References to other objects and attributes of the corresponding objects are 
 * included in the output.
 */
public class ControlTypeContentGenerator extends EVisitor<JSONObject> {

	private static final Logger logger = LoggerFactory.getLogger("com.obvefen.util.util.ControlTypeContentGenerator");
	
	/**
	 * @return JSONObject describing the control type
	 */
	public static JSONObject generateContent(ControlType control, boolean deep) {
		JSONObject parent = new JSONObject();
		
		new ETraversor<JSONObject>(new ControlTypeContentGenerator(deep), new ETraversorStrategy() {
			@Override
			// accepts references to other controlTypes
			public boolean traverseReference(EObject eObj, EStructuralFeature feature) {
				return ControlType.class.isAssignableFrom(feature.getEType().getInstanceClass());
			}
		}).traverse(control, parent);
		return parent;
	}

	/**
	 * @param deep - if deep is true then traverse down child control types, other wise only the root is visited.
	 */
	public ControlTypeContentGenerator(boolean deep){
		this.deep = deep;
	}

	private boolean deep = false;
	/**
	 * Flips to false after the first visit, so one generator instance covers exactly one
	 * traversal.
	 */
	private boolean root = true;

	public JSONObject visitIn(ControlType controlType, EVisitorContext<JSONObject> context) throws Exception {
		// When deep is false, every type below the root returns here without writing anything.
		if(!deep && !root) return null;
		
		JSONObject jsonObj;
		if(root) {
			jsonObj = context.getParentState();
		} else {
			jsonObj = new JSONObject();
                        EReference containmentRef = controlType.eContainmentFeature();
			context.getParentState().accumulate(containmentRef.getName(),jsonObj);
		}
		root = false;

		// add any ecore Refs
		List<EReference> references = controlType.eClass().getEAllReferences();
		Iterator<EReference> refIter = references.iterator();

		while(refIter.hasNext()) {
			EReference eRef = refIter.next();
			// controlTypes and bindingType are kept out of the reference output; when deep is set,
			// nested control types are written by the traversal instead.
			if ("controlTypes".equals(eRef.getName())  || "bindingType".equals(eRef.getName()))
				continue;

			if(eRef.isMany()) { // many refs
				EList<EObject> refObjs = (EList<EObject>)controlType.eGet(eRef);
				for (Iterator<EObject> iter = refObjs.iterator(); iter.hasNext();) {
					EObject eObj = iter.next();
					JSONObject newJsonObj = new JSONObject();
					putAttributes(eObj, (List<EAttribute>)eObj.eClass().getEAllAttributes(), newJsonObj);
					jsonObj.accumulate(eRef.getName(),newJsonObj);
				}
			} else { // single ref
				JSONObject newJsonObj = new JSONObject();
				// The key is written before the referenced object is checked, so a null single
				// reference yields an empty object rather than a missing key.
				jsonObj.put(eRef.getName(), newJsonObj);
				Object refObj = controlType.eGet(eRef);
				if(refObj instanceof EObject) {
					EObject eObj = (EObject) refObj;
					putAttributes(eObj, (List<EAttribute>)eObj.eClass().getEAllAttributes(), newJsonObj);
				}
			}
		}

		// add object attrs
		List<EAttribute> attributes = controlType.eClass().getEAllAttributes();
		putAttributes(controlType,attributes,jsonObj);
		return jsonObj;
	}

	@SuppressWarnings("unchecked")
	public static void putAttributes(EObject eObject, List<EAttribute> attributes, JSONObject jsonObj) throws JSONException
	{
		Iterator<EAttribute> iter = attributes.iterator();
		while(iter.hasNext()) {
			EAttribute attribute = iter.next();
			String aName = attribute.getName();
			// Multi-valued attributes go through accumulate, so one value is stored as a plain
			// value, two or more become an array, and an empty list writes no key at all.
			if (attribute.isMany() ) {
				List values = (List)eObject.eGet(attribute);
				for (Iterator valueIter = values.iterator(); valueIter.hasNext();) {
					Object value = valueIter.next();
					jsonObj.accumulate(attribute.getName(),value);
				}
			} else {
				// Any exception while reading or writing a single-valued attribute is swallowed,
				// and the loop moves on to the next attribute.
				try{
					Object value = eObject.eGet(attribute);
					if (value instanceof EList) {
						JSONArray jarr = new JSONArray();
						jsonObj.put(aName,jarr);
						for (Iterator iterator = ((EList)value).iterator(); iterator.hasNext();) {
							Object val = iterator.next();
							jarr.put(val);
						}

					} else // if attribute is an array 
                    if(value != null && value.getClass().isArray()) {
                        // Java arrays, primitive or object, are copied element by element through
                        // reflection, so an int array holding 1 and 2 becomes the JSON array
                        // [1,2].
                        JSONArray jarr = new JSONArray();
			    		jsonObj.put(aName,jarr);
			    		for(int i = 0; i < Array.getLength(value); i++) {
			    			jarr.put(Array.get(value, i));
			    		}
			    	}
			    	else {
			    		// All other values are sent as their toString form, with null mapped to an
			    		// empty string, so numbers and booleans arrive as strings.
			    		jsonObj.put(aName,(value != null ? value.toString() : ""));
			    	}
				}
				catch(Exception e) { // attributes that can't be read are skipped
				}
			}
		}		

	}
}
