/*
 * Adds two tenant-specific fields to every access-token request form: a resource value built from
 * a fixed identifier, the domain and the realm, and a client_id suffixed with the realm.
 */
package com.obvefen.security.oauth;

import org.springframework.http.HttpHeaders;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.client.token.AccessTokenRequest;
import org.springframework.security.oauth2.client.token.RequestEnhancer;
import org.springframework.util.MultiValueMap;

public class SharePointTokenRequestEnhancer implements RequestEnhancer {
    private String domain;
    private String realm;

    public SharePointTokenRequestEnhancer(String domain, String realm) {
        this.domain = domain;
        this.realm = realm;
    }

    @Override
    public void enhance(AccessTokenRequest request, OAuth2ProtectedResourceDetails resource, MultiValueMap<String, String> form, HttpHeaders headers) {
        // add appends the resource field, while set replaces any client_id already in the form;
        // for client id "abc" and realm "r1" the sent client_id is "abc@r1".
        form.add("resource", "00000003-0000-0ff1-ce00-000000000000/" + domain + "@" + realm);
        form.set("client_id", resource.getClientId() + "@" + realm);
    }
}
