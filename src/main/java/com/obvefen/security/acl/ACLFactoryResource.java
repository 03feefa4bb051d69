/*
 * Maps a request or a resource id to the ACL type it concerns, which is a form type or a flow
 * type. getACLType reads a type that was stored earlier as a request attribute. As a side effect,
 * it also stores the description and back-link attributes for that kind of type. findACLType looks
 * the type up through the forms service instead: FormsService.rest of the id finds the
 * application, and FormsService.first of the id picks the type within it.
 */
package com.obvefen.security.acl;

import com.obvefen.security.Subject;
import com.galranex.forms.core.ACLType;
import com.galranex.forms.core.Resource;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.security.ResourceType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.user.Application;

import javax.servlet.http.HttpServletRequest;

public class ACLFactoryResource extends Resource {

/**
 * Form type is checked before flow type, so when both attributes are set the form wins and only
 * form labels are written. When neither is present the method returns null, because rft holds the
 * result of the second, empty lookup.
 */
public static final ACLType getACLType(HttpServletRequest request) {
    
         Object ft;
         ACLType rft = (ACLType) request.getAttribute(FormType.class.getName());
         if (rft != null) {
             ft = (FormType) rft;
             request.setAttribute("aclDescription", "Form: " + ((FormType)ft).getName());
             request.setAttribute("backLinkTxt", "Back to Forms");
             request.setAttribute("backLink", "../../formtype");    
             return (FormType) ft;
         }
         
         rft = (ACLType) request.getAttribute(FlowType.class.getName());
         if (rft != null) {
             ft = (FlowType) rft;
             request.setAttribute("aclDescription", "Flow: " + ((FlowType)ft).getName());
             request.setAttribute("backLinkTxt", "Back to flow");
             request.setAttribute("backLink", "../../flowtype");    
             return (FlowType) ft;
         }
         
	    return rft;
    }

// Resolves the form or flow type that a resource id of the given resource type refers to
public static final ACLType findACLType(FormsService fs, Subject currentSubject, String resourceId, ResourceType resourceType) {
       // The plain and submission resource types resolve the same way, so a submission id yields
       // its form or flow type. Returns null for any other resource type, or when no application
       // is found for the subject.
       Application app;
       if (ResourceType.FORM.equals(resourceType) || ResourceType.FORM_SUBMISSION.equals(resourceType)) {
             app = fs.findApplication(currentSubject, FormsService.rest(resourceId));
             if (app != null) return FormsService.getFormType(app, FormsService.first(resourceId));
       } else if (ResourceType.FLOW.equals(resourceType) || ResourceType.FLOW_SUBMISSION.equals(resourceType)) {
             app = fs.findApplication(currentSubject, FormsService.rest(resourceId));
             if (app != null) return FormsService.getFlowType(app, FormsService.first(resourceId));
       } 
       return null;
}

}
