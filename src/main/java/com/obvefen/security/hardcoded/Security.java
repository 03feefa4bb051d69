/*
 * Builds a fixed in-memory store: one tenant "t1" with four roles and four users, each user given
 * a token and an enabled flag. The sessions map collects the users passed to login, keyed by
 * token. getUser finds a user by token with a linear scan over all tenants, not through sessions.
 */
package com.obvefen.security.hardcoded;

import com.obvefen.security.TaskNotification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple bean to initialize the known roles and users.
 */
public class Security {
		
	private Map<String,Tenant> tenants;
	
	/**
	 * Keyed by token, so logging in again with the same token replaces the earlier entry.
	 */
	private Map<String,User> sessions = new HashMap<String,User>();
	
	
	public Security() {
		tenants = new HashMap<String, Tenant>();
		Tenant t = new Tenant("t1");
		tenants.put("t1", t);
		
		// Add roles
		t.addRole(new Role("parent"));
		t.addRole(new Role("administrator"));
		t.addRole(new Role("obvefen.TenantAdmin"));
		t.addRole(new Role("obvefen.Designer"));
		
		// Add users
		User u = new User("admin", "test", "Admin", "Admin");
		// Each user takes the Role object that the tenant already holds under that name, so this
		// lookup must come after the addRole calls above.
		u.addRole(t.getRoles().get("obvefen.TenantAdmin"));
		u.addRole(t.getRoles().get("obvefen.Designer"));
		u.setEnabled(true);
		u.setToken("111");
		t.addUser(u);
		
		u = new User("designer", "test", "Tom", "Designer");
		u.setNotificationPreference(TaskNotification.OFF);
		u.addRole(t.getRoles().get("obvefen.Designer"));
		u.setEnabled(true);
		u.setToken("222");
		t.addUser(u);

		u = new User("schooladmin", "test", "Mark", "The School Admin");
		u.setNotificationPreference(TaskNotification.OFF);
		u.addRole(t.getRoles().get("administrator"));
		u.setEnabled(true);
		u.setToken("333");
		t.addUser(u);

		u = new User("schoolparent", "test", "Mary", "The Parent");
		u.setNotificationPreference(TaskNotification.OFF);
		u.addRole(t.getRoles().get("parent"));
		u.setEnabled(true);
		u.setToken("444");
		t.addUser(u);
	}
	
	public void login(User u) {
		sessions.put(u.getToken(), u);
	}
	public Tenant getTenant(String tenant) {
		return tenants.get(tenant);
	}
	
	public List<String> getTenantIds() {
		return new ArrayList(tenants.keySet());
	}
	
	public Collection<Tenant> getTenants() {
		return tenants.values();
	}
	/**
	 * Returns the first user in any tenant whose token equals the argument, or null if there is
	 * none; the scan calls getToken on every user it visits, so each stored user needs a non-null
	 * token.
	 */
	public User getUser(String token) {
		Collection<Tenant> ts = tenants.values();
		for(Tenant t : ts) {
			Collection<User> us = t.getUsers().values();
			for(User u : us) {
				if(u.getToken().equals(token))
					return u;
			}
		}
		return null;
	}
}
