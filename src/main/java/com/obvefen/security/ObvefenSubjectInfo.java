/*
 * Wraps one user row as a SubjectInfo, and each getter reads the matching field of the held
 * UserInfo. The signature is the exception: it is fetched from the database on the first call to
 * getSignature or getSignatureContentType. The result is then kept for later calls, whether or not
 * a signature was found.
 */
package com.obvefen.security;

import com.obvefen.billing.database.UserInfo;
import com.obvefen.billing.database.UserSignature;
import com.obvefen.forms.database.UserDBUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * SubjectInfo of a user of the program's own user table.
 */
public class ObvefenSubjectInfo implements SubjectInfo {
    private final UserInfo ui;
    /**
     * Set once the lookup has finished, so a user with no stored signature does not trigger
     * another database read on each call; signature and contentType then stay null.
     */
    private boolean signatureRead;
    private byte[] signature;
    private String contentType;

    public ObvefenSubjectInfo(UserInfo ui) {
        this.ui = ui;
    }

    public UserInfo getUserInfo() {
        return ui;
    }

    public String getId() { return ui.userId; }
    public String getFirstName() { return ui.firstName; }
    public String getLastName() { return ui.lastName; }
    public String getEmail() { return ui.email; }
    public String getReportsTo() { return ui.reportsTo; }
    public String getTenant() { return ui.tenant; }
    public boolean isEnabled() { return ui.enabled; }
    public String getActivationId() { return ui.activationId; }
    public int getMaxAttachmentSize() { return ui.maxAttachmentSize; }
    public Map<String, Object> getCustomProperties() { return null; }

    public TaskNotification getTaskNotification() {
        // A null stored preference counts as OFF. Any other value must be an exact constant name,
        // because valueOf throws IllegalArgumentException otherwise: "NOW" gives NOW, but "now"
        // fails.
        return ui.taskNotification != null ? TaskNotification.valueOf(ui.taskNotification) : TaskNotification.OFF;
    }

    private void readSignature() {
        if (signatureRead)
            return;
        UserSignature us = UserDBUtil.getUserSignature(ui.tenant, ui.userId);
        if (us != null) {
            contentType = us.contentType;
            if (us.signature != null) {
                // The try-with-resources closes the stream even when reading fails, and the loop
                // copies it in 8192-byte chunks until read stops returning bytes.
                try (InputStream in = us.signature) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    int n;
                    while ((n = in.read(b)) > 0)
                        out.write(b, 0, n);
                    signature = out.toByteArray();
                } catch (IOException e) {
                    // The failure is rethrown unchecked before signatureRead is set, so the flag
                    // stays false and the next call tries the read again.
                    throw new RuntimeException("Could not read the signature of " + ui.userId, e);
                }
            }
        }
        signatureRead = true;
    }

    public byte[] getSignature() {
        readSignature();
        return signature;
    }

    public String getSignatureContentType() {
        readSignature();
        return contentType;
    }
}
