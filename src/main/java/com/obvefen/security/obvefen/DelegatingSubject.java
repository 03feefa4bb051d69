/*
 * Concrete subject that adds nothing to AbstractDelegatingSubject's behavior.
 */
package com.obvefen.security.obvefen;

public class DelegatingSubject extends AbstractDelegatingSubject {
    
    public DelegatingSubject(String tenantId) {
        super(tenantId);
    }
}
