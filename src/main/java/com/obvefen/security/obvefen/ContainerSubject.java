package com.obvefen.security.obvefen;

/**
 * Subject for container security. It is never anonymous after construction and always reports SSO.
 */
public class ContainerSubject extends AbstractDelegatingSubject {
    
    public ContainerSubject(String tenantId) {
       super(tenantId);
       /* For container security, anonymous is not allowed */
       setAnonymous(false);
    }

    /**
     * This skips the delegate check, so authentication holds as long as logout has not set the
     * subject anonymous.
     */
    public boolean isAuthenticated() {
       return !isAnonymous();
    }
    
    public boolean isSSO() {
        return true;
    }

    protected ObvefenSubject createSubject() {
        return new ObvefenSubject(getTenantId()) {
            /**
             * Don't update login count for containers. The container is
             * responsible authenticating and authorizing the user.
             */
            protected boolean updateLoginCount() {
                // A false result keeps the login count from being updated.
                return false;
            }
        };
    }
    
}
