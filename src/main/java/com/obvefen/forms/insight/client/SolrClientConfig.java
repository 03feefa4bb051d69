package com.obvefen.forms.insight.client;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * The client of the insight server (Solr) holding the submission index, and the DAOs over it.
 * obvefen.insight.url is the Solr base URL, obvefen.insight.collection the core/collection of
 * the submissions.
 */
@Configuration
public class SolrClientConfig {

	private static final Logger LOGGER = LoggerFactory.getLogger(SolrClientConfig.class);

	public static final String URL_PROPERTY = "obvefen.insight.url";
	public static final String COLLECTION_PROPERTY = "obvefen.insight.collection";

	@Bean(destroyMethod = "close")
	public SolrClient solrClient(@Value("${" + URL_PROPERTY + ":http://localhost:8983/solr}") String url,
			@Value("${obvefen.insight.connection-timeout:5000}") int connectionTimeout,
			@Value("${obvefen.insight.socket-timeout:30000}") int socketTimeout) {
		LOGGER.info("Insight server: {}", url);
		HttpSolrClient client = new HttpSolrClient.Builder(url).build();
		client.setConnectionTimeout(connectionTimeout);
		client.setSoTimeout(socketTimeout);
		return client;
	}

	// SubmissionSearchDAO is a SubmissionDAO too; callers asking for the type get this one.
	@Primary
	@Bean
	public SubmissionDAO submissionDAO(SolrClient solrClient,
			@Value("${" + COLLECTION_PROPERTY + ":submissions}") String collection) {
		return new SubmissionDAO(solrClient, collection);
	}

	@Bean
	public SubmissionSearchDAO submissionSearchDAO(SolrClient solrClient,
			@Value("${" + COLLECTION_PROPERTY + ":submissions}") String collection) {
		return new SubmissionSearchDAO(solrClient, collection);
	}
}
