package com.obvefen.security.oauth;

import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.resource.UserRedirectRequiredException;
import org.springframework.security.oauth2.client.token.AccessTokenRequest;
import org.springframework.security.oauth2.client.token.JdbcClientTokenServices;
import org.springframework.security.oauth2.client.token.RequestEnhancer;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeAccessTokenProvider;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.web.PortResolver;
import org.springframework.security.web.PortResolverImpl;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.security.web.savedrequest.SavedRequest;

/**
 * RestTemplate that provides:
 * <ol>
 * <li>Support for multiple users</li>
 * <li>Support for redirecting back to an original request URI after a UserRedirectRequiredException</li>
 * </ol>
 * <p>
 * When acquiring an OAuth 2 access token you have to tell the template
 * what user is making the request. When sufficient tokens already exist to
 * authorize the request, no real user interaction is required. But if tokens
 * run out, the request will result in a UserRedirectRequiredException which
 * responders can use to send the browser somewhere so the user can
 * re-establish its authorization.
 * </p><p>
 * After the authorization is complete, the original request is preserved so
 * the browser can be redirected back to it.
 * </p>
 */
public class DefaultOAuth2RestTemplate extends OAuth2RestTemplate {
    /**
     * Key under which the token owner travels in the preserved state and in the access token
     * request. The provider chain is given the same key, so both must stay in step.
     */
    private static final String userRequestParameter = "user";
    private AuthorizationCodeAccessTokenProvider provider;
    private AuthorizationCodeResourceDetails resource;
    private PortResolver  portResolver = new PortResolverImpl();

    /**
     * @param resource Holds configuration parameters.
     * @param context  Used while retrieving request parameters and saving tokens.
     */
    public DefaultOAuth2RestTemplate(AuthorizationCodeResourceDetails resource, OAuth2ClientContext context, DataSource dataSource) {
        super(resource, context);
        this.resource   = resource;
        provider = new AuthorizationCodeAccessTokenProvider();
        // The chain holds only the authorization code provider. Tokens are kept through
        // JdbcClientTokenServices on the given data source.
        DefaultAccessTokenProviderChain chain = new DefaultAccessTokenProviderChain(Arrays.asList(provider));
        chain.setClientTokenServices(new JdbcClientTokenServices(dataSource));
        chain.setUserReqParam(userRequestParameter);
        super.setAccessTokenProvider(chain);
    }

    /**
     * Get an OAuth 2 access token.
     *
     * @param request    Used to preserve the original request if the user has to be redirected.
     * @param user       Unique identifier for owner of token to retrieve.
     * @param tenantId   Tenant the user belongs to.
     * @return           An OAuth 2 access token.
     * @throws           UserRedirectRequiredException This will contain a URL to redirect the user to for continued authorization.
     */
    public OAuth2AccessToken getAccessToken(HttpServletRequest request, String user, String tenantId) throws UserRedirectRequiredException {
        // The client context is shared by every caller of this template. The cached token is
        // dropped first so one user's token is not handed to the next.
        clearContext();
        // The owner is stored as "user@tenant", e.g. user "u1" in tenant "t7" becomes "u1@t7".
        getOAuth2ClientContext().setPreservedState(userRequestParameter, user + "@" + tenantId);
        OAuth2AccessToken at = null;
        try {
            at = getAccessToken();
            return at;
        } catch (UserRedirectRequiredException e) {
            // The incoming request is saved only for an authorization code redirect to the fixed
            // redirect URI. After the callback completes, getAccessToken() can then send the
            // browser back to it.
            if (!resource.isUseCurrentUri() && "code".equals(e.getRequestParams().get("response_type"))) {
                DefaultSavedRequest savedRequest = new DefaultSavedRequest(request, portResolver);
                getOAuth2ClientContext().setPreservedState("request", savedRequest);
            }
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OAuth2AccessToken getAccessToken() throws UserRedirectRequiredException {
        AccessTokenRequest request = getOAuth2ClientContext().getAccessTokenRequest();
        // Requires the owner to be preserved first, as getAccessToken(request, user, tenantId)
        // does. Removing and then restoring it reads the value while keeping it available for the
        // rest of the exchange.
        String user = getOAuth2ClientContext().removePreservedState(userRequestParameter).toString();
        getOAuth2ClientContext().setPreservedState(userRequestParameter, user);
        request.set(userRequestParameter, user);
        OAuth2AccessToken at = super.getAccessToken();
        //  An earlier redirect may have left the original request in preservedState.
        SavedRequest originalRequest = (SavedRequest) getOAuth2ClientContext().removePreservedState("request");
        // A saved request means this call finishes a redirect cycle. The browser must go back to
        // the original URI, which is signalled with a parameterless redirect exception so callers
        // reuse their redirect handling.
        if (originalRequest != null) {
            throw new UserRedirectRequiredException(originalRequest.getRedirectUrl(), Collections.<String, String>emptyMap());
        } else {
            return at;
        }
    }

    /**
     * Forces the provider chain to look the token up for the current owner instead of reusing one
     * already held in the context.
     */
    private void clearContext() {
        getOAuth2ClientContext().setAccessToken(null);
        AccessTokenRequest request = getOAuth2ClientContext().getAccessTokenRequest();
        request.setExistingToken(null);
    }

    /**
     * Apply the new strategy to the access token provider.
     * @param requestEnhancer  Strategy for enhancing access token request.
     */
    public void setTokenRequestEnhancer(RequestEnhancer requestEnhancer) {
        // Changes the only provider in the chain, so it applies to every later token request made
        // by this template.
        provider.setTokenRequestEnhancer(requestEnhancer);
    }

}
