/*
 * Deletes a tenant's role on DELETE with edit=true, taking the tenant and the role from request
 * attributes. After three checks it deletes the role and the tenant's user-role entries for it. It
 * then refreshes the security manager's roles, saves the tenant and redirects to the role list.
 */
package com.obvefen.user.role;

import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.security.SecurityManagerFactory;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.util.UserUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RoleResource extends Resource {

	public RoleResource(){
        handle("DELETE", new Handler() {
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				String edit = request.getParameter("edit");
				// Without edit=true this handler sends no redirect and no error.
				if ("true".equals(edit)) {
					Tenant t = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
					if (t == null) {
                        throw new ServletException("panic: Internal error. Cannot find tenant for role to delete.");
					}
					String r = (String) request.getAttribute("com.galranex.forms.user.Role");
					if (r == null) {
                        throw new ServletException("panic: Internal error. Cannot find role to delete.");
					}
                    // Each failed check throws before anything is deleted, so a missing tenant, a
                    // missing role or an unknown role leaves storage untouched.
                    if (!UserUtil.roleExists(t, r)) {
                        throw new ServletException("panic: Internal error. Removing role that does not exist.");
                    }

                    UserDBUtil.deleteRole(t.getId(), r);
					UserDBUtil.deleteUserRolesForTenant(t.getId(), r);
                    com.obvefen.security.SecurityManager sm = SecurityManagerFactory.getSecurityManager(t);
                    sm.updateRoles(t.getId());
                    PersisterManager.getPersister().save(t);
					// This redirect is relative: from .../role/clerk it resolves to .../role.
					response.sendRedirect("../role");
				}
			}
		});
	}
}
