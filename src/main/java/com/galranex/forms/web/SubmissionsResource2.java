/*
 * Serves the submissions listing for a form or flow type. Each HTTP method gets its own handler,
 * registered in the constructor. GET renders the listing page around an embedded filter form. POST
 * builds that filter form and redirects back to GET with the new form's id. DELETE checks
 * permissions for a comma-separated list of submissions, then aborts and removes them in one
 * transaction. GET and POST resolve the locale the same way and cache the result on the request
 * attribute "localeInfo", so whichever handler runs second reuses it.
 */
package com.galranex.forms.web;

import com.obvefen.forms.insight.client.SearchFieldType;
import com.obvefen.forms.insight.client.SubmissionSearchDAO;
import com.obvefen.http.HttpClientHolder;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.LocaleInfo;
import com.obvefen.security.Subject;
import com.obvefen.security.TaskResource;
import com.obvefen.security.util.SecuredUtil;
import com.galranex.cache.FormHolder;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.InitialState;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.security.Operation;
import com.galranex.forms.service.FormInstanceService;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.util.ConfigurationAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

/**
 * Handlers are registered per method with the inherited handle(String, Handler). The overridden
 * handle(path, request, response) gates every method behind the submission-disabled check.
 */
public class SubmissionsResource2 extends ResourceBean {
	
	public static final Logger LOGGER = LoggerFactory.getLogger("com.galranex.forms.web.SubmissionsResource2");
    
    /**
     * Forwarded to in place of the listing when the request's User reports isTrial().
     */
    private static final String XSL_TRIAL_TEMPLATE = "/WEB-INF/xsl/app/submissionsTrial.xsl";
        
    /**
     * Request parameter read by both GET and POST. Only a case-insensitive "true" turns read-only
     * on, so "TRUE" counts but "yes" or "1" do not.
     */
    private static final String READONLY_PARAM = "readonly";

    /**
     * Id of the application fetched from the obvefen user in both GET and POST; the filter form
     * and its type are resolved against it.
     */
    private static final String ADMIN_APP_ID = "_bDd4YX76EduXFsA4l9RQeQ";
    
    /**
     * Form type id looked up in the admin application by POST to create the submissions filter
     * form.
     */
    private static final String SUBMISSION_FILTER_FORMTYPE_ID = "_GGT1kD-8Eea2hLIYlGTrcw";
    
    /* should the submission editor display a link to the backend form of dynamic forms. */
    private static boolean showEditLink = false;

    /**
     * Submission service used by POST for form creation, and by DELETE for lookup, permission
     * queries, abort and removal.
     */
    @Autowired
    @Qualifier("formSubmissionService")
    private FormSubmissionService fss;

    /**
     * Supplies the projection (column) fields that GET encodes into the "columns-metadata"
     * attribute.
     */
    @Autowired
    private SubmissionSearchDAO submissionSearchDAO;



    /**
     * When ApplicationContainer reports submissions disabled for this request, every method gets a
     * 404 and no registered handler runs. Otherwise the superclass dispatches to the handler for
     * the request's method.
     */
    @Override
    public void handle(String path, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        if (!ApplicationContainer.isSubmissionDisabled(request)) {
            super.handle(path, request, response);
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "The submission feature is disabled");
        }
    }

    /**
     * The attribute-name arguments name request attributes, which the handlers read on each
     * request. templatePath is the desktop page, deviceTemplatePath is the phone/tablet page, and
     * errorRedirector receives POST failures.
     */
    public SubmissionsResource2(final String typeIdAttribute,
            final String templatePath,
            final String deviceTemplatePath,
            final String currentUserAttribute, final String obvefenUserAttribute,
            final Redirector errorRedirector) {
        // Renders the listing when a formId resolves to a cached form. Otherwise it redirects into
        // the POST flow, which creates the filter form and comes back here with its id.
        handle("GET", new Handler() {

            public void handle(String path, HttpServletRequest request,
                    HttpServletResponse response) throws ServletException,
                    IOException {
                Subject subject = AuthUtil.getCurrentSubject(request);
                User obvefenUser =
                    (User)request.getAttribute(obvefenUserAttribute);

                User u = (User)request.getAttribute(User.class.getName());
                // Trial users stop here: the trial XSL page is forwarded to with a "message"
                // attribute, and no form lookup or redirect happens.
                if (u.isTrial()) {
                    // Trial user cannot work with submissions
                    request.setAttribute("message", "bla bla");
                    new Redirector(XSL_TRIAL_TEMPLATE).forward().handle(path, request, response);
                    return;
                }             
                Application app =
                    (Application) request.getAttribute(Application.class.getName());
                Tenant t =
                    (Tenant) request.getAttribute(Tenant.class.getName());
                // Combined below with the app id and user id, separated by '!', to key the
                // projection fields for this type, app and user.
                String typeId = (String) request.getAttribute(typeIdAttribute);

                String locale = request.getParameter("locale");
                LocaleInfo localeInfo = (LocaleInfo)request.getAttribute("localeInfo");        
                // An earlier handler in the same request may already have resolved the locale;
                // otherwise it is resolved from the browser locale and the "locale" parameter,
                // then cached for later reuse.
                if (localeInfo == null) {
                    localeInfo = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(), 
                                                                    locale);
                    request.setAttribute("localeInfo", localeInfo);
                }
                // From here on, locale is the resolved preference string, not the raw parameter,
                // so the form URL carries the resolved value.
                locale = localeInfo.getLocalePrefString();
                String formId = request.getParameter("formId");
                String device = request.getParameter("_device");
  
                // Static, process-wide flag; when set, the page gets an attribute asking it to
                // show an edit link.
                if (isShowEditLink()) {
                    request.setAttribute("obvefen.submission.edit.link", true);
                }
                
                // A missing or empty formId skips straight to the redirect at the end, which is
                // how the first visit reaches POST.
                if (formId != null && formId.length() > 0) {
                    // The cache is queried under the default tenant's id, not the request tenant's
                    // id. A null result falls through to the same redirect as a missing formId.
                    FormHolder formHolder = (FormHolder) CollectionManager.get().get(subject,
                                                                                     FormHolder.class,
                                                                                     UserUtil.getDefaultTenant().getId(),
                                                                                     formId);
                    if (formHolder != null) {
                        // The cached holder is read for the admin application; the form's id and
                        // type id then build the embedded URL.
                        Application adminApp = obvefenUser.getApplication(ADMIN_APP_ID);
                        Form form = formHolder.getValue(adminApp);
                        // Produces base URL +
                        // "/tn/{tenant}/u/{uuid}/app/{adminApp}/form/{formId}?typeId=...&locale=...&embed=true"
                        // (see getFormUrl).
                        String formUrl =
                            getFormUrl(request, 
                                       UserUtil.getDefaultTenant().getId(),
                                       obvefenUser.getUuid(),
                                       adminApp.getId(),
                                       form.getId(),
                                       form.getType().getId(),
                                       locale,
                                       true);
                        String readonlyParam =
                            request.getParameter(READONLY_PARAM);
                        boolean readonly =
                            (readonlyParam != null && readonlyParam.toLowerCase().equals("true"));

                        // The read-only flag goes into the embedded URL, and the later redirect
                        // also passes "readonly" through.
                        if (readonly) {
                            formUrl += "&_readonly=true";
                        }
                        // Appended after the template's own "embed=true", so the final query holds
                        // embed twice plus _frameless=true.
                        formUrl += "&embed=true&_frameless=true";
                        // Both checks run on the same request. If both are true, phone wins in the
                        // branch below.
                        boolean phone = UserAgents.isPhone(null, request);
                        boolean tablet = UserAgents.isTablet(null, request);
                        boolean isDevice = phone || tablet;
        
                        // add the projection fields to the request
                        List<SearchFieldType> fields = submissionSearchDAO.projectionFields(t.getId(), typeId + '!' + app.getId() + '!' + u.getId());
                        // Each field becomes "name=id|displayType|sortable", joined by "@@,@@".
                        // For fields (Status, st, text, true) and (Date, dt, date, false) the
                        // value is "Status=st|text|true@@,@@Date=dt|date|false". The counter only
                        // decides whether a separator is needed.
                        StringBuilder sb = new StringBuilder();
                        int i = 0;
                        for (SearchFieldType field:fields) {
                            String fieldDisplay = field.name;
                            String metaData = field.id + "|" + field.displayType + "|" + field.sortable;
                            if(i > 0) sb.append("@@,@@");
                            sb.append(fieldDisplay).append("=").append(metaData);
                            i++;
                        }
                        // With no projection fields the attribute is not set at all, rather than
                        // set to an empty string.
                        if(sb.length() > 0) {
                            request.setAttribute("columns-metadata", sb.toString());
                        }
                                
                        // Phones and tablets get both flags set explicitly and the device
                        // template; desktops get neither flag and templatePath.
                        if (isDevice) {
                            if (phone) {
                                request.setAttribute("obvefen.phone", true);
                                request.setAttribute("obvefen.tablet", false);
                            } else if (tablet) {
                                request.setAttribute("obvefen.phone", false);
                                request.setAttribute("obvefen.tablet", true);
                            }
                            
                            // Only device requests forward the "_device" parameter into the
                            // embedded form URL.
                            if (device != null && device.length() > 0) {
                                formUrl += "&_device=" + device;
                            }
                            
                            request.setAttribute("com.obvefen.submissions.filter.formUrl",
                                                 formUrl);
                            
                            new Redirector(deviceTemplatePath).forward().handle(path,
                                                                                request,
                                                                                response);
                            
                        } else {
                            request.setAttribute("com.obvefen.submissions.filter.formUrl",
                                                 formUrl);
                            new Redirector(templatePath).forward().handle(path,
                                                                          request,
                                                                          response);
                        }
                        // Returning here keeps the fallback redirect below from running after the
                        // page has been forwarded.
                        return;
                    }
                }
        
                // Carries _method=post plus the device, readonly, embed and share parameters. For
                // example, with _device=ipad it becomes "submission?_method=post&_device=ipad".
                String redirect = "submission?_method=post";
                redirect = SubmissionsResource2.transferParameters(request, redirect);

                response.sendRedirect(redirect);
            }

        });
        // Creates the submissions filter form from the admin application's filter form type,
        // seeded with the tenant, user, app and type. It then redirects to GET with the new form
        // id.
        handle("POST", new Handler() {

            public void handle(String path, HttpServletRequest request,
                    HttpServletResponse response) throws ServletException,
                    IOException {
                // An "...Application.original" attribute, when present, takes precedence over the
                // regular Application attribute as the app id given to the filter.
                Application app =
                    (Application) request.getAttribute("com.galranex.forms.user.Application.original");
                if (app == null) {
                    app =
                        (Application) request.getAttribute(Application.class.getName());
                }
                Tenant tenant =
                    (Tenant) request.getAttribute(Tenant.class.getName());
                AuthUtil.getCurrentSubject(request);
                User currentUser =
                    (User) request.getAttribute(currentUserAttribute);
                User obvefenUser =
                    (User) request.getAttribute(obvefenUserAttribute);
                String locale = request.getParameter("locale");
                LocaleInfo localeInfo = (LocaleInfo)request.getAttribute("localeInfo");        
                if (localeInfo == null) {
                    localeInfo = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(), 
                                                                    locale);
                    request.setAttribute("localeInfo", localeInfo);
                }
                locale = localeInfo.getLocalePrefString();
                Locale browserLocale = localeInfo.getResolvedLocale();
                

                User u = (User)request.getAttribute(User.class.getName());
                Tenant t = (Tenant)request.getAttribute(Tenant.class.getName());
                String typeId = (String) request.getAttribute(typeIdAttribute);
                // The filter's type is "FLOW" whenever a FlowType attribute is on the request;
                // otherwise "FORM".
                String type = "FORM";
                if (request.getAttribute("com.galranex.forms.flow.type.FlowType") != null) type = "FLOW";

                String readonlyParam =
                    request.getParameter(READONLY_PARAM);
                boolean readonly =
                    (readonlyParam != null && readonlyParam.toLowerCase().equals("true"));

                try {
                    // Everything from here to the redirect is inside the try. Any exception, such
                    // as a failed lookup or form creation, goes to errorRedirector with an error
                    // title and message.
                    Application adminApp = obvefenUser.getApplication(ADMIN_APP_ID);
                    FormType reportSubmissionsFilterFormType = FormsService.getFormType(adminApp, SUBMISSION_FILTER_FORMTYPE_ID);
                    Map<String,String[]> params = new HashMap<String,String[]>();
                    // Stays null unless read-only was requested. It is then given to createForm as
                    // "true", together with the "_readonly" parameter.
                    String roString = null;
                    if (readonly) {
                        roString = "true";
                        params.put("_readonly", new String[] { "true" });
                    }
                    // Builds a parenthesised key:'value' list passed as the "_data" parameter.
                    // Example for tenant t1, user o'neil, app a1, FORM, type ft1: "(tenantId:'t1',
                    // userId:'o\'neil', appId:'a1', type:'FORM', typeId:'ft1')".
                    String _data = "(";
                    _data += "tenantId:'" + t.getId() + "'";
                    // The replacement string yields a backslash before each single quote, so a
                    // quote in the user id does not end its quoted value. The other values are
                    // inserted unchanged.
                    _data += ", userId:'" + u.getId().replaceAll("'", "\\\\'") + "'";
                    _data += ", appId:'" + app.getId() + "'";
                    _data += ", type:'" + type + "'";
                    _data += ", typeId:'" + typeId + "')";
                    
                    params.put("_data", new String[] { _data });
                    // "embed" is forwarded to the form only when the request carries it; an empty
                    // value is still forwarded here.
                    String embed = request.getParameter("embed");
                    if(embed != null){
                        params.put("embed", new String[] { embed });
                    }
                    // The admin application is passed as both application arguments. The base URL
                    // with a trailing '/', the shared HTTP client, the catalog resolver and this
                    // resource's submission service are also handed in, with both the preference
                    // locale and the browser locale.
                    Form form = FormInstanceService.createForm(adminApp, adminApp, reportSubmissionsFilterFormType,
                            null, null, null, null, params,
                            null,
                            ApplicationContainer.getBaseUrl(request) + '/',
                            HttpClientHolder.getHttpClient(),
                            ApplicationContainer.getCatalogResolver(),
                            fss,
                            currentUser, roString, false,
                            false, false, null, request, null, null, null, null, null, null, locale, browserLocale, true);

                    // A form without an initial state gets a fresh one. An existing non-error
                    // state is marked not generated, and an error state is left as is.
                    InitialState initialState = form.getInitialState();
                    if(initialState == null) {
                        form.setInitialState(FormFactory.eINSTANCE.createInitialState());
                    } else if(!initialState.isError()) {
                        form.getInitialState().setGenerated(false);
                    }
                    
                    // Turns off the unsaved-changes warning for the filter form.
                    ConfigurationAdapter.get(form).setUnsavedWarning(false);

                    // An empty locale string is stored as null, so the resolver gets either a real
                    // preference or null.
                    if (locale != null && locale.length() > 0) {
                        FormLocaleResolver.get(form).setLocale(locale);
                    } else {
                        FormLocaleResolver.get(form).setLocale(null);
                    }
                        
                    FormLocaleResolver.get(form).setBrowserLocale(localeInfo.getResolvedLocale());
                    
                    // GET sees this formId and renders the listing. transferParameters keeps
                    // readonly, embed and device settings across the round trip.
                    String redirect = "submission?formId=" + form.getId();
                    redirect = SubmissionsResource2.transferParameters(request, redirect);

                    response.sendRedirect(redirect);
                } catch (Exception e) {
                    // The message shown to the user includes the exception's message after "Got:
                    // ".
                    SubmissionsResource2.LOGGER.error("Error creating activity view form", e);
                    request.setAttribute("obvefen.app.error.title", "Error");
                    request.setAttribute("obvefen.app.error.message",
                            "Unable to create submissions filter form. Got: " + e.getMessage());
                    errorRedirector.handle(path, request, response);
                }
            }
        });
        
        // Deletes every submission in the comma-separated "submissionIds" parameter, or none of
        // them. The listed ids are first checked for existence and permission. Only when all of
        // those checks pass are the aborts and removals run, inside a single transaction.
        handle("DELETE", new Handler() {
            public void handle(final String path, final HttpServletRequest request,
                               final HttpServletResponse response) throws ServletException,
                    IOException {

                String submissionIds = request.getParameter("submissionIds");
                // "a,b" gives two ids. Each id is looked up with findLatestByFormId, so it is
                // treated as a form id.
                final String[] submissionIds_ = submissionIds.split(",");
                final Subject subject = AuthUtil.getCurrentSubject(request);
                final String locale = request.getParameter("locale");
                // Three independent outcome flags. Each can only move away from its starting
                // value, and the later error message is built from them.
                boolean deleteAuthorized = true;
                boolean abortAuthorized  = true;
                boolean deleteError = false;
                // Holds only submissions in states other than SUBMITTED, ABORTED or ERROR that
                // passed the MODIFY_TASK check; these are aborted before removal.
                final Set<FormSubmission> abortableSubmissions = new HashSet<FormSubmission>();
                for (String submissionId:submissionIds_) {
                    final FormSubmission fs =
                        fss.findLatestByFormId(submissionId);
                    // An id with no submission stops the loop immediately, so ids after it are
                    // never permission-checked.
                    if (fs == null) {
                        deleteError = true;
                        break;
                    }
                    // Operations are queried against both the submission's own id and its type's
                    // resource id, for the subject's id and roles, under the submission's tenant.
                    String typeResourceId = SecuredUtil.makeResourceId(fs);
                    List<String> resourceIds = new ArrayList<String>();
                    resourceIds.add(fs.getId());
                    resourceIds.add(typeResourceId);
                    Set<Operation> ops =
                        fss.getOperationsForSubjectRolesAndResource(fs.getTenantId(),
                                                                    subject.getId(),
                                                                    subject.getRoles(),
                                                                resourceIds);
                    // The request's User attribute is passed as the owner for every submission in
                    // the list.
                    User resourceOwner =
                        (User)request.getAttribute(User.class.getName());
                    // Finished submissions (SUBMITTED, ABORTED, ERROR) need SUBMISSION_EDIT. Every
                    // other state needs MODIFY_TASK and is aborted before removal.
                    if (fs.getState() == FormSubmissionState.SUBMITTED_LITERAL ||
                        fs.getState() == FormSubmissionState.ABORTED_LITERAL ||
                        fs.getState() == FormSubmissionState.ERROR_LITERAL) {
                        if (!SecuredUtil.hasPermission(subject,
                                                       resourceOwner,
                                                       ops,
                                                       Operation.SUBMISSION_EDIT)) {
                            // The 403 is set as soon as one check fails, but the loop keeps going,
                            // so every remaining id still gets checked.
                            response.setStatus(javax.servlet.http.HttpServletResponse.SC_FORBIDDEN);
                            deleteAuthorized = false;
                        }
                    } else {
                        // Must be ABORT privilege to delete the submission.
                        if (!SecuredUtil.hasPermission(subject,
                                                       resourceOwner,
                                                       ops,
                                                       Operation.MODIFY_TASK)) {
                            response.setStatus(javax.servlet.http.HttpServletResponse.SC_FORBIDDEN);
                            abortAuthorized = false;
                        } else {
                            // Collected for the abort pass inside the transaction; no abort
                            // happens during the check loop.
                            abortableSubmissions.add(fs);
                        }
                    }
                }
                // Either all checks passed and the transaction runs, or nothing is changed and a
                // 403 with explanatory text is written.
                if (deleteAuthorized && abortAuthorized && !deleteError) {
                    // Aborts run first, then removals, in one transaction, so a failed abort can
                    // undo the whole batch.
                    ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult(){
                        @Override
                        protected void doInTransactionWithoutResult(TransactionStatus status) {
                            // Each abort records the current subject's id in its reason text and
                            // is given the raw "locale" parameter.
                            for (final FormSubmission fs:abortableSubmissions) {
                                // Abort the task so that it doesn't linger in local tasks or owned tasks. 
                                try {
                                    TaskResource.abortFormSubmission(request,
                                                                     response,
                                                                     fs,
                                                                     fss,
                                                                     fs.getId(),
                                                                     "Aborted and deleted from submissions by " + subject.getId(),
                                                                     subject,
                                                                     locale);	
                                } catch (Exception e) {
                                    SubmissionsResource2.LOGGER.error("Error aborting submission " + fs.getId(), e);
                                    response.setStatus(javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                                    // Marks the transaction for rollback and returns before the
                                    // removal loop, so none of the listed submissions are removed.
                                    // The response carries a 500.
                                    status.setRollbackOnly();
                                    return;
                                }
                            }
                            // Removal uses the original id list, so finished submissions that were
                            // never aborted are removed too.
                            for (String submissionId:submissionIds_) {
                                fss.removeSubmission(submissionId);
                            }
                        }
                    });                     
                } else {
                    response.setStatus(javax.servlet.http.HttpServletResponse.SC_FORBIDDEN);
                    boolean msgSet = false;
                    // Messages appear in a fixed order: edit privilege, missing submission, then
                    // abort privilege. Each one after the first is preceded by "<br/>".
                    final Writer w = response.getWriter();
                    if (!deleteAuthorized) {
                        w.write("Submission edit privilege required to delete SUBMITTED or ABORTED submissions.");
                        msgSet = true;
                    }
                    if (deleteError) {
                        if (msgSet) {
                            w.write("<br/>");
                        }
                        msgSet = true;
                        w.write("Error deleting one or more submissions.");
                    }
                    if (!abortAuthorized) {
                        if (msgSet) {
                            w.write("<br/>");
                        }
                        msgSet = true;
                        w.write("Tenant admin or flow admin privileges required or must be the form/flow designer/owner to delete (and abort) " +
                                "SAVED, PENDING and WAITING submissions.");
                    }
                }
            }
        });
    }

    /**
     * Appends, in this order, any non-empty "_device", "readonly", "embed", "sharedItem" and
     * "sharedSubject" values. The url must already contain a '?', because each pair is added with
     * '&'.
     */
    private static String transferParameters(HttpServletRequest request, String url) {
        url = appendParam(request, url, "_device");       
        url = appendParam(request, url, "readonly");       
        url = appendParam(request, url, "embed");       
        url = appendParam(request, url, "sharedItem");       
        url = appendParam(request, url, "sharedSubject");
        return url;
    }

    /**
     * Returns url unchanged when the parameter is null or empty. Otherwise it appends
     * "&name=value" with the value as the request gave it; for example ("x?a=1", embed=true)
     * becomes "x?a=1&embed=true".
     */
    private static String appendParam(HttpServletRequest request,
                                      String url,
                                      String paramName) {
        String param = request.getParameter(paramName);       
        if (param != null && param.length() > 0) {
            url = url + "&" + paramName + "=" + param;
        }
        return url;
    }

    /**
     * Read by GET on each request. The value is static, so it is shared by every instance.
     */
    public static boolean isShowEditLink() {
        return showEditLink;
    }

    /**
     * Changes the flag for all instances at once; it affects later GET requests.
     */
    public static void setShowEditLink(boolean showEditLink) {
        SubmissionsResource2.showEditLink = showEditLink;
    }

    /**
     * Placeholders are positional: {4} is the form id in the path and {3} the type id in the
     * query. getFormUrl passes the type id as argument 3 and the form id as argument 4 to match.
     */
    private static final String FORM_URL_TEMPLATE =
        "/tn/{0}/u/{1}/app/{2}/form/{4}?typeId={3}&locale={5}&embed={6}";

    /**
     * With tenant t1, uuid u1, app a1, form f1, type ft1, locale "en" and embed true, the result
     * is base + "/tn/t1/u/u1/app/a1/form/f1?typeId=ft1&locale=en&embed=true".
     */
    private static String getFormUrl(HttpServletRequest rq,
                                     String tenantId,
                                     String userUuid,
                                     String appId,
                                     String formId,
                                     String formTypeId,
                                     String locale,
                                     boolean embed) throws UnsupportedEncodingException {
        String formUrl = ApplicationContainer.generateUrl(rq, "");
        // A null locale becomes an empty string, giving "locale=&embed=...". The boolean is
        // formatted as "true" or "false".
        formUrl += MessageFormat.format(FORM_URL_TEMPLATE,
                                                  tenantId,
                                                  userUuid,
                                                  appId,
                                                  formTypeId,
                                                  formId,
                                                  locale != null ? locale : "",
                                                  embed);
        return formUrl;
    }
}
