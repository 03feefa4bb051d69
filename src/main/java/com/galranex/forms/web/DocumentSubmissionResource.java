/*
 * Streams the stored content of one document submission back to the client. The id comes from a
 * request attribute with any extension trimmed, and both the lookup and the streaming run inside a
 * transaction callback from the application container. A missing submission gets a 404 plain-text
 * message. An attachment submission is served from its separate content data, with a marker
 * parameter stripped from its type and a filename taken from the content type. Any other
 * submission is served from content held on the submission itself.
 */
package com.galranex.forms.web;

import com.obvefen.util.MimeUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.submission.instance.AttachmentSubmission;
import com.galranex.forms.submission.instance.ContentData;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.util.FileUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Blob;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class DocumentSubmissionResource extends Resource
{
    /**
     * Request attribute key that holds the raw submission id, which may carry a file extension.
     */
    public static final String ATTACHMENT_ID_ATTR = "attachmentId";

    public static String getAttachmentId(final HttpServletRequest rq) {
        String dsId = (String)rq.getAttribute(ATTACHMENT_ID_ATTR);
        // Cuts the id at its first dot, so "abc.pdf" becomes "abc". Because the test is "> 0", an
        // id that starts with a dot, such as ".pdf", is kept whole.
        if (dsId.indexOf(".") > 0)
            dsId = dsId.substring(0, dsId.indexOf("."));
        return dsId;
    }

    public DocumentSubmissionResource() {
        super();

        this.handle("GET", new Handler(){
            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
                final String dsId = getAttachmentId(request);
                final FormSubmissionService submissionService = ApplicationContainer.getFormSubmissionService();
                // The callback cannot throw checked exceptions. The catch blocks below pass
                // runtime exceptions on unchanged and wrap every other exception in a
                // RuntimeException.
                ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult(){
                    protected void doInTransactionWithoutResult(TransactionStatus status) {
                      DocumentSubmission ds = submissionService.getDocumentById(dsId);
                      try {
                          if (ds == null) {
                              response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                              response.setHeader("X-Content-Type-Options", "nosniff");
                              response.setContentType("text/plain");
                              response.setCharacterEncoding("utf-8");
                              // The id is echoed back as text/plain with nosniff set, so browsers
                              // keep the message as plain text rather than guessing another type.
                              response.getWriter().write("Document submission with id '" + dsId + "' could not be found");
                          }
                          else if (ds instanceof AttachmentSubmission) {
                              ContentData data = ((AttachmentSubmission)ds).getContentData();
                              String contentType = data.getType();
                              // The marker parameter is removed only in this exact spelling, with
                              // no space after the semicolon.
                              if (contentType.contains(";obvefen-snapshot=true")) {
                                  contentType = contentType.replace(";obvefen-snapshot=true", "");
                              }

                              response.setStatus (HttpServletResponse.SC_OK);
                              response.setHeader("X-Content-Type-Options", "nosniff");
                              // Reads the filename parameter from the submission's content type,
                              // with the submission name passed as the default. The blank check
                              // below falls back to the name when the result is empty or
                              // whitespace.
                              String filename = MimeUtil.getContentTypeParameter(ds.getContentType(), "filename", ds.getName());
                              if (StringUtils.isBlank(filename))
                                  filename = ds.getName();
                              // URLEncoder applies form encoding, so "my file.pdf" is sent as
                              // "my+file.pdf".
                              response.setHeader("Content-disposition", "inline; filename=" +
                                                 URLEncoder.encode(filename, "utf-8"));
                              response.setHeader("Cache-control", "must-revalidate");
                              response.setHeader("Accept-Ranges", "none");
                              response.setContentType (contentType);
                              response.setCharacterEncoding("utf-8");

                              // The length header is set only for a positive size. A size of zero
                              // or less leaves it unset.
                              if (data.getSize() > 0)
                                response.setContentLength ((int)data.getSize());

                              // A null blob still sends the status and headers, but with an empty
                              // body.
                              Blob content = data.getData();
                              if (content != null)
                                FileUtil.copy (content.getBinaryStream(), response.getOutputStream());
                          }
                          else { // content stored on the submission itself
                            // This branch uses the submission's own content type as it is and its
                            // name as the filename. It skips the marker stripping and
                            // filename-parameter lookup used for attachments.
                            response.setStatus (HttpServletResponse.SC_OK);
                              response.setHeader("X-Content-Type-Options", "nosniff");
                              response.setHeader("Content-disposition", "inline; filename=" +
                                                 URLEncoder.encode(ds.getName(), "utf-8"));
                              response.setHeader("Cache-control", "must-revalidate");
                              response.setHeader("Accept-Ranges", "none");
                              response.setContentType(ds.getContentType());
                              response.setCharacterEncoding("utf-8");

                            Blob content = ds.getContent();
                              if (content != null)
                                FileUtil.copy (content.getBinaryStream(), response.getOutputStream());
                          }
                        }
                        catch(RuntimeException e) {
                            throw e;
                        }
                        catch(Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        });
    }
}
