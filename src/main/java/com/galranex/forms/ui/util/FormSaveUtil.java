/*
 * Saves a form as a submission in the SAVED state, fills in its task description and perform URL,
 * builds a secured resource from templated roles and users, manages attachments and submission
 * types, and emails task notifications. saveForm loads or creates the submission, calls
 * setTaskParameters, stamps the lock fields and only then hands the submission to the service's
 * save. The notifyParticipants overloads narrow down to doSendNotificationEmailToUser and
 * doSendNotificationEmail, which choose the sender and body. One TaskParameterResolver is shared
 * by every recipient of a single notify call. Apart from the logger, the class holds no state.
 */
package com.galranex.forms.ui.util;

import com.obvefen.flows.service.FlowService;
import com.obvefen.flows.util.FlowParameterResolver;
import com.obvefen.flows.util.TaskParameterResolver;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.security.SubjectInfo;
import com.obvefen.security.TaskListResource;
import com.obvefen.security.TaskNotification;
import com.obvefen.security.TaskResource;
import com.obvefen.security.saml.SAMLSecurityManager;
import com.obvefen.security.util.SecuredUtil;
import com.galranex.forms.action.type.DocumentActionType;
import com.galranex.forms.core.Instance;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.document.instance.DocumentContainer;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.security.Operation;
import com.galranex.forms.security.ResourceType;
import com.galranex.forms.security.Secured;
import com.galranex.forms.security.SecuredOperation;
import com.galranex.forms.security.SecuredResource;
import com.galranex.forms.security.SecurityFactory;
import com.galranex.forms.submission.instance.ActivitySubmission;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.service.FormSubmissionCreator;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.service.FormSubmissionTypeCreator;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.FormParameterResolver;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.ValueResolver;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormSaveUtil {

  private static final Logger LOG
          = LoggerFactory.getLogger("com.obvefen.forms.ui.util.FormSaveUtil");

  /**
   * Returns the same submission that was passed to ss.save, after its task fields, user info,
   * dates, revision and lock have been set.
   */
  public static FormSubmission saveForm(FormSubmissionService ss, String remoteAddr,
          User user, Application app,
          Form form, FormSubmissionType fst,
          String submitterId, Subject subject,
          String tenantId, boolean anonymous, String baseUrl, boolean newVersion) {
    FormSubmission fs = null;
    // With newVersion true, any submission id already on the form is ignored, so a fresh
    // submission is always created.
    if ((!newVersion) && (form.getSubmissionId() != null))
      fs = ss.findById(form.getSubmissionId());
    // The anonymous check runs after the lookup, so findById can already have been called when the
    // exception is thrown.
    if (anonymous) {
      throw new IllegalStateException("Internal error: Anonymous save not allowed");
    }
    if (fs == null) {
      fs = FormSubmissionCreator.createFormSubmission(form, fst, submitterId, subject, remoteAddr, FormSubmissionState.SAVED_LITERAL, tenantId, true, null, true);
      // Writing the new id back onto the form means a later save with newVersion false finds and
      // updates this submission instead of creating another.
      form.setSubmissionId(fs.getId());
      // Assertions only run when the JVM is started with -ea; otherwise this check is skipped.
      assert(fs.getCreated() != null && fs.getCreated().equals(fs.getSubmittedDate()));
    } else {
      FormSubmissionCreator.updateFormSubmission(form, fs, FormSubmissionState.SAVED_LITERAL, tenantId, null, true, null, subject, true);
    }

    Tenant tenant = UserUtil.getTenant(tenantId);

    fs.setUserIdentifier(submitterId);
    // The full name is resolved once and reused below for the lock user info.
    String fullName = FormsUtil.getUserFullName(tenant, submitterId);
    fs.setUserInfo(fullName);

    // Runs before ss.save so the resolved task description and perform URL are stored with the
    // submission.
    setTaskParameters(form, fs);

    GenericBucketAdapter ba = GenericBucketAdapter.get(form);
    // A createDate held in the form's bucket replaces the creation date set by the creator; the
    // cast fails if the bucket holds some other type under that key.
    Date created = (Date)ba.getValue("createDate");
    if (created != null) {
      fs.setCreated(created);
      assert(created.before(fs.getSubmittedDate()));
    }
    // The revision is copied from the form's bucket as it stands, without a default.
    fs.setRevision((Integer)ba.getValue("revision"));

    GenericBucketAdapter.get(form).setValue("formId", fs.getFormId());

    // The lock is stamped with the current time and the saving user, so the saver holds the lock
    // after the save.
    fs.setLockDate(new Date());
    fs.setLockUserIdentifier(submitterId);
    fs.setLockUserInfo(fullName);

    ss.save(fs, null, newVersion, baseUrl);

    return fs;
  }

  /**
   * Anything that is not a Form is cast to Flow, and for flows fs is cast to FlowSubmission, so
   * only these pairs are accepted. The task description comes from a resolved template or falls
   * back to the default, and the perform URL is set only when the configuration supplies one.
   */
  public static void setTaskParameters(Instance instance, FormSubmission fs) {
    ValueResolver valueResolver = (instance instanceof Form) ?
            FormParameterResolver.get((Form)instance) : FlowParameterResolver.get((Flow)instance);

    String taskTemplate = null;
    if (instance instanceof Form) {
      FormType ft = (FormType)instance.getType();
      taskTemplate = ft.getTaskTemplate();
    }
    else if (instance instanceof Flow) {
      // For a flow, the current activity's template wins; the flow type's template is used only
      // when the activity's template is null or empty.
      ActivityType at = ((Flow)instance).getCurrent().getType();
      taskTemplate = at.getTaskTemplate();
      if (taskTemplate == null || taskTemplate.length() == 0) {
        FlowType ft = (FlowType)instance.getType();
        taskTemplate = ft.getTaskTemplate();
      }

      DocumentActionType ta = at.getTaskAction();
      if (ta != null) {
        // Notification subject and message are resolved now against the instance's values and
        // stored on the current activity submission, where notifyParticipants and
        // doSendNotificationEmail later read them.
        ActivitySubmission as = getCurrentActivitySubmission((FlowSubmission)fs);
        if (ta.getEmailSubject() != null && ta.getEmailSubject().length() > 0) {
          as.setTaskNotificationSubject(FormsUtil.resolveUrl(ta.getEmailSubject(), valueResolver, false, false));
        }
        if (ta.getEmailMessage() != null && ta.getEmailMessage().length() > 0) {
          // The message is resolved with the last flag set to true, unlike the subject.
          as.setTaskNotificationMessage(FormsUtil.resolveUrl(ta.getEmailMessage(), valueResolver, false, true));
        }
      }
    }

    if (taskTemplate != null && taskTemplate.length() > 0) {
      fs.setTaskDescription(FormsUtil.resolveTemplate(taskTemplate, valueResolver));
    }
    else {
      // An empty or missing template gives the default description instead of leaving the previous
      // one.
      setDefaultTaskDescription(fs);
    }

    ConfigurationAdapter ca = ConfigurationAdapter.get(instance);
    if (ca != null && ca.getTaskPerformUrl() != null && ca.getTaskPerformUrl().length() > 0) {
      String url = ca.getTaskPerformUrl();
      // String.replace substitutes every occurrence; for example
      // "/perform?f={_fid}&s={_submission}" with instance id A1 and submission id S9 becomes
      // "/perform?f=A1&s=S9".
      url = url.replace("{_fid}", instance.getId());
      url = url.replace("{_submission}", fs.getId());
      fs.setTaskPerformUrl(url);
    }
  }

  /**
   * Only roles and users written as templates (starting with "{") are carried over; plain names
   * are skipped. Returns null when no template resolves to a non-blank value.
   */
  public static SecuredResource createDerivedSecuredResource(Instance instance, FormSubmission fs, Tenant tenant, Application app) {
    ValueResolver valueResolver = (instance instanceof Form) ?
            FormParameterResolver.get((Form)instance) : FlowParameterResolver.get((Flow)instance);

    // The instance's type must implement Secured, otherwise this cast throws.
    Secured secured = (Secured)instance.getType();
    SecuredResource r = null;

    // Keyed by Operation, so two declared operations with the same Operation are merged into one
    // SecuredOperation holding both sets of values.
    Map<Operation,SecuredOperation> ops = new HashMap<>();
    for (SecuredOperation op : secured.getOperations()) {

      for (String role : op.getRoles()) {
        addTemplatedValueToOp("ROLE", role, valueResolver, ops, op);
      }

      for (String user : op.getUsers()) {
        addTemplatedValueToOp("USER", user, valueResolver, ops, op);
      }
    }

    if (ops.entrySet().size() > 0) {
      r = SecurityFactory.eINSTANCE.createSecuredResource();
      r.setResourceId(fs.getId());
      // The secondary id is built from the tenant, the application owner, the application and the
      // instance type, in that order.
      r.setSecondaryResourceId(SecuredUtil.makeResourceId(tenant.getId(),
              app.getOwner().getId(),
              app.getId(),
              instance.getType().getId()));
      r.setResourceType(instance instanceof Form ? ResourceType.FORM_SUBMISSION :
              ResourceType.FLOW_SUBMISSION);
      r.setTenantId(tenant.getId());
      for (Map.Entry<Operation,SecuredOperation> e : ops.entrySet()) {
        // Only the newly built operations are added, never the declared ones, so they hold only
        // the resolved values.
        r.getOperations().add(e.getValue());
      }
    }

    return r;
  }

  /**
   * Null or non-template values are ignored. A template is resolved and split on commas, and each
   * trimmed piece is added to the operation's roles or users. For example, "{approvers}" resolving
   * to "r1, r2" adds "r1" and "r2".
   */
  private static void addTemplatedValueToOp(String templateValueType, String templatedValue, ValueResolver valueResolver, Map<Operation,SecuredOperation> ops, SecuredOperation op) {
    String trimmedVal = (templatedValue != null) ? templatedValue.trim() : null;
    if (trimmedVal != null && trimmedVal.startsWith("{")) {
      String resolvedValue = FormsUtil.resolveTemplate(trimmedVal, valueResolver);
      if (resolvedValue != null && resolvedValue.trim().length() > 0) {
        String[] resolvedValues = resolvedValue.split(",");
        for (String val : resolvedValues) {
          // The merged operation is created lazily, so operations whose templates resolve to blank
          // never appear in the map.
          SecuredOperation newOp = ops.get(op.getOperation());
          if (newOp == null) {
            newOp = SecurityFactory.eINSTANCE.createSecuredOperation();
            newOp.setOperation(op.getOperation());
            ops.put(op.getOperation(), newOp);
          }
          // Any type other than exactly "ROLE" is treated as a user.
          if ("ROLE".equals(templateValueType)) {
            newOp.getRoles().add(val.trim());
          } else {
            newOp.getUsers().add(val.trim());
          }
        }
      }
    }
  }

  /**
   * Linear search returning the first activity whose id equals the current activity id, or null
   * when none matches.
   */
  public static ActivitySubmission getCurrentActivitySubmission(FlowSubmission fs) {
    for (ActivitySubmission a : fs.getActivities()) {
      if (a.getActivityId().equals(fs.getCurrentActivityId()))
        return a;
    }
    return null;
  }
  public static void setDefaultTaskDescription(FormSubmission fs) {

        // A single space is stored rather than an empty string.
        fs.setTaskDescription(" ");

  }

  /**
   * Clears only the transient flags; blobs are left untouched.
   */
  public static void cleanAttachments(DocumentContainer dc) {
    cleanAttachments(dc, false);
  }

  /**
   * Set transient false for all attachments in the document container
   * @param dc document container
   * @param cleanFiles also free the blob resource associated with the content data instance
   */
  public static void cleanAttachments(DocumentContainer dc, boolean cleanFiles) {
    // A null container is a no-op.
    if (dc != null) {
      for (Attachment a : dc.getDocumentSet().getAttachments()) {
        // Non-transient attachments are skipped entirely, so their content is not freed even when
        // cleanFiles is true.
        if (a.isTransient()) {
          a.setTransient(false);
          if (cleanFiles && a.getContentData() != null) {
            if (a.getContentData().getData() != null) {
              try {
                a.getContentData().getData().free();
              } catch (SQLException e) {
                LOG.warn("Cloud not free content data blob", e);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Looks up by application, form type id and version, so each form type version gets its own
   * submission type; a missing one is created and saved immediately.
   */
  public static FormSubmissionType getOrCreateFormSubmissionType(FormSubmissionService ss, Application app, FormType ft) {
    FormSubmissionType fst = ss.findTypeByFormType(app, ft.getId(), ft.getVersion());
    if (fst == null) {
      LOG.info("FormSubmissionType version {} not found. Creating a new one for FormType: {} ...", ft.getVersion(), ft);
      fst = createFormSubmissionType(app, ft);
      ss.save(fst);
    }
    return fst;
  }

  public static FormSubmissionType createFormSubmissionType(Application app, FormType ft) {
    // Unlike getOrCreateFormSubmissionType, this does not save the new type.
    FormSubmissionType fst = FormSubmissionTypeCreator.createFormSubmissionType(app, ft);
    fst.setFormTypeVersion(ft.getVersion());
    return fst;
  }

  public static void notifyParticipants(String baseUrl, Tenant t, String ftName, FormSubmission fs, List<String> roles, String... users) {
    // Defaults popup to false and the sender to null; the sender may still be replaced by the
    // tenant or admin address.
    notifyParticipants(baseUrl, false, t, ftName, fs, null, roles, users);
  }

  /**
   * The subject comes from the current activity submission when it has a non-empty one; otherwise
   * a generic subject naming ftName is used. Passing null content leaves the choice of body to
   * doSendNotificationEmail.
   */
  public static void notifyParticipants(String baseUrl, boolean popup, Tenant t, String ftName, FormSubmission fs, String from, List<String> roles, String... users){
    ActivitySubmission as = (fs instanceof FlowSubmission) ? getCurrentActivitySubmission((FlowSubmission) fs) : null;

    String emailSubject = null;
    if (as != null && as.getTaskNotificationSubject() != null && as.getTaskNotificationSubject().length() > 0) {
      emailSubject = as.getTaskNotificationSubject();
    } else {
      emailSubject = "You have a new task for " + ftName;
    }

    notifyParticipants(baseUrl, popup, t, ftName, fs, from, emailSubject, null, roles, users);
  }

  /**
   * Recipients are processed in order, first the explicit users and then the role members. Someone
   * who is both named and in a role is emailed twice. Any exception stops the remaining sends and
   * is only logged.
   */
  public static void notifyParticipants(String baseUrl, boolean popup, Tenant t, String ftName, FormSubmission fs, String from,
                                        String emailSubject, String emailContent, List<String> roles,  String ...users){
    ActivitySubmission as = (fs instanceof FlowSubmission) ? getCurrentActivitySubmission((FlowSubmission) fs) : null;

    TaskParameterResolver tpr = new TaskParameterResolver();
    try {

      com.obvefen.security.SecurityManager sm =
              SecurityManagerFactory.getSecurityManager(t);
      // Users are processed only when the array is non-empty and its first entry is non-null;
      // users whose subject info is not found are skipped.
      if (users != null && users.length > 0 && users[0] != null) {
        for (String user : users) {
          SubjectInfo subjectInfo = sm.getSubjectInfo(t.getId(), user);
          if (subjectInfo != null) {
            doSendNotificationEmailToUser(baseUrl, popup, subjectInfo, as, sm, t, from, emailSubject, emailContent, tpr, fs);
          }
        }
      }
      if (!CollectionUtils.isEmpty(roles)) {
        List<SubjectInfo> subjectInfos = sm.getSubjectInfosForRoles(t.getId(), roles);
        for (SubjectInfo subjectInfo : subjectInfos) {
          doSendNotificationEmailToUser(baseUrl, popup, subjectInfo, as, sm, t, from, emailSubject, emailContent, tpr, fs);
        }
      }
    } catch (Exception e) {
      FlowService.LOGGER.error("Could not send task notifications for "
              + ftName, e);
    }
  }

  /**
   * Sends only when the user's notification setting is NOW and an email address is set; otherwise
   * each failing condition is logged on its own, so both messages can appear.
   */
  private static void doSendNotificationEmailToUser(String baseUrl, boolean popup, SubjectInfo user, ActivitySubmission as, com.obvefen.security.SecurityManager sm, Tenant t,
                                                    String from, String emailSubject, String emailContent, TaskParameterResolver tpr, FormSubmission fs) {
    if (user.getTaskNotification() == TaskNotification.NOW && StringUtils.isNotBlank(user.getEmail())) {
      String to = user.getEmail();
      String userId = user.getId();
      doSendNotificationEmail(baseUrl, popup, as, t, from, emailSubject, emailContent, tpr, fs, to, userId);
    } else {
      if (user.getTaskNotification() != TaskNotification.NOW) {
        LOG.info("Notification was not sent because the user {}'s task notification configuration is not enabled.", user.getId());
      }
      if (StringUtils.isBlank(user.getEmail())){
        LOG.info("Notification was not sent because there is not email configured for {}.", user.getId());
      }
    }
  }

  /**
   * The sender is the tenant's from address if set, else the admin's email, else the passed from.
   * The body is the given content with the task list, perform and task URLs substituted, or a
   * fixed HTML link to the pending task list when neither the activity nor the application defines
   * a message. Otherwise it is that message with the list and perform URLs substituted.
   */
  public static void doSendNotificationEmail(String baseUrl, boolean popup, ActivitySubmission as, Tenant t, String from, String emailSubject, String emailContent, TaskParameterResolver tpr, FormSubmission fs, String to, String userId) {
    SubjectInfo adminUser = getAdminUser(t);
    if(t.getFromEmail() != null && t.getFromEmail().length() > 0 ){
      from = t.getFromEmail();
    } else if(adminUser != null && adminUser.getEmail() != null && adminUser.getEmail().length() > 0 ){
      from = adminUser.getEmail();
    }

    // Perform links use the embedded form whenever the tenant's security manager does not support
    // popups.
    boolean embed = !supportsPopupForm(t);
    if(emailContent != null && emailContent.length() > 0){
      tpr.setParameter("task.list.url",TaskListResource.getUrl(baseUrl, t, userId, FormSubmissionState.PENDING_LITERAL, popup, false));
      tpr.setParameter("task.perform.url",TaskResource.getUrl(baseUrl, fs, embed));
      tpr.setParameter("task.url", TaskListResource.getTaskUrl(baseUrl, t, userId, fs.getFormId()));
      emailContent = tpr.getParameter(emailContent);
    } else if((as == null || StringUtils.isBlank(as.getTaskNotificationMessage())) && StringUtils.isBlank(ApplicationContainer.TASK_NOTIFICATION_EMAIL_MESSAGE)){
      emailContent = "You can access your task list by clicking on <a href=\"" + TaskListResource.getUrl(baseUrl, t, userId, FormSubmissionState.PENDING_LITERAL, popup, false) + "\">this link</a>.";
    }else {
      tpr.setParameter("task.list.url",TaskListResource.getUrl(baseUrl, t, userId, FormSubmissionState.PENDING_LITERAL, popup, false));
      tpr.setParameter("task.perform.url",TaskResource.getUrl(baseUrl, fs, embed));
      // The activity's own message takes precedence over the application-wide default.
      String notificationMessage = (as != null && StringUtils.isNotBlank(as.getTaskNotificationMessage())) ? as.getTaskNotificationMessage() : ApplicationContainer.TASK_NOTIFICATION_EMAIL_MESSAGE;
      emailContent = tpr.getParameter(notificationMessage);
    }

    ApplicationContainer.sendEmail(from, to, null, null, emailSubject, emailContent);
  }
  /**
   * Returns false only when the tenant's security manager is a SAMLSecurityManager.
   */
  public static boolean supportsPopupForm(Tenant tenant) {
    com.obvefen.security.SecurityManager sm =
            SecurityManagerFactory.getSecurityManager(tenant);
    return !(sm instanceof SAMLSecurityManager);
  }
  /**
   * Looks up the tenant's admin user through the tenant's security manager;
   * doSendNotificationEmail calls this even when the tenant has its own from address.
   */
  private static SubjectInfo getAdminUser(Tenant t) {
    com.obvefen.security.SecurityManager sm =
            SecurityManagerFactory.getSecurityManager(t);
    return sm.getSubjectInfo(t.getId(), t.getAdminUserId());
  }
}
