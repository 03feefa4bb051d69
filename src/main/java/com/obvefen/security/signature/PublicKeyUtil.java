/*
 * Turns X.509 SubjectPublicKeyInfo bytes into an RSA PublicKey with a KeyFactory; the provider is
 * the static name set by setProviderName, shared JVM-wide, or the platform default while it is
 * null.
 */
package com.obvefen.security.signature;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Builds RSA public keys from their X.509 (SubjectPublicKeyInfo) encoding.
 */
public class PublicKeyUtil {

    /**
     * Also used by PrivateKeyUtil and for key generation, so every key in the signature code is
     * built for the same algorithm.
     */
    public static final String ALGORITHM = "RSA";

    /** Provider to use; null means the platform default. */
    private static String providerName = null;

    /**
     * The name is not checked here; an unknown one fails on the next makePublicKey as
     * NoSuchProviderException.
     */
    public static void setProviderName(String name) {
        providerName = name;
    }

    public static PublicKey makePublicKey(byte[] encoded)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        if (encoded == null || encoded.length == 0) {
            throw new InvalidKeySpecException("No public key data");
        }
        KeyFactory kf = providerName != null ? KeyFactory.getInstance(ALGORITHM, providerName)
                : KeyFactory.getInstance(ALGORITHM);
        return kf.generatePublic(new X509EncodedKeySpec(encoded));
    }
}
