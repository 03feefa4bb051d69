package com.obvefen.forms.insight.client;

import java.io.File;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import com.obvefen.forms.insight.standin.InMemorySolrClient;

/**
 * The client of the insight server (Solr) holding the submission index, and the DAOs over it.
 * obvefen.insight.url is the Solr base URL, obvefen.insight.collection the core/collection of
 * the submissions. An empty url or "embedded" (the default) keeps the index in the program
 * (InMemorySolrClient, a stand-in for a Solr server in stubs/), saved under obvefen.insight.dir.
 */
@Configuration
public class SolrClientConfig {

	private static final Logger LOGGER = LoggerFactory.getLogger(SolrClientConfig.class);

	public static final String URL_PROPERTY = "obvefen.insight.url";
	public static final String COLLECTION_PROPERTY = "obvefen.insight.collection";
	public static final String DIR_PROPERTY = "obvefen.insight.dir";
	public static final String EMBEDDED = "embedded";

	@Bean(destroyMethod = "close")
	public SolrClient solrClient(@Value("${" + URL_PROPERTY + ":" + EMBEDDED + "}") String url,
			@Value("${obvefen.insight.connection-timeout:5000}") int connectionTimeout,
			@Value("${obvefen.insight.socket-timeout:30000}") int socketTimeout,
			@Value("${" + COLLECTION_PROPERTY + ":submissions}") String collection,
			@Value("${" + DIR_PROPERTY + ":work/insight}") String dir) {
		if (url == null || url.trim().isEmpty() || EMBEDDED.equalsIgnoreCase(url.trim())) {
			File folder = dir == null || dir.trim().isEmpty() ? null : new File(dir.trim());
			LOGGER.info("Insight server: in the program, index saved in {}", folder != null ? folder.getAbsolutePath() : "memory only");
			return new InMemorySolrClient(folder, collection);
		}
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
