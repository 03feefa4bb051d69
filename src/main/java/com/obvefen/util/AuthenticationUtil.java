package com.obvefen.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

/**
 * Salted password hashes as stored in the user database: "&lt;base64 salt&gt;$&lt;base64 hash&gt;", the
 * hash being SHA-256 applied ITERATIONS times to salt + UTF-8 password.
 */
public class AuthenticationUtil {

    private static final int SALT_LENGTH = 16;
    private static final int ITERATIONS = 1000;
    private static final String SEPARATOR = "$";

    private static final SecureRandom NON_BLOCKING_RANDOM = new SecureRandom();

    /**
     * A salt from the strong (possibly blocking) random source; for single passwords.
     */
    public static String generateSalt() {
        SecureRandom random;
        try {
            random = SecureRandom.getInstanceStrong();
        } catch (NoSuchAlgorithmException e) {
            random = NON_BLOCKING_RANDOM;
        }
        return newSalt(random);
    }

    /**
     * A salt from a non-blocking random source; for bulk user imports.
     */
    public static String generateSaltNonBlocking() {
        return newSalt(NON_BLOCKING_RANDOM);
    }

    private static String newSalt(SecureRandom random) {
        byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        return Base64.encodeBase64String(salt);
    }

    /**
     * @return the stored form of password with the given salt.
     */
    public static String saltAndHash(String password, String salt) {
        if (password == null || salt == null) {
            throw new IllegalArgumentException("password and salt are required");
        }
        return salt + SEPARATOR + Base64.encodeBase64String(hash(password, Base64.decodeBase64(salt)));
    }

    /**
     * @return true when password matches the stored salted hash.
     */
    public static boolean checkPassword(String password, String stored) {
        if (password == null || stored == null) {
            return false;
        }
        int sep = stored.indexOf(SEPARATOR);
        if (sep <= 0) {
            return false;
        }
        byte[] expected = Base64.decodeBase64(stored.substring(sep + 1));
        byte[] actual = hash(password, Base64.decodeBase64(stored.substring(0, sep)));
        return MessageDigest.isEqual(expected, actual);
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            byte[] h = md.digest(password.getBytes(StandardCharsets.UTF_8));
            for (int i = 1; i < ITERATIONS; i++) {
                md.reset();
                h = md.digest(h);
            }
            return h;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
