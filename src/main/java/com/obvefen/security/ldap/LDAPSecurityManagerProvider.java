// Stand-in for the LDAP provider (no directory server can be had here); what it does for real is
// turning the com.obvefen.security.ldap.* settings into a tenant's LDAP configuration.
package com.obvefen.security.ldap;

import com.galranex.forms.user.LDAPConfiguration;
import com.galranex.forms.user.UserFactory;

import java.util.Properties;

/**
 * Turns flat properties into an LDAP configuration object made by the factory; no directory is
 * contacted.
 */
public class LDAPSecurityManagerProvider {
    /**
     * Each key is this prefix plus the setting name; for example, the URL is read from
     * "com.obvefen.security.ldap.url".
     */
    private static final String P = "com.obvefen.security.ldap.";

    public static LDAPConfiguration toLDAPConfiguration(Properties props) {
        LDAPConfiguration c = UserFactory.eINSTANCE.createLDAPConfiguration();
        // An absent property passes null to the setter.
        c.setUrl(props.getProperty(P + "url"));
        c.setUsername(props.getProperty(P + "username"));
        c.setPassword(props.getProperty(P + "password"));
        c.setUsersBase(props.getProperty(P + "usersBase"));
        c.setGroupsBase(props.getProperty(P + "groupsBase"));
        c.setAllUsersFilter(props.getProperty(P + "allUsersFilter"));
        c.setAllGroupsFilter(props.getProperty(P + "allGroupsFilter"));
        c.setUserIdDisplayAttribute(props.getProperty(P + "userIdDisplayAttribute"));
        c.setGroupIdDisplayAttribute(props.getProperty(P + "groupIdDisplayAttribute"));
        c.setUserMemberOfAttribute(props.getProperty(P + "userMemberOfAttribute"));
        c.setGroupMemberAttribute(props.getProperty(P + "groupMemberAttribute"));
        c.setFirstNameAttribute(props.getProperty(P + "firstNameAttribute"));
        c.setLastNameAttribute(props.getProperty(P + "lastNameAttribute"));
        c.setEmailAttribute(props.getProperty(P + "emailAttribute"));
        c.setManagerAttribute(props.getProperty(P + "managerAttribute"));
        // Both flags default to false when absent. parseBoolean accepts "true" in any letter case
        // and treats every other value, such as "yes", as false.
        c.setIgnoreCase(Boolean.parseBoolean(props.getProperty(P + "ignoreCase", "false")));
        c.setNotifyParticipant(Boolean.parseBoolean(props.getProperty(P + "notifyParticipant", "false")));
        return c;
    }
}
