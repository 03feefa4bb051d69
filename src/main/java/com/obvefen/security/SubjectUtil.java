package com.obvefen.security;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base32;

/**
 * User ids in URLs and file names: when encoding is on, they are written in Base32 so that any
 * character of an id is safe.
 */
public class SubjectUtil {
    private static boolean encodeUserId = false;

    public static boolean isEncodeUserId() {
        return encodeUserId;
    }

    public static void setEncodeUserId(boolean encode) {
        encodeUserId = encode;
    }

    /** @return the Base32 form of s without padding, or null for null */
    public static String encodeBase32(String s) {
        if (s == null)
            return null;
        String e = new Base32().encodeAsString(s.getBytes(StandardCharsets.UTF_8));
        int i = e.indexOf('=');
        return i < 0 ? e : e.substring(0, i);
    }

    /** @return the text encoded by encodeBase32, or null for null */
    public static String decodeBase32(String s) {
        if (s == null)
            return null;
        return new String(new Base32().decode(s.toUpperCase()), StandardCharsets.UTF_8);
    }
}
