/*
 * Handles a POST that turns the current form into a submitted submission and posts its document
 * set to the URI in the "target" request parameter. Everything runs in one transaction. The
 * submission type is found or created, preferring the original application when present. A
 * submission with a placeholder submitter is then built, stamped with the form's stored creation
 * date and revision, saved, and sent. When the post returns a 2xx or 3xx status and the stored
 * form type has a wrapper, a copy of the form's document set is added to that wrapper and the
 * owning application is persisted.
 */
package com.galranex.forms.web;

import com.obvefen.security.Subject;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.DocumentWrapper;
import com.galranex.forms.storage.StorageFactory;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.service.FormSubmissionCreator;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.DocumentSetUtil;
import com.galranex.forms.ui.util.FormSaveUtil;
import com.galranex.forms.user.Application;
import com.galranex.util.AdapterUtil;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.emf.ecore.util.EcoreUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class FormServiceResource extends Resource {

  static final Logger LOGGER = LoggerFactory
      .getLogger("com.obvefen.forms.web.FormServiceResource");

  public FormServiceResource(final String userAttr, final String appAttr,
      final String formAttr) {
    handle("POST", new Handler() {

      @Override
      public void handle(String path, final HttpServletRequest request,
    	final HttpServletResponse response) throws ServletException, IOException {

        final Application app = (Application) request.getAttribute(appAttr);
        final Application oapp = (Application)request.getAttribute("com.galranex.forms.user.Application.original");
        final Form form = (Form) request.getAttribute(formAttr);
        final FormType formType = form.getType();
        
        String targetUri = request.getParameter("target");
        // A missing or empty target only logs a warning. Processing continues, and the value is
        // passed to the notification call as it is.
        if (targetUri == null || targetUri.length() == 0) {
          LOGGER.warn("No target uri specified for form service");
        }

        LOGGER.info("Invoking service target " + targetUri + " ...");

        final FormSubmissionService service = ApplicationContainer.getFormSubmissionService();
        TransactionTemplate transactionTemplate = ApplicationContainer
            .getTransactionTemplate();
        // The save, the post and the persist step share this transaction, so an exception from the
        // post reaches the template after the submission has already been saved within it.
        transactionTemplate
            .execute(new TransactionCallbackWithoutResult() {

              @Override
              protected void doInTransactionWithoutResult(
                  TransactionStatus status) {

                // the tenant is only known for an authenticated subject;
                // the submitter id is a fixed placeholder
                Subject subject = AuthUtil.getCurrentSubject(request);
                // The tenant stays null for anonymous or unauthenticated requests, so the
                // submission is then created without a tenant.
                String tenantId = null;
                if (subject != null && subject.isAuthenticated()) {
                  tenantId = subject.getTenantId();
                }
                // The original application is preferred here and in the stored form type lookup
                // below. The notification call receives the current app.
                FormSubmissionType fst = FormSaveUtil.getOrCreateFormSubmissionType(service,
                    oapp != null ? oapp : app, formType);

                FormSubmission fs = FormSubmissionCreator
                    .createFormSubmission(form, fst, "Unknown", // see comment above
                        subject, request.getRemoteAddr(),
                        FormSubmissionState.SUBMITTED_LITERAL, tenantId,
                        true, // anonymous
                        null, true);
                // give it some of the properties of an actual submission (no version: the latest one)
                fs.setUserIdentifier("Unknown");
                // This removes any role identifiers that were set when the submission was created.
                fs.getRoleIdentifier().clear();
                GenericBucketAdapter ba = GenericBucketAdapter.get(form);
                // The creation date and revision are taken from values stored on the form, so the
                // submission carries the form's own metadata.
                fs.setCreated((Date)ba.getValue("createDate"));
                fs.setRevision((Integer) ba.getValue("revision"));
                // stored: the set's task link (task.perform.url, .../popupform?_submission=) opens it
                service.save(fs, null, false, ApplicationContainer.getBaseUrl(request));
                // Returns the HTTP status of the post. The flags mark the call as a service call
                // and not a callback.
                int posted = DocumentSetUtil.notifyDocumentSet_POST(request, response, targetUri,
                   app,  form, formType, fs, fs.getDocuments(),
                   true,
                   null,     
                   (ApplicationContainer) getContainer(),
                   true,  // service
                   false, // callback
                   null);
                // the set posted is kept as one of the form type's document sets (.../docset)
                FormType stored = FormsService.getFormType(oapp != null ? oapp : app, formType.getId());
                // For example, a 302 reply keeps the set because 200 <= 302 < 400. A 404, or a
                // stored form type that cannot be found, skips it.
                if (posted >= 200 && posted < 400 && stored != null && stored.getWrapper() != null) {
                  DocumentWrapper dw = StorageFactory.eINSTANCE.createDocumentWrapper();
                  dw.setId(UUIDGenerator.generateUUID());
                  // The set is deep-copied with EcoreUtil, so the stored wrapper does not share
                  // objects with the live form.
                  dw.setDocumentSet(EcoreUtil.copy(form.getDocumentSet()));
                  stored.getWrapper().getDocuments().add(dw);
                  // Saving the application that owns the wrapper persists the newly added document
                  // wrapper.
                  PersisterManager.getPersister().save(AdapterUtil.getApplication(stored.getWrapper()));
                }
              }
            });
      }

    });
  }
}
