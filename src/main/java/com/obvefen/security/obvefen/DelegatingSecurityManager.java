/*
 * Forwards validation, external-auth checks, user and role listings, and subject-info lookups to
 * one ObvefenSecurityManager held for the life of the instance. The only logic it adds is prefix
 * filtering of roles. Each createSubject call returns a new DelegatingSubject, so login state
 * lives in that subject rather than in this manager. Password reset, logout and handler URLs are
 * reported as unsupported or absent, and initialize, clearCache and handleToken do nothing.
 */
package com.obvefen.security.obvefen;

import com.obvefen.security.Subject;
import com.obvefen.security.SubjectInfo;
import com.galranex.forms.user.SecurityConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Security manager for non-container mode. It creates DelegatingSubject instances and passes
 * validation, user and role queries to ObvefenSecurityManager.
 */
public class DelegatingSecurityManager implements com.obvefen.security.SecurityManager {

    private ObvefenSecurityManager _fsm = new ObvefenSecurityManager();

    public boolean isContainerManaged() {
        return false;
    }

    public boolean isReadOnly() {
        return false;
    }

    public Subject createSubject(String tenant, HttpServletRequest request) {
        return new DelegatingSubject(tenant);
    }
    public Subject createSubject(String tenant, HttpServletRequest request, boolean ignoreSSO) {
        return createSubject(tenant, request);
    }
    /**
     * Unlike the container manager, which answers true, validity here is decided by
     * ObvefenSecurityManager.
     */
    public boolean isValid(HttpServletRequest request, Subject current) {
   		return _fsm.isValid(request, current);
    }

    public void initialize(SecurityConfiguration kit) {}
    
    public List<String> getRoles(String tenant) {
        return _fsm.getRoles(tenant);
    }

    /**
     * A null or empty filter returns the list exactly as delivered. Otherwise a new list keeps the
     * roles that start with the filter and skips null entries; for example, filter "adm" over
     * [admin, user, null, admins] gives [admin, admins]. A non-empty filter needs getRoles to
     * return a list, because it is iterated directly.
     */
    public List<String> getRoles(String tenant, String filter) {
        List<String> allRoles = getRoles(tenant);
        if (filter != null && filter.length() > 0) {
           List<String> filteredRoles = new ArrayList<String>();
           for (String role: allRoles) {
              if (role != null && role.startsWith(filter))
                 filteredRoles.add(role);
           }
           return filteredRoles;
        }
        return allRoles;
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

    public void clearCache() {
    }

	@Override
	public boolean isExtAuthenticated(String tenant, HttpServletRequest request) {
		return _fsm.isExtAuthenticated(tenant, request);
	}

	@Override
	public List<String> getUsers(String tenant, String filter) {
		return _fsm.getUsers(tenant, filter);
	}

	@Override
	public void updateUsers(String tenant) {
		_fsm.updateUsers(tenant);
    }
	
	@Override
	public List<String> getRolesForUser(String tenant, String user) {
		return _fsm.getRolesForUser(tenant, user);
	}

    public List<String> getUsersForRole(String tenant, String role) {
        return _fsm.getUsersForRole(tenant, role);
    }

    public List<String> getUsersForRole(String tenant, String role, String letter) {
        return _fsm.getUsersForRole(tenant, role, letter);
    }
    
    public SubjectInfo getSubjectInfo(String tenant, String id) {
		return _fsm.getSubjectInfo(tenant, id);
	}

	@Override
	public List<SubjectInfo> getSubjectInfosForRoles(String tenant, List<String> roles) {
		return _fsm.getSubjectInfosForRoles(tenant, roles);
	}

	public void handleToken(HttpServletRequest request) throws ServletException {
	}
	
	@Override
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
