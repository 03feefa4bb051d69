// Stand-in: sign-in with Azure AD cannot be had here. Like the SAML stand-in it knows no users
// and refuses every login.
package com.obvefen.security.azure;

import com.obvefen.security.saml.SAMLSecurityManager;

public class AzureSecurityManager extends SAMLSecurityManager {
}
