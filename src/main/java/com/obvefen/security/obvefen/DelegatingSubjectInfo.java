/*
 * Provides a read-only SubjectInfo view over one UserInfo. Each field getter tolerates a null
 * UserInfo by returning null, 0, true or OFF. The signature image and its content type are loaded
 * together from the user database on first request and then cached. A failed read leaves the cache
 * uninitialized, so the next call tries again.
 */
package com.obvefen.security.obvefen;

import com.obvefen.billing.database.UserInfo;
import com.obvefen.billing.database.UserSignature;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.security.SubjectInfo;
import com.obvefen.security.TaskNotification;
import com.galranex.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class DelegatingSubjectInfo implements SubjectInfo {

    private UserInfo ui = null;
    
    private String contentType;
    private byte[] signature;
    /**
     * Set only after a load finishes without IOException. It stays true when no signature row
     * exists, so a missing signature is not queried again.
     */
    private boolean signatureInitialized;

    public DelegatingSubjectInfo(UserInfo ui) {
        this.ui = ui;
    }

    public String getEmail() {
        return (ui != null ? ui.email : null);
    }

    public String getFirstName() {
        return (ui != null ? ui.firstName : null);
    }

    public String getId() {
        return (ui != null ? ui.userId : null);
    }

    public String getLastName() {
        return (ui != null ? ui.lastName : null);
    }

    public TaskNotification getTaskNotification() {
        // valueOf throws IllegalArgumentException when the stored name matches no TaskNotification
        // constant.
        return (ui != null && ui.taskNotification != null ? TaskNotification.valueOf(ui.taskNotification) : TaskNotification.OFF);
    }
    
    private void loadSignature() {
       try {
           UserSignature us = UserDBUtil.getUserSignature(ui.tenant, getId());
            if (us != null) {
               contentType = us.contentType;
               if (us.signature != null) {
                 ByteArrayOutputStream baos =  new ByteArrayOutputStream();
                 // Copies the stored stream into memory so the bytes can be returned on later
                 // calls without another database read.
                 FileUtil.copy(us.signature, baos);
                 signature = baos.toByteArray();
               }
            }
            signatureInitialized = true;
        } catch (IOException e) {
            ObvefenSecurityManager.LOGGER.warn("Could not get signature (image) for "+getId()+" in tenant: "+ui.tenant);
            // Clearing the flag makes the next getSignature or getSignatureContentType call retry
            // the load.
            signature = null;
            signatureInitialized = false;
        }

    }

    public byte[] getSignature() {
       if (!signatureInitialized)
         loadSignature();
       return signature;
    }

    public String getSignatureContentType() {
        if (!signatureInitialized)
          loadSignature();
        return contentType;
    }


    public String getReportsTo() {
        return (ui != null ? ui.reportsTo : null);
    }
    
    public String getTenant() {
        return (ui != null ? ui.tenant : null);
    }
    
    public boolean isEnabled() {
        // With no UserInfo the subject is treated as enabled.
        return (ui != null ? ui.enabled : true);
    }

    public String getActivationId() {
        return (ui != null ? ui.activationId : null);
    }

    public int getMaxAttachmentSize() {
        return (ui != null ? ui.maxAttachmentSize : 0);
    }

    public Map<String, Object> getCustomProperties() {
       return null;
    }
}
