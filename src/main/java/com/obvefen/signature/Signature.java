package com.obvefen.signature;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Signs and verifies the digests of signed form controls with the server's key pair. The
 * implementation is chosen with obvefen.signature.class (see {@link SignatureFactory}); it is
 * configured through the setters and then {@link #initialize()}d, which loads the stored keys.
 */
public interface Signature {

    /**
     * The store to keep keys in when no key location is set (the application's persister).
     * Implementations that cannot use it ignore it.
     */
    void setDefaultStore(Object store);

    /** JNDI name of a data source holding the keys (obvefen.signature.key.datasource). */
    void setDataSourceName(String name);

    /** Where the key ring is kept (obvefen.signature.key.location). */
    void setKeyLocation(String location);

    /** Loads the stored key pair, if any. */
    void initialize();

    /** Generates a new key pair, stores it and makes it the current one. */
    void generateKeys();

    /** @return the private key, or null when there is none. */
    PrivateKey getPrivateKey();

    /** @return the public key, or null when there is none. */
    PublicKey getPublicKey();

    /** @return the public key's X.509 encoding in Base64, or null when there is none. */
    String getPublicKeyString();

    /** @return the signature of data with key. */
    byte[] sign(PrivateKey key, byte[] data);

    /** @return true when signature is a valid signature of data for key. */
    boolean verifySignature(PublicKey key, byte[] signature, byte[] data);
}
