/*
 * Builds and caches one DefaultOAuth2RestTemplate per tenant id, set up for the authorization-code
 * grant against that tenant's SharePoint realm and domain. get fills the cache lazily and remove
 * evicts an entry so the next get rebuilds it from the tenant's current configuration. Only
 * templates built after a setOAuthUrls call pick up the new URL patterns, since cached templates
 * keep their resource details. The base URL of the first request for a tenant fixes that tenant's
 * redirect URI.
 */
package com.obvefen.security.oauth;

import com.obvefen.http.HttpClientHolder;
import com.galranex.forms.user.SharePointConfiguration;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.web.ApplicationContainer;

import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;
import org.springframework.security.oauth2.common.AuthenticationScheme;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Application-scoped creator of per-tenant, SharePoint OAuth 2 templates.
 */
public class SharePointOAuth2RestTemplateFactory {
    /**
     * Overwritten by each constructor call, so instance() returns the most recently built factory,
     * or null before any is built.
     */
    private static SharePointOAuth2RestTemplateFactory INSTANCE;

    @Deprecated
    public static SharePointOAuth2RestTemplateFactory instance() {
        return INSTANCE;
    }

    private ConcurrentHashMap<String, DefaultOAuth2RestTemplate> templates;
    private OAuth2ClientContext oauth2ClientContext;
    private DataSource dataSource;

    public SharePointOAuth2RestTemplateFactory(OAuth2ClientContext oauth2ClientContext, DataSource dataSource) {
        templates = new ConcurrentHashMap<>();
        this.oauth2ClientContext = oauth2ClientContext;
        this.dataSource = dataSource;
        INSTANCE = this;
    }

    public DefaultOAuth2RestTemplate get(HttpServletRequest request, Tenant t) {
        // computeIfAbsent builds at most one template per tenant id even under concurrent first
        // calls; later calls ignore the request and return the cached template.
        return templates.computeIfAbsent(t.getId(), k -> {
            SharePointConfiguration config = t.getConfiguration().getSharePointConnector();
            DefaultOAuth2RestTemplate template = new DefaultOAuth2RestTemplate(resource(ApplicationContainer.getBaseUrl(request), config), oauth2ClientContext, dataSource);
            // Every template shares the single HTTP client from HttpClientHolder.
            template.setRequestFactory(new HttpComponentsClientHttpRequestFactory(HttpClientHolder.getHttpClient()));
            template.setTokenRequestEnhancer(new SharePointTokenRequestEnhancer(config.getDomain(), config.getRealm()));
            return template;
        });
    }

    /**
     * Does nothing if the id is absent; the next get for that tenant builds a fresh template.
     */
    public void remove(String tenantId) {
        templates.remove(tenantId);
    }

    private String tokenUrl = "https://accounts.accesscontrol.windows.net/{realm}/tokens/OAuth/2";
    private String authorizeUrl = "https://{domain}/_layouts/15/OAuthAuthorize.aspx";

    /** The OAuth server's URLs, where {realm} and {domain} stand for the tenant's settings. */
    public void setOAuthUrls(String tokenUrl, String authorizeUrl) {
        this.tokenUrl = tokenUrl;
        this.authorizeUrl = authorizeUrl;
    }

    private AuthorizationCodeResourceDetails resource(String baseUrl, SharePointConfiguration config) {
        AuthorizationCodeResourceDetails resource = new AuthorizationCodeResourceDetails();
        // For realm "abc" the token URL becomes .../abc/tokens/OAuth/2; String.valueOf turns a
        // null realm into the text "null" rather than throwing.
        resource.setAccessTokenUri(tokenUrl.replace("{realm}", String.valueOf(config.getRealm())));
        resource.setUserAuthorizationUri(authorizeUrl.replace("{domain}", String.valueOf(config.getDomain())));
        resource.setClientId(config.getClientId());
        resource.setClientSecret(config.getClientSecret());
        resource.setGrantType("authorization_code");
        // The redirect URI is the base URL plus /obvefen/web/sharepoint/token.
        resource.setPreEstablishedRedirectUri(UriComponentsBuilder.fromHttpUrl(baseUrl).pathSegment("obvefen", "web", "sharepoint", "token").toUriString());
        // False makes the pre-established redirect URI above win over the current request's URI.
        resource.setUseCurrentUri(false);
        // Sends the client id and secret as form parameters in the token request body.
        resource.setClientAuthenticationScheme(AuthenticationScheme.form);
        return resource;
    }


}
