/*
 * Keeps users and roles in an in-memory Security model, held in one field that the constructor
 * creates. Tenant, role and user lookups are answered from that model by copying map keys into new
 * lists. Subjects made by createSubject hold a reference back to this manager, so their logins and
 * role checks go through the same model. Request validation compares the request's
 * "obvefen.auth.token" parameter with the token stored on the current HardcodedSubject. Most
 * lookups return null for an unknown tenant, but getSubjectInfosForRoles returns an empty list.
 */
package com.obvefen.security.hardcoded;

import com.obvefen.security.Subject;
import com.obvefen.security.SubjectInfo;
import com.galranex.forms.user.SecurityConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Hard coded roles and users for testing.
 * 
 * This is a demo SecurityManager implementation which does not read users and roles from
 * db; all roles and user info such as first name,last name, email address, token etc. are
 * hardcoded for testing.
 */
public class HardcodedSecurityManager implements
		com.obvefen.security.SecurityManager {
	
	/**
	 * The one model that login, the subjects from createSubject and every lookup below share;
	 * getSecurity rebuilds it if it is ever null.
	 */
	Security security = null;
	public HardcodedSecurityManager() {
		security = new Security();
	}

	/**
	 * Containers don't manage tenants. 
	 */
	public boolean isContainerManaged() {
		return false;
	}
		
	/**
	 * Not read-only.
	 */
	public boolean isReadOnly() {
		 return false;
	}	
	
	  /* (non-Javadoc)
     * @see com.obvefen.security.SecurityManager#isExtAuthenticated(java.lang.String, javax.servlet.http.HttpServletRequest)
     */
    public boolean isExtAuthenticated(String tenant, HttpServletRequest request)
    {
        String token = request.getParameter("obvefen.auth.token");
        if(token!=null && token.length() >0){
            return true;
        }
        else{
            return false;
        }
    }

    public void initialize(SecurityConfiguration config) {}
	
	/* (non-Javadoc)
     * @see com.obvefen.security.SecurityManager#isValid(javax.servlet.http.HttpServletRequest, com.obvefen.security.Subject)
     */
    public boolean isValid(HttpServletRequest request, Subject current) {
        // The request token must match the current subject's token.
        String token = request.getParameter("obvefen.auth.token");
        // A request without the token parameter fails before the subject is looked at.
        if(token == null)
            return false;
        HardcodedSubject hs = null;
        if(current !=null){
            // The cast assumes current came from createSubject here; any other Subject type throws
            // ClassCastException.
            hs = (HardcodedSubject)current;
            if (!isValid(hs,token)){
                return false;
            } else {
            	return true;
            }
        } else {
        	return false;
        }
    }

    public Subject createSubject(String tenant, HttpServletRequest request) {
		// The new subject is unauthenticated; the manager reference lets its login and getRoles
		// reach the shared model.
		HardcodedSubject s = new HardcodedSubject(tenant);
		s.setSecurityManager(this);
		return s;
	}

	public Subject createSubject(String tenant, HttpServletRequest request, boolean ignoreSSO) {
		// ignoreSSO has no effect; both overloads build the same subject.
		return createSubject(tenant,request);
	}
	
	/**
	 * Call this for anything that needs the internal Security model
	 */
	public void login(User u) {
		// HardcodedSubject.login calls this after a password match and before it copies the user's
		// fields onto itself.
		security.login(u);
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.SecurityManager#getRoles(java.lang.String)
	 */
	public List<String> getRoles(String tenant) {		
		Tenant t = security.getTenant(tenant);
		if(t == null)
			return null;
		// A new raw ArrayList of the role-name keys, so callers can change the list without
		// touching the tenant's map.
		return new ArrayList(t.getRoles().keySet());
	}

  /* (non-Javadoc)
   * @see com.obvefen.security.SecurityManager#getRoles(java.lang.String,java.lang.String)
   */
  public List<String> getRoles(String tenant,String start) {
    // The start argument plays no part, so the result is the full role list from getRoles(tenant).
    return getRoles(tenant);
  }
	
	/* (non-Javadoc)
	 * @see com.obvefen.security.SecurityManager#getUsers(java.lang.String)
	 */
	public List<String> getUsers(String tenant) {
		Tenant t = security.getTenant(tenant);
		if(t == null)
			return null;
		return new ArrayList(t.getUsers().keySet());
	}

	/* (non-Javadoc)
	 * @see com.obvefen.security.SecurityManager#getUsersForRole(java.lang.String, java.lang.String)
	 */
	public List<String> getUsersForRole(String tenant, String role) {
		Tenant t = security.getTenant(tenant);
		if(t == null)
			return null;
		// An unknown role gives null rather than an empty list, just as an unknown tenant does.
		Role r = t.getRoles().get(role);
		if(r!=null)
			return new ArrayList(r.getUsers().keySet());
		return null;
	}
  
  public List<String> getUsersForRole(String tenant,String role,String start) {
    return null;
  }  
	
  
	/* (non-Javadoc)
	 * @see com.obvefen.security.SecurityManager#getRolesForUser(java.lang.String, java.lang.String)
	 */
	public List<String> getRolesForUser(String tenant, String user) {
		Tenant t = security.getTenant(tenant);
		if(t == null)
			return null;
		User u = t.getUsers().get(user);
		if(u!=null)
			return new ArrayList(u.getRoles().keySet());
		return null;
	}

	/*
	 * Nothing to initialize for the hard coded module.
	 */
	public void initialize(String path) {
		
	}
		
	/* (non-Javadoc)
	 * @see com.obvefen.security.SecurityManager#updateRoles(java.lang.String)
	 */
	public void updateRoles(String tenant) {
		throw new UnsupportedOperationException("Not yet implemented for hardcoded security manager");
	}
	
	/* (non-Javadoc)
	 * @see com.obvefen.security.SecurityManager#updateUsers(java.lang.String)
	 */
	public void updateUsers(String tenant) {
		
	}
	
	public Security getSecurity()
	{
		// Creates the model lazily if the field has been cleared, so callers always get a non-null
		// model.
		if(security==null)
			security = new Security();
		return security;
	}

    private boolean isValid(Subject subject,String token){
        boolean found=false;
        if ((token != null) && (subject != null) ) {
            HardcodedSubject hs = (HardcodedSubject)subject;
            // String.equals returns false when the subject has no stored token, so such a subject
            // never validates.
            if (token.equals(hs.getToken())) {
            	found = true;
            }
        }
        return found;
    }

    public SubjectInfo getSubjectInfo(String tenant, String id)
    {
        Tenant t = security.getTenant(tenant);
        if(t == null)
            return null;
        User u = t.getUsers().get(id);
        // Each call wraps the User in a new HardcodedSubjectInfo; an unknown id gives null.
        return u != null ? new HardcodedSubjectInfo(u) : null;
    }

	public List<SubjectInfo> getSubjectInfosForRoles(String tenant,
			List<String> roles) {
		Tenant t = security.getTenant(tenant);
		// Unlike the other lookups, an unknown tenant gives an empty list here.
		if(t == null)
			return new ArrayList<SubjectInfo>();
		Map<String,Role> hcroles = t.getRoles();
		ArrayList<SubjectInfo> sinfos = new ArrayList<SubjectInfo>();
		// Requested roles are visited in order and users are not deduplicated: for roles [a, b]
		// with user u in both, u appears twice. Unknown role names are skipped.
		for (String role : roles) {
			Role r = hcroles.get(role);
			if(r == null)
				continue;
			Collection<User> users = r.getUsers().values();
			for (User u : users) {
				sinfos.add(new HardcodedSubjectInfo(u));
			}
		}
		return sinfos;
	}

	public List<String> getUsers(String tenant, String start) {
		Tenant t = security.getTenant(tenant);
		if(t == null)
			return null;
		// Like getRoles with a start argument, this ignores start and returns every user key of
		// the tenant.
		return new ArrayList(t.getUsers().keySet());
	}

	public boolean isPasswordResetSupported() {
		return false;
	}

	@Override
  public void clearCache() {
    /* not implemented for hardcoded users*/
  }

  @Override
  public String getLoginHandlerUrl(String tenant) {
    // dummy logins
    return null;
  }
  @Override
  public String getLogoutHandlerUrl(String tenant) {
    // dummy logins
    return null;
  }

  public void handleToken(HttpServletRequest request) throws ServletException {
    // not needed for hardcoded logins.    
  }
  
  @Override
  public boolean isLogoutSupported() {
    return true;
  }
}
