/*
 * Checks that submission models can be stored, queried, changed and deleted through the
 * EntityManagerFactory that TeneoServicesFactory builds over an in-memory HSQLDB. Each test gets
 * its own empty database, which setUp creates and tearDown closes. The store helper builds a form
 * type with two control types and a form submission with two controls and one attachment, and
 * persists them in a single transaction. Every later read opens a fresh EntityManager, so
 * assertions see what reached the database rather than objects cached in the writing
 * EntityManager. The find helper holds the filtered form query that the first test runs several
 * times.
 */
package com.galranex.forms.submission.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galranex.forms.security.Operation;
import com.galranex.forms.security.SecuredOperation;
import com.galranex.forms.security.SecuredResource;
import com.galranex.forms.security.SecurityFactory;
import com.galranex.forms.submission.instance.ActivitySubmission;
import com.galranex.forms.submission.instance.AttachmentSubmission;
import com.galranex.forms.submission.instance.ContentData;
import com.galranex.forms.submission.instance.ControlSubmission;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.instance.SubmissionFactory;
import com.galranex.forms.submission.type.ControlSubmissionType;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.submission.type.SubmissionTypeFactory;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import javax.sql.rowset.serial.SerialBlob;

import org.hibernate.dialect.HSQLDialect;
import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Stores, queries and deletes submissions through the EntityManagerFactory of
 * TeneoServicesFactory over an in-process HSQLDB. The queries are those of FormSubmissionService
 * (which does not compile yet), run on the EntityManager the same way.
 */
public class TeneoServicesFactoryTest {

    /**
     * Built in setUp and closed in tearDown, so no factory or database outlives a single test.
     */
    private TeneoServicesFactory tsf;

    /**
     * Taken from tsf; each helper and test opens its own EntityManager from it and closes that
     * EntityManager when done.
     */
    private EntityManagerFactory emf;

    @Before
    public void setUp() {
        JDBCDataSource ds = new JDBCDataSource();
        // The random UUID suffix gives every test a separate in-memory database, so rows stored by
        // one test never show up in another.
        ds.setUrl("jdbc:hsqldb:mem:teneo" + UUID.randomUUID());
        ds.setUser("sa");
        ds.setPassword("");
        Properties props = new Properties();
        // "create" makes Hibernate build the schema from the mapped model when the factory starts,
        // on the still empty database.
        props.setProperty("hibernate.hbm2ddl.auto", "create");
        // HSQLDB folds unquoted names to upper case, as the native SQL of FormSubmissionService needs.
        props.setProperty("teneo.naming.sql_case_strategy", "uppercase");
        tsf = new TeneoServicesFactory(props, ds, new HSQLDialect());
        emf = tsf.getEntityManagerFactory();
    }

    @After
    public void tearDown() {
        tsf.close();
    }

    /**
     * Gives the control type a random id and adds it to the form type's control list, so it is
     * stored together with that type when the type is persisted.
     */
    private static ControlSubmissionType controlType(FormSubmissionType fst, String name) {
        ControlSubmissionType cst = SubmissionTypeFactory.eINSTANCE.createControlSubmissionType();
        cst.setId(UUID.randomUUID().toString());
        cst.setName(name);
        fst.getControlTypes().add(cst);
        return cst;
    }

    /**
     * The control is appended to the submission's list, so the order of calls sets the order the
     * first test checks: "first" at index 0, "last" at index 1.
     */
    private static ControlSubmission control(FormSubmission fs, ControlSubmissionType cst, String value) {
        ControlSubmission cs = SubmissionFactory.eINSTANCE.createControlSubmission();
        cs.setId(UUID.randomUUID().toString());
        cs.setControlType(cst);
        fs.getControls().add(cs);
        cs.setValue(value);
        return cs;
    }

    /** A form submission (type ft1) with controls first=Ann, last=Lee and one attachment. */
    private FormSubmission store(Date submitted) throws Exception {
        FormSubmissionType fst = SubmissionTypeFactory.eINSTANCE.createFormSubmissionType();
        fst.setId(UUID.randomUUID().toString());
        fst.setName("Form 1");
        fst.setFormTypeId("ft1");
        fst.setFormTypeVersion(1);
        fst.setTenantId("t1");
        fst.setOwnerId("o1");
        fst.setApplicationId("a1");
        ControlSubmissionType first = controlType(fst, "first");
        ControlSubmissionType last = controlType(fst, "last");

        FormSubmission fs = SubmissionFactory.eINSTANCE.createFormSubmission();
        fs.setId(UUID.randomUUID().toString());
        fs.setFormId("f1");
        fs.setSubmittedDate(submitted);
        fs.setFormType(fst);
        fs.setState(FormSubmissionState.SUBMITTED_LITERAL);
        fs.setTenantId("t1");
        fs.setProduction(true);
        control(fs, first, "Ann");
        control(fs, last, "Lee");

        // The attachment is marked transient and carries content data; only because of this does
        // the loop below persist that content data on its own.
        AttachmentSubmission as = SubmissionFactory.eINSTANCE.createAttachmentSubmission();
        as.setId(UUID.randomUUID().toString());
        as.setName("a.txt");
        as.setTransient(true);
        ContentData data = SubmissionFactory.eINSTANCE.createContentData();
        data.setId(UUID.randomUUID().toString());
        // A size of 3 matches the three UTF-8 bytes of "abc", which the first test reads back as
        // the blob length.
        data.setSize(3);
        data.setData(new SerialBlob("abc".getBytes("UTF-8")));
        as.setContentData(data);
        fs.getDocuments().add(as);

        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        // FormSubmissionService.save(FormSubmissionType) and save(FormSubmission)
        em.persist(fst);
        // The submission refers to the type persisted just before it, and its controls and
        // documents are held in its own lists.
        em.persist(fs);
        // Content data is persisted explicitly only for transient documents that have content; the
        // first test shows this row outlives the removal of the submission.
        for (DocumentSubmission d : fs.getDocuments()) {
            if (d.isTransient() && d.getContentData() != null) {
                em.persist(d.getContentData());
            }
        }
        // Commit and close before returning, so callers read through a new EntityManager.
        em.getTransaction().commit();
        em.close();
        return fs;
    }

    /** The query of FormSubmissionService.find for a form type and a submitted date range. */
    @SuppressWarnings("unchecked")
    private static List<FormSubmission> find(EntityManager em, String ftId, Date from, Date to) {
        // Joins the submission to its type through fs.formType = fst and keeps only undeleted,
        // unversioned, SUBMITTED rows of the FormSubmission or FlowSubmission class for the
        // tenant, owner and application that store sets. The date range is inclusive at both ends,
        // the exists subquery requires a matching control, and the newest submission comes first.
        String queryStr = "select fs from FormSubmission fs, FormSubmissionType fst where"
                + " fst.deleted is null and fs.deleted is null and fst.tenantId = :tenantId"
                + " and fst.ownerId = :ownerId and fs.class in ('FormSubmission','FlowSubmission')"
                + " and fst.applicationId = :appId and fs.version is null and fs.state in ('SUBMITTED')"
                + " and fst.formTypeId = :ftId and fs.submittedDate >= :from and fs.submittedDate <= :to"
                + " and fs.formType = fst"
                + " and exists (select cs.id from ControlSubmission cs, ControlSubmissionType cst"
                + " where cs.form = fs and cs.controlType = cst and cst.name = :controlName0"
                + " and cs.value = :controlValue0)"
                + " order by fs.submittedDate desc";
        Query query = em.createQuery(queryStr);
        query.setParameter("tenantId", "t1");
        query.setParameter("ownerId", "o1");
        query.setParameter("appId", "a1");
        query.setParameter("ftId", ftId);
        query.setParameter("from", from);
        query.setParameter("to", to);
        // Fixed to the "last" = "Lee" control that store adds, so any submission stored without
        // that control is left out.
        query.setParameter("controlName0", "last");
        query.setParameter("controlValue0", "Lee");
        return query.getResultList();
    }

    @Test
    public void storesQueriesAndDeletesAFormSubmission() throws Exception {
        // A fixed millisecond value lets the bounds below be computed exactly: the window from
        // 1499999999000 to 1500000001000 contains it.
        Date submitted = new Date(1500000000000L);
        FormSubmission stored = store(submitted);

        EntityManager em = emf.createEntityManager();
        List<FormSubmission> found = find(em, "ft1", new Date(submitted.getTime() - 1000),
                new Date(submitted.getTime() + 1000));
        // A single row, because the control filter is an exists subquery rather than a join, so
        // the two controls cannot repeat the submission.
        assertEquals(1, found.size());
        FormSubmission fs = found.get(0);
        assertEquals(stored.getId(), fs.getId());
        assertEquals(FormSubmissionState.SUBMITTED_LITERAL, fs.getState());
        assertTrue(fs.isProduction());
        assertEquals("ft1", fs.getFormType().getFormTypeId());
        assertEquals(2, fs.getFormType().getControlTypes().size());
        // The controls come back in order, contained by their submission.
        assertEquals(2, fs.getControls().size());
        assertEquals("Ann", fs.getControls().get(0).getValue());
        assertEquals("first", fs.getControls().get(0).getControlType().getName());
        assertEquals("Lee", fs.getControls().get(1).getValue());
        assertSame(fs, fs.getControls().get(1).getForm());
        assertSame(fs, fs.getControls().get(1).eContainer());
        assertEquals(1, fs.getDocuments().size());
        AttachmentSubmission as = (AttachmentSubmission) fs.getDocuments().get(0);
        assertEquals("a.txt", as.getName());
        assertSame(fs, as.getForm());
        // Three bytes, the "abc" stored as content data.
        assertEquals(3L, as.getContentData().getData().length());

        // other form type, other dates: nothing
        assertTrue(find(em, "ft2", new Date(0), new Date()).isEmpty());
        // The lower bound 1500000001000 is after the submission time 1500000000000, so the
        // inclusive range still misses it.
        assertTrue(find(em, "ft1", new Date(submitted.getTime() + 1000), new Date()).isEmpty());
        em.close();

        // FormSubmissionService.findById and remove(FormSubmission)
        em = emf.createEntityManager();
        em.getTransaction().begin();
        // The id may match a submission's own id or the formId of its unversioned submission; here
        // stored.getId() matches s.id, while formId is "f1".
        Query q = em.createQuery("from FormSubmission s where (s.id = :id) or (s.formId = :id and s.version is null)");
        q.setParameter("id", stored.getId());
        FormSubmission loaded = (FormSubmission) q.getResultList().get(0);
        em.remove(loaded);
        em.getTransaction().commit();
        em.close();

        em = emf.createEntityManager();
        // Searches from the epoch to now, so any submission still present would match.
        assertTrue(find(em, "ft1", new Date(0), new Date()).isEmpty());
        // Controls and documents are gone together with their submission, while the separately
        // persisted ContentData row is still there, giving a count of 1.
        assertEquals(0L, em.createQuery("select count(*) from ControlSubmission").getSingleResult());
        assertEquals(0L, em.createQuery("select count(*) from DocumentSubmission").getSingleResult());
        assertEquals(1L, em.createQuery("select count(*) from ContentData").getSingleResult());
        em.close();
    }

    @Test
    public void updatesAControlAndMarksDeletedByHql() throws Exception {
        FormSubmission stored = store(new Date());

        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        FormSubmission fs = (FormSubmission) em.createQuery("from FormSubmission where id = :id")
                .setParameter("id", stored.getId()).getSingleResult();
        // The loaded submission is managed, so changing the value and removing the second ("last")
        // control are written at commit without a merge.
        fs.getControls().get(0).setValue("Bob");
        fs.getControls().remove(1);
        em.getTransaction().commit();
        em.close();

        em = emf.createEntityManager();
        em.getTransaction().begin();
        fs = (FormSubmission) em.createQuery("from FormSubmission where id = :id").setParameter("id", stored.getId())
                .getSingleResult();
        assertEquals(1, fs.getControls().size());
        assertEquals("Bob", fs.getControls().get(0).getValue());
        // FormSubmissionService.deleteByFormId style update
        int n = em.createQuery("update FormSubmission set deleted = '1' where formId = :formId")
                .setParameter("formId", "f1").executeUpdate();
        em.getTransaction().commit();
        em.close();
        assertEquals(1, n);

        em = emf.createEntityManager();
        // The assertion passes only when the list of submissions not marked deleted is empty.
        assertNull(em.createQuery("from FormSubmission fs where fs.deleted is null").getResultList().isEmpty() ? null
                : "not deleted");
        // getSingleResult throws unless exactly one row matches, so this also shows that just the
        // one submission was marked.
        assertNotNull(em.createQuery("from FormSubmission fs where fs.deleted = '1'").getSingleResult());
        em.close();
    }

    @Test
    public void deletesAttachmentsByNativeSql() throws Exception {
        FormSubmission stored = store(new Date());
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        // FormSubmissionService.deleteAttachmentsForSubmission
        Query query = em.createNativeQuery("delete from attachmentsubmission where formsubmission_form_id = :fsId");
        query.setParameter("fsId", stored.getId());
        assertEquals(1, query.executeUpdate());
        em.getTransaction().commit();
        em.close();

        em = emf.createEntityManager();
        FormSubmission fs = (FormSubmission) em.createQuery("from FormSubmission where id = :id")
                .setParameter("id", stored.getId()).getSingleResult();
        // After reloading, the attachment is gone but both controls remain, so the statement
        // touched only the attachment table.
        assertTrue(fs.getDocuments().isEmpty());
        assertEquals(2, fs.getControls().size());
        em.close();
    }

    @Test
    public void storesFlowSubmissionsAndSecuredResources() throws Exception {
        // A flow submission has no form type and is stored PENDING, which the role query below
        // filters on.
        FlowSubmission flow = SubmissionFactory.eINSTANCE.createFlowSubmission();
        flow.setId(UUID.randomUUID().toString());
        flow.setFormId("flow1");
        flow.setTenantId("t1");
        flow.setUserIdentifier("u1");
        flow.getRoleIdentifier().add("r1");
        flow.setState(FormSubmissionState.PENDING_LITERAL);
        ActivitySubmission act = SubmissionFactory.eINSTANCE.createActivitySubmission();
        act.setId(UUID.randomUUID().toString());
        act.setActivityId("a1");
        flow.getActivities().add(act);

        // The resource's id is the flow's id, which links the grant to the submission.
        SecuredResource r = SecurityFactory.eINSTANCE.createSecuredResource();
        r.setResourceId(flow.getId());
        r.setTenantId("t1");
        SecuredOperation op = SecurityFactory.eINSTANCE.createSecuredOperation();
        op.setOperation(Operation.SUBMISSION_VIEW);
        op.getUsers().add("s1");
        op.setResource(r);

        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        em.persist(flow);
        // Only the flow and the resource are persisted explicitly; the operation query below shows
        // that the operation and its user were stored along with the resource.
        em.persist(r);
        em.getTransaction().commit();
        em.close();

        em = emf.createEntityManager();
        // FlowSubmissionService.findTasks (role) and FormSubmissionService.find (class filter)
        Query q = em.createQuery("select fs from FormSubmission fs where :roleIdentifier in elements(fs.roleIdentifier)"
                + " and fs.deleted is null and fs.tenantId = :tenantId and fs.state = :submissionState"
                + " and fs.version is null and fs.class in ('FlowSubmission') order by fs.submittedDate");
        q.setParameter("roleIdentifier", "r1");
        q.setParameter("tenantId", "t1");
        q.setParameter("submissionState", FormSubmissionState.PENDING_LITERAL);
        FlowSubmission found = (FlowSubmission) q.getSingleResult();
        assertEquals("a1", found.getActivities().get(0).getActivityId());
        assertSame(found, found.getActivities().get(0).eContainer());
        // A class filter of FormSubmission alone excludes the flow subclass, so nothing matches in
        // this database.
        assertEquals(0, em.createQuery("from FormSubmission fs where fs.class in ('FormSubmission')")
                .getResultList().size());

        // FormSubmissionService.getSecuredOperation and the user grant check
        q = em.createQuery("select o from SecuredOperation o join o.resource r left join fetch o.users us"
                + " where r.tenantId = :tenantId and r.resourceId = :resourceId and o.operation = :operation");
        q.setParameter("tenantId", "t1");
        q.setParameter("resourceId", flow.getId());
        q.setParameter("operation", Operation.SUBMISSION_VIEW);
        SecuredOperation loaded = (SecuredOperation) q.getSingleResult();
        assertEquals("s1", loaded.getUsers().get(0));
        assertEquals(flow.getId(), ((SecuredResource) loaded.getResource()).getResourceId());
        // Returns one row per grant that matches; the allowed operations are passed as a
        // collection parameter, and user "s1" matches while "s2" does not.
        q = em.createQuery("select 1 from SecuredResource r join r.operations o join o.users us"
                + " where r.resourceId = :resourceId and o.operation in (:ops) and us = :subjectId and r.tenantId = :tenantId");
        q.setParameter("resourceId", flow.getId());
        q.setParameter("ops", java.util.Arrays.asList(Operation.SUBMISSION_VIEW, Operation.EDIT));
        q.setParameter("subjectId", "s1");
        q.setParameter("tenantId", "t1");
        assertEquals(1, q.getResultList().size());
        q.setParameter("subjectId", "s2");
        assertTrue(q.getResultList().isEmpty());
        em.close();
    }
}
