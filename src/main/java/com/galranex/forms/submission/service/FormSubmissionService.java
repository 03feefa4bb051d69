/*
 * Stores, finds, counts and deletes form submissions, their types, form metadata types,
 * attachments and the secured-resource records that control access, all through a JPA
 * EntityManager backed by Hibernate. Most methods read the manager through getEntityManager and
 * return null, an empty list or nothing when it is null. Most queries are HQL strings built piece
 * by piece, with the named parameters bound afterward, so each optional clause has a matching
 * optional setParameter. A form's current submission has a null version; updatePrevious numbers
 * the older rows, deletion mostly sets a deleted flag, and vacuumRepository does the physical
 * removal. The list and count queries share helpers for state filters, application filters, date
 * bucketing by Grouping and a security predicate that limits rows by subject.
 */
package com.galranex.forms.submission.service;

import com.obvefen.event.SubmissionEvent;
import com.obvefen.event.SubmissionTypeEvent;
import com.obvefen.security.Subject;
import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.core.Type;
import com.galranex.forms.security.Operation;
import com.galranex.forms.security.ResourceType;
import com.galranex.forms.security.Secured;
import com.galranex.forms.security.SecuredOperation;
import com.galranex.forms.security.SecuredResource;
import com.galranex.forms.security.SecurityFactory;
import com.galranex.forms.submission.instance.AttachmentSubmission;
import com.galranex.forms.submission.instance.ContentData;
import com.galranex.forms.submission.instance.ControlSubmission;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.instance.GroupControlSubmission;
import com.galranex.forms.submission.instance.SubmissionPackage;
import com.galranex.forms.submission.type.ControlSubmissionType;
import com.galranex.forms.submission.type.FormMetadataType;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.submission.type.GroupControlSubmissionType;
import com.galranex.forms.submission.type.SubmissionTypePackage;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.emf.ecore.EObject;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Bulk updates and deletes here call executeUpdate, which JPA rejects without an active
 * transaction; no method in this class starts one, so callers must provide it.
 */
public class FormSubmissionService {

    /**
     * Protected so subclasses log under the same name; used for warnings on failed version updates
     * and for counts after bulk transitions, deletes and vacuums.
     */
    protected static final Logger LOG = LoggerFactory.getLogger(FormSubmissionService.class);

    /**
     * Filled by the container, but methods read it through getEntityManager so that a subclass can
     * supply another manager; a null manager makes most methods return early.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Used by the four-argument save, the lock and unlock methods, removeSubmission and
     * removeSubmissionType to announce changes; it is set only by field injection, and those
     * methods dereference it without a null check.
     */
    @Autowired
    private ApplicationEventPublisher publisher;

    /**
     * Used when the container creates the bean, which then injects both fields.
     */
    public FormSubmissionService() {
    }

    /**
     * Sets only the entity manager, for use where nothing injects it; the publisher is still left
     * to field injection.
     */
    public FormSubmissionService(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * The single access point for the manager; the null checks throughout this class test its
     * result, so an override returning null turns most methods into no-ops.
     */
    protected EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * Merges a JPA entity into the persistence context.
     * @param entity transient or detached entity
     * @param <T> the specific type of the entity
     * @return the managed representation of the entity
     */
    @SuppressWarnings("unchecked")
    public <T> T merge(T entity) {
        // The returned instance is the managed one and the argument stays detached, so callers
        // must make further changes on the return value.
        return getEntityManager().merge(entity);
    }

    /**
     * The database product name can be read from a JDBC connection by a Work callback.
     * The implementation of the callback is below.
     *
     */
    protected String getDatabaseName() {
        // Unwrapping exposes Hibernate's JDBC access; JPA's unwrap throws if the provider cannot
        // supply a Session.
        Session session = getEntityManager().unwrap(Session.class);
        // Local Work callback that keeps the product name in a field, because doWork returns
        // nothing and the value has to be read back after the call.
        class ConnectionInfo implements Work {
            /**
             * Starts empty, so when no session is available the method returns an empty name,
             * which never equals Oracle in find.
             */
            public String databaseProductName = "";
            @Override
            public void execute(Connection connection) throws SQLException {
                databaseProductName = connection.getMetaData().getDatabaseProductName();
            }
            public String getDataBaseProductName(){
                return databaseProductName;
            }
        }

        ConnectionInfo ci = new ConnectionInfo();
        // Without a session doWork is skipped and the empty default is returned.
        if (null != session) {
            session.doWork(ci);
        }
        return ci.getDataBaseProductName();
    }

    /**
     * Retrieves a form submission type from the database using the primary key (id).
     *
     * @param id
     *            The id of the form type.
     * @return A form submission type if one exists otherwise <code>null</code>
     */
    public FormSubmissionType findTypeById(String id) {

        // Returns null instead of throwing when there is no manager, which is the convention most
        // finders here follow.
        if (getEntityManager() == null) {
            return null;
        }

        // Matches the primary key only and does not exclude deleted types, so a logically deleted
        // type is still found by id.
        String queryStr = "from FormSubmissionType where id = :id";
        Query query = getEntityManager().createQuery(queryStr);
        query.setParameter("id", id);

        List<?> result = query.getResultList();

        if (result.size() > 0) {
            return (FormSubmissionType) result.get(0);
        }

        return null;
    }

    /**
     * Finds one version of a form type for the application; the owner and tenant ids come from
     * app.getOwner(), so the owner and its tenant must be non-null, and deleted types are skipped.
     */
    public FormSubmissionType findTypeByFormType(Application app, String typeId, Integer typeVersion) {

        if (getEntityManager() == null) {
            return null;
        }

        String queryStr = "from FormSubmissionType fst";

        queryStr += " where fst.ownerId = :userId";
        queryStr += " and fst.tenantId = :tenantId";
        queryStr += " and fst.applicationId = :appId";
        queryStr += " and fst.formTypeId = :ftid";
        queryStr += " and fst.formTypeVersion = :ftVersion";
        queryStr += " and fst.deleted is null";

        Query query = getEntityManager().createQuery(queryStr);

        query.setParameter("userId", app.getOwner().getId());
        query.setParameter("tenantId", app.getOwner().getTenant().getId());
        query.setParameter("appId", app.getId());
        query.setParameter("ftid", typeId);
        query.setParameter("ftVersion", typeVersion);

        List<?> result = query.getResultList();

        // There is no order by, so if several live rows share these keys the first one the
        // database returns is used.
        if (result.size() > 0) {
            return (FormSubmissionType) result.get(0);
        }

        return null;
    }


    /**
     * Persist is for new types; a detached type must go through update, which merges it.
     */
    public void save(FormSubmissionType fst) {
        if (null != getEntityManager()) {
            getEntityManager().persist(fst);
        }
    }

    /**
     * Returns the managed copy from merge, or the argument unchanged when there is no manager.
     */
    public FormSubmissionType update(FormSubmissionType fst) {
        if (null != getEntityManager()) {
            fst = getEntityManager().merge(fst);
        }
        return fst;
    }

    /**
     * Next version is the highest live version of the form type plus one. Example: live versions
     * 1, 2 and 3 give 4, no live version gives 1, and no manager gives 0. Deleted versions are
     * left out of the maximum.
     */
    public int getNextFormTypeVersion(Application app, String typeId) {
        if (getEntityManager() == null) {
            return 0;
        }

        String queryStr = "select max(formTypeVersion) from FormSubmissionType fst";
        queryStr += " where fst.ownerId = :ownerId";
        queryStr += " and fst.tenantId = :tenantId";
        queryStr += " and fst.applicationId = :appId";
        queryStr += " and fst.formTypeId = :ftid";
        queryStr += " and fst.deleted is null";

        Query query = getEntityManager().createQuery(queryStr);

        query.setParameter("ownerId", app.getOwner().getId());
        query.setParameter("tenantId", app.getOwner().getTenant().getId());
        query.setParameter("appId", app.getId());
        query.setParameter("ftid", typeId);

        // max over an empty set yields a single null result, which is the first-version case.
        Integer maxVersion = (Integer) query.getSingleResult();
        if (null == maxVersion) {
            return 1;
        } else {
            return maxVersion + 1;
        }
    }

    /**
     * Lists distinct (formTypeVersion, created) pairs of the application's live types, highest
     * version first, optionally limited to the form type id in p; p may be null. Only versions
     * with at least one live SUBMITTED submission are listed.
     */
    @SuppressWarnings("unchecked")
    public List<Object[]> getFormTypeVersions(Application app, QueryParameters p) {
        if (getEntityManager() == null) {
            return new ArrayList<Object[]>();
        }

        String queryStr = "select distinct fst.formTypeVersion, fst.created from FormSubmissionType fst";
        queryStr += " where fst.deleted is null";
        queryStr += " and fst.tenantId = :tenantId";
        queryStr += " and fst.ownerId = :ownerId";
        queryStr += " and fst.applicationId = :appId";
        // The ftId clause and its binding below are guarded by the same test; changing one without
        // the other leaves an unbound or undeclared parameter.
        if((p != null) && (p.ftid != null) && (p.ftid.length() > 0)) {
            queryStr += " and fst.formTypeId = :ftId";
        }

        // only versions that have submitted forms
        queryStr += " and exists (from FormSubmission fs where fs.formType = fst and fs.deleted is null and fs.state = 'SUBMITTED') order by fst.formTypeVersion DESC";
        Query query = getEntityManager().createQuery(queryStr);

        query.setParameter("tenantId", app.getOwner().getTenant().getId());
        query.setParameter("ownerId", app.getOwner().getId());
        query.setParameter("appId", app.getId());

        if((p != null) && (p.ftid != null) && (p.ftid.length() > 0)) {
            query.setParameter("ftId", p.ftid);
        }

        return query.getResultList();
    }

    /**
     * Same filters as getFormTypeVersions but returns distinct type names, in no set order.
     */
    public List<String> getFormTypeNames(Application app, QueryParameters p){
    	if (getEntityManager() == null) {
            return new ArrayList<String>();
        }

        String queryStr = "select distinct fst.name from FormSubmissionType fst";
        queryStr += " where fst.deleted is null";
        queryStr += " and fst.tenantId = :tenantId";
        queryStr += " and fst.ownerId = :ownerId";
        queryStr += " and fst.applicationId = :appId";
        if((p != null) && (p.ftid != null) && (p.ftid.length() > 0)) {
            queryStr += " and fst.formTypeId = :ftId";
        }
        queryStr += " and exists (from FormSubmission fs where fs.formType = fst and fs.deleted is null and fs.state = 'SUBMITTED')";
        Query query = getEntityManager().createQuery(queryStr);

        query.setParameter("tenantId", app.getOwner().getTenant().getId());
        query.setParameter("ownerId", app.getOwner().getId());
        query.setParameter("appId", app.getId());

        if((p != null) && (p.ftid != null) && (p.ftid.length() > 0)) {
            query.setParameter("ftId", p.ftid);
        }

        return query.getResultList();
    }

    /**
     * Persists the submission, then persists the content data of each document for which
     * isTransient is true and that has content; other documents are left as they are.
     */
    public void save(FormSubmission fs) {
        if (null != getEntityManager()) {
            getEntityManager().persist(fs);
            for (DocumentSubmission ds : fs.getDocuments()) {
                if (ds.isTransient() && (null != ds.getContentData())) {
                    getEntityManager().persist(ds.getContentData());
                }
            }
        }
    }

    /**
     * Removes SecureResource associated with this form.
     * @param formId id of form to remove.
     */
    public void removeSecuredResourceByFormId(String formId) {
        // Removes every secured resource whose resource id equals the id of any row of the form,
        // all versions included; the null check on the list is for the no-manager case, which is
        // already ruled out above.
        if (getEntityManager() == null) {
            return;
        }
    	List<SecuredResource> securedList = findSecuredResourceByFormId(formId);
    	if(securedList != null) {
    	    for(SecuredResource r : securedList) {
    	        getEntityManager().remove(r);
    	    }
    	}
    }

    /**
     * Gives the form's current row (null version) a version number before a new current row is
     * saved. The latest null-version row by submittedDate is read under a lock, all rows of the
     * form are counted, and that row's version becomes count minus one. Example: two numbered rows
     * plus one current row count 3, so the current row becomes version 2.
     */
    public void updatePrevious(String tenantId, String formId) {
        if (getEntityManager() == null) {
            return;
        }
        String queryStr = "SELECT id FROM FormSubmission fs WHERE fs.tenantId = :tnId AND fs.formId = :formId AND version IS NULL ORDER BY fs.submittedDate DESC";
        Query query = getEntityManager().createQuery(queryStr);
        // The pessimistic write lock makes a concurrent call for the same form block here until
        // the transaction holding the lock ends.
        query.setLockMode(LockModeType.PESSIMISTIC_WRITE);
        query.setFirstResult(0);
        query.setMaxResults(1);
        query.setParameter("tnId", tenantId);
        query.setParameter("formId", formId);
        @SuppressWarnings("unchecked")
        List<String> result = query.getResultList();
        // No current row means nothing to number, as on the first save of a form.
        if (result == null || result.size() == 0)
        {
        	return;
        }
        String fsId = result.get(0);
        queryStr = "SELECT COUNT(*) FROM FormSubmission fs WHERE fs.tenantId = :tnId AND fs.formId = :formId";
        query = getEntityManager().createQuery(queryStr);
        query.setParameter("tnId", tenantId);
        query.setParameter("formId", formId);
        long maxVersion = (Long)query.getSingleResult();

        // The version-is-null guard makes the update match nothing if the row already has a
        // version or no longer exists; that zero count is logged below.
        queryStr = "UPDATE FormSubmission SET version = :maxVersion WHERE id = :id AND version IS NULL";
        query = getEntityManager().createQuery(queryStr);
        query.setParameter("id", fsId);
        query.setParameter("maxVersion", (int)maxVersion - 1);
        int updates = query.executeUpdate();
        if (updates == 0)
        {
            LOG.warn("Unable to update previous version for FormSubmission id {} while attempting to persist submission", fsId);
        }

    }

    /**
     * When newVersion is true the existing current row is numbered first; doing that after save
     * would let the new null-version row be counted and possibly picked as the row to number.
     */
    public void save(FormSubmission fs, SecuredResource secured, boolean newVersion, String baseUrl) {
        if (newVersion) {
        	updatePrevious(fs.getTenantId(), fs.getFormId());
        }
        save(fs);
        if (null != secured) {
            save(secured);
        }
        // Published after the persists but before the caller's transaction commits, so a listener
        // that runs at once sees uncommitted data.
        publisher.publishEvent(new SubmissionEvent(fs, SubmissionEvent.Operation.SAVE, baseUrl));
    }

    /**
     * Lock a form submission so it cannot be edited by other users.
     *
     * @param submission the submission to lock
     * @return always true
     */
    public boolean lockSubmission(FormSubmission submission, Date lockDate, String lockUserId, String lockUserName) {
        // Only the in-memory fields change; they reach the database when a managed entity is
        // flushed, otherwise the caller has to merge it, for example through update.
        submission.setLockDate(lockDate);
        submission.setLockUserIdentifier(lockUserId);
        submission.setLockUserInfo(lockUserName);
        publisher.publishEvent(new SubmissionEvent(submission, SubmissionEvent.Operation.LOCK));
        return true;
    }

    /**
     * Unlock a form submission so it can be edited by other users.
     *
     * @param submission the submission to unlock
     * @return always true
     */
    public boolean unlockSubmission(FormSubmission submission) {
        // Clears all three lock fields together; findUnlockedById tests only lockDate, so it finds
        // the submission again afterward.
        submission.setLockDate(null);
        submission.setLockUserIdentifier(null);
        submission.setLockUserInfo(null);
        publisher.publishEvent(new SubmissionEvent(submission, SubmissionEvent.Operation.UNLOCK));
        return true;
    }

    /**
     * Unlocks the submission if it was locked by the given user and is submitted or has no user identifier.
     *
     * @param submission submission to potentially unlock
     * @param lockUserIdentifier user who had locked the submission
     * @return true if the lock was released
     */
    public boolean unlockIfMySubmission(FormSubmission submission, String lockUserIdentifier) {
        // Unlocks only when the lock belongs to the given user and the submission is SUBMITTED or
        // has no user identifier; a submission in another state that carries a user identifier
        // keeps its lock. lockUserIdentifier must be non-null because equals is called on it.
        if (lockUserIdentifier.equals(submission.getLockUserIdentifier())
                && (FormSubmissionState.SUBMITTED_LITERAL == submission.getState()
                        || submission.getUserIdentifier() == null)) {
            return unlockSubmission(submission);
        } else {
            LOG.info("Unable to unlock submission with id: " + submission.getId() + ". "
                    + "This is not necessarily a problem if the submission is on a particular user's task list "
                    + "e.g. Save/Load or Save to User.");
        }
        return false;
    }

    /**
     * Marks a submission as errored
     */
    public boolean errorSubmission(FormSubmission submission) {
        // Copies the error flag and description already set on the given object straight to its
        // row with a bulk update; there is no null-manager check, and managed copies are not
        // refreshed. Returns false when no row has the id.
        String queryStr = "update FormSubmission set error = :error, errorDescription = :errorDescription where id = :id";
        Query query = getEntityManager().createQuery(queryStr);
        query.setParameter("id", submission.getId());
        query.setParameter("error", submission.getError());
        query.setParameter("errorDescription", submission.getErrorDescription());
        int updates = query.executeUpdate();
        if (updates == 0) {
            LOG.info("Unable to error submission with id: " + submission.getId() + ".");
            return false;
        }
        return true;
    }

    /**
     * Moves a user from tenant otId to ntId with two bulk updates, first submissions they
     * submitted, then types they own; both match only rows still in otId, so a repeated call moves
     * nothing.
     */
    public void transitionSubmissionsForUser(String userId, String otId, String ntId /* old and new tenant */) {
        if (getEntityManager() == null) {
            return;
        }
        // update form submission entities
        String queryStr = "update FormSubmission set tenantid = :ntId where submitterId = :userId and tenantId = :otId";
        Query query = getEntityManager().createQuery(queryStr);
        query.setParameter("userId", userId);
        query.setParameter("ntId", ntId);
        query.setParameter("otId", otId);

        int nu = query.executeUpdate();
        LOG.info("Transitioned " + nu + " submissions for user: " + userId + " from tenant: " + otId + " to tenant "
                + ntId);

        // update form submission type entities
        queryStr = "update FormSubmissionType set tenantId = :ntId where ownerId = :userId and tenantId = :otId";
        query = getEntityManager().createQuery(queryStr);
        query.setParameter("userId", userId);
        query.setParameter("ntId", ntId);
        query.setParameter("otId", otId);

        nu = query.executeUpdate();
        LOG.info("Transitioned " + nu + " submission types for user: " + userId + " from tenant: " + otId + " to tenant "
                + ntId);
    }

    /**
     * Form metadata types are not touched by transitionSubmissionsForUser and are moved here the
     * same way, by owner and old tenant.
     */
    public void transitionFormMetadataTypeForUser(String ownerId, String otId, String ntId /* old and new tenant */) {
        if (getEntityManager() == null) {
            return;
        }
        String queryStr = "update FormMetadataType set tenantid = :ntId where ownerId = :ownerId and tenantId = :otId";
        Query query = getEntityManager().createQuery(queryStr);
        query.setParameter("ownerId", ownerId);
        query.setParameter("ntId", ntId);
        query.setParameter("otId", otId);
        int nu = query.executeUpdate();
        LOG.info("Transitioned " + nu + " forms (metadata) for user: " + ownerId + " from tenant: " + otId + " to tenant "
                + ntId);
    }

    /**
     * Physically deletes submissions and types already flagged as deleted, within a scope of
     * nested ids: tenant, then owner, then application, then form type, each used only when every
     * broader one is given. Example: tenantId T, ownerId null and appId A purge all of tenant T
     * and ignore A. All ids null purge every tenant.
     */
    @SuppressWarnings("unchecked")
    public void vacuumRepository(String tenantId, String ownerId, String appId, String formTypeId) {
        if (getEntityManager() == null) {
            return;
        }
        // This filter and the parameter binding below follow the same nesting and must stay in
        // step, or the query gets unbound or undeclared parameters.
        String filter = "";
        if (tenantId != null) {
            filter += "fst.tenantId = :tenantId";
            if (ownerId != null) {
                filter += " and fst.ownerId = :ownerId";
                if (appId != null) {
                    filter += " and fst.applicationId = :appId";
                    if (formTypeId != null) {
                        filter += " and fst.formTypeId = :formTypeId";
                    }
                }
            }
        }
        // The left join to the type lets the filter, which names type columns, scope the
        // submissions by tenant, owner, application and form type.
        Query query = getEntityManager().createQuery(
                "select fs from FormSubmission fs left join fs.formType fst where fs.deleted is not null"
                        + (filter.isEmpty() ? "" : " and " + filter));
        if (tenantId != null) {
            query.setParameter("tenantId", tenantId);
            if (ownerId != null) {
                query.setParameter("ownerId", ownerId);
                if (appId != null) {
                    query.setParameter("appId", appId);
                    if (formTypeId != null) {
                        query.setParameter("formTypeId", formTypeId);
                    }
                }
            }
        }
        List<FormSubmission> fss = query.getResultList();
        int numSubmissions = fss.size();
        // Each submission's control tree is emptied depth-first before the submission itself is
        // removed.
        for (FormSubmission fs : fss) {
            vacuumControls(fs.getControls());
            getEntityManager().remove(fs);
        }
        // This filter begins with and because it is appended right after the deleted condition,
        // while the first one was joined with an explicit and.
        filter = "";
        if (tenantId != null) {
            filter += "and tenantId = :tenantId";
            if (ownerId != null) {
                filter += " and ownerId = :ownerId";
                if (appId != null) {
                    filter += " and applicationId = :appId";
                    if (formTypeId != null) {
                        filter += " and formTypeId = :formTypeId";
                    }
                }
            }
        }

        query = getEntityManager().createQuery(
                "select fst from FormSubmissionType fst where fst.deleted is not null " + filter);
        if (tenantId != null) {
            query.setParameter("tenantId", tenantId);
            if (ownerId != null) {
                query.setParameter("ownerId", ownerId);
                if (appId != null) {
                    query.setParameter("appId", appId);
                    if (formTypeId != null) {
                        query.setParameter("formTypeId", formTypeId);
                    }
                }
            }
        }
        List<FormSubmissionType> fsts = query.getResultList();
        int numSubmissionTypes = fsts.size();
        for (FormSubmissionType fst : fsts) {
            for (ControlSubmissionType cst : fst.getControlTypes()) {
                // Only top-level control types, those without a parent group, start the recursion;
                // nested ones are reached through their group's list.
                if (cst.getGroupControlType() == null) {
                    vacuumControlType(cst);
                }
            }
            getEntityManager().remove(fst);
        }

        // Logs only when something was removed.
        if (numSubmissions > 0) {
            LOG.info("Vaccumed " + numSubmissions + " submissions in "
                    + (tenantId != null ? "tenant " + tenantId : "all tenants"));
        }

        if (numSubmissionTypes > 0) {
            LOG.info("Vaccumed " + numSubmissionTypes + " submissionTypes in "
                    + (tenantId != null ? "tenant " + tenantId : "all tenants"));
        }

        return;
    }

    /**
     * Recurses into group controls only; a leaf needs no work, since the list holding it is
     * cleared by vacuumControls.
     */
    private void vacuumControl(ControlSubmission cs) {
        if (cs instanceof GroupControlSubmission) {
            vacuumControls(((GroupControlSubmission) cs).getControls());
        }
    }

    /**
     * The list is cleared after the loop; clearing it inside would change the list while it is
     * being iterated.
     */
    private void vacuumControls(List<ControlSubmission> controls) {
        for (ControlSubmission cs : controls) {
            vacuumControl(cs);
        }
        controls.clear();
    }

    private void vacuumControlType(ControlSubmissionType cst) {
        if (cst instanceof GroupControlSubmissionType) {
            vacuumControlTypes(((GroupControlSubmissionType) cst).getControlTypes());
        }
    }

    /**
     * Same depth-first pattern as vacuumControls, applied to control types.
     */
    private void vacuumControlTypes(List<ControlSubmissionType> controlTypes) {
        for (ControlSubmissionType cst : controlTypes) {
            vacuumControlType(cst);
        }
        controlTypes.clear();
    }

    /**
     * Logically deletes a form: id is a form id, resolved to its current live row by
     * findLatestByFormId, so a submission id that is not also a form id finds nothing. Returns
     * null when the form has no live current row.
     */
    public FormSubmission removeSubmission(String id) {
        if (getEntityManager() == null) {
            return null;
        }
        FormSubmission fs = findLatestByFormId(id);
        if (fs == null) {
            return null;
        }
        // The character flag marks deletion; the live-data queries in this class filter on deleted
        // is null.
        fs.setDeleted('1');
        getEntityManager().persist(fs);
        // mark others versions as deleted, too
        String queryStr = "update FormSubmission set deleted = '1' where version is not null and formId = :formId";
        Query query = getEntityManager().createQuery(queryStr);
        query.setParameter("formId", fs.getFormId());
        query.executeUpdate();
        // The event carries the current row only.
        publisher.publishEvent(new SubmissionEvent(fs, SubmissionEvent.Operation.DELETE));
        return fs;
    }

    /**
     * Physical removal of one managed submission; unlike removeSubmission it leaves other versions
     * alone and publishes nothing.
     */
    public void remove(FormSubmission submission) {
        if (null != getEntityManager()) {
            getEntityManager().remove(submission);
        }
    }


    /**
     * Removes all form submission types of the navigation path. Logically deletes all instances of those types in cascade.
     * @param tenantId tenant id
     * @param userId owner id
     * @param appId application id
     * @param formTypeId form type id
     */
    public void removeSubmissionType(String tenantId, String userId, String appId, String formTypeId) {
        // Both updates use the same nested filter, each narrower id applied only when the broader
        // ones are given; submissions are picked through a subquery on types matching it and, when
        // a tenant is given, also by their own tenant column.
        if (getEntityManager() == null) {
            return;
        }
        // logically delete all form submission instances, first...
        String filter = "";
        if (tenantId != null) {
            filter += "tenantId = :tenantId";
            if (userId != null) {
                filter += " and ownerId = :ownerId";
                if (appId != null) {
                    filter += " and applicationId = :appId";
                    if (formTypeId != null) {
                        filter += " and formTypeId = :formTypeId";
                    }
                }
            }
        }
        // Example: tenantId T and userId U only produce update FormSubmission set deleted = '1'
        // where tenantId = :tenantId and deleted is null and formType in (select id from
        // FormSubmissionType where tenantId = :tenantId and ownerId = :ownerId). With every id
        // null, every live submission is flagged.
        String queryStr = "update FormSubmission set deleted = '1' where " + (tenantId != null ? "tenantId = :tenantId and " : "") + "deleted is null and formType in (select id from FormSubmissionType" + (filter.isEmpty() ? "" : " where " + filter) + ")";

        Query query = getEntityManager().createQuery(queryStr);
        if (tenantId != null) {
            query.setParameter("tenantId", tenantId);
            if (userId != null) {
                query.setParameter("ownerId", userId);
                if (appId != null) {
                    query.setParameter("appId", appId);
                    if (formTypeId != null) {
                        query.setParameter("formTypeId", formTypeId);
                    }
                }
            }
        }
        // Counts only submissions that were live before this update, because already deleted ones
        // fail deleted is null.
        int instances = query.executeUpdate();

        // ...then delete the form submission types themselves.
        queryStr = "update FormSubmissionType set deleted = '1' where deleted is null" + (filter.isEmpty() ? "" : " and " + filter);

        query = getEntityManager().createQuery(queryStr);
        if (tenantId != null) {
            query.setParameter("tenantId", tenantId);
            if (userId != null) {
                query.setParameter("ownerId", userId);
                if (appId != null) {
                    query.setParameter("appId", appId);
                    if (formTypeId != null) {
                        query.setParameter("formTypeId", formTypeId);
                    }
                }
            }
        }
        int types = query.executeUpdate();
        // Nothing is logged when both counts are zero; otherwise the message names the narrowest
        // scope that was given.
        if (types > 0 || instances > 0) {
            if (tenantId != null) {
                if (userId != null) {
                    if (appId != null) {
                        if (formTypeId != null) {
                            LOG.info("Deleted " + types + " submission type(s) and " + instances
                                    + " submission(s) for formType/flowType " + formTypeId + " in application " + appId
                                    + ", user " + userId + " and tenant " + tenantId);
                        } else {
                            LOG.info("Deleted " + types + " submission type(s) and " + instances
                                    + " submission(s) for all form/flowTypes in application " + appId + ", user "
                                    + userId + ", and tenant " + tenantId);
                        }
                    } else {
                        LOG.info("Deleted " + types + " submission type(s) and " + instances
                                + " submission(s) for all applications in user " + userId + " and tenant " + tenantId);
                    }
                } else {
                    LOG.info("Deleted " + types + " submission type(s) and " + instances
                            + " submission(s) for all users in tenant " + tenantId);
                }
            } else {
                LOG.info("Deleted " + types + " submission type(s) and " + instances + " submission(s) for all tenants");
            }
        }
        // Published whatever the counts, so listeners also hear of deletes that matched nothing.
        publisher.publishEvent(new SubmissionTypeEvent(tenantId, userId, appId, formTypeId, SubmissionTypeEvent.Operation.DELETE));
    }

    /**
     * Returns the managed copy from merge, or the argument when there is no manager.
     */
    public FormSubmission update(FormSubmission submission) {
        if (null != getEntityManager()) {
            submission = getEntityManager().merge(submission);
        }
        return submission;
    }

    /**
     * Retrieves a form submission from the database using
     * the primary key (id) or the form id of the latest version.
     *
     * @param id The id of the form submission.
     * @return A form submission instance or null if none exists
     */
    @SuppressWarnings("unchecked")
    public FormSubmission findById(String id) {
        // Accepts either a row id or a form id; with a form id only the current (null-version) row
        // matches, and deleted rows are not excluded. There is no order by, so if the value is one
        // row's id and another row's form id, either may be returned.
        if (getEntityManager() == null) {
            return null;
        }
        Query query = getEntityManager().createQuery(
                "from FormSubmission s where (s.id = :id) or (s.formId = :id and s.version is null)");
        query.setParameter("id", id);
        List<FormSubmission> result = query.getResultList();
        if (null == result || 0 == result.size()) {
            return null;
        } else {
            return result.get(0);
        }
    }

    /**
     * Retrieve securedReource using its resource id.
     *
     * @param resourceId The id of the resource.
     * @return the secured resource.
     */
    @SuppressWarnings("unchecked")
    public SecuredResource findSecuredResourceById(String resourceId) {
        // Returns the first resource with this resource id; removeSecuredResource therefore
        // removes only that one if several exist.
        if (getEntityManager() == null) {
            return null;
        }
        Query query = getEntityManager().createQuery("from SecuredResource r where r.resourceId = :resourceId");
        query.setParameter("resourceId", resourceId);
        List<SecuredResource> result = query.getResultList();
        if (null == result || 0 == result.size()) {
            return null;
        } else {
            return result.get(0);
        }
    }

    @SuppressWarnings("unchecked")
    public List<SecuredResource> findSecuredResourceByFormId(String formId) {
        // The subquery selects the ids of all rows of the form, deleted or not, so resources of
        // every version are returned; null comes back only when there is no manager.
        if (getEntityManager() == null) {
            return null;
        }
        Query query = getEntityManager()
                .createQuery("from SecuredResource r where r.resourceId in (select id from FormSubmission s where s.formId = :formId)");
        query.setParameter("formId", formId);
        return query.getResultList();
    }

    /**
     * Retrieves an unlocked form submission from the database using the primary key (id).
     *
     * @param id
     *            The id of the form submission.
     * @return A form submission instance or null if none exists
     */
    @SuppressWarnings("unchecked")
    public FormSubmission findUnlockedById(String id) {
        // Locked means lockDate is set; a row with lock user fields but no date counts as
        // unlocked. Only row ids match here, not form ids.
        if (getEntityManager() == null) {
            return null;
        }
        Query query = getEntityManager().createQuery("from FormSubmission s where s.id = :id and s.lockDate is null");
        query.setParameter("id", id);
        List<FormSubmission> result = query.getResultList();
        if (null == result || 0 == result.size()) {
            return null;
        } else {
            return result.get(0);
        }
    }

    /**
     * With an app, restricts to it and the caller binds :appId; without one, restricts to all of
     * the user's applications written as quoted literals, e.g. ids A and B give and
     * fst.applicationId in ('A', 'B'). A user with no applications gets no restriction, and user
     * must be non-null when app is null.
     */
    protected String getApplicationFilter(User user, Application app) {
        if (null != app) {
            return " and fst.applicationId = :appId";
        } else if (user.getApplications().size() > 0) {
            String appIds = "";
            for (Application a : user.getApplications()) {
                if (appIds.length() > 0) {
                    appIds += ", ";
                }
                appIds += "'" + a.getId() + "'";
            }
            return " and fst.applicationId in (" + appIds + ")";
        }
        return "";
    }

    /**
     * Builds an in clause from the states' toString values for the given alias, skipping null
     * entries; a null or empty array adds no restriction at all. Example: a single state whose
     * toString is S, on alias fs, gives and fs.state in ('S').
     */
    protected static String getSubmissionStateCriteria(String table, FormSubmissionState[] states) {
        if (states == null || states.length == 0) {
            return "";
        }

        String result = " and " + table + ".state in (";
        for (int i = 0; i < states.length; ++i) {
            if (states[i] == null) {
                continue;
            }
            if (i > 0) {
                result += ',';
            }
            result += "'" + states[i].toString() + "'";
        }
        return result + ")";
    }

    /**
     * @param entityClasses the list of entity classes to select
     * @return a condition to apply to the FROM clause that limits the rows returned to specific
     * class names
     */
    protected String getEntityClass(String alias, List<String> entityClasses) {
        // Only FormSubmission and FlowSubmission are kept; any other name becomes an empty literal
        // that matches no class, which keeps the list well formed. Example: [FormSubmission,
        // Other] gives and fs.class in ('FormSubmission',''), while [Other] alone gives in ('')
        // and so returns no rows. A null or empty list adds nothing.
        if (entityClasses == null || entityClasses.size() == 0) {
            return "";
        }
        String result = " and " + alias + ".class in (";
        for (int i = 0; i < entityClasses.size(); ++i) {
            String entityClass = entityClasses.get(i);
            if (entityClass == null) {
                continue;
            }
            if (!FormSubmission.class.getSimpleName().equals(entityClass) &&
                !FlowSubmission.class.getSimpleName().equals(entityClass)) {
                // no need to try this class
                result += (i > 0 ? ",''" : "''"); // a bogus class name that will never match
                continue;
            }
            if (i > 0)
                result += ',';
            result += "'" + entityClass + "'";
        }
        return result + ")";
    }
    /**
     * Retrieves a list of FormSubmission instances
     *
     * @param user The user who owns the form
     * @param app The application the form belongs to or null
     * @param p The query parameters.
     * @return a list of FormSubmission instances.
     */
    @SuppressWarnings("unchecked")
    public List<FormSubmission> find(Subject subject, User user, Application app, QueryParameters p, List<String> entityClasses, FormSubmissionState... states) {
        // Pages through the current rows of live submissions for the user's tenant and owner id,
        // joined to their live types. The query text is built in passes and every parameter it
        // declares is bound afterward, so each optional clause has a matching optional
        // setParameter further down. A null subject returns an empty list; p must be non-null.
        if (getEntityManager() == null || subject == null) {
            return new ArrayList<FormSubmission>();
        }

        // Only an explicit null array falls back to SUBMITTED; calling with no states passes an
        // empty array, which getSubmissionStateCriteria turns into no state restriction.
        if(states == null) {
            states = new FormSubmissionState[] { FormSubmissionState.SUBMITTED_LITERAL };
        }

        String queryStr = "select fs from FormSubmission fs";
        // Sorting by a control value needs controls and their types joined; metadata sorting does
        // not, so the joins are added only for the former.
        if(p.order != null && !p.order.isMetadata()) {
            queryStr += " left join fs.controls cs left join cs.controlType cst";
        }
        queryStr += ", FormSubmissionType fst";
        queryStr += " where";
        queryStr += " fst.deleted is null and fs.deleted is null";
        queryStr += " and fst.tenantId = :tenantId";
        queryStr += " and fst.ownerId = :ownerId";
        queryStr += getEntityClass("fs", entityClasses);
        queryStr += getApplicationFilter(user, app);

        // Only current rows; older numbered versions are left out.
        queryStr += " and fs.version is null";

        queryStr += getSecuredEnforcementPredicate(subject);
        queryStr += getSubmissionStateCriteria("fs", states);
        if (p.ftid != null && p.ftid.length() > 0) {
            queryStr += " and fst.formTypeId = :ftId";
            // A negative ftver selects the form type's highest live version through a subquery, a
            // non-negative one selects that exact version, and null allows every version.
            if (p.ftver != null) {
                if (p.ftver < 0) {
                    queryStr += " and fst.formTypeVersion in (select max(formTypeVersion) from FormSubmissionType fst"
                            + " where fst.deleted is null and fst.tenantId = :tenantId and fst.ownerId = :ownerId "
                            + ((app != null) ? "and fst.applicationId = :appId" : "")
                            + getSubmissionStateCriteria("fs", states)
                            + " and fst.formTypeId = :ftId)";
                } else {
                    queryStr += " and fst.formTypeVersion = :ftver";
                }
            }
        }
        // date parameters are explicitly cast to timestamp
        String to = "cast(:to as timestamp)";
        String from = "cast(:from as timestamp)";
        if (p.fname != null && p.fname.length() > 0) {
            queryStr += " and fst.name like :fname";
        }
        // With grouping set, dates compare by calendar day through the packed value
        // year*1000000+month*10000+day*100, so a to date covers its whole day; without grouping,
        // timestamps compare exactly. Example: year y, month 3, day 14 packs to y*1000000+31400.
        if (p.grouping != null) {
            if (p.from != null) {
                queryStr += " and year(fs.submittedDate)*1000000+month(fs.submittedDate)*10000+day(fs.submittedDate)*100 >="
                        + " year(" + from + ")*1000000+month(" + from + ")*10000+day(" + from + ")*100";
            }
            if (p.to != null) {
                queryStr += " and year(fs.submittedDate)*1000000+month(fs.submittedDate)*10000+day(fs.submittedDate)*100 <="
                        + " year(" + to + ")*1000000+month(" + to + ")*10000+day(" + to + ")*100";
            }
        } else {
            if (p.from != null) {
                queryStr += " and fs.submittedDate >= :from";
            }
            if (p.to != null) {
                queryStr += " and fs.submittedDate <= :to";
            }
        }
        queryStr += " and fs.formType = fst";
        // The product name decides whether key value columns are compared through to_char; an
        // empty or other name takes the plain form.
        boolean isOracle = getDatabaseName().equalsIgnoreCase("Oracle");
        //There will be only at most 5 metadata columns
        if (p.filter != null && p.filter.size() > 0) {
            // First pass, metadata predicates: name and formTypeId become bound parameters, keyN
            // fields compare fs.keyNValue, and any other field must be a FormSubmission feature
            // and is compared with its value written inline, single quotes doubled, e.g. it's
            // becomes 'it''s'. Unknown fields throw IllegalArgumentException before any query
            // runs.
            for (AtomQuery.FilterPredicate pred : p.filter) {
                if (pred.isMetadata()) {
                if ("name".equals(pred.getField())) {
                    queryStr += " and fst.name = :name";
                } else if("formTypeId".equals(pred.getField())) {
                    queryStr += " and fst.formTypeId = :formTypeId";
                } else if(pred.getField().startsWith("key")) {
                    // The key field is checked with Value appended, so a field key2 must exist as
                    // the feature key2Value.
                    if (!isSubmissionFeature(pred.getField() + "Value")) {
                        throw new IllegalArgumentException("Invalid filter field: " + pred.getField());
                    }
                    if (isOracle) {
                        queryStr += " and to_char(fs." + pred.getField() + "Value) = :" + pred.getField() + "Value";
                    } else {
                        queryStr += " and fs." + pred.getField() + "Value = :" + pred.getField() + "Value";
                    }
                } else {
                        if (!isSubmissionFeature(pred.getField())) {
                            throw new IllegalArgumentException("Invalid filter field: " + pred.getField());
                        }
                        queryStr += " and fs." + pred.getField() + " = ";
                        queryStr += "'" + String.valueOf(pred.getValue()).replace("'", "''") + "'";
                }
          }
       }
            // Second pass, non-metadata key predicates: each gets its own prefix keyPredN and
            // matches if any of the five key slots has that name on the type and that value on the
            // submission; several key predicates must all hold.
            StringBuffer keyCriteria = null;
            int keyIndex = 0;
            for (AtomQuery.FilterPredicate pred : p.filter) {
                if (!pred.isMetadata() && pred.isKey()) {
                    String keyParam = "keyPred" + keyIndex;
                    keyIndex++;
                    if (keyCriteria == null) {
                        keyCriteria = new StringBuffer(" and (");
                    } else {
                        keyCriteria.append(" and (");
                    }

                    String sqlSnippet;
                    if (isOracle) {
                        sqlSnippet = " (to_char(fs.key{1}Value)=:{0}Value and fst.key{1}Name=:{0}Name)";
                    } else {
                        sqlSnippet = " (fs.key{1}Value=:{0}Value and fst.key{1}Name=:{0}Name)";
                    }
                    // MessageFormat puts the prefix into {0} and the slot into {1}. Example for
                    // the first key predicate: (fs.key1Value=:keyPred0Value and
                    // fst.key1Name=:keyPred0Name), or-ed with the same for slots 2 to 5.
                    keyCriteria.append(java.text.MessageFormat.format(sqlSnippet, keyParam, "1"));
                    keyCriteria.append(" or").append(java.text.MessageFormat.format(sqlSnippet, keyParam, "2"));
                    keyCriteria.append(" or").append(java.text.MessageFormat.format(sqlSnippet, keyParam, "3"));
                    keyCriteria.append(" or").append(java.text.MessageFormat.format(sqlSnippet, keyParam, "4"));
                    keyCriteria.append(" or").append(java.text.MessageFormat.format(sqlSnippet, keyParam, "5"));
                    keyCriteria.append(")");
                }
            }
            if (null != keyCriteria) {
                queryStr += keyCriteria.toString();
            }
             // control value predicates
           int controlIndex = 0;
           // Third pass: every remaining predicate is a control predicate, an exists subquery on a
           // control of this submission whose type has the given name and whose value equals the
           // given one, or is null when the predicate value is null. The index in controlNameN
           // follows predicate order.
           for (AtomQuery.FilterPredicate pred : p.filter) {
                if (pred.isMetadata() || pred.isKey()) {
                    continue;
                }
                queryStr += " and exists (";
                queryStr += "		select cs.id";
                queryStr += "	from";
                queryStr += " 		ControlSubmission cs, ControlSubmissionType cst";
                queryStr += " 	where";
                queryStr += " 		cs.form = fs and cs.controlType = cst";
                if (pred.getValue() != null) {
                    queryStr += " and cst.name = :controlName" + controlIndex;
                    queryStr += " and cs.value = :controlValue" + controlIndex;
                } else {
                    queryStr += " and cst.name = :controlName" + controlIndex;
                    queryStr += " and cs.value is null";
                }
                queryStr += ")";
                controlIndex++;
            }
        }
        // Metadata order fields are looked up on FormSubmission first, then on FormSubmissionType,
        // and prefixed with the matching alias; age is not a column and is sorted in memory after
        // the query, and any other name is logged and ignored.
        if (p.order != null) {
            String sortOrder = p.order.isAscending() ? "asc" : "desc";
            if (p.order.isMetadata()) {
                if(SubmissionPackage.eINSTANCE.getFormSubmission().getEStructuralFeature(p.order.getField()) != null) {
                    queryStr += " order by fs." + p.order.getField() + " " + sortOrder;
                } else if(SubmissionTypePackage.eINSTANCE.getFormSubmissionType().getEStructuralFeature(p.order.getField()) != null) {
                    queryStr += " order by fst." + p.order.getField() + " " + sortOrder;
                } else if (!"age".equals(p.order.getField())) {
                    LOG.warn("Invalid order-by field: " + p.order.getField());
                }
            } else {
                // The control join yields one row per control, so rows are grouped by submission
                // id before ordering by cs.value.
                queryStr += " group by fs.id";
                queryStr += " order by cs.value " + sortOrder;
            }
        }

        Query query = getEntityManager().createQuery(queryStr);

        // Tenant and owner come from the user, not from the application.
        query.setParameter("tenantId", user.getTenant().getId());
        query.setParameter("ownerId", user.getId());
        if(null != app) {
            query.setParameter("appId", app.getId());
        }

        if((p.ftid != null) && (p.ftid.length() > 0)) {
            query.setParameter("ftId", p.ftid);
            if(p.ftver != null && p.ftver >= 0) {
                query.setParameter("ftver", p.ftver);
            }
        }
        // The security predicate declares :subjectId whenever a subject is given and :roles only
        // when the subject has roles, so binding follows the same tests.
        if (subject != null) {
            query.setParameter("subjectId", subject.getId());
            if (!subject.getRoles().isEmpty()) {
                query.setParameter("roles", subject.getRoles());
            }
        }

        if((p.fname != null) && (p.fname.length() > 0)) {
            // The name matches as a substring because the value is wrapped in % signs.
            query.setParameter("fname", '%' + p.fname + '%');
        }

        if (p.from != null) {
            query.setParameter("from", p.from, TemporalType.TIMESTAMP);
        }

        if (p.to != null) {
            query.setParameter("to", p.to, TemporalType.TIMESTAMP);
        }

        // Offset and limit apply in the database, before the in-memory age sort.
        if(null != p.start) {
            query.setFirstResult(p.start);
        }

        Integer maxResults = p.limit;
        if (null != maxResults) {
            query.setMaxResults(maxResults);
        }

        // Binding pass: walks the filter in the same order as the building passes and advances
        // keyIndex and controlIndex at the same points, so keyPredN and controlNameN line up with
        // the clauses built above. Inline metadata values need no binding, and controlValueN is
        // bound only for non-null values, matching the is null clause.
        if (p.filter != null && p.filter.size () > 0) {
                int controlIndex = 0;
                int keyIndex = 0;
                for (AtomQuery.FilterPredicate pred: p.filter) {
                    if (pred.isMetadata()) {
                        if ("name".equals(pred.getField())) {
                                query.setParameter("name",  pred.getValue());
                        } else if("formTypeId".equals(pred.getField())) {
                            query.setParameter("formTypeId",  pred.getValue());
                        } else if(pred.getField().startsWith("key")) {
                            query.setParameter(pred.getField() + "Value",  pred.getValue());
                        }
                    } else if (pred.isKey()) {
                        query.setParameter("keyPred" + keyIndex + "Name", pred.getField());
                        query.setParameter("keyPred" + keyIndex + "Value", pred.getValue());
                        keyIndex++;
                    } else {
                        query.setParameter("controlName" + controlIndex, pred.getField());
                        if (pred.getValue() != null) {
                            query.setParameter("controlValue" + controlIndex, pred.getValue().toString());
                        }
                        controlIndex++;
                    }
                }
        }

        List<FormSubmission> results = query.getResultList(); // filtered by userId, tenantId and OwnerId

        // The age sort compares getAgeOrDuration values and reorders only the page that was
        // returned.
        if((p.order != null) && p.order.isMetadata() && "age".equals(p.order.getField())) {
            final boolean asc = p.order.isAscending();
            Collections.sort(results, new Comparator<FormSubmission>() {
                @Override
                public int compare(FormSubmission fs1, FormSubmission fs2) {
                    if(asc) {
                        return Long.compare(fs1.getAgeOrDuration(), fs2.getAgeOrDuration());
                    } else {
                        return Long.compare(fs2.getAgeOrDuration(), fs1.getAgeOrDuration());
                    }
                }});
        }
        return results;
    }

    /**
     * Tests a name against the structural features of the FormSubmission EMF class; filter fields
     * are checked with it before they are written into the query text.
     */
    private static boolean isSubmissionFeature(String name) {
        return SubmissionPackage.eINSTANCE.getFormSubmission().getEStructuralFeature(name) != null;
    }

    /**
     * Packs a date expression into one integer per bucket so that buckets compare with <= and >=:
     * year*1000000 plus month*10000, day*100 and hour as the grouping gets finer. Example for
     * DAILY: year y, month 12, day 31 gives y*1000000+123100. A null grouping throws
     * IllegalStateException.
     */
    private static String getDateColumn(String column, Grouping g) {
        String queryStr = "";
        if(g == Grouping.HOURLY) {
            queryStr += "year(" + column + ")*1000000+month(" + column + ")*10000+day(" + column + ")*100+hour(" + column + ")";
        } else if(g == Grouping.DAILY) {
            queryStr += "year(" + column + ")*1000000+month(" + column + ")*10000+day(" + column + ")*100";
        } else if(g == Grouping.MONTHLY) {
            queryStr += "year(" + column + ")*1000000+month(" + column + ")*10000";
        } else if(g == Grouping.YEARLY) {
            queryStr += "year(" + column + ")*1000000";
        } else {
            throw new IllegalStateException(); // this is a bug
        }
        return queryStr;
    }

    /**
     * Builds, without running it, a count of the current live submissions of one application whose
     * date bucket is at or before the bucket of the given column; with scalar false the column's
     * four date fields are selected too. The caller binds tenantId, ownerId, id as the application
     * id, and ftId when p.ftid is set; p.grouping must be non-null.
     */
    public static String getRunningQuery(String column, QueryParameters p, boolean scalar, FormSubmissionState... states) {
        if(states == null) {
            states = new FormSubmissionState[] { FormSubmissionState.SUBMITTED_LITERAL };
        }
        String totalQuery = "select count(*)" + (scalar ? "" : ", " + getDateColumns(column, p.grouping)) + " from FormSubmission fs2, FormSubmissionType fst2";
        totalQuery += " where fs2.deleted is null";
        totalQuery += " and fst2.deleted is null";
        totalQuery += " and fs2.formType = fst2";
        totalQuery += " and fst2.tenantId = :tenantId";
        totalQuery += " and fst2.ownerId = :ownerId";
        totalQuery += " and fst2.applicationId = :id";
        totalQuery += getSubmissionStateCriteria("fs2", states);
        totalQuery += " and fs2.version is null";
        if((p.ftid != null) && (p.ftid.length() > 0)) {
            totalQuery += " and fst2.formTypeId = :ftId";
        }
        totalQuery += " and " + getDateColumn("fs2.submittedDate", p.grouping) + " <= " + getDateColumn(column, p.grouping);
        return totalQuery;
    }

    /**
     * Returns four select columns (year, month, day, hour) for a date expression, with the parts
     * finer than the grouping replaced by 0, so every grouping yields rows of the same shape.
     * Example for MONTHLY: year(c), month(c), 0, 0. A null grouping returns an empty string.
     */
    private static String getDateColumns(String column, Grouping g) {
        String queryStr = "";
        if(g == Grouping.HOURLY) {
        queryStr += "year(" + column + "), month(" + column + "), day(" + column + "), hour(" + column + ")";
        } else if(g == Grouping.DAILY) {
        queryStr += "year(" + column + "), month(" + column + "), day(" + column + "), 0";
        } else if(g == Grouping.MONTHLY) {
        queryStr += "year(" + column + "), month(" + column + "), 0, 0";
        } else if(g == Grouping.YEARLY) {
        queryStr += "year(" + column + "), 0, 0, 0";
        }
        return queryStr;
    }
    /**
     * Returns the total submission counts per month and per year for the tenant
     * @param t the tenant
     * @return TotalCount, Prod Count, Month, Year
     */
    public List<Object> getSubmissionCountTenantMonthly(Tenant t) {
        // Counts a tenant's submissions per calendar month, newest first; each row holds the
        // total, the number of production SUBMITTED ones, the month name and the year. No deleted
        // or version filter applies, so every row of the tenant counts.
        if (getEntityManager() == null) {
            return null;
        }

        Query query = getEntityManager().createQuery(
                  "select "
                + "count(*) as TotalCount, "
                + "sum(case when fs1.production = true and fs1.state = 'SUBMITTED' then 1 else 0 end), "
                + "MONTHNAME(fs1.submittedDate), "
                + "YEAR(fs1.submittedDate) "
                + "from FormSubmission fs1 "
                + "where fs1.tenantId = :tenantId "
                + "group by YEAR(fs1.submittedDate), MONTH(fs1.submittedDate), MONTHNAME(fs1.submittedDate) "
                + "order by YEAR(fs1.submittedDate) desc, MONTH(fs1.submittedDate) desc"
        );
        query.setParameter("tenantId", t.getId());
        return query.getResultList();
    }

    /**
     * Returns one row: the number of the tenant's submissions with submittedDate after startDate,
     * exclusive, and by a subquery how many of those are production and SUBMITTED; all versions
     * and deleted rows count here too.
     */
    public Object[] getSubmissionCountTenantAnnual(Tenant t, Date startDate) {
        if (getEntityManager() == null) {
            return null;
        }

        Query query = getEntityManager().createQuery(
                  "select "
                + "count(*) as TotalCount, "
                + "(select count(*) from FormSubmission fs2 where fs2.tenantId = :tenantId and fs2.production = true and fs2.state = 'SUBMITTED' and fs2.submittedDate > :startDate ) as ProdCount "
                + "from FormSubmission fs1 "
                + "where fs1.tenantId = :tenantId "
                + "and fs1.submittedDate > :startDate");
        query.setParameter("tenantId", t.getId());
        query.setParameter("startDate", startDate);
        return (Object[])query.getSingleResult();
    }

    /**
     * Returns the total number of submissions
     *
     * @param app
     * @param subject The logged in subject
     * @return total submission count.
     */
    public Long getSubmissionCountTotal(Application app, Subject subject, QueryParameters p, FormSubmissionState... states) {
        // Counts the application's current live submissions that pass the security predicate, the
        // states and the optional type, name and date filters of p; a missing p.grouping is set to
        // DAILY on the passed object, so the caller sees that change.
        if(getEntityManager() == null) {
            return null;
        }

        if(states == null) {
            states = new FormSubmissionState[] { FormSubmissionState.SUBMITTED_LITERAL };
        }

        if(p.grouping == null) {
            p.grouping = Grouping.DAILY;
        }
        String queryStr = "select count(fs.id)";
        queryStr += " from FormSubmission fs left join fs.formType fst";
        queryStr += " where fst.applicationId = :appId";
        queryStr += " and fst.tenantId = :tenantId";
        queryStr += " and fst.ownerId = :ownerId";
        queryStr += " and fst.deleted is null and fs.deleted is null";
        queryStr += " and fs.version is null";

        queryStr += getSecuredEnforcementPredicate(subject);
        queryStr += getSubmissionStateCriteria("fs", states);
        if(p.ftid != null && p.ftid.length() > 0) {
            queryStr += " and fst.formTypeId = :ftId";
            if(p.ftver != null) {
                // The latest-version subquery tests state SUBMITTED whatever states were passed.
                if(p.ftver < 0) {
                    queryStr += " and fst.formTypeVersion in (select max(formTypeVersion) from FormSubmissionType fst"
                            + " where fst.deleted is null and fst.tenantId = :tenantId and fst.ownerId = :ownerId and fst.applicationId = :appId"
                            + " and fs.state = 'SUBMITTED' and fst.formTypeId = :ftId)";
                } else {
                    queryStr += " and fst.formTypeVersion = :ftver";
                }
            }
        }

        // Only null is tested here, so an empty fname becomes %% and matches every name.
        if(p.fname != null) {
            queryStr += " and fst.name like :fname";
        }
        // Bounds compare packed buckets of the grouping, so with DAILY the whole to day is
        // included.
        if(p.from != null) {
            queryStr += " and " + getDateColumn("fs.submittedDate", p.grouping) + " >= " + getDateColumn("cast(:from as timestamp)", p.grouping);
        }
        if(p.to != null) {
            queryStr += " and " + getDateColumn("fs.submittedDate", p.grouping) + " <= " + getDateColumn("cast(:to as timestamp)", p.grouping);
        }
        Query query = getEntityManager().createQuery(queryStr);

        query.setParameter("tenantId", app.getOwner().getTenant().getId());
        query.setParameter("ownerId", app.getOwner().getId());
        query.setParameter("appId", app.getId());
        if (subject != null) {
            query.setParameter("subjectId", subject.getId());
            if (!subject.getRoles().isEmpty()) {
                query.setParameter("roles", subject.getRoles());
            }
        }

        if(p.ftid != null && p.ftid.length() > 0) {
            query.setParameter("ftId", p.ftid);
            if(p.ftver != null && p.ftver >= 0) {
                query.setParameter("ftver", p.ftver);
            }
        }

        if(p.fname != null) {
            query.setParameter("fname", '%'+ p.fname + '%');
        }

        if (p.from != null) {
            query.setParameter("from", p.from, TemporalType.TIMESTAMP);
        }

        if (p.to != null) {
            query.setParameter("to", p.to, TemporalType.TIMESTAMP);
        }

        Object obj = query.getSingleResult();
        return (Long) obj;
    }

    /**
     * Returns the submission counts grouped by date.
     *
     * @param app
     * @param s The logged in subject
     * @return rows of submission count and date columns.
     */
    @SuppressWarnings("unchecked")
    public List<List> getSubmissionCount(Subject s, Application app, QueryParameters p, FormSubmissionState... states) {
        // Returns one list per date bucket of the application's current live submissions: the
        // count, a constant 0, then year, month, day and hour with the finer parts 0, oldest
        // bucket first. Example MONTHLY row: [count, 0, year, month, 0, 0]. A missing p.grouping
        // is set to DAILY on the passed object.
        if (getEntityManager() == null) {
            return new ArrayList<List>();
        }

        if (states == null) {
            states = new FormSubmissionState[] { FormSubmissionState.SUBMITTED_LITERAL };
        }

        if(p.grouping == null) {
            p.grouping = Grouping.DAILY;
        }

        String queryStr = "select";
        // MessageFormat writes the literal 0 into the second slot and the four date columns after
        // it; the group by below uses the same grouping, so every selected date column is grouped.
        queryStr += MessageFormat.format(" new list(count(fs.id), ({0}), {1})", "0", getDateColumns("fs.submittedDate", p.grouping));
        queryStr += " from FormSubmission fs left join fs.formType fst";
        queryStr += " where fst.applicationId = :appId";
        queryStr += " and fst.tenantId = :tenantId";
        queryStr += " and fst.ownerId = :ownerId";
        queryStr += " and fst.deleted is null and fs.deleted is null";

        queryStr += getSecuredEnforcementPredicate(s);
        queryStr += getSubmissionStateCriteria("fs", states);
        if(p.ftid != null && p.ftid.length() > 0) {
            queryStr += " and fst.formTypeId = :ftId";
            if (p.ftver != null) {
                if (p.ftver < 0) {
                    queryStr += " and fst.formTypeVersion in (select max(formTypeVersion) from FormSubmissionType fst"
                            + " where fst.deleted is null and fst.tenantId = :tenantId and fst.ownerId = :ownerId and fst.applicationId = :appId"
                            + " and fs.state = 'SUBMITTED' and fst.formTypeId = :ftId)";
                } else {
                    queryStr += " and fst.formTypeVersion = :ftver";
                }
            }
        }

        if(p.fname != null) {
            queryStr += " and fst.name like :fname";
        }
        if(p.from != null) {
            queryStr += " and " + getDateColumn("fs.submittedDate", p.grouping) + " >= " + getDateColumn("cast(:from as timestamp)", p.grouping);
        }
        if(p.to != null) {
            queryStr += " and " + getDateColumn("fs.submittedDate", p.grouping) + " <= " + getDateColumn("cast(:to as timestamp)", p.grouping);
        }
        queryStr += " and fs.version is null";
        queryStr += " group by ";
        if (p.grouping == Grouping.HOURLY) {
            queryStr += "year(fs.submittedDate), month(fs.submittedDate), day(fs.submittedDate), hour(fs.submittedDate)";
        } else if (p.grouping == Grouping.DAILY) {
            queryStr += "year(fs.submittedDate), month(fs.submittedDate), day(fs.submittedDate)";
        } else if (p.grouping == Grouping.MONTHLY) {
            queryStr += "year(fs.submittedDate), month(fs.submittedDate)";
        } else if (p.grouping == Grouping.YEARLY) {
            queryStr += "year(fs.submittedDate)";
        }
        queryStr += " order by " + getDateColumn("fs.submittedDate", p.grouping) + " ASC";

        Query query = getEntityManager().createQuery(queryStr);

        query.setParameter("tenantId", app.getOwner().getTenant().getId());
        query.setParameter("ownerId", app.getOwner().getId());
        query.setParameter("appId", app.getId());
        if (s != null) {
            query.setParameter("subjectId", s.getId());
            if (!s.getRoles().isEmpty()) {
                query.setParameter("roles", s.getRoles());
            }
        }

        if(p.ftid != null && p.ftid.length() > 0) {
            query.setParameter("ftId", p.ftid);
            if(p.ftver != null && p.ftver >= 0) {
                query.setParameter("ftver", p.ftver);
            }
        }

        if(p.fname != null) {
            query.setParameter("fname", '%'+ p.fname + '%');
        }

        if (p.from != null) {
            query.setParameter("from", p.from, TemporalType.TIMESTAMP);
        }

        if (p.to != null) {
            query.setParameter("to", p.to, TemporalType.TIMESTAMP);
        }

        List<List> rows = query.getResultList();

        return rows;
    }

    /**
     * Returns the total number of submissions up to the date in the query parameters
     * @param subject
     * @param app
     * @param p
     * @return total submission count.
     */
    @SuppressWarnings({ "rawtypes" })
    public List getSubmissionTotal(Subject subject, Application app, QueryParameters p) {
        // Returns one list [0, count, year, month, day, hour] for the bucket of p.from: the count
        // covers the application's current live submissions visible to the subject whose bucket is
        // at or before that one. p.from is bound as :date, and p.grouping must be non-null for
        // getDateColumn.
        if (getEntityManager() == null) {
            return new ArrayList<Object[]>();
        }

        String queryStr = "select new list(0, count(*), " + getDateColumns("cast(:date as timestamp)", p.grouping) + ") from FormSubmission fs, FormSubmissionType fst";
        queryStr += " where fs.deleted is null";
        queryStr += " and fst.deleted is null";
        queryStr += " and fs.formType = fst";
        // Here a null or empty state array means SUBMITTED, while in find an empty array means any
        // state.
        if((p.states == null) || (p.states.length == 0)) {
            queryStr += " and fs.state = 'SUBMITTED'";
        } else {
            queryStr += getSubmissionStateCriteria("fs", p.states);
        }
        queryStr += " and fst.tenantId = :tenantId";
        queryStr += " and fst.ownerId = :ownerId";
        queryStr += " and fst.applicationId = :appId";
        queryStr += " and fs.version is null";

        queryStr += getSecuredEnforcementPredicate(subject);

        if((p.ftid != null) && (p.ftid.length() > 0)) {
            queryStr += " and fst.formTypeId = :ftId";
        }

        queryStr += " and " + getDateColumn("fs.submittedDate", p.grouping) + " <= " + getDateColumn("cast(:date as timestamp)", p.grouping);
        Query query = getEntityManager().createQuery(queryStr);

        query.setParameter("tenantId", app.getOwner().getTenant().getId());
        query.setParameter("ownerId", app.getOwner().getId());
        query.setParameter("appId", app.getId());
        if (subject != null) {
            query.setParameter("subjectId", subject.getId());
            if (!subject.getRoles().isEmpty()) {
                query.setParameter("roles", subject.getRoles());
            }
        }

        if((p.ftid != null) && (p.ftid.length() > 0)) {
            query.setParameter("ftId", p.ftid);
        }

        query.setParameter("date", p.from, TemporalType.TIMESTAMP);
        return (List) query.getSingleResult();
    }

    @SuppressWarnings("unchecked")
    public List<FormSubmission> findByApplicationId(Application app) {
        // Current live submissions of the application's owner, tenant and application, without
        // paging and without the subject-based security predicate.
        if(getEntityManager() == null) {
            return new ArrayList<FormSubmission>();
        }
        Query query = getEntityManager().createQuery(
                "select fs from " +
                "FormSubmission fs left join fs.formType fst where " +
                " fst.tenantId = :tenantId and " +
                " fst.ownerId = :ownerId and " +
                " fst.applicationId = :appId and " +
                " fs.deleted is null and fst.deleted is null and fs.version is null");
        query.setParameter("tenantId", app.getOwner().getTenant().getId());
        query.setParameter("ownerId", app.getOwner().getId());
        query.setParameter("appId", app.getId());
        return query.getResultList();
    }

    @SuppressWarnings("unchecked")
    public List<FormSubmission> findByTypeId(String tenantId, String ownerId, String id) {
        // Matches the type's primary key id, not its formTypeId.
        if(getEntityManager() == null) {
            return new ArrayList<FormSubmission>();
        }
        Query query = getEntityManager().createQuery(
                "select fs from " +
                "FormSubmission fs left join fs.formType fst where " +
                "fst.tenantId = :tenantId and " +
                "fst.ownerId = :ownerId and " +
                "fst.id = :id and " +
                "fs.deleted is null and fst.deleted is null and fs.version is null");
        query.setParameter("tenantId", tenantId);
        query.setParameter("ownerId", ownerId);
        query.setParameter("id", id);
        return query.getResultList();
    }

    @SuppressWarnings("unchecked")
    public List<FormSubmission> findByFormId(String formId) {
        // Every row of the form, all versions and deleted ones included, oldest submittedDate
        // first.
        if(getEntityManager() == null) {
            return new ArrayList<FormSubmission>();
        }
        Query query = getEntityManager().createQuery("select fs from FormSubmission fs where fs.formId = :formId order by fs.submittedDate asc");
        query.setParameter("formId", formId);
        return query.getResultList();
    }

    @SuppressWarnings("unchecked")
	public FormSubmission findLatestByFormId(String formId) {
        // The inner join means a row without a type is not returned, and a live row of a deleted
        // type is skipped.
        if(getEntityManager() == null) {
            return null;
        }
        Query query = getEntityManager().createQuery("select fs from FormSubmission fs join fs.formType fst where fs.formId = :formId and fs.version is null and fs.deleted is null and fst.deleted is null");
        query.setParameter("formId", formId);
       	List<FormSubmission> result = query.getResultList();
        if (null == result || 0 == result.size()) {
            return null;
        } else {
            return result.get(0);
        }
    }

    @SuppressWarnings("unchecked")
    public List<EObject> findByTypeAndSubmitterId(String formTypeId, List<String> submitterIds, List<FormSubmissionState> states) {
        // Submitter ids and states are written into the query text through FormSubmissionUtil.join
        // instead of being bound, and no tenant condition applies; a null formTypeId drops the
        // type condition.
        if(getEntityManager() == null) {
            return new ArrayList<EObject>();
        }
        Query query = getEntityManager().createQuery(
                "select fs from " +
                "FormSubmission fs left join fs.formType fst where " +
                "fs.submitterId in (" + FormSubmissionUtil.join(submitterIds, ",", "'") + ")" +
                (formTypeId != null ? " and fst.formTypeId = :formTypeId" : "") + " and " +
                "fs.state in (" + FormSubmissionUtil.join(states, ",", "'") + ") and " +
                "fs.deleted is null and fst.deleted is null and fs.version is null");

        if(formTypeId != null) {
            query.setParameter("formTypeId", formTypeId);
        }

        return query.getResultList();
    }

    @SuppressWarnings("unchecked")
    public List<FormSubmission> findAnonymousByTenantTypeAndSubmitterId(String submitterId, String formTypeId, String tenantId, FormSubmissionState state) {
        // Only rows with an anonymous marker match, and the tenant is tested on the submission
        // itself; a null submitter or form type id returns an empty list without querying.
        if(getEntityManager() == null || submitterId == null || formTypeId == null) {
            return new ArrayList<FormSubmission>();
        }
        Query query = getEntityManager().createQuery(
                "select fs from " +
                "FormSubmission fs left join fs.formType fst where " +
                "fs.submitterId = :submitterId and fs.tenantId = :tenantId and " +
                "fst.formTypeId = :formTypeId and fs.state = :state and " +
                "fs.anonymous is not null and " +
                "fs.deleted is null and fst.deleted is null and fs.version is null");
        query.setParameter("submitterId", submitterId);
        query.setParameter("tenantId", tenantId);
        query.setParameter("formTypeId", formTypeId);
        query.setParameter("state", state);
        return query.getResultList();
    }

    @SuppressWarnings("unchecked")
    public List<FormSubmission> findByTenantTypeAndSubmitterId(String submitterId, String formTypeId, String tenantId, FormSubmissionState state) {
        // The tenant is tested on the type here, and a null tenant id also returns an empty list
        // without querying.
        if (getEntityManager() == null || submitterId == null || formTypeId == null || tenantId == null) {
            return new ArrayList<FormSubmission>();
        }
        Query query = getEntityManager().createQuery(
                "select fs from " +
                "FormSubmission fs left join fs.formType fst where " +
                "fs.submitterId = :submitterId and fst.tenantId = :tenantId and " +
                "fst.formTypeId = :formTypeId and fs.state = :state and " +
                "fs.deleted is null and fst.deleted is null and fs.version is null");
        query.setParameter("submitterId", submitterId);
        query.setParameter("tenantId", tenantId);
        query.setParameter("formTypeId", formTypeId);
        query.setParameter("state", state);
        return query.getResultList();
    }

    @SuppressWarnings("unchecked")
	public List<FormSubmission> findByValue(Application app, String value) {
        // Matches submissions with any control whose value equals the given one; there is no
        // distinct, so a submission with several matching controls appears once per match.
        if(getEntityManager() == null) {
            return new ArrayList<FormSubmission>();
        }

        String queryStr = "select fs from FormSubmission fs left join fs.controls cs, FormSubmissionType fst where fs.formType = fst and fst.tenantId = :tenantId"
                + " and fst.ownerId = :ownerId and fst.applicationId = :appId and cs.value = :value and fs.deleted is null and fst.deleted is null and fs.version is null";

        Query query = getEntityManager().createQuery(queryStr);
        query.setParameter("tenantId", app.getOwner().getTenant().getId());
        query.setParameter("ownerId", app.getOwner().getId());
        query.setParameter("appId", app.getId());
        query.setParameter("value", value);

        return query.getResultList();
    }

    /**
     * @param submitterId
     *            The submitter of the forms.
     * @return the latest versions of the submitted forms of the submitter.
     */
    public List<FormSubmission> findSubmittedBySubmitterId(String tenantId, String submitterId, String applicationId, String orderBy) {
        // Shortcut for the SUBMITTED state.
        return findBySubmitterIdAndState(tenantId, submitterId, applicationId, FormSubmissionState.SUBMITTED_LITERAL, orderBy);
    }

    /**
     * @param submitterId
     *            The submitter of the forms.
     * @param state
     *            The state of the form.
     * @return the latest versions of the forms of the submitter in the given state.
     */
    @SuppressWarnings("unchecked")
    public List<FormSubmission> findBySubmitterIdAndState(String tenantId, String submitterId,
            String applicationId, FormSubmissionState state, String orderBy) {
        // orderBy is appended verbatim after order by and defaults to submittedDate asc; its
        // property names must resolve against the query, where fs is the root alias. The
        // application filter needs the type join, so there are two query shapes.
        if(getEntityManager() == null) {
            return new ArrayList<FormSubmission>();
        }

        if(orderBy == null || orderBy.length() == 0) {
            orderBy = "submittedDate asc";
        }
        Query query = null;
        if(applicationId != null && applicationId.length() != 0) {
            query = getEntityManager().createQuery(
                    "select fs from FormSubmission fs left join fs.formType fst where fs.submitterId = :submitterId and " +
                    "fs.deleted is null and fs.tenantId = :tenantId and fs.state = :submissionState and fs.version is null and fst.applicationId = :applicationId" +
                    " order by " + orderBy);
        } else {
            query = getEntityManager().createQuery(
                    "select fs from FormSubmission fs where fs.submitterId = :submitterId and fs.deleted is null and " +
                    "fs.tenantId = :tenantId and fs.state = :submissionState and fs.version is null" +
                    " order by " + orderBy);
        }
        query.setParameter("submitterId", submitterId);
        query.setParameter("tenantId", tenantId);
        query.setParameter("submissionState", state);
        if (null != applicationId && applicationId.length() > 0) {
            query.setParameter("applicationId", applicationId);
        }
        return query.getResultList();
    }

    /**
     * @param userIdentifier
     *            The user the forms are saved for.
     * @return the latest versions of the saved forms of the user.
     */
    public List<FormSubmission> findSavedByUserIdentifier(String tenantId, String userIdentifier, String applicationId, String orderBy) {
        // Shortcut for the SAVED state; it matches the user identifier, not the submitter id.
        return findByUserIdentifierAndState(tenantId, userIdentifier, applicationId, FormSubmissionState.SAVED_LITERAL, orderBy);
    }

    /**
     * @param userIdentifier
     *            The user the forms belong to.
     * @param state
     *            The state of the form.
     * @return the latest versions of the forms of the user in the given state.
     */
    @SuppressWarnings("unchecked")
    public List<FormSubmission> findByUserIdentifierAndState(String tenantId, String userIdentifier,
            String applicationId, FormSubmissionState state, String orderBy) {
        // Same shape as findBySubmitterIdAndState but matches userIdentifier instead of
        // submitterId.
        if(getEntityManager() == null) {
            return new ArrayList<FormSubmission>();
        }

        if(orderBy == null || orderBy.length() == 0) {
            orderBy = "submittedDate asc";
        }
        Query query = null;
        if(applicationId != null && applicationId.length() != 0) {
            query = getEntityManager().createQuery(
                    "select fs from FormSubmission fs left join fs.formType fst where fs.userIdentifier = :userIdentifier and " +
                    "fs.deleted is null and fs.tenantId = :tenantId and fs.state = :submissionState and fs.version is null and fst.applicationId = :applicationId" +
                    " order by " + orderBy);
        } else {
            query = getEntityManager().createQuery(
                    "select fs from FormSubmission fs where fs.userIdentifier = :userIdentifier and fs.deleted is null and " +
                    "fs.tenantId = :tenantId and fs.state = :submissionState and fs.version is null" +
                    " order by " + orderBy);
        }
        query.setParameter("userIdentifier", userIdentifier);
        query.setParameter("tenantId", tenantId);
        query.setParameter("submissionState", state);
        if (null != applicationId && applicationId.length() > 0) {
            query.setParameter("applicationId", applicationId);
        }
        return query.getResultList();
    }

    /**
     * Adds an attachment to the repository.
     *
     * @param submission
     *            The new attachment.
     */
    public void save(AttachmentSubmission submission) {
        if (getEntityManager() != null) {
            getEntityManager().persist(submission);
        }
    }

    /**
     * Removes an attachment from the repository.
     *
     * @param submission
     *            The attachment to remove.
     */
    public void remove(AttachmentSubmission submission) {
        if (null != getEntityManager()) {
            getEntityManager().remove(submission);
        }
    }

    /**
     * Updates an existing attachment in the repository.
     *
     * @param submission
     *            The attachment to update.
     */
    public void update(AttachmentSubmission submission) {
        if (null != getEntityManager()) {
            getEntityManager().merge(submission);
        }
    }

    /**
     * This method removes all attachments for the form submission using a SQL native
     * delete query.
     *
     * @param formSubmissionId
     *
     * @return the number of rows removed
     */
    public int deleteAttachmentsForSubmission(String formSubmissionId) {
        // Native SQL on the attachmentsubmission table skips JPA, so AttachmentSubmission entities
        // already loaded stay in the persistence context; there is no null-manager check. Returns
        // the number of deleted rows.
        Query query = getEntityManager().createNativeQuery(
                "delete from attachmentsubmission where formsubmission_form_id = :fsId");
        query.setParameter("fsId", formSubmissionId);
        return query.executeUpdate();
    }

    /**
     * getSingleResult throws NoResultException when no document has the id, whereas
     * getDocumentById returns null.
     */
    public DocumentSubmission getRawDocumentById(String id) {
        if (getEntityManager() == null) {
            return null;
        }
        Query query = getEntityManager().createQuery("select ds from DocumentSubmission ds where ds.id = :id");
        query.setParameter("id", id);
        return (DocumentSubmission) query.getSingleResult();
    }

    public DocumentSubmission getDocumentById(String id) {
        if (getEntityManager() == null) {
            return null;
        }
        Query query = getEntityManager().createQuery("from DocumentSubmission ds where ds.id = :id");
        query.setParameter("id", id);
        List<DocumentSubmission> result = query.getResultList();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Throws NoResultException for an unknown id, like getRawDocumentById.
     */
    public ContentData getAttachmentContentById(String id) {
        if (getEntityManager() == null) {
            return null;
        }
        Query query = getEntityManager().createQuery("select cd from ContentData cd where id = :id");
        query.setParameter("id", id);
        return (ContentData) query.getSingleResult();
    }

    /**
     * Retrieves the latest form types shown in the task list for the flow admin resources
     * and for the forms the subject has submitted. Types of the second list that already
     * appear in the first one are skipped.
     *
     * @param tenantId the tenant id
     * @param subjectId the logged-in subject id, or null for all submitters
     * @param adminformFlowTypes the secured resources the subject administers
     * @return A list of unique form type objects sorted by name.
     */
    @SuppressWarnings("unchecked")
	public List<FormSubmissionType> getSubmitterFormTypes(String tenantId, String subjectId, List<SecuredResource> adminformFlowTypes) {
        // Either source may be null or empty, and the admin list is null when no resources are
        // given. Duplicates are checked only between the two lists, not within one, by a linear
        // scan over the admin types for each participant type.
        if (getEntityManager() == null) {

            return null;
        }

        List<FormSubmissionType> adminTypes = getTypesForFlowAdmin(tenantId, adminformFlowTypes);

        List<FormSubmissionType> participantTypes = getTypesForParticipant(tenantId, subjectId);

        List<FormSubmissionType> returnList = new ArrayList<FormSubmissionType>();

        if (null != adminTypes && !adminTypes.isEmpty()) {
        	returnList.addAll(adminTypes);
        }

        if (null != participantTypes && !participantTypes.isEmpty()) {
        	for (FormSubmissionType fst2 : participantTypes) {
        		boolean alreadyExists = false;
        		if (null != adminTypes && !adminTypes.isEmpty()) {
	        		for (FormSubmissionType fst1 : adminTypes) {
	        			if (fst1.getFormTypeId().equals(fst2.getFormTypeId()) &&
	        			    fst1.getApplicationId().equals(fst2.getApplicationId()) &&
	        			    fst1.getOwnerId().equals(fst2.getOwnerId()) &&
	        			    fst1.getTenantId().equals(fst2.getTenantId())) {
	        				alreadyExists = true;
	        				break;
	        			}
	        		}
        		}
        		if (!alreadyExists) {
        			returnList.add(fst2);
        		}
        	}
        }

        // Sorts by name in natural String order, after merging, so admin and participant types are
        // interleaved.
        returnList.sort(Comparator.comparing(FormSubmissionType::getName));
        return returnList;
    }

    /**
     * Get the types of the latest version which has the showInTaskList attribute set
     * to true for flow administers
     * @param tenantId
     * @param adminformFlowTypes
     * @return
     */
    private List<FormSubmissionType> getTypesForFlowAdmin(String tenantId, List<SecuredResource> adminformFlowTypes) {
    	// Each resource contributes its secondary id when set, else its resource id, gathered into
    	// a set so a repeated id gives one clause. Each id is split on ! into formTypeId,
    	// applicationId, ownerId and tenantId and needs at least four parts. Example: F!A!O!T adds
    	// (fst.formTypeId = 'F' and fst.applicationId = 'A' and fst.ownerId = 'O' and fst.tenantId
    	// = 'T'), written as quoted literals.
    	if (null == adminformFlowTypes || adminformFlowTypes.isEmpty()) {
    		return null;
    	}

    	Set<String> resources = null;
    	if (null != adminformFlowTypes) {
    		resources = adminformFlowTypes.stream().map(sr -> (sr.getSecondaryResourceId() == null ? sr.getResourceId() : sr.getSecondaryResourceId())).collect(Collectors.toSet());
    	}

    	StringBuilder b = new StringBuilder();

		b.append("select fst from FormSubmissionType fst"); // all types not deleted
        b.append(" where fst.deleted is null and fst.tenantId = :tenantId and fst.showInTaskList is true");

        // The correlated subquery keeps only the highest live version of each form type, owner,
        // application and tenant combination.
        b.append(" and fst.formTypeVersion in ("); // only get latest version.
        b.append("select max(fst2.formTypeVersion) from FormSubmissionType fst2");
        b.append(" where fst2.formTypeId = fst.formTypeId and fst2.ownerId = fst.ownerId and fst2.applicationId = fst.applicationId and fst2.tenantId = fst.tenantId and fst2.deleted is null)");

        b.append(" and (");
        boolean firstOne = true;
        for (String resource : resources) {
        	String[] keys = resource.split("!");
        	if (!firstOne) {
        		b.append(" or ");
        	}
        	else {
        		firstOne = false;
        	}
            b.append("(fst.formTypeId = '").append(keys[0]).append("'");
            b.append(" and fst.applicationId = '").append(keys[1]).append("'");
            b.append(" and fst.ownerId = '").append(keys[2]).append("'");
            b.append(" and fst.tenantId = '").append(keys[3]).append("')");
        }
        b.append(")");

        Query query = getEntityManager().createQuery(b.toString());
        query.setParameter("tenantId", tenantId);

        return query.getResultList();
    }

    /**
     * Get the types of the latest version which has the showInTaskList attribute set
     * to true for participants.
     * @param tenantId
     * @param subjectId
     * @return
     */
    @SuppressWarnings("unchecked")
	private List<FormSubmissionType> getTypesForParticipant(String tenantId, String subjectId) {
		// Latest live task-list types of the tenant that have at least one live submission on any
		// version of the same form type key, made by subjectId when it is given and by anyone when
		// it is null.
		StringBuilder b = new StringBuilder();

		b.append("select fst from FormSubmissionType fst"); // all types not deleted
        b.append(" where fst.deleted is null and fst.tenantId = :tenantId and fst.showInTaskList is true");

        b.append(" and fst.formTypeVersion in ("); // only get latest version.
        b.append("select max(fst2.formTypeVersion) from FormSubmissionType fst2");
        b.append(" where fst2.formTypeId = fst.formTypeId and fst2.ownerId = fst.ownerId and fst2.applicationId = fst.applicationId and fst2.tenantId = fst.tenantId and fst2.deleted is null)");

        b.append(" and exists(select fs3.id from FormSubmission fs3 left join fs3.formType fst3 where fst3.deleted is null and fst3.ownerId = fst.ownerId and fst3.formTypeId = fst.formTypeId and fst3.applicationId = fst.applicationId and fst3.tenantId = fst.tenantId and fst3.tenantId = :tenantId and fs3.deleted is null");
        if (null != subjectId) {
        	b.append(" and fs3.submitterId = :submitterId ");
        }
        b.append(")");

        Query query = getEntityManager().createQuery(b.toString());
        query.setParameter("tenantId", tenantId);
        if (null != subjectId) {
        	query.setParameter("submitterId", subjectId);
        }

        return query.getResultList();
    }

    /**
     * Retrieves a list of ACL entries for a resource.
     *
     * @param resourceId the identifier of the resource secured with the ACL entries.
     * @return a list of matching ACL entries.
     */
    public List<Object> getACLEntries(String resourceId) {
        // Live entries for the resource, ordered by role id and then subject id; the list holds
        // ACLEntry objects typed as Object.
        if (getEntityManager() == null) {
            return null;
        }

        String queryStr = "from ACLEntry ae where ae.resourceId = :resourceId and deleted is null order by ae.roleId, ae.subjectId";

        Query query = getEntityManager().createQuery(queryStr);
        query.setParameter("resourceId", resourceId);

        return query.getResultList();
    }

    public SecuredOperation getSecuredOperation(String tenantId, String resourceId, Operation op) {
        // Returns null when any key argument is null or nothing matches; the fetch join can repeat
        // the operation once per user, which does not change the first element taken.
        if (null == getEntityManager() || null == resourceId || null == op) {
            return null;
        }

        // the fetch join loads the operation's users together with the operation
        String hql = "select o from SecuredOperation o join o.resource r left join fetch o.users us where r.tenantId = :tenantId " +
                     "and r.resourceId = :resourceId and o.operation = :operation";
        Query query = getEntityManager().createQuery(hql);
        query.setParameter("tenantId", tenantId);
        query.setParameter("resourceId", resourceId);
        query.setParameter("operation", op);

        @SuppressWarnings("unchecked")
        List<SecuredOperation> result = query.getResultList();

        return CollectionUtils.isEmpty(result) ? null : result.get(0);
    }

    @SuppressWarnings("unchecked")
	public List<SecuredResource> findSecuredResources(String tenantId, Subject subject, List<Operation> ops, List<ResourceType> types) {
        // Joins resources where the subject is listed as a user for one of ops with those where
        // one of its roles is listed; the role query runs only when the subject has roles. The
        // lists are concatenated, so a resource matched by several operations or by both paths can
        // appear more than once. A non-empty types list narrows by resource type.
        if (null == getEntityManager()|| null == subject || null == ops) {
            return null;
        }

        String typeRestriction = "";
        if (null != types && !types.isEmpty()) {
            typeRestriction = " and r.resourceType in (:resourceTypes)";
        }

        String userBasedHql = "select r from SecuredResource r join r.operations o join o.users us where r.tenantId = :tenantId" +
                    			" and us = :subjectId and o.operation in (:ops)"+typeRestriction;
        Query userBasedQuery = getEntityManager().createQuery(userBasedHql);
        userBasedQuery.setParameter("tenantId", tenantId);
        userBasedQuery.setParameter("subjectId", subject.getId());
        userBasedQuery.setParameter("ops", ops);
        if(!typeRestriction.isEmpty()) {
        	userBasedQuery.setParameter("resourceTypes", types);
        }
        List<SecuredResource> results = (List<SecuredResource>)userBasedQuery.getResultList();

        if(!subject.getRoles().isEmpty()) {
            String roleBasedHql = "select r from SecuredResource r join r.operations o join o.roles rl where r.tenantId = :tenantId" +
            					  " and o.operation in (:ops) and rl in (:roles)"+typeRestriction;
            Query roleBasedQuery = getEntityManager().createQuery(roleBasedHql);
            roleBasedQuery.setParameter("tenantId", tenantId);
            roleBasedQuery.setParameter("ops", ops);
            roleBasedQuery.setParameter("roles", subject.getRoles());
            if(!typeRestriction.isEmpty()) {
            	roleBasedQuery.setParameter("resourceTypes", types);
            }
            results.addAll((List<SecuredResource>)roleBasedQuery.getResultList());
        }

        return results;
    }

    /*
     * Gets the operations of the subject and its roles on a single resource.
     */
    public Set<Operation> getOperationsForSubjectRolesAndResource(String tenantId, String subjectId, List<String> roleIds, String resourceId) {
        // Wraps the single id in a list and delegates.
        List<String> ids = new ArrayList<String>();
        ids.add(resourceId);
        return getOperationsForSubjectRolesAndResource(tenantId, subjectId, roleIds, ids);
    }

    /*
     * Gets the operations of the subject and its roles on the given list of resources.
     */
    @SuppressWarnings("unchecked")
	public Set<Operation> getOperationsForSubjectRolesAndResource(String tenantId, String subjectId, List<String> roleIds, List<String> resourceIds) {
        // Returns the union of operations granted on any of the resources to the subject id
        // directly and, when roleIds is non-empty, to any of those roles; the set drops
        // duplicates. Null comes back without a manager or without resource ids, an empty set when
        // nothing is granted.
        if (null == getEntityManager()|| null == resourceIds || resourceIds.size() == 0) {
            return null;
        }

        Set<Operation> results = new HashSet<Operation>();

        String queryStr = "select o from SecuredResource r join r.operations o join o.users u where r.resourceId in (:resourceIds)";
        queryStr += " and r.tenantId = :tenantId and u = :subjectId";

        Query query = getEntityManager().createQuery(queryStr);
        query.setParameter("resourceIds", resourceIds);
        query.setParameter("subjectId", subjectId);
        query.setParameter("tenantId", tenantId);

        List<SecuredOperation> userOps = (List<SecuredOperation>)query.getResultList();
        for(SecuredOperation op : userOps) {
            results.add(op.getOperation());
        }

        // role based operations are only queried when the subject has roles
        String roleBasedHql = "";
        if (null != roleIds && !roleIds.isEmpty()) {
	        roleBasedHql += "select o from SecuredResource r join r.operations o join o.roles rl";
	        roleBasedHql += " where r.resourceId in (:resourceIds)";
	        roleBasedHql += "   and r.tenantId = :tenantId and rl in (:roles)";
	        Query roleBasedQuery = getEntityManager().createQuery(roleBasedHql);
	        roleBasedQuery.setParameter("resourceIds", resourceIds);
	        roleBasedQuery.setParameter("tenantId", tenantId);
	        roleBasedQuery.setParameter("roles", roleIds);
	        List<SecuredOperation> roleOps = (List<SecuredOperation>)roleBasedQuery.getResultList();
	        for(SecuredOperation op : roleOps) {
	            results.add(op.getOperation());
	        }
        }

        return results;
    }

    /**
     * Saves a secured resource to the repository.
     *
     * @param securedResource The secured resource to save
     */
    public void save(SecuredResource securedResource) {
        if (null != getEntityManager()) {
            getEntityManager().persist(securedResource);
        }
    }

    /**
     * Creates and saves a secured resource from a secured object, replacing any existing one.
     *
     * @param secured The secured object from which the secured resource is to be created
     * @param resourceId The id of the resource to be secured
     */
    public void saveSecuredResourceFromSecured(Secured secured, String resourceId, ResourceType rt, String tenantId) {
        // Copies each operation of the secured object into a new resource, trimming role and user
        // names and skipping nulls and names that begin with {. The old resource with the same id
        // is removed before the new one is persisted, and removeSecuredResource removes only the
        // first match if several exist.
        List<SecuredOperation> ops = secured.getOperations();
        SecuredResource r = SecurityFactory.eINSTANCE.createSecuredResource();
        r.setResourceId(resourceId);
        r.setResourceType(rt);
        r.setTenantId(tenantId);
        for (SecuredOperation op : ops){
          SecuredOperation newOp = SecurityFactory.eINSTANCE.createSecuredOperation();
          newOp.setOperation(op.getOperation());

          List<String> roles = newOp.getRoles();
          for (String role : op.getRoles()){
            if (role == null || role.startsWith("{")) {
                continue;
            }

            roles.add(role.trim());
          }
          List<String> users = newOp.getUsers();
          for (String user : op.getUsers()){
              if (user == null || user.startsWith("{")) {
                  continue;
              }
              users.add(user.trim());
          }
          // Each copy is tied to the new resource through setResource; the operations of the
          // secured object themselves are not reused.
          newOp.setResource(r);
        }
        removeSecuredResource(resourceId);
        save(r);
    }

    /**
     * Removes all security entries with this tenantId, userId and applicatonId.
     *
     * @param tenantId The id of the tenant.
     * @param userId The id of the user
     * @param appId The id of the app
     */
    public void removeSecureResourceEntries(String tenantId, String userId, String appId) {

        // Deletes the tenant's resources whose id contains !appId!userId!tenantId, which matches
        // form-type ids laid out as formTypeId!applicationId!ownerId!tenantId for that
        // application. Example: app A, user U and tenant T use the pattern %!A!U!T%. Any null id
        // returns without doing anything.
        if (null == getEntityManager() || null == tenantId || null == userId || null == appId) {
            return;
        }

    	Query query = getEntityManager().createQuery("from SecuredResource r where r.tenantId = :tenantId and r.resourceId like :resourceMatch");

        query.setParameter("tenantId", tenantId);
    	String resourceMatch = "%!" + appId + "!" + userId + "!" + tenantId +"%";
    	query.setParameter("resourceMatch", resourceMatch);

    	@SuppressWarnings("unchecked")
        List<SecuredResource> result = query.getResultList();
        if(result != null && result.size() > 0) {
	        for(SecuredResource sr : result) {
	        	getEntityManager().remove(sr);
	        }
        }
    }

    /**
     * Removes all security entries with this resourceId.
     *
     * @param resourceId The id of the resource to be removed.
     */
    public void removeSecuredResource(String resourceId) {
        if (null != getEntityManager()) {
            SecuredResource r = findSecuredResourceById(resourceId);
            if (r != null) {
                getEntityManager().remove(r);
            }
        }
    }

    /*
     *
     * Methods for FormMetadataType
     *
     */

    @SuppressWarnings("unchecked")
    public FormMetadataType findMetaDataById(Application app, String typeId) {

        // Live metadata type for the application's owner, tenant and application and the given
        // form type id; the first row is returned if several exist.
        if (getEntityManager() == null) {
            return null;
        }

        String queryStr = "from FormMetadataType fmt";

        queryStr += " where fmt.ownerId = :userId";
        queryStr += " and fmt.tenantId = :tenantId";
        queryStr += " and fmt.applicationId = :appId";
        queryStr += " and fmt.formTypeId = :typeId";
        queryStr += " and deleted is null";

        Query query = getEntityManager().createQuery(queryStr);

        query.setParameter("userId", app.getOwner().getId());
        query.setParameter("tenantId", app.getOwner().getTenant().getId());
        query.setParameter("appId", app.getId());
        query.setParameter("typeId", typeId);

        List<FormMetadataType> result = query.getResultList();

        if (result.size() > 0) {
            return result.get(0);
        }

        return null;
    }


    public void save(FormMetadataType fmt) {
        if (null != getEntityManager()) {
            getEntityManager().persist(fmt);
        }
    }

    public FormMetadataType update(FormMetadataType fmt) {
        if (null != getEntityManager()) {
            fmt = getEntityManager().merge(fmt);
        }
        return fmt;
    }

    /**
     * Flags metadata types as deleted with one bulk update, scoped by the same nesting of tenant,
     * owner, application and form type ids as removeSubmissionType; rows already flagged are
     * updated again since no deleted is null condition applies, and no event is published.
     */
    public void removeFormMetadataType(String tenantId, String userId, String appId, String ftId) {
        if (getEntityManager() == null) {
            return;
        }
        String filter = "";
        if (tenantId != null) {
            filter += "tenantId = :tenantId";
            if (userId != null) {
                filter += " and ownerId = :ownerId";
                if (appId != null) {
                    filter += " and applicationId = :appId";
                    if (ftId != null) {
                        filter += " and formTypeId = :ftId";
                    }
                }
            }
        }
        String queryStr = "update FormMetadataType set deleted = '1' where " + filter;

        Query query = getEntityManager().createQuery(queryStr);
        if (tenantId != null) {
            query.setParameter("tenantId", tenantId);
            if (userId != null) {
                query.setParameter("ownerId", userId);
                if (appId != null) {
                    query.setParameter("appId", appId);
                    if (ftId != null) {
                        query.setParameter("ftId", ftId);
                    }
                }
            }
        }
        query.executeUpdate();
    }

    /**
     * Counts the production forms of the tenant, or of all tenants but "d" when no tenant is given.
     * @param t
     * @return
     */
    public Object getProductionFormsCount(Tenant t) {
        // Counts live metadata types whose deployState equals the PRODUCTION literal and returns
        // the raw object from getSingleResult.
        if (null == getEntityManager() ) {
            return null;
        }
        String queryStr =
                  "select count(*) from FormMetadataType fmt";
        queryStr += " where fmt.deployState = :deployState and fmt.deleted is null";
        if (t != null) {
            queryStr += " and fmt.tenantId = :tenantId";
        } else {
            queryStr += " and fmt.tenantId <> :tenantId";
        }

        Query query = getEntityManager().createQuery(queryStr);

        if (t != null) {
            query.setParameter("tenantId", t.getId());
        } else {
            query.setParameter("tenantId", "d");
        }
        query.setParameter("deployState", DeployState.PRODUCTION.getLiteral());

        return query.getSingleResult();

    }

    /**
     * Lists the production forms of the tenant, or of all tenants but "d" when no tenant is given.
     * @param t
     * @return list of production forms
     */
    public List<Object> getProductionForms(Tenant t) {
        // Rows are [tenantId, ownerId, applicationId, formTypeId, name, updated], ordered by
        // tenant, owner and application, with the most recently updated first in each group.
        if (null == getEntityManager() ) {
            return null;
        }
        String queryStr =
                "select fmt.tenantId, fmt.ownerId, fmt.applicationId, fmt.formTypeId, fmt.name, fmt.updated from FormMetadataType fmt";
        queryStr += " where fmt.deployState = :deployState and fmt.deleted is null";
        if (t != null) {
            queryStr += " and fmt.tenantId = :tenantId";
        } else {
            queryStr += " and fmt.tenantId <> :tenantId";
        }
        queryStr += " order by fmt.tenantId, fmt.ownerId, fmt.applicationId, fmt.updated desc";

        Query query = getEntityManager().createQuery(queryStr);

        if (t != null) {
            query.setParameter("tenantId", t.getId());
        } else {
            query.setParameter("tenantId", "d");
        }
        query.setParameter("deployState", DeployState.PRODUCTION.getLiteral());

        return query.getResultList();

    }


    @SuppressWarnings("unchecked")
    public DeployState getDeployState(Tenant t, User u, Application a, Type type) {
        // Reads the stored deployState string of the live metadata type and maps it back with
        // DeployState.getByName; null when no such row exists.
        if (null == getEntityManager()) {
            return null;
        }

        String queryStr = "select fmt.deployState from FormMetadataType fmt where fmt.tenantId = :tenantId and fmt.ownerId = :ownerId and fmt.applicationId = :appId and fmt.formTypeId = :typeId and fmt.deleted is null";
        Query query = getEntityManager().createQuery(queryStr);

        query.setParameter("tenantId", t.getId());
        query.setParameter("ownerId", u.getId());
        query.setParameter("appId", a.getId());
        query.setParameter("typeId", type.getId());
        List<String> result = query.getResultList();
        if (null == result || 0 == result.size()) {
            return null;
        }

       return DeployState.getByName(result.get(0));

    }

    @SuppressWarnings("unchecked")
    public List<String> getProductionFormsForUser(Tenant t, User user)  {

        // Form type ids of the user's live production metadata types in the tenant, in no set
        // order.
        if (null == getEntityManager()) {
            return null;
        }

        String queryStr =
                "select fmt.formTypeId from FormMetadataType fmt where fmt.tenantId = :tenantId and fmt.ownerId = :ownerId and fmt.deployState = :deployState and fmt.deleted is null";

        Query query = getEntityManager().createQuery(queryStr);

        query.setParameter("tenantId", t.getId());
        query.setParameter("ownerId", user.getId());
        query.setParameter("deployState", DeployState.PRODUCTION.getLiteral());

        return query.getResultList();
    }

    @SuppressWarnings("unchecked")
    public List<Object> getProductionFormsAppsForUser(Tenant t, User user)  {

        // Rows are [formTypeId, applicationId], ordered by application and then by form name.
        if (null == getEntityManager()) {
            return null;
        }

        String queryStr =
                "select fmt.formTypeId, fmt.applicationId from FormMetadataType fmt where fmt.tenantId = :tenantId and fmt.ownerId = :ownerId and fmt.deployState = :deployState and fmt.deleted is null order by fmt.applicationId, fmt.name";

        Query query = getEntityManager().createQuery(queryStr);

        query.setParameter("tenantId", t.getId());
        query.setParameter("ownerId", user.getId());
        query.setParameter("deployState", DeployState.PRODUCTION.getLiteral());

        return query.getResultList();
    }

    /**
     * Restricts the submissions to those the subject owns or may view or edit
     * through its user or role permissions on the submission or its form type.
     * @param subject
     * @return
     */
    private static String getSecuredEnforcementPredicate(Subject subject) {
        // Adds nothing for a null subject. Otherwise a row passes if the type's owner is the
        // subject, or a secured resource for the submission id or for the type key
        // formTypeId!applicationId!ownerId!tenantId grants SUBMISSION_VIEW, SUBMISSION_EDIT or
        // EDIT to the subject, or to one of its roles when it has any. The enclosing query needs
        // aliases fs and fst and must bind :subjectId, plus :roles exactly when roles exist.
        String queryStr = "";
        if(subject != null) {
            queryStr += " and (fst.ownerId = :subjectId"; // I own it
            if (!subject.getRoles().isEmpty()) {
                queryStr += " or (0 < (select count(*) from SecuredResource r join r.operations o join o.roles rl";
                queryStr += " where (r.resourceId = fs.id or " +
                        		"r.resourceId = concat(fst.formTypeId, '!', fst.applicationId, '!', fst.ownerId, '!', fst.tenantId))";
                queryStr += " and o.operation in ('SUBMISSION_VIEW', 'SUBMISSION_EDIT', 'EDIT') and rl in (:roles)))"; // view or edit only
            }
            queryStr += " or (0 < (select count(*) from SecuredResource r join r.operations o join o.users us";
            queryStr += " where (r.resourceId = fs.id or " +
            			"r.resourceId = concat(fst.formTypeId, '!', fst.applicationId, '!', fst.ownerId, '!', fst.tenantId))";
            queryStr += " and o.operation in ('SUBMISSION_VIEW', 'SUBMISSION_EDIT', 'EDIT') and us = :subjectId))"; // view or edit only
            queryStr += ")";
        }
        return queryStr;
    }

    /**
     * Tries the owner check and user grants first, then role grants only when the subject has
     * roles, so no role query is sent with an empty list.
     */
    public boolean isResourceAccessible(User owner, Subject subject, String resourceId, Operation... operation) {
        if(isResourceAccessibleForUser(owner, subject, resourceId, operation)) {
            return true;
        }
        return subject.getRoles() != null && !subject.getRoles().isEmpty() &&
                isResourceAccessibleForRoles(owner, subject, resourceId, operation);
    }

    public boolean isResourceAccessibleForUser(User owner, Subject subject, String resourceId, Operation... operation) {
        // Owner access needs both the id and the tenant to match; the same user id in another
        // tenant goes on to the grant query.
        if(owner.getId().equals(subject.getId()) && owner.getTenant().getId().equals(subject.getTenantId())) {
            return true; // user is the owner
        }
        String queryStr = "select 1 from SecuredResource r join r.operations o join o.users us";
        queryStr += " where r.resourceId = :resourceId and o.operation in (:ops) and us = :subjectId and r.tenantId = :tenantId";
        Query query = getEntityManager().createQuery(queryStr);
        query.setParameter("resourceId", resourceId);
        // Holding any one of the given operations is enough for a match.
        query.setParameter("ops", Arrays.asList(operation));
        query.setParameter("subjectId", subject.getId());
        query.setParameter("tenantId", subject.getTenantId());
	    @SuppressWarnings("unchecked")
		List<Object> result = query.getResultList();
	    return !result.isEmpty();
    }

    /**
     * The subject's roles must be non-empty; isResourceAccessible checks that before calling.
     */
    public boolean isResourceAccessibleForRoles(User owner, Subject subject, String resourceId, Operation... operation) {
        String queryStr = "select 1 from SecuredResource r join r.operations o join o.roles rl";
        queryStr += " where r.resourceId = :resourceId and o.operation in (:ops) and rl in (:roles) and r.tenantId = :tenantId";
        Query query = getEntityManager().createQuery(queryStr);
        query.setParameter("resourceId", resourceId);
        query.setParameter("ops", Arrays.asList(operation));
        query.setParameter("roles", subject.getRoles());
        query.setParameter("tenantId", subject.getTenantId());
        @SuppressWarnings("unchecked")
		List<Object> result = query.getResultList();
        return !result.isEmpty();
    }

    /**
     * Bucket sizes for date grouping; getDateColumn and getDateColumns map each constant to query
     * date expressions.
     */
    public enum Grouping {
        HOURLY, DAILY, MONTHLY, YEARLY;

        /**
         * Packs a Date into the same positional layout as getDateColumn, using the deprecated
         * java.util.Date getters for year, month, day and hour, and leaves out the parts finer
         * than the grouping; the final -1 branch is reached by none of the four constants.
         */
        public long getTimestamp(Date date) {
            if(this == HOURLY) {
                return date.getYear() * 1000000 + date.getMonth() * 10000 + date.getDate() * 100 + date.getHours();
            } else if(this == DAILY) {
                return date.getYear() * 1000000 + date.getMonth() * 10000 + date.getDate() * 100;
            } else if(this == MONTHLY) {
                return date.getYear() * 1000000 + date.getMonth() * 10000;
            } else if(this == YEARLY) {
                return date.getYear() * 1000000;
            } else {
                return -1;
            }
        }
    }
}
