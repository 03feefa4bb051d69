package com.galranex.forms.web;

import com.obvefen.security.Subject;
import com.obvefen.security.TaskListResource;
import com.galranex.cache.FormHolder;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.storage.cache.ValueHolder;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.FormSaveUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.util.UserUtil;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles GET for saved work on a form type (the form counterpart of FlowTypeSaveResource).
 * Authenticated subjects are sent to their task list of saved submissions. Anonymous subjects get
 * the latest submission they saved of this form type in the request tenant, and the form instances
 * held for it are dropped so that it is loaded anew.
 */
public class FormTypeSaveResource extends Resource {

  private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.FormTypeSaveResource");

  public FormTypeSaveResource(final String applicationAttribute, final String formTypeAttribute) {

    handle("GET", new Handler() {
      public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        FormType ft = (FormType) request.getAttribute(formTypeAttribute);
        Application app = (Application) request.getAttribute(applicationAttribute);

        FormSubmissionService ss = ApplicationContainer.getFormSubmissionService();
        Subject subject = AuthUtil.getSubjectApiKey(request, ft.getId(), null);

        if (subject != null && subject.isAuthenticated()) {
          handleAuthenticatedSubjectTaskList(request, response, subject);
        }
        else if (subject != null && subject.isAnonymous()) {
          // An anonymous submitter is identified by the subject's email.
          Tenant tenant = Utilities.getRequestTenant(request);
          List<FormSubmission> submissions = ss.findAnonymousByTenantTypeAndSubmitterId(subject.getEmail(), ft.getId(),
              tenant.getId(), FormSubmissionState.SAVED_LITERAL);
          // With no saved submissions for this submitter, nothing is written by this handler.
          if (!submissions.isEmpty()) {
            FormSubmission fs = handleAnonymousSubjectTaskList(response, submissions);

            // drop the form instance of the state, unless it is a new one
            String stateParameter = request.getParameter("state");
            if (stateParameter != null && stateParameter.length() > 0) {
              try {
                String formId = new JSONObject(stateParameter).optString("id");
                if (formId != null && formId.length() > 0) {
                  trashExistingFormForId(subject, app, tenant.getId(), formId);
                }
              } catch (JSONException e) {
                throw new ServletException(e);
              }
            }
            trashExistingFormForId(subject, app, tenant.getId(), fs.getFormId());
          }
        }
        else {
          throw new IllegalStateException("Internal error: Subject is neither authenticated nor anonymous.");
        }
      }
    });
  }

  /**
   * Discards the form instance held under formId (in tenantId), so that a form loaded from a
   * submission can take that id. With a subject only an instance held by that subject is
   * discarded; without one, any. With an application the discarded form also releases the
   * attachments it had uploaded but not saved.
   */
  public static void trashExistingFormForId(Subject subject, Application app, String tenantId, String formId) {
    if (formId == null || formId.length() == 0) {
      return;
    }
    ValueHolder holder = CollectionManager.get().remove(subject, FormHolder.class, tenantId, formId);
    if (holder == null) {
      return;
    }
    LOGGER.debug("Discarded form instance {}@{}", formId, tenantId);
    if (app != null && holder instanceof FormHolder) {
      try {
        Form form = ((FormHolder) holder).getValue(app);
        if (form != null) {
          FormSaveUtil.cleanAttachments(form, true);
        }
      } catch (RuntimeException e) {
        LOGGER.warn("Could not release the attachments of discarded form instance " + formId, e);
      }
    }
  }

  /**
   * Answers an authenticated subject with the URL of its task list of saved submissions (status
   * AUTH_SUCCESS and redirectUrl); "embed=true" asks for the embedded list.
   */
  public static void handleAuthenticatedSubjectTaskList(HttpServletRequest request, HttpServletResponse response,
      Subject subject) throws ServletException, IOException {
    Tenant tenant = UserUtil.getTenant(subject.getTenantId());
    boolean embed = "true".equals(request.getParameter("embed"));
    String url = TaskListResource.getUrl(request, tenant, subject.getId(), FormSubmissionState.SAVED_LITERAL, embed);
    try {
      AuthUtil.sendStatusResponse(request, response, null, AuthUtil.makeAuthStatus(Constants.AUTH_SUCCESS), subject, url);
    } catch (JSONException e) {
      throw new ServletException(e);
    }
  }

  /**
   * Answers an anonymous subject with its latest saved submission, as x={"status":4,
   * "submissionId":...} (the body AuthUtil's status responses have).
   *
   * @param submissions not empty
   * @return the submission answered
   */
  public static FormSubmission handleAnonymousSubjectTaskList(HttpServletResponse response,
      List<FormSubmission> submissions) throws ServletException, IOException {
    FormSubmission latest = null;
    for (FormSubmission fs : submissions) {
      if (latest == null || savedDate(fs) > savedDate(latest)) {
        latest = fs;
      }
    }
    try {
      JSONObject j = new JSONObject();
      j.put("status", Constants.AUTH_SUCCESS);
      j.put("submissionId", latest.getId());
      response.setContentType("text/json; charset=utf-8");
      response.getOutputStream().write(("x=" + j.toString()).getBytes("utf-8"));
    } catch (JSONException e) {
      throw new ServletException(e);
    }
    return latest;
  }

  // when the submission was saved: its submitted date, else its creation date, else never
  private static long savedDate(FormSubmission fs) {
    Date d = fs.getSubmittedDate() != null ? fs.getSubmittedDate() : fs.getCreated();
    return d != null ? d.getTime() : Long.MIN_VALUE;
  }
}
