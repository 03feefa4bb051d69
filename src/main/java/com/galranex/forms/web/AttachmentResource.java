/*
 * Serves an attachment's binary content for GET requests. The constructor registers one handler,
 * which reads the attachment and its id from request attributes whose names are passed in. A
 * transient attachment is sent with its type, its length and an inline Content-Disposition header.
 * A stored attachment is streamed with its type only; if that fails, the content is reloaded by id
 * from the submission service, put back on the attachment and streamed again. Any failure surfaces
 * as a ServletException naming the attachment id.
 */
package com.galranex.forms.web;

import com.obvefen.util.MimeUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.submission.instance.ContentData;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.util.FileUtil;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Attachment resource extends resource bean and supports only GET method.
 * 
 * Retrieves content given by request attribute with name
 * <i>documentAttribute</i> and sends response.
 * 
 * If document is transient sends document content in its transient form,
 * otherwise sends the stored content, reloading it from the submission
 * service if it cannot be read.
 */
public class AttachmentResource extends ResourceBean {
  
  /**
   * Injected by Spring after construction, so it must not be used in the constructor; the handler
   * touches it only when stored content cannot be streamed.
   */
  @Autowired
  @Qualifier("formSubmissionService")
  private FormSubmissionService fss;
  
  public AttachmentResource(final String formAttribute,
      final String documentAttribute, 
      final String attachmentIdAttribute) {
    handle("GET", new Handler() {
      public void handle(String path,
          HttpServletRequest request,
          HttpServletResponse response)
      throws ServletException, IOException {
        ContentData data;
        // Used only in the error message when serving fails.
        String attachmentId = (String)request.getAttribute(attachmentIdAttribute);
        Attachment attachment = (Attachment)request.getAttribute(documentAttribute);
        try {
          if (attachment.isTransient()) {
            data = attachment.getContentData();
            response.setContentType(data.getType());
            // The long size is cast to int, so a size above Integer.MAX_VALUE does not fit and
            // wraps.
            response.setContentLength((int)data.getSize());
            // Reads the filename parameter of the attachment's content type; if the result is
            // blank, the content data's own name is used below.
            String filename = MimeUtil.getContentTypeParameter(attachment.getContentType(), "filename", data.getName());
            if (StringUtils.isBlank(filename)) {
              filename = data.getName();
            }
            if (!StringUtils.isBlank(filename)) {
              // URLEncoder turns spaces into '+' and non-ASCII characters into %XX escapes, so "a
              // b.pdf" is sent as "a+b.pdf".
              response.setHeader("Content-Disposition", "inline; filename=" + URLEncoder.encode(filename, "utf-8"));
            }
            // Headers are set before streaming because they cannot change once the output is
            // committed.
            FileUtil.copy(data.getData().getBinaryStream(), response.getOutputStream());
          } else {
            data = attachment.getContentData();
            try {
              response.setContentType(data.getType());
              FileUtil.copy(data.getData().getBinaryStream(), response.getOutputStream());
            } catch (Exception e) {
              // Any exception from reading or copying the stored stream, such as a null data
              // object, leads here, and the content is reloaded by its stored id.
              data = fss.getAttachmentContentById(data.getId());
              if (data.getData() != null) {
                attachment.setContentData(data);
                response.setContentType(data.getType());
                FileUtil.copy(data.getData().getBinaryStream(), response.getOutputStream());
              } else {
                // If the reload yields no data, the first exception is rethrown and wrapped below.
                throw e;
              }
            }
          }
        } catch (Exception e) {
          // This also wraps a null attachment attribute, because the NullPointerException from
          // isTransient is thrown inside this try.
          throw new ServletException("Could not get attachement "+attachmentId, e);
        }
       }
    });
  }
}
