package com.obvefen.security;

import java.util.Map;

/**
 * What a security manager knows about a user, without a login.
 */
public interface SubjectInfo {
    String getId();
    String getFirstName();
    String getLastName();
    String getEmail();
    String getReportsTo();
    /** @return the tenant id of the user */
    String getTenant();
    TaskNotification getTaskNotification();
    byte[] getSignature();
    String getSignatureContentType();
    boolean isEnabled();
    /** @return the activation id of a signed-up user that is not yet activated, or null */
    String getActivationId();
    int getMaxAttachmentSize();
    /** @return extra properties of the user, or null when there are none */
    Map<String, Object> getCustomProperties();
}
