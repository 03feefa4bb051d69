/*
 * Answers GET requests for submission statistics as JSON for the requesting tenant. The "query"
 * parameter selects one DAO method by name. Other parameters are read from the request's parameter
 * map, taking the first value and treating blank values as absent. A missing or unknown query
 * writes an empty body, still labeled application/json.
 */
package com.galranex.forms.web;

import com.obvefen.forms.insight.client.SubmissionDAO;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class SubmissionInsightResource extends ResourceBean {

    private static final String PERIOD_DAYS = "period-days";

    private static final String ROWS = "rows";

    private static final String START_ROW = "start";

    private static final String TYPE_ID = "typeid";

    private static final String QUERY_PARAM = "query";

    private static final String START_DATE = "startdate";

    private static final String END_DATE = "enddate";

    private static final String DATE = "date";

    /**
     * Injected by Spring after construction; the handler reads it only at request time.
     */
    @Autowired
    private SubmissionDAO dao;

    public SubmissionInsightResource() {
        handle("GET", new Handler() {
            @Override
            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response)
                    throws ServletException, IOException {
                // Every DAO call is scoped to this tenant id, never to a tenant taken from the
                // parameters.
                Tenant tenant = Utilities.getRequestTenant(request);
                String tenantId = tenant.getId();

                String queryName = request.getParameter(QUERY_PARAM);
                // The whole parameter map is passed so each query can pick the parameters it
                // needs.
                String result = executeQuery(tenantId, queryName, request.getParameterMap());
                // The JSON content type is set even when the body is empty.
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.print(result);
                writer.flush();
            }
        });
    }

    /**
     * Selects the DAO method by exact, case-sensitive query name and returns its JSON as a string.
     * A null or unrecognized name returns an empty string without any DAO call.
     */
    private String executeQuery(final String tenantId, final String queryName,
            final Map<String, String[]> params) {
        JSONObject result = null;
        if (queryName == null) {
            return "";
        }
        try {
            switch (queryName) {
            case "countActiveFlowsByType":
                result = dao.countActiveSubmissionsByType(tenantId);
                break;
            case "countActiveFlowsForTypeByAssignee":
                String typeId = getValue(TYPE_ID, params);
                // Without a type id, this query returns an empty JSON object, "{}", instead of
                // calling the DAO.
                if (typeId != null) {
                    result = dao.countActiveSubmissionsForTypeByAssignee(tenantId, typeId);
                } else {
                    result = new JSONObject();
                }
                break;
            case "getActiveFlowsForType":
                // getIntValue needs start and rows to be present and numeric, otherwise parsing
                // throws NumberFormatException out of the handler. The type id is passed through
                // even when null.
                result = dao.getActiveSubmissionsForType(tenantId, getValue(TYPE_ID, params), getIntValue(START_ROW, params),
                        getIntValue(ROWS, params));
                break;
            case "countErrorSubmissionsForPeriod":
                result = dao.countErrorSubmissionsForPeriod(tenantId, getIntValue(PERIOD_DAYS, params),
                        getValue(TYPE_ID, params));
                break;
            case "countErrorSubmissionsPerDay":
                result = dao.countErrorSubmissionsPerDay(tenantId, getIntValue(PERIOD_DAYS, params), getValue(TYPE_ID, params));
                break;
            case "getErrorSubmissionsByTypeAndDate":
                result = dao.getErrorSubmissionsByTypeAndDate(tenantId, getValue(TYPE_ID, params), getValue(START_DATE, params),
                        getValue(END_DATE, params), getIntValue(START_ROW, params), getIntValue(ROWS, params));
                break;
            case "countSubmissionsPerDay":
                result = dao.countSubmissionsPerDay(tenantId, getIntValue(PERIOD_DAYS, params), getValue(TYPE_ID, params));
                break;
            case "countSubmissionsByTypeForDate":
                result = dao.countSubmissionsByTypeForDate(tenantId, getValue(DATE, params));
                break;
            case "getSubmissionsByTypeAndDate":
                result = dao.getSubmissionsByTypeAndDate(tenantId, getValue(TYPE_ID, params), getValue(START_DATE, params),
                        getValue(END_DATE, params), getIntValue(START_ROW, params), getIntValue(ROWS, params));
                break;
            case "processingTimeForFlowsByType":
                result = dao.processingTimeByType(tenantId, getIntValue(PERIOD_DAYS, params));
                break;
            case "getFinalSubmissionsByTypeAndDate":
                result = dao.getFinalSubmissionsByTypeAndDate(tenantId, getValue(TYPE_ID, params), getValue(START_DATE, params),
                        getValue(END_DATE, params), getIntValue(START_ROW, params), getIntValue(ROWS, params));
                break;
            case "processingTimeForTypeByTask":
                result = dao.processingTimeForTypeByTask(tenantId, getIntValue(PERIOD_DAYS, params), getValue(TYPE_ID, params));
                break;
            case "processingTimeDistForTypeByTask":
                result = dao.processingTimeDistForTypeByTask(tenantId, getIntValue(PERIOD_DAYS, params),
                        getValue(TYPE_ID, params));
                break;
            default:
                return "";
            }
            return result.toString();
        } catch (JSONException e) {
            // A JSONException from the DAO is rethrown unchecked, so the request fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * Example: rows=10 gives 10. A missing or blank value gives null, and parseInt then throws
     * NumberFormatException. " 5" is not blank and is passed untrimmed, so it also throws.
     */
    private int getIntValue(final String key, final Map<String, String[]> params) {
        return Integer.parseInt(getValue(key, params));
    }

    /**
     * Example: ?rows= and ?rows=%20 both give null. With ?rows=5&rows=9, only "5" is used, and
     * non-blank values are returned untrimmed.
     */
    private String getValue(final String key, final Map<String, String[]> params) {
        String[] values = params.get(key);
        return ((values == null) || (values.length == 0) || (values[0].trim().length() == 0)) ? null : values[0];
    }

    /**
     * Flattens the map to its first value per key and leaves out the query parameter.
     */
    private Map<String, String> params(final Map<String, String[]> params) {
        Map<String, String> values = new HashMap<String, String>(params.size());
        for (Map.Entry<String, String[]> entry : params.entrySet()) {
            // filter out the the query param
            if (!QUERY_PARAM.equals(entry.getKey())) {
                values.put(entry.getKey(), entry.getValue()[0]);
            }
        }
        return values;
    }
}
