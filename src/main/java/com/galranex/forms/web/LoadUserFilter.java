/*
 * Resolves the user a request addresses, from a user id or uuid request attribute within the
 * request's tenant, and publishes that user as request attributes before passing control on
 * through super.handle. Id-based requests get a 404 when id routes are disabled, and
 * default-tenant requests for non-internal users are redirected under the transition tenant path.
 * The owner id sits in the MDC logging context while downstream handling runs. A missing user
 * yields a 404 whose message attribute depends on the tenant's security manager type.
 */
package com.galranex.forms.web;

import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.obvefen.ContainerSecurityManager;
import com.obvefen.security.obvefen.DelegatingSecurityManager;
import com.obvefen.security.obvefen.ObvefenSecurityManager;
import com.obvefen.security.util.SecurityUtil;
import com.galranex.forms.core.Filter;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.util.MDCUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Load a specific User corresponding to the user id or uuid
 * request attribute.
 */
public class LoadUserFilter extends Filter {

	/**
	 * Name of the request attribute holding the user id; it is also written back when the user is
	 * found by uuid.
	 */
	private String userIdAttribute;
	/**
	 * Name of the request attribute that receives the loaded User.
	 */
	private String userAttribute;
	/**
	 * Optional; while null, only the id attribute is consulted and userUuid stays null.
	 */
	private String userUuidAttribute = null;
	
	/**
	 * @param userIdAttribute - request attribute holding the user id
	 * @param userAttribute - attr to set user
	 */
	public LoadUserFilter(String userIdAttribute, 
							   String userAttribute) {
		this.userIdAttribute = userIdAttribute;
		this.userAttribute = userAttribute;
	}

	/**
	 * @param userIdAttribute - request attribute holding the user id
	 * @param userAttribute - attr to set user
	 * @param userUuidAttribute - request attribute holding the user uuid
	 */
	public LoadUserFilter(String userIdAttribute,
							   String userAttribute,
							   String userUuidAttribute) {
		this.userIdAttribute = userIdAttribute;
		this.userAttribute = userAttribute;
		this.userUuidAttribute = userUuidAttribute;
	}

	@Override
	protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// The attribute must hold a String or be absent; any other type fails this cast.
		String userId = (String)request.getAttribute(userIdAttribute);
		String userUuid = null;
		Users users = ApplicationContainer.getUsers();
		
		if(userUuidAttribute != null)
			userUuid = (String)request.getAttribute(userUuidAttribute);
		
		// Only id-based routes are blocked here; uuid routes pass through to the lookup.
		if(!ApplicationContainer.isEnableUserIdRoute() && userId != null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
	
		Tenant t = Utilities.getRequestTenant(request);
		// The internal-user test needs an id, so a uuid request resolves its id first; an internal
		// user such as "admin" stays on the default tenant instead of being redirected.
		if (UserUtil.getDefaultTenant().equals(t) 
				&& !UserUtil.TRANSITION_TENANT_ID.equals("d") 
				&& !isInternalObvefenUser(userId == null ? users.getUserIdByUuid(t, userUuid):userId)) {
			// For example, userId "42" and path "/forms" give "/tn/" + transition id +
			// "/user/42/forms"; a uuid request uses "/u/" + uuid instead.
			String containerPath = 
				"/tn/" + UserUtil.TRANSITION_TENANT_ID
				+ (userId != null ? "/user/" + userId : "/u/" + userUuid)
				+ path;
			response.sendRedirect(ApplicationContainer.generateUrl(request, containerPath));
			return;
		}
		// Set just before the try so the finally below always removes it.
		MDCUtil.set("owner.id", userId != null ? userId : users.getUserIdByUuid(t, userUuid));
		String userIdentifier;
		try {
			User user;
			if (userId != null) {
				userIdentifier = userId;
				user = users.getUser(t, userId);
			} else {
				userIdentifier = userUuid;
				user = users.getUserByUuid(t, userUuid);
				// The id attribute was empty on this branch, so it is filled in for downstream
				// code that reads the id.
				request.setAttribute(userIdAttribute, users.getUserIdByUuid(t, userUuid));
			}
			// The instanceof checks run in order and the first match picks the message; the last
			// branch names the manager's class.
			if (user == null) {
				com.obvefen.security.SecurityManager sm = SecurityManagerFactory.getSecurityManager(t);
				if(sm instanceof ObvefenSecurityManager) {
					request.setAttribute("message", "The User identified by '" + userIdentifier
										+ "' was not found in the tenant " + t.getId()
										+ ". The tenant is using the Default obvefen Security Manager."
										+ " The user may have been removed or this is an Internal Error.");
				} else if(sm instanceof DelegatingSecurityManager) {
					request.setAttribute("message", "The User identified by '" + userIdentifier
										+ "' was not found in the tenant " + t.getId()
										+ ". The tenant is using the built-in Delegating Security Manager."
										+ " For this Security Manager, [designer] users are automatically created in obvefen only on first login."
										+ "  This user has probably never logged in.");
				} else if(sm instanceof ContainerSecurityManager) { 
					request.setAttribute("message", "The User identified by '" + userIdentifier
										+ "' was not found in the tenant " + t.getId()
										+ ". The tenant is using the built-in Container Security Manager."
										+ " For this Security Manager, [designer] users are automatically created in obvefen only on first login."
										+ "  This user has probably never logged in.");
				} else if(SecurityUtil.isLDAPSecurityManager(sm)) { //is ldap based sc ?
					request.setAttribute("message", "The User identified by '" + userIdentifier
										+ "' was not found in the tenant " + t.getId()
										+ ". The tenant is using an LDAP Security Manager."
										+ " For this Security Manager, [designer] users are automatically created in obvefen only on first login."
										+ "  This user has probably never logged in.");
				} else {
					request.setAttribute("message", "The User identified by '" + userIdentifier
										+ "' was not found in the tenant " + t.getId()
										+ " using security manager: " + sm.getClass().getName());
				}
				// The message attribute is set before sendError so an error page can show it.
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			request.setAttribute(userAttribute, user);
			// Besides userAttribute, the id and uuid are exposed under the fixed names userSubject
			// and userSubjectUuid.
			request.setAttribute("userSubject", user.getId());
			request.setAttribute("userSubjectUuid", user.getUuid());
			if(user.isEmbed())
				request.setAttribute("embed", "true");
			// The chain continues only once a user has been found and published.
			super.handle(path, request, response);
		}
		finally {
			// Runs even when downstream handling throws, so the owner id does not carry into later
			// logging on the same thread.
			MDCUtil.remove("owner.id");
		}
	}
	
	/**
	 * Standalone mode treats only "admin" and "templates" as internal; otherwise "obvefen" and
	 * "gallery" also count. A null id is never internal.
	 */
	public static boolean isInternalObvefenUser(String userId) {
		if(ApplicationContainer.isStandalone() && ("admin".equals(userId) 
					|| "templates".equals(userId)))
			return true;
		if(!ApplicationContainer.isStandalone() && ("obvefen".equals(userId) 
			|| "admin".equals(userId)	|| "templates".equals(userId)
			|| "gallery".equals(userId)))
			return true;
		return false;
	}
}
