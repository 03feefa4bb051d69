package com.obvefen.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Ends the session of the request's user.
 */
public interface LogoutHandler {
    void logout(HttpServletRequest request);
}
