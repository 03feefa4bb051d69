/*
 * Sets up the OAuth2 clients for Box and SharePoint as Spring beans. The Box authorization-code
 * resource details are built first, and boxRestTemplate receives them by bean name. It also
 * receives the OAuth2ClientContext and DataSource. The SharePoint factory receives that same
 * context and DataSource, plus the token and authorize URLs.
 */
package com.obvefen.config;

import com.obvefen.security.oauth.DefaultOAuth2RestTemplate;
import com.obvefen.security.oauth.SharePointOAuth2RestTemplateFactory;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;
import org.springframework.security.oauth2.common.AuthenticationScheme;
import org.springframework.security.oauth2.config.annotation.web.configuration.OAuth2ClientConfiguration;

/**
 * Importing OAuth2ClientConfiguration supplies the OAuth2ClientContext bean that both beans below
 * need to be created.
 */
@org.springframework.context.annotation.Configuration
@Import(OAuth2ClientConfiguration.class)
public class OAuthConfiguration {

    /**
     * When the properties are unset, the client id defaults to "obvefen" and the secret to an empty
     * string; the OAuth server is Box's unless obvefen.box.oauth.token.url / .authorize.url name
     * another (obvefen.properties: the connectors' stand-in).
     */
    @Bean
    protected AuthorizationCodeResourceDetails boxResource(@Value("${obvefen.box.connector.client.id:obvefen}") String clientId,
    		                                               @Value("${obvefen.box.connector.client.secret:}") String clientSecret,
    		                                               @Value("${obvefen.box.oauth.token.url:https://api.box.com/oauth2/token}") String tokenUrl,
    		                                               @Value("${obvefen.box.oauth.authorize.url:https://account.box.com/api/oauth2/authorize}") String authorizeUrl) {

        AuthorizationCodeResourceDetails resource = new AuthorizationCodeResourceDetails();
        resource.setAccessTokenUri(tokenUrl);
        resource.setUserAuthorizationUri(authorizeUrl);
        resource.setClientId(clientId);
        resource.setClientSecret(clientSecret);
        // Sets the grant type to the authorization-code flow, which uses the configured authorize
        // and token URLs.
        resource.setGrantType("authorization_code");
        // The query scheme makes Spring Security OAuth send the client id and secret as query
        // parameters on the token request, not in a Basic authorization header.
        resource.setClientAuthenticationScheme(AuthenticationScheme.query);
        return resource;
    }
    
    /**
     * The qualifier selects the boxResource bean by name.
     */
    @Bean
    public DefaultOAuth2RestTemplate boxRestTemplate(@Qualifier("boxResource") AuthorizationCodeResourceDetails resource,
    		OAuth2ClientContext oauth2ClientContext,
    		DataSource dataSource) {
        return new DefaultOAuth2RestTemplate(resource, oauth2ClientContext, dataSource);
    }
    
    @Bean
    public SharePointOAuth2RestTemplateFactory sharepointRestTemplateFactory(OAuth2ClientContext oauth2ClientContext,
            DataSource dataSource,
            @Value("${obvefen.sharepoint.oauth.token.url:https://accounts.accesscontrol.windows.net/{realm}/tokens/OAuth/2}") String tokenUrl,
            @Value("${obvefen.sharepoint.oauth.authorize.url:https://{domain}/_layouts/15/OAuthAuthorize.aspx}") String authorizeUrl) {
        SharePointOAuth2RestTemplateFactory factory = new SharePointOAuth2RestTemplateFactory(oauth2ClientContext, 
            dataSource);
        // Both URLs keep their {realm} and {domain} placeholders, and nothing in this method fills
        // them in.
        factory.setOAuthUrls(tokenUrl, authorizeUrl);
        return factory;
    }
    
    
}
