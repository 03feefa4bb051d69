/*
 * Answers GET with the ids and labels of controls on a flow's forms, as text made of x= followed
 * by a JSON object whose names array holds id and name pairs. The comma-separated controlTypes
 * parameter names classes in the form type package to keep. quickApprove switches to an
 * approval-control filter and passes false as the lister's last flag. With an activity request
 * attribute only that activity's form is scanned; otherwise each activity type of the flow stored
 * under flowAttribute is scanned. filterControls feeds one shared sorted map, so the output
 * follows its key order with one entry per key.
 */
package com.galranex.forms.web;

import com.obvefen.wizards.ApproveRejectSetupWizard;
import com.galranex.ecore.ETraversorCriteria;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.ui.util.VisitorUtilities;
import com.galranex.forms.ui.util.VisitorUtilities.ControlTypeIdsLister;
import com.galranex.forms.ui.util.VisitorUtilities.IncludeControlInList;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowControlsResource extends Resource {

    /**
     * One filter instance is created per resource and reused by every quickApprove request; it
     * accepts a control only when the approve/reject wizard's quick-view check passes.
     */
    private VisitorUtilities.IncludeControlInList quickApproveControlsLister = new VisitorUtilities().new IncludeControlInList() {
        @Override
        public boolean includeControlTypeInList(ControlType ct){
            return ApproveRejectSetupWizard.validateQuickViewApprovalControlType(ct);
        }
    };

    /**
     * flowAttribute names the request attribute holding the Flow, which is used only when no
     * activity attribute is present.
     */
    public FlowControlsResource(String flowAttribute) {
        super();

        handle("GET",new Handler() {
            public void handle(String path,HttpServletRequest request,HttpServletResponse response) throws ServletException {
                try {
                    String[] controlTypeList = null;
                    // Split on commas without trimming, so "TextField,Button" gives two names,
                    // while a space after a comma becomes part of a name and makes Class.forName
                    // fail.
                    if (request.getParameter("controlTypes") != null) {
                      controlTypeList = request.getParameter("controlTypes").split(",");
                    }
                    else{
                      controlTypeList = new String[0];                      
                    }
                    final Set<Class<?>> includeTypes = new HashSet<>();
                    for (String t : controlTypeList) {
                        // Each name is resolved in the form type package; an unknown name throws
                        // ClassNotFoundException, which the handler wraps as a ServletException.
                        includeTypes.add(Class.forName("com.galranex.forms.form.type."+t));
                    }
                    // case-insensitive order that still keeps keys differing only in case apart
                    Map<String, String> idsAndLabels = 
                      new TreeMap<>(new Comparator<String>() {

                      @Override
                      public int compare(String o1, String o2) {
                        // Keys equal ignoring case fall back to case-sensitive compareTo, and all
                        // others use case-insensitive order. E.g. Name and name are both kept,
                        // with Name first, and abc sorts before Abd.
                        if (o1.equals(o2) || !o1.equalsIgnoreCase(o2)) {
                          return String.CASE_INSENSITIVE_ORDER.compare(o1, o2 );
                        }
                        return o1.compareTo(o2);
                      }
                    });
                    IncludeControlInList controlTypesLister = null;
                    boolean listExtIds = true;
                    // Only the presence of quickApprove matters, so even an empty value selects
                    // the approval filter over any controlTypes.
                    if (request.getParameter("quickApprove") != null) {
                      controlTypesLister = quickApproveControlsLister;
                      listExtIds = false;
                    }
                    else if (!includeTypes.isEmpty()) {
                      controlTypesLister = new VisitorUtilities().new IncludeControlInList(){
                       public boolean includeControlTypeInList(ControlType ct){
                           // isInstance also accepts subclasses of a listed type.
                           for(Class<?> t : includeTypes){
                               if(t.isInstance(ct))
                                   return true;
                           }
                           return false;
                       }
                     };
                    }
                    Activity activity = (Activity)request.getAttribute("activity");
                    if(activity==null) {
                        // Without an activity, a Flow must be stored under flowAttribute; a null
                        // one ends in a NullPointerException that surfaces as a ServletException.
                        Flow flow = (Flow)request.getAttribute(flowAttribute);
                        FlowType ft = flow.getType();
                        for(ActivityType at : ft.getActivityTypes()) {
                          filterControls(idsAndLabels, controlTypesLister, at, listExtIds);
                        }
                    } else {
                        ActivityType at = activity.getType();
                        // A virtual activity type is replaced by its virtual node before its form
                        // is scanned.
                        at = at.isVirtual()?at.getVirtualNode():at;
                          filterControls(idsAndLabels, controlTypesLister, at, listExtIds);
                    }
                    
                    // Entries are written in the map's sorted order.
                    JSONArray extIdsJSON = new JSONArray();
                    Iterator<Entry<String, String>> it = idsAndLabels.entrySet().iterator();
                    while(it.hasNext()){
                        Entry<String, String> e = it.next();
                        JSONObject jo = new JSONObject();
                        jo.put("id", e.getKey());
                        jo.put("name", e.getValue());
                        extIdsJSON.put(jo);
                    }
                    response.setContentType("text/json; charset=utf-8");
                    // The body is x= followed by the JSON, e.g.
                    // x={"names":[{"id":"a","name":"A"}]}, encoded as UTF-8.
                    response.getOutputStream().write(("x=" + new JSONObject().put("names", extIdsJSON).toString()).getBytes("utf-8"));

                }catch (Exception e) {
                    throw new ServletException(e);
                }
            }

            // Only non-virtual form activity types contribute, and all of them write into the same
            // map, so a key seen on several forms appears once.
            private void filterControls(Map<String, String> idsAndLabels, IncludeControlInList includer,
                ActivityType at, boolean listExtIds) {
              if (at instanceof FormActivityType) {
                    FormActivityType fat = (FormActivityType)at;
                    if(!fat.isVirtual()){
                        ControlTypeIdsLister lister = new VisitorUtilities().new ControlTypeIdsLister(idsAndLabels);
                        if(includer==null) {
                            // A null includer takes the two-argument call, which lists every
                            // control type with no filter.
                            lister.listControlTypeIds(fat.getFormType().getFormType().getRootControlType(), false);
                        } else {
                            lister.listControlTypeIds(fat.getFormType().getFormType().getRootControlType(),
                                ETraversorCriteria.VISIT_NON_REPEAT_CONTROL_TYPE_STRATEGY, includer, listExtIds);
                        }
                    }
                }
            }
        });
    }
}
