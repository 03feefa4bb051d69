// Stand-in: signing in against an LDAP directory cannot be had here (no directory server). This
// subject stays anonymous: every login is refused with status 1.
package com.obvefen.security.ldap;

import com.obvefen.security.DefaultSubject;
import com.obvefen.security.SubjectInfo;

import java.util.Collections;
import java.util.List;

/**
 * Overrides the identity and login methods so the subject never carries a user: id, names, roles,
 * signature and info are always null or empty.
 */
public class LDAPSubject extends DefaultSubject {
    public LDAPSubject(String tenantId) {
        super(tenantId);
    }
    public String getId() { return null; }
    public String getFirstName() { return null; }
    /**
     * The setter discards its value, so getFirstName stays null afterwards; setLastName and setSSO
     * behave the same way.
     */
    public void setFirstName(String firstName) { }
    public String getLastName() { return null; }
    public void setLastName(String lastName) { }
    public String getReportsTo() { return null; }
    public List<String> getRoles() { return Collections.emptyList(); }
    public boolean hasRole(String role) { return false; }
    /**
     * Always false, which keeps the LDAP and SAML managers' isValid true for this subject.
     */
    public boolean isAuthenticated() { return false; }
    public boolean isEnabled() { return true; }
    public boolean isSSO() { return false; }
    public void setSSO(boolean sso) { }
    public int getMaxAttachmentSize() { return 0; }
    public byte[] getSignature() { return null; }
    public String getSignatureContentType() { return null; }
    public SubjectInfo getInfo() { return null; }
    /**
     * Returns 1, the invalid-credentials status of Subject.login, for any tenant, user and
     * password, and changes no state.
     */
    public int login(String tenant, String user, String password) { return 1; }
    /**
     * Only the anonymous flag changes, through the inherited setter.
     */
    public void logout() { setAnonymous(true); }
}
