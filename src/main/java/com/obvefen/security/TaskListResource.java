/*
 * Serves a subject's task list, meaning the form and flow submissions they can act on. The GET
 * handler gathers submissions according to the configured action, groups them into a tree with
 * organize, and then either writes JSON or forwards to an XSL page picked by device type. The POST
 * handler reads an XML search form, stores every criterion in the HTTP session, runs the search
 * and leaves the result list in the session. The next GET consumes that list once and removes it.
 * Static helpers build task-list URLs from the templates.
 */
package com.obvefen.security;

import com.obvefen.forms.insight.client.SubmissionSearchDAO;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.locale.LocaleInfo;
import com.obvefen.security.util.TaskListUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.core.TransactedHandler;
import com.galranex.forms.form.type.DateFormats;
import com.galranex.forms.misc.MiscFactory;
import com.galranex.forms.misc.TreeNode;
import com.galranex.forms.security.Operation;
import com.galranex.forms.security.ResourceType;
import com.galranex.forms.security.SecuredResource;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.ObvefenServletException;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.UserFactoryResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.eclipse.emf.ecore.EObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TaskListResource extends ResourceBean {
    /**
     * Logger used only by the POST handler, which records a failed search here before rethrowing
     * it.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.security.TaskListResource");

    /**
     * MessageFormat placeholders are tenant id, subject id, submission state and popup flag, in
     * that order. This variant adds embed=true.
     */
    public static final String EMBED_URL_TEMPLATE = "/tn/{0}/subject/{1}/tasks?embed=true&submissionState={2}&task.popup={3}";
    public static final String URL_TEMPLATE = "/tn/{0}/subject/{1}/tasks?submissionState={2}&task.popup={3}";
    /**
     * Placeholders are tenant id, subject id and form id. The GET handler reacts to a non-blank
     * formId by listing only the latest submission of that form.
     */
    public static final String TASK_URL_TEMPLATE = "/tn/{0}/subject/{1}/tasks?formId={2}";

    /**
     * Session key for a one-shot list of search results. POST and the My action write it; the GET
     * handler reads it once and removes it, so a reload falls back to a fresh query.
     */
    private static final String TASK_SUBMISSIONS_ATTRIBUTE = "obvefen.task.submissions";
    /**
     * The keys from here to the form-id key hold the last search criteria in the session. POST
     * writes them, and TaskHistory, LastSearchParams and repeat.last.search read them back.
     */
    private static final String TASK_QUERY_USERS_PARAM = "obvefen.task.query.users";
    private static final String TASK_QUERY_STATUS_PARAM = "obvefen.task.query.status";
    private static final String TASK_QUERY_ERROR_PARAM  = "obvefen.task.query.error";
    private static final String TASK_QUERY_FORMFLOW_PARAM = "obvefen.task.query.formflow";
    private static final String TASK_QUERY_FILTER_EXPRESSION_PARAM = "obvefen.task.query.filterexpression";
    private static final String TASK_QUERY_FILTER_DATA_TABLE_PARAM = "obvefen.task.query.filter_data";
    private static final String TASK_QUERY_FORM_FLOW_FILTER_EXPRESSION_PARAM = "obvefen.task.query.formFlowFilterexpression";
    private static final String TASK_QUERY_STARTDATE_PARAM = "obvefen.task.query.startdate";
    private static final String TASK_QUERY_ENDDATE_PARAM = "obvefen.task.query.enddate";
    private static final String TASK_QUERY_LOCKED_PARAM = "obvefen.task.query.locked";
    private static final String TASK_QUERY_LOCKED_BY_PARAM = "obvefen.task.query.locked.by";
    private static final String TASK_QUERY_FORM_ID_PARAM = "obvefen.task.query.form.id";

    // task time zone parameter is maintained separately for query backing
    private static final String TASK_QUERY_TZ = "obvefen.task.query.tz";
    /**
     * @return the generated task-list url for the current user in tenant.
     */
    public static String getUrl(HttpServletRequest rq, Tenant tenant, FormSubmissionState state, boolean embed) {
        // Resolves the subject from the request and delegates, so the URL targets whoever is
        // currently signed in. Fails with a NullPointerException if there is no current subject.
        Subject subject = AuthUtil.getCurrentSubject(rq);
        return getUrl(rq,tenant, subject.getId(), state, embed);
    }
    /**
     * @return the generated task-list url for subjectId in tenant.
     */
    public static String getUrl(HttpServletRequest rq,Tenant tenant, String subjectId, FormSubmissionState state, boolean embed) {
      // The popup flag is copied from the current request's task.popup parameter. An absent or
      // non-"true" value becomes false.
      boolean popup = Boolean.parseBoolean(rq.getParameter("task.popup"));
      return getUrl(ApplicationContainer.generateUrl(rq, ""),tenant, subjectId, state, popup, embed);
    }
    /**
     * @return the generated task url for the given formId for the subject in tenant.
     */
    public static String getTaskUrl(String baseUrl, Tenant tenant, String subjectId, String formId) {
        // The base URL is prepended unchanged, so it must not end with a slash if duplicate
        // slashes matter.
        return baseUrl+MessageFormat.format(TASK_URL_TEMPLATE, tenant.getId(), subjectId, formId);
    }

    /**
     * Builds the list URL from an explicit base. A null state defaults to PENDING, which matches
     * the GET handler's own default when submissionState is missing.
     */
    public static String getUrl(String baseUrl, Tenant tenant, String subjectId, FormSubmissionState state, boolean popup, boolean embed) {
      if (state == null) {
        state = FormSubmissionState.PENDING_LITERAL;
      }

      if (embed) {
        // Both branches fill the same placeholders; only the template differs. A false popup is
        // rendered as task.popup=false.
        return baseUrl+MessageFormat.format(EMBED_URL_TEMPLATE, tenant.getId(), subjectId, state, popup);
      }

      return baseUrl+ MessageFormat.format(URL_TEMPLATE, tenant.getId(), subjectId, state, popup);
    }

    // pages
    private final Redirector taskListPage_d = new Redirector("/WEB-INF/xsl/app/flows/tasklist.xsl").forward();
    /**
     * Forwarded to for phone user agents. The field above it is the fallback for requests that are
     * neither phone nor tablet, and the next one serves tablets.
     */
    private final Redirector taskListPage_p = new Redirector("/WEB-INF/xsl/mobile/tasklist-one-panel.xsl").forward();
    private final Redirector taskListPage_t = new Redirector("/WEB-INF/xsl/mobile/tasklist-two-panel.xsl").forward();

    /**
     * Page forwarded to when a phone or tablet requests HTML without a _formTz parameter. It
     * receives the original URL in the original-url request attribute.
     */
    private final Redirector rerequestWithTimezone = new Redirector("/WEB-INF/xsl/mobile/rerequest-with-timezone.xsl").forward();

    @Autowired
    private FlowSubmissionService flowSubmissionService;

    @Autowired
    private SubmissionSearchDAO submissionSearchDAO;

    /**
     * Literal of every submission state, in the order of FormSubmissionState.VALUES. The
     * recent-items query passes it so that no state is filtered out.
     */
    private static final String[] allStates = new String[FormSubmissionState.VALUES.size()];
    static {
        int i = 0;
        for (FormSubmissionState fss : FormSubmissionState.VALUES) {
            allStates[i++] = fss.getLiteral();
        }
    }

    /**
     * Chosen per resource instance in the constructor. TaskSearch has no case of its own, so a GET
     * with it falls into default and returns without writing a body.
     */
    public static enum Actions { TaskList, TaskSearch, TaskHistory, My, LastSearchParams };
    private static final String NO_SEARCH_RESULTS_MSG = "Your search returned no results.";

    /**
     * Registers one GET handler and one POST handler. Both capture the action, but only GET uses
     * it.
     */
    public TaskListResource(final Actions action) {
        handle("GET", new Handler() {
            @SuppressWarnings("deprecation")
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

                // Stays null until a branch fills it. The common path below either replaces it or
                // appends to it.
                List<FormSubmission> submissions = null;

                // Two subjects are involved. subject is the authenticated caller and drives role
                // checks and JSON flags, while userSubject comes from a request attribute and
                // decides whose tasks are listed.
                Subject subject = AuthUtil.getCurrentSubject(request);
                Subject userSubject = (Subject)request.getAttribute("com.obvefen.security.Subject");
                if (subject == null || !subject.isAuthenticated()) {
                    throw new IllegalStateException("panic: Cannot get task list without authentication. We should not get here.");
                }
                // An authenticated caller without a request-scoped subject gets a localized error
                // message rather than an empty list.
                if (userSubject == null) {
                    final String msg = ObvefenStrings.get(294947);
                    throw new ObvefenServletException(msg);
                }

                Application application = (Application)request.getAttribute("com.galranex.forms.user.Application");

                // set up locale string and parameter
                String locale = request.getParameter("locale");
                // A LocaleInfo already placed on the request takes precedence over the locale
                // parameter. After resolution, locale holds the preference string used for
                // translation and URLs.
                LocaleInfo localeInfo = (LocaleInfo) request.getAttribute("localeInfo");
                if (localeInfo == null) {
                  localeInfo = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(), locale);
                }
                locale = localeInfo.getLocalePrefString();

                // Client time zone, used to format task dates. For phones and tablets a missing
                // value triggers the re-request page further down.
                String tzStr = request.getParameter("_formTz");
                String outputType = request.getParameter("output.type");

                String banner = null;
                boolean recent = false;
                boolean autorefresh = true;
                TreeNode<FormSubmission>tasks = null;

                // get the tasks-width attribute. If present register in session, otherwise check session
                // If unset, the width gets reset
                //
                Object tw = request.getParameter("tasks-width");
                // A new width is stored only in the session, not on the request, so it reaches the
                // page only on later requests. The value "unset" clears it.
                if (tw != null) {
                    if ("unset".equals(tw)) {
                        request.getSession().removeAttribute("tasks-width");
                    } else {
                        request.getSession().setAttribute("tasks-width", tw);
                    }
                } else {
                    tw = request.getSession().getAttribute("tasks-width");
                    if (tw != null) {
                        request.setAttribute("tasks-width", tw);
                    }
                }

                // Get the backUrl if present, otherwise, check session

                String backUrl = request.getParameter("_backUrl");
                // A non-empty _backUrl is remembered in the session. Later requests without the
                // parameter inherit it, and an empty parameter counts as absent.
                if (backUrl != null && backUrl.length() > 0) {
                    request.setAttribute("obvefen.back.url", backUrl);
                    request.getSession().setAttribute("obvefen.back.url", backUrl);
                } else {
                    backUrl = (String)request.getSession().getAttribute("obvefen.back.url");
                    if (backUrl != null && backUrl.length() > 0) {
                        request.setAttribute("obvefen.back.url", backUrl);
                    }
                }

                // TaskList and My continue to the shared listing code after the switch.
                // TaskHistory and LastSearchParams write their own response and return.
                switch (action) {
                case TaskList:
                    break;

                case TaskHistory:
                    // Check for search task criteria (by way of querybuilder) to be set in session
                    //
                    Object o = request.getSession().getAttribute(TASK_SUBMISSIONS_ATTRIBUTE);
                    // Falls back to the time zone stored by the last POST search and mirrors it
                    // into the request so that the page sees the same value.
                    if (tzStr == null) {
                        tzStr = (String)request.getSession().getAttribute(TASK_QUERY_TZ);
                        request.setAttribute("_formTz", tzStr);
                    }
                    // Results left by a POST are used once. Removing the attribute makes the next
                    // history request re-run the stored criteria instead.
                    if (o != null) {
                        submissions = (List<FormSubmission>)o;
                        request.getSession().removeAttribute(TASK_SUBMISSIONS_ATTRIBUTE);
                    } else {
                        // no search params
                        try {
                            // Only a tenant admin may list another user's tasks. Everyone else has
                            // the stored user criterion overridden with their own id.
                            String user = (String)request.getSession().getAttribute(TASK_QUERY_USERS_PARAM);
                            if (!subject.hasRole("obvefen.TenantAdmin")) {
                                user = userSubject.getId();
                            }

                            String[] statuses = (String[])request.getSession().getAttribute(TASK_QUERY_STATUS_PARAM);

                            // A first status of "ACTIVE" stands for both SAVED and PENDING. For
                            // example, stored statuses ["ACTIVE"] query the two literals and
                            // ignore any other stored entries.
                            if(statuses != null && statuses.length > 0 &&
                                    statuses[0].equals("ACTIVE")) {
                                submissions = getTasksForQuery(userSubject, user,
                                        new String[]{FormSubmissionState.SAVED_LITERAL.getLiteral(),
                                                     FormSubmissionState.PENDING_LITERAL.getLiteral()},
                                        (String)request.getSession().getAttribute(TASK_QUERY_ERROR_PARAM),
                                        (String)request.getSession().getAttribute(TASK_QUERY_FORMFLOW_PARAM),
                                        (String)request.getSession().getAttribute(TASK_QUERY_STARTDATE_PARAM),
                                        (String)request.getSession().getAttribute(TASK_QUERY_ENDDATE_PARAM),
                                        (String)request.getSession().getAttribute(TASK_QUERY_LOCKED_PARAM),
                                        (String)request.getSession().getAttribute(TASK_QUERY_LOCKED_BY_PARAM),
                                        null);
                            } else {
                                submissions = getTasksForQuery(userSubject, user, statuses,
                                        (String)request.getSession().getAttribute(TASK_QUERY_ERROR_PARAM),
                                        (String)request.getSession().getAttribute(TASK_QUERY_FORMFLOW_PARAM),
                                        (String)request.getSession().getAttribute(TASK_QUERY_STARTDATE_PARAM),
                                        (String)request.getSession().getAttribute(TASK_QUERY_ENDDATE_PARAM),
                                        (String)request.getSession().getAttribute(TASK_QUERY_LOCKED_PARAM),
                                        (String)request.getSession().getAttribute(TASK_QUERY_LOCKED_BY_PARAM),
                                        null);
                            }
                        } catch(ParseException e) {
                        	// A stored start or end date that does not parse with the expected
                        	// date format aborts the request as a ServletException.
                        	throw new ServletException(e);
                        }
                    }

                    // banner is never assigned on this path, so the title is always "Search
                    // Results" here.
                    request.setAttribute("task-list-banner", banner != null ? banner : "Search Results");
                    request.setAttribute("no-tasks-message", NO_SEARCH_RESULTS_MSG);

                    request.setAttribute("task.current.subject", userSubject);
                    request.setAttribute("task.modifiable.check", true);

                    // Groups by form type under a root named after the listed user. orderBy "name"
                    // sorts within groups by form-type name; any other value sorts by submitted
                    // date.
                    tasks = organize(userSubject, submissions,
                                userSubject.getFirstName() + " " + userSubject.getLastName(),
                                request.getParameter("orderBy"), flowSubmissionService);
                    if ("json".equals(outputType)) {
                        try {

                            // The JSON string carries an "x=" prefix, added by toJson. The content
                            // type is text/json regardless.
                            String json = toJson(tasks, subject, locale, tzStr, NO_SEARCH_RESULTS_MSG);
                            response.setContentType("text/json; charset=utf-8");
                            response.getOutputStream().write(json.getBytes("utf-8"));
                        } catch (JSONException e) {
                            // A serialization failure still answers with a body in the same
                            // content type, but that body is a fixed literal rather than strict
                            // JSON.
                            e.printStackTrace();
                            response.setContentType("text/json; charset=utf-8");
                            response.getOutputStream().write("{error: 'Could not refresh task list'}".getBytes("utf-8"));
                        }
                    } else {
                        request.setAttribute("task-list", tasks);
                        taskListPage_d.handle(path, request, response);
                    }

                    // Returns before the shared listing code, so none of the device checks, URL
                    // attributes or auto-refresh settings apply to history.
                    return;

                case My:
                    try {
                        // With period=RECENT the window starts exactly seven days before now. For
                        // example, a request made at noon includes submissions back to noon seven
                        // days earlier.
                        String state = request.getParameter("submissionState");
                        String period = request.getParameter("period");

                        Date startDate = null;
                        if ("RECENT".equals(period)) {
                            Calendar c = Calendar.getInstance(); 
                            c.add(Calendar.DATE, -7);
                            startDate = c.getTime();
                            banner = "Recent Items";
                            recent = true;
                        }

                        // Any submissionState value, whatever it is, selects the saved-items
                        // lookup for the caller and the current application; the value itself is
                        // not passed on.
                        if (state != null) {
                            banner = "Saved Items";
                            submissions = flowSubmissionService.findSavedByUserIdentifier(
                                                            subject.getTenantId(),
                                                            subject.getId(),
                                                            application != null ? application.getId(): null,
                                                            null);
                        } else if (recent) {
                            // Recent items span every state, from startDate onward, with no end
                            // date.
                            submissions = getTasksForQuery(subject, subject.getId(),
                                            allStates, null, null, startDate, null, null, null, null);
                        } else {
                            // state is null
                            submissions = getTasksForQuery(subject, subject.getId(),
                                                            state, null, null, startDate, null, null, null, null);
                        }
                        // Parks the list in the session. The shared code after the switch finds it
                        // at once, removes it and shows it as search results in this same request.
                        request.getSession().setAttribute(TASK_SUBMISSIONS_ATTRIBUTE, submissions);

                        // The submissions are now in the session; inhibit the auto refresh so
                        // this listing isn't replaced by a repeated request.
                        //
                        autorefresh = false;
                   } catch (Exception e) {
                        throw new ServletException(e);
                   }
                   break;

                case LastSearchParams:
                    // Echoes the stored search criteria so the client can refill its search form.
                    // putOpt omits keys whose session value is null.
                    JSONObject searchFields = new JSONObject();
                    try {
                        searchFields.putOpt("FormFlow", request.getSession().getAttribute(TASK_QUERY_FORMFLOW_PARAM));
                        searchFields.putOpt("FilterExpression", request.getSession().getAttribute(TASK_QUERY_FILTER_EXPRESSION_PARAM));
                        String[] _statuses = (String[])request.getSession().getAttribute(TASK_QUERY_STATUS_PARAM);
                        // Statuses are kept as a String array and are emitted as a JSON array in
                        // their stored order.
                        if (_statuses != null) {
                            JSONArray arr = new JSONArray();
                            for (String s: _statuses) {
                                arr.put(s);
                            }
                            searchFields.putOpt("State", arr);
                        }
                        searchFields.putOpt("Error", request.getSession().getAttribute(TASK_QUERY_ERROR_PARAM));
                        searchFields.putOpt("User", request.getSession().getAttribute(TASK_QUERY_USERS_PARAM));
                        searchFields.putOpt("FromDate", request.getSession().getAttribute(TASK_QUERY_STARTDATE_PARAM));
                        searchFields.putOpt("ToDate", request.getSession().getAttribute(TASK_QUERY_ENDDATE_PARAM));
                        searchFields.putOpt("LockedTasks", request.getSession().getAttribute(TASK_QUERY_LOCKED_PARAM));
                        searchFields.putOpt("LockedByUser", request.getSession().getAttribute(TASK_QUERY_LOCKED_BY_PARAM));
                    } catch (JSONException e1) {
                        throw new ServletException(e1);
                    }

                    response.setContentType("text/json; charset=utf-8");
                    response.getOutputStream().write(searchFields.toString().getBytes("utf-8"));
                    return;

                default:
                    return;
                }

                // set up common attributes and paint the page
                // Check for search task criteria (by way of querybuilder) to be set in session
                //
                Object o = request.getSession().getAttribute(TASK_SUBMISSIONS_ATTRIBUTE);
                // The default empty-list message. The search-result branch swaps it for the
                // no-results text, and this value only reaches the JSON output.
                String noResultsMsg = "You have no tasks.";
                // A pending one-shot list wins over everything else, including repeat.last.search
                // and formId.
                if (o != null) {
                    submissions = (List<FormSubmission>)o;
                    request.getSession().removeAttribute(TASK_SUBMISSIONS_ATTRIBUTE);
                    request.setAttribute("task-list-banner", "Search Results");
                    request.setAttribute("no-tasks-message", NO_SEARCH_RESULTS_MSG);
                    request.setAttribute("task.current.subject", userSubject);
                    request.setAttribute("task.modifiable.check", true);
                    noResultsMsg = NO_SEARCH_RESULTS_MSG;
                } else if ("yes".equals(request.getParameter("repeat.last.search"))) {
                    String formOrFlow = (String)request.getSession().getAttribute(TASK_QUERY_FORMFLOW_PARAM);
                    String formFlowFilterExpression = (String)request.getSession().getAttribute(TASK_QUERY_FORM_FLOW_FILTER_EXPRESSION_PARAM);
                    String[] statuses = (String[])request.getSession().getAttribute(TASK_QUERY_STATUS_PARAM);
                    String error = (String)request.getSession().getAttribute(TASK_QUERY_ERROR_PARAM);
                    String user = (String)request.getSession().getAttribute(TASK_QUERY_USERS_PARAM);
                    String startDate = (String)request.getSession().getAttribute(TASK_QUERY_STARTDATE_PARAM);
                    String endDate = (String)request.getSession().getAttribute(TASK_QUERY_ENDDATE_PARAM);
                    String locked = (String)request.getSession().getAttribute(TASK_QUERY_LOCKED_PARAM);
                    String lockedBy = (String)request.getSession().getAttribute(TASK_QUERY_LOCKED_BY_PARAM);
                    submissions = findSubmissionsByCriteria(formOrFlow, statuses, userSubject, error, user, startDate, endDate,
                            locked, lockedBy, formFlowFilterExpression);
                } else if (o == null || recent) {

                    String formId = request.getParameter("formId");
                    if(StringUtils.isNotBlank(formId)) {
                        // The list is empty when no submission exists for the formId. Clearing
                        // outputType forces the HTML page even if JSON was requested.
                        submissions = new ArrayList<>(1);
                        FlowSubmission s = flowSubmissionService.findLatestByFormId(formId);
                        if (s != null) {
                            submissions.add(s);
                        }

                        request.setAttribute("task.current.subject", userSubject);
                        request.setAttribute("task.modifiable.check", true);
                        autorefresh = false;
                        outputType = null;
                    } else {
                        String state = request.getParameter("submissionState");
                        if (state == null) {
                            // By default, we only show pending submissions
                            //
                            state = FormSubmissionState.PENDING_LITERAL.getLiteral();
                        }

                        // The state literal from the request, or PENDING by default, is converted
                        // to the enum before the task lookup.
                        FormSubmissionState taskState = FormSubmissionState.get(state);

                        List<FormSubmission> results = flowSubmissionService.findTasks(userSubject,
                                                                                    userSubject.getTenantId(),
                                                                                    application != null ? application.getId(): null,
                                                                                    taskState);
                        // submissions is still null on this path, so the lookup result is used as
                        // is. The append branch only matters if the list was already filled.
                        if (submissions == null) {
                            submissions = results;
                        } else {
                            submissions.addAll(results);
                        }

                        if (!recent) {
                            request.setAttribute("task-list-banner", "My Tasks");
                        }
                    }
                }

                // Exposes admin status to the page. Admins also get extra task flags in JSON and
                // may search other users.
                if (subject.hasRole("obvefen.TenantAdmin")) {
                    request.setAttribute("tenant.admin", true);
                }

                boolean phone = UserAgents.isPhone(null, request);
                boolean tablet = UserAgents.isTablet(null, request);

                // Only HTML requests from phones or tablets need the client time zone before
                // rendering. Desktop and JSON requests proceed even when it is missing.
                if (!"json".equals(outputType) && (phone || tablet) && StringUtils.isEmpty(tzStr)) {
                    // tz isn't set so rerequest with tz param set
                    String originalUrl = request.getRequestURL().toString();
                    // Keeps the query string so the re-request repeats the same action and
                    // parameters.
                    if (!StringUtils.isEmpty(request.getQueryString())) {
                        originalUrl += "?" + request.getQueryString();
                    }
                    request.setAttribute("original-url", originalUrl);
                    rerequestWithTimezone.handle(path, request, response);
                    return;
                }

                // Builds the task tree from whichever branch filled submissions.
                tasks = organize(userSubject, submissions,
                        userSubject.getFirstName() + " " + userSubject.getLastName(),
                        request.getParameter("orderBy"), flowSubmissionService);

                // A JSON request gets only the tree. The URLs and page attributes below are built
                // only for the HTML page.
                if ("json".equals(outputType)) {
                    try {
                        String json = toJson(tasks, subject, locale, tzStr, noResultsMsg);
                        response.setContentType("text/json; charset=utf-8");
                        response.getOutputStream().write(json.getBytes("utf-8"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        response.setContentType("text/json; charset=utf-8");
                        response.getOutputStream().write("{error: 'Could not refresh task list'}".getBytes("utf-8"));
                    }
                } else {
                    request.setAttribute("task-list", tasks);

                    // Carries _referrer_url and _iframe_id, when present, into the task-modify
                    // form URL.
                    StringBuilder sb = new StringBuilder();
                    Utilities.addParam(sb,
                                    "_referrer_url",
                                     request.getParameter("_referrer_url"), "&");
                    Utilities.addParam(sb,
                                    "_iframe_id",
                                    request.getParameter("_iframe_id"), "&");

                    // Assembles the URL of an embedded form opened through the global user. The
                    // error, success and cancel targets return to the referrer with a status
                    // message, and _data passes the tenant, the listed subject and whether the
                    // caller is an admin.
                    String taskModifyFormUrl =
                        ApplicationContainer.generateUrl(request, "/tn/d/u/" + ApplicationContainer.getGlobalUser().getUuid() +
                                "/app/_bDd4YX76EduXFsA4l9RQeQ/formtype/_QCWioBy5Ed-E87nVqN7KSg?_method=post&embed=true" +
                                sb.toString() +
                                makeEFCA_URLParameterForEmbeddedSearch(request, "_errorActionUrl", "message-error=Task could not be modified. It may be locked by another user.") +
                                "&_errorActionTarget=top" +
                                makeEFCA_URLParameterForEmbeddedSearch(request, "_formActionUrl", "message=Task successfully modified") +
                                "&_formActionTarget=top" +
                                makeEFCA_URLParameterForEmbeddedSearch(request, "_cancelUrl", null) +
                                (locale != null ? "&locale=" + locale: "") +
                                "&_data=(" +
                                    URLEncoder.encode(
                                        "Tenant:" + userSubject.getTenantId() + "," +
                                        "Subject:" + userSubject.getId() + "," +
                                        "AdminUser:" + (subject.hasRole("obvefen.TenantAdmin")?"Yes":"No"),
                                    "utf-8"));

                    request.setAttribute("taskModifyFormUrl", taskModifyFormUrl);

                    // The referrer with old message and message-error parameters removed, so
                    // repeated round trips do not pile up status messages.
                    String faurl = Utilities.stripURLParameter(request.getParameter("_referrer_url"), "message");
                    faurl = Utilities.stripURLParameter(faurl, "message-error");

                    // The embedded history form gets the tenant and subject in _data and returns
                    // to the stripped referrer both on submit and on cancel.
                    String tashHistoryRawUrl = Utilities.addReferrerUrl_IframeId(request,
                            ApplicationContainer.generateUrl(request, "/tn/d/u/" + ApplicationContainer.getGlobalUser().getUuid() +
                                    "/app/_bDd4YX76EduXFsA4l9RQeQ/formtype/_GqP6ABi3Ed-SC5ssEXJW9A?_method=post&embed=true&_data=(" +
                                    URLEncoder.encode("Tenant:" + userSubject.getTenantId() + "," +
                                                      "Subject:" + userSubject.getId(), "utf-8") +
                                    ")&_formActionUrl=" + faurl +
                                    "&_cancelUrl=" + faurl +
                                    (locale != null ? "&locale=" + locale: "")));

                    request.setAttribute("taskHistoryRawUrl", tashHistoryRawUrl);

                    request.setAttribute("searchUrl", buildSearchUrl(request, application, locale, userSubject));

                    // Auto-refresh is off for the My action and for single-form views, because a
                    // refresh would replace those listings.
                    if (autorefresh) {
                        request.setAttribute("tasks-auto-refresh", "auto-refresh");
                    }

                    // Phone is checked before tablet, so a request matching both gets the
                    // one-panel page.
                    if (phone) {
                        taskListPage_p.handle(path, request, response);
                    } else if (tablet) {
                        taskListPage_t.handle(path, request, response);
                    } else {
                        taskListPage_d.handle(path, request, response);
                    }
                }
            }
        });

        handle("POST",
           new TransactedHandler() {
                 public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                 throws ServletException, IOException {
                    // Unlike GET, a missing request-scoped subject here fails the same way as an
                    // unauthenticated one.
                    Subject subject = AuthUtil.getCurrentSubject(request);
                    Subject userSubject = (Subject)request.getAttribute("com.obvefen.security.Subject");
                    if (subject == null || !subject.isAuthenticated() ||
                        userSubject == null) {
                        throw new IllegalStateException("panic: Cannot get task list without authentication. We should not get here.");
                    }
                    try {
                          // the search form content is the first non-field item of the request
                          InputStream input = null;
                          // The search form arrives as multipart. Only the first non-field part is
                          // read, and any later file parts are ignored.
                          List<FileItem> items = Utilities.parseRequest(request);
                          for (FileItem f : items) {
                              if (!f.isFormField()) {
                                    input = f.getInputStream();
                                    break;
                              }
                         }
                         if (input == null) {
                             // Thrown inside the try block, so it surfaces like any other failure:
                             // logged and rethrown as a ServletException.
                             throw new IllegalStateException("panic: Task Search POST request is missing content");
                         }
                         XMLContentHandler contentHandler = Utilities.getXMLContentHandler(input);
                         String user = contentHandler.getParams().get("User");

                         String status = contentHandler.getParams().get("State");
                         // State holds space-separated literals. For example, "SAVED PENDING"
                         // becomes two entries, and a missing State becomes an empty array.
                         String[] statuses = new String[0];
                         if(status != null) {
                        	 statuses = status.split(" ");
                         }
                         String error = contentHandler.getParams().get("Error");
                         String formflow = contentHandler.getParams().get("FormFlow");
                         String startDate = contentHandler.getParams().get("FromDate");
                         String endDate = contentHandler.getParams().get("ToDate");
                         String locked = contentHandler.getParams().get("LockedTasks");
                         String lockedBy = contentHandler.getParams().get("LockedByUser");
                         String filterExpression = contentHandler.getParams().get("FilterExpression");
                         String formFlowFilterExpression = contentHandler.getParams().get("FormFlowFilterExpression");

                         // Every criterion is written, even when null. A null value removes the
                         // session attribute, so criteria left from an earlier search do not leak
                         // into this one.
                         request.getSession().setAttribute(TASK_QUERY_USERS_PARAM, user);
                         request.getSession().setAttribute(TASK_QUERY_STATUS_PARAM, statuses);
                         request.getSession().setAttribute(TASK_QUERY_ERROR_PARAM, error);
                         request.getSession().setAttribute(TASK_QUERY_FORMFLOW_PARAM, formflow);
                         request.getSession().setAttribute(TASK_QUERY_FILTER_EXPRESSION_PARAM, filterExpression);
                         request.getSession().setAttribute(TASK_QUERY_FORM_FLOW_FILTER_EXPRESSION_PARAM, formFlowFilterExpression);

                         request.getSession().setAttribute(TASK_QUERY_STARTDATE_PARAM, startDate);
                         request.getSession().setAttribute(TASK_QUERY_ENDDATE_PARAM, endDate);
                         request.getSession().setAttribute(TASK_QUERY_LOCKED_PARAM, locked);
                         request.getSession().setAttribute(TASK_QUERY_LOCKED_BY_PARAM, lockedBy);

                         // The results are left in the session for the following GET. The POST
                         // itself writes no response body.
                         List<FormSubmission>submissions = findSubmissionsByCriteria(formflow,
                                                                                     statuses,
                                                                                     userSubject,
                                                                                     error,
                                                                                     user,
                                                                                     startDate,
                                                                                     endDate,
                                                                                     locked,
                                                                                     lockedBy,
                                                                                     formFlowFilterExpression);

                         request.getSession().setAttribute(TASK_SUBMISSIONS_ATTRIBUTE, submissions);
                         // the time zone is stored separately from the form values above; the
                         // task history listing reads it back from the session.
                         request.getSession().setAttribute(TASK_QUERY_TZ, request.getParameter("_formTz"));
                     } catch(Exception e) {
                         LOGGER.error("Task Search Exception", e);
                         throw new ServletException(e);
                     }
                }
            }
       );
   }

    /**
     * Splits the selected form and flow type ids into those queried as the subject itself and
     * those the subject reaches through task-modify rights. It is inner so that it can use the
     * injected service.
     */
    private class FormFlows {
        /**
         * Selected type ids with the suffix from the last "!" removed. For admins it stays the
         * full selection.
         */
        public Collection<String> asSubject;
        /**
         * Shortened ids of types on which a non-admin holds MODIFY_TASK, limited to the selection
         * when one exists. It stays null for tenant admins.
         */
        public Set<String> asAdminTypes;
        /**
         * formFlowTypes is a comma-separated list of ids. For example, "a!1,b!2", with MODIFY_TASK
         * only on "a!1", gives asAdminTypes {a} and asSubject {b}.
         */
        public FormFlows(String formFlowTypes, Subject subject) {
            List<String> selectedTypes;
            // A blank selection means no type filter. asSubject then stays empty and asAdminTypes
            // holds every type with modify rights.
            if (StringUtils.isBlank(formFlowTypes)) {
                selectedTypes = Collections.emptyList();
            } else {
                selectedTypes = Arrays.asList(formFlowTypes.split(","));
            }

            // the selected types, shortened, are queried as the subject
            asSubject = new ArrayList<String>(selectedTypes.size());
            copyShortenedIdCollection(selectedTypes, asSubject);

            if (!subject.hasRole("obvefen.TenantAdmin")) {
                setAsAdmin(subject, selectedTypes);
            }

            // Admin types are removed from asSubject only when the user chose types. An empty
            // selection must still return all of the user's own tasks.
            if (!selectedTypes.isEmpty()) {
                if(!CollectionUtils.isEmpty(asAdminTypes)) {
                    // we have some types for which this subject is ADMIN!
                    // remove those from as asSubject set IF the selectedTypes had
                    // something because if user leaves formflow field in task search
                    // quickform empty, then all tasks for user ID should be pulled
                    // regardless which type they are acted on as ADMIN.
                    Set<String> sff = new HashSet<String>();
                    for (String formFlow : selectedTypes) {
                        formFlow = shortenId(formFlow);
                        if (!asAdminTypes.contains(formFlow)) {
                            sff.add(formFlow);
                        }
                    }
                    asSubject = sff;
                }
            }
        }

        /**
         * Asks the service for form and flow resources on which this subject holds MODIFY_TASK,
         * then keeps the ones matching the selection.
         */
        private void setAsAdmin(Subject userSubject, List<String> types) {
            List<Operation>ops = new ArrayList<Operation>(1);
            ops.add(Operation.MODIFY_TASK);
            List<ResourceType>resourceTypes = new ArrayList<ResourceType>(2);
            resourceTypes.add(ResourceType.FORM);
            resourceTypes.add(ResourceType.FLOW);
            List<SecuredResource> securedResources = flowSubmissionService.findSecuredResources(userSubject.getTenantId(),
                    userSubject,
                    ops,
                    resourceTypes);

            asAdminTypes = new HashSet<String>(securedResources.size());
            for (SecuredResource securedResource: securedResources) {
                addIfSelected(securedResource.getResourceId(), types, asAdminTypes);
            }
        }

        /**
         * The comparison uses the full id, "!" suffix included, so selected ids must carry the
         * same suffix as the resource ids. An empty filter accepts every element.
         */
        private void addIfSelected(String filterElement, Collection<String> filter, Collection<String> target) {
            if (filter.isEmpty() || filter.contains(filterElement)) {
                target.add(shortenId(filterElement));
            }
        }

        /**
         * Drops everything from the last "!" onward, so "a!b!c" becomes "a!b". An id with no "!"
         * makes substring throw StringIndexOutOfBoundsException.
         */
        private String shortenId(String id) {
            return id.substring(0, id.lastIndexOf("!"));
        }

        /**
         * Clears the target first, so it ends up holding only the shortened copies of source, in
         * iteration order.
         */
        private void copyShortenedIdCollection(Collection<String> source, Collection<String> target) {
            target.clear();
            for (String s: source) {
                target.add(shortenId(s));
            }
        }
    }

    /**
     * Returns an "&name=value" fragment pointing back at the referrer, or an empty string when
     * there is no referrer. For example, referrer "/x?a=1" with msgParam "message=ok" yields the
     * URL-encoded form of "/x?a=1&message=ok".
     */
    private String makeEFCA_URLParameterForEmbeddedSearch(HttpServletRequest request, String urlParamName, String msgParam)
    throws UnsupportedEncodingException {
        String url = request.getParameter("_referrer_url");

        // strip off any previous message/message-error
        //
        url = Utilities.stripURLParameter(request.getParameter("_referrer_url"), "message");
        url = Utilities.stripURLParameter(url, "message-error");
        if (url != null && url.length() > 0) {
            if (msgParam != null && msgParam.length() > 0) {
                // append the message, continuing an existing query string if there is one
                return "&" + urlParamName + "=" + URLEncoder.encode(url + (url.indexOf('?') > 0?"&":"?") + msgParam, "utf-8");
            }
            return "&" + urlParamName + "=" + URLEncoder.encode(url, "utf-8");
        }
        return "";
    }

    /**
     * Parses non-empty date strings with the project's dashed year-month-day format, then
     * delegates. Null or empty strings become null, meaning an unbounded side.
     */
    private List<FormSubmission> getTasksForQuery(Subject subject,
                                    String user,
                                    String[] statuses,
                                    String error,
                                    String formflow,
                                    String startDate,
                                    String endDate,
                                    String locked,
                                    String lockedBy,
                                    Set<String>adminSubmissionIds)
                            throws ParseException {
        return getTasksForQuery(subject,
                                 user,
                                 statuses,
                                 error,
                                 formflow,
                                 (startDate != null && startDate.length() > 0)?
                                         (DateFormats.getSimpleDateFormatForParsing(DateFormats.YYYY_DASHMMDAS_HDD_LITERAL)).parse(startDate):
                                             null,
                                 (endDate != null && endDate.length() > 0)?
                                         (DateFormats.getSimpleDateFormatForParsing(DateFormats.YYYY_DASHMMDAS_HDD_LITERAL)).parse(endDate):
                                             null,
                                 locked,
                                 lockedBy, adminSubmissionIds);
    }

    private List<FormSubmission> getTasksForQuery(Subject subject,
                                    String user,
                                    String status,
                                    String error,
                                    String formflow,
                                    Date startDate,
                                    Date endDate,
                                    String locked,
                                    String lockedBy,
                                    Set<String>adminSubmissionIds)
    throws ParseException {
        // Wraps one status in an array. A null status becomes {null}, not an empty array.
        String[] statuses = {status};
        return getTasksForQuery(subject, user,statuses, error, formflow, startDate, endDate, locked, lockedBy, adminSubmissionIds);
    }

    /**
     * Only the exact string "Yes" enables the error and locked filters; "yes" or "true" leave them
     * off.
     */
    private List<FormSubmission> getTasksForQuery(Subject subject,
                                    String user,
                                    String[] statuses,
                                    String error,
                                    String formflow,
                                    Date startDate,
                                    Date endDate,
                                    String locked,
                                    String lockedBy,
                                    Set<String>adminSubmissionIds)
                                                        throws ParseException{

        String tenantId = subject.getTenantId();

        boolean errorSubmissions = false;
        if (error != null && "Yes".equals(error)) {
            errorSubmissions = true;
        }

        boolean lockedSubmissions = false;
        if (locked != null && "Yes".equals(locked)) {
            lockedSubmissions = true;
        }


        FormSubmissionState[]states = null;
        // A null or empty status list yields null states, which is passed on as no state filter.
        // Each literal is otherwise converted in order.
        if (statuses != null && statuses.length > 0) {
            states = new FormSubmissionState[statuses.length];
            int i = 0;
            for (String s : statuses) {
                states[i++] = FormSubmissionState.get(s);
            }
        }

        // formflow is split on commas before the query. adminSubmissionIds is passed through
        // unchanged and is null from every caller in this class.
        List<String> formflows = UserFactoryResource.parseCommaSeparatedStringToList(formflow);
        return flowSubmissionService.findTasksByQuery(tenantId, user, errorSubmissions, lockedSubmissions, lockedBy, formflows, startDate, endDate, states, null, adminSubmissionIds);
    }

    /**
     * Produces "x=" followed by {"tasks":[{"id":groupId,"subs":[...]}],"noTasksMessage":...}, with
     * one entry per task group in tree order and the message translated for the locale.
     */
    private static String toJson(TreeNode<FormSubmission> root, Subject subject, String locale, String tz,
            final String noTasksMessage) throws JSONException {
        JSONObject j = new JSONObject();
        JSONArray jarr = new JSONArray();
        j.put("tasks", jarr);
        j.put("noTasksMessage", ObvefenLocaleResolver.translate(locale, noTasksMessage));

        for (TreeNode<FormSubmission> child : root.getChildren()) {
            JSONObject subs = new JSONObject();
            jarr.put(subs);
            subs.put("id", child.getId());
            JSONArray sarr = new JSONArray();
            subs.put("subs", sarr);
            for (FormSubmission fs : child.getData()) {
                JSONObject sub = new JSONObject();
                sarr.put(sub);
                sub.put("id", fs.getId());
                sub.put("state", fs.getState().getLiteral());

                // The submitted date is first rendered as "yyyy-MM-dd HH:mm:ss" in the JVM zone;
                // that text is then localized for the client zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dte = sdf.format(fs.getSubmittedDate());

                sub.put("taskDateTime", ObvefenLocaleResolver.formatDate(locale, dte, tz));
                // Only admins or subjects for whom the task is modifiable get action flags. Of
                // those, only SAVED and PENDING tasks get lock and edit details, and other states
                // get no flags at all.
                if (subject.hasRole("obvefen.TenantAdmin") || TaskUtil.isModifiable(subject, fs)) {
                    switch (fs.getState().getValue()) {
                    case FormSubmissionState.SAVED_VALUE:
                    case FormSubmissionState.PENDING_VALUE:
                        if (fs.getLockDate() != null) {
                            sub.put("locked", true);
                            // A task locked by someone else is neither editable nor quickable, and
                            // both tooltips name the lock owner.
                            if (!subject.isIdEquivalent(fs.getLockUserIdentifier())) {
                                sub.put("editflowtip", ObvefenLocaleResolver.translate(locale, "locked by: ") + fs.getLockUserIdentifier());
                                sub.put("edittasktip", ObvefenLocaleResolver.translate(locale, "locked by: ") + fs.getLockUserIdentifier());
                            } else {
                                sub.put("editable", true);
                                sub.put("editflowtip", ObvefenLocaleResolver.translate(locale, "perform this task - locked by you"));
                                sub.put("edittasktip", ObvefenLocaleResolver.translate(locale, "modify this task"));
                                if (fs.isQuickEnabled()) {
                                    sub.put("quickable", true);
                                }
                            }
                       } else {
                            sub.put("locked", false);
                            sub.put("editflowtip", ObvefenLocaleResolver.translate(locale, "perform this task"));
                            sub.put("edittasktip", ObvefenLocaleResolver.translate(locale, "modify this task"));
                            // An unlocked task is editable only when it is a FlowSubmission. It is
                            // lockable when it has no user identifier, with null or empty treated
                            // alike.
                            if (fs instanceof FlowSubmission) {
                                sub.put("editable", true);
                            }
                            if(fs.isQuickEnabled()) {
                                sub.put("quickable", true);
                            }
                            if (fs.getUserIdentifier() == null ||
                                fs.getUserIdentifier().length() == 0) {
                                sub.put("lockable", true);
                            }
                       }
                   default:
                       break;
                    }
                } else {
                    sub.put("modifiable", false);
                }
           }
       }
       // The prefix makes the output an assignment rather than bare JSON; the JSON handlers write
       // it verbatim.
       return "x=" + j.toString();
    }

    /**
     * Groups submissions into one child node per key from makeKey. Children stay sorted by name,
     * and each child's data holds at most one submission per form id, as chosen by
     * addFormSubmission.
     */
    private static TreeNode<FormSubmission> organize(Subject user, List<FormSubmission> submissions, String fullName, final String orderBy, FlowSubmissionService ss) {
        TreeNode<FormSubmission> root = MiscFactory.eINSTANCE.createTreeNode();
        root.setName(fullName);

        Map<String, TreeNode<FormSubmission>> stns = new HashMap<String, TreeNode<FormSubmission>>();
        // Newest form-type creation date seen per key. A later submission with a newer form type
        // re-initializes the node from that submission.
        Map<String, Date> ftcd = new HashMap<String, Date>();

        for (FormSubmission fs : submissions) {
            String key = makeKey(fs);
            TreeNode<FormSubmission> tn = stns.get(key);
            if (tn == null) {
                tn = MiscFactory.eINSTANCE.createTreeNode();
                stns.put(key, tn);
                ftcd.put(key, fs.getFormType().getCreated());
                TaskListUtil.setupTaskTreeNode(key, tn, fs, ss, user);
                addTreeNodeSorted(root.getChildren(), tn);
            } else if (fs.getFormType().getCreated().after(ftcd.get(key))) {
                ftcd.put(key, fs.getFormType().getCreated());

                // this may have changed after processing previous submission state. Remove it
                // and sort it in again.
                //
                root.getChildren().remove(tn);
                TaskListUtil.setupTaskTreeNode(key, tn, fs, ss, user);
                addTreeNodeSorted(root.getChildren(), tn);
            }
            addFormSubmission(fs, tn);
        }
        for (TreeNode<FormSubmission>child : root.getChildren()) {
            // The sort is ascending. orderBy "name" compares form-type names; anything else,
            // including null, compares submitted dates.
            child.sortData(new Comparator<FormSubmission>() {
                public int compare(FormSubmission f1, FormSubmission f2) {
                     if ("name".equals(orderBy)) {
                         return f1.getFormType().getName().compareTo(f2.getFormType().getName());
                     } else {
                         return f1.getSubmittedDate().compareTo(f2.getSubmittedDate());
                     }
                 }
            });
        }

        return root;
    }
    /**
     * Plain concatenation without separators, so distinct owner, application and form-type id
     * triples that concatenate to the same string share a group.
     */
    public static String makeKey(FormSubmission fs) {
        FormSubmissionType fst = fs.getFormType();
        return fst.getOwnerId() + fst.getApplicationId() + fst.getFormTypeId();
    }

    /**
     * Inserts before the first node whose name is greater than or equal to the new one. For
     * example, names [A, C] plus B gives [A, B, C], and a tie goes in front. A node already in the
     * list throws.
     */
    private static <T extends EObject> void addTreeNodeSorted(List<TreeNode<T>> list, TreeNode<T> tn) {
        if (list.contains(tn)) {
            throw new IllegalStateException("panic: Internal error. The 'no duplicates' constraint is violated.");
        }
        for (TreeNode<? extends EObject> ltn : list) {
            if (tn.getName().compareTo(ltn.getName()) <= 0 ) {
                list.add(list.indexOf(ltn), tn);
                return;
            }
        }
        list.add(tn);
    }

    /**
     * Keeps one submission per form id. An unversioned existing entry is kept; an unversioned new
     * one replaces it; otherwise an older version is dropped and an equal or newer one replaces
     * it. For example, existing version 2 and new version 3 stores version 3.
     */
    private static void addFormSubmission(FormSubmission newFS, TreeNode<FormSubmission> cur) {
        int index = -1;
        FormSubmission fsToAdd = newFS;
        for (Object o : cur.getData()) {
            FormSubmission fs = (FormSubmission)o;
            if (fs.getFormId().equals(newFS.getFormId())) {
                // The existing entry for this form is unversioned: keep it
                //
                if (fs.getVersion() == null) {
                    return;
                }

                // The new entry is unversioned: it replaces the existing one
                //
                if (newFS.getVersion() == null) {
                    index = cur.getData().indexOf(fs);
                    break;
                }

                // The new entry is an older version than the existing one: skip it
                //
                if (newFS.getVersion().intValue() < fs.getVersion().intValue()) {
                    return;
                }
                index = cur.getData().indexOf(fs);
                break;
            }
        }
        // No entry with the same form id exists, so the submission is appended.
        if (index < 0) {
            cur.getData().add(fsToAdd);
        } else {
            cur.getData().set(index, fsToAdd);
        }
    }

    /**
     * Builds the embedded search form URL from the global user, with the tenant and subject in
     * _data and a cancel message aimed at the frame. _styleId is included only if non-empty, and
     * locale only if non-null.
     */
    private static String buildSearchUrl(HttpServletRequest request, Application a, String locale, Subject userSubject) throws IOException {

        User globalUser = ApplicationContainer.getGlobalUser();

        String colorScheme = request.getParameter("_styleId");
        String caMsg = URLEncoder.encode("Your search was cancelled.", "utf-8");

        String url =
            Utilities.addReferrerUrl_IframeId(request,
                ApplicationContainer.generateUrl(request,
                        new StringBuilder().append("/tn/d/u/").append(globalUser.getUuid())
                            .append("/app/_bDd4YX76EduXFsA4l9RQeQ/formtype/_GqP6ABi3Ed-SC5ssEXJW9A?_method=post&_resize=false&embed=true&_unsavedWarning=false&_data=(")
                            .append(URLEncoder.encode("Tenant:" + userSubject.getTenantId() + "," +
                                                    "Subject:" + userSubject.getId(), "utf-8"))
                            .append(")&")
                            .append("_cancelMsg")
                            .append("=")
                            .append(caMsg)
                            .append("&")
                            .append("_cancelTarget")
                            .append("=frame")
                            .append(colorScheme != null && colorScheme.length() > 0 ? "&_styleId=" + colorScheme : "")
                            .append(locale != null ? "&locale=" + locale: "")
                            .toString()));
        return url;
    }

    /**
     * Runs the full search through the search backend. A non-admin is restricted to their own id
     * and roles, and the user criterion is ignored for them.
     */
    private List<FormSubmission> findSubmissionsByCriteria(String formOrFlow,
                                                            String[] status,
                                                            Subject subject,
                                                            String error,
                                                            String user,
                                                            String startDate,
                                                            String endDate,
                                                            String locked,
                                                            String lockedBy,
                                                            String formFlowFilterPredicate) throws ServletException {
        // Computed before the admin check so that asSubject and asAdminTypes reflect the caller's
        // modify rights.
        FormFlows formFlows = new FormFlows(formOrFlow, subject);
        List<String> roles = null;
        if (!subject.hasRole("obvefen.TenantAdmin")) {
            user = subject.getId();
            roles = subject.getRoles();
        }

        try {
            JSONObject predicate = null;
            // The filter expression must be a JSON object string. A malformed value surfaces as an
            // unchecked RuntimeException wrapping the JSONException.
            if (formFlowFilterPredicate != null && formFlowFilterPredicate.length() > 0) {
                predicate = new JSONObject(formFlowFilterPredicate);
            }

            // Date-only strings are widened to the whole UTC day, so a value D becomes
            // "DT00:00:00Z" as the start or "DT23:59:59Z" as the end. BooleanUtils accepts values
            // such as "Yes", "true" or "on" for the error and locked flags.
            return submissionSearchDAO.findTaskSubmissions(subject.getTenantId(),
                    Arrays.asList(status),
                    BooleanUtils.toBoolean(error),
                    BooleanUtils.toBoolean(locked),
                    lockedBy,
                    user,
                    roles,
                    StringUtils.isBlank(startDate) ? null : startDate + "T00:00:00Z",
                    StringUtils.isBlank(endDate) ? null : endDate + "T23:59:59Z",
                    formFlows.asSubject,
                    formFlows.asAdminTypes,
                    predicate
            );
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

}
