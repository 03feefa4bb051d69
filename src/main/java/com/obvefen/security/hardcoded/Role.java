package com.obvefen.security.hardcoded;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A role of a hard coded tenant, with the users that have it by name.
 */
public class Role {
    private final String name;
    private final Map<String, User> users = new LinkedHashMap<String, User>();

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, User> getUsers() {
        return users;
    }
}
