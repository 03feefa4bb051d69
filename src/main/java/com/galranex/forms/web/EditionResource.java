package com.galranex.forms.web;

import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.user.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * I'm a resource that handles .../edition.
 */
public class EditionResource extends Resource {
    /**
     * Create me with parameters set up by Spring
     * 
     * @param userAttribute
     *            name of HTTP servlet request attribute that holds the User for
     *            this request.
     * @param editionId
     *            name of HTTP servlet request attribute that holds the edition id for
     *            this request.
     */
    public EditionResource(final String userAttribute, final String editionId) {

        // PUT requests are handled with TransactedResourceHandler
        handle("PUT", new TransactedResourceHandler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {

                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    User u = (User) request.getAttribute(userAttribute);
                    String eId = (String) request.getAttribute(editionId);
                    if (eId != null) {
                        u.setEdition(eId);
                        PersisterManager.getPersister().save(u);
                    }
                } else {
                      throw new ServletException("panic: .../user/{user.id}/edition PUT requires edit=true. We should not get here.");
                  }
              }
        });
      }
    }
