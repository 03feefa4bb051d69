/*
 * Handles a GET by generating keys through the signature returned by SignatureFactory, then
 * passing the same request to the security-page redirector, so the page is shown after the keys
 * change.
 */
package com.obvefen.security;

import com.obvefen.signature.SignatureFactory;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class KeysResource extends Resource {
    public KeysResource(final Redirector securityPage) {
        handle("GET", new Handler() {
            public void handle(String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
                SignatureFactory.getSignature().generateKeys();
                securityPage.handle(path, request, response);
            }
        });
    }
}
