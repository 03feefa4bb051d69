package com.obvefen.forms.insight.batch;

import javax.persistence.EntityManagerFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;

import com.obvefen.forms.insight.client.SubmissionDAO;

/**
 * The bulk operations on the submission index (the Liquibase SubmissionSync change rebuilds the
 * index with them).
 */
@Configuration
public class BatchConfiguration {

	@Bean
	public BatchOperationDAO batchOperationDAO(SubmissionDAO submissionDAO, EntityManagerFactory entityManagerFactory,
			PlatformTransactionManager transactionManager) {
		return new BatchOperationDAO(submissionDAO, entityManagerFactory, transactionManager);
	}
}
