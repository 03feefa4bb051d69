/*
 * Accepts a multipart POST of a document set, joins the content of every part returned by
 * parseRequest into one string stored as the docset request attribute, and forwards to docsetUrl.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentSetPostResource extends Resource
{
   private static final Logger LOGGER = 
         LoggerFactory.getLogger("com.obvefen.forms.web.DocumentSetPostResource");
   
   public DocumentSetPostResource(final String docsetUrl)
   {
      handle("POST", new Handler()
      {
         public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
         {
            @SuppressWarnings("unchecked")
            List<FileItem> items = Utilities.parseRequest(request, LOGGER);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Parts are appended in parse order with no separator, so parts a and b become ab;
            // with no parts the attribute is an empty string.
            for (FileItem item : items)
            {
               FileUtil.copy(new BufferedInputStream(item.getInputStream()), bytes);
            }
            // ByteArrayOutputStream.toString() decodes the bytes with the platform default
            // charset.
            request.setAttribute("docset", bytes.toString());
            new Redirector(docsetUrl).forward().handle(path, request, response);
         }
      });
      
   }   
}
