/*
 * Serves GET requests by listing designer users to a publisher. The handler reads the current
 * subject and tenant. Only a subject holding the publisher role gets the list, and any other
 * subject receives a 404. The letter parameter goes to the tenant's role lookup, the returned
 * names are wrapped for the XSL, and the request is forwarded to the XSL path given at
 * construction.
 */
package com.obvefen.shared;

import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.TextFragmentValue;

/**
 * Add the list of designers to request attribute. Forward to the default XSL for rendering this
 * list.
 */

public class PublisherItemsResource extends Resource {

    public PublisherItemsResource(final String usersXSL) {
        handle("GET", new Handler() {
            @Override
            public void handle(final String path, final HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {

                Subject subject = AuthUtil.getCurrentSubject(request);
                Tenant t = Utilities.getRequestTenant(request);

                if (subject.hasRole("obvefen.Publisher")) {
                    String letter = request.getParameter("letter");
                    request.setAttribute("obvefen.in.letter", letter); // used by the xsl

                    // The letter is passed to the lookup as read, so an absent parameter sends
                    // null.
                    List<String> users = null;
                    users = SecurityManagerFactory.getSecurityManager(t).
                            getUsersForRole(t.getId(), "obvefen.Designer", letter);

                    // Names are wrapped one by one and kept in lookup order.
                    List<TextFragmentValue> userList = new ArrayList<TextFragmentValue>();
                    for (String u : users) {
                        userList.add(new TextFragmentValue(u, null));
                    }

                    request.setAttribute("com.galranex.forms.user.Users",
                            new ListIterator(userList));

                    // Both request attributes must be set before this forward, because the XSL
                    // reads them.
                    new Redirector(usersXSL).forward().handle(path, request, response);
                } else {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        });
    }
}
