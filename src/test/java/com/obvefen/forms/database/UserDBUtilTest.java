/*
 * Exercises UserDBUtil, plus the hosted licence calls of LicenseDBUtil, against the database that
 * setUp prepares before each test: one tenant t1 with two roles and the user Ann. The tests pin
 * down how ids are matched (case ignored, scoped to a tenant), how roles and their assignments are
 * added, replaced and removed, and how updates treat null or unset values. They also fix the
 * column order of a space's detail, how tenants are stored, and what the batch calls report per
 * entry. Counts and orders asserted below depend only on setUp's rows and the rows each test adds
 * itself.
 */
package com.obvefen.forms.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.SaaSUserInfo;
import com.obvefen.billing.database.UserInfo;
import com.galranex.forms.user.Configuration;
import com.galranex.forms.user.impl.ConfigurationImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class UserDBUtilTest {

    /**
     * Designer is inserted before clerk, which is why the role list expected in
     * aRoleIsAddedOncePerTenant differs from insertion order.
     */
    @Before
    public void setUp() throws Exception {
        UserDBTestSupport.newDatabase("users");
        UserDBUtil.insertNewRole("t1", "obvefen.Designer", "Designer");
        UserDBUtil.insertNewRole("t1", "clerk", "Clerk");
        // Ann's stored password value is h, which later tests check to tell whether an update
        // wrote the password.
        UserDBUtil.insertNewUser("t1", "Ann", "h", "ann@example.com", "Ann", "A", new Date(), null, null, "OFF", true, true, null);
    }

    @Test
    public void userIdsAreMatchedWithoutCaseAndOnlyInTheirTenant() {
        // The lookup by ann returns the id as it was stored, Ann.
        assertEquals("Ann", UserDBUtil.getUserInfo("t1", "ann").userId);
        assertNull(UserDBUtil.getUserInfo("t2", "ann"));
        // A second insert differing only in case is refused and returns false.
        assertFalse(UserDBUtil.insertNewUser("t1", "ANN", "h", null, null, null, new Date(), null, null, null, true, true, null));
    }

    @Test
    public void aRoleIsAddedOncePerTenant() {
        // CLERK counts as the existing clerk in t1, while the same name in t2 is new.
        assertFalse(UserDBUtil.insertNewRole("t1", "CLERK", "again"));
        assertTrue(UserDBUtil.insertNewRole("t2", "clerk", "other tenant"));
        // The list comes back in name order: clerk before obvefen.Designer, though Designer was
        // inserted first.
        assertEquals(Arrays.asList("clerk", "obvefen.Designer"), UserDBUtil.getAllRoles("t1", null));
    }

    @Test
    public void usersGetTheirRolesOnceAndUpdatesReplaceThem() {
        // a tenant's admin gets its roles before the tenant's roles are added (makeNewTenant)
        UserDBUtil.insertRolesForNewUser("t1", "Ann", Arrays.asList("clerk", "notyetarole", "clerk"));
        // The repeated clerk is stored once, and the role not yet defined is kept.
        assertEquals(Arrays.asList("clerk", "notyetarole"), UserDBUtil.getRolesForUser("t1", "ann"));
        // The update replaces the whole set, so afterwards only the new role is listed.
        UserDBUtil.updateRolesForUser("t1", "Ann", Collections.singletonList("obvefen.Designer"));
        assertEquals(Collections.singletonList("obvefen.Designer"), UserDBUtil.getRolesForUser("t1", "Ann"));
        assertEquals(Collections.singletonList("Ann"), UserDBUtil.getUsersForRole("t1", "obvefen.Designer", null));
    }

    @Test
    public void deletingARoleOrAUserRemovesTheirAssignments() {
        UserDBUtil.insertRolesForNewUser("t1", "Ann", Arrays.asList("clerk", "obvefen.Designer"));
        // Deleting the role also removes Ann's assignment to it, leaving one role.
        UserDBUtil.deleteRole("t1", "clerk");
        assertEquals(Collections.singletonList("obvefen.Designer"), UserDBUtil.getRolesForUser("t1", "Ann"));
        // Deleting by lower-case ann removes Ann and her remaining role assignment.
        UserDBUtil.deleteUser("t1", "ann", true);
        assertNull(UserDBUtil.getUserInfo("t1", "Ann"));
        assertTrue(UserDBUtil.getUsersForRole("t1", "obvefen.Designer", null).isEmpty());
    }

    @Test
    public void prefixFiltersTakeWildcardsLiterally() {
        UserDBUtil.insertNewUser("t1", "a_b", "h", null, null, null, new Date(), null, null, null, true, true, null);
        UserDBUtil.insertNewUser("t1", "axb", "h", null, null, null, new Date(), null, null, null, true, true, null);
        // The underscore in the prefix matches only itself, so axb is not returned, while A_ still
        // finds a_b despite the case.
        assertEquals(Collections.singletonList("a_b"), UserDBUtil.getAllUserIds("t1", "A_"));
        // Three ids: Ann from setUp and the two added here.
        assertEquals(3, UserDBUtil.getAllUserIds("t1").size());
    }

    @Test
    public void aNullPasswordKeepsTheStoredOneAndActivationEnables() {
        UserInfo ui = UserDBUtil.getUserInfo("t1", "Ann");
        // The password argument is null and enabled is passed as the string false.
        UserDBUtil.updateUser(ui.id, "t1", "Ann", "Anna", "B", null, "anna@example.com", 10, "false", "NOW", "boss");
        UserInfo u2 = UserDBUtil.getUserInfo("t1", "Ann");
        // The stored password is still h from setUp.
        assertEquals("h", u2.password);
        assertEquals("Anna", u2.firstName);
        assertFalse(u2.enabled);
        assertEquals("NOW", u2.taskNotification);
        UserDBUtil.updateActivationId("t1", "Ann", "act-1");
        assertEquals("act-1", UserDBUtil.getUserInfo("t1", "Ann").activationId);
        // Recording the activation date both enables the user and clears the activation id, as the
        // next asserts show.
        UserDBUtil.updateActivationDate(ui.id, "t1", "Ann", new Date());
        UserInfo u3 = UserDBUtil.getUserInfo("t1", "Ann");
        assertTrue(u3.enabled);
        assertNull(u3.activationId);
    }

    @Test
    public void signaturesAndCategoriesRoundTrip() throws Exception {
        UserDBUtil.updateUserSignature("t1", "Ann", new byte[] { 1, 2, 3 }, "image/png");
        // The second signature replaces the first, so type and first byte are those of the
        // one-byte gif.
        UserDBUtil.updateUserSignature("t1", "Ann", new byte[] { 4 }, "image/gif");
        assertNotNull(UserDBUtil.getUserSignature("t1", "Ann"));
        assertEquals("image/gif", UserDBUtil.getUserSignature("t1", "Ann").contentType);
        // The signature is read as a stream; its first byte is 4.
        assertEquals(4, UserDBUtil.getUserSignature("t1", "Ann").signature.read());
        UserDBUtil.updateCategoriesForTenant("t1", Arrays.asList("b", "a"), "FT");
        // Categories are kept per tenant and kind: writing the CT list leaves the FT list as it
        // was, in the given order b then a.
        UserDBUtil.updateCategoriesForTenant("t1", Arrays.asList("c"), "CT");
        assertEquals(Arrays.asList("b", "a"), UserDBUtil.getCategoriesForTenant("t1", "FT"));
    }

    @Test
    public void theDatabaseKeepsCharactersOutsideLatin1() {
        // Both checks return null when the database passes.
        assertNull(UserDBUtil.checkUserDB());
        assertNull(UserDBUtil.checkUserDBUtf8());
        // The UTF-8 check leaves no roles behind in the tenant it uses.
        assertTrue(UserDBUtil.getAllRoles("__utf8check__", null).isEmpty());
    }

    private static UserInfo csvUser(String line) {
        // The header names no signup date, so the helper sets it to now.
        UserInfo ui = UserInfo.fromCsvLine("userId,password,email,enabled,roles", line);
        ui.signupDate = new Date();
        return ui;
    }

    @Test
    public void spacesKeepTheirDetailInTheOrderLoadSpaceFilterReadsIt() throws Exception {
        // No space yet gives null, not an empty array.
        assertNull(UserDBUtil.getSpaceDetail("home", "Ann", "t1"));
        UserDBUtil.insertNewSpace("home", "Home", 3, "Ann", "t1", "menu-1", 0);
        // The detail is a 15-element string array in a fixed order, not the order of
        // insertNewSpace's parameters: the 3 passed third lands at index 0, the menu at 2 and the
        // final 0 at 10.
        String[] si = UserDBUtil.getSpaceDetail("home", "Ann", "t1");
        assertEquals(15, si.length);
        assertEquals("3", si[0]);
        assertEquals("menu-1", si[2]);
        assertEquals("0", si[10]);
        // Details are per owner, so Bob has none.
        assertNull(UserDBUtil.getSpaceDetail("home", "Bob", "t1"));

        UserDBUtil.updateSpace("home", "Ann", "t1", "Home 2", "WIDE", "600px", "theme-1", "Blue", 4, "menu-2", "left",
            "bottom", "main", "1200px", "900px", "300px", 5, true);
        // Traced: the update's 5 goes to index 0, theme-1 to 1, menu-2 to 2, left to 3, main to 4,
        // WIDE to 5, 1200px to 6, 600px to 7, 300px to 8, 900px to 9, 4 to 10, bottom to 11, Blue
        // to 13 and the flag to 14 as the string true; index 12, the logo name, is still null.
        assertArrayEquals(new String[] { "5", "theme-1", "menu-2", "left", "main", "WIDE", "1200px", "600px", "300px",
            "900px", "4", "bottom", null, "Blue", "true" }, UserDBUtil.getSpaceDetail("home", "Ann", "t1"));

        assertNull(UserDBUtil.getSpaceLogo("home", "Ann", "t1"));
        UserDBUtil.updateSpaceLogo("home", "Ann", "t1", "logo.png", new byte[] { 7, 8 });
        // Storing a logo also fills its file name in detail index 12.
        assertEquals("logo.png", UserDBUtil.getSpaceDetail("home", "Ann", "t1")[12]);
        assertEquals(7, UserDBUtil.getSpaceLogo("home", "Ann", "t1").logo.read());
        UserDBUtil.deleteSpaceLogo("home", "Ann", "t1");
        assertNull(UserDBUtil.getSpaceLogo("home", "Ann", "t1"));
        // Deleting the logo clears index 12 while the space itself remains.
        assertNull(UserDBUtil.getSpaceDetail("home", "Ann", "t1")[12]);

        UserDBUtil.deleteSpace("home", "Ann", "t1");
        assertNull(UserDBUtil.getSpaceDetail("home", "Ann", "t1"));
    }

    @Test
    public void aTenantCopyGetsTheSpacesItLacksAndDeletesAreByOwnerOrTenant() throws Exception {
        UserDBUtil.insertNewSpace("home", "Ann's", 1, "Ann", "t1", "m-ann", 2);
        UserDBUtil.updateSpaceLogo("home", "Ann", "t1", "a.png", new byte[] { 9 });
        UserDBUtil.insertNewSpace("home", "Admin's", 1, "admin", "t1", "m-admin", 0);
        // t2 already holds an admin space, to show that the copy does not overwrite it.
        UserDBUtil.insertNewSpace("home", "New admin's", 1, "admin", "t2", "m-kept", 0);

        UserDBUtil.copyAllSpacesForTenant("t1", "t2");
        // Ann's space, missing in t2, is copied with its menu and its logo bytes.
        assertEquals("m-ann", UserDBUtil.getSpaceDetail("home", "Ann", "t2")[2]);
        assertEquals(9, UserDBUtil.getSpaceLogo("home", "Ann", "t2").logo.read());
        // The admin space already in t2 keeps its own menu, not t1's.
        assertEquals("m-kept", UserDBUtil.getSpaceDetail("home", "admin", "t2")[2]);

        // An owner and a tenant delete only that owner's spaces in that tenant.
        UserDBUtil.deleteSpaces("admin", "t2");
        assertNull(UserDBUtil.getSpaceDetail("home", "admin", "t2"));
        assertNotNull(UserDBUtil.getSpaceDetail("home", "Ann", "t2"));
        assertNotNull(UserDBUtil.getSpaceDetail("home", "admin", "t1"));
        // A null owner deletes every space of the tenant, while t2's copies remain.
        UserDBUtil.deleteSpaces(null, "t1");
        assertNull(UserDBUtil.getSpaceDetail("home", "Ann", "t1"));
        assertNull(UserDBUtil.getSpaceDetail("home", "admin", "t1"));
        assertNotNull(UserDBUtil.getSpaceDetail("home", "Ann", "t2"));
    }

    @Test
    public void aTenantIsAddedOnceAndItsSettingsAndConfigurationAreStored() throws Exception {
        Configuration conf = new ConfigurationImpl();
        conf.setGlobalCredentialsCopied(true);
        assertTrue(UserDBUtil.insertNewTenant("acme", "Acme", "Acme Inc.", "boss", (short) 5, false, "sm.Class", null,
            null, false, true, false, conf));
        // The same id is refused with false, and the name read below is still the first insert's.
        assertFalse(UserDBUtil.insertNewTenant("acme", "Other", null, "x", (short) 1, false, "sm.Class", null, null,
            false, false, false, null));
        // The prefix AC finds acme regardless of case; element 1 of each row is the name.
        assertEquals("Acme", UserDBUtil.getAllTenants("AC").get(0)[1]);

        UserDBUtil.updateTenant("acme", "Acme 2", "d", (short) 7, true, "{}", null, false, true, (short) 30, "PRODUCTION",
            "no-reply@example.com", conf, "sm.Other");
        assertEquals(Collections.singletonList("acme"), tenantColumn("tenant", "acme"));
        assertEquals("Acme 2", tenantColumn("name", "acme").get(0));
        // The admin user id keeps the value given at insert.
        assertEquals("boss", tenantColumn("adminuserid", "acme").get(0));
        assertEquals("sm.Other", tenantColumn("securitymanager", "acme").get(0));
        // The configuration is stored as text holding globalCredentialsCopied set to true.
        assertTrue(tenantColumn("configuration", "acme").get(0).contains("globalCredentialsCopied=\"true\""));
        assertNull(conf.eResource()); // the tenant keeps its configuration
    }

    private static List<String> tenantColumn(String column, String tenant) throws Exception {
        java.sql.Connection c = com.obvefen.billing.database.DBUtil.getConnection();
        try {
            // Only the column name is concatenated, and every caller passes a constant; the tenant
            // is bound as a parameter.
            java.sql.PreparedStatement s = c.prepareStatement("SELECT " + column + " FROM tenants WHERE tenant = ?");
            s.setString(1, tenant);
            java.sql.ResultSet r = s.executeQuery();
            List<String> l = new java.util.ArrayList<String>();
            while (r.next())
                l.add(r.getString(1));
            return l;
        } finally {
            // The connection is closed whether or not the query throws.
            c.close();
        }
    }

    @Test
    public void batchesReportEachEntryAndSkipWhatExists() {
        Map<String, String> roles = new LinkedHashMap<String, String>();
        roles.put("Clerk", "again, other case");
        roles.put("auditor", "Auditor");
        // Clerk matches the existing clerk ignoring case, so only auditor is added.
        assertArrayEquals(new boolean[] { false, true }, UserDBUtil.insertNewRolesBatch("t1", roles));

        List<UserInfo> users = Arrays.asList(csvUser("ANN,h2,a@example.com,,"), csvUser("bob,h3,b@example.com,,auditor|nosuchrole"),
            csvUser("cy,h4,c@example.com,false,clerk"));
        // ANN clashes with Ann, so the first entry reports false and Ann's password stays h.
        assertArrayEquals(new boolean[] { false, true, true }, UserDBUtil.insertNewUsersBatch("t1", users));
        assertEquals("h", UserDBUtil.getUserInfo("t1", "Ann").password);
        // An empty enabled column leaves bob enabled, while cy's false disables cy.
        assertTrue(UserDBUtil.getUserInfo("t1", "bob").enabled);
        assertFalse(UserDBUtil.getUserInfo("t1", "cy").enabled);
        assertTrue(UserDBUtil.getAllUserIds("t1").contains("BOB"));

        // one result per user that lists roles: bob (an unknown role) and cy
        assertArrayEquals(new boolean[] { false, true }, UserDBUtil.insertUsersRolesBatch("t1", users));
        // Although bob's entry reported false for its unknown role, the known auditor role was
        // still assigned.
        assertEquals(Collections.singletonList("auditor"), UserDBUtil.getRolesForUser("t1", "bob"));
        assertEquals(Collections.singletonList("clerk"), UserDBUtil.getRolesForUser("t1", "cy"));

        List<UserInfo> updates = Arrays.asList(csvUser("BOB,new,b2@example.com,,"), csvUser("nobody,x,n@example.com,,"),
            csvUser("cy,h5,c2@example.com,true,"));
        // nobody has no row, so its entry reports false; BOB matches bob ignoring case.
        assertArrayEquals(new boolean[] { true, false, true }, UserDBUtil.updateUsersBatch("t1", updates, false));
        assertEquals("b2@example.com", UserDBUtil.getUserInfo("t1", "bob").email);
        // With the last argument false the password is not written, so bob keeps h3 though new was
        // given.
        assertEquals("h3", UserDBUtil.getUserInfo("t1", "bob").password);
        assertTrue(UserDBUtil.getUserInfo("t1", "bob").enabled);
        assertTrue(UserDBUtil.getUserInfo("t1", "cy").enabled);
        // Run again with true, the same entry writes the password new.
        UserDBUtil.updateUsersBatch("t1", updates.subList(0, 1), true);
        assertEquals("new", UserDBUtil.getUserInfo("t1", "bob").password);

        // Both entries report true and their role assignments are removed.
        assertArrayEquals(new boolean[] { true, true }, UserDBUtil.deleteRolesForUsersBatch("t1", users.subList(1, 3)));
        assertTrue(UserDBUtil.getRolesForUser("t1", "bob").isEmpty());
        assertTrue(UserDBUtil.getRolesForUser("t1", "cy").isEmpty());
    }

    @Test
    public void anUpgradedUserKeepsItsHistoryAndGetsItsRolesOnce() {
        UserInfo ui = new UserInfo();
        ui.tenant = "d";
        ui.userId = "old";
        ui.password = "p";
        ui.loginCount = 12;
        // The signup date is 1000 × 3600 × 24 × 365 × 30 = 946,080,000,000 ms, computed as a long
        // because of 1000L.
        ui.signupDate = new Date(1000L * 3600 * 24 * 365 * 30);
        List<String> designer = Collections.singletonList("obvefen.Designer");
        UserDBUtil.upgradeUserTo4_0(ui, designer, true);
        // The second upgrade of the same user must still leave one user and one role assignment,
        // as the asserts below check.
        UserDBUtil.upgradeUserTo4_0(ui, designer, true);
        UserInfo back = UserDBUtil.getUserInfo("d", "old");
        // The upgrade keeps the login count and the exact signup time of the given UserInfo.
        assertEquals(12, back.loginCount);
        assertEquals(ui.signupDate.getTime(), back.signupDate.getTime());
        assertTrue(back.enabled);
        assertEquals(designer, UserDBUtil.getRolesForUser("d", "old"));
        // The Designer role exists once in tenant d across both upgrades.
        assertEquals(1, Collections.frequency(UserDBUtil.getAllRoles("d", null), "obvefen.Designer"));
    }

    @Test
    public void aHostedLicenceIsReplacedAndUpdatesKeepWhatTheyDoNotSet() {
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 1);
        LicenseDBUtil.insertSaaSLicense("t1", "Ann", null, null, end.getTime(), "XML", null, 1, 0, 50, 250, true);
        // A second insert for the same tenant and user replaces the first, so edition and trial
        // come from it.
        LicenseDBUtil.insertSaaSLicense("t1", "Ann", null, null, end.getTime(), "FLOWS", "Trial", 5, 50, 50, 250, true);
        SaaSUserInfo sui = LicenseDBUtil.getSaaSUserInfo("t1", "Ann");
        assertEquals("FLOWS", sui.edition);
        assertTrue(sui.trial);
        assertNotNull(sui.getStartDateAsDate());

        // Nulls and -1 leave values as they were: end date, plan and max users stay, max forms
        // becomes 9, tempUnexpired ends true and trial false.
        LicenseDBUtil.updateSaaSLicense("t1", "Ann", null, null, null, null, "{\"cid\":1}", -1, -1, 9, -1, true, false);
        sui = LicenseDBUtil.getSaaSUserInfo("t1", "Ann");
        // The end date is compared in the form the database stores, via javaDate2DbDate.
        assertEquals(sui.endDate, com.obvefen.billing.database.DBUtil.javaDate2DbDate(end.getTime()));
        assertEquals("Trial", sui.plan);
        assertEquals(5, sui.maxUsers);
        assertEquals(9, sui.maxForms);
        assertTrue(sui.tempUnexpired);
        assertFalse(sui.trial);

        // Removing the SAAS licence info leaves no hosted licence for the user.
        LicenseDBUtil.removeCustomerLicenseInfoForVersion("t1", "Ann", "SAAS");
        assertNull(LicenseDBUtil.getSaaSUserInfo("t1", "Ann"));
    }
}
