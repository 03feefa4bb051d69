/*
 * Handles a POST that saves an in-progress form for the requesting subject. The handler reads the
 * user, application, form and an optional original application from request attributes. It
 * resolves a subject from the request's API key and replies with an auth status instead of saving
 * when no subject is found, the subject is not authenticated, or submissions are disabled.
 * Depending on the form's configuration, it either builds a SAVED submission and streams its
 * documents as a multipart response, or saves the form in a transaction through saveInstance and
 * returns the new submission id. Afterwards the form's dirty state is cleared, and the form is
 * disposed if the request asks for it.
 */
package com.galranex.forms.web;

import com.obvefen.security.Subject;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.service.FormSubmissionCreator;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.DocumentSetUtil;
import com.galranex.forms.ui.util.FormSaveUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.ConfigurationAdapter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class FormSaveResource extends Resource {

  public FormSaveResource(final String currentUserAttribute,
      final String appUserAttribute, final String userAttribute,
      final String applicationAttribute, final String formAttribute) {
    handle("POST", new Handler() {

      @Override
      public void handle(String path, HttpServletRequest rq,
          HttpServletResponse response) throws ServletException, IOException {

        User user = (User) rq.getAttribute(userAttribute);
        Application app = (Application) rq.getAttribute(applicationAttribute);
        Application oapp = (Application) rq.getAttribute("com.galranex.forms.user.Application.original");
        Form form = (Form) rq.getAttribute(formAttribute);
        FormType ft = form.getType();
        // This runs before the subject is resolved, so the read-only check applies to every
        // request, whether authenticated or not.
        Utilities.checkReadOnly(form);

        try {
          // The subject is looked up for this form's id. A null result and an unauthenticated
          // result both end the request below without saving.
          Subject subject = AuthUtil.getSubjectApiKey(rq, form.getId(), null);
          // subject that has not been authenticated yet
          if (subject != null &&
              !subject.isAuthenticated()) {
            // Whether or not the anonymous subject has a non-empty email, the reply is the same
            // code-2 status, and the method returns before touching the form.
            if (subject.isAnonymous() &&
                subject.getEmail() != null &&
                subject.getEmail().length() > 0) {
              AuthUtil.sendStatusResponse(rq, response, null,
                  AuthUtil.makeAuthStatus(2), subject);
              return;
            } else {
              // no email
              AuthUtil.sendStatusResponse(rq, response, null,
                  AuthUtil.makeAuthStatus(2), subject);
              return;
            }
          }

          // This is reached only when no subject was found. The same code-2 status is sent, with
          // the null subject passed through.
          if (subject == null) {
            AuthUtil.sendStatusResponse(rq, response, null,
                AuthUtil.makeAuthStatus(2), subject);
            return;
          }

          // This is checked only after authentication succeeds, so the code-4 reply for disabled
          // submissions goes only to authenticated subjects.
          if (ApplicationContainer.isSubmissionDisabled(rq)) {
            AuthUtil.sendStatusResponse(rq, response, null,
                AuthUtil.makeAuthStatus(4), subject);
            return;
          }
          
          // Only the exact lowercase string "true" enables disposal. A missing parameter or "TRUE"
          // leaves the form in place.
          boolean dispose = "true".equals(rq.getParameter("dispose"));

          try {
            ConfigurationAdapter ca = ConfigurationAdapter.get(form);
            // This is an exact string match, so a null setting or any other value takes the
            // transactional save path.
            boolean formActionDocs = "true".equals(ca.getFormActionDocs());
            if (formActionDocs) {
              // The submission is built with a null submission type and state SAVED. Its documents
              // are then written straight to the response instead of a status reply.
              FormSubmission fs = FormSubmissionCreator.createFormSubmission(
                  form,
                  null, // do not create a FST for the save 
                  subject.getId(),
                  subject, 
                  rq.getRemoteHost(),
                  FormSubmissionState.SAVED_LITERAL, 
                  subject.getTenantId(),
                  true,
                  null,
                  true);
              DocumentSetUtil.writeMultiPartResponse(
                  rq, 
                  response, 
                  fs,
                  fs.getDocuments(),
                  form, 
                  true,
                  null,
                  (ApplicationContainer)getContainer());

            } else {
              // When an original application is present, it takes precedence over the current one
              // for the submission type lookup.
              FormSubmission fs = saveInstance(rq, user, oapp == null ? app : oapp, form, ft, subject);
              AuthUtil.sendStatusResponse(rq, response, fs.getId(), AuthUtil.makeAuthStatus(4), subject);
            }
          } finally {
            // Because this is in finally, the dirty state is cleared even when saving or writing
            // the response throws. With dispose=true, disposal also happens on failure.
            FormsUtil.clearDirty(form);
            if (dispose) {
              FormResource.disposeForm(subject, rq, user.getTenant(), user, app, form.getId());
            }
          }
          return;      
        } catch (ServletException e) {
          throw e;
        }
        catch (JSONException e) {
          throw new ServletException(e);
        }
        catch (Exception e) {
          throw new ServletException(e);
        }
      }

    });
  }

  /**
   * Runs the save inside one transaction from the container's template. It finds or creates the
   * submission type for the application and form type, saves the form under the subject's id and
   * tenant, and then cleans the form's attachments. A runtime exception from any of these steps
   * makes the template roll the transaction back.
   */
  private FormSubmission saveInstance(final HttpServletRequest rq,
      final User user, final Application app, final Form form, final FormType ft, final Subject subject)
      throws IOException, JSONException, ServletException {
    final FormSubmissionService ss = ApplicationContainer
        .getFormSubmissionService();
    TransactionTemplate transactionTemplate = ApplicationContainer
        .getTransactionTemplate();
    return transactionTemplate
        .execute(new TransactionCallback<FormSubmission>() {

          @Override
          public FormSubmission doInTransaction(TransactionStatus status) {
            FormSubmissionType fst = FormSaveUtil
                .getOrCreateFormSubmissionType(ss, app, ft);
            String submitterId = subject.getId();
            String tenantId = subject.getTenantId();
            // This path passes the remote address, while the formActionDocs path passes the remote
            // host. The save-new-version flag comes from the container.
            FormSubmission o = FormSaveUtil.saveForm(ss, rq.getRemoteAddr(), user, app, form,
                fst, submitterId, subject, tenantId, subject.isAnonymous(), ApplicationContainer
                .getBaseUrl(rq), ApplicationContainer.isSaveNewVersion());
            // This runs after saveForm, so attachments are cleaned only once the submission has
            // been saved in this transaction.
            FormSaveUtil.cleanAttachments(form);
            return o;
          }
        });
  }

}
