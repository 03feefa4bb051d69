/*
 * Rebuilds the submission index from the database. loadAll empties the index, then reads current,
 * undeleted submissions in pages of PAGE_SIZE ordered by id. Each page runs in its own read-only
 * transaction with a fresh EntityManager and goes to SubmissionDAO.add, and commit is called once
 * after the last page.
 */
package com.obvefen.forms.insight.batch;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import com.galranex.forms.submission.instance.FormSubmission;
import com.obvefen.forms.insight.client.SubmissionDAO;

/**
 * Bulk operations on the submission index.
 */
public class BatchOperationDAO {

	private static final Logger LOGGER = LoggerFactory.getLogger(BatchOperationDAO.class);

	/** Submissions read and indexed per transaction. */
	static final int PAGE_SIZE = 200;

	private final SubmissionDAO submissionDAO;
	private final EntityManagerFactory entityManagerFactory;
	private final TransactionTemplate transactionTemplate;

	public BatchOperationDAO(SubmissionDAO submissionDAO, EntityManagerFactory entityManagerFactory,
			PlatformTransactionManager transactionManager) {
		this.submissionDAO = submissionDAO;
		this.entityManagerFactory = entityManagerFactory;
		this.transactionTemplate = new TransactionTemplate(transactionManager);
		// Every transaction this template runs only reads submissions; index writes go through
		// submissionDAO.
		this.transactionTemplate.setReadOnly(true);
	}

	/**
	 * Rebuilds the index from the database: clears it, then indexes the latest version of every
	 * submission not deleted, a page at a time.
	 *
	 * @return the number of submissions indexed
	 */
	public int loadAll() {
		LOGGER.info("Rebuilding the submission index ...");
		submissionDAO.deleteAll();
		int total = 0;
		while (true) {
			// The offset equals the rows read so far; ordering by id keeps these offsets stable
			// across separate transactions.
			final int first = total;
			Integer count = transactionTemplate.execute(new TransactionCallback<Integer>() {
				@SuppressWarnings("unchecked")
				public Integer doInTransaction(TransactionStatus status) {
					EntityManager em = entityManagerFactory.createEntityManager();
					try {
						Query query = em.createQuery(
								"from FormSubmission fs where fs.version is null and fs.deleted is null order by fs.id");
						query.setFirstResult(first);
						query.setMaxResults(PAGE_SIZE);
						List<FormSubmission> page = query.getResultList();
						submissionDAO.add(page);
						return page.size();
					} finally {
						// Closed in finally so the EntityManager is released even when the query
						// or add throws.
						em.close();
					}
				}
			});
			total += count;
			// A short page ends the loop: 450 rows give pages of 200, 200 and 50, while exactly
			// 400 rows need a third, empty page.
			if (count < PAGE_SIZE)
				break;
		}
		// Called once, after every page has been added.
		submissionDAO.commit();
		LOGGER.info("Indexed {} submissions", total);
		return total;
	}
}
