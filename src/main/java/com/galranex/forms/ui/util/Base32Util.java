/*
 * Converts strings to and from Base32 over their UTF-8 bytes, using Commons Codec and dropping the
 * padding. encodeIfNeeded strips spaces and then encodes only when the text contains characters
 * other than letters, digits, underscore, hyphen, dot and percent.
 */
package com.galranex.forms.ui.util;

import com.galranex.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base32;

public class Base32Util {
    private static Base32 b32 = new Base32();

    public static String encode (String s) throws UnsupportedEncodingException {
        // Example: "a" encodes to "ME" rather than "ME======".
        return b32.encodeAsString(s.getBytes("utf8")).replaceAll("=", ""); // no trailing '='
    }

    public static String decode (String s) throws UnsupportedEncodingException {
        return new String(b32.decode(s), "utf8");
    }
    
    public static String encodeIfNeeded (String s) throws UnsupportedEncodingException {
        s = StringUtil.stripSpaces(s);
        return needsEncoding(s) ? encode(s) : s;
    }
    
    private static Pattern pattern = Pattern.compile("([\\_\\-\\.\\%a-zA-Z0-9]+)");

    /**
     * Returns false only when the first run of allowed characters covers the whole string. An
     * empty string has no match, so it counts as needing encoding.
     */
    private static boolean needsEncoding (String s) {
        Matcher m = pattern.matcher(s);
        if (m.find()) {
            String ss = m.group();
            if (ss.length() == s.length()) {
                return false;
            }
        }
        return true;
    }
}
