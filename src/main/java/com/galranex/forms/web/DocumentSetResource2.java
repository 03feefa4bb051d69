/*
 * Registers two handlers on a form type's document set. GET forwards unchanged to the configured
 * list URL. DELETE runs in a transacted handler, empties the wrapper's document list, saves the
 * application once, and then redirects to the form type listing.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.util.AdapterUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles requests on the document set of a form type: GET forwards to the
 * list view, DELETE removes all documents of the form type.
 */
public class DocumentSetResource2 extends Resource
{
    public DocumentSetResource2(final String formTypeAttribute,
                                final String listUrl) {
        super();
        this.handle("GET", new Handler(){
            public void handle(String path, final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
                new Redirector(listUrl).forward().handle(path, request, response);
            }
        });

        this.handle("DELETE", new TransactedResourceHandler() {
            public void handle(String path,
                               final HttpServletRequest request,
                               final HttpServletResponse response)
            throws ServletException, IOException {
                //////////////////////////////////////////////////////////
                // DELETE formtype/docset deletes all the docsets for this formtype
                //////////////////////////////////////////////////////////
                FormType formType = (FormType)request.getAttribute(formTypeAttribute);
                // The list is copied to an array first, so each remove changes the live list
                // without disturbing the loop over the copy.
                Object[] docs = formType.getWrapper().getDocuments().toArray();
                for(Object o : docs) {
                    formType.getWrapper().getDocuments().remove(o);
                }
                // A single save after all the removals persists the whole change. The application
                // is reached through the form type's wrapper.
                PersisterManager.getPersister().save(AdapterUtil.getApplication(formType.getWrapper()));
                // This is a relative redirect: from ".../formtype/f1/docset" it resolves to
                // ".../formtype".
                response.sendRedirect("../../formtype");
            }
        });
    }
}
