/*
 * Indexes three form submissions through SubmissionSearchDAO into an embedded index kept in a
 * temporary folder. It then checks the per-day and open-submission counts, the processing-time
 * mean, searches with JSON rule predicates, sorting and a role filter, the type's data fields, and
 * a delete. setUp opens a fresh folder and client before each test, and tearDown closes the client
 * before removing the folder, so no index state crosses tests. The final steps close the client
 * and open a second one on the same folder, showing that the saved index is read back.
 */
package com.obvefen.forms.insight.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.apache.solr.client.solrj.SolrClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galranex.forms.submission.instance.ControlSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.instance.SubmissionFactory;
import com.galranex.forms.submission.type.ControlSubmissionType;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.submission.type.SubmissionTypeFactory;

/**
 * The submission index with the embedded (in-program) insight server that SolrClientConfig
 * gives by default: submissions indexed through SubmissionDAO are counted by the dashboard
 * queries and found by searches, and the index outlives the client (saved in its folder).
 */
public class SubmissionDAOTest {

	/**
	 * Milliseconds in a day, used to date one submission two days back.
	 */
	private static final long DAY = 86400000L;

	private File folder;
	private SolrClient client;
	private SubmissionSearchDAO dao;
	private FormSubmissionType type;

	@Before
	public void setUp() throws Exception {
		folder = Files.createTempDirectory("insight").toFile();
		// Opens the index named submissions, stored in the temporary folder; the DAO below must be
		// given the same collection name.
		client = new SolrClientConfig().solrClient("embedded", 5000, 30000, "submissions", folder.getPath());
		dao = new SubmissionSearchDAO(client, "submissions");
		// The shared type belongs to tenant t1; submissions of another tenant get their own type
		// through the static helper.
		type = type("ft1", "t1");
	}

	/**
	 * Builds a type with a single control named city. The submission helper reads
	 * getControlTypes().get(0), so city must stay the first control. The search side exposes it as
	 * the data field data_city_ss checked later.
	 */
	private static FormSubmissionType type(String id, String tenant) {
		FormSubmissionType type = SubmissionTypeFactory.eINSTANCE.createFormSubmissionType();
		type.setFormTypeId(id);
		type.setApplicationId("a1");
		type.setOwnerId("u1");
		type.setTenantId(tenant);
		type.setName("Order");
		ControlSubmissionType city = SubmissionTypeFactory.eINSTANCE.createControlSubmissionType();
		city.setName("city");
		city.setLabel("City");
		type.getControlTypes().add(city);
		return type;
	}

	@After
	public void tearDown() throws Exception {
		client.close();
		for (File f : folder.listFiles())
			f.delete();
		folder.delete();
	}

	/**
	 * Shortcut for submissions of the shared t1 type.
	 */
	private FormSubmission submission(String id, String tenant, FormSubmissionState state, Date submitted, String city) {
		return submission(id, tenant, type, state, submitted, city);
	}

	private static FormSubmission submission(String id, String tenant, FormSubmissionType type, FormSubmissionState state,
			Date submitted, String city) {
		FormSubmission fs = SubmissionFactory.eINSTANCE.createFormSubmission();
		// The submission id gets a "-v1" suffix while the form id stays bare. The index keys its
		// documents by the form id, as the hit with id f2 and the getById lookup of f1 show.
		fs.setId(id + "-v1");
		fs.setFormId(id);
		fs.setTenantId(tenant);
		fs.setFormType(type);
		fs.setState(state);
		// Created one hour (3600000 ms) before submission, which gives the 3600-second processing
		// time asserted for f1.
		fs.setCreated(new Date(submitted.getTime() - 3600000L));
		fs.setSubmittedDate(submitted);
		ControlSubmission cs = SubmissionFactory.eINSTANCE.createControlSubmission();
		cs.setControlType(type.getControlTypes().get(0));
		cs.setValue(city);
		fs.getControls().add(cs);
		return fs;
	}

	@Test
	public void indexesCountsAndSearches() throws Exception {
		// Pings the index before any save.
		dao.ping(); // the configuration check's insight row
		Date now = new Date();
		dao.save(submission("f1", "t1", FormSubmissionState.SUBMITTED_LITERAL, now, "Springfield"), null);
		dao.save(submission("f2", "t1", FormSubmissionState.SAVED_LITERAL, new Date(now.getTime() - 2 * DAY), "Shelbyville"), null);
		// f3 belongs to tenant t2 with its own type ft2, so every t1 query below must leave it
		// out.
		dao.save(submission("f3", "t2", type("ft2", "t2"), FormSubmissionState.SUBMITTED_LITERAL, now, "Springfield"), null);

		// per day over the last 7 days: 8 days, today 1, two days ago 1 (the other tenant not counted)
		JSONObject perDay = dao.countSubmissionsPerDay("t1", 7, null);
		// Two t1 submissions fall in the window: f1 today and f2 two days back.
		assertEquals(2, perDay.getInt("count"));
		JSONArray days = perDay.getJSONArray("results");
		// Seven days back plus today gives eight buckets, oldest first: index 7 is today, 6 is
		// yesterday and 5 is two days ago.
		assertEquals(8, days.length());
		// A bucket's date is the UTC day, the yyyy-MM-dd prefix of the ISO-8601 instant.
		assertEquals(now.toInstant().toString().substring(0, 10), days.getJSONObject(7).getString("date"));
		assertEquals(1, days.getJSONObject(7).getInt("count"));
		assertEquals(0, days.getJSONObject(6).getInt("count"));
		assertEquals(1, days.getJSONObject(5).getInt("count"));

		// open submissions per type, with the type's name
		JSONObject active = dao.countActiveSubmissionsByType("t1");
		// Only f2 is SAVED, so there is one open submission and one row, for type ft1.
		assertEquals(1, active.getInt("count"));
		JSONObject row = active.getJSONArray("results").getJSONObject(0);
		// The row name joins the form type id, application id and owner id with '!'. So ft1, a1
		// and u1 give ft1!a1!u1, the same key that findSubmissions and dataFields take.
		assertEquals("ft1!a1!u1", row.getString("name"));
		assertEquals("Order", row.getString("typename"));
		assertEquals(1, row.getInt("count"));

		// processing time of the completed ones: an hour
		JSONObject times = dao.processingTimeByType("t1", 7);
		// Only the SUBMITTED f1 counts as completed; its created-to-submitted gap is one hour, so
		// the mean is 3600 seconds.
		assertEquals(1, times.getInt("count"));
		assertEquals(3600.0, times.getJSONArray("results").getJSONObject(0).getDouble("mean"), 0.001);

		// search: data field begins with "Spring"; sorted; a field list
		JSONObject predicate = new JSONObject().put("condition", "AND").put("rules",
				new JSONArray().put(new JSONObject().put("field", "data_city_ss").put("operator", "begins_with").put("value", "Spring")));
		// The arguments are the tenant, the type key, a user and role list (null here; the access
		// check below fills them), the returned fields, the predicate, the sort, the start and the
		// row count.
		JSONObject found = dao.findSubmissions("t1", "ft1!a1!u1", null, null, Arrays.asList("state_s", "data_city_ss"),
				predicate, null, 0, 10);
		assertEquals(1, found.getInt("count"));
		JSONObject hit = found.getJSONArray("results").getJSONObject(0);
		assertEquals("f1", hit.getString("instanceid"));
		assertEquals("Springfield", hit.getJSONArray("data_city_ss").getString(0));
		// The field list names only state_s and data_city_ss, so the hit carries no submission
		// date.
		assertTrue(hit.isNull("submitteddate") || !hit.has("submitteddate"));

		// not_equal on the state, and an access filter by role: nothing assigned to r9
		predicate = new JSONObject().put("rules", new JSONArray()
				.put(new JSONObject().put("field", "state_s").put("operator", "not_equal").put("value", "SUBMITTED")));
		// With no "condition" key the single rule still applies; among t1's submissions only f2 is
		// not SUBMITTED.
		found = dao.findSubmissions("t1", null, null, null, null, predicate, new JSONArray().put(
				new JSONObject().put("field", "submitteddate").put("order", "desc")), 0, 10);
		assertEquals(1, found.getInt("count"));
		assertEquals("f2", found.getJSONArray("results").getJSONObject(0).getString("id"));
		// A user holding role r9, with nothing assigned to it, finds none of t1's submissions.
		assertEquals(0, dao.findSubmissions("t1", null, "someone", Arrays.asList("r9"), null, null, null, 0, 10).getInt("count"));

		// the fields of the type
		assertEquals("data_city_ss", dao.dataFields("t1", "ft1!a1!u1").get(0).id);

		// removed, then the index read back from its folder by a new client
		dao.delete(submission("f1", "t1", FormSubmissionState.SUBMITTED_LITERAL, now, "Springfield"));
		// The first client is closed before a second one opens the same folder.
		client.close();
		client = new SolrClientConfig().solrClient("", 5000, 30000, "submissions", folder.getPath());
		dao = new SubmissionSearchDAO(client, "submissions");
		// Only f2 remains for t1, while t2's f3 is untouched by the delete.
		assertEquals(1, dao.countSubmissionsPerDay("t1", 7, null).getInt("count"));
		assertEquals(1, dao.countSubmissionsPerDay("t2", 7, null).getInt("count"));
		// The document of f1, keyed by its form id, is gone after reopening.
		assertNull(client.getById("submissions", "f1"));
	}
}
