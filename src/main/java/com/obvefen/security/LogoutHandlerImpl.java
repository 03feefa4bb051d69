/*
 * Logs a user out by killing the current user subject, invalidating the HTTP session and setting a
 * SESSION_DESTROYED request attribute that later handling can check.
 */
package com.obvefen.security;

import com.galranex.forms.web.NotPublicGuardFilter;

import javax.servlet.http.HttpServletRequest;

public class LogoutHandlerImpl implements LogoutHandler {


    /**
     * {@inheritDoc}
     */
    public void logout(HttpServletRequest r) {
        NotPublicGuardFilter.killCurrentUserSubject(r);
        r.getSession().invalidate();
        r.setAttribute("SESSION_DESTROYED", true);
    }
}
