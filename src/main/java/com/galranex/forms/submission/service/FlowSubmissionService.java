package com.galranex.forms.submission.service;

import com.obvefen.security.Subject;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.type.FormSubmissionType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;

/**
 * Query methods for FlowSubmissions and related types.
 *
 */
public class FlowSubmissionService extends FormSubmissionService
{
   public FlowSubmissionService(){
   }

   public FlowSubmissionService(EntityManager em){
      super(em);
   }

   /**
    * Find a FlowSubmission given a specific submissionId.
    * @param id The submissionId.
    * @return The FlowSubmission or null if not found.
    */
   @Override
   public FlowSubmission findById(String id)
   {
      // A null result passes through as null, but a submission of any other kind throws, so
      // callers can tell a missing id apart from a non-flow submission.
      FormSubmission fs = super.findById(id);
      if (fs == null)
      {
         return null;
      }
      else if (fs instanceof FlowSubmission)
      {
         return (FlowSubmission) fs;
      }
      throw new IllegalStateException("Submission Id: " + id + " is not a Flow Submission.");
   }

   /**
    * Find the latest FlowSubmission of a specific formId.
    * @param formId The formId.
    * @return The FlowSubmission or null if not found.
    */
   @Override
   public FlowSubmission findLatestByFormId(String formId)
   {
      // Same contract as findById: null if nothing is found, IllegalStateException if the latest
      // submission for the form is not a FlowSubmission.
      FormSubmission fs = super.findLatestByFormId(formId);
      if (fs == null)
      {
         return null;
      }
      else if (fs instanceof FlowSubmission)
      {
         return (FlowSubmission) fs;
      }
      throw new IllegalStateException("Submission with form Id: " + formId + " is not a Flow Submission.");
   }

   /**
    * Find an unlocked FlowSubmission given a specific submissionId.
    * @param id The submissionId.
    * @return The FlowSubmission or null if not found.
    */
   @Override
   public FlowSubmission findUnlockedById(String id)
   {
      // Same contract as findById, applied to the unlocked lookup.
      FormSubmission fs = super.findUnlockedById(id);
      if (fs == null)
      {
         return null;
      }
      else if (fs instanceof FlowSubmission)
      {
         return (FlowSubmission) fs;
      }
      throw new IllegalStateException("Submission Id: " + id + " is not a Flow Submission.");
   }

   /**
    * Find a list of FormSubmissions given specific query parameters. Only submissions whose latest submission type is shown in the task list are returned.
    * @param tenantId The tenant identifier. Required.
    * @param submitterId The user identifier of the submitter of the FormSubmission.
    * @param error True if you want FormSubmissions that contain errors. False for everything.
    * @param locked True if the FormSubmission is currently locked.
    * @param lockedBy UserIdentifier of a user who has a Form locked.
    * @param formflows Flow keys of the form formTypeId!applicationId!ownerId!tenantId to restrict the result to. If this is empty/null, all flows will be returned.
    * @param startDate The beginning date/time you want your query. FormSubmissions after and including this date will be returned. If null, all will be returned.
    * @param endDate The end date of your query. FormSubmissions before the day following this date/time will be returned. If null, all will be returned.
    * @param states FormSubmissionState of your query. Used to filter results based on their state values. If null/empty, nothing is returned.
    * @param orderBy Not used.
    * @param adminSubmissionIds Set of submissionIds you want to return.
    * @return List of FormSubmissions.
    */
   public List<FormSubmission> findTasksByQuery(String tenantId,
                                              String submitterId,
                                              boolean error,
                                              boolean locked,
                                              String lockedBy,
                                              List<String> formflows,
                                              Date startDate, Date endDate,
                                              FormSubmissionState[] states,
                                              String orderBy,
                                              Set<String> adminSubmissionIds){
      // Each formflows entry must match the concatenated key exactly, e.g. "ft1!app1!own1!ten1"
      // for formTypeId ft1, applicationId app1, ownerId own1 and tenant ten1. The tenant part
      // comes from the submission, not the type.
      StringBuilder typesRestriction = new StringBuilder();
      if (CollectionUtils.isNotEmpty(formflows))
      {
         typesRestriction.append(" and concat(fst.formTypeId,'!',fst.applicationId,'!',fst.ownerId,'!',fs.tenantId) in (:formflows)");
      }
      StringBuilder submissionIdsRestriction = new StringBuilder();
      if (CollectionUtils.isNotEmpty(adminSubmissionIds))
      {
         submissionIdsRestriction.append(" and fs.id in (:adminSubmissionIds)");
      }

      String stateClause = "";
      // A null or empty states array must return nothing, so an always-false predicate is added
      // instead of leaving state unrestricted.
      if (states == null || states.length == 0)
      {
         stateClause = " and true=false ";
      }
      else
      {
         stateClause = " and (";
         // Parameter names are numbered from 1 and must match the numbering in the setParameter
         // loop below. Two states give "(fs.state = :submissionState1 or fs.state =
         // :submissionState2)".
         int i = 1;
         for (FormSubmissionState state : states)
         {
            if (i > 1)
               stateClause += " or ";
            stateClause += "fs.state = :submissionState" + (i++);
         }
         stateClause += ")";
      }

      // Only current (version is null), non-deleted submissions of the tenant are kept. The exists
      // clause keeps a submission only if the highest non-deleted version of its form type has
      // showInTaskList set. The submitter clause matches when any submission with the same formId
      // was made by that user, not only fs itself. The form type is fetch-joined so it is loaded
      // with each result.
      Query query = getEntityManager().createQuery("select fs from FormSubmission fs left join fetch fs.formType fst where fs.tenantId = :tenantId and fs.version is null and fs.deleted is null"
            + " and exists (select fst2.formTypeId from FormSubmissionType fst2 where fst2.formTypeId = fst.formTypeId and fst2.applicationId = fst.applicationId and fst2.ownerId = fst.ownerId "
            + "and fst2.tenantId = fst.tenantId and fst2.deleted is null and fst2.showInTaskList is true and fst2.formTypeVersion in "
            + "(select max(fst3.formTypeVersion) from FormSubmissionType fst3 where fst3.formTypeId = fst.formTypeId "
            + "and fst3.applicationId = fst.applicationId and fst3.ownerId = fst.ownerId and fst3.tenantId = fst.tenantId and fst3.deleted is null))"
            + (submitterId != null && submitterId.length() > 0 ? " and exists (select fs2.id from FormSubmission fs2 where fs2.tenantId = :tenantId and fs2.submitterId =:submitterId and fs2.deleted is null and fs2.formId = fs.formId)" : "")
            + (error ? " and fs.error is not null" : "")
            + (locked ? " and fs.lockDate is not null" : "")
            + (lockedBy != null && lockedBy.length() > 0 ? " and fs.lockUserIdentifier =:lockedBy" : "")
            + stateClause
            + (typesRestriction.length() > 0 ? typesRestriction.toString() : "") + (submissionIdsRestriction.length() > 0 ? submissionIdsRestriction.toString() : "")
            + (startDate != null ? " and fs.submittedDate >= " + ":startDate" : "")
            + (endDate != null ? " and fs.submittedDate < " + ":endDate" : ""));
      // Each parameter below is set under the same condition that added its clause. JPA throws
      // IllegalArgumentException when a parameter that is not in the query is set, so the two
      // conditions must stay in step.
      query.setParameter("tenantId", tenantId);
      if (submitterId != null && submitterId.length() > 0)
      {
         query.setParameter("submitterId", submitterId);
      }
      if (lockedBy != null && lockedBy.length() > 0)
      {
         query.setParameter("lockedBy", lockedBy);
      }
      if (states != null && states.length > 0)
      {
         int i = 1;
         for (FormSubmissionState state : states)
         {
            query.setParameter("submissionState" + (i++), state);
         }
      }
      if (CollectionUtils.isNotEmpty(formflows))
      {
         query.setParameter("formflows", formflows);
      }
      if (CollectionUtils.isNotEmpty(adminSubmissionIds))
      {
         query.setParameter("adminSubmissionIds", adminSubmissionIds);
      }
      if (startDate != null)
      {
         query.setParameter("startDate", startDate);
      }
      if (endDate != null)
      {
         // requires fixing endDate to include entire day
         Calendar end = Calendar.getInstance();
         // The end bound is strict (<), so one day is added to include the whole end date. For
         // example, 10 Mar 00:00 becomes < 11 Mar 00:00. Adding to DAY_OF_MONTH rolls over, so 31
         // Jan becomes 1 Feb. Any time of day in endDate is kept.
         end.setTime(endDate);
         end.add(Calendar.DAY_OF_MONTH, 1);
         endDate = end.getTime();
         query.setParameter("endDate", endDate);
      }

      return query.getResultList();
   }

   /**
    * Returns the task records of the given subject.
    *
    * @param subject the subject to get the records for; must be authenticated and not anonymous
    * @param tenantId tenant identifier
    * @param applicationId applicationId the forms belong to; may be null/empty
    * @param state the state to look for; PENDING_LITERAL if null
    * @return the matching records, or an empty list for a null, anonymous or unauthenticated subject
    */
   public List<FormSubmission> findTasks(Subject subject, String tenantId, String applicationId, FormSubmissionState state)
   {
      // Callers get an empty list rather than an exception for a null, anonymous or
      // unauthenticated subject.
      if (subject == null || subject.isAnonymous() || !subject.isAuthenticated())
      {
         LOG.warn("Finding tasks for " + (subject == null ? "null subject." : "anonymous/unauthenticated subject.") + " We should not get here.");
         return Collections.emptyList();
      }
      if (state == null)
         state = FormSubmissionState.PENDING_LITERAL;
      List<FormSubmission> submissions = new ArrayList<FormSubmission>();
      
      // Dispatch is on the numeric state value. 2 returns the subject's own submissions. 1 and 4
      // collect saved work of the user, pending and saved work of each role, and pending work of
      // the user. Any other value yields an empty list. Results are appended without
      // de-duplication, so a submission matching both a role and the user can appear more than
      // once.
      switch (state.getValue())
      {
         case FormSubmissionState.SUBMITTED_VALUE:
            submissions.addAll(findSubmittedBySubmitterId(tenantId, subject.getId(), applicationId, null));
            break;

         case FormSubmissionState.SAVED_VALUE:
         case FormSubmissionState.PENDING_VALUE:
            submissions.addAll(findSavedByUserIdentifier(tenantId, subject.getId(), applicationId, null));
            // A subject with null roles gets only the user-based results.
            if (subject.getRoles() != null)
            {
               for (String roleIdentifier : subject.getRoles())
               {
                  submissions.addAll(findPendingByRole(tenantId, roleIdentifier, applicationId, null));
                  submissions.addAll(findSavedByRole(tenantId, roleIdentifier, applicationId, null));
               }
            }
            submissions.addAll(findPendingByUser(tenantId, subject.getId(), applicationId, null));

            break;

         default:
            break;
      }

      return submissions;
   }

   /**
    * Find pending FormSubmissions assigned to a user.
    * @param tenantId The tenant identifier.
    * @param userIdentifier The userIdentifier of a user we want to find pending Submissions for.
    * @param applicationId Restricts the result to this application if not null/empty.
    * @param orderBy Order clause; "submittedDate asc" if null/empty.
    * @return List of FlowSubmissions.
    */
   public List<FlowSubmission> findPendingByUser(String tenantId, String userIdentifier, String applicationId, String orderBy)
   {
      // Without an entity manager there is nothing to query, and an empty list is returned.
      if (getEntityManager() == null)
         return Collections.emptyList();
      // orderBy is appended verbatim after "order by", so it must be valid JPQL for the query. The
      // default sorts oldest first.
      if (orderBy == null || orderBy.length() == 0)
         orderBy = "submittedDate asc";
      Query query = null;
      // The form type is joined only when filtering by application. Without an applicationId,
      // submissions of every application are returned.
      if (applicationId != null && applicationId.length() != 0)
      {
         query = getEntityManager().createQuery("select fs from FormSubmission fs left join fs.formType fst where fs.userIdentifier = :userIdentifier and fs.deleted is null and fs.tenantId = :tenantId and fs.state = :submissionState and fs.version is null and fst.applicationId = :applicationId order by " + orderBy);
      }
      else
      {
         query = getEntityManager().createQuery("select fs from FormSubmission fs where fs.userIdentifier = :userIdentifier and fs.deleted is null and fs.tenantId = :tenantId and fs.state = :submissionState and fs.version is null order by " + orderBy);
      }

      query.setParameter("userIdentifier", userIdentifier);
      query.setParameter("tenantId", tenantId);
      query.setParameter("submissionState", FormSubmissionState.PENDING_LITERAL);

      if (applicationId != null && applicationId.length() > 0)
         query.setParameter("applicationId", applicationId);

      return query.getResultList();
   }

   /**
    * Find pending FormSubmissions assigned to a role.
    *
    * @param tenantId The tenant identifier.
    * @param roleIdentifier The roleIdentifier of a role we want to find pending Submissions for.
    * @param applicationId Restricts the result to this application if not null/empty.
    * @return List of FlowSubmissions.
    */
   public List<FlowSubmission> findPendingByRole(String tenantId, String roleIdentifier, String applicationId, String orderBy)
   {
      return findByRoleAndState(tenantId, roleIdentifier, applicationId, orderBy, FormSubmissionState.PENDING_LITERAL);
   }

   /**
    * Find saved FormSubmissions assigned to a role.
    *
    * @param tenantId The tenant identifier.
    * @param roleIdentifier The roleIdentifier of a role we want to find saved Submissions for.
    * @param applicationId Restricts the result to this application if not null/empty.
    * @return List of FlowSubmissions.
    */
   public List<FlowSubmission> findSavedByRole(String tenantId, String roleIdentifier, String applicationId, String orderBy)
   {
      return findByRoleAndState(tenantId, roleIdentifier, applicationId, orderBy, FormSubmissionState.SAVED_LITERAL);
   }

   /**
    * Shared by findPendingByRole and findSavedByRole. roleIdentifier is a collection on the
    * submission, and a row matches when the given role is one of its elements.
    */
   public List<FlowSubmission> findByRoleAndState(String tenantId, String roleIdentifier, String applicationId, String orderBy, FormSubmissionState submissionState)
   {
      if (getEntityManager() == null)
         return Collections.emptyList();
      if (orderBy == null || orderBy.length() == 0)
         orderBy = "submittedDate asc";
      Query query = null;
      if (applicationId != null && applicationId.length() != 0)
      {
         query = getEntityManager().createQuery("select fs from FormSubmission fs left join fs.formType fst where :roleIdentifier in elements(fs.roleIdentifier) and fs.deleted is null and fs.tenantId = :tenantId and fs.state = :submissionState and fs.version is null and fst.applicationId = :applicationId order by " + orderBy);
      }
      else
      {
         query = getEntityManager().createQuery("select fs from FormSubmission fs where :roleIdentifier in elements(fs.roleIdentifier) and fs.deleted is null and fs.tenantId = :tenantId and fs.state = :submissionState and fs.version is null order by " + orderBy);
      }

      query.setParameter("roleIdentifier", roleIdentifier);
      query.setParameter("tenantId", tenantId);
      query.setParameter("submissionState", submissionState);

      if (applicationId != null && applicationId.length() > 0)
         query.setParameter("applicationId", applicationId);

      return query.getResultList();
   }

   /**
    * Returns the highest non-deleted version of the submission's form type, matched on tenant,
    * owner, application and formTypeId. fs and its form type must be non-null. getSingleResult
    * throws NoResultException when no row matches, and NonUniqueResultException when several rows
    * share the max version.
    */
   public FormSubmissionType getLatestSubmissionType(FormSubmission fs)
   {
      FormSubmissionType fst = null;
      if (getEntityManager() == null)
         return null;
      StringBuilder b = new StringBuilder();
      b.append("select fst from FormSubmissionType fst");
      b.append(" where fst.deleted is null and fst.tenantId = :tenantId and fst.ownerId = :ownerId and fst.applicationId = :applicationId and fst.formTypeId = :formTypeId");
      b.append(" and fst.formTypeVersion in (select max(fst2.formTypeVersion) from FormSubmissionType fst2");
      b.append(" where fst2.formTypeId = fst.formTypeId and fst2.applicationId = fst.applicationId and fst2.ownerId = fst.ownerId and fst2.tenantId = fst.tenantId and fst2.deleted is null)");
      Query query = getEntityManager().createQuery(b.toString());
      query.setParameter("tenantId", fs.getTenantId());
      query.setParameter("ownerId", fs.getFormType().getOwnerId());
      query.setParameter("applicationId", fs.getFormType().getApplicationId());
      query.setParameter("formTypeId", fs.getFormType().getFormTypeId());
      Object result = query.getSingleResult();
      if (result != null & result instanceof FormSubmissionType)
      {
         fst = (FormSubmissionType) result;
      }
      return fst;
   }
}
