/*
 * Turns the query string of a submissions HTTP request into one QueryParameters object for the
 * submission service. getQueryParameters reads each parameter through the static getters, then
 * fills the gaps: a missing end date becomes today's local midnight, a missing start date is set
 * from the grouping, a start after the end is clamped, and a missing grouping is chosen from the
 * span. The default page size is held in one static field that every request shares.
 */
package com.galranex.forms.submission.service;

import com.galranex.forms.api.query.AtomQuery.FilterPredicate;
import com.galranex.forms.api.query.AtomQuery.Order;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.instance.SubmissionPackage;
import com.galranex.forms.submission.service.FormSubmissionService.Grouping;
import com.galranex.forms.submission.type.SubmissionTypePackage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class QueryParameters {
    
	private final static SimpleDateFormat DATE_TIME_FORMAT822     =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	private final static SimpleDateFormat DATE_TIME_FORMAT1  =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
	private final static SimpleDateFormat DATE_TIME_FORMAT2  =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
	private final static SimpleDateFormat DATE_TIME_FORMAT3  =
            new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	private final static SimpleDateFormat DATE_TIME_FORMAT4  =
            new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
	

	/**
	 * Returns 20 until setDefaultMaxResults is given a non-null value, and again after it is reset
	 * to null.
	 */
	public static Integer getDefaultMaxResults() {
		if (QueryParameters.defaultMaxResults == null)
			return 20;
		return QueryParameters.defaultMaxResults;
	}

	public static void setDefaultMaxResults(Integer defaultMaxResults) {
		QueryParameters.defaultMaxResults = defaultMaxResults;
	}

	private static Integer defaultMaxResults = null;
	
    /**
     * Shared instance built by the no-argument constructor, so every field keeps its Java default.
     */
    public static final QueryParameters NULL = new QueryParameters();
    public String ftid;
    public Integer ftver;
    public String fname;
    public Date from;
    public Date to;
    public Grouping grouping;
    public Integer start;
    public Integer limit;
    public Order order;
    public boolean refresh;
    public List<FilterPredicate> filter;
    public FormSubmissionState[] states;

    public static QueryParameters getQueryParameters(HttpServletRequest req) {
        QueryParameters params = new QueryParameters();

        params.ftid = getFormTypeId(req);
        params.ftver = getFormTypeVersion(req);
        params.fname = getFormName(req);
        params.grouping = getGrouping(req);
        params.from = getFromDate(req);
        params.to = getToDate(req);
        params.start = getStart(req);
        params.limit = getLimit(req);
        params.order = getOrder(req);
        params.refresh = isRefresh(req);
        params.states = getStates(req);
        
        // No "to" parameter means the range ends at 00:00:00.000 today in the JVM's default time
        // zone.
        if (params.to == null) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            params.to = c.getTime();
        }

        // The look-back depends on the grouping: HOURLY goes back one day, DAILY or null one
        // month, MONTHLY one year, YEARLY ten years; any other value leaves from equal to to.
        if (params.from == null) {
            Calendar c = Calendar.getInstance();
            c.setTime(params.to);
            if (params.grouping == Grouping.HOURLY) {
                c.add(Calendar.DATE, -1);
            } else if (params.grouping == Grouping.DAILY || params.grouping == null) {
                c.add(Calendar.MONTH, -1);
            } else if (params.grouping == Grouping.MONTHLY) {
                c.add(Calendar.YEAR, -1);
            } else if (params.grouping == Grouping.YEARLY) {
                c.add(Calendar.YEAR, -10);
            }

            params.from = c.getTime();
        }

        if (params.from.after(params.to)) {
            params.from = params.to;
        }

        // When no grouping was requested it is chosen from the span: up to 1 day is HOURLY, up to
        // 217 days DAILY, up to 2604 days MONTHLY, up to 26040 days YEARLY, and longer spans leave
        // it null. With both dates defaulted, from is one month back, about 30 days, so DAILY is
        // chosen.
        if (params.grouping == null) {
            long diff = params.to.getTime() - params.from.getTime();
            if (diff <= (24L * 60 * 60 * 1000)) {
                params.grouping = Grouping.HOURLY;
            } else if (diff <= (24L * 60 * 60 * 1000 * 217)) {
                params.grouping = Grouping.DAILY;
            } else if (diff <= (24L * 60 * 60 * 1000 * 217 * 12)) {
                params.grouping = Grouping.MONTHLY;
            } else if (diff <= (24L * 60 * 60 * 1000 * 217 * 120)) {
                params.grouping = Grouping.YEARLY;
            }
        }

        return params;
    }

    private static Order getOrder(HttpServletRequest req) {
        boolean isMetadata = false;
        String sort = req.getParameter("sort");
        // An empty or missing sort uses Order.DEFAULT_ORDER. Otherwise the sort counts as metadata
        // when it names a feature of the form submission class or the submission type class, or is
        // "age". The third Order argument is true only when dir is exactly "ASC", matched
        // case-sensitively.
        if (sort != null && sort.length() > 0) {
            isMetadata = (SubmissionPackage.eINSTANCE.getFormSubmission().getEStructuralFeature(sort) != null)
            || (SubmissionTypePackage.eINSTANCE.getFormSubmissionType().getEStructuralFeature(sort) != null)
            || "age".equals(sort);
            
            String dir = req.getParameter("dir");
            return new Order(sort, isMetadata, "ASC".equals(dir));
        } else {
            return Order.DEFAULT_ORDER;
        }
    }

    public static String getFormTypeId(HttpServletRequest req) {
        return req.getParameter("ftid");
    }

    public static boolean isRefresh(HttpServletRequest req) {
        return "true".equals(req.getParameter("refresh"));
    }

    public static Integer getFormTypeVersion(HttpServletRequest req) {
        String ftver = req.getParameter("ftver");
        // "_" serves as an explicit "no value", the same as leaving the parameter out.
        if ("_".equals(ftver))
            ftver = null;
        return getInteger(ftver, null);
    }

    public static String getFormName(HttpServletRequest req) {
        String fname = req.getParameter("fname");
        if ("_".equals(fname))
            fname = null;
        return fname;
    }

    public static Date getFromDate(HttpServletRequest req) {
        return getDate(req.getParameter("from"));
    }

    public static Date getToDate(HttpServletRequest req) {
        return getDate(req.getParameter("to"));
    }

    public static Integer getStart(HttpServletRequest req) {
        return getInteger(req.getParameter("start"), null);
    }

    public static Integer getLimit(HttpServletRequest req) {
        // A missing, empty or non-numeric limit falls back to the shared default.
        return getInteger(req.getParameter("limit"), getDefaultMaxResults());
    }

    public static FormSubmissionState[] getStates(HttpServletRequest req) {
        List<FormSubmissionState> states = new ArrayList<FormSubmissionState>();
        // Splits on commas and silently drops names that FormSubmissionState.get does not
        // recognise, so a missing or all-unknown list gives an empty array, not null.
        String statesStr = req.getParameter("states");
        if (statesStr != null) {
            for (String state: statesStr.split(",")) {
                if (state != null) {
                    FormSubmissionState fss = FormSubmissionState.get(state);
                    if (fss != null) {
                        states.add(fss);
                    }
                }
            }
        }
        return states.toArray(new FormSubmissionState[states.size()]);
    }

    public static Grouping getGrouping(HttpServletRequest req) {
        String grouping = req.getParameter("g");
        if (grouping == null)
            return null;
        try {
            // valueOf is case-sensitive, so "daily" or an unknown name returns null and lets
            // getQueryParameters pick the grouping.
            return Grouping.valueOf(grouping);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Date getDate(String value) {
        if (value == null)
            return null;
        // Formats are tried in order and the first to parse wins. Any all-digit value, even a
        // four-digit year, is read as epoch milliseconds first.
        try {
            Calendar dateTime = new GregorianCalendar();
            dateTime.setTimeInMillis(Long.parseLong(value));
            return dateTime.getTime();
        } catch (NumberFormatException e) {
        }
        try {
            // Each format is cloned before parsing because SimpleDateFormat keeps mutable state
            // and these shared static instances are not safe for concurrent threads.
            return ((SimpleDateFormat) QueryParameters.DATE_TIME_FORMAT1.clone()).parse(value);
        } catch (Exception e) {
        }
        try {
            return ((SimpleDateFormat) QueryParameters.DATE_TIME_FORMAT2.clone()).parse(value);
        } catch (Exception e) {
        }
        // The hyphen position picks which date-only format to try first. "12-31-2020" has its
        // first hyphen at index 2, so MM-dd-yyyy is tried first. "2020-12-31" has it at index 4,
        // so yyyy-MM-dd is tried first. A value with no hyphen gives -1 and also takes the
        // month-first branch.
        if (value.indexOf('-') <= 2) { // month in front
        	try {
        		return ((SimpleDateFormat) QueryParameters.DATE_TIME_FORMAT4.clone()).parse(value);
        	} catch (Exception e) {
        	}
        	try {
        		return ((SimpleDateFormat) QueryParameters.DATE_TIME_FORMAT3.clone()).parse(value);
        	} catch (Exception e) {
        	}
        } else {
        	try {
        		return ((SimpleDateFormat) QueryParameters.DATE_TIME_FORMAT3.clone()).parse(value);
        	} catch (Exception e) {
        	}
        	try {
        		return ((SimpleDateFormat) QueryParameters.DATE_TIME_FORMAT4.clone()).parse(value);
        	} catch (Exception e) {
        	}
        }
        // Last chance is the RFC 822 style pattern, such as "Tue, 05 Mar 2024 10:00:00 +0000"; any
        // failure here makes the whole value null.
        try {
            return ((SimpleDateFormat) QueryParameters.DATE_TIME_FORMAT822.clone()).parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null, empty and non-numeric values all yield def, so callers never see a
     * NumberFormatException.
     */
    public static Integer getInteger(String value, Integer def) {
        if (value == null || value.length() == 0)
            return def;
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String getOutputType(HttpServletRequest req) {
        return req.getParameter("output.type");
    }
    
}
