/*
 * A Quartz job that escalates one activity of a flow when its trigger fires. It first loads the
 * latest submission of the flow and stops if the submission has moved past the escalated activity.
 * While the trigger will fire again, each firing may send a reminder. On the final firing it skips
 * or reassigns the task and then notifies recipients. Spring fills the four string fields from the
 * job data through the setters before executeInternal runs. Recipients come from the escalation
 * type's assignee settings, with templates resolved against the flow's parameters.
 */
package com.obvefen.flows.service;

import com.obvefen.flows.util.EscalationParameterResolver;
import com.obvefen.flows.util.FlowParameterResolver;
import com.obvefen.flows.util.FlowsUtil;
import com.obvefen.flows.util.TaskParameterResolver;
import com.obvefen.security.TaskResource;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.AssigneeType;
import com.galranex.forms.flow.type.EmailWaitNotifyActivityType;
import com.galranex.forms.flow.type.EscalationType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.ui.util.FormSaveUtil;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.ValueResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class EscalationAction extends QuartzJobBean {
 private static final Logger LOGGER = LoggerFactory.getLogger(EscalationAction.class);

 /**
  * Set through the setters from the job data. baseTaskUrl builds the task links used in
  * reassignment and in notifications.
  */
 private String flowId, activityId, escalationTypeId, baseTaskUrl;

 public EscalationAction() {
  super();
 }

 public void setFlowId(String flowId) {
  this.flowId = flowId;
 }

 public void setActivityId(String activityId) {
  this.activityId = activityId;
 }

 public void setEscalationTypeId(String escalationTypeId) {
  this.escalationTypeId = escalationTypeId;
 }

 public void setBaseTaskUrl(String baseTaskUrl) {
  this.baseTaskUrl = baseTaskUrl;
 }
 
 @Override 
 protected void executeInternal(final JobExecutionContext context) throws JobExecutionException {
  LOGGER.debug("Executing trigger " + context.getTrigger().getKey());
  // Runs the lookups and task changes in one transaction, so a failure part way through rolls them
  // back together.
  ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
   @Override protected void doInTransactionWithoutResult(TransactionStatus status) {
    // mayFireAgain decides reminder versus final escalation. The trigger's final fire time is
    // passed on as the due date that templates can show.
    execute(context.getTrigger().mayFireAgain(), context.getTrigger().getFinalFireTime());
   }
  });
 }

 /**
  * willRepeat true means a reminder at most. False means the final skip or reassign step plus
  * notification. Each stage returns early, with only a warning, when the submission, the current
  * activity or the escalation type does not match.
  */
 public void execute(boolean willRepeat, Date dueDate) {
  FlowSubmission fSubmission = (FlowSubmission) ApplicationContainer.getFormSubmissionService().findLatestByFormId(flowId);
  if (fSubmission == null) {
   LOGGER.warn("A submission for flow " + flowId + " was not found");
   return;
  }
  // A submission that has moved to another activity makes this escalation stale, so nothing is
  // done.
  if (!fSubmission.getCurrentActivityId().equals(activityId)) {
   LOGGER.warn("Current activity " + fSubmission.getCurrentActivityId() + " is not the escalated activity " + activityId);
   return;
  }
  FlowType flowType = getFlowType(fSubmission);
  Flow flow = FlowInstanceService.createFlow(flowType, fSubmission);
  EscalationType escalationType = flowType.getEscalationTypeById(escalationTypeId);
  if (escalationType == null) {
   LOGGER.warn("Escalation type " + escalationTypeId + " not found for flow type " + flowType.getId() + ". Was it deleted?");
   return;
  }
  // The reassignee is resolved before the branch, so its CSV form is available to reminder and
  // notification templates even when no reassignment happens.
  Participant reassignee = null;
  if (escalationType.isSetReassigneeType()) {
   reassignee = getParticipant(flow, fSubmission, escalationType.getReassigneeType(), escalationType.getReassignees());
  }
  EscalationParameterResolver resolver = new EscalationParameterResolver(flow, 
      fSubmission, escalationType, dueDate, 
      reassignee == null ? null : reassignee.asCsv());
  if (willRepeat) {
   if (escalationType.hasReminder()) {
    remind(fSubmission, flow, escalationType, resolver);
   }
  } else {
   // Skipping takes precedence over reassignment. Notification follows either one, and also runs
   // when neither applies.
   if (escalationType.isSkipTask()) {
    FlowService.skipCurrentTask(fSubmission, flow, baseTaskUrl, "Escalation deadline exceeded: skipping task.");
   } else if (escalationType.isSetReassigneeType()) {
    reassign(fSubmission, flow, reassignee);
   }
   if (escalationType.isSetRecipientType()) {
    notify(fSubmission, flow, escalationType, resolver);
   }
  }
 }
 
 /**
  * Gives the task to the first resolved user, if any, together with all resolved roles. Later
  * users in the list are ignored.
  */
 private void reassign(FlowSubmission fSubmission, Flow flow, Participant owner) {
  LOGGER.info("Escalation " + getEscalationType(flow).getCondition() + 
      " reassignment for activity " + fSubmission.getCurrentActivityId());
  // TODO? should you add any previous assignments (here these would be the task instance assignments)
  // to the potential owner.
  if (!owner.isAssignable()) {
   LOGGER.warn("Escalation reassignment failed. No owner specified.");
   return;
  }
  // The task is reassigned as the global user under the name "System User", with the IPv6 loopback
  // address as the request address.
  TaskResource.reassignTask(baseTaskUrl, "0:0:0:0:0:0:0:1", false,
    owner.users == null ? null : owner.users.get(0), owner.roles, 
    ApplicationContainer.getGlobalUser().getId(), "System User", 
    null, fSubmission, "Escalation deadline exceeded: reassigning task.");
 }

 
 /**
  * Uses the escalation type's recipients, not the task's owners, and resolves the subject and
  * message templates against the escalation resolver.
  */
 private void notify(FlowSubmission fSubmission, Flow flow, EscalationType escalationType,
     EscalationParameterResolver resolver) {
  Participant people = getParticipant(flow, fSubmission, escalationType.getRecipientType(), 
      escalationType.getRecipients());
  LOGGER.info("Escalation " + getEscalationType(flow).getCondition() + 
      " notification for activity " + fSubmission.getCurrentActivityId());
  if (!people.isNotifiable()) {
   LOGGER.warn(" Escalation notification failed. No recipients specified.");
   return;
  }
  String subject = resolveIfTemplate(escalationType.getNotificationSubject(), resolver);
  String message = resolveIfTemplate(escalationType.getNotificationMessage(), resolver);
  sendNotification(fSubmission, people, subject, message);
 }
  
 /**
  * A blank email sends the notification to roles and users through notifyParticipants. Otherwise
  * only the single address is mailed, and the parameter task.notify.url carries the task link with
  * "&_notify=true" appended.
  */
 private void sendNotification(FlowSubmission fSubmission, Participant people, 
   String subject, String message) {
  Tenant t = UserUtil.getTenant(fSubmission.getTenantId());
  if (StringUtils.isBlank(people.email)) {
   FormSaveUtil.notifyParticipants(baseTaskUrl, false, t, 
     fSubmission.getFormType().getName(), fSubmission, null, 
     subject, message, people.roles, people.users == null ? null : 
       people.users.toArray(new String[people.users.size()]));
  } else {
   TaskParameterResolver tpr = new TaskParameterResolver();
   tpr.setParameter("task.notify.url", 
     TaskResource.getUrl(baseTaskUrl, fSubmission, false, true) + "&_notify=true"); 
   FormSaveUtil.doSendNotificationEmail(baseTaskUrl, false,
       FormSaveUtil.getCurrentActivitySubmission(fSubmission), t, null, subject,
       message, tpr, fSubmission, people.email, null);
  }
 }
 
 /**
  * A reminder always goes to the potential owners of the escalated activity, whatever recipients
  * the escalation type configures.
  */
 private void remind(FlowSubmission fSubmission, Flow flow, EscalationType escalationType,
   EscalationParameterResolver resolver) {
  String subject = resolveIfTemplate(escalationType.getReminderSubject(), resolver);
  String message = resolveIfTemplate(escalationType.getReminderMessage(), resolver);
  Participant people = getParticipant(flow, fSubmission, AssigneeType.POTENTIAL_OWNERS, null);
  sendNotification(fSubmission, people, subject, message);
 }
 
 /**
  * USER and ROLE require at least one entry and throw on an empty list. POTENTIAL_OWNERS ignores
  * assignees, so null is accepted there. It picks the submission's user identifier first, then its
  * role identifier, then the resolved address of an email-wait activity. If none of these applies,
  * the returned participant is empty and fails isAssignable and isNotifiable.
  */
 private Participant getParticipant(Flow flow, FlowSubmission submission, AssigneeType 
   assigneeType, List<String> assignees) {
  FlowParameterResolver resolver = FlowParameterResolver.get(flow);
  Participant participant = new Participant();
  Activity activity;
  ActivityType activityType;
  switch (assigneeType) {
  case USER:
   if (assignees.isEmpty()) {
    throw new IllegalStateException("Escalation Type specifies user type but has no user.");
   }
   participant.users = resolveIfTemplate(assignees, resolver);
   break;
  case ROLE:
   if (assignees.isEmpty()) {
    throw new IllegalStateException("Escalation Type specifies role type but has no roles.");
   }
   // Each role entry may hold several comma-separated roles. For example, ["a,b", " ,c"] resolves
   // to [a, b, c], because blank pieces are dropped. Pieces are not trimmed, so "a, b" gives "a"
   // and " b".
   participant.roles = resolveAsCsvIfTemplate(assignees, resolver);
   break;
  case POTENTIAL_OWNERS:
   activity = FlowsUtil.getActivityById(flow, activityId);
   activityType = activity.getType();
   if (StringUtils.isNotBlank(submission.getUserIdentifier())) {
    participant.users = new ArrayList<String>(1);
    participant.users.add(submission.getUserIdentifier());
   } else if (!submission.getRoleIdentifier().isEmpty()) {
    participant.roles = submission.getRoleIdentifier();
   } else if (activityType instanceof EmailWaitNotifyActivityType) {
    participant.email = resolveIfTemplate(
      ((EmailWaitNotifyActivityType) activityType).getEmailAddress(), resolver);
   }
   break;
  }
  return participant;
 }

 /**
  * Calls FormsUtil.resolveUrl with fixed flags. Roles, emails, subjects and messages all go
  * through this method, while user lists use resolveTemplate in the list overload below.
  */
 private String resolveIfTemplate(String value, ValueResolver resolver) {
  return FormsUtil.resolveUrl(value, resolver, false, true);
 }

 /**
  * A blank resolved value yields an empty immutable list instead of a list holding an empty
  * string.
  */
 private List<String> resolveAsCsvIfTemplate(String value, ValueResolver resolver) {
  String resolved = resolveIfTemplate(value, resolver);
  if (StringUtils.isNotBlank(resolved)) {
   String[] values = StringUtils.split(resolved, ",");
   List<String> result = new ArrayList<String>(values.length);
   for (int i = 0; i < values.length; i++) {
    if (StringUtils.isNotBlank(values[i])) {
     result.add(values[i]);
    }
   }
   return result;
  }
  return Collections.emptyList();
 }

 /**
  * Concatenates the split results of every entry in order, so duplicates across entries are kept.
  */
 private List<String> resolveAsCsvIfTemplate(List<String> values, ValueResolver resolver) {
  List<String> resolved = new ArrayList<String>();
  for (String value : values) {
   resolved.addAll(resolveAsCsvIfTemplate(value, resolver));
  }
  return resolved;
 }

 /**
  * Entries are not split on commas, so each entry yields at most one user. Blank results are
  * dropped.
  */
 private List<String> resolveIfTemplate(List<String> values, ValueResolver resolver) {
  List<String> resolved = new ArrayList<String>(values.size());
  for (String value : values) {
   String result = FormsUtil.resolveTemplate(value, resolver);
   if (StringUtils.isNotBlank(result)) {
    resolved.add(result);
   }
  }
  return resolved;
 }

 /**
  * Looks the type up again from the flow's own type. It is used only to log the escalation
  * condition.
  */
 private EscalationType getEscalationType(Flow flow) {
  return flow.getType().getEscalationTypeById(escalationTypeId);
 }

 private FlowType getFlowType(FlowSubmission fs) {
  LOGGER.debug("Retrieving flow type " + fs.getFormType().getTenantId() + "/" + 
    fs.getFormType().getOwnerId() + "/" + fs.getFormType().getApplicationId() + "/" +
    fs.getFormType().getFormTypeId());
  return (FlowType)FormsService.findParentType(fs);
 }

 /**
  * Any of the three fields may stay null. getParticipant fills users or roles, or else email,
  * depending on the case.
  */
 private static class Participant {
  public List<String> users;
  public List<String> roles;
  public String email;

  /**
   * Email does not count here, because reassignment needs a user or a role.
   */
  public boolean isAssignable() {
   return (users != null && !users.isEmpty()) || (roles != null && !roles.isEmpty());
  }

  public boolean isNotifiable() {
   return isAssignable() || StringUtils.isNotBlank(email);
  }

  /**
   * Joins in the order email, users, roles. For example, users [u1] and roles [r1, r2] give
   * "u1,r1,r2", and an empty participant gives an empty string.
   */
  public String asCsv() {
   List<String> participants = new ArrayList<String>(1);
   if (StringUtils.isNotBlank(email)) {
    participants.add(email);
   }
   if (users != null) {
    participants.addAll(users);
   }
   if (roles != null) {
    participants.addAll(roles);
   }
   return StringUtils.join(participants, ",");
  }
 }
}
