/*
 * Maps a document attachment id to its owning form submission. It publishes two resource ids for
 * that submission in a request attribute: the submission's own id and the id built by SecuredUtil.
 * Handlers later in the chain can use this list. If no document matches, the attribute is left
 * unset and the chain still runs.
 */
package com.galranex.forms.web;

import com.obvefen.security.util.SecuredUtil;
import com.galranex.forms.core.Filter;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.service.FormSubmissionService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadSecuredForDocSubmission
  extends Filter
{
  private String securedResourceIdsAttribute;

  public LoadSecuredForDocSubmission(String securedResourceIdsAttribute)
  {
    this.securedResourceIdsAttribute = securedResourceIdsAttribute;
  }

  @Override
protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException
  {
    FormSubmissionService submissionService = ApplicationContainer.getFormSubmissionService();

    String id = DocumentSubmissionResource.getAttachmentId(request);

    DocumentSubmission ds = submissionService.getDocumentById(id);

    if (ds != null) {
      FormSubmission fs = ds.getForm();

      // Order is fixed: the plain submission id first, then the secured resource id.
      List<String> resourceIds = new ArrayList<>();
      resourceIds.add(fs.getId());
      resourceIds.add(SecuredUtil.makeResourceId(fs));

      request.setAttribute(this.securedResourceIdsAttribute, resourceIds);
    }

    super.handle(path, request, response);
  }
}
