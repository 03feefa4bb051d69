/*
 * Checks that a salted hash verifies only the exact password and that a fresh salt changes the
 * stored value for the same password.
 */
package com.obvefen.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthenticationUtilTest {

    @Test
    public void saltedHashChecksOnlyTheRightPassword() {
        String stored = AuthenticationUtil.saltAndHash("s3cret", AuthenticationUtil.generateSaltNonBlocking());
        assertTrue(AuthenticationUtil.checkPassword("s3cret", stored));
        // Differs by one trailing character only.
        assertFalse(AuthenticationUtil.checkPassword("s3cret!", stored));
        // a new salt gives another stored value for the same password
        assertNotEquals(stored, AuthenticationUtil.saltAndHash("s3cret", AuthenticationUtil.generateSaltNonBlocking()));
    }
}
