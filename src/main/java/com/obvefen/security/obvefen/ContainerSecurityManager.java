/*
 * Implements the security manager contract for a servlet container that authenticates users
 * itself. It reports itself as container managed and hands out a new ContainerSubject for each
 * createSubject call. User, role and subject-info queries go to one ObvefenSecurityManager created
 * with the instance. Other answers are fixed: not read-only, no password reset, no logout, and no
 * login or logout handler URLs. clearCache and initialize do nothing.
 */
package com.obvefen.security.obvefen;

import com.obvefen.security.Subject;
import com.obvefen.security.SubjectInfo;
import com.galranex.forms.user.SecurityConfiguration;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Used when the servlet container authenticates users. Request validation and external-auth checks
 * always return true. User and role lookups go to an internal ObvefenSecurityManager.
 */
public class ContainerSecurityManager implements com.obvefen.security.SecurityManager {

    /**
     * Shared by all delegated lookups; initialize does not pass the configuration on to it.
     */
    private ObvefenSecurityManager _fsm = new ObvefenSecurityManager();

    public boolean isContainerManaged() {
        return true;
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean isValid(HttpServletRequest request, Subject subject) {
        return true;
    }

    public Subject createSubject(String tenant, HttpServletRequest request) {
        return new ContainerSubject(tenant);
    }
    public Subject createSubject(String tenant, HttpServletRequest request, boolean ignoreSSO) {
        return createSubject(tenant, request);
    }
    public List<String> getRoles(String tenant) {
        return _fsm.getRoles(tenant);
    }
    /**
     * Returns all tenant roles whatever the filter, unlike DelegatingSecurityManager, which keeps
     * only roles starting with it.
     */
    public List<String> getRoles(String tenant, String filter) {
        return getRoles(tenant);
    }
    public List<String> getRolesForUser(String tenant, String user) {
        return _fsm.getRolesForUser(tenant, user);
    }
    public void updateRoles(String tenant) {
       _fsm.updateRoles(tenant);
    }

    public List<String> getUsers(String tenant) {
        return _fsm.getUsers(tenant);
    }
    public int getNumUsers(String tenant) {
        return _fsm.getNumUsers(tenant);
    }
    public List<String> getUsers(String tenant, String letter) {
        return _fsm.getUsers(tenant, letter);
    }
    public void updateUsers(String tenant) {
       _fsm.updateUsers(tenant);
    }

    public List<String> getUsersForRole(String tenant, String role) {
        return _fsm.getUsersForRole(tenant, role);
    }
    public List<String> getUsersForRole(String tenant, String role, String letter) {
        return _fsm.getUsersForRole(tenant, role, letter);
    }

    public void clearCache() {
    }
    
    public void initialize(SecurityConfiguration kit) {}

	@Override
	public boolean isExtAuthenticated(String tenant,
			HttpServletRequest request) throws ServletException {
		return true;
	}

    public SubjectInfo getSubjectInfo(String tenant, String id) {
		return _fsm.getSubjectInfo(tenant, id);
	}

	@Override
	public List<SubjectInfo> getSubjectInfosForRoles(String tenant, List<String> roles) {
		return _fsm.getSubjectInfosForRoles(tenant, roles);
	}

    public boolean isPasswordResetSupported() {
       return false;
    }

    public String getLoginHandlerUrl(String tenant) {
        return null;
    }

    public String getLogoutHandlerUrl(String tenant) {
        return null;
    }

    public boolean isLogoutSupported() {
        return false;
    }

}
