/*
 * Answers identity and profile queries by forwarding to a logged-in ObvefenSubject held in _fs,
 * then to a local UserInfo filled by a virtual login, then to the anonymous state of
 * DefaultSubject. doLogin tries a real login first. Status 0 keeps the delegate, status 1 with a
 * non-empty user name drops it and builds an authenticated local UserInfo, and any other status
 * drops it and is returned. Roles live in one cache shared by addRole, getRoles and clearRoles,
 * all synchronized. logout resets the delegate, local info, roles and authentication together.
 */
package com.obvefen.security.obvefen;

import com.obvefen.billing.database.SaaSUserInfo;
import com.obvefen.billing.database.UserInfo;
import com.obvefen.security.DefaultSubject;
import com.obvefen.security.SubjectInfo;
import com.obvefen.security.TaskNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delegates to a ObvefenSubject when one is logged in. Otherwise it falls back to the local user
 * info, which a virtual login fills, or to the anonymous state.
 */
public abstract class AbstractDelegatingSubject extends DefaultSubject implements SubjectInfo {
    /**
     * Null until first needed or after clearRoles or logout. A CopyOnWriteArrayList, so callers
     * iterating the list returned by getRoles or getRolesCache are not disturbed by later
     * additions.
     */
    protected List<String> rolesCache;
    /**
     * Local data for a virtual login. doLogin replaces it on every attempt, and logout sets it
     * back to null.
     */
    protected UserInfo ui = null;
    /**
     * Delegate for a real login. While non-null, almost every getter returns its value instead of
     * ui's.
     */
    protected ObvefenSubject _fs;
    /**
     * Read by isAuthenticated only while _fs is null.
     */
    protected boolean authenticated = false;
    /**
     * Created lazily with capacity 1 by setCustomProperty. Unlike the roles methods, access to it
     * is not synchronized.
     */
    Map<String, Object> customProperties;
    
    private TaskNotification taskNotification;
    
    public AbstractDelegatingSubject(String tenantId) {
       super(tenantId);
    }
    
    public SubjectInfo getInfo() {
       return this;
    }
    
    public String getTenant() {
       return getTenantId();
    }

    public String getActivationId() {
        return ui != null ? ui.activationId : null;
    }

    public synchronized void addRole(String role) {
        // The contains check keeps each role name once in the cache.
        if (rolesCache == null) rolesCache = new CopyOnWriteArrayList<String>();
        if (!rolesCache.contains(role)) 
            rolesCache.add(role);
    }
    
    public List<String> getRolesCache() {
       return rolesCache;
    }
    
    /**
     * With a delegate, its roles are merged into the cache without duplicates, so roles added
     * through addRole stay alongside them. For example, cache [admin] and delegate [user, admin]
     * give [admin, user]. Without a delegate, the result is null when not authenticated, otherwise
     * the cache, which is empty if nothing was added.
     */
    public synchronized List<String> getRoles() {
        if (_fs != null) {
            if (rolesCache == null) {
                rolesCache = new CopyOnWriteArrayList<String>();
            }
            List<String> r = _fs.getRoles();
            for (String rr : r)
               if (!rolesCache.contains(rr)) 
                   rolesCache.add(rr);   
            return rolesCache;
        }
        
        if (!isAuthenticated()) return null;
        if (rolesCache == null) rolesCache = new CopyOnWriteArrayList<String>();
        return rolesCache;
    }

    public boolean hasRole(String roleIdentifier) {
        if (!isAuthenticated()) {
            return false;
        }
        return getRoles().contains(roleIdentifier);
    }

    /**
     * Also clears the delegate's roles, so the next getRoles call merges a fresh copy from it.
     */
    public synchronized void clearRoles() {
       this.rolesCache = null;
       if (_fs != null) _fs.clearRoles();
    }
    
    public String getFirstName() {
       if (_fs != null)
          return _fs.getFirstName();
       
       // Falls back to the user id when no first name is stored. getLastName does the same.
       if (ui != null)
          return ui.firstName != null ? ui.firstName : ui.userId;
       
       return null;
    }

    /**
     * Writes to both the delegate and the local info when each is present, so whichever one
     * getters consult afterwards sees the new value. setLastName and setEmail follow the same
     * rule.
     */
    public void setFirstName(String firstname) {
        if (!isAuthenticated()) {
            throw new IllegalStateException("Uffa! Cannot set first name. Not authenticated.");   
        }
        if (_fs != null)
            _fs.setFirstName(firstname);
        if (ui != null)
            ui.firstName = firstname;
    }
    
    public boolean isVirtual() {
        // _fs is null when roles have been added to user 
        // that hasn't logged in yet by loginAs
        return _fs == null;
    }
    
    public String getId() {
        if (_fs != null)
            return _fs.getId();
        return ui != null ? ui.userId : null;
    }

    public String getLastName() {
        if (_fs != null)
            return _fs.getLastName();
        
        if (ui != null)
            return ui.lastName != null ? ui.lastName : ui.userId;
        
        return null;
    }

    public void setLastName(String lastname) {
        if (!isAuthenticated()) {
            throw new IllegalStateException("Uffa! Cannot set last name. Not authenticated.");   
        }
        if (_fs != null)
            _fs.setLastName(lastname);
        if (ui != null)
            ui.lastName = lastname;
    }
    
    public String getEmail() {
        if (_fs != null)
            return _fs.getEmail();
        
        if (ui != null)
            return ui.email;
        
        // An anonymous subject reports the email field inherited from DefaultSubject.
        if (isAnonymous())
            return email;

        return null;
    }

    public void setEmail(String email) {
        if (!isAuthenticated()) {
            throw new IllegalStateException("Uffa! Cannot set email. Not authenticated.");   
        }
        if (_fs != null)
            _fs.setEmail(email);
        if (ui != null)
            ui.email = email;
    }
    
    public String getReportsTo() {
        if (_fs != null)
            return _fs.getReportsTo();
        
        return ui != null ? ui.reportsTo : null;
    }   
    
    public int getMaxAttachmentSize() {
        if (_fs != null)
            return _fs.getMaxAttachmentSize();
        
        // Returns 0 when there is neither a delegate nor local info.
        return ui != null ? ui.maxAttachmentSize : 0;        
    }   

    public TaskNotification getTaskNotification() {
       if (_fs != null)
           return _fs.getTaskNotification();
       
       // Without a delegate, returns the field of this class.
       return taskNotification;
       
    }
    
    public boolean isAuthenticated() {
        if (_fs != null)
            return _fs.isAuthenticated();
        return this.authenticated;
    }

    public boolean isAnonymous() {
        if (_fs != null)
           return _fs.isAnonymous();
        return super.isAnonymous();
    }
    
    public boolean isSSO() {
        if (_fs != null)
            return _fs.isSSO();
        else
            return false;
    }
    
    public void setSSO(boolean sso) {
        if (_fs != null)
            _fs.setSSO(sso);
    }
    
    /**
     * An anonymous subject counts as enabled. An authenticated virtual subject reads ui.enabled,
     * which doLogin sets to true.
     */
    public boolean isEnabled() {
        if (_fs != null) 
            return _fs.isEnabled();

        if (isAnonymous()) return true;
        if (!isAuthenticated()) throw new IllegalStateException("Not authenticated");
        return ui.enabled;
    }

    public byte[] getSignature() {
        if (_fs != null)
            return _fs.getSignature();
      return null;
    }

    public String getSignatureContentType() {
        if (_fs != null)
            return _fs.getSignatureContentType();
      return null;
    }

    public void setCustomProperty(String key, Object value) {
        if (customProperties == null) 
            customProperties = new HashMap<String, Object>(1);
        customProperties.put(key, value);
    }

    public Object getCustomProperty(String key) {
        if (customProperties != null) 
            return customProperties.get(key);
        return null;
    }

    public Set<String> getCustomPropertyKeys() {
        if (customProperties != null) 
             return customProperties.keySet();
        return null;
    }
    
    
    /**
     * Keeps a fresh ObvefenSubject only when its login returns 0, replacing any earlier delegate.
     * Unlike doLogin, it leaves ui, authenticated and the roles cache untouched.
     */
    public int login(String tenant, String user, String password) {
        _fs = new ObvefenSubject(tenant);
        int status = _fs.login(tenant, user, password);
        if (status != 0)
           _fs = null;
        return status;
    }
    
    /**
     * loginAs reaches this with a null password. For example, delegate status 1 with user "bob"
     * ends with _fs null, ui.userId "bob", authenticated true and 0 returned.
     */
    protected int doLogin(String tenant, String user, String password) {

        // Created before the delegate attempt, so a failed attempt still leaves a new, empty
        // UserInfo in ui.
        ui = new UserInfo();
          
        // Goes through the overridable createSubject so subclasses can supply the delegate.
        _fs = createSubject();
        int status = _fs.doLogin(tenant, user, password, false, true);
        if (status == 0)
          return 0;
          
        if (status != 1) {
           _fs = null;
           return status;
        }
        
        _fs = null;

        // With no user name there is nothing to log in as virtually, so status 1 is passed back
        // and authentication stays off.
        if (user == null || user.length() == 0) {
          return 1;
        } 
 
        /* Preparing UserInfo Object */

        ui.userId = user;
        ui.tenant = tenant;
        ui.enabled = true;
        // Setting this lets the setters, getRoles and hasRole work for the virtual subject.
        authenticated = true;

        setAnonymous(false);
        
        // Without a delegate, this call only creates an empty roles cache when none exists.
        getRoles(); // make sure roles are up to date
        return 0;
    }
    
    public int loginAs(String tenant, String user) {
       return doLogin(tenant, user, null);
    }
    
    /**
     * Takes the same path as the two-argument form: doLogin with a null password.
     */
    public int loginAs(String tenant, String user, boolean checkUser) {
       return doLogin(tenant, user, null);
    }

    /**
     * Logs out the delegate before dropping it, then returns to the anonymous state.
     */
    public synchronized void logout() {
        if (_fs != null)
        {
            _fs.logout();
            _fs = null;
        }
        setAnonymous(true);
        this.authenticated = false;
        this.ui = null;
        this.rolesCache = null;
    }


    @Override
    public String toString() {
        // The virtual flag is appended to the delegate's or local info's text. Without either,
        // fixed text is returned.
        if (_fs != null) return 
           _fs.toString()+"\nvirtual="
           +isVirtual();
        if (ui != null) return
           ui.toString()
           +"\nvirtual="+
           isVirtual();
        return "Anonymous subject";
    }
    
    protected ObvefenSubject createSubject() {     
        // Uses this subject's tenant, not the tenant passed to doLogin.
        return new ObvefenSubject(getTenant());
    }
    
    /**
     * Returns null for a virtual login even though ui is set, because only the delegate's info is
     * exposed.
     */
    public UserInfo getUserInfo() {
        if (_fs != null)
          return _fs.getUserInfo();
        return null;
    }
    
    public SaaSUserInfo getSaaSUserInfo() {
        if (_fs != null)
           return _fs.getSaaSUserInfo();
        return null;
    }

    public void setSaaSUserInfo(SaaSUserInfo sui) {
       // nop
       // User/SaaSUserInfo is delegated to the ObvefenSubject
    }

}
