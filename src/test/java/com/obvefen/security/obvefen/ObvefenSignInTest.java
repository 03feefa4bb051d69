/*
 * Each test starts from a fresh user database with tenant t1 holding one role and three users: ann
 * enabled with the role, bob disabled, cid disabled with an activation id. Tests sign in through
 * subjects made by ObvefenSecurityManager and read results back with UserDBUtil, so return codes,
 * login counts and validity follow the stored state.
 */
package com.obvefen.security.obvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvefen.forms.database.UserDBTestSupport;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.security.Subject;
import com.obvefen.util.AuthenticationUtil;

import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

/**
 * Signing in against the program's own users, through ObvefenSecurityManager.
 */
public class ObvefenSignInTest {
    /**
     * Recreated for every test in setUp, after the database is rebuilt.
     */
    private ObvefenSecurityManager sm;

    /**
     * The password is stored salted and hashed; enabled is passed for both flags.
     */
    private static void addUser(String id, String password, boolean enabled, String activationId) {
        UserDBUtil.insertNewUser("t1", id, AuthenticationUtil.saltAndHash(password, AuthenticationUtil.generateSalt()),
            id + "@example.com", "First", "Last", new Date(), activationId, null, "OFF", enabled, enabled, null);
    }

    @Before
    public void setUp() throws Exception {
        UserDBTestSupport.newDatabase("signin");
        UserDBUtil.insertNewRole("t1", "obvefen.Designer", "Designer");
        addUser("ann", "secret", true, null);
        UserDBUtil.insertRolesForNewUser("t1", "ann", Collections.singletonList("obvefen.Designer"));
        addUser("bob", "secret", false, null);
        addUser("cid", "secret", false, "act-42");
        sm = new ObvefenSecurityManager();
    }

    @Test
    public void rightPasswordSignsIn() {
        // The cast picks the createSubject overload taking a String.
        Subject s = sm.createSubject("t1", (String) null);
        assertFalse(s.isAuthenticated());
        // Codes seen here: 0 signed in, 1 wrong password or unknown user, 2 disabled, 4 disabled
        // with an activation id pending.
        assertEquals(0, s.login("t1", "ann", "secret"));
        assertTrue(s.isAuthenticated());
        assertFalse(s.isAnonymous());
        assertEquals("ann", s.getId());
        assertTrue(s.hasRole("obvefen.Designer"));
        // The count rises only on success; after the refused attempts it stays 0.
        assertEquals(1, UserDBUtil.getUserInfo("t1", "ann").loginCount);
        assertTrue(sm.isValid(null, s));
    }

    @Test
    public void wrongPasswordOrUnknownUserIsRefused() {
        Subject s = sm.createSubject("t1", (String) null);
        assertEquals(1, s.login("t1", "ann", "Secret"));
        assertEquals(1, s.login("t1", "nobody", "secret"));
        assertEquals(1, s.login("t1", "ann", ""));
        assertFalse(s.isAuthenticated());
        assertFalse(s.hasRole("obvefen.Designer"));
        assertEquals(0, UserDBUtil.getUserInfo("t1", "ann").loginCount);
    }

    @Test
    public void disabledUserIsRefused() {
        Subject s = sm.createSubject("t1", (String) null);
        assertEquals(2, s.login("t1", "bob", "secret"));
        assertFalse(s.isAuthenticated());
        assertEquals(4, s.login("t1", "cid", "secret"));
        assertNull(s.getId());
    }

    @Test
    public void aSignedInUserDisabledLaterIsNoLongerValid() {
        Subject s = sm.createSubject("t1", (String) null);
        assertEquals(0, s.login("t1", "ann", "secret"));
        int id = UserDBUtil.getUserInfo("t1", "ann").id;
        // isValid reads the user again, so after this update the subject signed in earlier is
        // refused.
        UserDBUtil.updateUser(id, "t1", "ann", "First", "Last", null, "ann@example.com", -1, "false", "OFF", null);
        assertFalse(sm.isValid(null, s));
    }

    @Test
    public void theManagerListsTheTenantsUsersAndRoles() {
        // The count includes the two disabled users.
        assertEquals(3, sm.getNumUsers("t1"));
        assertEquals(Collections.singletonList("obvefen.Designer"), sm.getRoles("t1"));
        assertEquals(Collections.singletonList("ann"), sm.getUsersForRole("t1", "obvefen.Designer"));
        // "ANN" finds ann, so the lookup ignores case.
        assertEquals("ann@example.com", sm.getSubjectInfo("t1", "ANN").getEmail());
    }
}
