// Stand-in: the product's own token provider chain is not part of this tree. This one is Spring's
// AccessTokenProviderChain, plus the name of the request parameter that carries the token owner
// (DefaultOAuth2RestTemplate sets it to "user@tenant"): the tokens are kept per owner (in memory,
// so after a restart the owner authorizes again), as the program's users are no Spring Security
// principals the chain's own client token services could key them by.
package com.obvefen.security.oauth;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.client.resource.UserRedirectRequiredException;
import org.springframework.security.oauth2.client.token.AccessTokenProvider;
import org.springframework.security.oauth2.client.token.AccessTokenProviderChain;
import org.springframework.security.oauth2.client.token.AccessTokenRequest;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

public class DefaultAccessTokenProviderChain extends AccessTokenProviderChain {
    private String userReqParam;

    private final Map<String, OAuth2AccessToken> tokens = new ConcurrentHashMap<String, OAuth2AccessToken>();

    public DefaultAccessTokenProviderChain(List<? extends AccessTokenProvider> chain) {
        super(chain);
    }

    public String getUserReqParam() {
        return userReqParam;
    }

    public void setUserReqParam(String userReqParam) {
        this.userReqParam = userReqParam;
    }

    /**
     * The owner's token of the resource while it lasts (refreshed when it has a refresh token),
     * else a new one, which may need the owner's approval (UserRedirectRequiredException).
     */
    @Override
    public OAuth2AccessToken obtainAccessToken(OAuth2ProtectedResourceDetails resource, AccessTokenRequest request)
            throws UserRedirectRequiredException {
        String owner = userReqParam == null ? null : request.getFirst(userReqParam);
        if (owner == null) {
            return super.obtainAccessToken(resource, request);
        }
        String key = resource.getClientId() + ' ' + resource.getAccessTokenUri() + ' ' + owner;
        OAuth2AccessToken token = tokens.get(key);
        if (token != null && token.isExpired() && token.getRefreshToken() != null) {
            try {
                token = refreshAccessToken(resource, token.getRefreshToken(), request);
            } catch (UserRedirectRequiredException e) {
                tokens.remove(key);
                throw e;
            }
        } else if (token == null || token.isExpired()) {
            token = obtainNewAccessTokenInternal(resource, request);
        }
        tokens.put(key, token);
        return token;
    }
}
