package com.obvefen.security.http.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.obvefen.license.LicenseHolder;
import com.obvefen.security.Constants;

import java.io.IOException;
import java.security.InvalidKeyException;

import org.junit.Test;

/**
 * The licence server and generator cannot be had here: their stand-ins refuse, and no licence can
 * be read without the vendor's key.
 */
public class LicenseRefusalTest {

    @Test
    public void theLicenceServerRefusesEveryCheck() {
        for (String request : new String[] { "startupRequest", "continueRequest" }) {
            String answer = SecureHttpClient.securePost(null, null, "http://127.0.0.1:1/license", "lic", request, "1.0");
            // LicenseMonitor authorises only an answer whose first field is "true"
            assertFalse("true".equals(answer.split(":")[0]));
        }
    }

    @Test
    public void noLicenceIsReadWithoutTheVendorKey() throws Exception {
        try {
            LicenseHolder.parse(Constants.v5PublicKey, new byte[256]);
            fail("a licence was accepted without a key");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void theLicenceGeneratorRefuses() {
        try {
            new LicenseGeneratorClient(null, "http://127.0.0.1:1/gen").generateLicense("id", "c", "d", "262",
                "01/01/2024", "02/01/2024", "0", "0", "0", "0", "0", "7");
            fail("a licence was generated");
        } catch (IOException expected) {
        }
    }
}
