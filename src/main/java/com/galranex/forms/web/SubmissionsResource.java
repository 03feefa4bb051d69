package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.Type;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.service.QueryParameters;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.StringValue;

/**
 * Implements the <code>submission</code> resource of a user's application.
  */
public class SubmissionsResource extends Resource {

    /** Submissions URL path template */
    public static final String URL_TEMPLATE = "{0}{1}/user/{2}/app/{3}/submission";

    /** Form Type Submissions URL path template */
    public static final String FORMTYPE_URL_TEMPLATE = "{0}{1}/user/{2}/app/{3}/formtype/{4}/submission";

    /** Form type ID request parameter name */
    public static final String URL_FORMTYPEID_PARAMETER = "ftid";

    /** Query parameters name in request context */
    public static final String URL_QUERY_PARAMETER = "q";

    /** Trial submissions XSL template path */
    public static final String XSL_TRIAL_TEMPLATE = "/WEB-INF/xsl/app/submissionsTrial.xsl";

    /** Request attribute name holding the form type */
    private static final String XSL_FORMTYPE_PARAMETER = "formType";

    /**
     * Shortcut method to generate the submissions resource URL for the specified user
     * and application.
     *
     * @param req_ The http request
     * @param user_ The user
     * @param app_ The application
     * @param ft_ The form type or <code>null</code>
     * @return The generated URL
     */
    public static String getSubmissionsUrl(HttpServletRequest req_, User user_, Application app_, FormType ft_) {
        // Without a form type, the URL covers all submissions of the application, e.g.
        // "/ctx/srv/user/u1/app/a1/submission". With one, it becomes
        // ".../app/a1/formtype/ft1/submission".
        if( ft_ == null ) {
            return MessageFormat.format(URL_TEMPLATE,
                                        req_.getContextPath(),
                                        req_.getServletPath(),
                                        user_.getId(),
                                        app_.getId());
        } else {
            return MessageFormat.format(FORMTYPE_URL_TEMPLATE,
                                        req_.getContextPath(),
                                        req_.getServletPath(),
                                        user_.getId(),
                                        app_.getId(),
                                        ft_.getId());
        }
    }
    
    /**
     * This is static, so it is shared by all instances and read on every request. It is changed
     * only through setShowEditLink.
     */
    private static boolean showEditLink = false;
    
    @Override
    public void handle(String path_, HttpServletRequest req_, HttpServletResponse res_) throws ServletException, IOException {
        // When submissions are disabled, no handler runs and the client gets 404.
        if (!ApplicationContainer.isSubmissionDisabled(req_)) {
            super.handle(path_, req_, res_);
        } else {
            res_.sendError(HttpServletResponse.SC_NOT_FOUND, "The submission feature is disabled");
        }
    }
    
    /**
     * Creates an instance of this resource.
     *
     * @param templatePath_ The path of the template to use for rendering
     * @param formTypeAttribute_ The name of the attribute under which the form type instance
     * is stored in the HTTP request context
     */
    public SubmissionsResource(String templatePath_, String formTypeAttribute_) {
        handle("GET", new Handler() {
            public void handle(String path_, HttpServletRequest req_, HttpServletResponse res_)
                throws ServletException, IOException {

                User user = (User)req_.getAttribute(User.class.getName());
                // Trial users only get a fixed template, and no submission queries are made.
                if( user.isTrial() ) {
                    
                    // ==== Display trial submissions template ====
                    req_.setAttribute("message", "bla bla");
                    new Redirector(XSL_TRIAL_TEMPLATE).forward().handle(path_, req_, res_);
                
                } else {
                    
                    Application app = (Application)req_.getAttribute(Application.class.getName());
                    QueryParameters queryParams = QueryParameters.getQueryParameters(req_);

                    // ==== Display real submissions template ====
                    Type formType = (Type)req_.getAttribute(formTypeAttribute_);
                    // Only a form type taken from the request attribute narrows queryParams.ftid.
                    // One looked up from the ftid parameter is only passed to the template.
                    if( formType == null ) {
                        if( req_.getParameter(URL_FORMTYPEID_PARAMETER) != null ) {
                            formType = FormsService.getFormType(app, req_.getParameter(URL_FORMTYPEID_PARAMETER));
                        }
                    } else {
                        queryParams.ftid = formType.getId(); // only get this type's versions
                    }

                    FormSubmissionService submissionService = ApplicationContainer.getFormSubmissionService();
                    // This may be null when neither the attribute nor the ftid parameter supplies
                    // a form type.
                    req_.setAttribute(XSL_FORMTYPE_PARAMETER, formType);

                    // Names are wrapped as Saxon string items so the XSL template can iterate
                    // them.
                    List<String> fnames = submissionService.getFormTypeNames(app, queryParams);
                    List<Item> fnameItems = new ArrayList<Item>();
                    for( String fname : fnames ) {
                        fnameItems.add(new StringValue(fname));
                    }
                    req_.setAttribute("formNames", new ListIterator(fnameItems));

                    // Each row is read as [version, date]: element 0 is turned into a string and
                    // element 1 is cast to Date.
                    List<Object[]> fvers = submissionService.getFormTypeVersions(app, queryParams);
                    List<Item> fversItems = new ArrayList<Item>();
                    List<Item> fversItems2 = new ArrayList<Item>();
                    for( Object[] fver : fvers ) {
                        fversItems.add(new StringValue(fver[0].toString()));
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime((Date)fver[1]);
                        fversItems2.add(new DateTimeValue(calendar, false));
                    }
                    // ftVersions and ftVersions2 are parallel: entry i of both comes from the same
                    // row.
                    req_.setAttribute("ftVersions", new ListIterator(fversItems));
                    req_.setAttribute("ftVersions2", new ListIterator(fversItems2));

                    // The attribute is only set when true, so the template must treat its absence
                    // as false.
                    if (showEditLink){
                        req_.setAttribute("obvefen.submission.edit.link", true);
                    }

                    new Redirector(templatePath_).forward().handle(path_, req_, res_);
                }
            }
        });
    }

    /**
     * @return <code>true</code> if the edit link should be available when browsing submissions
     */
    public static boolean isShowEditLink() {
        return showEditLink;
    }

    /**
     * Changes the default value of
     * <code>obvefen.submission.edit.link</code> (default is <code>false</code>)
     *
     * @param showEditLink_ if the edit link should be made available when browsing submissions
     */
    public static void setShowEditLink(boolean showEditLink_) {
        // This affects all instances and every later request.
        SubmissionsResource.showEditLink = showEditLink_;
    }
}
