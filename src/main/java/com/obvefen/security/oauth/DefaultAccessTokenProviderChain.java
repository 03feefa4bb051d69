// Stand-in: the product's own token provider chain is not part of this tree. This one is Spring's
// AccessTokenProviderChain as it is, plus the name of the request parameter that carries the
// token owner, so that the code that builds it runs.
package com.obvefen.security.oauth;

import java.util.List;

import org.springframework.security.oauth2.client.token.AccessTokenProvider;
import org.springframework.security.oauth2.client.token.AccessTokenProviderChain;

public class DefaultAccessTokenProviderChain extends AccessTokenProviderChain {
    private String userReqParam;

    public DefaultAccessTokenProviderChain(List<? extends AccessTokenProvider> chain) {
        super(chain);
    }

    public String getUserReqParam() {
        return userReqParam;
    }

    public void setUserReqParam(String userReqParam) {
        this.userReqParam = userReqParam;
    }
}
