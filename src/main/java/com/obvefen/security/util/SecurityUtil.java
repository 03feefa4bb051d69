/*
 * Static helpers that dispatch on the concrete Subject and SecurityManager classes. They classify
 * a tenant's security manager, read and write subject details such as roles, token, custom
 * properties and user info on the subject types that support them, and turn a JSON user
 * description into roles and name fields on a delegating subject. Further helpers validate user
 * names and roles against the tenant's manager, look up secured operations and test named-user
 * limits. Subjects or managers of an unhandled type are skipped or answered with a default such as
 * null, -1, false or an empty list.
 */
package com.obvefen.security.util;

import com.obvefen.billing.database.UserInfo;
import com.obvefen.security.ObvefenSubjectInfo;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.security.SubjectInfo;
import com.obvefen.security.azure.AzureSecurityManager;
import com.obvefen.security.obvefen.AbstractDelegatingSubject;
import com.obvefen.security.obvefen.ContainerSecurityManager;
import com.obvefen.security.obvefen.ContainerSubject;
import com.obvefen.security.obvefen.DelegatingSecurityManager;
import com.obvefen.security.obvefen.DelegatingSubject;
import com.obvefen.security.obvefen.ObvefenSecurityManager;
import com.obvefen.security.obvefen.ObvefenSubject;
import com.obvefen.security.ldap.LDAPSecurityManager;
import com.obvefen.security.saml.SAMLSecurityManager;
import com.obvefen.signature.SignatureFactory;
import com.galranex.forms.security.Operation;
import com.galranex.forms.security.Secured;
import com.galranex.forms.security.SecuredOperation;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.web.NotPublicGuardFilter;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityUtil {

    public static String getPublicKeyString() {
        return SignatureFactory.getSignature().getPublicKeyString();
    }

    public static boolean hasObvefenSecurityManager(Tenant tenant) {
        com.obvefen.security.SecurityManager sm = com.obvefen.security.SecurityManagerFactory.getSecurityManager(tenant);
        return isObvefenSecurityManager(sm);
    }

    public static boolean isObvefenSubject(Subject subject) {
        return (subject instanceof ObvefenSubject) || (subject instanceof DelegatingSubject);
    }

    public static void clearRoles(Subject subject) {
        // Each of the three subject kinds clears its own roles; any other subject is left
        // untouched.
        if (subject instanceof ObvefenSubject) {
            ((ObvefenSubject) subject).clearRoles();
        } else if (subject instanceof DelegatingSubject) {
            ((AbstractDelegatingSubject) subject).clearRoles();
        } else if (subject instanceof ContainerSubject ) {
            ((ContainerSubject) subject).clearRoles();
        }
    }

    /**
     * Returns -1 when the tenant's manager is neither an Obvefen nor a delegating manager, meaning
     * the count is unavailable.
     */
    public static int getNumUsers(Tenant t) {
        com.obvefen.security.SecurityManager sm = SecurityManagerFactory.getSecurityManager(t);
        if (sm instanceof ObvefenSecurityManager)
            return ((ObvefenSecurityManager)sm).getNumUsers(t.getId());
        else if ( sm instanceof  DelegatingSecurityManager )
            return ((DelegatingSecurityManager)sm).getNumUsers(t.getId());
        return -1;
    }

    public static boolean isMaxNamedUsersReached(Tenant t, int nUsers) {
        // A limit of zero or less means unlimited; with a limit of 10, 9 users gives false and 10
        // gives true.
        if((t.getMaxNamedUsers() > 0)&&(nUsers >= t.getMaxNamedUsers()))
            return true;
        return false;
    }

    public static boolean isObvefenSecurityManager(com.obvefen.security.SecurityManager sm) {
        return sm instanceof ObvefenSecurityManager
                || sm instanceof DelegatingSecurityManager
                || sm instanceof ContainerSecurityManager;
    }

    public static boolean isObvefenSubjectInfoProvider(com.obvefen.security.SecurityManager sm) {
        // SAML managers also provide subject info, except the Azure subclass.
        return isObvefenSecurityManager(sm)
                || (sm instanceof SAMLSecurityManager && !(sm instanceof AzureSecurityManager));
    }

    public static boolean isDelegatingSecurityManager(com.obvefen.security.SecurityManager sm) {
        return sm instanceof DelegatingSecurityManager;
    }

    public static boolean isContainerSecurityManager(com.obvefen.security.SecurityManager sm) {
        // Uses the manager's own container flag rather than an instanceof test, unlike
        // isObvefenSecurityManager.
        return sm.isContainerManaged();
    }

    public static boolean isLDAPSecurityManager(com.obvefen.security.SecurityManager sm) {
        return sm instanceof LDAPSecurityManager;
    }

    public static int loginAs(Subject subject, Tenant t, String subjectId) {
        // Defaults checkUser to true; the int result is passed through unchanged from
        // Subject.loginAs.
        return loginAs(subject, t, subjectId, true);
    }

    public static int loginAs(Subject subject, Tenant t, String subjectId, boolean checkUser) {
        return subject.loginAs(t.getId(), subjectId, checkUser);
    }

    /**
     * A virtual subject is logged out and may not see the page.
     * Returns true if it is OK to display the page, false otherwise
     */
    public static boolean validateNotVirtualSubject(HttpServletRequest request, Subject subject) {
        // Only virtual delegating subjects are rejected, and the subject is killed through
        // NotPublicGuardFilter before false is returned.
        if (subject instanceof AbstractDelegatingSubject
                && ((AbstractDelegatingSubject)subject).isVirtual()){
            NotPublicGuardFilter.killCurrentUserSubject(request, subject);
            return false;
        }
        return true;
    }

    /**
     * Adds the TenantAdmin role only when it is absent, so repeated calls never duplicate it; a
     * missing roles array is created, and a null input is returned as is.
     */
    public static JSONObject addTenantAdminRole(JSONObject jobj) throws JSONException {
        if ( jobj != null ) {
            JSONArray roles = jobj.optJSONArray("roles");
            if (roles == null) {
                roles = new JSONArray();
            }
            boolean found = false;
            for (int i=0;i<roles.length();i++) {
                String role = roles.getString(i);
                if ("obvefen.TenantAdmin".equals(role)) {
                    found = true;
                    break;
                }
            }
            if ( !found ) {
                roles.put("obvefen.TenantAdmin");
            }
            jobj.put("roles", roles);
        }
        return jobj;
    }
    /**
     * Clears existing roles, then keeps only the JSON roles found in tenantRoles; for example,
     * roles ["a","x"] with tenantRoles ["a","b"] leave just "a". The kept roles are returned. For
     * null JSON or a non-delegating subject, the subject's current roles are returned unchanged.
     */
    public static List<String> setupSubject(Subject subject, JSONObject jobj, List<String> tenantRoles) throws JSONException {
        if ((jobj != null)
                && (subject instanceof AbstractDelegatingSubject)) {
            AbstractDelegatingSubject ads = (AbstractDelegatingSubject)subject;
            ads.clearRoles();
            List<String> newRoles = new ArrayList<String>();
            JSONArray roles = jobj.optJSONArray("roles");
            if (roles != null) {
                for (int i=0;i<roles.length();i++) {
                    String role = roles.getString(i);
                    if (tenantRoles.contains(role)) {
                        ads.addRole(role);
                        newRoles.add(role);
                    }
                }
            }
            // org.json's optString returns an empty string for a missing key, so these null checks
            // never skip and an absent field is set to "".
            String s = jobj.optString("firstname");
            if (s != null) {
                ads.setFirstName(s);
            }
            s = jobj.optString("lastname");
            if (s != null) {
                ads.setLastName(s);
            }
            s = jobj.optString("email");
            if (s != null) {
                ads.setEmail(s);
            }
            return newRoles;
        } else {
            return subject.getRoles();
        }
    }

    public static List<String> getRolesList(JSONObject jobj) throws JSONException {
        // Returns null when the JSON or its roles array is missing, which differs from the empty
        // list returned for an empty array.
        if (jobj == null)
            return null;
        JSONArray jroles = jobj.optJSONArray("roles");
        if (jroles == null)
            return null;
        List<String> roles = new ArrayList<String>(1);
        for (int i=0;i<jroles.length();i++) {
            roles.add(jroles.getString(i));
        }
        return roles;
    }

    public static void setCustomProperty (Subject subject, String key, Object value) {
        if (subject instanceof AbstractDelegatingSubject) {
            AbstractDelegatingSubject ds = (AbstractDelegatingSubject)subject;
            ds.setCustomProperty(key, value);
        }
    }


    public static Object getCustomProperty(Subject subject, String key) {
        if (subject instanceof AbstractDelegatingSubject) {
            AbstractDelegatingSubject ds = (AbstractDelegatingSubject)subject;
            return ds.getCustomProperty(key);
        }
        return null;
    }

    /**
     * True only for a virtual delegating subject whose JSON lists the Designer role.
     */
    public static boolean needAutoCreateAsDesigner(Subject subject, JSONObject jobj) throws JSONException {
        if (jobj == null)
            return false;
        if (subject instanceof AbstractDelegatingSubject) {
            AbstractDelegatingSubject ds = (AbstractDelegatingSubject)subject;
            if (!ds.isVirtual())
                return false;
            if (!isDesigner(jobj))
                return false;
            return true;
        } else
            return false;
    }


    /**
     * jobj must not be null; a missing roles array gives false.
     */
    public static boolean isDesigner(JSONObject jobj) throws JSONException {
        boolean isDesigner = false;
        JSONArray roles = jobj.optJSONArray("roles");
        if (roles != null) {
            for (int i=0;i<roles.length();i++) {
                if ("obvefen.Designer".equals(roles.getString(i))) {
                    isDesigner = true;
                    break;
                }
            }
        }
        return isDesigner;
    }
    public static void setToken(Subject subject, String token) {
        // Only Obvefen and delegating subjects store a token; any other subject ignores it.
        if (subject instanceof ObvefenSubject) {
            ((ObvefenSubject)subject).setToken(token);
        } else if (subject instanceof AbstractDelegatingSubject) {
            ((AbstractDelegatingSubject)subject).setToken(token);
        }
    }

    /**
     * subject must not be null when it is neither a ObvefenSubject nor a delegating subject,
     * because its info is read.
     */
    public static UserInfo getUserInfo(Subject subject) {
        // Checks the subject class first and falls back to the subject's info object only for
        // other subject kinds.
        if ( subject instanceof ObvefenSubject ) {
            return ((ObvefenSubject) subject).getUserInfo();
        } else if (subject instanceof AbstractDelegatingSubject ) {
            return ((AbstractDelegatingSubject) subject).getUserInfo();
        } else if ( subject.getInfo() instanceof  ObvefenSubjectInfo ) {
            return ((ObvefenSubjectInfo)subject.getInfo()).getUserInfo();
        }
        return null;
    }

    public static SubjectInfo getSubjectInfo(Subject subject) {

        if (subject == null) {
            return null;
        }

        return subject.getInfo();
    }


    /**
     * Returns the first entry whose operation equals the requested one, or null;
     * hasSecuredOperation does the same search and answers with a boolean.
     */
    public static SecuredOperation getSecuredOperation(Secured secured, Operation operation) {
        for (SecuredOperation so : secured.getOperations()) {
            if (so.getOperation().equals(operation)) {
                return so;
            }
        }
        return null;
    }

    public static boolean hasSecuredOperation(Secured secured, Operation operation) {
        for (SecuredOperation so : secured.getOperations()) {
            if (so.getOperation().equals(operation)) {
                return true;
            }
        }
        return false;
    }

    public static boolean supportLoginAs(Tenant tenant) {
        // Obvefen, container-managed, LDAP and SAML managers allow login-as; any other manager
        // does not.
        com.obvefen.security.SecurityManager sm = SecurityManagerFactory.getSecurityManager(tenant);
        return isObvefenSecurityManager(sm)
                || sm.isContainerManaged()
                || sm instanceof LDAPSecurityManager
                || sm instanceof SAMLSecurityManager;
    }

    public static boolean canValidatePrincipal(com.obvefen.security.SecurityManager sm) {
        // Delegating managers answer false, so user and role validation below is skipped for them.
        return !isDelegatingSecurityManager(sm);
    }

    /**
     * A blank user name and a delegating manager both count as valid; otherwise the user must
     * resolve to subject info that has an ID.
     */
    public static boolean validUser(String user, Tenant t) {
        com.obvefen.security.SecurityManager sm = SecurityManagerFactory.getSecurityManager(t);
        if (canValidatePrincipal(sm)) {
            if (!StringUtils.isBlank(user)) {
                SubjectInfo si = sm.getSubjectInfo(t.getId(), user);
                if (si == null || si.getId() == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A role is invalid when the manager returns no matches for it or when none of the matches
     * equals it ignoring case; for example, "admin" matched by "Admin" is valid.
     */
    public static List<String> invalidRoles(List<String> roles, Tenant t) {
        com.obvefen.security.SecurityManager sm = SecurityManagerFactory.getSecurityManager(t);
        if (canValidatePrincipal(sm) && ! CollectionUtils.isEmpty(roles)) {
            List<String> result = new ArrayList<String>(roles.size());
            for(String role : roles) {
                List<String> matches = sm.getRoles(t.getId(), role);
                if (CollectionUtils.isEmpty(matches) ) {
                    result.add(role);
                } else {
                    boolean contains = false;
                    for(String m : matches) {
                        if (m.equalsIgnoreCase(role)) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        result.add(role);
                    }
                }
            }
            return result;
        }
        // Returned when the roles are empty or the manager is delegating; this shared list is
        // immutable.
        return java.util.Collections.EMPTY_LIST;
    }

}
