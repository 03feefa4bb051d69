/*
 * Builds two shared access-control entries, one holding the OWNER permission and one holding
 * FORM_PUBLISH, and checks entries against them. Both are created on first request and then
 * reused. The permission check grants anything equal to the owner entry before it looks at the
 * entry's own permission literals.
 */
package com.obvefen.security.util;

import com.galranex.forms.security.ACLEntry;
import com.galranex.forms.security.ACLPermission;
import com.galranex.forms.security.Permission;
import com.galranex.forms.security.SecurityFactory;
import com.galranex.forms.security.impl.ACLPermissionImpl;

public class ACLUtil {

    /**
     * Created once by the synchronized getter below. The same object is handed to every caller, so
     * a change one caller makes to it is seen by all.
     */
    private static ACLEntry ownerEntry;
    private static ACLEntry publisherEntry;


    public static synchronized ACLEntry getOwnerEntry() {
        if (ownerEntry == null) {
            ownerEntry = SecurityFactory.eINSTANCE.createACLEntry();
            ACLPermission p = new ACLPermissionImpl();
            p.setPermission(Permission.OWNER);
            ownerEntry.getAclPermissions().add(p);
        }
        return ownerEntry;
    }

    public static synchronized ACLEntry getPublisherEntry() {
        if (publisherEntry == null) {
            publisherEntry = SecurityFactory.eINSTANCE.createACLEntry();
            ACLPermission p = new ACLPermissionImpl();
            p.setPermission(Permission.FORM_PUBLISH);
            publisherEntry.getAclPermissions().add(p);
        }
        return publisherEntry;
    }

    public static boolean isOwner(ACLEntry entry) {
        if (getOwnerEntry().equals(entry)) {
            return true;
        }
        return false;
    }
    public static boolean hasPermission(ACLEntry entry, String permission) {
        if (getOwnerEntry().equals(entry)) { // Allow all for owner
            return true;
        }
        if ((permission == null) || (permission.length() == 0) || (entry ==  null)) {
            return false;
        }
        // Compares the requested name with each permission's literal string, so callers pass the
        // literal text rather than the enum value; the first match returns true.
        for (ACLPermission aclPermission : entry.getAclPermissions()) {
            if (permission.equals(aclPermission.getPermission().getLiteral())) {
                return true;
            }
        }
        return false;
    }
}
