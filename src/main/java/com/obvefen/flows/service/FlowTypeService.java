/*
 * Opens a flow type for editing, commits the edited copy back into the application, or discards
 * the edits. createEditingFlowType returns the cached editing copy for this subject, tenant and
 * default flow. Failing that, it builds one from a clone: it resets form bindings, initialises the
 * types, adds any missing action types and caches the result. commitEditingFlowType drops that
 * cache entry and normalises the edited copy. It then swaps the copy into the wrapper found by
 * findOriginalFlowTypeWrapperForEditedFlowType and persists the application. deleteAddedAssets
 * drops the cache entry and deletes the assets added during editing, so each session should end
 * with exactly one of these two calls.
 */
package com.obvefen.flows.service;

import com.obvefen.flows.FlowTypeResource;
import com.obvefen.security.Subject;
import com.obvefen.security.util.SecuredUtil;
import com.obvefen.upgrade.Upgrade;
import com.galranex.cache.FlowTypeHolder;
import com.galranex.forms.action.type.ActionTypeFactory;
import com.galranex.forms.action.type.DocumentActionType;
import com.galranex.forms.action.type.DocumentActions;
import com.galranex.forms.action.type.SnapshotFormat;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.document.mapping.FormGenerationMapping;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.flow.formgen.FormGenerationAdapter;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.State;
import com.galranex.forms.flow.instance.util.FlowInstantiator;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowKind;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.instance.DocumentBinding;
import com.galranex.forms.form.instance.util.BindingUnsetter;
import com.galranex.forms.form.instance.util.ControlsAnalyzer;
import com.galranex.forms.form.instance.util.FormRepeatAnalyzer;
import com.galranex.forms.form.type.util.BindingTypeSetter;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormWidth;
import com.galranex.forms.form.type.StyleType;
import com.galranex.forms.form.type.util.BindingTypeUnsetter;
import com.galranex.forms.form.type.util.FormTypeUtil;
import com.galranex.forms.security.ResourceType;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.ConfigurationUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.util.AssetsUtil;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.TypeUtil;
import com.galranex.forms.web.MiscResources;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.Initializer;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Holds no fields; every method is static, and state passes between calls only through the
 * CollectionManager cache, the flow's ConfigurationAdapter and the application's flow type
 * wrappers.
 */
public class FlowTypeService
{
    /**
     * A cached editing copy is reused only if a holder exists for the subject, tenant id and
     * default flow id, and that holder yields a flow for this application; otherwise a fresh copy
     * is built and cached.
     */
    public static FlowType createEditingFlowType(HttpServletRequest request, Tenant tenant, User user, Application application, FlowType flowType,
            Subject subject)
    {       

        FlowType editingFlowType = null;
        
        //retrieve the flow being edited from the cache
        FlowTypeHolder editingHolder = (FlowTypeHolder)CollectionManager.get().get(subject, FlowTypeHolder.class, tenant.getId(), flowType.getDefaultFlow().getId());
        if (editingHolder != null) {
            
            // A holder can exist without a flow for this application, in which case
            // editingFlowType stays null and a new copy is built below.
            Flow editingFlow = editingHolder.getValue(application);
            if (editingFlow != null) {
                editingFlowType = editingFlow.getType();
            }
        }
        
        // No flow in the cache
        if (editingFlowType == null) {                    

            // Edits go to this clone; commitEditingFlowType later installs this object in the
            // library wrapper in place of flowType.
            editingFlowType = (FlowType) TypeUtil.clone(flowType);
            
            // Captured here so the cache entry made at the end of this branch holds the clone's
            // default flow.
            Flow editingFlow = editingFlowType.getDefaultFlow();
                
            //prepare the editing context
            for (Iterator it = flowType.getActivityTypes().iterator(); it.hasNext();) {
                Object o = it.next();

                // Pairs each original activity type with the clone's by position, which relies on
                // the clone keeping the list order; for example, the third original type (index 2)
                // maps to index 2 in the clone.
                ActivityType eat = editingFlowType.getActivityTypes().get(flowType.getActivityTypes().indexOf(o));
                Initializer.initActivityType(eat);
                           
                // True for every activity type except virtual form activity types, and the inner
                // check narrows it further, so only non-virtual form activity types get their form
                // type prepared here.
                if (((!(o instanceof FormActivityType)) || (!((ActivityType) o).isVirtual()))) {
                    if (o instanceof FormActivityType) {
                        FormActivityType fat = (FormActivityType) o;
                        FormActivityType efat = (FormActivityType) eat;
                        //clone the form type
                        FormType editingFormType = EcoreUtil.copy(fat.getFormType().getFormType());
                        efat.getFormType().setFormType(editingFormType);
                        BindingTypeUnsetter.unsetAllBindingTypes(editingFormType);
                        BindingUnsetter.unsetAllBindings(editingFormType.getDefaultForm());
                                        
                        for (Iterator it2 = editingFormType.getDocumentBindingType().iterator(); it2.hasNext();) {
                            DocumentBindingType dbt = (DocumentBindingType) it2.next();
                            // Node types stay null while editing; commitEditingFlowType sets them
                            // again from the flow's document types.
                            dbt.setNodeType(null);
                            // the copy's binding types name the flow's document types, as its
                            // form's documents do (a schema's one has no path naming it)
                            DocumentType edt = dbt.getDocumentType() == null ? null
                                    : editingFlowType.getDocumentTypeSet().getDocumentType(dbt.getDocumentType().getId());
                            // When no document type with that id is in the flow's set, the binding
                            // type keeps its current reference.
                            if (edt != null) {
                                dbt.setDocumentType(edt);
                            }
                        }
                                        
                        for (Iterator it2 = editingFormType.getDefaultForm().getDocumentBinding().iterator(); it2.hasNext();) {
                            DocumentBinding db = (DocumentBinding) it2.next();
                            db.unsetNodes();
                        }
                        
                        
                        // Initialisation runs in this order: form type, form type within the flow,
                        // default form within the default flow, and finally the parent bindings
                        // are fixed on that initialised form.
                        Initializer.initFormType(editingFormType);
                        Initializer.initFormTypeInFlow(editingFormType, editingFlowType);
                        Initializer.initFormInFlow(editingFormType.getDefaultForm(), editingFlowType.getDefaultFlow());
                        
                        FlowTypeResource.FromScratchBindingsFixer.fixParentBindings(editingFormType.getDefaultForm());
                        
                    }
                }
            }

               
            //Clone the form generation mappings
            int index = 0;

            // Pairs mappings by index, so the clone's mapping list must match the original's in
            // length and order; mapping 0 of the clone is initialised from mapping 0 of flowType.
            for (FormGenerationMapping fgm : editingFlowType.getFormGenerationMappings()) {
                FormGenerationAdapter newFga = FormGenerationAdapter.get(fgm);
                newFga.initFrom(FormGenerationAdapter.get(flowType.getFormGenerationMappings().get(index)));
                newFga.touchTemplate();
                index++;
            }
            
            // create any missing action types
            if (editingFlowType.getFormAction() == null) {
                editingFlowType.setFormAction(ActionTypeFactory.eINSTANCE.createFormActionType());
            }
            
            if (editingFlowType.getErrorAction() == null) {
                editingFlowType.setErrorAction(ActionTypeFactory.eINSTANCE.createErrorActionType());
            }
            
            if (editingFlowType.getDocumentAction() == null) {
                editingFlowType.setDocumentAction(ActionTypeFactory.eINSTANCE.createDocumentActionType());
            }
            
            if (editingFlowType.getUriAction() == null) {
                editingFlowType.setUriAction(ActionTypeFactory.eINSTANCE.createURIActionType());
            }
            
            if (editingFlowType.getEmailAction() == null) {
                DocumentActionType edat = ActionTypeFactory.eINSTANCE.createDocumentActionType();
                edat.setAttachXml(false);
                edat.setAttachSnapshot(SnapshotFormat.PDF);
                editingFlowType.setEmailAction(edat);
                editingFlowType.getEmailAction().setAction(DocumentActions.EMAIL_ACTION_LITERAL);
            }
            
            // Runs after the action types exist, so they are included in the flow type's
            // initialisation.
            Initializer.initFlowType(editingFlowType);
            
            for (Object o : editingFlowType.getDocumentTypeSet().getDocumentTypes()) {
                Initializer.initDocumentType((DocumentType)o);
            }
            
            //Place the editing flow in the cache
            CollectionManager.get().put(new FlowTypeHolder(editingFlow, editingFlow.getExtId(), flowType, subject, tenant, user, application));
        }
            
        //set up the editor
        Flow flow = editingFlowType.getDefaultFlow();
        // Runs for both cached and newly built copies, so the editor is set up on every call.
        ConfigurationUtil.setupInstance(request, flow, subject);
        
        // Also applies to cached copies whose flag is still set; commitEditingFlowType clears the
        // flag.
        if (editingFlowType.isUpgradeRequired()) {
            Upgrade.onDemandUpgradeFlowTypeToCurrentVersion(editingFlowType);
        }
        return editingFlowType;
        
    }
    
    /**
     * Removes the cache entry before the read-only check, so a rejected save still discards the
     * cached editing copy.
     */
    public static void commitEditingFlowType(HttpServletRequest request, User user, Application app, FlowType editedFlowType, Subject subject, FormSubmissionService ss)
        throws ServletException, IOException
    {
        // The tenant comes from the request attribute, not from user, so that attribute must be
        // set before this call.
        Tenant tenant = (Tenant)request.getAttribute("com.galranex.forms.user.Tenant");
        // Kept because the default flow is replaced below; its ConfigurationAdapter still tracks
        // the assets changed during editing.
        Flow defaultFlow = editedFlowType.getDefaultFlow();

        CollectionManager.get().remove(subject, FlowTypeHolder.class, tenant.getId(), defaultFlow.getId());

        if (editedFlowType.isReadOnly()) {
            throw new ServletException("Could not save flow changes. Flow " + editedFlowType.getName() + " is read-only");
        }
        
        //Copy the changed flow type into the one in the library
        
        FlowTypeWrapper flowTypeWrapper = findOriginalFlowTypeWrapperForEditedFlowType(app, editedFlowType);
        
        if (flowTypeWrapper == null) {
            throw new IllegalStateException("panic: Cannot find original wrapper/flowtype for edited flowtype. This is a BUG.");
        }
        else
        	FormsUtil.findFromScratchDocumentType(editedFlowType).setName(editedFlowType.getName());
        
		// The documents are taken from the editing flow here and reattached to the fresh instance
		// created below.
		DocumentSet editingDocumentSet = editedFlowType.getDefaultFlow().getDocumentSet();
		DocumentType docType = FormsUtil.findFromScratchDocumentType(editedFlowType);
		Document doc = FormsUtil.findDocumentInstance(editedFlowType.getDefaultFlow(), docType);
		FormTypeUtil.setNameAttribute(doc, editedFlowType.getName());
        
        // A new default flow instance replaces the editing one; only its document set is carried
        // over.
        editedFlowType.setDefaultFlow(FlowInstantiator.newInstance(editedFlowType));
        editedFlowType.getDefaultFlow().setDocumentSet(editingDocumentSet);
        
        FlowService.saveSubmissionType(ss, request, user, app, editedFlowType);
               
        MiscResources.updateFormTypeMetadata(user.getTenant(), app, editedFlowType, ss);
        
        // The secured resource is stored under an id made from tenant, user, application and flow
        // type.
        String resourceId = SecuredUtil.makeResourceId(tenant, user, app, editedFlowType);
        ss.saveSecuredResourceFromSecured(editedFlowType, resourceId, ResourceType.FLOW, tenant.getId());
                
        // Forward If Valid flows: first activity runnable, the rest not ready.
        if (editedFlowType.getFlowKind() == FlowKind.FORWARD_IF_VALID_LITERAL) {
            // Only the first activity in list order becomes runnable; with three activities the
            // states are RUNNABLE, NOTREADY, NOTREADY, and an empty list changes nothing.
            boolean first=true;
            for (Object o : editedFlowType.getDefaultFlow().getActivities()) {
                Activity a = (Activity) o;
                if (first) {
                    a.setCurrentState(State.RUNNABLE_LITERAL);
                    first = false;
                }else {
                    a.setCurrentState(State.NOTREADY_LITERAL);
                }
            }
        }
        
        // clean up all invalid properties in the flow type
        StyleType st = editedFlowType.getStyle();
        if (st != null) {
            st.setStyleError(0);
        }
        
        for (Object o : editedFlowType.getActivityTypes()) {
            ActivityType at = (ActivityType)o;

            // Flow-level settings are pushed into each non-virtual form type; printing, the save
            // switch and the theme are always cleared.
            if (at instanceof FormActivityType && !at.isVirtual()) {
                FormActivityType fat = (FormActivityType)at;
                FormType ft = fat.getFormType().getFormType();
                // node types unset while editing, looked up again in the flow's document types
                // (the summary shows the fields whose node types it names)
                BindingTypeSetter.setAllBindingTypes(ft, editedFlowType.getDocumentTypeSet().getDocumentTypes());
                // the loose binding types (the device layouts' controls) are stored with the form type
                FormTypeUtil.adoptBindingTypes(ft);
                ft.setSavePdf(editedFlowType.isSavePdf());
                ft.setShowAuth(editedFlowType.isShowAuth());
                ft.setShowPoweredBy(editedFlowType.isShowPoweredBy());
                ft.setPrintable(false);
                ft.setShowSaveSwitch(false);
                ft.setTheme(null);
                // The width is copied only when the flow sets one, and the style's width also when
                // that width is CUSTOM.
                if (editedFlowType.getWidth() != null) {
                    ft.setWidth(editedFlowType.getWidth());
                    if (editedFlowType.getWidth() == FormWidth.CUSTOM_LITERAL) {
                        ft.getStyle().setWidth(editedFlowType.getStyle().getWidth());
                    }
                }
                st = fat.getStyle();
                if (st != null) {
                    st.setStyleError(0);
                }
                st = ft.getStyle();
                if (st != null) {
                    st.setStyleError(0);
                }
            }
            // clean up any empty roles in the activity type
            if (!at.getRole().isEmpty()) {
                // Iterates backwards so a removal does not shift indexes still to be visited;
                // roles ["a","","b",""] become ["a","b"]. Only exact empty strings are removed.
                for (int i=at.getRole().size()-1; i>=0; i--) {
                    if ("".equals(at.getRole().get(i))) {
                        at.getRole().remove(i);
                    }
                }
            }
        }

        editedFlowType.setUpgradeRequired(false);
        // Prunes the flow's custom types that TypeUtil finds unused before the type is stored.
        TypeUtil.removedUnusedCustomTypes(editedFlowType, editedFlowType.getCustomTypes());
        
        // The wrapper now holds the edited object itself, and its metadata gets the save time.
        flowTypeWrapper.setFlowType(editedFlowType);
        flowTypeWrapper.getMetadata().setUpdatedDate(new Date());

        //remove any assets left in removedAssets
        //clear added assets
        ConfigurationAdapter ca = ConfigurationAdapter.get(defaultFlow);
        // On commit, the removals recorded during editing take effect, and the added list is
        // cleared so those assets are kept.
        if (ca != null) {
        	AssetsUtil.removeAssets(ca.getRemovedAssets());
        	if (ca.getAddedAssets() != null) {
        		ca.getAddedAssets().clear();
        	}
        }
        
        // reset any load error flags
        editedFlowType.setLoadError(0);
        editedFlowType.setLoadErrorDetail(null);
        for (ActivityType at : editedFlowType.getActivityTypes()) {
            if (at instanceof FormActivityType) {
                FormActivityType fat = (FormActivityType)at;
                if (!fat.isVirtual()) {
                    FormType fmt = fat.getFormType().getFormType();

                    fmt.setLoadError(0);
                    fmt.setLoadErrorDetail(null);

                    ControlsAnalyzer.analyzeControls(fmt.getDefaultForm());
                    FormRepeatAnalyzer.validateForm(fmt.getDefaultForm(), true, false);
                    if( fmt.getLoadError() != 0 ) {
                        editedFlowType.setLoadError(fmt.getLoadError());
                        editedFlowType.setLoadErrorDetail("Error in this flow. Edit the flow to view details");
                    }
                }
            }
        }

        //clear the cache
        String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();
        CacheUtil.clearFlowCache(cachePath, user, app, editedFlowType, false);

        // make sure the template is not marked as unedited
        GenericBucketAdapter gba = GenericBucketAdapter.get(app);
        if (gba != null) {
            Boolean templateApp = (Boolean)gba.getValue("template-app");
            // Only applications whose "template-app" value is TRUE are marked as edited; a missing
            // value counts as not a template.
            if (Boolean.TRUE.equals(templateApp)) {
                gba.setValue("template-unedited", false);
            }
        }
        // Persists the application, which carries the updated wrapper and the changes above.
        PersisterManager.getPersister().save(app);
    }

    public static FlowTypeWrapper findOriginalFlowTypeWrapperForEditedFlowType(Application app, FlowType editedFlowType)
    {
        // Linear scan by id that returns the first match, or null when none matches. Wrappers
        // whose flow type is null or an unresolved EMF proxy are skipped, so the id is never read
        // from them.
        for (Object o : app.getFlowTypes()) {
            FlowTypeWrapper fw = (FlowTypeWrapper)o;
            if (fw.getFlowType() != null && ! fw.getFlowType().eIsProxy()) {
                if (fw.getFlowType().getId().equals(editedFlowType.getId())) {
                    return fw;
                }
            }
        }
        return null;
    }

    /**
	 * Removes the editing flow from the cache and deletes the assets added while editing.
	 */
	public static void deleteAddedAssets(
			Tenant tenant, Flow flow,
			Subject subject) throws IOException {

		// Keyed by tenant id and flow id, so flow should be the editing flow type's default flow,
		// as in commitEditingFlowType.
		CollectionManager.get().remove(subject, FlowTypeHolder.class, tenant.getId(), flow.getId());

        ConfigurationAdapter ca = ConfigurationAdapter.get(flow);
        // The reverse of commit: assets added during editing are deleted and pending removals are
        // dropped, so those files are kept.
        if (ca != null) {
        	AssetsUtil.removeAssets(ca.getAddedAssets());
        	if (ca.getRemovedAssets() != null) {
        		ca.getRemovedAssets().clear();
        	}
        }
	}

}
