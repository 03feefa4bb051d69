package com.obvefen.security;

import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.security.obvefen.AbstractDelegatingSubject;
import com.obvefen.security.obvefen.ObvefenSubject;
import com.obvefen.user.tenant.LoadTenantFilter;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.Users;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

/**
 *
 * RESTful resource for a {@link com.obvefen.security.Subject}.  Currently limited to supporting
 * deletion of a subject.
 */

public class SubjectResource extends Resource {

	private static final Logger LOGGER = LoggerFactory.getLogger(SubjectResource.class); 

	/**
	 * Registers only a DELETE handler. The request must carry edit=true, otherwise a
	 * ServletException is thrown and nothing is removed.
	 */
	public SubjectResource(final Redirector goTo,final String userAttribute,final String currentUserAttribute, final String version) {
		//add method to handle deletion of a user
		handle("DELETE", new Handler() {
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
				String edit = request.getParameter("edit");
				if("true".equals(edit)){
					Subject userSubject = (Subject)request.getAttribute("com.obvefen.security.Subject");
					// This is checked only when the JVM runs with assertions enabled. Otherwise
					// any Subject passes through.
					assert(userSubject instanceof ObvefenSubject || userSubject instanceof AbstractDelegatingSubject);
					Tenant tenant = (Tenant)request.getAttribute("com.galranex.forms.user.Tenant");
					// Submissions are removed unless submission is disabled. Repository objects
					// are removed only when the subject has the obvefen.Designer role.
					removeUser(userSubject.getId(), tenant, 
							!ApplicationContainer.isSubmissionDisabled(request), 
							userSubject.hasRole("obvefen.Designer"));						
					// This is a relative redirect, so it resolves against the URL of the DELETE
					// request.
					response.sendRedirect("../../user");
				}else{//should never get here
					throw new ServletException("panic: .../subject/{subject.id} DELETE requires edit=true. We should not get here.");					
				}
			}
		});
	}

	// util routine to remove a user
	public static void removeUser(final String userId, final Tenant tenant,
			boolean removeSubmissions,
			boolean removeUserResource) throws IOException{			
		LOGGER.info("Removing user: " + userId + (removeSubmissions?" and submissions" : "") + (removeUserResource ? " and resource" : ""));
		if(removeSubmissions){
			final FormSubmissionService service = ApplicationContainer.getFormSubmissionService();
			// Both removals run in one transaction. If either throws, neither is committed.
			ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					service.removeSubmissionType(tenant.getId(), userId, null, null);
					service.removeFormMetadataType(tenant.getId(), userId, null, null);
				}
			});
		}
		// Remove the user's spaces before deleting the user
		UserDBUtil.deleteSpaces(userId, tenant.getId());            
		UserDBUtil.deleteUser(tenant.getId(), userId, ApplicationContainer.isStandalone());
		// Force reload of the security context for the tenant's users
		SecurityManagerFactory.getSecurityManager(tenant).updateUsers(tenant.getId());
		// This runs after the database deletes and the security reload, so the next tenant load no
		// longer sees the user.
		LoadTenantFilter.invalidateTenant(tenant); //if tenant cache was used InvalidateTenant at this point.
		// Need to delete the user repository objects if we are deleting the user.
		if(removeUserResource){
			Users users = ApplicationContainer.getUsers();
			// The user is looked up after the database delete, so the result may be null. In that
			// case only the id-keyed removal below runs.
			User user = users.getUser(tenant, userId);
			if(user!=null && user.getUuid()!=null)
				PersisterManager.getPersister().removeUser(tenant.getId(), user.getUuid());
			// This runs whether or not a uuid was found, so objects stored under the plain id are
			// removed too.
			PersisterManager.getPersister().removeUser(tenant.getId(), userId);
		}  
	}
}
