package com.obvefen.security;

import java.util.List;
import java.util.Map;

/**
 * State shared by all subjects: tenant, anonymous flag, token, email of an anonymous user,
 * personal wizards and the "login as" exemption from the concurrent user count.
 */
public abstract class DefaultSubject implements Subject {

    private final String tenantId;
    private boolean anonymous = true;
    private String token;
    private String wizards;
    private boolean uccExempt;
    /** Email given by an anonymous user (for example on a form). */
    protected String email;

    public DefaultSubject(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWizards() {
        return wizards;
    }

    public void setWizards(String wizards) {
        this.wizards = wizards;
    }

    /** A subject logged in through "login as" does not count as a concurrent user. */
    public boolean isUccExempt() {
        return uccExempt;
    }

    public void setUccExempt(boolean uccExempt) {
        this.uccExempt = uccExempt;
    }

    public String getFullName() {
        String f = getFirstName();
        String l = getLastName();
        StringBuilder sb = new StringBuilder();
        if (f != null)
            sb.append(f);
        if (l != null) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(l);
        }
        return sb.length() > 0 ? sb.toString() : getId();
    }

    public boolean isIdEquivalent(String id) {
        String mine = getId();
        if (mine == null || id == null)
            return false;
        return mine.equalsIgnoreCase(id);
    }

    public Map<String, Object> getCustomProperties() {
        return null;
    }

    public abstract List<String> getRoles();

    public abstract boolean hasRole(String roleIdentifier);

    public abstract int login(String tenant, String user, String password);

    public int loginAs(String tenant, String user) {
        return loginAs(tenant, user, true);
    }

    /** Subjects that cannot log in without a password refuse with status 1. */
    public int loginAs(String tenant, String user, boolean checkUser) {
        return 1;
    }
}
