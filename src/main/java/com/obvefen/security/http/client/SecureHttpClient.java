// Stand-in: the licence server this client talks to cannot be reached from here, and no request
// is sent anywhere. Every request is answered as the server answers a licence it does not
// authorise ("false"), so the licence checks stay in force: LicenseMonitor counts each answer as
// a failed check and revokes the licence once the licence's number of failed checks is reached.
package com.obvefen.security.http.client;

import java.security.PublicKey;

import org.apache.http.impl.client.CloseableHttpClient;

public class SecureHttpClient {
    /** The answer of the licence server to a licence it does not authorise. */
    public static final String REFUSED = "false";

    /**
     * @return the server's answer: "true:&lt;id&gt;:&lt;next interval in ms&gt;" when the licence is
     * authorised; here always {@link #REFUSED}
     */
    public static String securePost(CloseableHttpClient httpClient, PublicKey key, String serverUrl,
                                    String customerKey, String request, String version) {
        return REFUSED;
    }
}
