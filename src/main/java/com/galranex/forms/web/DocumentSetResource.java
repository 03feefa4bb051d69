/*
 * Serves one document set over HTTP. GET chooses a representation from a request parameter whose
 * name is given to the constructor. "html" forwards to an HTML view, "uri-list" writes absolute
 * document URIs as plain lines, and any other value redirects to a zip file. DELETE removes the
 * matching document wrapper from the form type and saves the owning application. Both handlers
 * read the application, form type, document set and "docset.id" from request attributes, so those
 * attributes must be in place before the handlers run.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.DocumentWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.user.Application;
import com.galranex.util.AdapterUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DocumentSetResource extends Resource
{
    public DocumentSetResource(final String docSetAttribute,
                               final String htmlUrl,
                               final String outputAttribute) {
        super();
        this.handle("GET", new Handler(){
            public void handle(String path, final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
                String outputType = request.getParameter(outputAttribute);
                if ("html".equals(outputType)) {
                    new Redirector(htmlUrl).forward().handle(path, request, response);
                } else if ("uri-list".equals(outputType)) {
                    // caller expects uri list, one for each document item in this set
                    Application application = (Application)request.getAttribute(Application.class.getName());
                    FormType formType = (FormType)request.getAttribute(FormType.class.getName());
                    DocumentSet docSet = (DocumentSet)request.getAttribute(docSetAttribute);
                    Writer writer = response.getWriter();
                    List<String> uris = makeDocSetURIs(request, application, formType, docSet);
                    for (String uri : uris) {
                        // Each URI ends with a bare "\n". No content type is set here.
                        writer.write(uri + "\n");
                    }
                }
                else {
                    // Example: with id "ds7" the redirect is "ds7/file/ds7.zip", resolved relative
                    // to the current request URL.
                    String docSetId = (String)request.getAttribute("docset.id");
                    response.sendRedirect(docSetId + "/file/" + docSetId + ".zip");
                }
            }
        });

        this.handle("DELETE", new TransactedResourceHandler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
                FormType formType = (FormType)request.getAttribute(FormType.class.getName());
                String docSetId = (String)request.getAttribute("docset.id");
                FormTypeWrapper fw = formType.getWrapper();
                // Matches on the wrapper id and removes only the first match. The break is
                // required because the list is changed while the for-each is still iterating over
                // it. The redirect below runs whether or not a match was found.
                for (DocumentWrapper dw : fw.getDocuments()) {
                    if (dw.getId().equals(docSetId)) {
                        fw.getDocuments().remove(dw);
                        PersisterManager.getPersister().save(AdapterUtil.getApplication(fw));
                        break;
                    }
                }

                response.sendRedirect("../docset");
            }
        });
    }

    private List<String> makeDocSetURIs(HttpServletRequest request, Application application,
                                        FormType ft, DocumentSet docSet) {
        List<String> uris = new ArrayList<String>(docSet.getDocuments().size());
        FormTypeWrapper fw = ft.getWrapper();
        String dwId = null;
        // Finds the wrapper whose document set has the same id as this set. The wrapper's id, not
        // the set's own id, goes into the docset path segment.
        for (DocumentWrapper dw : fw.getDocuments()) {
            if (dw.getDocumentSet().getId().equals(docSet.getId())) {
                dwId = dw.getId();
                break;
            }
        }
        String docUriPrefix = request.getScheme() + "://"
                + request.getServerName() + ":" + request.getServerPort() + request.getContextPath()
                + request.getServletPath() + "/user/" + application.getOwner().getId() + "/app/" + application.getId()
                + "/formtype/" + ft.getId() + "/docset/" + dwId;
        for (Object o : docSet.getDocuments()) {
            // Documents come from the set as plain objects and are cast to Document to read their
            // ids.
            Document doc = (Document)o;
            uris.add(docUriPrefix + "/document/" + doc.getId());
        }
        return uris;
    }
}
