/*
 * Lets a request reach the wrapped handler (super.handle) only when one of several checks sets the
 * local permitted flag; otherwise it answers with a login redirect or a 403 page. A public URL is
 * always redirected to its private form before any check runs. A request is permitted if the
 * current user matches a user held in a configured request attribute (expired users lose this
 * unless allowExpired is set), or has the instance administrator role, or has the tenant
 * administrator role or the custom client property in the request's tenant, or is an API caller
 * for the configured resource attribute, or has a configured role in the request's tenant, or may
 * EDIT the secured flow or form type. The static killCurrentUserSubject overloads strip
 * authentication state from the session and the request, and PublicGuardFilter also uses them.
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.Subject;
import com.obvefen.security.util.SecuredUtil;
import com.obvefen.security.util.SecurityUtil;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.Type;
import com.galranex.forms.security.Operation;
import com.galranex.forms.security.Secured;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotPublicGuardFilter extends Filter {
	private static final Logger LOGGER = 
		LoggerFactory.getLogger("com.obvefen.forms.web.NotPublicGuardFilter");
	/**
	 * Name of the request attribute that holds the current web User; handle temporarily replaces
	 * its value with the API user and restores it afterwards.
	 */
	private String currentUserAttribute;
	/**
	 * Names of request attributes that each may hold a User; a match against the current user by
	 * AuthUtil.isSame grants access.
	 */
	private String[] usersAttribute;
	/**
	 * Role identifiers that grant access only when the subject's tenant id equals the request
	 * tenant's id; null or empty skips the role check.
	 */
	private String[] rolesAttribute;
	/**
	 * Default message from the string table, shown on the login page; the constructors replace it
	 * only with a non-null value.
	 */
	private String messageError = ObvefenStrings.get(91012);
	boolean allowExpired;
	boolean allowConfluenceClient;
	/**
	 * Name of the request attribute whose value is handed to LoadCurrentUserFilter.getCurrentUser
	 * to find an API caller.
	 */
	String resourceAttr;
	
	public NotPublicGuardFilter(String currentUserAttribute, String[] usersAttribute,  String[] rolesAttribute, boolean allowExpired, String resourceAttr) {
		this.currentUserAttribute = currentUserAttribute;
		this.usersAttribute = usersAttribute;
		this.rolesAttribute = rolesAttribute;
		this.allowExpired = allowExpired;
		this.resourceAttr = resourceAttr;
	}
	
	/**
	 * A null messageError keeps the default message from the field initializer.
	 */
	public NotPublicGuardFilter(String currentUserAttribute, String[] usersAttribute,  String[] rolesAttribute, String messageError, boolean allowExpired, String resourceAttr) {
		this(currentUserAttribute, usersAttribute, rolesAttribute, allowExpired, resourceAttr);
		if (messageError != null) {
			this.messageError = messageError;
		}
	}

	/**
	 * Adds the allowConfluenceClient flag, which lets a subject carrying the custom client
	 * property in the request's tenant pass.
	 */
	public NotPublicGuardFilter(String currentUserAttribute, String[] usersAttribute,  String[] rolesAttribute, String messageError, boolean allowExpired, String resourceAttr, boolean allowConfluenceClient) {
		this(currentUserAttribute, usersAttribute, rolesAttribute, messageError, allowExpired, resourceAttr);
		this.allowConfluenceClient = allowConfluenceClient;
	}
	@Override
	protected void handle(final String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// Only the expired-user check below can reset this flag to false, and because it runs
		// right after the user match, it can only cancel that grant.
		boolean permitted = false;
		// check for public url
		if (ApplicationContainer.isPublicUrl(request)) {
			// Runs before every other check, so even administrators are redirected away from the
			// public URL.
			String privateUrl = ApplicationContainer.toPrivateUrl(request);
			LOGGER.info("Cannot access a resource that is not public using a public url. Redirecting to private url {}", privateUrl);
			response.sendRedirect(privateUrl);
			return;
		}
		User currentUser = (User) request.getAttribute(this.currentUserAttribute);
		// check for users
		if (currentUser != null && this.usersAttribute != null) {
			// The first configured attribute whose user is the same as the current user grants
			// access; null attribute values are passed to AuthUtil.isSame as they are.
			for (String s : this.usersAttribute) {
				User u = (User) request.getAttribute(s);
				if (AuthUtil.isSame(currentUser, u)) {
					permitted = true;
					break;
				}
			}
		}

		// check for expired
		if (currentUser != null) {
			// The "expired" and "download" attributes are set for the views whether or not access
			// is granted later.
			if (currentUser.isExpired()){
				request.setAttribute("expired", "true");
				if (!allowExpired) permitted = false;
			}
			if (!currentUser.isSaas()) {
				request.setAttribute("download", "true");
			}
		}
		Subject subject = AuthUtil.getCurrentSubject(request);
		Tenant requestTenant = null;
		try {
			// Any failure to resolve the tenant is treated as no tenant, so every tenant-scoped
			// grant below fails.
			requestTenant = Utilities.getRequestTenant(request);
		} catch (Exception ex) {
			requestTenant = null;
		}

		// check for admin or tenantAdmin
		if (subject != null && subject.isAuthenticated() && subject.hasRole("obvefen.Administrator")) {
			permitted = true;
		} else if(subject != null && subject.isAuthenticated() && subject.hasRole("obvefen.TenantAdmin")){
			if (requestTenant != null && subject.getTenantId().equals(requestTenant.getId())) {
				permitted = true;
			}
		} else if (allowConfluenceClient) {
			// check for the embed Confluence client case
			if (SecurityUtil.getCustomProperty(subject, "obvefen.confluence.client") != null &&
					requestTenant != null && subject.getTenantId().equals(requestTenant.getId())) {
				permitted = true;
			}
		}
		// no matter what the user / role, we will allow access if the user
		// is overriding with it's own apis and is allowed to.

		User apiCurrentUser = null;
		// Tried only when nothing has granted access yet; a non-null API user is kept so that it
		// can be swapped into the current-user attribute around the downstream handler.
		if (!permitted && resourceAttr != null) {
			// If the request's resource attribute is present, check for
			// if the caller is api and can allow access to the resource
			Object resource = request.getAttribute(resourceAttr);
			if (resource != null) {
				apiCurrentUser = LoadCurrentUserFilter.getCurrentUser(request, resource);
				if (apiCurrentUser != null) {
					permitted = true;
				}
			}
		}

		// check for the configured roles within the request's tenant
		if (!permitted && rolesAttribute != null && (rolesAttribute.length > 0)
				&& (subject != null) && subject.isAuthenticated()) {
			if (requestTenant != null && subject.getTenantId().equals(requestTenant.getId())) {
				for(String roleIdentifier: this.rolesAttribute) {
					if (subject.hasRole(roleIdentifier)) {
						permitted = true;
						if ("obvefen.Publisher".equals(roleIdentifier)) {
							request.setAttribute("userSubjectPublisher", true);
						}
						break;
					}
				}
			}
			if (subject.hasRole("obvefen.Administrator")) {
				permitted = true;
			}
		}

		if(!permitted){
			Type type = null;
			// The type is looked up in a fixed order (flow instance, form instance, flow type
			// attribute, form type attribute), and the first non-null value is used.
			Instance instance = (Instance)request.getAttribute("flow");
			if (instance!=null) {
				type = instance.getType();
			} else {
				instance = (Instance)request.getAttribute("form");
				if (instance != null) {
					type = instance.getType();
				} else {
					type = (Type)request.getAttribute("com.galranex.forms.flow.type.FlowType");
					if(type==null){
						type = (Type)request.getAttribute("com.galranex.forms.form.type.FormType");
					}
				}
			}

			// Only Secured types can grant access here, with the type's owner read from the User
			// request attribute and EDIT required.
			if(type instanceof Secured){
				Secured securedType = (Secured) type;
				User securedTypeOwner = (User) request.getAttribute("com.galranex.forms.user.User");
				if (SecuredUtil.canDoOperation(subject, currentUser, securedType, securedTypeOwner, Operation.EDIT)) {
					permitted = true;
				}
			}
		}
		
		if(!permitted) {
			// Anonymous users are logged out and sent to the login page with messageError;
			// authenticated users get a 403 status and the private-resource page.
			if (currentUser!=null && currentUser.isAnonymous()) {
				killCurrentUserSubject(request, currentUser);
				PublicGuardFilter.redirectLogin(path, request, response, this.messageError);
			} else {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				request.getRequestDispatcher("/WEB-INF/xsl/app/private.xsl").forward(request, response);
			}
			return;
		}
		// The finally block puts the web user back even when the downstream handler throws, so
		// code that runs after this filter sees the original current user.
		try {
			if (apiCurrentUser != null) {
				// we override the current user with the apiCurrentUser
				request.setAttribute(this.currentUserAttribute, apiCurrentUser);
			}
			super.handle(path, request, response);
		} finally {
			if (apiCurrentUser != null) {
				// restore the actual "Web" currentUser.
				request.setAttribute(this.currentUserAttribute, currentUser);
			}
		}
	}

	/**
	 * These overloads fill in whichever of subject or user the caller lacks, then delegate to the
	 * three-argument form.
	 */
	public static void killCurrentUserSubject(HttpServletRequest request) {
			Subject subject = AuthUtil.getCurrentSubject(request);
			// Reads the user stored by LoadCurrentUserFilter.CurrentUser rather than a user
			// resolved from the request URL.
			User currentUser = LoadCurrentUserFilter.CurrentUser.getUser(request, ApplicationContainer.getUsers()); // not the user from the url or stuff like that.
			killCurrentUserSubject(request, subject, currentUser);
	}

	public static void killCurrentUserSubject(HttpServletRequest request, User currentUser) {
			Subject subject = AuthUtil.getCurrentSubject(request);
			killCurrentUserSubject(request, subject, currentUser);
	}

	public static void killCurrentUserSubject(HttpServletRequest request, Subject subject) {
			User currentUser = LoadCurrentUserFilter.CurrentUser.getUser(request, ApplicationContainer.getUsers()); // not the user from the url or stuff like that.
			killCurrentUserSubject(request, subject, currentUser);
	}

	public static void killCurrentUserSubject(HttpServletRequest request, Subject subject, User currentUser) {
			// clearing the session instead of logging the subject out
			HttpSession session = request.getSession(false);
			if (session != null) {
				request.getSession().removeAttribute("obvefen.auth.token");
				request.getSession().removeAttribute("auth.subject");
			}
			LoadCurrentUserFilter.CurrentUser.remove(request);
			request.removeAttribute("currentUser");

			// Applications are removed from the last index down to 0, so every removal uses a
			// valid index, and the list ends up empty.
			if (currentUser != null && currentUser.isTransient()) {
				// we only care about transient users since we dont save them
				for (int i = currentUser.getApplications().size(); i > 0 ; i--) {
					currentUser.getApplications().remove(i-1);
				}
			}

			// These request attributes are removed so that views rendered later in this request do
			// not show the old subject's roles or tenant.
			request.removeAttribute("currentSubject");
			request.removeAttribute("currentSubjectObject");
			request.removeAttribute("currentSubjectTenant");
			request.removeAttribute("anonymousSubject");
			request.removeAttribute("tenantAdmin");
			request.removeAttribute("obvefenAdmin");
			request.removeAttribute("obvefenDesigner");
    }
}
