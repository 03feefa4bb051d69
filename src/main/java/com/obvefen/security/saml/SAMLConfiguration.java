// Stand-in: the Spring configuration of SAML single sign-on (service provider metadata, key
// store, identity providers) is not part of this tree and no identity provider can be had here;
// it declares no beans.
package com.obvefen.security.saml;

import org.springframework.context.annotation.Configuration;

@Configuration
public class SAMLConfiguration {
}
