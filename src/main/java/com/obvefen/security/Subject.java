package com.obvefen.security;

import java.util.List;
import java.util.Map;

/**
 * The user of a request: anonymous until a login of one of the tenant's users succeeds.
 */
public interface Subject {
    String getId();
    String getTenantId();
    String getFirstName();
    void setFirstName(String firstName);
    String getLastName();
    void setLastName(String lastName);
    /** @return first and last name separated by a space */
    String getFullName();
    String getEmail();
    void setEmail(String email);
    String getReportsTo();
    List<String> getRoles();
    boolean hasRole(String roleIdentifier);
    boolean isAuthenticated();
    boolean isAnonymous();
    void setAnonymous(boolean anonymous);
    boolean isEnabled();
    boolean isSSO();
    void setSSO(boolean sso);
    int getMaxAttachmentSize();
    byte[] getSignature();
    String getSignatureContentType();
    SubjectInfo getInfo();
    Map<String, Object> getCustomProperties();
    /** @return true when id names this subject (case-insensitively when the ids are user names) */
    boolean isIdEquivalent(String id);
    String getToken();
    void setToken(String token);

    /**
     * @return 0 on success, 1 for invalid credentials, 2 for a disabled user, 4 for a user whose
     * account still needs activation
     */
    int login(String tenant, String user, String password);
    /** Login without a password check. */
    int loginAs(String tenant, String user);
    int loginAs(String tenant, String user, boolean checkUser);
    void logout();
}
