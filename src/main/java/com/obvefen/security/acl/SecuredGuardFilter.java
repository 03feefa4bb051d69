/*
 * Servlet filter that lets a request continue only when the current subject may perform one of the
 * configured operations for the resource owner. Failing that, it also continues when a user can be
 * loaded for a resource stored on the request. Earlier code must place the current user, the
 * owner, the resource id list and the optional resource under the configured attribute names.
 * Denied requests are forwarded to the private page with an error message. Allowed ones reach
 * super.handle, with the current-user attribute swapped for the duration when the fallback path
 * granted access.
 */
package com.obvefen.security.acl;

import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.Subject;
import com.obvefen.security.util.SecuredUtil;
import com.galranex.forms.core.Filter;
import com.galranex.forms.security.Operation;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.LoadCurrentUserFilter;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecuredGuardFilter extends Filter {
	/**
	 * Request attribute holding the list of resource ids whose grants are looked up for the
	 * subject's id and roles.
	 */
	public static final String RESOURCE_IDS_ATTRIBUTE = "resourceIdsAttribute";
    private String currentUserAttribute;
    private String resourceOwnerAttribute;
    /**
     * Any one of these operations is enough; they are checked in array order and the loop stops at
     * the first match.
     */
    private Operation[] operations;
    private String resourceAttr;
    private String messageError = ObvefenStrings.get(91012); 

    public SecuredGuardFilter(String currentUserAttribute, String resourceOwnerAttribute, Operation[] operations, String resourceAttr ) {
       this.currentUserAttribute = currentUserAttribute;
       this.resourceOwnerAttribute = resourceOwnerAttribute;
       this.operations = operations;
       this.resourceAttr = resourceAttr;
    }

    @SuppressWarnings("rawtypes")
	@Override
    protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
       boolean permitted = false;
       Subject subject = AuthUtil.getCurrentSubject(request);
       User currentUser = (User)request.getAttribute(this.currentUserAttribute);
       User resourceOwner = (User)request.getAttribute(this.resourceOwnerAttribute);
       Tenant requestTenant = Utilities.getRequestTenant(request);
       // The operation check needs a subject, an owner and a tenant. If any of them is missing,
       // permitted stays false and only the resource fallback below can grant access.
       if (subject != null && resourceOwner != null && requestTenant != null) {
    	   FormSubmissionService ss = ApplicationContainer.getFormSubmissionService();
    	   List resourceIds = (List) request.getAttribute(RESOURCE_IDS_ATTRIBUTE);
    	   Set<Operation> subjectOperations = ss.getOperationsForSubjectRolesAndResource(requestTenant.getId(), subject.getId(), subject.getRoles(), resourceIds);

    	   for (Operation op : this.operations) {
              if (SecuredUtil.hasPermission(subject, resourceOwner, subjectOperations, op)) {
                  permitted = true;
                  break;
              }
           }
       } 


       User apiCurrentUser = null;
       // Fallback: when a resource attribute name is configured and that attribute is set, a
       // non-null user from LoadCurrentUserFilter.getCurrentUser for the resource permits the
       // request.
       if (!permitted && this.resourceAttr != null) {
          Object resource = request.getAttribute(resourceAttr);
          if (resource != null) {
              apiCurrentUser = LoadCurrentUserFilter.getCurrentUser(request, resource);
              if (apiCurrentUser != null) permitted = true;
          }
       }

       if (!permitted) {
            if (messageError != null)
                request.setAttribute("obvefen.app.error.message", messageError);
            // The return after forwarding keeps super.handle from running once the private page
            // has been produced.
            request.getRequestDispatcher("/WEB-INF/xsl/app/private.xsl").forward(request, response);
            return;
       }
       
       // The fallback user replaces the current-user attribute only while the downstream chain
       // runs. The finally block restores the original even if the chain throws.
       try {
         if (apiCurrentUser != null) request.setAttribute(this.currentUserAttribute, apiCurrentUser);
         super.handle(path, request, response);  
       } finally {
         if (apiCurrentUser != null) request.setAttribute(this.currentUserAttribute, currentUser);
       }
    }
}
