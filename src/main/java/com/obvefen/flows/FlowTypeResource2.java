/*
 * Applies edits from the flow-type settings form to the flow type. A PUT with edit=true carries
 * the form as a JSON "state" parameter. The flow, user, tenant admin user and application come
 * from request attributes set earlier in the chain. Each key is copied onto the flow type, its
 * style, or the flow's configuration adapter. Values that are normalized or rejected are written
 * back into the same state object, which is returned to the client as the response.
 */
package com.obvefen.flows;

import com.obvefen.flows.service.FlowService;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.FlowKind;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.PrintOrientations;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.User;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.FormTypeResource2;
import com.galranex.forms.web.LoadCurrentThemeFilter;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only a PUT handler is registered, so this resource answers no other method.
 */
public class FlowTypeResource2 extends Resource {

  public FlowTypeResource2() {
    handle("PUT", new Handler() {
      public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // These attributes must already be on the request. The flow is dereferenced on the next
        // line, and the application is dereferenced in the color scheme fallback below, so a
        // missing one fails with a NullPointerException rather than an error page.
        User user = (User)request.getAttribute("com.galranex.forms.user.User");
        User tenantAdminUser = (User)request.getAttribute("tenantAdminUser");
        Application application = (Application)request.getAttribute("com.galranex.forms.user.Application");
        Flow flow = (Flow)request.getAttribute("flow");
        // The flow's configuration adapter receives the resolved color scheme near the end of the
        // handler.
        ConfigurationAdapter ca = ConfigurationAdapter.get(flow);

        String edit = request.getParameter("edit");

        // Any other value, including a missing parameter, falls through to the "Service not
        // available." ServletException.
        if("true".equals(edit) ) {
          FlowType editingFlowType = flow.getType();
          try{
            // json encoded
            String stateParameter = request.getParameter("state");
            // With no state, the handler only logs and returns. Nothing has been changed yet and
            // no body is written, so the client gets an empty response.
            if(stateParameter == null || stateParameter.length() == 0) {
              FlowService.LOGGER.warn("Null state parameter for request : " + request.getRequestURI());
              return;
            }
            // Creating the style up front lets every getStyle() call in the print section below
            // skip its own null check.
            if(editingFlowType.getStyle() == null){
              editingFlowType.setStyle(FormTypeFactory.eINSTANCE.createStyleType());
            }

            // Malformed JSON, or any later JSONException, is wrapped into a ServletException at
            // the end. Nothing is rolled back, so settings applied before the failure stay on the
            // flow type.
            JSONObject state = new JSONObject(stateParameter);

            // Name and description change only when their key is present and non-null. A missing
            // key keeps the old value, unlike most settings below, which are cleared when missing.
            if(!state.isNull("name"))
              editingFlowType.setName(state.getString("name") );

            if(!state.isNull("description"))
              editingFlowType.setDescription(state.getString("description") );

            if(!state.isNull("extId")) {
              String extId = state.getString("extId");
              // If normalization returns null or an empty string, the current extId is kept rather
              // than blanked.
              extId = FormsUtil.toValidQName(extId);
              if(extId != null && extId.length()>0) {
                // Update extid
                editingFlowType.setExtId(extId);
              }
              // Whether the new value was accepted or the old one kept, the client receives the
              // extId actually stored. For example, input that normalizes to "" comes back as the
              // previous extId.
              state.put("extId", editingFlowType.getExtId()); /* send the normalized id back to the client */

              // update document type and root element names
              DocumentType dt = FormsUtil.findFromScratchDocumentType(editingFlowType);
              dt.setName(editingFlowType.getExtId());
              dt.getRootElementType().setName(editingFlowType.getExtId());
              Document d = FormsUtil.findDocumentInstance(editingFlowType.getDefaultFlow(), dt);
              d.getRootElement().setName(editingFlowType.getExtId());
            }

            // Execution properties

            // deploy state
            if(!state.isNull("e-deploy")) {
              // From here through the print settings, a missing or JSON-null key clears the
              // setting to null, so the client must resend every value on each save.
              editingFlowType.setDeployState(DeployState.get(state.getString("e-deploy")));
            }
            else {
              editingFlowType.setDeployState(null);
            }

            if(!state.isNull("e-task-template")) {
              editingFlowType.setTaskTemplate(state.getString("e-task-template"));
            }
            else {
              editingFlowType.setTaskTemplate(null);
            }

            if(!state.isNull("e-tracking-id")) {
              editingFlowType.setTrackingId(state.getString("e-tracking-id"));
            }
            else {
              editingFlowType.setTrackingId(null);
            }

            if(!state.isNull("e-tracking-url")) {
              editingFlowType.setTrackingUrl(state.getString("e-tracking-url"));
            }
            else {
              editingFlowType.setTrackingUrl(null);
            }

            if(!state.isNull("e-display-message")) {
              editingFlowType.setDisplayMessage(state.getString("e-display-message"));
            }
            else {
              editingFlowType.setDisplayMessage(null);
            }

            if(!state.isNull("e-navigation")) {
              // Navigation is the exception: a missing value falls back to
              // FORWARD_IF_VALID_LITERAL instead of null.
              editingFlowType.setFlowKind(FlowKind.get(state.getString("e-navigation")));
            }
            else {
              editingFlowType.setFlowKind(FlowKind.FORWARD_IF_VALID_LITERAL);
            }

            // Appearance properties: a flag is on whenever its key is present
            if(!state.isNull("showPrint"))
              editingFlowType.setPrintable(true);
            else
              editingFlowType.setPrintable(false);

            // As with showPrint, only the presence of the key matters and its value is ignored:
            // {"showLogo": false} still turns the flag on. Only an absent or JSON-null key turns
            // it off.
            if(!state.isNull("showLogo"))
              editingFlowType.setShowPoweredBy(true);
            else
              editingFlowType.setShowPoweredBy(false);

            if(!state.isNull("showSaveSwitch"))
              editingFlowType.setShowSaveSwitch(true);
            else
              editingFlowType.setShowSaveSwitch(false);

            if(!state.isNull("showAuth"))
              editingFlowType.setShowAuth(true);
            else
              editingFlowType.setShowAuth(false);

            if(!state.isNull("showInTaskList"))
              editingFlowType.setShowInTaskList(true);
            else
              editingFlowType.setShowInTaskList(false);

            // The form key forceAuth drives the sso_prohibited flag.
            if(!state.isNull("forceAuth"))
              editingFlowType.setSso_prohibited(true);
            else
              editingFlowType.setSso_prohibited(false);

            if(!state.isNull("decorated"))
              editingFlowType.setDecorated(true);
            else
              editingFlowType.setDecorated(false);

            if(!state.isNull("enhancedAccessibility"))
              editingFlowType.setEnhancedAccessibility(true);
            else
              editingFlowType.setEnhancedAccessibility(false);

            if(!state.isNull("fastForward"))
              editingFlowType.setFastForward(true);
            else
              editingFlowType.setFastForward(false);

            // The key createTaskForFirstStep drives setCreateTaskForFirstActivity.
            if(!state.isNull("createTaskForFirstStep"))
              editingFlowType.setCreateTaskForFirstActivity(true);
            else
              editingFlowType.setCreateTaskForFirstActivity(false);

            if(!state.isNull("saveOnNav"))
              editingFlowType.setSaveOnNavigation(true);
            else
              editingFlowType.setSaveOnNavigation(false);

            // Unlike the presence flags above, this one reads the value with optString. An empty
            // string or an absent key (optString gives "") turns PDF saving off, and any non-empty
            // text turns it on.
            String savePdf = state.optString("savePDF");
            if(savePdf != null && savePdf.length()>0) {
              editingFlowType.setSavePdf(true);
            }
            else {
              editingFlowType.setSavePdf(false);
            }

            String savePdfName = state.optString("savePDF-name");
            // An empty name is stored as null rather than "".
            if(savePdfName != null && savePdfName.length()>0) {
              editingFlowType.setSavePdfName(savePdfName);
            }
            else {
              editingFlowType.setSavePdfName(null);
            }

            // layout & print properties

            if(!state.isNull("printfont")) {
              // The print font and the four margins are stored as the raw strings sent, with no
              // format check.
              editingFlowType.getStyle().setPrintFont(state.getString("printfont"));
            }
            else {
              editingFlowType.getStyle().setPrintFont(null);
            }

            if(!state.isNull("printorientation")) {
              editingFlowType.getStyle().setPrintOrientation(PrintOrientations.get(state.getString("printorientation")));
            }
            else {
              editingFlowType.getStyle().setPrintOrientation(null);
            }

            if(!state.isNull("print-margin-top")) {
              editingFlowType.getStyle().setPrintMarginTop(state.getString("print-margin-top"));
            }
            else {
              editingFlowType.getStyle().setPrintMarginTop(null);
            }

            if(!state.isNull("print-margin-bottom")) {
              editingFlowType.getStyle().setPrintMarginBottom(state.getString("print-margin-bottom"));
            }
            else {
              editingFlowType.getStyle().setPrintMarginBottom(null);
            }

            if(!state.isNull("print-margin-left")) {
              editingFlowType.getStyle().setPrintMarginLeft(state.getString("print-margin-left"));
            }
            else {
              editingFlowType.getStyle().setPrintMarginLeft(null);
            }

            if(!state.isNull("print-margin-right")) {
              editingFlowType.getStyle().setPrintMarginRight(state.getString("print-margin-right"));
            }
            else {
              editingFlowType.getStyle().setPrintMarginRight(null);
            }

            if(!state.isNull("print-header-left")) {
              // The previous value is captured first so it can be echoed back if the new text is
              // rejected.
              String oldPropValue = editingFlowType.getStyle().getPrintHeaderLeft();
              try {
                String s = state.getString("print-header-left");
                // Check html validity of the string
                FormsUtil.parseString("<span>" + s + "</span>");
                // Reached only when the parse did not throw, so the stored header always passed
                // the check.
                editingFlowType.getStyle().setPrintHeaderLeft(s);
              }
              catch(Exception e) {
                // not a valid string.
                // revert back to previous value.
                state.put("print-header-left", oldPropValue != null? oldPropValue : "");
              }
            }
            else {
              editingFlowType.getStyle().setPrintHeaderLeft(null);
            }

            // Same validate-or-revert handling as the left header.
            if(!state.isNull("print-header-center")) {
              String oldPropValue = editingFlowType.getStyle().getPrintHeaderCenter();
              try {
                String s = state.getString("print-header-center");
                // Check html validity of the string
                FormsUtil.parseString("<span>" + s + "</span>");
                editingFlowType.getStyle().setPrintHeaderCenter(s);
              }
              catch(Exception e) {
                // not a valid string.
                // revert back to previous value.
                state.put("print-header-center", oldPropValue != null? oldPropValue : "");
              }
            }
            else {
              editingFlowType.getStyle().setPrintHeaderCenter(null);
            }

            // Same validate-or-revert handling as the left header.
            if(!state.isNull("print-header-right")) {
              String oldPropValue = editingFlowType.getStyle().getPrintHeaderRight();
              try {
                String s = state.getString("print-header-right");
                // Check html validity of the string
                FormsUtil.parseString("<span>" + s + "</span>");
                editingFlowType.getStyle().setPrintHeaderRight(s);
              }
              catch(Exception e) {
                // not a valid string.
                // revert back to previous value.
                state.put("print-header-right", oldPropValue != null? oldPropValue : "");
              }
            }
            else {
              editingFlowType.getStyle().setPrintHeaderRight(null);
            }


            // The three footers repeat the header handling: the text is parsed inside a span, and
            // a parse failure reverts the state key to the stored value.
            if(!state.isNull("print-footer-left")) {
              String oldPropValue = editingFlowType.getStyle().getPrintFooterLeft();
              try {
                String s = state.getString("print-footer-left");
                // Check html validity of the string
                FormsUtil.parseString("<span>" + s + "</span>");
                editingFlowType.getStyle().setPrintFooterLeft(s);
              }
              catch(Exception e) {
                // not a valid string.
                // revert back to previous value.
                state.put("print-footer-left", oldPropValue != null? oldPropValue : "");
              }
            }
            else {
              editingFlowType.getStyle().setPrintFooterLeft(null);
            }

            // Same validate-or-revert handling as the left footer.
            if(!state.isNull("print-footer-center")) {
              String oldPropValue = editingFlowType.getStyle().getPrintFooterCenter();
              try {
                String s = state.getString("print-footer-center");
                // Check html validity of the string
                FormsUtil.parseString("<span>" + s + "</span>");
                editingFlowType.getStyle().setPrintFooterCenter(s);
              }
              catch(Exception e) {
                // not a valid string.
                // revert back to previous value.
                state.put("print-footer-center", oldPropValue != null? oldPropValue : "");
              }
            }
            else {
              editingFlowType.getStyle().setPrintFooterCenter(null);
            }

            // Same validate-or-revert handling as the left footer.
            if(!state.isNull("print-footer-right")) {
              String oldPropValue = editingFlowType.getStyle().getPrintFooterRight();
              try {
                String s = state.getString("print-footer-right");
                // Check html validity of the string
                FormsUtil.parseString("<span>" + s + "</span>");
                editingFlowType.getStyle().setPrintFooterRight(s);
              }
              catch(Exception e) {
                // not a valid string.
                // revert back to previous value.
                state.put("print-footer-right", oldPropValue != null? oldPropValue : "");
              }
            }
            else {
              editingFlowType.getStyle().setPrintFooterRight(null);
            }
            if(editingFlowType.getStyle() == null){
              editingFlowType.setStyle(FormTypeFactory.eINSTANCE.createStyleType());
            }
            //reuse for container
            FormTypeResource2.setupWidth(state, editingFlowType);

            if(!state.isNull("theme")) {
              String theme = state.getString("theme");
              User obvefenUser = (User)request.getAttribute("obvefenUser");
              if(theme != null && theme.length()!=0) {
                // The || short-circuits, so the theme is offered to the application first, then
                // the user, then the obvefen user, and stops at the first setTheme that returns
                // true. If all three return false, nothing changes and the cache is left as is.
                if(Utilities.setTheme(application, editingFlowType, theme) || Utilities.setTheme(user, editingFlowType, theme)
                    || Utilities.setTheme(obvefenUser, editingFlowType, theme)) {
                  //removing the old theme, since we want the new theme to be picked up
                  String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();
                  CacheUtil.clearFlowCache(cachePath, user, application, editingFlowType);

                  ConfigurationAdapter fc = ConfigurationAdapter.get(flow);
                  // Removing the theme stored on the flow itself lets the type-level theme just
                  // set take effect.
                  fc.setTheme(null); // remove on-flow theme
                }
              }
              else {
                // An empty theme string is handled like a missing key: the type theme is cleared,
                // the cache is dropped, and the flow's own theme is removed.
                editingFlowType.setTheme(null);
                String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();
                CacheUtil.clearFlowCache(cachePath, user, application, editingFlowType);

                ConfigurationAdapter fc = ConfigurationAdapter.get(flow);
                fc.setTheme(null); // remove on-flow theme
              }
            }
            else {
              editingFlowType.setTheme(null);
              String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();
              CacheUtil.clearFlowCache(cachePath, user, application, editingFlowType);

              ConfigurationAdapter fc = ConfigurationAdapter.get(flow);
              fc.setTheme(null); // remove on-flow theme
            }

            // Set only when the requested id differs from the stored one. The flag is still set
            // when the new id is not found and the style's id ends up cleared.
            boolean colorSchemeRefresh = false;
            if(!state.isNull("colorScheme")){
              if(editingFlowType.getStyle() == null){
                editingFlowType.setStyle(FormTypeFactory.eINSTANCE.createStyleType());
              }
              String ocsid = editingFlowType.getStyle().getColorScheme();
              String csid = state.getString("colorScheme");
              if(StringUtil.areStringsDifferent(ocsid, csid)) {
                colorSchemeRefresh=true;
              }
              // The id is looked up using the current user, the tenant admin user and the global
              // user.
              ColorScheme cs=LoadCurrentThemeFilter.findStyleById(user, tenantAdminUser, ApplicationContainer.getGlobalUser(), csid);
              // A found scheme is both stored by id on the style and applied to the flow's
              // configuration adapter.
              if(cs != null){
                editingFlowType.getStyle().setColorScheme(csid);
                ca.setColorScheme(cs);
              }
              else{
                // For an unknown id, the adapter gets the application's scheme, or the default
                // scheme when the application has none. The style's own id is cleared so the type
                // inherits.
                if(application.getColorScheme() != null){
                  ca.setColorScheme(LoadCurrentThemeFilter.findStyleById(user, tenantAdminUser, ApplicationContainer.getGlobalUser(), application.getColorScheme()));
                  editingFlowType.getStyle().setColorScheme(null);
                }
                else{
                  ca.setColorScheme(LoadCurrentThemeFilter.getDefaultColorScheme());
                  editingFlowType.getStyle().setColorScheme(null);
                }
              }
            }
            else{
              // A missing colorScheme key uses the same fallback as an unknown id.
              if(application.getColorScheme() != null){
                ca.setColorScheme(LoadCurrentThemeFilter.findStyleById(user, tenantAdminUser, ApplicationContainer.getGlobalUser(), application.getColorScheme()));
                editingFlowType.getStyle().setColorScheme(null);
              }
              else{
                ca.setColorScheme(LoadCurrentThemeFilter.getDefaultColorScheme());
                editingFlowType.getStyle().setColorScheme(null);
              }
            }

            if(colorSchemeRefresh) {
              // Tells the client the color scheme id changed.
              state.put("colorSchemeRefresh", true);
            }

            // The body is "x=" followed by the JSON state, so a client must strip that prefix
            // before parsing, despite the JSON content type.
            String json = "x=" + state.toString();

            response.setContentType("text/json; charset=utf-8");
            response.getOutputStream().write(json.getBytes("utf-8"));
          } catch (JSONException e) {
            throw new ServletException(e);
          }
        } else {
          // Any PUT without edit=true is rejected here.
          throw new ServletException("Service not available.");
        }
      }
    });
  }

}
