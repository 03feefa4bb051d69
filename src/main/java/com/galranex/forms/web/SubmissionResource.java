/*
 * Serves one form submission over HTTP. GET renders the latest submission through an XSL template,
 * POST redirects the browser to the submission's form type for editing, and DELETE removes the
 * submission after a permission check. The constructor registers one handler per HTTP method with
 * the Resource base, and the overridden handle runs before all of them, answering 404 while the
 * submission feature is disabled. The handlers read the submission id and the resource owner from
 * request attributes whose names are passed to the constructor, so whatever routes here must set
 * those attributes first. GET and DELETE both work out the caller's operations from the
 * submission's own id plus its type resource id before granting edit rights.
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.Subject;
import com.obvefen.security.util.SecuredUtil;
import com.obvefen.security.util.SecurityUtil;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedHandler;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.security.Operation;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class SubmissionResource extends Resource {
    /**
     * Argument order differs from path order: {6} is the tenant id, yet it appears right after the
     * servlet path. For example, context "/ctx", servlet "/app", tenant "t1", user "U", app "A",
     * type "F" and form id "S" give "/ctx/app/tn/t1/u/U/app/A/formtype/F/submission/S".
     */
    public static final String SUBMISSION_TEMPLATE = "{0}{1}/tn/{6}/u/{2}/app/{3}/formtype/{4}/submission/{5}";
    public static final String FLOW_SUBMISSION_TEMPLATE = "{0}{1}/tn/{6}/u/{2}/app/{3}/flowtype/{4}/submission/{5}";
    public static final String XSL_TEMPLATE = "/WEB-INF/xsl/app/submissionpanel.xsl";
    public static final String XSL_TEMPLATE_PAGE = "/WEB-INF/xsl/app/submissionpanel_page.xsl";

    /**
     * The logger category is the com.obvefen name, not this class's package, so log configuration
     * must target that name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.SubmissionResource");

    /**
     * Picks the flow template only when the submission is a FlowSubmission, and otherwise the
     * form-type template. Both calls pass the same seven arguments, and ftId is placed into the
     * URL exactly as given rather than being read from the submission.
     */
    public static String getSubmissionUrl(HttpServletRequest request,
                                          User user,
                                          Application app,
                                          String ftId,
                                          FormSubmission submission) {
        // handle flow instances
        if (submission instanceof FlowSubmission) {
            return MessageFormat.format(FLOW_SUBMISSION_TEMPLATE,
                    request.getContextPath(),
                    request.getServletPath(),
                    user.getUuid(),
                    app.getId(),
                    ftId,
                    submission.getFormId(),
                    user.getTenant().getId());

        } else {
            return MessageFormat.format(SUBMISSION_TEMPLATE,
                    request.getContextPath(),
                    request.getServletPath(),
                    user.getUuid(),
                    app.getId(),
                    ftId,
                    submission.getFormId(),
                    user.getTenant().getId());
        }

    }

    @Override
    public void handle(final String path,
                       final HttpServletRequest request,
                       final HttpServletResponse response)
            throws ServletException, IOException {

        // The feature switch is checked on every request before dispatching by method, so while it
        // is disabled no registered handler runs and the caller gets 404 with a message.
        if (!ApplicationContainer.isSubmissionDisabled(request)) {
            super.handle(path, request, response);
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND,
                    "The submission feature is disabled");
        }
    }

    /**
     * The two arguments are request attribute names, not values; the GET and DELETE handlers use
     * both of them, while POST uses only the submission id attribute.
     */
    public SubmissionResource(final String submissionIdAttribute, final String userAttribute) {

        // GET - XSLT out the latest submission
        handle(
                "GET",

                new TransactedHandler() {
                    @Override
                    public void handle(final String path,
                                       final HttpServletRequest request,
                                       final HttpServletResponse response)
                            throws ServletException, IOException  {

                        // The attribute is treated as a form id, and findLatestByFormId returns
                        // the most recent submission for it.
                        final String formId = (String) request.getAttribute(submissionIdAttribute);
                        FormSubmissionService submissionService = ApplicationContainer.getFormSubmissionService();
                        try {
                            FormSubmission submission = submissionService.findLatestByFormId(formId);
                            // A missing submission forwards to the error page, with a localized
                            // message in a response header, and returns so that no attributes are
                            // set and no panel is rendered.
                            if (submission == null) {
                                // no such submission: show the error page
                                response.setHeader("obvefen.app.error.message", ObvefenStrings.get(206697));
                                new Redirector("/WEB-INF/xsl/app/appError.xsl").forward().handle(null, request,
                                        response);
                                return;
                            }
                            request.setAttribute("obvefen.submission.data.docs.url",
                                    ApplicationContainer.SUBMISSION_DATA_DOCS_URL);
                            request.setAttribute("submission", submission);
                            Subject subject = AuthUtil.getCurrentSubject(request);

                            // The edit-link attribute is set to false in three independent cases,
                            // and any one of them is enough; this handler never sets it to true,
                            // so when none applies the attribute stays unset.
                            if (SecurityUtil.getCustomProperty(subject, "obvefen.confluence.client") != null) {
                                request.setAttribute("obvefen.submission.edit.link", false);
                            }

                            User resourceOwner = (User)request.getAttribute(userAttribute);
                            final String typeResourceId =
                                SecuredUtil.makeResourceId(submission);
                            // Operations granted on either the submission itself or its type
                            // resource count toward the permission check.
                            final List<String> resourceIds = new ArrayList<String>();
                            resourceIds.add(submission.getId());
                            resourceIds.add(typeResourceId);
                            Set<Operation> ops =
                                submissionService.getOperationsForSubjectRolesAndResource(submission.getTenantId(), 
                                        subject.getId(), 
                                        subject.getRoles(), 
                                        resourceIds);
                            // Edit rights are decided by SecuredUtil from the subject, the owner
                            // taken from the request, and the operations found above.
                            if (!SecuredUtil.hasPermission(subject, resourceOwner, ops, Operation.SUBMISSION_EDIT)) {
                                request.setAttribute("obvefen.submission.edit.link", false);
                            }

                            // Only a submission in the SUBMITTED state keeps the edit link.
                            if (!submission.getState().equals(FormSubmissionState.SUBMITTED_LITERAL)) {
                                request.setAttribute("obvefen.submission.edit.link", false);
                            }

                            String fullPage = request.getParameter("fullPage");
                            // Only the exact string "true" selects the full-page template; a
                            // missing value or any other value renders the panel template.
                            if ("true".equals(fullPage)) {
                                new Redirector(XSL_TEMPLATE_PAGE).forward().handle(path, request, response);
                            } else {
                                new Redirector(XSL_TEMPLATE).forward().handle(path, request, response);
                            }
                            return;
                        } catch (ServletException e) {
                            // ServletExceptions, including any thrown by the forwards, are
                            // rethrown unchanged so they are not wrapped twice; every other
                            // exception is wrapped.
                            throw e;
                        } catch (Exception e) {
                            throw new ServletException(e);
                        }
                    }
                });

        // POST - redirect the browser to the submission's form type for editing
        handle(
                "POST",

                new TransactedHandler() {
                    @Override
                    public void handle(final String path,
                                       final HttpServletRequest request,
                                       final HttpServletResponse response)
                            throws ServletException, IOException {

                        // Unlike GET and DELETE, the user comes from an attribute keyed by the
                        // User class name rather than from userAttribute, and no permission check
                        // is made here.
                        User user = (User) request.getAttribute(User.class.getName());
                        Application app = (Application) request.getAttribute(Application.class.getName());

                        String submissionId = (String) request.getAttribute(submissionIdAttribute);
                        String edit = request.getParameter("edit");
                        FormSubmissionService submissionService = ApplicationContainer.getFormSubmissionService();
                        try {
                            // Here the id is looked up with findById, while GET and DELETE use
                            // findLatestByFormId.
                            FormSubmission submission = submissionService.findById(submissionId);
                            String url = null;
                            FormType formType = null;
                            // Linear search for the first form type whose id matches the
                            // submission's form type id; null wrappers and wrappers without a form
                            // type are skipped, and formType stays null if nothing matches.
                            Iterator iter = app.getFormTypes().iterator();
                            while(iter.hasNext()) {
                                FormTypeWrapper ftw = (FormTypeWrapper) iter.next();
                                if (ftw != null && ftw.getFormType() != null && ftw.getFormType().getId().equals(submission.getFormType().getFormTypeId())) {
                                    formType = ftw.getFormType();
                                    break;
                                }
                            }
                            // A redirect URL is built only when the edit parameter is exactly
                            // "true". The form type's POST opens the submission's values.
                            if ("true".equals(edit)) {
                                // The submission id is appended as a _submission parameter to the
                                // URL that getFormTypeUrl returns.
                                url = FormTypeResource.getFormTypeUrl(request, user, app, formType, false, true)
                                        + "&_submission=" + submissionId;
                            }
                            response.sendRedirect(url);
                            return;
                        } catch (Exception e) {
                            // Every exception, including an IOException from sendRedirect, reaches
                            // the caller wrapped in a ServletException.
                            throw new ServletException(e);
                        }
                    }
                });

        // DELETE - remove the submission
        handle(
                "DELETE",

                new TransactedResourceHandler() {
                    @Override
                    public void handle(final String path,
                                       final HttpServletRequest request,
                                       final HttpServletResponse response)
                            throws ServletException, IOException {
                        final String submissionId = (String) request.getAttribute(submissionIdAttribute);
                        final FormSubmissionService submissionService = ApplicationContainer.getFormSubmissionService();
                        // A missing submission answers 404 before any permission work is done.
                        FormSubmission fs = submissionService.findLatestByFormId(submissionId);
                        if (fs == null) {
                            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                            return;
                        }
                        Subject subject = AuthUtil.getCurrentSubject(request);
                        final String typeResourceId =
                            SecuredUtil.makeResourceId(fs);
                        // Uses the same two resource ids as GET, so the edit permission that shows
                        // the edit link also allows deletion.
                        final List<String> resourceIds = new ArrayList<String>();
                        resourceIds.add(fs.getId());
                        resourceIds.add(typeResourceId);
                        Set<Operation> ops =
                            submissionService.getOperationsForSubjectRolesAndResource(fs.getTenantId(), 
                                    subject.getId(), 
                                    subject.getRoles(), 
                                    resourceIds);
                        User resourceOwner = (User)request.getAttribute(userAttribute);
                        if (!SecuredUtil.hasPermission(subject, resourceOwner, ops, Operation.SUBMISSION_EDIT)) {
                            // Without SUBMISSION_EDIT the caller gets 403 and nothing is removed.
                            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                        } else {
                            // The removal runs inside a TransactionTemplate callback; a runtime
                            // exception from removeSubmission rolls that transaction back and
                            // propagates out of execute.
                            ApplicationContainer.getTransactionTemplate().execute(
                              new TransactionCallbackWithoutResult() {
                                protected void doInTransactionWithoutResult(TransactionStatus status) {
                                    submissionService.removeSubmission(submissionId);
                                }
                            });
                        }
                    }
                });
    }
}
