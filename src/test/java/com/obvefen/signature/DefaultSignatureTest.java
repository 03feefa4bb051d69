/*
 * Generates a key pair into a temporary directory, signs and verifies a digest, then loads the
 * stored pair into a second instance from the same directory and checks that it matches and still
 * signs and verifies.
 */
package com.obvefen.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class DefaultSignatureTest {

    @Test
    public void generatedKeysSignVerifyAndReloadFromTheKeyLocation() throws Exception {
        String dir = Files.createTempDirectory("sigkeys").toString();
        DefaultSignature sig = new DefaultSignature();
        sig.setKeyLocation(dir);
        sig.generateKeys();

        byte[] digest = "control digest".getBytes(StandardCharsets.UTF_8);
        byte[] s = sig.sign(sig.getPrivateKey(), digest);
        assertTrue(sig.verifySignature(sig.getPublicKey(), s, digest));
        // The same signature must fail against a different digest.
        assertFalse(sig.verifySignature(sig.getPublicKey(), s, "tampered".getBytes(StandardCharsets.UTF_8)));

        // a new instance finds the stored pair (PublicKeyUtil/PrivateKeyUtil decode it)
        DefaultSignature reloaded = new DefaultSignature();
        reloaded.setKeyLocation(dir);
        reloaded.initialize();
        assertNotNull(reloaded.getPrivateKey());
        // Equal public key strings show the second instance read the stored pair rather than
        // making a new one.
        assertEquals(sig.getPublicKeyString(), reloaded.getPublicKeyString());
        assertTrue(reloaded.verifySignature(reloaded.getPublicKey(), reloaded.sign(reloaded.getPrivateKey(), digest), digest));
    }
}
