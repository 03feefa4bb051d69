/*
 * Answers submission queries for one application, optionally narrowed to a form type taken from a
 * request attribute. The constructor registers a GET and a DELETE handler; each reads the
 * application, builds QueryParameters and dispatches on the "q" parameter. GET returns form names,
 * form versions, per-period counts or a submission list. Counts are merged with a separate total
 * row and gap-filled by normalizeData into one row per hour, day, month or year, then written as
 * JSON or chart text. DELETE finds the same list and, inside one transaction, flags each
 * submission the caller may edit as deleted.
 */
package com.galranex.forms.web;

import com.obvefen.forms.insight.client.SubmissionDAO;
import com.obvefen.security.Subject;
import com.obvefen.security.util.SecuredUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.core.Type;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.security.Operation;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.service.FormSubmissionService.Grouping;
import com.galranex.forms.submission.service.QueryParameters;
import com.galranex.forms.submission.util.ExcelExporter;
import com.galranex.forms.submission.util.JSONExporter;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class SubmissionsQueryResource extends ResourceBean {
	
	/**
	 * MessageFormat slots: {0} context path, {1} servlet path, {2} user id, {3} app id; the form
	 * type template adds {4} for the form type id.
	 */
	public static final String URL_TEMPLATE =  "{0}{1}/user/{2}/app/{3}/submission";
    public static final String FORMTYPE_URL_TEMPLATE =  "{0}{1}/user/{2}/app/{3}/formtype/{4}/submission";

    /**
     * Month-day-year pattern used for the from/to URL parameters and the count JSON; callers clone
     * it before formatting because a SimpleDateFormat instance keeps mutable state while
     * formatting.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy"); //$NON-NLS-1$
    /**
     * Second-resolution timestamp in UTC (set by the static block below); cloned per use like
     * DATE_FORMAT.
     */
    private static final SimpleDateFormat ISO8601_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    static { ISO8601_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC")); }

    /**
     * Builds a query link by choosing the form type template when ft is non-null, then appending
     * from, to and fname as '&'-joined pairs; a null field is left out, so with no filters the
     * bare path is returned.
     */
    public static String getSubmissionsQueryUrl(HttpServletRequest request, User user, Application app, FormType ft, QueryParameters p) {
        String url = MessageFormat.format(URL_TEMPLATE, request.getContextPath(), request.getServletPath(), user.getId(), app.getId());
        if (ft != null) url = MessageFormat.format(FORMTYPE_URL_TEMPLATE, request.getContextPath(), request.getServletPath(), user.getId(), app.getId(), ft.getId());
        String query = ""; //$NON-NLS-1$
        if (p.from != null) query += "from="+((SimpleDateFormat) DATE_FORMAT.clone()).format(p.from); //$NON-NLS-1$
        if (p.to != null) {
            if (query.length() > 0) query+= '&';
            query += "to="+((SimpleDateFormat) DATE_FORMAT.clone()).format(p.to); //$NON-NLS-1$
        }
        // "_" means no form name; note this clears fname on the caller's QueryParameters object,
        // not on a copy.
        if ("_".equals(p.fname)) p.fname = null; //$NON-NLS-1$
        if (p.fname != null) {
            if (query.length() > 0) query+= '&';
            query += "fname="+URLEncoder.encode(p.fname); //$NON-NLS-1$
        }
        // The '?' and query are only added when at least one filter produced text.
        if (query.length() > 0) {            
            if (query.length() > 0) query+= '&';
            url += '?'+query; 
        }
        return url;
    }
    
    /*
     * Responds with 404 when the submission feature is disabled.
     */
    @Override
    public void handle( String path, HttpServletRequest request, HttpServletResponse  response  ) throws ServletException, IOException   { 
    	
    	// The disabled check runs before the base class dispatch, so no registered handler runs
    	// while the feature is off.
    	if(!ApplicationContainer.isSubmissionDisabled(request)) {
    		super.handle( path, request, response );
    	}else{
    		response.setStatus(HttpServletResponse.SC_NOT_FOUND, "The submission feature is disabled");
    	}
    }

    /**
     * Name of the request attribute that holds the form type bound by the path; when that
     * attribute is absent, queries span all form types.
     */
    private String formTypeAttribute;

    /**
     * Service used by every handler below for lookups, counts and saves.
     */
    @Autowired
    @Qualifier("formSubmissionService")
    private FormSubmissionService fss;

    /**
     * Used only in the DELETE path, to remove insights data for each submission that gets flagged
     * deleted.
     */
    @Autowired
    private SubmissionDAO submissionDAO;
    
    /**
     * Registers one handler per HTTP method with the base ResourceBean; any other method gets
     * whatever the base class does for unregistered methods.
     */
    public SubmissionsQueryResource(final String formTypeAttribute) {
        this.formTypeAttribute = formTypeAttribute;
        handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                
                // The ".original" attribute is preferred when present; the plain application
                // attribute is the fallback, and a null from both fails at the first use of app.
                Application app = (Application)request.getAttribute("com.galranex.forms.user.Application.original"); //$NON-NLS-1$
                if (app == null) app = (Application)request.getAttribute("com.galranex.forms.user.Application"); //$NON-NLS-1$
                Type ft = (Type)request.getAttribute(formTypeAttribute);
                
                String query = request.getParameter("q"); //$NON-NLS-1$
                QueryParameters p = QueryParameters.getQueryParameters(request);
                // A form type bound by the path overrides any ftid from the query string and drops
                // fname and ftver, so only the id filters results.
                if (ft != null) {
                	p.ftid = ft.getId();
                	p.fname = null;
                	p.ftver = null;
                }

                // Dispatch on "q"; a missing or unknown value gives 404 with no body.
                if ("fnames".equals(query)) { //$NON-NLS-1$
                    doGetFormTypeNames(request, response, app, fss, p);

                } else if ("fvers".equals(query)) { //$NON-NLS-1$
                    doGetFormTypeVersions(request, response, app, fss, p);
                    
                } else if ("count".equals(query)) { //$NON-NLS-1$
                    doGetSubmissionsCount(request, response, app, fss, p);

                } else if ("list".equals(query)) { //$NON-NLS-1$
                    // The list is fetched on behalf of the application's owner rather than a user
                    // from the request.
                    doGetSubmissionsList(request, response, app.getOwner(), app, fss, p);
                    
                } else {
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        });   
        
        // DELETE supports only q=list; unlike GET it sets ftid but keeps any fname and ftver from
        // the query string.
        handle("DELETE", new TransactedResourceHandler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                
                Application app = (Application)request.getAttribute("com.galranex.forms.user.Application.original"); //$NON-NLS-1$
                if (app == null) app = (Application)request.getAttribute("com.galranex.forms.user.Application"); //$NON-NLS-1$
                Type ft = (Type)request.getAttribute(formTypeAttribute);
                
                String query = request.getParameter("q"); //$NON-NLS-1$
                QueryParameters p = QueryParameters.getQueryParameters(request);
                if (ft != null) p.ftid = ft.getId();
                
                if ("list".equals(query)) { //$NON-NLS-1$
                    doGetSubmissionsList(request, response, app.getOwner(), app, fss, p);
                    
                } else {
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        });    
    }

    /**
     * Linear search over the application's form types; returns the first match by id, or null when
     * the id is null, empty or not found.
     */
    protected FormType getFormType(Application app, String formTypeId) {
        if (formTypeId == null || formTypeId.length() == 0) return null;
        FormType formType = null;
        
        Iterator<FormTypeWrapper> iterator = app.getFormTypes().iterator();
        
        while (iterator.hasNext()) {
            FormTypeWrapper fw = iterator.next();
            if (formTypeId.equals(fw.getFormType().getId())) {
                formType = fw.getFormType();
                break;
            }
        }
        
        return formType;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp, Application app, FormSubmissionService service) throws ServletException, IOException {
    }  

    /**
     * Each service row is [version, created]; rows are collected under "items" with
     * JSONObject.accumulate.
     */
    protected void doGetFormTypeVersions(HttpServletRequest request, HttpServletResponse response, Application app, FormSubmissionService submissionService, QueryParameters p) throws ServletException, IOException {
        List<Object[]> rows = submissionService.getFormTypeVersions(app, p);
        try {
            JSONObject items = new JSONObject();
            
            for (Object[] row: rows) {
                items.accumulate("items", new JSONObject().put("ftver", row[0]).put("created", row[1])); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // With no rows accumulate never ran, so an empty array is put in to keep "items"
            // present.
            if (!items.has("items")) items.put("items", new JSONArray()); //$NON-NLS-1$ //$NON-NLS-2$
            response.setContentType("text/json; charset=utf-8"); //$NON-NLS-1$
            response.getOutputStream().println(items.toString());
            
        } catch (JSONException e) {
            throw new ServletException(e);
        }
    }
    
    
    /**
     * Same response shape as the version list, but each item is a bare form name string.
     */
    protected void doGetFormTypeNames(HttpServletRequest request, HttpServletResponse response, Application app, FormSubmissionService submissionService, QueryParameters p) throws ServletException, IOException {
        List<String> rows = submissionService.getFormTypeNames(app, p);
        try {
            JSONObject items = new JSONObject();
            
            for (String row: rows) {
                items.accumulate("items", row); //$NON-NLS-1$
            }
            if (!items.has("items")) items.put("items", new JSONArray()); //$NON-NLS-1$ //$NON-NLS-2$
            response.setContentType("text/json; charset=utf-8"); //$NON-NLS-1$
            response.getOutputStream().println(items.toString());
            
        } catch (JSONException e) {
            throw new ServletException(e);
        }
    }   
    
    /**
     * Branches on the request method because both the GET and DELETE handlers route q=list here.
     */
    protected void doGetSubmissionsList(HttpServletRequest req, HttpServletResponse resp, User user, Application app, FormSubmissionService submissionService, final QueryParameters p) throws IOException, ServletException {
    	Long total;
    	List<FormSubmission> submissions;
    	if(req.getMethod().equals("GET")){
    	    String outputType = QueryParameters.getOutputType(req);
            // Spreadsheet output drops the page limit so every matching submission is exported.
            if ("xls".equals(outputType)) {
                p.limit = null; //full export
            }
    		
    		// The total is counted separately from the fetched page, so exports can report it even
    		// when a limit cut the list.
    		total = submissionService.getSubmissionCountTotal(app, AuthUtil.getCurrentSubject(req), p, p.states);
    		submissions = submissionService.find(AuthUtil.getCurrentSubject(req), user, app, p, null, p.states);
    		
    		// Output types other than xls and json fall through with nothing written and the
    		// default status.
    		if ("xls".equals(QueryParameters.getOutputType(req))) {
    			getSubmissionsExcel(req, resp, app, submissions, p, total);
    		} else if ("json".equals(QueryParameters.getOutputType(req))) {
    			resp.setContentType("text/json; charset=utf-8");
    			getSubmissionsJson(req, resp, app.getOwner(), app, submissions, p, total);
    		}
    		
    	}else if(req.getMethod().equals("DELETE")){
    		// Final so the anonymous transaction callback can read it.
    		final Subject subject = AuthUtil.getCurrentSubject(req);
    		submissions = submissionService.find(subject, user, app, p, null, p.states);
    		
    		/**
    		 * Perform transactional delete
    		 */
    	    ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult(){
    	    	protected void doInTransactionWithoutResult(TransactionStatus status){
    	    		// Each submission is checked on its own; permissions are looked up for the
    	    		// submission id plus its type-level resource id, and only SUBMISSION_EDIT
    	    		// allows the delete, others are skipped without error.
    	    		for(FormSubmission submission:submissions){
		    	    	String typeResourceId = SecuredUtil.makeResourceId(submission);
				        List<String> resourceIds = new ArrayList<String>();
				        resourceIds.add(submission.getId());
				        resourceIds.add(typeResourceId);
		
				        Set<Operation> ops = submissionService.getOperationsForSubjectRolesAndResource(submission.getTenantId(),
					        subject.getId(), subject.getRoles(), resourceIds);
				        if(SecuredUtil.hasPermission(subject, user, ops, Operation.SUBMISSION_EDIT)){
				        	/* Mark the submission as deleted in the datastore */
				        	submission.setDeleted('1');
				        	// The row is kept and only flagged, then saved; a runtime exception
				        	// here makes the transaction template roll back the whole batch.
				        	submissionService.save(submission);
				        	
				        	/* Delete insights data for the submission */
				        	submissionDAO.delete(submission);
				        }
    	    		}
    	    	}
    	    });
    	    
    	    // 200 is sent whether or not any submission passed the permission check.
    	    resp.setStatus(HttpServletResponse.SC_OK);
    	}else{
    		resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
    	}
    }
    
    /**
     * Filename takes the query's from and to dates in six-digit form, so both must be set for
     * spreadsheet export.
     */
    protected void getSubmissionsExcel(HttpServletRequest req, HttpServletResponse resp, Application app, List<FormSubmission> submissions, QueryParameters p, Long total) throws ServletException, IOException {
        SimpleDateFormat df = new SimpleDateFormat("MMddyy"); //$NON-NLS-1$
        String filename = "Submissions("+df.format(p.from)+"-"+df.format(p.to)+").xls"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("application/vnd.ms-excel"); //$NON-NLS-1$
        resp.setHeader("X-Content-Type-Options", "nosniff"); //$NON-NLS-1$ //$NON-NLS-2$
        // URL-encoding turns the parentheses into %28 and %29 and spaces into '+'.
        resp.setHeader("Content-disposition", "inline; filename="+URLEncoder.encode(filename, "utf-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        resp.setHeader("Cache-control", "must-revalidate");         
        resp.setHeader("Accept-Ranges", "none"); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            // Any exporter failure is rethrown as ServletException after the headers above are
            // already set.
            new ExcelExporter().export(req, app, submissions, p, total, resp.getOutputStream());
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
    
    protected void getSubmissionsJson(HttpServletRequest req, HttpServletResponse resp, User user, Application app, List<FormSubmission> submissions, QueryParameters params, Long total) throws ServletException, IOException {
        try {
            // A fresh clone of the UTC timestamp format is handed to the exporter for this
            // request.
            new JSONExporter((SimpleDateFormat) ISO8601_DATE_FORMAT.clone(), "utf-8").export(req, app, submissions, params, total, resp.getOutputStream()); //$NON-NLS-1$
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
    
    
    /**
     * Reads "output.type" directly; a missing value defaults to JSON, and an unknown value gives
     * 404.
     */
    protected void doGetSubmissionsCount(HttpServletRequest req, HttpServletResponse resp, Application app, FormSubmissionService submissionService, QueryParameters p) throws ServletException, IOException {
        String outputType = req.getParameter("output.type"); //$NON-NLS-1$
    	// rows holds one count row per period that has data; fromRow is a single row whose column
    	// 1 is the total fed into normalizeData.
    	List<List> rows = submissionService.getSubmissionCount(AuthUtil.getCurrentSubject(req), app, p, p.states);
    	List fromRow = submissionService.getSubmissionTotal(AuthUtil.getCurrentSubject(req), app, p);
        // After this call rows cover every period from p.from to p.to in order, with no gaps.
        rows = normalizeData(p, rows, fromRow);

        if (outputType == null || "json".equals(outputType)) { //$NON-NLS-1$
            String json = getSubmissionsJson(rows, p);
            resp.setContentType("text/json; charset=utf-8"); //$NON-NLS-1$
            resp.getOutputStream().println(json);
            
        } else if ("opencharts".equals(outputType)) { //$NON-NLS-1$
            String data = getOpenChartsData(rows, p);
            resp.setContentType("text/plain"); //$NON-NLS-1$
            resp.getOutputStream().println(data);
 
        } else {
        	resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

	/**
	 * Builds chart settings as "&key=value&" lines; values are the per-period counts and x_labels
	 * the period starts.
	 */
	protected String getOpenChartsData(List<List> rows, QueryParameters p) {
		SimpleDateFormat f = new SimpleDateFormat("MMM d/yyyy"); //$NON-NLS-1$
		StringBuffer sb = new StringBuffer();
		
		sb.append("&bg_colour=0xF9F9F9&\n"); //$NON-NLS-1$
		sb.append("&filled_bar=50,0x098000,0x098000,"+URLEncoder.encode("period total")+",10&\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sb.append("&y_legend="+URLEncoder.encode("# submissions")+",10,0x098000&\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("&y_axis_colour=0x098000&"); //$NON-NLS-1$
		sb.append("&tool_tip=").append(URLEncoder.encode("#key#<br>#val# submission(s)<br>#x_label#")).append("&\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		int max = 0;
		int min = 0;
        sb.append("&values="); //$NON-NLS-1$
        for (int i=0; i < rows.size(); i++) {
            Number count = (Number)rows.get(i).get(0);
            if (max < count.intValue()) max = count.intValue();
            if (count.intValue() > 0 &&
            		(min == 0 || count.intValue() < min)) min = count.intValue();
            // A zero count is written as the text "null", so empty periods draw no bar.
            if (count != null && count.longValue() == 0) count = null;
            sb.append(count);
            if (i < rows.size()-1) sb.append(','); 
        }
        sb.append("&\n"); //$NON-NLS-1$
        // Rounds up to the next even number above max: max 7 gives (3+1)*2 = 8, max 8 gives
        // (4+1)*2 = 10.
        int yMax = ((max / 2) + 1) * 2;
        int yStep = 10;
        while (yStep != 1 && (yMax % yStep != 0))  yStep--;
		sb.append("&y_max=").append(yMax).append("&\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// At most about ten labels: 10 rows step 1, 25 rows step 2, 31 rows step 3.
		int xStep = rows.size() <= 10? 1 : rows.size() /10; 
        sb.append("&x_axis_steps=").append(xStep).append("&\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("&x_label_style=10,,2,").append(xStep).append("&\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("&x_ticks=6&\n"); //$NON-NLS-1$ 
        sb.append("&x_axis_colour=0x098000&"); //$NON-NLS-1$
        sb.append("&x_labels="); //$NON-NLS-1$
        for (int i=0; i < rows.size(); i++) {
            Number count = (Number)rows.get(i).get(1);
            // Label text depends on grouping: hour and minute, month and day, month and short
            // year, or the bare year.
            Calendar c = getGroupingDate(rows.get(i), p.grouping);
			if (p.grouping == Grouping.HOURLY) {
            	SimpleDateFormat f2 = new SimpleDateFormat("H:mm"); //$NON-NLS-1$
            	sb.append(f2.format(c.getTime()));
			} else if (p.grouping == Grouping.DAILY) {
				SimpleDateFormat f2 = new SimpleDateFormat("MMM d"); //$NON-NLS-1$
				sb.append(f2.format(c.getTime()));
			} else if (p.grouping == Grouping.MONTHLY) {
				SimpleDateFormat  f2 = new SimpleDateFormat("MMM yy"); //$NON-NLS-1$
				sb.append(f2.format(c.getTime()));
			} else if (p.grouping == Grouping.YEARLY) {
				sb.append(c.get(Calendar.YEAR));
            }
			if (i < rows.size()-1) sb.append(','); 
        }
        sb.append("&\n"); //$NON-NLS-1$
        return sb.toString();
	}

    /**
     * Wraps each row as {submissionCount, submittedDate} under "items", then adds the query's to,
     * from and fname; org.json drops the fname key when it is null.
     */
    protected String getSubmissionsJson(List<List> rows, QueryParameters p) throws ServletException, IOException {
        try {
            JSONObject json = new JSONObject();
            for (List row: rows) json.accumulate("items", getSubmissionJson(row, p.grouping)); //$NON-NLS-1$
            json.put("to", ((SimpleDateFormat) DATE_FORMAT.clone()).format(p.to)); //$NON-NLS-1$
            json.put("from", ((SimpleDateFormat) DATE_FORMAT.clone()).format(p.from)); //$NON-NLS-1$
            json.put("fname", p.fname); //$NON-NLS-1$
            return json.toString();
        } catch (JSONException e) {
            throw new ServletException(e);
        }
    }
    
    /** The count of the row's period and the period's start (row [1] is the running total). */
    private JSONObject getSubmissionJson(List row, Grouping grouping) throws JSONException {
        // Column 0 is the count for this period alone; the date is the period start rebuilt from
        // columns 2 to 5, in UTC.
        JSONObject sJson = new JSONObject();
        sJson.put("submissionCount", row.get(0)); //$NON-NLS-1$
        sJson.put("submittedDate", ((SimpleDateFormat) ISO8601_DATE_FORMAT.clone()).format( //$NON-NLS-1$
                getGroupingDate(row, grouping).getTime()));
        return sJson;
    }

    /**
     * Indexes rows by their year-month-day-hour key, so a later row with the same key replaces an
     * earlier one.
     */
    protected List<List> normalizeData(QueryParameters p, List<List> rows, List fromRow) {
    	Map<String, List> items = new HashMap<String, List>();
    	for (List row: rows) {
    		items.put(getGroupingKey(row), row);
    	}
    	// fromRow's total replaces column 1 of the row with the same key, or fromRow is added as
    	// its own period.
    	List row = items.get(getGroupingKey(fromRow));
    	if (row != null) {
    		row.set(1, fromRow.get(1));
    	} else {
    		items.put(getGroupingKey(fromRow), fromRow);
    	}

    	List normalized = new ArrayList();
		// Both ends are truncated to local midnight; monthly and yearly then move current to the
		// first day of its month or year.
		Calendar current = getGroupingDate(p.from, p.grouping);
		Calendar end = getGroupingDate(p.to , p.grouping);
		// end is midnight of the last day, so adding a day makes the walk cover all its hours; the
		// loop is inclusive, so midnight of the next day is emitted too.
		if (p.grouping == Grouping.HOURLY) end.add(Calendar.DATE, 1);
		if (p.grouping == Grouping.MONTHLY) current.set(Calendar.DATE, 1);
		if (p.grouping == Grouping.YEARLY) current.set(Calendar.DAY_OF_YEAR, 1);
		
		int currentTotal = 0;
		// Walks period by period while current is not after end, emitting exactly one row per
		// step.
		while (current.equals(end) || current.before(end)) {

			// Lookups only hit when service rows use the same zero placeholders for unused fields
			// as getGroupingKey(Grouping, Calendar).
			List item = items.get(getGroupingKey(p.grouping, current));
			// Example, daily from day 3 to day 6 with rows on day 3 (total 4) and day 5 (total 9):
			// output totals are 4, 4, 9, 9 and counts for days 4 and 6 are 0.
			if (item == null) {
				// fill gaps with an empty row carrying the running total
				item = new ArrayList();
				item.add(0, 0);
				item.add(1, currentTotal);
				
				if (p.grouping == Grouping.HOURLY) {
	    			item.add(2, current.get(Calendar.YEAR));
	    			item.add(3, current.get(Calendar.MONTH)+1);
	    			item.add(4, current.get(Calendar.DATE));
	    			item.add(5, current.get(Calendar.HOUR_OF_DAY));
	    		} else if (p.grouping == Grouping.DAILY) {
	    			item.add(2, current.get(Calendar.YEAR));
	    			item.add(3, current.get(Calendar.MONTH)+1);
	    			item.add(4, current.get(Calendar.DATE));
	    			item.add(5, 0);
	    		} else if (p.grouping == Grouping.MONTHLY) {
	    			item.add(2, current.get(Calendar.YEAR));
	    			item.add(3, current.get(Calendar.MONTH)+1);
	    			item.add(4, 1);
	    			item.add(5, 0);
	    		} else if (p.grouping == Grouping.YEARLY) {
	    			item.add(2, current.get(Calendar.YEAR));
	    			item.add(3, 1);
	    			item.add(4, 1);
	    			item.add(5, 0);
	    		}
			} else {
				// A real row resets the running total that later gap rows carry.
				currentTotal = ((Number)item.get(1)).intValue();
			}

			normalized.add(item);
			
        	// Calendar.add rolls over month and year ends, so the step is one true hour, day,
        	// month or year.
        	if (p.grouping == Grouping.HOURLY) current.add(Calendar.HOUR_OF_DAY, 1);
        	else if (p.grouping == Grouping.DAILY) current.add(Calendar.DATE, 1);
        	else if (p.grouping == Grouping.MONTHLY) current.add(Calendar.MONTH, 1);
        	else if (p.grouping == Grouping.YEARLY) current.add(Calendar.YEAR, 1);
		}
	
    	return normalized;
    }

	/**
	 * Key from row columns 2 to 5 joined by '-', such as year-3-5-0 for a daily row; the values
	 * are printed as they are, so their types must print the same digits.
	 */
	protected String getGroupingKey(List row) {
    	StringBuffer sb = new StringBuffer();
		sb.append(row.get(2)).append('-');
		sb.append(row.get(3)).append('-');
		sb.append(row.get(4)).append('-');
		sb.append(row.get(5));
    	return sb.toString();
	}
	
	/**
	 * Calendar months are 0-based, hence +1; fields finer than the grouping are written as 0 to
	 * match the rows.
	 */
	protected String getGroupingKey(Grouping g, Calendar c) {
    	StringBuffer sb = new StringBuffer();
		if (g == Grouping.HOURLY) {
			sb.append(c.get(Calendar.YEAR)).append('-');
			sb.append(c.get(Calendar.MONTH)+1).append('-');
			sb.append(c.get(Calendar.DATE)).append('-');
			sb.append(c.get(Calendar.HOUR_OF_DAY));
		} else if (g == Grouping.DAILY) {
			sb.append(c.get(Calendar.YEAR)).append('-');
			sb.append(c.get(Calendar.MONTH)+1).append('-');
			sb.append(c.get(Calendar.DATE)).append('-');
			sb.append(0);
		} else if (g == Grouping.MONTHLY) {
			sb.append(c.get(Calendar.YEAR)).append('-');
			sb.append(c.get(Calendar.MONTH)+1).append('-');
			sb.append(0).append('-');
			sb.append(0);
		} else if (g == Grouping.YEARLY) {
			sb.append(c.get(Calendar.YEAR)).append('-');
			sb.append(0).append('-');
			sb.append(0).append('-');
			sb.append(0);
		}
		return sb.toString();
	}
	
	/**
	 * Always truncates to midnight in the default time zone; the grouping argument is not
	 * consulted.
	 */
	private Calendar getGroupingDate(Date date, Grouping grouping) {
    	Calendar c = Calendar.getInstance();
    	c.setTime(date);

    	c.set(Calendar.HOUR_OF_DAY, 0);
    	c.set(Calendar.MINUTE, 0);
    	c.set(Calendar.SECOND, 0);
    	c.set(Calendar.MILLISECOND, 0);
    	
    	return c;
	}
    
	/**
	 * Rebuilds a period start from row columns in the default time zone: a day of 0 becomes 1, and
	 * a month of 0 becomes January, otherwise the 1-based month becomes 0-based.
	 */
	private Calendar getGroupingDate(List row, Grouping grouping) {
    	Calendar c = Calendar.getInstance();

    	c.set(Calendar.MINUTE, 0);
    	c.set(Calendar.SECOND, 0);
    	c.set(Calendar.MILLISECOND, 0);

    	c.set(Calendar.HOUR_OF_DAY, ((Number)row.get(5)).intValue());
    	c.set(Calendar.DATE, ((Number)row.get(4)).intValue() == 0? 1 : ((Number)row.get(4)).intValue());
    	c.set(Calendar.MONTH, ((Number)row.get(3)).intValue() == 0? 0 : ((Number)row.get(3)).intValue()-1);
    	c.set(Calendar.YEAR, ((Number)row.get(2)).intValue());
    	
    	return c;
	}

   	/**
   	 * Period end is the start plus one hour, day, month or year, depending on the grouping.
   	 */
   	private Calendar getGroupingToDate(List row, Grouping grouping) {
    	Calendar c = getGroupingDate(row, grouping);
    	if (grouping == Grouping.HOURLY) c.add(Calendar.HOUR_OF_DAY, 1);
    	if (grouping == Grouping.DAILY) c.add(Calendar.DATE, 1);
    	else if (grouping == Grouping.MONTHLY) c.add(Calendar.MONTH, 1);
    	else if (grouping == Grouping.YEARLY) c.add(Calendar.YEAR, 1);
    	return c;
	}

}
