/*
 * Stands for one tenant user whose details come from the in-memory model of a
 * HardcodedSecurityManager. It starts unauthenticated. login looks the user up through the manager
 * and checks the password; on a match it copies name, email and token from the User and sets the
 * authenticated flag. Roles are not stored here but fetched from the manager on each call, so
 * setSecurityManager must run before login or getRoles. The subject also serves as its own
 * SubjectInfo.
 */
package com.obvefen.security.hardcoded;

import com.obvefen.security.DefaultSubject;
import com.obvefen.security.SubjectInfo;
import com.obvefen.security.TaskNotification;

import java.util.List;

/**
 * Simple Subject which uses the HardcodedSecurityManager impl to retrieve
 * current roles.
 *
 */
public class HardcodedSubject extends DefaultSubject implements SubjectInfo {
	/** Is the subject authenticated */
	private boolean authenticated = false;
	
	/** UserId */
	private String userId;
	
	private String firstname;
	
	private String lastname;
	
	private String email;
	
	private List<String> roles;
	
	private HardcodedSecurityManager securityManager;
	
	/**
	 * Kept so that isEnabled reads the User's current flag; it stays null until initializeFromUser
	 * runs.
	 */
	private User user;
	
	/**
	 * Constructor
	 *
	 * @param tenantId
	 */
	public HardcodedSubject(String tenantId) {
		super(tenantId);
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.Subject#getId()
	 */
	public String getId() {
		return userId;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.Subject#getFirstName()
	 */
	public String getFirstName() {
		return firstname;
	}

	public void setFirstName(String first) {
		this.firstname = first;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.Subject#getLastName()
	 */
	public String getLastName() {
		return lastname;
	}

	public void setLastName(String last) {
		this.lastname = last;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.Subject#getReportsTo()
	 */
	public String getReportsTo() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.Subject#getTaskNotification()
	 */
	public TaskNotification getTaskNotification() {
		return TaskNotification.OFF;
	}	
	
	public void initializeFromUser(User u) {
		// The tenant check only runs with assertions enabled; otherwise a mismatch goes unnoticed.
		assert getTenantId().equals(u.getTenant().getName());
		this.userId = u.getName();
		this.firstname = u.getFirstName();
		this.lastname = u.getLastName();
		this.email = u.getEmail();
		this.authenticated = true;
		// The copied token is what the manager's isValid compares with the request's token
		// parameter.
		this.setToken(u.getToken());
		this.user = u;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.DefaultSubject#getRoles()
	 */
	public List<String> getRoles() {
		if (!isAuthenticated()) {
			return null;
		}
		// Asked of the manager on every call; null if the tenant or user is unknown there.
		return securityManager.getRolesForUser(getTenantId(), userId);
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.DefaultSubject#hasRole(java.lang.String)
	 */
	public boolean hasRole(String roleIdentifier) {
		if (!isAuthenticated()) 
			return false;
		// A null list (unknown tenant or user) counts as not having the role.
		List<String> roles = getRoles();
		if(roles != null)
			return roles.contains(roleIdentifier);
		else
			return false;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.Subject#isAuthenticated()
	 */
	public boolean isAuthenticated() {
		return authenticated;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.DefaultSubject#login(java.lang.String, java.lang.String)
	 */
	public int login(String tenant, String user, String password) {
		assert getTenantId().equals(tenant);
		// Every failure returns 1, whether the tenant or user is empty or unknown or the password
		// does not match; only a match returns 0.
		if(tenant==null || tenant.length() == 0 || user == null || user.length() == 0)
			return 1;

		if (securityManager.getSecurity().getTenant(tenant) == null)
			return 1;
		User u = securityManager.getSecurity().getTenant(tenant).getUsers().get(user);
		if (u == null)
			return 1;
		// The given password is compared with String.equals, so a null argument never matches a
		// non-null stored password.
		if(u.getPassword().equals(password)) {
			authenticated = true;
			// The manager is told of the login before the user's fields are copied in.
			securityManager.login(u);
			initializeFromUser(u);
			return 0;
		}
		return 1;
	}
	

	/* (non-Javadoc)
	 * @see com.obvefen.security.Subject#logout()
	 */
	public void logout() {
		// Only the flag is reset; getRoles and hasRole stop answering while the copied user fields
		// stay set.
		authenticated = false;
	}

	/**
	 * @param securityManager the securityManager to set
	 */
	public void setSecurityManager(HardcodedSecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	/**
	 * @return the securityManager
	 */
	public HardcodedSecurityManager getSecurityManager() {
		return securityManager;
	}

	public int getMaxAttachmentSize() {
		return 0;
	}

	public boolean isEnabled() {
		// false before any login, because user is still null.
		return user != null && user.isEnabled();
	}
	
	public byte[] getSignature()
	{
		return null;
	}

	public String getSignatureContentType()
	{
		return null;
	}

	public boolean isSSO() {
		return false;
	}

	public void setSSO(boolean sso)
	{
	}

	public SubjectInfo getInfo() {
		// The subject is its own SubjectInfo.
		return this;
	}

	public String getTenant() {
	  return getTenantId();
	}

	public String getActivationId() {
		return null;
	}
}
