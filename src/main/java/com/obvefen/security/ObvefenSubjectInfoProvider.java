package com.obvefen.security;

import com.obvefen.billing.database.UserInfo;
import com.obvefen.forms.database.UserDBUtil;

import java.util.List;

/**
 * Users and roles of a tenant read from the program's own tables.
 */
public class ObvefenSubjectInfoProvider {

    public List<String> getRoles(String tenant, String filter) {
        return UserDBUtil.getAllRoles(tenant, filter);
    }

    public List<String> getUsers(String tenant, String filter) {
        return UserDBUtil.getAllUserIds(tenant, filter);
    }

    public List<String> getRolesForUser(String tenant, String user) {
        return UserDBUtil.getRolesForUser(tenant, user);
    }

    public List<String> getUsersForRole(String tenant, String role, String filter) {
        return UserDBUtil.getUsersForRole(tenant, role, filter);
    }

    /** @return the user's info, or null when the tenant has no such user */
    public SubjectInfo getSubjectInfo(String tenant, String id) {
        UserInfo ui = UserDBUtil.getUserInfo(tenant, id);
        return ui == null ? null : new ObvefenSubjectInfo(ui);
    }
}
