/*
 * Holds one user of an in-memory tenant. The name, password and personal names are fixed; email,
 * token, enabled flag and notification preference can change. The user is linked to its tenant and
 * its roles, and the links are kept both ways. Tenant.addUser sets the tenant through the
 * package-private setter, and addRole also records the user in the role's own map, so each side
 * can be reached from the other.
 */
package com.obvefen.security.hardcoded;

import com.obvefen.security.TaskNotification;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A hard coded user: name (the user id), password, names, token and roles.
 */
public class User {
    private final String name;
    private final String password;
    private final String firstName;
    private final String lastName;
    private String email;
    private String token;
    /**
     * False until set, so a newly built user is disabled.
     */
    private boolean enabled;
    private TaskNotification notificationPreference = TaskNotification.OFF;
    private Tenant tenant;
    private final Map<String, Role> roles = new LinkedHashMap<String, Role>();

    public User(String name, String password, String firstName, String lastName) {
        this.name = name;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getName() { return name; }
    public String getPassword() { return password; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public TaskNotification getNotificationPreference() { return notificationPreference; }
    public void setNotificationPreference(TaskNotification n) { this.notificationPreference = n; }
    public Tenant getTenant() { return tenant; }
    /**
     * Package-private, so code outside this package sets the tenant through Tenant.addUser, which
     * also lists the user.
     */
    void setTenant(Tenant tenant) { this.tenant = tenant; }

    /** Gives the user the role, and the role the user. */
    public void addRole(Role r) {
        // Both maps are keyed by name, so adding a role with the same name again replaces the
        // entry instead of duplicating it.
        roles.put(r.getName(), r);
        r.getUsers().put(name, this);
    }

    /**
     * Returns the live map, so a caller that edits it changes the user's roles without updating
     * the roles' own user maps.
     */
    public Map<String, Role> getRoles() {
        return roles;
    }
}
