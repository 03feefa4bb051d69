/*
 * Turns a form control tree into a JSON state object and can print that state as indented XML-like
 * markup. generateState walks a control with ETraversor, following only references to controls and
 * select items, and this visitor fills one shared JSON tree. Control visits copy attributes from
 * the type, style, binding and the control itself. Select-item visits append labels and values to
 * their select control's object. print then renders the finished tree, with scalars as attributes
 * and nested objects as child elements.
 */
package com.galranex.forms.ui.util;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.core.Instance;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.DateTimeControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.SelectItem;
import com.galranex.forms.form.instance.TableControl;
import com.galranex.forms.form.type.BindingType;
import com.galranex.forms.form.type.LabelControlType;
import com.galranex.forms.form.type.SelectControlType;
import com.galranex.forms.form.type.SelectDisplayTypes;
import com.galranex.forms.form.type.StyleType;
import com.galranex.forms.util.FormsUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlStateGenerator extends EVisitor<JSONObject> {

  public static JSONObject generateState(Control control, boolean deep) {
    JSONObject parent = new JSONObject();
    // The strategy lets the traversor descend only into features typed as Control or SelectItem,
    // so bindings, types and other references never get visited. The caller's empty parent object
    // becomes the root control's own state.
    new ETraversor(new ControlStateGenerator(deep), 
        new ETraversorStrategy() {
          public boolean traverseReference(EObject obj, EStructuralFeature feature) {
            return Control.class.isAssignableFrom(feature.getEType().getInstanceClass()) ||
                   SelectItem.class.isAssignableFrom(feature.getEType().getInstanceClass());
          }
      })
        .traverse(control, parent);
    return parent;
  }

  /**
   * When false, only the first visited control is serialized; every later visit returns null.
   */
  private boolean deep = false;
  /**
   * Cleared after the first control visit, so exactly one object, the traversal root, writes
   * straight into the caller's object.
   */
  private boolean root = true;
  public ControlStateGenerator(boolean deep) {
    this.deep = deep;
  }

  public JSONObject visitIn(Control control, EVisitorContext<JSONObject> context) throws JSONException {

    if(!deep && !root)
      return null;
    JSONObject jsonObj;
    if(root)
      jsonObj = context.getParentState();
    else {
      jsonObj = new JSONObject();
      // accumulate stores the first child under its containment name as an object and turns
      // repeated names into an array, e.g. two children under "controls" become a two-element
      // array.
      EReference containmentRef = control.eContainmentFeature();
      context.getParentState().accumulate(containmentRef.getName(), jsonObj);
    }
    root = false;
    // Order matters: type, then style, then binding, then the control's own attributes, so a later
    // source overwrites an earlier key of the same name.
    putAttributes(control.getType(), control.getType().eClass().getEAllAttributes(), jsonObj);
    
    // copy the style of the control
    StyleType styleType = control.getType().getStyle();
    if (styleType != null) {
      putAttributes(styleType, styleType.eClass().getEAllAttributes(), jsonObj);
    }
    
    if(control.getBinding() != null) {
      if(control instanceof TableControl) {
        // Requires the table's first child to be a RepeatControl whose first child is a
        // SectionControl; the table state takes that section's binding attributes instead of its
        // own.
        RepeatControl rc = (RepeatControl)((TableControl)control).getControls().get(0);
        SectionControl sc = (SectionControl)rc.getControls().get(0);
        putAttributes(sc.getBinding(), sc.getBinding().eClass().getEAllAttributes(),  jsonObj);
      } else {
        putAttributes(control.getBinding(), control.getBinding().eClass().getEAllAttributes(), jsonObj);
      }
    }
    
    putAttributes(control, control.eClass().getEAllAttributes(), jsonObj);
    
    if(control.isTransientDisabled() || FormsUtil.hasDisabledAscendentParents(control))
      jsonObj.put("enabled", "false"); 
    
    // add the client-side pattern
    if(control.getBinding() != null) {
      BindingType bt = control.getBinding().getType();
      if(bt != null) {
        jsonObj.put("pattern", bt.getPattern());
      }
    }
    
    if(control instanceof DateTimeControl) {
      // Assumes every date-time control has a binding; its string values become the "dateValues"
      // array.
      List el = control.getBinding().getValuesAsStringList();
      JSONArray jarr = new JSONArray();
      jsonObj.put("dateValues", jarr);
      for(Object o: el)
        jarr.put(o);
    }

    if(control instanceof SelectControl) {
      // Both arrays start empty here so the later select-item visits append to fresh lists rather
      // than to anything putAttributes wrote.
      jsonObj.put("itemLabels", new JSONArray());
      jsonObj.put("itemValues", new JSONArray());
      SelectControlType sct = (SelectControlType) control.getType();
      jsonObj.put("comment", sct.isCommentEnabled());
      jsonObj.put("commentRows", sct.getCommentRows());
      if(((SelectControl)control).getCommentValue() != null)
          jsonObj.put("commentValue", ((SelectControl)control).getCommentValue());
    }

    if(!control.isAuthorized()) {
      // Unauthorized controls keep all other state but lose both value keys added by
      // putAttributes.
      jsonObj.remove("value");
      jsonObj.remove("values");
    }

    return jsonObj;
  }
  
  public JSONObject visitIn(SelectItem item, EVisitorContext<JSONObject> context) throws JSONException {
    if(!deep && !root)
      return null;
    SelectControl sc = item.getSelectControl();
    SelectControlType sct = (SelectControlType) sc.getType();
    // For the boolean checkbox display only the first three items are kept; with four items, the
    // one at index 3 is dropped.
    if (SelectDisplayTypes.BOOLEAN_CHECKBOX_LITERAL.equals(
            SelectDisplayTypes.get(sct.getDisplayType())) &&
            // option is renderable only for indexes 0,1,2 
            (sc.getSelectItems().indexOf(item) > 2))
      return null;

    // Items write into their select control's object and return null, so they never get a child
    // object of their own.
    JSONObject jsonObj = context.getParentState();
    if(jsonObj.isNull("itemLabels"))
      jsonObj.put("itemLabels", new JSONArray());
    if(jsonObj.isNull("itemValues"))
      jsonObj.put("itemValues", new JSONArray());
    jsonObj.getJSONArray("itemLabels").put(item.getLabel());
    jsonObj.getJSONArray("itemValues").put(item.getValue());
    return null;
  }

  /**
   * The only multi-valued attribute names emitted; any other many-valued attribute is skipped.
   */
  private static Set<String> _MULTI_VALUED_STATE_FEATURES = new HashSet<String>();
  static {
    _MULTI_VALUED_STATE_FEATURES.add("contentTypes");
    _MULTI_VALUED_STATE_FEATURES.add("extensions");
  }
  
  /**
   * Copies each attribute into jsonObj: lists and Java arrays become JSON arrays, null becomes an
   * empty string, and any other value becomes its toString.
   */
  public static void putAttributes(EObject eObject, 
      List attributes, 
      JSONObject jsonObj) throws JSONException {
    Iterator iter = attributes.iterator();
    while(iter.hasNext()) {
      EAttribute attribute = (EAttribute) iter.next();
      // Instances omit extId entirely.
      if("extId".equals(attribute.getName()) && eObject instanceof Instance)
          continue;  // ignore
      if(attribute.isMany()) {
        String attributeName = attribute.getName();
        // skip all multi-valued attributes that are not part of the state
        if(!_MULTI_VALUED_STATE_FEATURES.contains(attributeName))
          continue;
        Object value = eObject.eGet(attribute);

        if(value instanceof EList) {
          JSONArray jarr = new JSONArray();
          jsonObj.put(attributeName, jarr);
          for(Object o : (EList)value)
            jarr.put(o);              
        } else if (value != null && value.getClass().isArray()) {
          JSONArray jarr = new JSONArray();
          jsonObj.put(attributeName, jarr);
          for(int i = 0; i < Array.getLength(value); ++i)
            jarr.put(Array.get(value, i));              
        } else
            jsonObj.put(attributeName, (value == null) ? "" : value.toString());
      } else {
        try {
          Object value = eObject.eGet(attribute);
          String aName = attribute.getName();
          if("value".equals(aName)) {
            // "value" is reported as "values"; structural feature 24 holds the values list
            Object objValues = 
              eObject.eGet(eObject.eClass().getEStructuralFeature(24));
            // If the values list is null the attribute is omitted; if it is empty, "values" is set
            // to an empty array and the single value is not written.
            if(objValues == null)
              continue;
            if(objValues instanceof List) {
              @SuppressWarnings("unchecked")
              List<String> values = (List<String>)objValues;
              if(values.isEmpty()) {
                JSONArray jarr = new JSONArray();
                jsonObj.put("values", jarr);
                continue;
              }
            }
            aName = "values";
          }
          // A label type reports the extId of its related control type in place of its own.
          if((value != null) && eObject instanceof LabelControlType && 
              "extId".equals(aName))
              value = FormsUtil.getControlTypeForLabelType((LabelControlType)eObject).getExtId();           
          if(value instanceof EList) {
            JSONArray jarr = new JSONArray();
            jsonObj.put(aName, jarr);
            for(Object o : (EList)value)
              jarr.put(o);              
          } else if (value != null && value.getClass().isArray()) {
            JSONArray jarr = new JSONArray();
            jsonObj.put(aName, jarr);
            for(int i = 0; i < Array.getLength(value); ++i)
              jarr.put(Array.get(value, i));              
          } else
            jsonObj.put(aName, (value == null) ? "" : value.toString());
        } catch (Exception e) {
          // noop
        }
      }
    }
  }
  
  public static void print(JSONObject state, 
      String stateName, 
      OutputStream os,
      String indent) throws JSONException {

    // Produces "<name" with one line per scalar key, e.g. indent "  " gives attribute lines with
    // four spaces such as enabled="false", then ">", then child elements, then the closing tag.
    write(os, indent);
    write(os, "<");
    write(os, stateName);

    Iterator iterator = state.keys();
    while(iterator.hasNext()) {
      String key = (String)iterator.next();
      Object obj = state.get(key);
      // Nested objects are left for the second pass, where they become child elements.
      if (obj instanceof JSONObject) {
        // noop
      } else if (obj instanceof JSONArray) {
        JSONArray jsonArray = (JSONArray)obj;
        // hierarchical array
        if (jsonArray.length() > 0 && !(jsonArray.get(0) instanceof String)) {
          continue;
        }
        
        // A string array repeats the same key once per element.
        for(int i = 0; i < jsonArray.length(); i++) {
          write(os, 
              "\n" + 
              indent + indent + key +
              "=\"" +
              jsonArray.getString(i) +
              "\"");
        }
      } else {
        write(os, 
            "\n" + 
            indent + indent + key +
            "=\"" +
            state.get(key) +
            "\"");            
      }
    }
    write(os, ">\n");

    // The second pass renders object-valued keys and arrays of objects as child elements named by
    // their key, each with the indent string doubled.
    iterator = state.keys();
    while(iterator.hasNext()) {
      String key = (String)iterator.next();
      Object obj = state.get(key);
      if (obj instanceof JSONObject) {
        print((JSONObject)obj, key, os, indent + indent);
      } else if (obj instanceof JSONArray) {
        JSONArray jsonArray = (JSONArray)obj;
        // Arrays whose first element is not an object were already written as attributes in the
        // first pass.
        if (jsonArray.length() > 0 && !(jsonArray.get(0) instanceof JSONObject)) {
          continue;
        }
        
        for(int i = 0; i < jsonArray.length(); i++) {
          print(jsonArray.getJSONObject(i), key, os, indent + indent);
        }

      }
    }

    write(os, indent);
    write(os, "</");
    write(os, stateName);
    write(os, ">\n");
  }

  private static void write(OutputStream os, String name) {
    // Null strings are silently skipped.
    if(name == null)
      return;
    try {
      // Encodes with the platform default charset; an IOException is rethrown unchecked, so print
      // declares only JSONException.
      os.write(name.getBytes());
    } catch (IOException e) {
      throw(new RuntimeException(e));
    }
  }

}
