package com.obvefen.security;

import com.galranex.forms.user.SecurityConfiguration;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * A tenant's source of users and roles, and the subjects that log in against it.
 */
public interface SecurityManager {
    /** @return true when the servlet container authenticates the users */
    boolean isContainerManaged();
    /** @return true when users and roles cannot be changed through the program */
    boolean isReadOnly();
    boolean isValid(HttpServletRequest request, Subject current);
    boolean isExtAuthenticated(String tenant, HttpServletRequest request) throws ServletException;
    Subject createSubject(String tenant, HttpServletRequest request);
    Subject createSubject(String tenant, HttpServletRequest request, boolean ignoreSSO);
    void initialize(SecurityConfiguration config);
    List<String> getRoles(String tenant);
    /** @return the roles whose names start with filter */
    List<String> getRoles(String tenant, String filter);
    List<String> getRolesForUser(String tenant, String user);
    void updateRoles(String tenant);
    List<String> getUsers(String tenant);
    List<String> getUsers(String tenant, String filter);
    void updateUsers(String tenant);
    List<String> getUsersForRole(String tenant, String role);
    List<String> getUsersForRole(String tenant, String role, String filter);
    SubjectInfo getSubjectInfo(String tenant, String id);
    List<SubjectInfo> getSubjectInfosForRoles(String tenant, List<String> roles);
    void clearCache();
    boolean isPasswordResetSupported();
    /** @return the URL of an external login page, or null for the program's own */
    String getLoginHandlerUrl(String tenant);
    String getLogoutHandlerUrl(String tenant);
    boolean isLogoutSupported();
}
