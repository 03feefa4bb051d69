package com.obvefen.security;

import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Security constants: the charset of texts read and written by the security code and the keys
 * that verify licences.
 *
 * The vendor's licence keys are not part of this tree and none is made here: the key strings are
 * empty, so building a key from them fails and every licence is refused (LicenseMonitor keeps
 * the product unlicensed). Nothing at start, in a setting or in a class replaces them.
 */
public class Constants {
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /** The licence of this installation, as last read; sent with each licence server request. */
    public static String customerKey = null;

    public static final String publicKeyStr = "";
    public static final String v4PrivateKeyStr = "";
    public static final String v5PublicKeyStr = "";

    /** Built from the strings above on first use (LicenseMonitor.initializeKeys). */
    public static PublicKey publicKey = null;
    public static PrivateKey v4PrivateKey = null;
    public static PublicKey v5PublicKey = null;
}
