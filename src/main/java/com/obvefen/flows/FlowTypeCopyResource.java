/*
 * Handles a POST that duplicates a flow type within an application, together with copies of the
 * form types behind its form activities. The handler deep-copies the flow type under a new id and
 * name, wraps a fresh form type copy for each form activity, and inserts the new wrapper right
 * after the original in the application's list. It then saves, registers, persists, updates tenant
 * metadata, and redirects to the flow type list. The static copy helpers give each copy new ids
 * and re-initialize its types. A separate helper chooses a flow type's deploy state from tenant
 * settings.
 */
package com.obvefen.flows;

import com.obvefen.user.tenant.LoadTenantFilter;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.adapter.FlowTypeAdapter;
import com.galranex.forms.storage.adapter.FlowTypeWrapperAdapter;
import com.galranex.forms.storage.util.WrapperCreator;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.FormTypeCopyResource;
import com.galranex.util.Initializer;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.util.EcoreUtil;

public class FlowTypeCopyResource extends Resource {

    public FlowTypeCopyResource(final String flowTypeAttribute, String copyUrl) {

        handle("POST", new Handler() {

            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                
                User user = (User)request.getAttribute("com.galranex.forms.user.User");
                Application application = (Application)request.getAttribute("com.galranex.forms.user.Application");
                FlowType flt = (FlowType)request.getAttribute("com.galranex.forms.flow.type.FlowType");
                
                // Only edit=true does the copy; any other value ends in a ServletException.
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    // copy flow
                    FlowType fltCopy = copyFlowType(flt, "Copy of " + flt.getName());
                    // index advances for every activity type, not just form ones, so it stays
                    // aligned with the same position in the copy, whose list has the same order as
                    // the original.
                    int index = 0;
                    for (Object o : flt.getActivityTypes()) { 
                        if (o instanceof FormActivityType) {
                            FormActivityType fatOrig = (FormActivityType)o;
                            FormTypeWrapper ftw = WrapperCreator.createFormTypeWrapper(user);
                            // Copied form types keep the original name; only the flow type gets
                            // the "Copy of " prefix.
                            FormType ftCopy = copyFormType(fatOrig.getFormType().getFormType(), fatOrig.getFormType().getFormType().getName());
                            ftw.setFormType(ftCopy);
                            ftw.getFormType().setShowSaveSwitch(false);
                            ((FormActivityType)fltCopy.getActivityTypes().get(index)).setFormType(ftw);
                        }
                        index += 1;
                    }
                    // set the user to flow wrapper and flow type, if the user ids are 
                    // available.
                    FlowTypeWrapper fltw = WrapperCreator.createFlowTypeWrapper(user, flt.getWrapper());
                    fltw.setFlowType(fltCopy);
                    // Add right after the original, or at the end of the list if it is not found
                    index = findFlowTypeIndex(application, flt);
                    if (index < 0) {
                        application.getFlowTypes().add(fltw);
                    } else {
                        application.getFlowTypes().add(index + 1, fltw);
                    }
                    // The copy is saved and registered before the application itself is persisted
                    // with the new wrapper in its list.
                    FlowTypeWrapperAdapter.doSaveFlowType(application, fltCopy);
                    FlowTypeAdapter.INSTANCE.register(fltCopy);
                    PersisterManager.getPersister().save(application);

                    Tenant tenant = (Tenant)request.getAttribute("com.galranex.forms.user.Tenant");
                    FormTypeCopyResource.updateFormTypeMetadata(tenant, application, fltCopy);                            	
                    
                    
                    StringBuilder sb = new StringBuilder();
                    sb.append("../../").append("flowtype");
                    response.sendRedirect(sb.toString());
                } else {
                    // should not get here since edit=true is required for this POST
                    throw new ServletException("Internal Error: .../app/{app.id}/flowType/{flowtype.id}/copy POST requires edit=true. We should not get here.");
                }

            }

        });
    }

    /**
     * Matches by flow type id and returns the zero-based position in the application's list, or -1
     * if no wrapper matches.
     */
    private int findFlowTypeIndex(Application application, FlowType flowType) {
        int index = 0;
        for (Object o : application.getFlowTypes()) {
            FlowTypeWrapper fw = (FlowTypeWrapper)o;
            if (fw.getFlowType().getId().equals(flowType.getId())) {
                return index;
            }
            index += 1;
        }
        return -1;
    }
    
    /**
     * Deep copy with a new UUID (its default flow too); references to objects outside the copied tree still point at the
     * originals.
     */
    public static FlowType copyFlowType(FlowType flowType, String name) {
        String id = UUIDGenerator.generateUUID();
        FlowType copy = EcoreUtil.copy(flowType);
        
        for (Object documentType : copy.getDocumentTypeSet().getDocumentTypes()) {
            Initializer.initDocumentType((DocumentType)documentType);
        }
        copy.setId(id);
        copy.setName(name);
        // the designer's copy is found by the default flow's id: one of its own
        copy.getDefaultFlow().setId(UUIDGenerator.generateUUID());
        return copy;
    }
    
    /**
     * Makes a deep copy with a new UUID and the given name, re-initialized through Initializer.
     */
    public static FormType copyFormType(FormType formType, String name) {
        String id = UUIDGenerator.generateUUID();
        FormType copy = EcoreUtil.copy(formType);
        Initializer.initFormType(copy);

        copy.setId(id);
        copy.setName(name);
        return copy;
    }

    /**
     * Falls back to the global default deploy state when the tenant is null, has no or an empty
     * default, or does not have unlimited max forms; otherwise the tenant's named state is used.
     */
    public static void setFlowTypeDefaultDeployState( Tenant t, FlowType flowType )
    {
        if( t == null || t.getDefaultDeployState() == null
     		|| t.getDefaultDeployState().length() <= 0
     		|| !LoadTenantFilter.isUnlimitedMaxForms( t ) ) {
    	   flowType.setDeployState( FormsUtil.getDEFAULT_DEPLOY_STATE() );     		   
    	   return;     			
        }
        DeployState ds = DeployState.get( t.getDefaultDeployState() );
        // A name that DeployState does not recognize leaves the flow type's current deploy state
        // unchanged.
        if( ds != null )
     	   flowType.setDeployState( ds );        	
    }
    
}
