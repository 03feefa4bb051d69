package com.obvefen.security.hardcoded;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A hard coded tenant: its roles and users by name.
 */
public class Tenant {
    private final String name;
    private final Map<String, Role> roles = new LinkedHashMap<String, Role>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();

    public Tenant(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addRole(Role r) {
        roles.put(r.getName(), r);
    }

    public Map<String, Role> getRoles() {
        return roles;
    }

    /** Adds the user and makes this its tenant. */
    public void addUser(User u) {
        users.put(u.getName(), u);
        u.setTenant(this);
    }

    public Map<String, User> getUsers() {
        return users;
    }
}
