/*
 * Looks up the owner, application and flow type ids of a form submission and stores them under
 * configured request attributes before continuing the chain. In single mode the submission id
 * comes from a request attribute. In collection mode a request parameter holds a list of
 * submission ids, and all listed submissions must share the same three ids. Failures stop the
 * chain with status 404 for an unknown submission, 422 for mismatched submissions and 500 for a
 * malformed collection value.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Filter;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.util.FormsUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadSubmissionContainerAttributesFilter
  extends Filter
{
  private String submissionIdAttribute;
  private String userIdAttribute;
  private String appIdAttribute;
  private String flowTypeIdAttribute;
  /**
   * Chooses collection mode; it is fixed at construction.
   */
  private boolean submissionCollection = false;

  /**
   * Defaults to single-submission mode.
   */
  public LoadSubmissionContainerAttributesFilter(String submissionIdAttribute, String userIdAttribute, String appIdAttribute, String flowTypeIdAttribute)
  {
    this(submissionIdAttribute, userIdAttribute, appIdAttribute, flowTypeIdAttribute, false);
  }

  public LoadSubmissionContainerAttributesFilter(String submissionIdAttribute, String userIdAttribute, String appIdAttribute, String flowTypeIdAttribute, boolean submissionCollection)
  {
    this.submissionIdAttribute = submissionIdAttribute;
    this.userIdAttribute = userIdAttribute;
    this.appIdAttribute = appIdAttribute;
    this.flowTypeIdAttribute = flowTypeIdAttribute;
    this.submissionCollection = submissionCollection;
  }

  @Override
protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException
  {
    FormSubmissionService service = ApplicationContainer.getFormSubmissionService();

    String ownerId = null;
    String appId = null;
    String flowTypeId = null;
    if (this.submissionCollection) {
      // In collection mode the configured submission id name is read as a request parameter, not
      // as a request attribute.
      String submissionCollectionValue = request.getParameter(this.submissionIdAttribute);

      try
      {
        // The value is converted with FormsUtil.Rison2JSON and must parse to a JSON object whose
        // "submissions" array holds id strings.
        JSONObject state = new JSONObject(FormsUtil.Rison2JSON(submissionCollectionValue));
        JSONArray submissions = state.getJSONArray("submissions");
        // All submissions in the collection must share owner, application and flow type
        for (int i = 0; i < submissions.length(); i++) {
          String submissionId = submissions.getString(i);
          FormSubmission fs = service.findById(submissionId);
          if (fs == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
          }

          // The first submission sets the reference ids and later ones are compared with them.
          // With ids a and b from different applications, b yields 422. An empty array leaves all
          // three ids null, and null attributes are set.
          if (ownerId == null) {
            ownerId = fs.getFormType().getOwnerId();
            appId = fs.getFormType().getApplicationId();
            flowTypeId = fs.getFormType().getFormTypeId();
          } else if ((!ownerId.equals(fs.getFormType().getOwnerId())) || (!appId.equals(fs.getFormType().getApplicationId())) || (!flowTypeId.equals(fs.getFormType().getFormTypeId())))
          {
            response.setStatus(422);
            return;
          }
        }
      }
      catch (JSONException e)
      {
        // A parse failure, a missing "submissions" array or a non-string entry ends with status
        // 500.
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return;
      }
    } else {
      // Single mode reads the id from a request attribute.
      String submissionId = (String) request.getAttribute(this.submissionIdAttribute);
      FormSubmission fs = service.findById(submissionId);
      if (fs == null) {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      ownerId = fs.getFormType().getOwnerId();
      appId = fs.getFormType().getApplicationId();
      flowTypeId = fs.getFormType().getFormTypeId();
    }

    // Set only after every submission has been checked, so later filters never see ids from a
    // partially validated collection.
    request.setAttribute(this.userIdAttribute, ownerId);
    request.setAttribute(this.appIdAttribute, appId);
    request.setAttribute(this.flowTypeIdAttribute, flowTypeId);

    super.handle(path, request, response);
  }
}
