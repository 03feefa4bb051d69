/*
 * Turns PKCS#8 bytes into an RSA PrivateKey with a KeyFactory, taking the algorithm from
 * PublicKeyUtil.ALGORITHM and the provider from the static name set by setProviderName, or the
 * platform default while that name is null.
 */
package com.obvefen.security.signature;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Builds RSA private keys from their PKCS#8 encoding.
 */
public class PrivateKeyUtil {

    /** Provider to use; null means the platform default. */
    private static String providerName = null;

    public static void setProviderName(String name) {
        providerName = name;
    }

    public static PrivateKey makePrivateKey(byte[] encoded)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        // Null or empty input is rejected up front as InvalidKeySpecException, the same type
        // generatePrivate throws for malformed bytes, so callers handle both alike.
        if (encoded == null || encoded.length == 0) {
            throw new InvalidKeySpecException("No private key data");
        }
        KeyFactory kf = providerName != null ? KeyFactory.getInstance(PublicKeyUtil.ALGORITHM, providerName)
                : KeyFactory.getInstance(PublicKeyUtil.ALGORITHM);
        return kf.generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }
}
