package com.obvefen.forms.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvefen.billing.database.UserInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

public class UserDBUtilTest {

    @Before
    public void setUp() throws Exception {
        UserDBTestSupport.newDatabase("users");
        UserDBUtil.insertNewRole("t1", "obvefen.Designer", "Designer");
        UserDBUtil.insertNewRole("t1", "clerk", "Clerk");
        UserDBUtil.insertNewUser("t1", "Ann", "h", "ann@example.com", "Ann", "A", new Date(), null, null, "OFF", true, true, null);
    }

    @Test
    public void userIdsAreMatchedWithoutCaseAndOnlyInTheirTenant() {
        assertEquals("Ann", UserDBUtil.getUserInfo("t1", "ann").userId);
        assertNull(UserDBUtil.getUserInfo("t2", "ann"));
        assertFalse(UserDBUtil.insertNewUser("t1", "ANN", "h", null, null, null, new Date(), null, null, null, true, true, null));
    }

    @Test
    public void aRoleIsAddedOncePerTenant() {
        assertFalse(UserDBUtil.insertNewRole("t1", "CLERK", "again"));
        assertTrue(UserDBUtil.insertNewRole("t2", "clerk", "other tenant"));
        assertEquals(Arrays.asList("clerk", "obvefen.Designer"), UserDBUtil.getAllRoles("t1", null));
    }

    @Test
    public void usersGetOnlyRolesTheTenantHasAndUpdatesReplaceThem() {
        UserDBUtil.insertRolesForNewUser("t1", "Ann", Arrays.asList("clerk", "nosuchrole", "clerk"));
        assertEquals(Collections.singletonList("clerk"), UserDBUtil.getRolesForUser("t1", "ann"));
        UserDBUtil.updateRolesForUser("t1", "Ann", Collections.singletonList("obvefen.Designer"));
        assertEquals(Collections.singletonList("obvefen.Designer"), UserDBUtil.getRolesForUser("t1", "Ann"));
        assertEquals(Collections.singletonList("Ann"), UserDBUtil.getUsersForRole("t1", "obvefen.Designer", null));
    }

    @Test
    public void deletingARoleOrAUserRemovesTheirAssignments() {
        UserDBUtil.insertRolesForNewUser("t1", "Ann", Arrays.asList("clerk", "obvefen.Designer"));
        UserDBUtil.deleteRole("t1", "clerk");
        assertEquals(Collections.singletonList("obvefen.Designer"), UserDBUtil.getRolesForUser("t1", "Ann"));
        UserDBUtil.deleteUser("t1", "ann", true);
        assertNull(UserDBUtil.getUserInfo("t1", "Ann"));
        assertTrue(UserDBUtil.getUsersForRole("t1", "obvefen.Designer", null).isEmpty());
    }

    @Test
    public void prefixFiltersTakeWildcardsLiterally() {
        UserDBUtil.insertNewUser("t1", "a_b", "h", null, null, null, new Date(), null, null, null, true, true, null);
        UserDBUtil.insertNewUser("t1", "axb", "h", null, null, null, new Date(), null, null, null, true, true, null);
        assertEquals(Collections.singletonList("a_b"), UserDBUtil.getAllUserIds("t1", "A_"));
        assertEquals(3, UserDBUtil.getAllUserIds("t1").size());
    }

    @Test
    public void aNullPasswordKeepsTheStoredOneAndActivationEnables() {
        UserInfo ui = UserDBUtil.getUserInfo("t1", "Ann");
        UserDBUtil.updateUser(ui.id, "t1", "Ann", "Anna", "B", null, "anna@example.com", 10, "false", "NOW", "boss");
        UserInfo u2 = UserDBUtil.getUserInfo("t1", "Ann");
        assertEquals("h", u2.password);
        assertEquals("Anna", u2.firstName);
        assertFalse(u2.enabled);
        assertEquals("NOW", u2.taskNotification);
        UserDBUtil.updateActivationId("t1", "Ann", "act-1");
        assertEquals("act-1", UserDBUtil.getUserInfo("t1", "Ann").activationId);
        UserDBUtil.updateActivationDate(ui.id, "t1", "Ann", new Date());
        UserInfo u3 = UserDBUtil.getUserInfo("t1", "Ann");
        assertTrue(u3.enabled);
        assertNull(u3.activationId);
    }

    @Test
    public void signaturesAndCategoriesRoundTrip() throws Exception {
        UserDBUtil.updateUserSignature("t1", "Ann", new byte[] { 1, 2, 3 }, "image/png");
        UserDBUtil.updateUserSignature("t1", "Ann", new byte[] { 4 }, "image/gif");
        assertNotNull(UserDBUtil.getUserSignature("t1", "Ann"));
        assertEquals("image/gif", UserDBUtil.getUserSignature("t1", "Ann").contentType);
        assertEquals(4, UserDBUtil.getUserSignature("t1", "Ann").signature.read());
        UserDBUtil.updateCategoriesForTenant("t1", Arrays.asList("b", "a"), "FT");
        UserDBUtil.updateCategoriesForTenant("t1", Arrays.asList("c"), "CT");
        assertEquals(Arrays.asList("b", "a"), UserDBUtil.getCategoriesForTenant("t1", "FT"));
    }

    @Test
    public void theDatabaseKeepsCharactersOutsideLatin1() {
        assertTrue(UserDBUtil.checkUserDB());
        assertTrue(UserDBUtil.checkUserDBUtf8());
        assertTrue(UserDBUtil.getAllRoles("__utf8check__", null).isEmpty());
    }
}
