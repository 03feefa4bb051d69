/*
 * Keeps one RSA key pair as two Base64 files, loads or generates it, and signs and verifies byte
 * arrays. The setters fill the configuration, initialize reads both files into the volatile keys
 * field, and generateKeys writes a fresh pair and swaps it in; until one of those succeeds the
 * getters return null. initialize and generateKeys are synchronized against each other, while sign
 * and verifySignature take the key as an argument and touch no shared state.
 */
package com.obvefen.signature;

import com.obvefen.security.signature.PrivateKeyUtil;
import com.obvefen.security.signature.PublicKeyUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SHA256withRSA signatures with a 2048 bit key pair kept in the key location folder as
 * public.key (X.509) and private.key (PKCS#8), both Base64. Without a key location the folder
 * ${user.home}/.obvefen/keys is used.
 */
public class DefaultSignature implements Signature {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSignature.class);

    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    public static final int KEY_SIZE = 2048;

    static final String PUBLIC_KEY_FILE = "public.key";
    static final String PRIVATE_KEY_FILE = "private.key";

    private String keyLocation;
    private String dataSourceName;
    private Object defaultStore;

    /**
     * Null until initialize or generateKeys succeeds, and reset to null when initialize finds no
     * usable files; volatile because the getters read it without the lock, each copying it once to
     * a local so the null check and the use see the same pair.
     */
    private volatile KeyPair keys;

    @Override
    public void setDefaultStore(Object store) {
        this.defaultStore = store;
    }

    @Override
    public void setDataSourceName(String name) {
        this.dataSourceName = name;
    }

    @Override
    public void setKeyLocation(String location) {
        this.keyLocation = location;
    }

    /**
     * An empty keyLocation counts as unset, so both null and "" give user.home/.obvefen/keys.
     */
    File getKeyFolder() {
        if (keyLocation != null && keyLocation.length() > 0) {
            return new File(keyLocation);
        }
        return new File(new File(System.getProperty("user.home"), ".obvefen"), "keys");
    }

    @Override
    public synchronized void initialize() {
        if (dataSourceName != null) {
            LOGGER.warn("Signature keys are kept in {}; the key data source {} is not used", getKeyFolder(), dataSourceName);
        }
        File folder = getKeyFolder();
        File pub = new File(folder, PUBLIC_KEY_FILE);
        File priv = new File(folder, PRIVATE_KEY_FILE);
        // If either file is missing, even with the other present, this is the no-keys state rather
        // than an error, and any pair loaded before is dropped.
        if (!pub.isFile() || !priv.isFile()) {
            keys = null;
            return;
        }
        try {
            PublicKey publicKey = PublicKeyUtil.makePublicKey(read(pub));
            PrivateKey privateKey = PrivateKeyUtil.makePrivateKey(read(priv));
            keys = new KeyPair(publicKey, privateKey);
        } catch (GeneralSecurityException | IOException e) {
            LOGGER.error("Could not read the signature keys in " + folder, e);
            keys = null;
        }
    }

    private static byte[] read(File f) throws IOException {
        // The file text is trimmed first, so a trailing newline after the Base64 is accepted.
        return Base64.decodeBase64(new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim());
    }

    private static void write(File f, byte[] encoded) throws IOException {
        // written beside the target and moved, so a reader never sees half a key
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        Files.write(tmp.toPath(), Base64.encodeBase64String(encoded).getBytes(StandardCharsets.US_ASCII));
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public synchronized void generateKeys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance(PublicKeyUtil.ALGORITHM);
            g.initialize(KEY_SIZE);
            KeyPair kp = g.generateKeyPair();
            File folder = getKeyFolder();
            // mkdirs also creates missing parent folders; a false result only counts as failure
            // when the folder still does not exist afterwards.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Could not create key folder " + folder);
            }
            write(new File(folder, PRIVATE_KEY_FILE), kp.getPrivate().getEncoded());
            write(new File(folder, PUBLIC_KEY_FILE), kp.getPublic().getEncoded());
            // keys changes only after both files are written; any failure on the way is rethrown
            // as IllegalStateException.
            keys = kp;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Could not generate the signature keys", e);
        }
    }

    @Override
    public PrivateKey getPrivateKey() {
        KeyPair kp = keys;
        return kp == null ? null : kp.getPrivate();
    }

    @Override
    public PublicKey getPublicKey() {
        KeyPair kp = keys;
        return kp == null ? null : kp.getPublic();
    }

    @Override
    public String getPublicKeyString() {
        PublicKey k = getPublicKey();
        // Gives the same Base64 of the X.509 encoding that write stores in public.key.
        return k == null ? null : Base64.encodeBase64String(k.getEncoded());
    }

    @Override
    public byte[] sign(PrivateKey key, byte[] data) {
        try {
            java.security.Signature s = java.security.Signature.getInstance(SIGNATURE_ALGORITHM);
            s.initSign(key);
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not sign", e);
        }
    }

    @Override
    public boolean verifySignature(PublicKey key, byte[] signature, byte[] data) {
        // Missing arguments give false instead of an exception, so callers can pass an absent key
        // or signature straight through.
        if (key == null || signature == null || data == null) {
            return false;
        }
        try {
            java.security.Signature s = java.security.Signature.getInstance(SIGNATURE_ALGORITHM);
            s.initVerify(key);
            s.update(data);
            return s.verify(signature);
        } catch (GeneralSecurityException e) {
            // a malformed signature does not verify
            return false;
        }
    }
}
