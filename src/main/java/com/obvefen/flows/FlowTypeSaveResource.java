/*
 * Handles a GET that lists a caller's saved work for the flow type held in the given request
 * attribute. The caller is resolved as a subject through an API key scoped to that flow type's id.
 * Authenticated subjects are handed to the shared task-list handling. For anonymous subjects,
 * their saved submissions in the request's tenant are found, and once those are written, cached
 * flow holders tied to them are evicted.
 */
package com.obvefen.flows;

import com.obvefen.security.Subject;
import com.galranex.cache.FlowHolder;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.FormTypeSaveResource;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowTypeSaveResource extends Resource {

  public FlowTypeSaveResource(final String applicationAttribute, final String flowTypeAttribute) {

    handle("GET", new Handler() {
      public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The flow type must be present, since its id is used immediately.
        FlowType ft = (FlowType)request.getAttribute(flowTypeAttribute);

        FormSubmissionService ss = ApplicationContainer.getFormSubmissionService();
        String submitterId = null;
        Subject subject = AuthUtil.getSubjectApiKey(request, ft.getId(), null);

        if(subject != null && subject.isAuthenticated()) {
          FormTypeSaveResource.handleAuthenticatedSubjectTaskList(request, response, subject);
        }
        else if(subject != null && subject.isAnonymous()) {
          // For an anonymous subject, the email serves as the submitter id.
          submitterId = subject.getEmail();
          Tenant tenant = Utilities.getRequestTenant(request);
          // Only submissions in the SAVED state for this submitter, flow type and tenant are
          // returned.
          List<FormSubmission> submissions = ss.findAnonymousByTenantTypeAndSubmitterId(submitterId, ft.getId(), tenant.getId(), FormSubmissionState.SAVED_LITERAL);
          if(!submissions.isEmpty()){
            // The helper writes the response and returns the submission whose cached holder is
            // evicted below.
            FormSubmission fs = FormTypeSaveResource.handleAnonymousSubjectTaskList(response, submissions);

            // drop the cached flows of the saved submission
            String stateParameter = request.getParameter("state");
            try {
              // A missing state parameter is read as "{}", so no flowId is found and only the
              // returned submission's holder is evicted.
              JSONObject state = new JSONObject(stateParameter != null ? stateParameter : "{}");

              String flowId = state.optString("flowId");
              if(flowId != null && flowId.length()>0){//only if this is not a new submission.
                CollectionManager.get().remove(subject, FlowHolder.class, tenant.getId(), flowId);
              }
            } catch (JSONException e) {
              throw new ServletException(e);
            }

            CollectionManager.get().remove(subject, FlowHolder.class, tenant.getId(), fs.getId());
          }
        }
        else{
          // A null subject also ends here, as an IllegalStateException rather than a servlet
          // error.
          throw new IllegalStateException("Internal error: Subject is neither authenticated nor anonymous.");
        }
      }
    });
  }

}
