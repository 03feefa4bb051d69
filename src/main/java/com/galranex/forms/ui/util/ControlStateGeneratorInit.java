/*
 * Builds the JSON state that a form's client receives, as a JSON object. generateState(Form, ...)
 * first collects form-level flags, labels, warnings, position settings and the color scheme.
 * Unless the form is set to use defaults, it then runs an ETraversor with this visitor over the
 * control tree. For each control, visitIn marks the features to send in a shared
 * InitialStateAccumulator, and the static generateState(Control, ...) turns those marked features
 * into JSON values read through EMF reflection. generatePhoneTabletState separately adds page,
 * visibility and button-label data for the phone or tablet layout of an existing state object.
 */
package com.galranex.forms.ui.util;

import com.obvefen.flows.util.FlowsUtil;
import com.obvefen.security.ControlSignResource;
import com.obvefen.util.MimeUtil;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.core.PositionPeriod;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.document.mapping.FormGenerationContainer;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.datavis.instance.DataVisComponent;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormViewerControl;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.InputControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.SelectItem;
import com.galranex.forms.form.instance.SubmitControl;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.SwitchControl;
import com.galranex.forms.form.instance.TableControl;
import com.galranex.forms.form.instance.TextareaControl;
import com.galranex.forms.form.instance.UploadControl;
import com.galranex.forms.form.instance.VirtualControl;
import com.galranex.forms.form.instance.util.InitialStateAccumulator;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormViewerControlType;
import com.galranex.forms.form.type.TextDisplayTypes;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.util.FormRuleListener;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.ConfigurationAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;

import org.eclipse.emf.common.util.EList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Visitor run by ETraversor; each visit receives the parent JSON object through the context and
 * appends the current control's state to that object's "controls" entry.
 */
public class ControlStateGeneratorInit extends EVisitor<JSONObject> {
  
  /**
   * Shared with the caller; the feature names added here are read back by the static
   * generateState, keyed by control id.
   */
  InitialStateAccumulator accumulator = null;
  boolean generateStateForValues = false; // generate values array for
                                          // InputControls and
  // SelectControls
  private Flow flow = null;

  /**
   * Values are only marked for sending when a configuration adapter exists and either a flow is
   * attached or default values are switched off; flow is set only in that case and otherwise stays
   * null, which later turns off the FormViewerControl name lookup.
   */
  public ControlStateGeneratorInit(InitialStateAccumulator accumulator, 
      Form form) {
    super(); 
    this.accumulator = accumulator;
    ConfigurationAdapter ca = ConfigurationAdapter.get(form);
    if (ca != null && ( ca.getFlow() != null || ca.isNoDefaultValues())) {
      generateStateForValues = true;     
      flow = ca.getFlow();
    }
  }
  
  /**
   * Returns jobj unchanged when jobj or form is null, or when the chosen root has no controls;
   * otherwise the root's first child must be a SwitchControl, and each of its cases becomes one
   * page. Example: a switch with 3 cases gives pageCount 3, three "pages" entries and four
   * "controls" entries (the switch plus its 3 cases).
   */
  public static JSONObject generatePhoneTabletState(Form form, JSONObject jobj, boolean isTablet) throws ServletException, UnsupportedEncodingException {
    try {
      if (jobj == null || form == null) {
        return jobj;
      }

      GroupControl gc = isTablet ? form.getTabletRootControl() : form.getPhoneRootControl();
      if (gc == null || gc.getControls() == null || gc.getControls().isEmpty()) {
        return jobj;
      }
      SwitchControl sw = (SwitchControl)gc.getControls().get(0);

      JSONObject j = new JSONObject();
      j.put("id", sw.getId());
      j.put("valid", sw.isValid() ? "true":"false");
      // With org.json, the first accumulate on a key stores the object itself, and later calls on
      // the same key turn the entry into an array.
      jobj.accumulate("controls", j);
      jobj.put("pageCount", sw.getSwitchCases().size());
      
      Iterator<SwitchCase> children  = sw.getSwitchCases().iterator();
      while (children.hasNext()) {
        SwitchCase child = children.next();
        j = new JSONObject();
        j.put("id", child.getId());
        j.put("valid", child.isValid() ? "true":"false");

        // visible
        JSONObject page = new JSONObject();
        // The page is stored before its fields are set; because the stored object is the same
        // reference, the later puts still appear in the output.
        jobj.accumulate("pages", page);
        page.put("id", child.getId());
        if (analyze(child)) {
          page.put("visible", true);
        } else {
          page.put("visible", false);
        }
        
        jobj.accumulate("controls", j);
      }
      
      ConfigurationAdapter ca = ConfigurationAdapter.get(form);
      FormLocaleResolver flr = FormLocaleResolver.get(form);
      // Without a flow, the submit label and name come from the first root-level SubmitControl
      // whose style class is "s-submit". With a flow, all button labels come from the current
      // activity, passed through FlowsUtil.translateTemplate.
      if (ca.getFlow() == null) {
        // submit button
        gc = form.getRootControl();
        for (Control c:gc.getControls()) {
          if (c instanceof SubmitControl && "s-submit".equals(c.getType().getStyle().getCssClass())) {
            jobj.put("submitLabel", c.getLabel());
            jobj.put("submitName", c.getType().getExtId());
            break;
          } 
        }
        jobj.put("saveLabel", flr.getString("Save"));        
        if (ca.getBackUrl() != null && ca.getBackUrl().length() > 0) {
          // The back URL is URL-encoded as UTF-8 before it is stored as cancelUrl.
          jobj.put("cancelUrl", URLEncoder.encode(ca.getBackUrl(), "utf-8"));
        }
      } else {
        jobj.put("submitLabel", FlowsUtil.translateTemplate(ca.getFlow(),ca.getFlow().getCurrent().getButtonLabel()));
        // The current activity's type is cast to FormActivityType to read the reject and save
        // labels.
        jobj.put("rejectLabel", FlowsUtil.translateTemplate(ca.getFlow(), ((FormActivityType)ca.getFlow().getCurrent().getType()).getRejectButtonLabel()));

        String saveLabel = ((FormActivityType)ca.getFlow().getCurrent().getType()).getButtonLabelSave();
        // Uses "Save" when the activity defines no save label; the template translation is applied
        // either way.
        jobj.put("saveLabel", FlowsUtil.translateTemplate(ca.getFlow(), saveLabel != null ? saveLabel : "Save"));

        // The adapter is switched to the flow's configuration, so cancelUrl comes from the flow's
        // back URL rather than the form's.
        ca = ConfigurationAdapter.get(ca.getFlow());
        if (ca.getBackUrl() != null && ca.getBackUrl().length() > 0) {
          jobj.put("cancelUrl", URLEncoder.encode(ca.getBackUrl(), "utf-8"));
        }
      }
      // These three labels are added in both branches, with or without a flow.
      jobj.put("backLabel", flr.getString("Back"));      
      jobj.put("nextLabel", flr.getString("Next"));        
      jobj.put("previousLabel", flr.getString("Prev"));         
    } catch (JSONException e) {
      // JSON errors are rethrown as ServletException so callers only handle servlet errors.
      throw new ServletException(e);
    }
    return jobj;
  }

  // determine if this case is visible - has at least one authorized, visible control
  private static boolean analyze(SwitchCase swc) {
    Iterator<Control> children = swc.getControls().iterator();
    while (children.hasNext()) {
      Control c = children.next();
      VirtualControl vc = (VirtualControl)c;
      if (vc.getControl().isAuthorized() && vc.getControl().isVisible()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Collects form-level state in order: the id, then the print, save and load labels (only when a
   * locale resolver exists), then login, challenge, read-only, submission and theme flags, then
   * warnings, position settings and the color scheme. After that come the removed control ids and,
   * finally, the per-control state from the traversal.
   */
  public static JSONObject generateState(Form form, String themeId, String themeBaseUrl, String loggedInAs) throws ServletException {
    try {
      FormType ft = form.getType();
      
      InitialStateAccumulator accumulator = FormsUtil.getInitialStateAccumulator(form);
      JSONObject parent = new JSONObject();
      parent.put("id", form.getId());
      FormLocaleResolver flr = FormLocaleResolver.get(form);
      if (flr != null) {
        parent.put("print", flr.getString("print"));
        parent.put("save", flr.getString("save"));
        parent.put("load", flr.getString("load"));
      }

      // The user entry is the localized text for "logout " followed by the login name; it is added
      // only when a resolver exists, the form type shows authentication and the name is not empty.
      if (flr != null && ft.isShowAuth() && loggedInAs != null && loggedInAs.length() > 0) {
        parent.put("user", flr.getString("logout ")+loggedInAs);
      }
      
      // A null or empty login name marks the state as anonymous.
      if (loggedInAs == null || loggedInAs.length() == 0) {
        parent.put("anonymous", true);
      }
      
      if (ft.isChallengeRequired()) {
        parent.put("challenge", true);
      }

      if (form.getRootControl().isReadOnly()) {
        parent.put("readOnly", true);
      }

      if (form.getSubmissionId()!=null) {
        parent.put("submissionId",form.getSubmissionId());
      }

      if (themeId != null) {
        parent.put("themeId", themeId);
        // themeBaseUrl is only sent together with a themeId.
        if(themeBaseUrl != null) {
          parent.put("themeBaseUrl", themeBaseUrl);
        }
      }

      ConfigurationAdapter ca = 
        ConfigurationAdapter.get(form);
      if (ca.getWarning() != null && ca.getWarning().length() > 0) {
        parent.put("warning", ca.getWarning());
      }
      
      // A warning on the flow's configuration is reported as an action error, separate from the
      // form's own warning above.
      if (ca.getFlow() != null) {
        ConfigurationAdapter cfa = 
          ConfigurationAdapter.get(ca.getFlow());
        if (cfa.getWarning() != null && cfa.getWarning().length() > 0) {
          parent.put("actionError", true);
          parent.put("actionErrorMessage", cfa.getWarning());
        }
      }

      parent.put("unsavedWarning", FormsUtil.isUnsavedChangesWarningEnabled(form));
      
      if(ca.getWidth()!=null && ca.getWidth().length()>0) {
        parent.put("dynawidth", ca.getWidth());
      }
      
      // With a flow, the position settings and the color scheme come from the current activity
      // type and the flow configuration; without one, from the form type and the form
      // configuration. In both cases the timeout is sent only when it is above zero, and the
      // interval only when the period is CUSTOM and the interval is above zero.
      if (ca.getFlow() != null) {
        ActivityType at = ca.getFlow().getCurrent().getType();
        if (at.getPositionPeriod() != null) {
          parent.put("positionPeriod", at.getPositionPeriod().getLiteral()); 
        }
        if (at.getPositionTimeout() > 0 ) {
            parent.put("positionTimeout", at.getPositionTimeout());
        }
        if (PositionPeriod.CUSTOM.equals(at.getPositionPeriod())) {
          if (at.getPositionInterval() > 0 ) {
            parent.put("positionInterval", at.getPositionInterval());
          }
        }
        if (at.isPositionEnhanced()) {
          parent.put("positionEnhanced", true);
        }
        
        ConfigurationAdapter fc = ConfigurationAdapter.get(ca.getFlow());
        if (fc.getColorScheme() != null) {
          parent.put("colorScheme", fc.getColorScheme().getName());
        }
      } else {
        if ( ft.getPositionPeriod() != null ) {
          parent.put("positionPeriod", ft.getPositionPeriod().getLiteral());
        }
        if ( ft.getPositionTimeout() > 0 ) {
          parent.put("positionTimeout", ft.getPositionTimeout());
        }
        if (PositionPeriod.CUSTOM.equals( ft.getPositionPeriod())) {
          if ( ft.getPositionInterval() > 0 ) {
            parent.put("positionInterval", ft.getPositionInterval());
          }
        }
        if ( ft.isPositionEnhanced()) {
          parent.put("positionEnhanced", true);
        }
        if (ca.getColorScheme() != null) {
          parent.put("colorScheme", ca.getColorScheme().getName());
        }
      }

      // Each removed id is added as a string; a single id stays a plain value, and several ids
      // become an array.
      for (Object o : form.getInitialState().getRemovedIds()) {
        parent.accumulate("removedControls", o.toString());
      }
      // The traversal runs only when the form is not set to use defaults. The flag is cleared
      // afterwards in every case, so the next call for the same form traverses the controls.
      if (!form.isUseDefaults()) {
        new ETraversor(new ControlStateGeneratorInit(accumulator, form), 
            ETraversorStrategy.VISIT_CONTROL_STRATEGY).
            traverse(form.getRootControl(), parent);
      }
      form.setUseDefaults(false);
      // Any rule trace returned by FormRuleListener.flush for this form is added as ruleTrace.
      String trace = FormRuleListener.flush(form);
      if (trace != null) {
        parent.put("ruleTrace", trace);
      }
      return parent;
    } catch (JSONException e) {
      throw new ServletException(e);
    }
  }
  
  /**
   * Values (plus commentValue for selects) are marked only when generateStateForValues is set, and
   * valid and status are always marked. Values are removed after these additions, so an
   * unauthorized control does not send values through this accumulator.
   */
  public JSONObject visitIn(Control control, EVisitorContext<JSONObject> context) throws JSONException {
    if (generateStateForValues && 
        (control instanceof InputControl ||
         control instanceof TextareaControl ||
         control instanceof SelectControl)) {
      accumulator.addUpdate(control, "values");
      if (control instanceof SelectControl) {
        accumulator.addUpdate(control, "commentValue");
      }
    }
    
    // always send valid and status
    accumulator.addUpdate(control, "valid");
    accumulator.addUpdate(control, "status");
    // disabled by parents - if this control got disabled only because of parents
    if (FormsUtil.hasDisabledAscendentParents(control)) {
      accumulator.addUpdate(control, "enabled");
    }
    if (!(control.isAuthorized())) {
      accumulator.removeUpdate(control, "values");
    }    
    
    // Passes the visitor's flow, which is null unless the constructor found one.
    JSONObject jsonObj = generateState(control, accumulator, flow);
 
    // Controls inside a repeat report the repeat's id as rcid, or the table's id when the repeat
    // sits in a TableControl. rIndex is the control's position among the repeat's children; for
    // example, the third row gives 2.
    if (control.getParentControl() != null && control.getParentControl() instanceof RepeatControl) {
      if (control.getParentControl().getParentControl() instanceof TableControl) {
        jsonObj.put("rcid", control.getParentControl().getParentControl().getId());
      } else {
        jsonObj.put("rcid", control.getParentControl().getId()); 
      }
      jsonObj.put("rIndex", control.getParentControl().getControls().indexOf(control));
    }

    // Only controls with at least one state key are emitted; the id is added after this check, so
    // it never makes an empty state count.
    if (jsonObj.length() > 0) {
      jsonObj.put("id", control.getId());
      context.getParentState().accumulate("controls", jsonObj);
    }
    // Returns the parent object, so sibling controls accumulate into the same "controls" entry.
    return context.getParentState();
  }
  
  /**
   * The features list may be null when nothing was marked for this control. Upload and
   * data-visualisation controls still get their special entries, and everything else comes from
   * the marked features.
   */
  public static JSONObject generateState(Control c, InitialStateAccumulator accumulator, Flow flow) throws JSONException {
    JSONObject j = new JSONObject(); 
    List<String> features = (List) accumulator.getUpdates().get(c.getId());
    if (c instanceof UploadControl) {
      // Attachments are listed only for bound upload controls; each value is taken as an
      // attachment id, and ids with no matching attachment are skipped.
      boolean isBoundControl = (c.getBinding() != null && c.getBinding().getNode() != null);
      if (isBoundControl) {
        JSONArray ats = new JSONArray();
        for (Object o : c.getValues()) {
          String attachmentId = (String)o;
          Attachment a = Utilities.findAttachment(c.getForm(), attachmentId); 
          if (a != null) {
            JSONObject atInfo = new JSONObject();
            // The filename falls back to the attachment's name and the original filename falls
            // back to that; the display name is shortened with dotdotdot to 30.
            String attachmentFileName = MimeUtil.getContentTypeParameter(a.getContentType(),"filename", a.getName());
            String fileName = MimeUtil.getContentTypeParameter(a.getContentType(),"origFileName", attachmentFileName);
            atInfo.put("name", Utilities.dotdotdot(fileName, 30));
            String contentType = a.getContentType();
            // Content-type parameters are cut off, so "text/plain;filename=a.txt" becomes
            // "text/plain".
            if (contentType != null && contentType.indexOf(';') >= 0) {
              contentType = contentType.substring(0, contentType.indexOf(';'));
            }
            atInfo.put("type", contentType);
            atInfo.put("fullname", fileName);
            atInfo.put("attachmentFileName", attachmentFileName);
            atInfo.put("id", a.getId());
            ats.put(atInfo);
          }  
        }
        j.put("attachments", ats);
      }
      // For uploads, enabled is read and sent whether or not it was marked, and forced to "false"
      // when an ancestor is disabled.
      Object v = c.eGet(c.eClass().getEStructuralFeature("enabled"));
      if (v != null) {
        j.put("enabled",v.toString());
        if (FormsUtil.hasDisabledAscendentParents(c)) {
          j.put("enabled","false");
        }
      }
    }
    // always send configOptions for data visualization components
    if (c instanceof DataVisComponent) {
        DataVisComponent d = ((DataVisComponent)c);
        j.put("configOptions", d.getConfigOptions());
    }
    // features may be missing for this control
    if (features != null) {
      for (String feature : features) {
        if (! feature.equals("options")) {
          // Each feature name must be a structural feature of the control's EMF class.
          Object v = c.eGet(c.eClass().getEStructuralFeature(feature));
          if (v != null) {
            if (v instanceof EList) {
              JSONArray jarr = new JSONArray();
              j.put(feature, jarr);
              EList l = (EList) v;
              for (Object o : l) {
              	if (o instanceof String) {
	                // Line and paragraph separator characters in list strings are replaced by
	                // "\n", so the text arrives with ordinary line breaks.
	                String cleaned = ((String) o).replaceAll("\u2028", "\n").replaceAll("\u2029", "\n");
	                jarr.put(cleaned);
              	} else {
              		jarr.put(o);
              	}
              }
            } else {
               if ("enabled".equals(feature)) {
                j.put("enabled",v.toString());
                if (FormsUtil.hasDisabledAscendentParents(c)) {
                  j.put("enabled","false");
                }
              } else {
                // A true transientDisabled is sent as enabled "false" with no transientDisabled
                // key; a false value sends nothing.
                if ("transientDisabled".equals(feature)) {
                  if (Boolean.TRUE.equals(v)) {
                    j.put("enabled","false");
                  }
                } else {
                   if ("signDate".equals(feature)) {
                    // The date is formatted from getSignDate() using the shared signDF format, not
                    // from the reflected value.
                    j.put("signDate", ControlSignResource.signDF.format(c.getSignDate()));
                  } else {
                    j.put(feature,v.toString());
                  }                  
                }
              }
            }
            
            // After values are written, inputs with the date display type also get dateValues from
            // the binding, and selects get commentValue. Form viewers under a flow have values
            // replaced by the generated form's name when the type has a generated form URI.
            if (feature.equals("values")) {
              if (c instanceof InputControl) {
                ControlType ct = c.getType();
                if (TextDisplayTypes.DATE_LITERAL.toString().equals(ct.getDisplayType())) {
                  
                  List<String> el = c.getBinding().getValuesAsStringList();
                  JSONArray jarr = new JSONArray();
                  j.put("dateValues", jarr);
                  for (Object o : el) {
                    jarr.put(o);
                  }
                }
              } else if (c instanceof SelectControl) {
                j.put("commentValue", ((SelectControl)c).getCommentValue());
              } else {
                if (flow != null && c instanceof FormViewerControl) {
                  FormViewerControlType fvct = (FormViewerControlType)c.getType();
                  if (fvct.getGeneratedFormUri() != null) {
                    j.put("values", FlowsUtil.getGeneratedFormNameFromUri((FormGenerationContainer)flow.getType(), fvct.getGeneratedFormUri()));
                  }
                }
              }
            }
          } else {
            // In org.json, putting a null value removes the key, so a feature whose value is null
            // ends up absent from the object.
            j.put(feature,(Object) null);
          }    
        } else {
          // The "options" feature is sent as two parallel arrays, so the label and value at the
          // same index belong to one item; the control must be a SelectControl.
          JSONArray jl = new JSONArray();
          JSONArray jv = new JSONArray();
          j.put("itemLabels", jl);
          j.put("itemValues", jv);
          for (Object o : (((SelectControl)c).getSelectItems())) {
            SelectItem s = (SelectItem)o;
            jl.put(s.getLabel());
            jv.put(s.getValue());
          }          
        }
      }
    }
    return j;
  }
}
