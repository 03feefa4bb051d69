/*
 * Maintains a search index of form and flow submissions and answers dashboard queries over it,
 * returning results as JSON objects. Indexing turns each submission into a submission document, an
 * optional task document for a flow's current activity, and one field document per non-sensitive
 * control of its type. Every write goes through the shared client and collection and throws
 * InsightException on server or I/O failure. Query methods start from a tenant/kind/type filter
 * built by query(), add their own filters, and hand off to facet, perDay, stats or list, which run
 * execute and shape the JSON.
 */
package com.obvefen.forms.insight.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.FieldStatsInfo;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.RangeFacet;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galranex.forms.submission.instance.ActivitySubmission;
import com.galranex.forms.submission.instance.ControlSubmission;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.type.ActivitySubmissionType;
import com.galranex.forms.submission.type.ControlSubmissionType;
import com.galranex.forms.submission.type.FormSubmissionType;

/**
 * The submission index of the insight server (Solr): keeps one document per submission (the
 * latest version of a form/flow instance), one per task (flow activity) the instance went through,
 * and one per data field of each type, and answers the dashboard queries over them.
 * <p>
 * Field names use the suffixes of Solr's default dynamic fields (_s string, _ss strings, _b
 * boolean, _dt date, _l long, _t text), so a collection created from the default configset
 * holds the index. Every query is limited to one tenant. A failing server raises
 * {@link InsightException}.
 */
public class SubmissionDAO {

	/**
	 * Used only by toTask, to log at debug level when a task's earlier start date cannot be read.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SubmissionDAO.class);

	// document kinds
	public static final String KIND = "kind_s";
	/**
	 * The three values of KIND. Every query filters on one of them, so the submission, task and
	 * field documents share one collection without mixing in results.
	 */
	public static final String KIND_SUBMISSION = "submission";
	public static final String KIND_TASK = "task";
	public static final String KIND_FIELD = "field";

	// submission fields
	public static final String ID = "id";
	/**
	 * The names of INSTANCE_ID and SUBMITTED_DATE have no dynamic-field suffix, unlike the other
	 * names here.
	 */
	public static final String TENANT_ID = "tenantid_s";
	public static final String TYPE_ID = "typeid_s";
	public static final String TYPE_NAME = "typename_s";
	public static final String APP_ID = "appid_s";
	public static final String OWNER_ID = "ownerid_s";
	/**
	 * Holds the form id on both submission and task documents; delete matches on it to remove an
	 * instance together with all of its tasks.
	 */
	public static final String INSTANCE_ID = "instanceid";
	public static final String SUBMISSION_ID = "submissionid_s";
	public static final String STATE = "state_s";
	public static final String ERROR = "error_b";
	public static final String ERROR_DESCRIPTION = "errordescription_t";
	public static final String LOCKED = "locked_b";
	public static final String LOCK_USER = "lockuser_s";
	public static final String SUBMITTER = "submitter_s";
	public static final String ASSIGNEE = "assignee_s";
	public static final String ROLES = "roles_ss";
	public static final String SUBMITTED_DATE = "submitteddate";
	public static final String CREATED = "created_dt";
	public static final String UPDATED = "updated_dt";
	public static final String PROCESSING_TIME = "processingtime_l";
	public static final String ACTIVITY = "activity_s";
	public static final String DESCRIPTION = "description_t";
	public static final String BASE_URL = "baseurl_s";

	// task fields
	public static final String TASK_STARTED = "started_dt";
	public static final String TASK_ENDED = "ended_dt";

	// field fields
	public static final String FIELD_ID = "fieldid_s";
	public static final String FIELD_NAME = "fieldname_s";
	public static final String FIELD_CT_ID = "fieldctid_s";
	public static final String FIELD_DISPLAY_TYPE = "fielddisplaytype_s";

	/** Prefix of the data fields: the values of the controls, by control name. */
	public static final String DATA_PREFIX = "data_";
	/**
	 * dataField wraps a sanitised control name between DATA_PREFIX and this suffix, so data fields
	 * are multi-valued strings, and toJson always returns them as arrays.
	 */
	public static final String DATA_SUFFIX = "_ss";

	/** Submission date field of the schema (a date); the name the query screens sort on. */
	static final String[] ACTIVE_STATES = { FormSubmissionState.SAVED_LITERAL.getName(),
			FormSubmissionState.PENDING_LITERAL.getName(), FormSubmissionState.WAITING_LITERAL.getName() };
	/**
	 * Both arrays hold state names and are OR-ed, escaped, into STATE filters by or().
	 */
	static final String[] FINAL_STATES = { FormSubmissionState.SUBMITTED_LITERAL.getName(),
			FormSubmissionState.ABORTED_LITERAL.getName() };

	/**
	 * Facet lists hold at most this many values, so a tenant with more types, assignees or tasks
	 * gets a truncated list.
	 */
	private static final int MAX_FACETS = 1000;

	/**
	 * The client and collection are shared by every read and write of this class and its subclass.
	 */
	protected final SolrClient solrClient;
	protected final String collection;

	public SubmissionDAO(SolrClient solrClient, String collection) {
		this.solrClient = solrClient;
		this.collection = collection;
	}

	/**
	 * @throws InsightException when the server does not answer
	 */
	public void ping() {
		// Runtime exceptions from the client are wrapped as well, so callers only ever see
		// InsightException.
		try {
			solrClient.ping();
		} catch (SolrServerException | IOException e) {
			throw new InsightException("The insight server does not answer", e);
		} catch (RuntimeException e) {
			throw new InsightException("The insight server does not answer", e);
		}
	}

	// ---- indexing --------------------------------------------------------------------------

	/**
	 * Indexes the submission (replacing the entry of its instance), the task its flow is at, and
	 * the data fields of its type.
	 *
	 * @param baseUrl the server base URL of the request that saved it, may be null
	 */
	public void save(FormSubmission fs, String baseUrl) {
		// A submission without a form id or tenant id is skipped silently, since the form id
		// becomes the document id and every query filters on the tenant.
		if (fs == null || fs.getFormId() == null || fs.getTenantId() == null)
			return;
		List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		Date now = new Date();
		// The same now is used for the submission and its task, so the task's end date equals the
		// submission's UPDATED date.
		SolrInputDocument doc = toDocument(fs, now);
		if (baseUrl != null)
			doc.setField(BASE_URL, baseUrl);
		docs.add(doc);
		// Only save builds a task document; the bulk add below does not.
		SolrInputDocument task = toTask(fs, now);
		if (task != null)
			docs.add(task);
		// Field documents are rewritten on each save; their ids depend only on type and control
		// name, so they replace the earlier ones.
		docs.addAll(toFields(fs));
		try {
			// Commits after each save so that dashboards see the change at once; bulk loads use
			// add plus commit instead.
			solrClient.add(collection, docs);
			solrClient.commit(collection);
		} catch (SolrServerException | IOException e) {
			throw new InsightException("Could not index submission " + fs.getId(), e);
		}
	}

	/** Removes the instance of the submission (and its tasks) from the index. */
	public void delete(FormSubmission fs) {
		// Field documents are left in place: they belong to the type, not to the instance.
		if (fs == null || fs.getFormId() == null)
			return;
		try {
			// For a form id F the query is (instanceid:F) AND (kind_s:(submission OR task)), with
			// F escaped.
			solrClient.deleteByQuery(collection, "(" + INSTANCE_ID + ":" + q(fs.getFormId()) + ") AND (" + KIND + ":("
					+ KIND_SUBMISSION + " OR " + KIND_TASK + "))");
			solrClient.commit(collection);
		} catch (SolrServerException | IOException e) {
			throw new InsightException("Could not remove submission " + fs.getId() + " from the index", e);
		}
	}

	/**
	 * Removes the entries of the types of an owner; a null id widens the scope as in
	 * SubmissionTypeEvent (a null tenant removes everything).
	 */
	public void deleteTypes(String tenantId, String userId, String appId, String formTypeId) {
		// Each id narrows the query only if all ids before it are present. For example, tenant T
		// with a null user yields "*:* AND tenantid_s:T" and ignores appId and formTypeId.
		StringBuilder sb = new StringBuilder("*:*");
		if (tenantId != null) {
			sb.append(" AND ").append(TENANT_ID).append(':').append(q(tenantId));
			if (userId != null) {
				sb.append(" AND ").append(OWNER_ID).append(':').append(q(userId));
				if (appId != null) {
					sb.append(" AND ").append(APP_ID).append(':').append(q(appId));
					if (formTypeId != null)
						sb.append(" AND ").append(TYPE_ID).append(':')
								.append(q(DocumentTypeId.value(formTypeId, appId, userId)));
				}
			}
		}
		try {
			solrClient.deleteByQuery(collection, sb.toString());
			solrClient.commit(collection);
		} catch (SolrServerException | IOException e) {
			throw new InsightException("Could not remove submission types from the index", e);
		}
	}

	/** Removes every entry of the index. */
	public void deleteAll() {
		try {
			solrClient.deleteByQuery(collection, "*:*");
			solrClient.commit(collection);
		} catch (SolrServerException | IOException e) {
			throw new InsightException("Could not clear the index", e);
		}
	}

	/**
	 * Adds submissions in one request without committing (bulk loads call {@link #commit()}).
	 */
	public void add(Collection<? extends FormSubmission> submissions) {
		// Indexes submission and field documents only, with no task documents, and does not
		// commit, so the new entries stay invisible until commit() runs.
		List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>(submissions.size());
		Date now = new Date();
		for (FormSubmission fs : submissions) {
			// Uses the same skip rule as save, except that a null element here throws
			// NullPointerException.
			if (fs.getFormId() == null || fs.getTenantId() == null)
				continue;
			docs.add(toDocument(fs, now));
			docs.addAll(toFields(fs));
		}
		// An empty batch sends no request to the server.
		if (docs.isEmpty())
			return;
		try {
			solrClient.add(collection, docs);
		} catch (SolrServerException | IOException e) {
			throw new InsightException("Could not index submissions", e);
		}
	}

	/**
	 * Makes every entry added since the last commit searchable.
	 */
	public void commit() {
		try {
			solrClient.commit(collection);
		} catch (SolrServerException | IOException e) {
			throw new InsightException("Could not commit the index", e);
		}
	}

	/**
	 * Builds the submission document. Because its id is the form id, indexing a newer version of
	 * the same instance overwrites the earlier one.
	 */
	static SolrInputDocument toDocument(FormSubmission fs, Date now) {
		SolrInputDocument doc = new SolrInputDocument();
		// ID and INSTANCE_ID both hold the form id, while SUBMISSION_ID holds the id of this
		// version; findTaskSubmissions loads entities by that id.
		doc.setField(ID, fs.getFormId());
		doc.setField(KIND, KIND_SUBMISSION);
		doc.setField(INSTANCE_ID, fs.getFormId());
		doc.setField(SUBMISSION_ID, fs.getId());
		doc.setField(TENANT_ID, fs.getTenantId());
		FormSubmissionType type = fs.getFormType();
		if (type != null) {
			doc.setField(TYPE_ID, DocumentTypeId.value(type));
			doc.setField(TYPE_NAME, type.getName());
			doc.setField(APP_ID, type.getApplicationId());
			doc.setField(OWNER_ID, type.getOwnerId());
		}
		if (fs.getState() != null)
			doc.setField(STATE, fs.getState().getName());
		// A submission counts as an error when its error flag is set or its state is ERROR, so the
		// error queries catch both cases.
		boolean error = Boolean.TRUE.equals(fs.getError()) || fs.getState() == FormSubmissionState.ERROR_LITERAL;
		doc.setField(ERROR, error);
		doc.setField(ERROR_DESCRIPTION, fs.getErrorDescription());
		// Locked is derived from the presence of a lock date, not from the lock user.
		doc.setField(LOCKED, fs.getLockDate() != null);
		doc.setField(LOCK_USER, fs.getLockUserIdentifier());
		doc.setField(SUBMITTER, fs.getSubmitterId());
		doc.setField(ASSIGNEE, fs.getUserIdentifier());
		// Expects a non-null role collection; an empty one leaves the ROLES field out, so role
		// facets and role filters do not match it.
		if (!fs.getRoleIdentifier().isEmpty())
			doc.setField(ROLES, new ArrayList<String>(fs.getRoleIdentifier()));
		// Falls back to now when there is no submitted date, so every document can be sorted and
		// bucketed by day on SUBMITTED_DATE.
		doc.setField(SUBMITTED_DATE, fs.getSubmittedDate() != null ? fs.getSubmittedDate() : now);
		doc.setField(CREATED, fs.getCreated() != null ? fs.getCreated() : now);
		// UPDATED is always the indexing time, not a date taken from the submission.
		doc.setField(UPDATED, now);
		doc.setField(PROCESSING_TIME, fs.getAgeOrDuration());
		doc.setField(DESCRIPTION, fs.getDescription());
		ActivitySubmissionType at = currentActivity(fs);
		if (at != null)
			doc.setField(ACTIVITY, at.getActivityName());
		// Control values become searchable data fields, and addField accumulates the values of
		// controls that share a name into one multi-valued field.
		for (ControlSubmission cs : fs.getControls()) {
			ControlSubmissionType ct = cs.getControlType();
			// Skips sensitive controls and controls with no type, name or value, so no document is
			// written for them.
			if (ct == null || ct.getName() == null || ct.isSensitive() || cs.getValue() == null)
				continue;
			// For example, a control named "First name" is stored under data_First_name_ss.
			doc.addField(dataField(ct.getName()), cs.getValue());
		}
		return doc;
	}

	/**
	 * The task (activity) a flow instance is at: started when first seen, ended at the latest
	 * save; its processing time is the time between.
	 */
	private SolrInputDocument toTask(FormSubmission fs, Date now) {
		// A null activity means this is not a flow, or its current activity is unknown, so the
		// cast below is reached only for FlowSubmission.
		ActivitySubmissionType at = currentActivity(fs);
		if (at == null)
			return null;
		// The id is formId!activityId, which gives one task document per activity of an instance;
		// saving again at the same activity overwrites that document.
		String taskId = fs.getFormId() + "!" + ((FlowSubmission) fs).getCurrentActivityId();
		Date started = null;
		try {
			// Reads the earlier task document so that its start date is kept across saves. A
			// failed or missing lookup is not fatal and only restarts the clock at now.
			SolrDocument existing = solrClient.getById(collection, taskId);
			if (existing != null)
				started = (Date) existing.getFirstValue(TASK_STARTED);
		} catch (SolrServerException | IOException | RuntimeException e) {
			LOGGER.debug("No task entry for {}", taskId, e);
		}
		// The first save at an activity starts and ends the task at now, giving a processing time
		// of 0.
		if (started == null)
			started = now;
		SolrInputDocument doc = new SolrInputDocument();
		doc.setField(ID, taskId);
		doc.setField(KIND, KIND_TASK);
		doc.setField(INSTANCE_ID, fs.getFormId());
		doc.setField(TENANT_ID, fs.getTenantId());
		if (fs.getFormType() != null)
			doc.setField(TYPE_ID, DocumentTypeId.value(fs.getFormType()));
		doc.setField(ACTIVITY, at.getActivityName());
		doc.setField(ASSIGNEE, fs.getUserIdentifier());
		doc.setField(TASK_STARTED, started);
		doc.setField(TASK_ENDED, now);
		// Processing time is given in whole seconds. For example, started at 10:00:00 and saved at
		// 11:30:00 gives 5400.
		doc.setField(PROCESSING_TIME, (now.getTime() - started.getTime()) / 1000L);
		return doc;
	}

	/**
	 * Builds one field document per non-sensitive named control of the type; the dataFields search
	 * in the subclass lists these documents.
	 */
	private static List<SolrInputDocument> toFields(FormSubmission fs) {
		List<SolrInputDocument> l = new ArrayList<SolrInputDocument>();
		FormSubmissionType type = fs.getFormType();
		// When the type yields no id, no field documents are written.
		String typeId = DocumentTypeId.value(type);
		if (typeId == null)
			return l;
		for (ControlSubmissionType ct : type.getControlTypes()) {
			if (ct.getName() == null || ct.isSensitive())
				continue;
			SolrInputDocument doc = new SolrInputDocument();
			// The id typeId!controlName is stable, so re-indexing replaces the document instead of
			// adding a duplicate.
			doc.setField(ID, typeId + "!" + ct.getName());
			doc.setField(KIND, KIND_FIELD);
			doc.setField(TENANT_ID, fs.getTenantId());
			doc.setField(TYPE_ID, typeId);
			doc.setField(FIELD_ID, dataField(ct.getName()));
			// The display name is the label when it is non-empty, otherwise the control name.
			doc.setField(FIELD_NAME, ct.getLabel() != null && ct.getLabel().length() > 0 ? ct.getLabel() : ct.getName());
			doc.setField(FIELD_CT_ID, ct.getControlTypeId());
			doc.setField(FIELD_DISPLAY_TYPE, "text");
			l.add(doc);
		}
		return l;
	}

	/**
	 * Returns the type of the activity whose id equals the flow's current activity id, or null for
	 * plain forms or when there is no match.
	 */
	private static ActivitySubmissionType currentActivity(FormSubmission fs) {
		if (!(fs instanceof FlowSubmission))
			return null;
		FlowSubmission fls = (FlowSubmission) fs;
		if (fls.getCurrentActivityId() == null)
			return null;
		// Activities without a type are passed over, and the first match wins.
		for (ActivitySubmission as : fls.getActivities()) {
			if (fls.getCurrentActivityId().equals(as.getActivityId()) && as.getActivityType() != null)
				return as.getActivityType();
		}
		return null;
	}

	/**
	 * Each character outside letters, digits and underscore becomes an underscore, so the result
	 * is a valid field name; for example, "a-b.c" gives data_a_b_c_ss.
	 */
	static String dataField(String controlName) {
		return DATA_PREFIX + controlName.replaceAll("[^A-Za-z0-9_]", "_") + DATA_SUFFIX;
	}

	// ---- dashboard queries -----------------------------------------------------------------

	/** Open (saved, pending, waiting) submissions per type: {count, results:[{typeid, count}]}. */
	public JSONObject countActiveSubmissionsByType(String tenantId) throws JSONException {
		// With a null type id, query() adds no type filter, so all types of the tenant are
		// counted.
		SolrQuery query = query(tenantId, KIND_SUBMISSION, null);
		query.addFilterQuery(STATE + ":(" + or(ACTIVE_STATES) + ")");
		return facet(query, TYPE_ID);
	}

	/** Open submissions of a type per assignee (user or, for unassigned tasks, role). */
	public JSONObject countActiveSubmissionsForTypeByAssignee(String tenantId, String typeId) throws JSONException {
		// Rows are set to 0 because only numFound and the facet counts are used.
		SolrQuery query = query(tenantId, KIND_SUBMISSION, typeId);
		query.addFilterQuery(STATE + ":(" + or(ACTIVE_STATES) + ")");
		query.setRows(0);
		query.setFacet(true).setFacetMinCount(1).setFacetLimit(MAX_FACETS);
		// Faceting on both fields in one request gives per-user and per-role counts; a submission
		// with several roles counts once for each role.
		query.addFacetField(ASSIGNEE, ROLES);
		QueryResponse r = execute(query);
		JSONObject result = new JSONObject();
		result.put("count", r.getResults().getNumFound());
		result.put("users", counts(r.getFacetField(ASSIGNEE)));
		result.put("roles", counts(r.getFacetField(ROLES)));
		return result;
	}

	/**
	 * Returns a page of open submissions of the type, newest first.
	 */
	public JSONObject getActiveSubmissionsForType(String tenantId, String typeId, int start, int rows)
			throws JSONException {
		SolrQuery query = query(tenantId, KIND_SUBMISSION, typeId);
		query.addFilterQuery(STATE + ":(" + or(ACTIVE_STATES) + ")");
		return list(query, start, rows);
	}

	/** Error submissions of the last days, per type. */
	public JSONObject countErrorSubmissionsForPeriod(String tenantId, int days, String typeId) throws JSONException {
		// A null typeId covers every type.
		SolrQuery query = query(tenantId, KIND_SUBMISSION, typeId);
		query.addFilterQuery(ERROR + ":true");
		// NOW/DAY rounds down to the start of the current day, so days=7 covers the seven whole
		// days before today plus today so far.
		query.addFilterQuery(SUBMITTED_DATE + ":[NOW/DAY-" + days + "DAYS TO *]");
		return facet(query, TYPE_ID);
	}

	/**
	 * Counts error submissions for each day of the period; days with no errors still appear, with
	 * count 0.
	 */
	public JSONObject countErrorSubmissionsPerDay(String tenantId, int days, String typeId) throws JSONException {
		SolrQuery query = query(tenantId, KIND_SUBMISSION, typeId);
		query.addFilterQuery(ERROR + ":true");
		return perDay(query, days);
	}

	public JSONObject getErrorSubmissionsByTypeAndDate(String tenantId, String typeId, String startDate, String endDate,
			int start, int rows) throws JSONException {
		SolrQuery query = query(tenantId, KIND_SUBMISSION, typeId);
		query.addFilterQuery(ERROR + ":true");
		query.addFilterQuery(dateRange(SUBMITTED_DATE, startDate, endDate));
		return list(query, start, rows);
	}

	/**
	 * Counts all submissions per day, with no state filter.
	 */
	public JSONObject countSubmissionsPerDay(String tenantId, int days, String typeId) throws JSONException {
		return perDay(query(tenantId, KIND_SUBMISSION, typeId), days);
	}

	/** Submissions of one day (yyyy-MM-dd), per type. */
	public JSONObject countSubmissionsByTypeForDate(String tenantId, String date) throws JSONException {
		// Passing the same day as start and end makes dateRange cover that whole day, from its
		// first to its last millisecond.
		SolrQuery query = query(tenantId, KIND_SUBMISSION, null);
		query.addFilterQuery(dateRange(SUBMITTED_DATE, date, date));
		return facet(query, TYPE_ID);
	}

	public JSONObject getSubmissionsByTypeAndDate(String tenantId, String typeId, String startDate, String endDate,
			int start, int rows) throws JSONException {
		SolrQuery query = query(tenantId, KIND_SUBMISSION, typeId);
		query.addFilterQuery(dateRange(SUBMITTED_DATE, startDate, endDate));
		return list(query, start, rows);
	}

	/** Completed (submitted or aborted) submissions. */
	public JSONObject getFinalSubmissionsByTypeAndDate(String tenantId, String typeId, String startDate,
			String endDate, int start, int rows) throws JSONException {
		// Completed means SUBMITTED or ABORTED, filtered on state before the date range.
		SolrQuery query = query(tenantId, KIND_SUBMISSION, typeId);
		query.addFilterQuery(STATE + ":(" + or(FINAL_STATES) + ")");
		query.addFilterQuery(dateRange(SUBMITTED_DATE, startDate, endDate));
		return list(query, start, rows);
	}

	/** Processing time (seconds) of the submissions completed in the last days, per type. */
	public JSONObject processingTimeByType(String tenantId, int days) throws JSONException {
		// Statistics are taken over PROCESSING_TIME of completed submissions and grouped by type.
		SolrQuery query = query(tenantId, KIND_SUBMISSION, null);
		query.addFilterQuery(STATE + ":(" + or(FINAL_STATES) + ")");
		query.addFilterQuery(SUBMITTED_DATE + ":[NOW/DAY-" + days + "DAYS TO *]");
		return stats(query, TYPE_ID);
	}

	/** Processing time (seconds) of the tasks of a type in the last days, per task. */
	public JSONObject processingTimeForTypeByTask(String tenantId, int days, String typeId) throws JSONException {
		// Tasks are matched by the date they last ended, not by when they started.
		SolrQuery query = query(tenantId, KIND_TASK, typeId);
		query.addFilterQuery(TASK_ENDED + ":[NOW/DAY-" + days + "DAYS TO *]");
		return stats(query, ACTIVITY);
	}

	/**
	 * How the processing times of the tasks of a type spread, per task: the number of tasks that
	 * took up to an hour, a day, a week and longer.
	 */
	public JSONObject processingTimeDistForTypeByTask(String tenantId, int days, String typeId) throws JSONException {
		// The upper bounds in seconds are one hour (3600), one day (86400) and one week (604800),
		// and names holds one more entry than bounds for the open-ended last bucket.
		long[] bounds = { 3600L, 86400L, 7 * 86400L };
		String[] names = { "hour", "day", "week", "longer" };
		JSONObject result = new JSONObject();
		JSONArray results = new JSONArray();
		long lower = 0;
		Map<String, JSONObject> byTask = new java.util.LinkedHashMap<String, JSONObject>();
		// Runs one faceted query per bucket, four in total. The ranges are [0 TO 3599], [3600 TO
		// 86399], [86400 TO 604799] and [604800 TO *].
		for (int i = 0; i <= bounds.length; i++) {
			SolrQuery query = query(tenantId, KIND_TASK, typeId);
			query.addFilterQuery(TASK_ENDED + ":[NOW/DAY-" + days + "DAYS TO *]");
			// The upper bound is bounds[i]-1, so a task of exactly 3600 seconds falls into "day",
			// not "hour".
			query.addFilterQuery(PROCESSING_TIME + ":[" + lower + " TO " + (i < bounds.length ? bounds[i] - 1 : "*") + "]");
			query.setRows(0);
			query.setFacet(true).setFacetMinCount(1).setFacetLimit(MAX_FACETS).addFacetField(ACTIVITY);
			QueryResponse r = execute(query);
			FacetField ff = r.getFacetField(ACTIVITY);
			if (ff != null && ff.getValues() != null) {
				for (FacetField.Count c : ff.getValues()) {
					JSONObject task = byTask.get(c.getName());
					// A task first seen in a later bucket still gets all four keys, with 0 in the
					// buckets where it did not appear.
					if (task == null) {
						task = new JSONObject().put("task", c.getName());
						for (String n : names)
							task.put(n, 0);
						byTask.put(c.getName(), task);
					}
					// The LinkedHashMap keeps tasks in the order they were first seen across the
					// buckets.
					task.put(names[i], c.getCount());
				}
			}
			// The next bucket starts where this one ended.
			if (i < bounds.length)
				lower = bounds[i];
		}
		for (JSONObject task : byTask.values())
			results.put(task);
		result.put("results", results);
		return result;
	}

	// ---- helpers ---------------------------------------------------------------------------

	protected SolrQuery query(String tenantId, String kind, String typeId) {
		// The tenant filter is always added; q escapes the tenant id, but a null tenant id is not
		// checked for here.
		SolrQuery query = new SolrQuery("*:*");
		query.addFilterQuery(TENANT_ID + ":" + q(tenantId));
		query.addFilterQuery(KIND + ":" + kind);
		if (typeId != null)
			query.addFilterQuery(TYPE_ID + ":" + q(typeId));
		return query;
	}

	/**
	 * Only server and I/O errors are wrapped, and the message includes the query.
	 */
	protected QueryResponse execute(SolrQuery query) {
		try {
			return solrClient.query(collection, query);
		} catch (SolrServerException | IOException e) {
			throw new InsightException("Insight query failed: " + query, e);
		}
	}

	/**
	 * Returns {count, results:[{name, count}]} and, when faceting on type, adds a typename to each
	 * entry.
	 */
	private JSONObject facet(SolrQuery query, String field) throws JSONException {
		query.setRows(0);
		query.setFacet(true).setFacetMinCount(1).setFacetLimit(MAX_FACETS).addFacetField(field);
		// The TYPE_ID,TYPE_NAME pivot returns the names that go with each type id in the same
		// request.
		if (TYPE_ID.equals(field))
			query.addFacetPivotField(TYPE_ID + "," + TYPE_NAME);
		QueryResponse r = execute(query);
		JSONObject result = new JSONObject();
		result.put("count", r.getResults().getNumFound());
		JSONArray results = counts(r.getFacetField(field));
		// Each type id's name is taken from its first pivot child; if none is found, org.json's
		// put with null leaves out the typename key.
		if (TYPE_ID.equals(field) && r.getFacetPivot() != null) {
			// add the type names
			Map<String, String> names = new java.util.HashMap<String, String>();
			List<org.apache.solr.client.solrj.response.PivotField> pivots = r.getFacetPivot().get(TYPE_ID + "," + TYPE_NAME);
			if (pivots != null) {
				for (org.apache.solr.client.solrj.response.PivotField p : pivots) {
					// Pivot children are sorted by count by default, so when one type id carries
					// several names the most frequent one is used.
					if (p.getPivot() != null && !p.getPivot().isEmpty())
						names.put(String.valueOf(p.getValue()), String.valueOf(p.getPivot().get(0).getValue()));
				}
			}
			for (int i = 0; i < results.length(); i++) {
				JSONObject o = results.getJSONObject(i);
				// The facet name is the type id, so it serves as the lookup key.
				o.put("typename", names.get(o.getString("name")));
			}
		}
		result.put("results", results);
		return result;
	}

	/**
	 * Returns an empty array when the facet is absent.
	 */
	private static JSONArray counts(FacetField ff) throws JSONException {
		JSONArray a = new JSONArray();
		if (ff == null || ff.getValues() == null)
			return a;
		for (FacetField.Count c : ff.getValues())
			a.put(new JSONObject().put("name", c.getName()).put("count", c.getCount()));
		return a;
	}

	/**
	 * Builds one bucket per day from the start of the day `days` days ago up to the end of today.
	 * For example, days=7 gives 8 buckets.
	 */
	private JSONObject perDay(SolrQuery query, int days) throws JSONException {
		query.setRows(0);
		// Min count 0 keeps the empty days, so charts get a continuous series.
		query.setFacet(true).setFacetMinCount(0);
		query.set("facet.range", SUBMITTED_DATE);
		// Sets the range parameters per field so that they apply only to SUBMITTED_DATE.
		query.set("f." + SUBMITTED_DATE + ".facet.range.start", "NOW/DAY-" + days + "DAYS");
		query.set("f." + SUBMITTED_DATE + ".facet.range.end", "NOW/DAY+1DAY");
		query.set("f." + SUBMITTED_DATE + ".facet.range.gap", "+1DAY");
		QueryResponse r = execute(query);
		JSONObject result = new JSONObject();
		result.put("count", r.getResults().getNumFound());
		JSONArray results = new JSONArray();
		if (r.getFacetRanges() != null) {
			for (RangeFacet<?, ?> rf : r.getFacetRanges()) {
				if (!SUBMITTED_DATE.equals(rf.getName()))
					continue;
				for (Object o : rf.getCounts()) {
					RangeFacet.Count c = (RangeFacet.Count) o;
					String day = c.getValue();
					// Bucket values are instants; only the yyyy-MM-dd part is kept as the date.
					results.put(new JSONObject().put("date", day.length() >= 10 ? day.substring(0, 10) : day)
							.put("count", c.getCount()));
				}
			}
		}
		result.put("results", results);
		return result;
	}

	/**
	 * Returns the overall count and mean of PROCESSING_TIME and, per facet value, its count, min,
	 * max and mean, all in seconds.
	 */
	private JSONObject stats(SolrQuery query, String facet) throws JSONException {
		query.setRows(0);
		query.setGetFieldStatistics(true);
		query.setGetFieldStatistics(PROCESSING_TIME);
		// Uses the stats component's per-value faceting, which groups results under the facet
		// field's name.
		query.addStatsFieldFacets(PROCESSING_TIME, facet);
		QueryResponse r = execute(query);
		JSONObject result = new JSONObject();
		JSONArray results = new JSONArray();
		Map<String, FieldStatsInfo> info = r.getFieldStatsInfo();
		// When the server returns no stats, the result has count 0, no mean and an empty results
		// array.
		FieldStatsInfo fsi = info != null ? info.get(PROCESSING_TIME) : null;
		if (fsi != null) {
			result.put("count", fsi.getCount());
			result.put("mean", fsi.getMean());
			List<FieldStatsInfo> per = fsi.getFacets() != null ? fsi.getFacets().get(facet) : null;
			if (per != null) {
				for (FieldStatsInfo f : per) {
					results.put(new JSONObject().put("name", f.getName()).put("count", f.getCount())
							.put("min", f.getMin()).put("max", f.getMax()).put("mean", f.getMean()));
				}
			}
		} else {
			result.put("count", 0);
		}
		result.put("results", results);
		return result;
	}

	/**
	 * Negative start and rows are clamped to 0, and the results are sorted newest first by
	 * SUBMITTED_DATE.
	 */
	protected JSONObject list(SolrQuery query, int start, int rows) throws JSONException {
		query.setStart(Math.max(start, 0));
		query.setRows(Math.max(rows, 0));
		query.addSort(SUBMITTED_DATE, SolrQuery.ORDER.desc);
		QueryResponse r = execute(query);
		return toJson(r.getResults());
	}

	/**
	 * Turns documents into JSON rows keyed by index field name, with count set to the total number
	 * of matches rather than the page size.
	 */
	static JSONObject toJson(SolrDocumentList docs) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("count", docs.getNumFound());
		JSONArray results = new JSONArray();
		for (SolrDocument d : docs) {
			JSONObject row = new JSONObject();
			for (String name : d.getFieldNames()) {
				Collection<Object> values = d.getFieldValues(name);
				if (values == null)
					continue;
				// A single value is unwrapped except in _ss fields, so multi-valued fields are
				// always arrays, even when they hold one value.
				if (values.size() == 1 && !name.endsWith("_ss")) {
					row.put(name, json(values.iterator().next()));
				} else {
					JSONArray a = new JSONArray();
					for (Object v : values)
						a.put(json(v));
					row.put(name, a);
				}
			}
			results.put(row);
		}
		result.put("results", results);
		return result;
	}

	/**
	 * Dates become ISO-8601 UTC instant strings; other values are passed through unchanged.
	 */
	private static Object json(Object v) {
		if (v instanceof Date)
			return ((Date) v).toInstant().toString();
		return v;
	}

	/**
	 * @param start a day (yyyy-MM-dd) or an ISO instant; null for no lower bound
	 * @param end a day (the whole day counts) or an ISO instant; null for no upper bound
	 */
	static String dateRange(String field, String start, String end) {
		// A 10-character value is taken as a day D and expanded to DT00:00:00Z for the start and
		// DT23:59:59.999Z for the end, so both ends are inclusive.
		String from = start == null ? "*" : (start.length() == 10 ? start + "T00:00:00Z" : start);
		String to = end == null ? "*" : (end.length() == 10 ? end + "T23:59:59.999Z" : end);
		return field + ":[" + (from.equals("*") ? from : q(from)) + " TO " + (to.equals("*") ? to : q(to)) + "]";
	}

	/**
	 * Joins the escaped values with OR; an empty argument list gives an empty string.
	 */
	static String or(String... values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			if (sb.length() > 0)
				sb.append(" OR ");
			sb.append(q(v));
		}
		return sb.toString();
	}

	/** An escaped query term. */
	static String q(String value) {
		// Escapes Solr query syntax characters and whitespace, so that a value is read as a single
		// term.
		return ClientUtils.escapeQueryChars(value);
	}
}
