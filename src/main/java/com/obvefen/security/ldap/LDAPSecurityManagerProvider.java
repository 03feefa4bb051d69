// Stand-in for the LDAP provider (no directory server can be had here); what it does for real is
// turning the com.obvefen.security.ldap.* settings into a tenant's LDAP configuration.
package com.obvefen.security.ldap;

import com.galranex.forms.user.LDAPConfiguration;
import com.galranex.forms.user.UserFactory;

import java.util.Properties;

/**
 * Reads every LDAP setting from a Properties object into a new LDAPConfiguration, one property per
 * field, with no connection made and no value checked.
 */
public class LDAPSecurityManagerProvider {
    /**
     * Each key read below is this prefix plus the field's name, so the URL comes from
     * com.obvefen.security.ldap.url.
     */
    private static final String PREFIX = "com.obvefen.security.ldap.";

    /**
     * A key missing from props leaves its field null, because getProperty without a default
     * returns null; values are copied as they are, untrimmed.
     */
    public static LDAPConfiguration toLDAPConfiguration(Properties props) {
        LDAPConfiguration c = UserFactory.eINSTANCE.createLDAPConfiguration();
        c.setUrl(props.getProperty(PREFIX + "url"));
        c.setUsername(props.getProperty(PREFIX + "username"));
        c.setPassword(props.getProperty(PREFIX + "password"));
        c.setUsersBase(props.getProperty(PREFIX + "usersBase"));
        c.setGroupsBase(props.getProperty(PREFIX + "groupsBase"));
        c.setAllUsersFilter(props.getProperty(PREFIX + "allUsersFilter"));
        c.setAllGroupsFilter(props.getProperty(PREFIX + "allGroupsFilter"));
        c.setUserIdDisplayAttribute(props.getProperty(PREFIX + "userIdDisplayAttribute"));
        c.setGroupIdDisplayAttribute(props.getProperty(PREFIX + "groupIdDisplayAttribute"));
        c.setUserMemberOfAttribute(props.getProperty(PREFIX + "userMemberOfAttribute"));
        c.setGroupMemberAttribute(props.getProperty(PREFIX + "groupMemberAttribute"));
        c.setFirstNameAttribute(props.getProperty(PREFIX + "firstNameAttribute"));
        c.setLastNameAttribute(props.getProperty(PREFIX + "lastNameAttribute"));
        c.setEmailAttribute(props.getProperty(PREFIX + "emailAttribute"));
        c.setManagerAttribute(props.getProperty(PREFIX + "managerAttribute"));
        // Both flags fall back to "false" when absent; Boolean.parseBoolean accepts only "true" in
        // any case, so "yes" or "1" also give false.
        c.setIgnoreCase(Boolean.parseBoolean(props.getProperty(PREFIX + "ignoreCase", "false")));
        c.setNotifyParticipant(Boolean.parseBoolean(props.getProperty(PREFIX + "notifyParticipant", "false")));
        return c;
    }
}
