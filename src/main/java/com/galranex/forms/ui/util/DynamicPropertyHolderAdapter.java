/*
 * Keeps data-driven control properties in step with their REST end points. As an EMF adapter,
 * notifyChanged handles two cases. A SET on a monitored end-point feature of a
 * DynamicPropertyHolder refetches data when the URL changes. A control added to a RepeatControl
 * gets the form's templates evaluated and then has its subtree initialised through
 * DynamicPropertyInitializer. refreshDynamicPropertiesFromEndPt does the fetch for each dynamic
 * property bound to one end point, storing either the data or an error message.
 */
package com.galranex.forms.ui.util;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.ecore.adapter.NotificationStrategy;
import com.galranex.forms.core.impl.InstanceImpl;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.DynamicPropertyHolder;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.rule.util.ControlTypesCache;
import com.galranex.forms.rule.util.TemplateRuleAdapter;
import com.galranex.forms.util.FormRuleListener;
import com.galranex.forms.util.RuleListener;
import com.galranex.forms.util.RuleObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicPropertyHolderAdapter extends AdapterImpl{

    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.ui.util.DynamicPropertyHolderAdapter");

    private DynamicPropertyHolderAdapter() {}

    /**
     * The constructor is private, so every attachment shares this one adapter, which keeps no
     * per-object state.
     */
    public static final DynamicPropertyHolderAdapter INSTANCE = new DynamicPropertyHolderAdapter();

    /**
     * Accepts any notification from a DynamicPropertyHolder, whatever its event type, plus repeat
     * additions; notifyChanged narrows the holder case to SET events.
     */
    private static NotificationStrategy notificationStrategy = new NotificationStrategy() {
        public boolean deliver(Notification notification)
        {
          Object obj = notification.getNotifier();
          if (obj instanceof DynamicPropertyHolder)
            return true;
          if (isControlAddedToRepeat(notification)) {
            return true;
          }
          return false;
        }
    };

    public static NotificationStrategy getNotificationStrategy() {
        return notificationStrategy;
    }

    /**
     * True only for an ADD of a non-null value with no old value on feature ID 44 of
     * RepeatControl; removals or other features give false.
     */
    static boolean isControlAddedToRepeat(Notification n) {
      if (n.getNotifier() instanceof RepeatControl
               && n.getEventType() == Notification.ADD
               && n.getFeatureID(RepeatControl.class) ==  44
               && n.getNewValue() != null 
               && n.getOldValue() == null) {
        return true;
      }
      return false;
    }

    public void notifyChanged(Notification notification)
    {
      if (notification.getEventType() == Notification.SET && notification.getNotifier() instanceof DynamicPropertyHolder) {
        DynamicPropertyHolder dph = (DynamicPropertyHolder)notification.getNotifier();
        // Feature IDs of the holder's end-point URL properties; only changes to these trigger a
        // refetch.
        List<Integer> restEndPtFeatureIds = (List)dph.getRestEndPtPropertiesToMonitor();
        if (notification.getFeature() != null && restEndPtFeatureIds.contains(((EStructuralFeature)notification.getFeature()).getFeatureID())) {
          String oldReadUrl = notification.getOldStringValue();
          String newReadUrl = notification.getNewStringValue();
          // Refetches only for a non-empty URL that differs from the old one: setting the same URL
          // again, or clearing it, leaves the existing dynamic data in place.
          if (!StringUtils.isEmpty(newReadUrl) && !newReadUrl.equals(oldReadUrl)) {
            refreshDynamicPropertiesFromEndPt(dph, ((EStructuralFeature)notification.getFeature()).getFeatureID());
          }
        }
      }
      // Checked independently of the block above, so template rules are applied to the new control
      // before its dynamic properties are fetched.
      if (isControlAddedToRepeat(notification)) {
          if (notification.getNotifier() instanceof Control) {
              Control control = (Control) notification.getNotifier();
              Form form = control.getForm();
              if (form != null) {
              TemplateRuleAdapter.get(form.getType()).evalTemplates(ControlTypesCache.get(control.getType()), form, null, (Control)notification.getNewValue(), true, null) ;
              }
          }
          // Forcing refetches every monitored end point in the added control's subtree even when
          // its URL feature is already set.
          new DynamicPropertyInitializer().initDynamicControlProperties((Control)notification.getNewValue(), true);
      }
      super.notifyChanged(notification);
    }

    public static class DynamicPropertyInitializer extends EVisitor<Control> {

        /**
         * Keeps its last value: the Form overload does not reset it, so an instance reused after a
         * forced init keeps forcing.
         */
        private boolean forceInit = false;
        public void initDynamicControlProperties(Form form)
        {
            new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(form.getRootControl(), null);
        }

        public void initDynamicControlProperties(Control control, boolean forceInit)
        {
            this.forceInit = forceInit;
            new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(control, null);
        }

        
        public EObject visitIn(Control control, EVisitorContext<EObject> ctx)
        {
            if (control instanceof DynamicPropertyHolder)
            {
                DynamicPropertyHolder dph = (DynamicPropertyHolder)control;
                List<Integer> restEndPtFeatureIds = (List)dph.getRestEndPtPropertiesToMonitor();
                for (Integer restEndPtFeatureId : restEndPtFeatureIds)
                {
                    // Without forcing, an end point is fetched only while its URL feature is unset
                    // (eIsSet false); explicitly set URLs are skipped.
                    if (forceInit || !((InstanceImpl)control).eIsSet(restEndPtFeatureId)) {
                        refreshDynamicPropertiesFromEndPt(dph, restEndPtFeatureId);
                    }
                }
            }
            return null;
        }
    }

    /**
     * For each dynamic property tied to the end point, collects the string values of its binding
     * features as bind paths, calls the service with them and stores the returned rows. Returns at
     * once when the URL is null or empty.
     */
    private static void refreshDynamicPropertiesFromEndPt(DynamicPropertyHolder dph, int endPtFeatureId) {
        Control control = (Control)dph;
        String url = (String)dph.eGet(dph.eClass().getEStructuralFeature(endPtFeatureId));
        if (StringUtils.isEmpty(url)) {
          return;
        }
        RuleListener.MessageListener eventListener = null;
        FormRuleListener listener = FormRuleListener.get(control.getForm());
        // Errors go to the form's rule listener as WEB_SERVICE events for this control type;
        // without one, a no-op listener keeps the later onMessage calls valid.
        if(listener != null) {
          eventListener = listener.toControlEventListener("WEB_SERVICE", control.getType().getExtId());
        } else {
          eventListener = new RuleListener.MessageListener() {
            public void onMessage(RuleObserver.LogLevel level, String eventType, String msg) {
            }
          };
        }
        List<Integer> dynPropertyFeatureIds = (List)dph.getDynamicPropertiesForEndPt(endPtFeatureId);
        for (Integer dynPropertyFeatureId: dynPropertyFeatureIds) {
          List<Integer> bindPathFeatureIds = (List)dph.getDynamicPropertyBindings(dynPropertyFeatureId);
          List<String> bindPaths = new ArrayList<String>(dynPropertyFeatureIds.size());
          for (Integer bindPathFeatureId : bindPathFeatureIds) {
            String bindPath = (String)dph.eGet(dph.eClass().getEStructuralFeature(bindPathFeatureId.intValue()));
            bindPaths.add(bindPath);
          }
          // Turns off the form's use-defaults flag before a fetch, but only once a non-empty URL
          // has been found.
          if (control.getForm() != null && control.getForm().isUseDefaults()) {
            control.getForm().setUseDefaults(false);
          }
          try {
            List<List<String>> data = RestDataUtil.getDatafromServiceUrl(url, bindPaths.toArray(new String[0]), eventListener);
            // Clears any earlier error before storing fresh data, so a property that failed before
            // reports no error after a successful call.
            dph.setDynamicPropertyError(dynPropertyFeatureId, null);
            dph.setDynamicProperty(dynPropertyFeatureId, data);
          } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
              msg = e.toString();
            }
            LOGGER.warn("Error calling web service end point: " + url + "  Error: " + msg);
            eventListener.onMessage(RuleObserver.LogLevel.ERROR, "Error calling web server end point: " + url, msg);
            // The property gets an empty list and the message, and the loop continues, so one
            // failing property does not stop the rest.
            try {
              dph.setDynamicProperty(dynPropertyFeatureId, Collections.emptyList());
              dph.setDynamicPropertyError(dynPropertyFeatureId, msg);
            } catch (Exception e1) {
              // Failures while recording the error are ignored
            }
          }
        }
    }
}
