/*
 * Serves the object stored under documentAttribute: a Document is written out as UTF-8 XML, an
 * Attachment gets a redirect to its attachment URL, and anything else, including null, gets no
 * body from this handler.
 */
package com.galranex.forms.web;

import com.obvefen.util.MimeUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.util.XMLExporter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DocumentResource extends Resource
{
   public DocumentResource(final String userAttribute, final String currentUserAttribute, final String appUserAttribute, final String documentAttribute)
   {
      handle("GET", new Handler()
      {
         public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
         {
            Object o = request.getAttribute(documentAttribute);
            if (o instanceof Document)
            {
               response.setContentType("text/xml; charset=utf-8");
               response.getOutputStream().write(XMLExporter.exportBytes((Document) o));
            }
            else if (o instanceof Attachment)
            {
               Attachment a = (Attachment) o;
               String name = MimeUtil.getContentTypeParameter(a.getContentType(), "filename", a.getName());
               // Spaces become hyphens before encoding because URLEncoder would turn them into
               // plus signs. For request URI /x/y/document/5, attachment 7 named a b.pdf resolves
               // to /x/y/attachment/7/a-b.pdf.
               String url = "../attachment/" + a.getId() + "/" + URLEncoder.encode(name.replace(" ", "-"));
               try
               {
                  // If the request URI cannot be parsed, the relative URL is sent in the redirect
                  // as it is.
                  url = new URI(request.getRequestURI()).resolve(url).normalize().toString();
               }
               catch (URISyntaxException e)
               {
               }
               response.sendRedirect(url);
            }
         }
      });
   }
}
