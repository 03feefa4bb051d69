/*
 * Collects the id and validity of every control visited under a form's root control into one JSON
 * object held by the visitor, which generateState returns after the walk. Validity is stored as
 * the string "true" or "false".
 */
package com.galranex.forms.ui.util;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;

import javax.servlet.ServletException;

import org.eclipse.emf.ecore.EObject;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlStateGeneratorEdit extends EVisitor<Control> {
  
  private JSONObject obj = new JSONObject();

  public static JSONObject generateState(Form form) throws ServletException {
    ControlStateGeneratorEdit csge = new ControlStateGeneratorEdit();
    new ETraversor(csge, ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(form.getRootControl(), null);
    return csge.obj;
  }

  public EObject visitIn(Control c, EVisitorContext<EObject> ctx) throws JSONException {
    JSONObject j = new JSONObject();
    j.put("id", c.getId());
    j.put("valid", bToString(c.isValid()));
    // accumulate keeps a lone entry as a plain object under "controls" and switches to an array
    // once a second one arrives, so readers must handle both shapes.
    obj.accumulate("controls", j);
    return null;
  }

  private static String bToString(boolean b) {
    return b ? "true" : "false";
  }
}
