package com.obvefen.forms.insight.client;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galranex.forms.submission.instance.FormSubmission;

/**
 * Searches the submission index (see {@link SubmissionDAO} for its fields): the fields of a type,
 * the submissions of a type matching a predicate, and task lists.
 * <p>
 * A predicate is a query builder group: {"condition":"AND"|"OR", "not":bool, "rules":[rule or
 * group]}, a rule being {"field" (or "id"), "operator", "value"}; operators: equal, not_equal,
 * less, less_or_equal, greater, greater_or_equal, between, not_between, begins_with,
 * not_begins_with, contains, not_contains, ends_with, not_ends_with, is_empty, is_not_empty,
 * is_null, is_not_null, in, not_in.
 */
public class SubmissionSearchDAO extends SubmissionDAO {

	/** The submission metadata offered next to the data fields. */
	static final List<SearchFieldType> METADATA_FIELDS = Collections.unmodifiableList(java.util.Arrays.asList(
			new SearchFieldType(SUBMITTED_DATE, "Submitted", null, "date", true),
			new SearchFieldType(STATE, "State", null, "text", true),
			new SearchFieldType(SUBMITTER, "Submitter", null, "text", true),
			new SearchFieldType(ASSIGNEE, "Assignee", null, "text", true),
			new SearchFieldType(ACTIVITY, "Task", null, "text", true),
			new SearchFieldType(ERROR, "Error", null, "boolean", true)));

	private static final int EXPORT_PAGE = 500;

	@PersistenceContext
	private EntityManager entityManager;

	public SubmissionSearchDAO(SolrClient solrClient, String collection) {
		super(solrClient, collection);
	}

	// ---- fields ----------------------------------------------------------------------------

	/** The columns the submissions of a type can show: metadata, then data fields by name. */
	public List<SearchFieldType> projectionFields(String tenantId, String typeId) {
		List<SearchFieldType> l = new ArrayList<SearchFieldType>(METADATA_FIELDS);
		l.addAll(dataFields(tenantId, typeId));
		return l;
	}

	/** The fields predicates over the submissions of a type can test. */
	public List<SearchFieldType> predicateFields(String tenantId, String typeId) {
		return projectionFields(tenantId, typeId);
	}

	/** The data (control value) fields of a type, by name. */
	public List<SearchFieldType> dataFields(String tenantId, String typeId) {
		SolrQuery query = query(tenantId, KIND_FIELD, typeId);
		query.setRows(10000);
		List<SearchFieldType> l = new ArrayList<SearchFieldType>();
		for (SolrDocument d : execute(query).getResults()) {
			l.add(new SearchFieldType((String) d.getFirstValue(FIELD_ID), (String) d.getFirstValue(FIELD_NAME),
					(String) d.getFirstValue(FIELD_CT_ID), (String) d.getFirstValue(FIELD_DISPLAY_TYPE), false));
		}
		Collections.sort(l, new Comparator<SearchFieldType>() {
			public int compare(SearchFieldType a, SearchFieldType b) {
				return String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
			}
		});
		return l;
	}

	// ---- submissions -----------------------------------------------------------------------

	/**
	 * @param subjectId when not null, only the submissions the subject made or is (or whose role
	 *            is) assigned
	 * @param fields the fields of the rows; null for all
	 * @param sorts [{"field", "order":"asc"|"desc"}]
	 * @return {"count": matches, "results": [rows]}
	 */
	public JSONObject findSubmissions(String tenantId, String typeId, String subjectId, List<String> roles,
			List<String> fields, JSONObject predicate, JSONArray sorts, int start, int rows) throws JSONException {
		return toJson(search(tenantId, typeId, subjectId, roles, fields, predicate, sorts, start, rows));
	}

	/**
	 * Writes the matching submissions as CSV: a header of the field names, a line per
	 * submission.
	 */
	public void exportSubmissions(Writer writer, String tenantId, String typeId, String subjectId, List<String> roles,
			List<String> fields, JSONObject predicate, JSONArray sorts, int start, int rows)
			throws JSONException, IOException {
		List<SearchFieldType> columns = new ArrayList<SearchFieldType>();
		for (SearchFieldType f : projectionFields(tenantId, typeId)) {
			if (fields == null || fields.contains(f.id))
				columns.add(f);
		}
		StringBuilder line = new StringBuilder();
		for (SearchFieldType f : columns)
			csv(line, f.name);
		writer.write(line.append("\r\n").toString());
		int done = 0;
		while (done < rows) {
			int page = Math.min(EXPORT_PAGE, rows - done);
			SolrDocumentList docs = search(tenantId, typeId, subjectId, roles, null, predicate, sorts, start + done, page);
			for (SolrDocument d : docs) {
				line.setLength(0);
				for (SearchFieldType f : columns) {
					Collection<Object> values = d.getFieldValues(f.id);
					csv(line, values == null ? "" : StringUtils.join(values, ", "));
				}
				writer.write(line.append("\r\n").toString());
			}
			done += docs.size();
			if (docs.size() < page || start + done >= docs.getNumFound())
				break;
		}
		writer.flush();
	}

	private static void csv(StringBuilder line, String value) {
		if (line.length() > 0)
			line.append(',');
		String v = value == null ? "" : value;
		if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0)
			v = '"' + v.replace("\"", "\"\"") + '"';
		line.append(v);
	}

	private SolrDocumentList search(String tenantId, String typeId, String subjectId, List<String> roles,
			List<String> fields, JSONObject predicate, JSONArray sorts, int start, int rows) throws JSONException {
		SolrQuery query = query(tenantId, KIND_SUBMISSION, typeId);
		if (subjectId != null)
			query.addFilterQuery(access(subjectId, roles));
		if (predicate != null)
			query.setQuery(toQuery(predicate));
		if (fields != null) {
			query.addField(ID);
			query.addField(INSTANCE_ID);
			for (String f : fields)
				query.addField(f);
		}
		if (sorts != null) {
			for (int i = 0; i < sorts.length(); i++) {
				JSONObject s = sorts.getJSONObject(i);
				String field = s.optString("field", null);
				if (StringUtils.isNotBlank(field))
					query.addSort(field, "desc".equalsIgnoreCase(s.optString("order")) ? SolrQuery.ORDER.desc
							: SolrQuery.ORDER.asc);
			}
		}
		query.setStart(Math.max(start, 0));
		query.setRows(Math.max(rows, 0));
		return execute(query).getResults();
	}

	/** The submissions a subject made, or that are assigned to the subject or its roles. */
	static String access(String subjectId, Collection<String> roles) {
		StringBuilder sb = new StringBuilder();
		sb.append(SUBMITTER).append(':').append(q(subjectId)).append(" OR ").append(ASSIGNEE).append(':')
				.append(q(subjectId));
		if (roles != null && !roles.isEmpty())
			sb.append(" OR ").append(ROLES).append(":(").append(or(roles.toArray(new String[roles.size()]))).append(')');
		return sb.toString();
	}

	// ---- tasks -----------------------------------------------------------------------------

	/**
	 * The tasks (latest submissions) of a tenant matching the task list search, newest first.
	 *
	 * @param statuses state names; empty for any
	 * @param lockedBy when locked, only those locked by this user (null for any)
	 * @param user the assignee; with roles, also the tasks of those roles
	 * @param startDate ISO instant, may be null
	 * @param endDate ISO instant, may be null
	 * @param asSubject the type ids (DocumentTypeId) the user is searching as a participant;
	 *            empty for any
	 * @param asAdminTypes the type ids whose tasks the user may see whoever they are assigned to
	 */
	public List<FormSubmission> findTaskSubmissions(String tenantId, List<String> statuses, boolean error,
			boolean locked, String lockedBy, String user, List<String> roles, String startDate, String endDate,
			Collection<String> asSubject, Set<String> asAdminTypes, JSONObject predicate) throws JSONException {
		SolrQuery query = query(tenantId, KIND_SUBMISSION, null);
		List<String> states = new ArrayList<String>();
		if (statuses != null) {
			for (String s : statuses) {
				if (StringUtils.isNotBlank(s))
					states.add(s);
			}
		}
		if (!states.isEmpty())
			query.addFilterQuery(STATE + ":(" + or(states.toArray(new String[states.size()])) + ")");
		if (error)
			query.addFilterQuery(ERROR + ":true");
		if (locked) {
			query.addFilterQuery(LOCKED + ":true");
			if (StringUtils.isNotBlank(lockedBy))
				query.addFilterQuery(LOCK_USER + ":" + q(lockedBy));
		}
		if (startDate != null || endDate != null)
			query.addFilterQuery(dateRange(SUBMITTED_DATE, startDate, endDate));

		// as participant: the selected types (or all), assigned to the user or the user's roles
		StringBuilder participant = new StringBuilder();
		if (user != null) {
			participant.append('(').append(ASSIGNEE).append(':').append(q(user));
			if (roles != null && !roles.isEmpty())
				participant.append(" OR ").append(ROLES).append(":(")
						.append(or(roles.toArray(new String[roles.size()]))).append(')');
			participant.append(')');
		}
		if (asSubject != null && !asSubject.isEmpty()) {
			if (participant.length() > 0)
				participant.append(" AND ");
			participant.append(TYPE_ID).append(":(").append(or(asSubject.toArray(new String[asSubject.size()])))
					.append(')');
		}
		String filter = participant.length() > 0 ? "(" + participant + ")" : null;
		// as admin: every task of those types
		if (filter != null && asAdminTypes != null && !asAdminTypes.isEmpty())
			filter = filter + " OR (" + TYPE_ID + ":(" + or(asAdminTypes.toArray(new String[asAdminTypes.size()]))
					+ "))";
		else if (filter == null && asAdminTypes != null && !asAdminTypes.isEmpty())
			filter = TYPE_ID + ":(" + or(asAdminTypes.toArray(new String[asAdminTypes.size()])) + ")";
		if (filter != null)
			query.addFilterQuery(filter);
		if (predicate != null)
			query.setQuery(toQuery(predicate));
		query.addField(SUBMISSION_ID);
		query.addSort(SUBMITTED_DATE, SolrQuery.ORDER.desc);
		query.setRows(1000);

		List<String> ids = new ArrayList<String>();
		for (SolrDocument d : execute(query).getResults()) {
			Object id = d.getFirstValue(SUBMISSION_ID);
			if (id != null)
				ids.add(id.toString());
		}
		return load(ids);
	}

	/** The submissions of the ids, in the order of the ids; ids no longer stored are skipped. */
	@SuppressWarnings("unchecked")
	private List<FormSubmission> load(List<String> ids) {
		if (ids.isEmpty() || entityManager == null)
			return new ArrayList<FormSubmission>();
		Query query = entityManager.createQuery("from FormSubmission s where s.id in (:ids) and s.deleted is null");
		query.setParameter("ids", ids);
		Map<String, FormSubmission> byId = new HashMap<String, FormSubmission>();
		for (FormSubmission fs : (List<FormSubmission>) query.getResultList())
			byId.put(fs.getId(), fs);
		List<FormSubmission> l = new ArrayList<FormSubmission>(byId.size());
		for (String id : ids) {
			FormSubmission fs = byId.get(id);
			if (fs != null)
				l.add(fs);
		}
		return l;
	}

	// ---- predicates ------------------------------------------------------------------------

	/**
	 * @return the Solr query of a query builder group; "*:*" for a group without rules
	 */
	static String toQuery(JSONObject group) throws JSONException {
		JSONArray rules = group.optJSONArray("rules");
		if (rules == null || rules.length() == 0)
			return "*:*";
		String op = "OR".equalsIgnoreCase(group.optString("condition", "AND")) ? " OR " : " AND ";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rules.length(); i++) {
			JSONObject rule = rules.getJSONObject(i);
			String clause = rule.has("rules") ? toQuery(rule) : toClause(rule);
			if (sb.length() > 0)
				sb.append(op);
			sb.append('(').append(clause).append(')');
		}
		return group.optBoolean("not") ? "*:* -(" + sb + ")" : sb.toString();
	}

	private static String toClause(JSONObject rule) throws JSONException {
		String field = rule.optString("field", null);
		if (field == null || field.length() == 0)
			field = rule.getString("id");
		if (!field.matches("[A-Za-z0-9_]+"))
			throw new JSONException("Invalid field " + field);
		String operator = rule.optString("operator", "equal");
		Object value = rule.opt("value");
		String v = value instanceof JSONArray || value == null || value == JSONObject.NULL ? null : q(value.toString());
		switch (operator) {
		case "equal":
			return field + ":" + v;
		case "not_equal":
			return "*:* -" + field + ":" + v;
		case "less":
			return field + ":{* TO " + v + "}";
		case "less_or_equal":
			return field + ":[* TO " + v + "]";
		case "greater":
			return field + ":{" + v + " TO *}";
		case "greater_or_equal":
			return field + ":[" + v + " TO *]";
		case "between":
		case "not_between": {
			JSONArray a = (JSONArray) value;
			String range = field + ":[" + q(a.get(0).toString()) + " TO " + q(a.get(1).toString()) + "]";
			return "between".equals(operator) ? range : "*:* -" + range;
		}
		case "begins_with":
			return field + ":" + v + "*";
		case "not_begins_with":
			return "*:* -" + field + ":" + v + "*";
		case "contains":
			return field + ":*" + v + "*";
		case "not_contains":
			return "*:* -" + field + ":*" + v + "*";
		case "ends_with":
			return field + ":*" + v;
		case "not_ends_with":
			return "*:* -" + field + ":*" + v;
		case "is_empty":
		case "is_null":
			return "*:* -" + field + ":[* TO *]";
		case "is_not_empty":
		case "is_not_null":
			return field + ":[* TO *]";
		case "in":
		case "not_in": {
			List<String> values = new ArrayList<String>();
			if (value instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray) value).length(); i++)
					values.add(((JSONArray) value).get(i).toString());
			} else if (value != null) {
				for (String s : value.toString().split(","))
					values.add(s.trim());
			}
			String in = field + ":(" + or(values.toArray(new String[values.size()])) + ")";
			return "in".equals(operator) ? in : "*:* -" + in;
		}
		default:
			throw new JSONException("Unknown operator " + operator);
		}
	}
}
