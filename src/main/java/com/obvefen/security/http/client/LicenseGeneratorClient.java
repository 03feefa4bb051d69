// Stand-in: the vendor's licence generator cannot be reached from here and no request is sent
// anywhere. It always refuses: no licence is ever generated.
package com.obvefen.security.http.client;

import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;

public class LicenseGeneratorClient {
    private final String url;

    public LicenseGeneratorClient(CloseableHttpClient httpClient, String url) {
        this.url = url;
    }

    public String generateLicense(String licenseId, String customerName, String customData, String edition,
                                  String startDate, String endDate, String maxUsers, String maxNamedUsers,
                                  String maxForms, String maxSubmissions, String maxPings, String licenseVersion)
            throws IOException {
        throw new IOException("The licence generator (" + url + ") refused the request: it cannot be reached from here");
    }
}
