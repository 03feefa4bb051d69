package com.obvefen.flows;

import com.obvefen.flows.service.FlowService;
import com.obvefen.flows.util.FlowConstants.ACTION;
import com.obvefen.flows.util.FlowParameterResolver;
import com.obvefen.flows.util.FlowSaveUtil;
import com.obvefen.flows.util.FlowsUtil;
import com.obvefen.forms.pdf.FlowSnapshotFactory;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.Subject;
import com.obvefen.security.TaskResource;
import com.galranex.forms.action.type.util.ActionTypeUtil;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedHandler;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.EmailWaitNotifyActivity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.FormActivity;
import com.galranex.forms.flow.instance.State;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.util.FormValidAnalyzer;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionAction;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.submission.type.FlowSubmissionType;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.FormSaveUtil;
import com.galranex.forms.ui.util.ObvefenException;
import com.galranex.forms.ui.util.UiUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.Constants;
import com.galranex.util.ConfigurationAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The flow instance resource, /tn/{t}/u/{u}/app/{a}/flow/{f}. FlowTypeResource creates the flow
 * and redirects here.
 * <ul>
 * <li>GET runs the current activity: a form or summary activity is redirected to
 * .../flow/{f}/current, a completed flow answers with its XML (FlowService.runFlow).</li>
 * <li>POST moves the flow on, as told by the nextActivityTypeId parameter (see
 * {@link #continueFlow}). A multipart POST without that parameter carries the XML of the reject
 * form (PriorActivity, Reason) and resets the flow's task to that earlier activity.</li>
 * </ul>
 * Finishing an activity does per activity what FormResource does when a form is submitted: the
 * deactivate rules run, the form must be valid and the activity's document action runs; the
 * flow's own document and form actions run when its last activity is finished.
 */
public class FlowResource extends Resource {

    private static final Logger LOGGER = LoggerFactory.getLogger(FlowResource.class);

    /** Finish the current activity and run the next one. Also the default. */
    public static final String NEXT = "next";
    /** Finish the current activity and every remaining one that needs no input. */
    public static final String FAST_FORWARD = "fast-forward";
    /** Go back to the previous viewable activity without finishing the current one. */
    public static final String PREVIOUS = "previous";
    /** Save the flow as a task assigned to the current subject and stop. */
    public static final String SAVE = "save";

    /** The request parameter that names where the flow goes. */
    public static final String NEXT_ACTIVITY_PARAM = "nextActivityTypeId";

    /**
     * @param userAttribute        the request attribute of the owner user
     * @param applicationAttribute the request attribute of the application
     * @param flowAttribute        the request attribute of the flow (LoadFlowFilter)
     * @param flowStatePage        the page shown for an activity that is neither a form nor a
     *                             summary
     * @param errorRedirector      the error page
     */
    public FlowResource(final String userAttribute,
                        final String applicationAttribute,
                        final String flowAttribute,
                        final Redirector flowStatePage,
                        final Redirector errorRedirector) {

        handle("GET", new TransactedHandler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                final Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
                final User user = (User) request.getAttribute(userAttribute);
                final Application app = (Application) request.getAttribute(applicationAttribute);
                final Flow flow = (Flow) request.getAttribute(flowAttribute);
                final ApplicationContainer container = (ApplicationContainer) getContainer();
                try {
                    runCurrent(flowStatePage, errorRedirector, path, request, response, tenant, user, app, flow,
                            ApplicationContainer.getFlowSubmissionService(), container);
                } catch (ObvefenException e) {
                    handleError(path, request, response, flow, e);
                }
            }
        });

        handle("POST", new TransactedHandler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                final Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
                final User user = (User) request.getAttribute(userAttribute);
                final Application app = (Application) request.getAttribute(applicationAttribute);
                final Flow flow = (Flow) request.getAttribute(flowAttribute);
                final FlowSubmissionService ss = ApplicationContainer.getFlowSubmissionService();
                final String nextActivityTypeId = request.getParameter(NEXT_ACTIVITY_PARAM);
                try {
                    if (nextActivityTypeId == null && isMultipart(request)) {
                        rejectFlow(path, request, response, app, flow, ss);
                        return;
                    }
                    continueFlow(flowStatePage, errorRedirector, path, request, response, tenant, user, app, flow,
                            nextActivityTypeId, ss, (ApplicationContainer) getContainer(), true);
                } catch (ObvefenException e) {
                    handleError(path, request, response, flow, e);
                }
            }
        });
    }

    /**
     * Runs the flow's current activity without finishing it (GET). A read-only flow only shows
     * it. If every remaining activity is skipped by its precondition the flow is submitted.
     */
    private static void runCurrent(Redirector flowStatePage, Redirector errorRedirector, String path,
            HttpServletRequest request, HttpServletResponse response, Tenant tenant, User user, Application app,
            Flow flow, FlowSubmissionService ss, ApplicationContainer container)
            throws ServletException, IOException {
        final Subject subject = AuthUtil.getSubjectApiKey(request, flow.getId(), null);
        if (FlowsUtil.isReadOnly(flow) && flow.getCurrentState() != State.COMPLETE_LITERAL) {
            FlowService.viewActivity(request, response, flowStatePage, path, user, subject, app, flow, null);
            return;
        }
        final FlowSnapshotFactory snapshooter = snapshooter(subject, app, flow, container);
        final boolean wasComplete = flow.getCurrentState() == State.COMPLETE_LITERAL;
        // savePending is false: a subject who may not perform the current activity gets an error
        // page rather than a task saved by merely looking at the flow.
        FlowService.runFlow(ss, container, path, request, response, flow, null, user, app, flowStatePage,
                false, snapshooter, false, null, false, false, ACTION.NAVIGATE);
        if (!wasComplete && flow.getCurrentState() == State.COMPLETE_LITERAL) {
            submitFlow(errorRedirector, path, request, response, tenant, user, app, flow, ss, container,
                    snapshooter, null);
        }
    }

    /**
     * Moves the flow on from its current activity.
     * <p>
     * nextActivityTypeId is {@link #NEXT} (also when null or empty), {@link #FAST_FORWARD},
     * {@link #PREVIOUS}, {@link #SAVE}, or the id, type id or type name of an activity to go to.
     * Next and fast-forward finish the current activity: a form activity runs its deactivate rules
     * and must be valid, then the activity's document action runs (handleActivityFinish). The flow
     * then runs the next activity (FlowService.runFlow), and when none is left the flow is
     * submitted: its submission is saved, its document action and then its form action run.
     *
     * @param flowStatePage the page for activities that are neither forms nor summaries (null ok
     *                      when the response is not shown)
     * @param savePending   whether a next activity the subject may not perform is saved as a
     *                      pending task for its assignee (otherwise an error page is shown)
     * @return 200 when the flow moved on; 422 when the current form is invalid or a document action
     *         refused the data with 422, and 421 when it asked for the activity to be shown again
     *         with its message (the activity is shown again in both cases); 400 or 404 for an
     *         activity that cannot be gone to
     */
    public static int continueFlow(Redirector flowStatePage, Redirector errorRedirector, String path,
            HttpServletRequest request, HttpServletResponse response, Tenant tenant, User user, Application app,
            Flow flow, String nextActivityTypeId, FlowSubmissionService ss, ApplicationContainer container,
            boolean savePending)
            throws ServletException, IOException {

        final Subject subject = AuthUtil.getSubjectApiKey(request, flow.getId(), null);
        final String subjectId = subject != null ? subject.getId() : null;
        final Activity current = flow.getCurrent();
        final String locale = FlowsUtil.getLocale(flow);

        if (current == null) {
            showError(errorRedirector, path, request, response, locale, ObvefenStrings.ACTIVITY_NOT_FOUND);
            return HttpServletResponse.SC_NOT_FOUND;
        }
        if (flow.getCurrentState() == State.COMPLETE_LITERAL) {
            // Nothing left to continue: a completed flow answers with its state.
            FlowService.runFlow(ss, container, path, request, response, flow, null, user, app, flowStatePage,
                    false, null, false, null, false, false, ACTION.NAVIGATE);
            return HttpServletResponse.SC_OK;
        }

        String target = nextActivityTypeId == null || nextActivityTypeId.length() == 0 ? NEXT : nextActivityTypeId;

        // A read-only flow is only looked at: nothing is finished, validated or saved.
        if (FlowsUtil.isReadOnly(flow)) {
            FlowService.viewActivity(request, response, flowStatePage, path, user, subject, app, flow,
                    viewableActivity(flow, current, target));
            return HttpServletResponse.SC_OK;
        }

        final FlowSnapshotFactory snapshooter = snapshooter(subject, app, flow, container);

        if (SAVE.equals(target)) {
            // The form of a step is not stored: the saved task opens its step again as a runnable
            // one, whose form is built from the flow's documents (the values entered so far).
            if (current instanceof FormActivity && current.getCurrentState() == State.RUNNING_LITERAL) {
                current.setCurrentState(State.RUNNABLE_LITERAL);
            }
            // PERFORM_AGAIN: saving must not re-evaluate (and maybe skip) the current activity.
            FlowService.runFlow(ss, container, path, request, response, flow, null, user, app, flowStatePage,
                    false, snapshooter, true, historyMessage(flow, current), true, false, ACTION.PERFORM_AGAIN);
            return HttpServletResponse.SC_OK;
        }

        if (!NEXT.equals(target) && !FAST_FORWARD.equals(target)) {
            return navigate(flowStatePage, errorRedirector, path, request, response, user, subject, app, flow,
                    target, ss, container, snapshooter, savePending);
        }

        // Finish the current activity, as a form submit would
        if (current instanceof FormActivity && ((FormActivity) current).getForm() != null) {
            final FormActivity fa = (FormActivity) current;
            final Form form = fa.getForm();
            FlowService.fireFormActivityActivate(fa, false);
            // groups take the validity of their controls, so the root control tells
            FormValidAnalyzer.validateForm(form, true, true);
            if (!form.getRootControl().isValid()) {
                reshowActivity(request, response, user, app, flow, current, null);
                return HttpStatus.SC_UNPROCESSABLE_ENTITY;
            }
        }

        final String historyMsg = historyMessage(flow, current);

        // An email wait-notify activity ran its actions when its email was sent (FlowService).
        if (!(current instanceof EmailWaitNotifyActivity)) {
            int status = handleActivityFinish(tenant, current, ss, app, path, request, response, container, snapshooter);
            if (status == Constants.RE_SHOW_FORM_WITH_MSG_ERROR || status == HttpStatus.SC_UNPROCESSABLE_ENTITY) {
                reshowActivity(request, response, user, app, flow, current, lastErrorDescription(request));
                return status;
            }
        }

        if (current.getPerformedBy() == null) {
            current.setPerformedBy(subjectId);
        }
        current.setCurrentState(State.COMPLETE_LITERAL);

        Activity next = FlowsUtil.analyzeNextActivity(flow, current.getNext(), subjectId);
        if (flow.getCurrentState() == State.COMPLETE_LITERAL) {
            return submitFlow(errorRedirector, path, request, response, tenant, user, app, flow, ss, container,
                    snapshooter, historyMsg);
        }

        FlowService.runFlow(ss, container, path, request, response, flow, next, user, app, flowStatePage,
                true, snapshooter, savePending, historyMsg, false, FAST_FORWARD.equals(target), ACTION.CONTINUE);

        // Skipped activities (preconditions, fast-forward) may have finished the flow without output.
        if (flow.getCurrentState() == State.COMPLETE_LITERAL) {
            return submitFlow(errorRedirector, path, request, response, tenant, user, app, flow, ss, container,
                    snapshooter, historyMsg);
        }
        return HttpServletResponse.SC_OK;
    }

    /**
     * Goes to another activity without finishing the current one: the previous viewable activity,
     * or the activity named by id, type id or type name. An activity after the current one can
     * only be gone to if it was completed before. The current activity itself is performed again.
     */
    private static int navigate(Redirector flowStatePage, Redirector errorRedirector, String path,
            HttpServletRequest request, HttpServletResponse response, User user, Subject subject, Application app,
            Flow flow, String target, FlowSubmissionService ss, ApplicationContainer container,
            FlowSnapshotFactory snapshooter, boolean savePending) throws ServletException, IOException {
        final Activity current = flow.getCurrent();
        final String subjectId = subject != null ? subject.getId() : null;
        final String locale = FlowsUtil.getLocale(flow);
        final boolean editOnly = FlowsUtil.isEditOnly(flow);

        Activity next;
        if (PREVIOUS.equals(target)) {
            next = FlowsUtil.analyzePrevious(current, subjectId);
        } else {
            next = findActivity(flow, target);
            if (next == null) {
                showError(errorRedirector, path, request, response, locale, ObvefenStrings.ACTIVITY_NOT_FOUND);
                return HttpServletResponse.SC_NOT_FOUND;
            }
            if (next == current) {
                FlowService.runFlow(ss, container, path, request, response, flow, null, user, app, flowStatePage,
                        false, snapshooter, savePending, null, false, false, ACTION.PERFORM_AGAIN);
                return HttpServletResponse.SC_OK;
            }
            final int index = flow.getActivities().indexOf(next);
            final int currentIndex = flow.getActivities().indexOf(current);
            if (next.isSkipped() || !next.getType().isViewable()
                    || (index > currentIndex && next.getCurrentState() != State.COMPLETE_LITERAL)) {
                showError(errorRedirector, path, request, response, locale, ObvefenStrings.ACTIVITY_NOT_FOUND);
                return HttpServletResponse.SC_BAD_REQUEST;
            }
            if (editOnly || next.isRunnable(subjectId)) {
                next.runnable(editOnly);
            }
        }
        if (next == null) {
            // Nothing before the current activity: show it again.
            next = current;
        }
        if (next != current && next.getCurrentState() == State.COMPLETE_LITERAL) {
            // done by somebody else: it may only be looked at
            FlowService.viewActivity(request, response, flowStatePage, path, user, subject, app, flow, next);
            return HttpServletResponse.SC_OK;
        }
        FlowService.runFlow(ss, container, path, request, response, flow, next == current ? null : next, user, app,
                flowStatePage, false, snapshooter, savePending, null, false, false,
                next == current ? ACTION.PERFORM_AGAIN : ACTION.NAVIGATE);
        return HttpServletResponse.SC_OK;
    }

    /**
     * Runs the document action (email or post) of a finished activity with the flow's submission
     * (see below). Nothing
     * runs when the activity has no document or email action or the flow's document actions are
     * disabled.
     *
     * @return the error status the document action got back when it is 421 or 422, else 200
     */
    public static int handleActivityFinish(Tenant tenant, Activity activity, FlowSubmissionService ss,
            Application app, String path, HttpServletRequest request, HttpServletResponse response,
            ApplicationContainer container, FlowSnapshotFactory snapshooter)
            throws ServletException, IOException {
        final ActivityType at = activity.getType();
        final Flow flow = activity.getFlow();
        if (at == null || flow == null) {
            return HttpServletResponse.SC_OK;
        }
        if (at.getDocumentAction() == null && !ActionTypeUtil.isEmailActionConfigured(at)) {
            return HttpServletResponse.SC_OK;
        }
        if (!ConfigurationAdapter.get(flow).isDocActionEnabled()) {
            LOGGER.info("The activity doc action was not performed since it is disabled");
            return HttpServletResponse.SC_OK;
        }
        if (ApplicationContainer.isSubmissionDisabled(request) && flow.getSubmissionId() == null) {
            LOGGER.info("The activity doc action was not performed since submissions are disabled");
            return HttpServletResponse.SC_OK;
        }

        // A wait-notify activity has just been saved as a waiting task at this activity: that
        // submission is the one its action reports. Otherwise a new submission of the flow as it
        // stands is built and not saved (a saved task may be older than the flow's data).
        FlowSubmission fs = null;
        if (flow.getSubmissionId() != null) {
            final FormSubmission saved = ss.findById(flow.getSubmissionId());
            if (saved instanceof FlowSubmission
                    && saved.getState() == FormSubmissionState.WAITING_LITERAL
                    && activity.getId().equals(((FlowSubmission) saved).getCurrentActivityId())) {
                fs = (FlowSubmission) saved;
            }
        }
        if (fs == null) {
            final FlowSubmissionType fst =
                    FlowSaveUtil.getOrCreateFormSubmissionType(ss, app, flow.getType());
            fs = FlowService.createFlowSubmission(true, tenant, app, flow, fst, ss, request, null, true);
            fs.setCurrentActivityId(activity.getId());
        }
        try {
            ActionTypeUtil.doDocAction(tenant, activity, fs, flow.getDocumentSet(), app, path, request, response,
                    ss, container, snapshooter);
        } catch (Exception e) {
            LOGGER.warn("Failed to execute activity document action: ", e);
            fs.setError(true);
            fs.setErrorDescription(e.getMessage());
        }
        if (fs.getErrorStatus() == Constants.RE_SHOW_FORM_WITH_MSG_ERROR || fs.getErrorStatus() == HttpStatus.SC_UNPROCESSABLE_ENTITY) {
            request.setAttribute(ERROR_DESCRIPTION_ATTR, fs.getErrorDescription());
            return fs.getErrorStatus();
        }
        return HttpServletResponse.SC_OK;
    }

    /**
     * Submits a completed flow, as FormResource submits a form: the submission is built, the
     * flow's document action runs, the submission is saved (unless submissions are disabled), the
     * flow is finished and dropped from the cache, and its form action answers the request. A
     * document action refusing the data (421/422) reopens the last activity instead and nothing is
     * saved. Trial owners get the form action only.
     */
    private static int submitFlow(Redirector errorRedirector, String path, HttpServletRequest request,
            HttpServletResponse response, Tenant tenant, User user, Application app, Flow flow,
            FlowSubmissionService ss, ApplicationContainer container, FlowSnapshotFactory snapshooter,
            String historyMsg) throws ServletException, IOException {
        final DocumentSet docSet = flow.getDocumentSet();

        if (user.isTrial()) {
            FlowService.finishFlow(flow);
            FlowService.cleanFlow(request, flow, app);
            try {
                ActionTypeUtil.doFormAction(flow, null, docSet, app, path, request, response, null, container,
                        snapshooter);
            } catch (Exception e) {
                LOGGER.warn("Failed to execute flow form action: ", e);
            }
            return HttpServletResponse.SC_OK;
        }

        FlowSubmission fs = FlowService.newSubmission(request, response, app, flow,
                FormSubmissionState.SUBMITTED_LITERAL, FormSubmissionAction.CONTINUE, tenant, null, null,
                ApplicationContainer.isSaveNewVersion(), snapshooter, historyMsg, false);
        final boolean save = fs != null;
        if (!save) {
            LOGGER.info("The flow submission was not saved since it is disabled");
            final FlowSubmissionType fst =
                    FlowSaveUtil.getOrCreateFormSubmissionType(ss, app, flow.getType());
            fs = FlowService.createFlowSubmission(true, tenant, app, flow, fst, ss, request, null, true);
            fs.setState(FormSubmissionState.SUBMITTED_LITERAL);
            FormSaveUtil.setTaskParameters(flow, fs);
        }

        final Subject subject = AuthUtil.getSubjectApiKey(request, flow.getId(), null);
        ActionTypeUtil.updateDocuments(app, flow, request, fs, subject);
        try {
            ActionTypeUtil.doDocAction(tenant, flow, fs, docSet, app, path, request, response, ss, container,
                    snapshooter);
        } catch (Exception e) {
            LOGGER.warn("Failed to execute flow document action: ", e);
            fs.setError(true);
            fs.setErrorDescription(e.getMessage());
        }

        // Only these two statuses keep the flow open: its last activity is shown again.
        if (fs.getErrorStatus() == Constants.RE_SHOW_FORM_WITH_MSG_ERROR || fs.getErrorStatus() == HttpStatus.SC_UNPROCESSABLE_ENTITY) {
            flow.setCurrentState(State.RUNNING_LITERAL);
            reshowActivity(request, response, user, app, flow, flow.getCurrent(), fs.getErrorDescription());
            return fs.getErrorStatus();
        }

        if (save) {
            FlowService.saveSubmission(fs, tenant, app, flow, ApplicationContainer.generateUrl(request, ""));
        }
        FlowService.finishFlow(flow);
        FlowService.cleanFlow(request, flow, app);

        try {
            ActionTypeUtil.doFormAction(flow, fs, docSet, app, path, request, response, ss, container, snapshooter);
        } catch (Exception e) {
            final String locale = FlowsUtil.getLocale(flow);
            request.setAttribute("message",
                    ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(275844112)) + e.getMessage());
            errorRedirector.handle(path, request, response);
        }
        return HttpServletResponse.SC_OK;
    }

    /**
     * Rejects the flow's task back to an earlier activity with the XML the reject form posts:
     * PriorActivity (required) and Reason. The flow is dropped from the cache and the reject
     * message is shown.
     */
    private static void rejectFlow(String path, HttpServletRequest request, HttpServletResponse response,
            Application app, Flow flow, FlowSubmissionService ss) throws ServletException, IOException {
        final Subject subject = AuthUtil.getSubjectApiKey(request, flow.getId(), null);
        final String locale = FlowsUtil.getLocale(flow);
        final XMLContentHandler x = parseFormData(request);
        final String step = x.getParams().get("PriorActivity");
        if (step == null) {
            throw new ObvefenException(ObvefenStrings.get(294913), 294913);
        }
        final String reason = x.getParams().get("Reason");

        FormSubmission fs = flow.getSubmissionId() != null ? ss.findById(flow.getSubmissionId()) : null;
        if (!(fs instanceof FlowSubmission)) {
            throw new ObvefenException(ObvefenStrings.get(ObvefenStrings.REJECT_ACTIVITY_NOT_FOUND),
                    ObvefenStrings.REJECT_ACTIVITY_NOT_FOUND);
        }
        TaskResource.resetFormSubmission(request, response, (FlowSubmission) fs, ss, subject, locale, reason, step,
                null, flow);
        if (response.isCommitted()) {
            return; // the reset answered with its own error
        }
        FlowService.cleanFlow(request, flow, app);
        final String url = ActionTypeUtil.makeDisplayMessageUrl(flow, request, ConfigurationAdapter.get(flow),
                FlowParameterResolver.get(flow), ObvefenStrings.get(ObvefenStrings.TASK_SUCCESSFULLY_REJECTED),
                ObvefenStrings.get(0), false);
        response.sendRedirect(FlowService.addReferrerUrl_IframeId(flow, url));
    }

    /**
     * Parses the XML a form posts (its document, as the first file part of a multipart request,
     * or the whole body otherwise) into element name/value parameters.
     */
    public static XMLContentHandler parseFormData(HttpServletRequest request) throws ServletException, IOException {
        if (isMultipart(request)) {
            final List<FileItem> items = Utilities.parseRequest(request);
            for (FileItem item : items) {
                if (!item.isFormField()) {
                    try (InputStream is = item.getInputStream()) {
                        return Utilities.getXMLContentHandler(is);
                    }
                }
            }
            throw new ServletException("The request carries no form data");
        }
        try (InputStream is = request.getInputStream()) {
            return Utilities.getXMLContentHandler(is);
        }
    }

    // -- helpers ------------------------------------------------------------------------------

    private static final String ERROR_DESCRIPTION_ATTR = "obvefen.flow.activity.error";

    private static String lastErrorDescription(HttpServletRequest request) {
        return (String) request.getAttribute(ERROR_DESCRIPTION_ATTR);
    }

    private static boolean isMultipart(HttpServletRequest request) {
        final String contentType = request.getContentType();
        return contentType != null && contentType.startsWith("multipart/form-data");
    }

    private static FlowSnapshotFactory snapshooter(Subject subject, Application app, Flow flow,
            ApplicationContainer container) {
        return new FlowSnapshotFactory(subject, app, flow, container.getServletContext(),
                container.getServletConfig());
    }

    /**
     * The history message of the activity type, translated and resolved with the flow's
     * parameters; null when it has none.
     */
    private static String historyMessage(Flow flow, Activity activity) {
        final String msg = activity.getType().getHistoryMessage();
        if (msg == null || msg.length() == 0) {
            return null;
        }
        return FormsUtil.resolveTemplate(FlowsUtil.translate(flow, msg), FlowParameterResolver.get(flow));
    }

    /**
     * Finds an activity by its id, its type id or its type name, in that order.
     */
    private static Activity findActivity(Flow flow, String idOrName) {
        Activity a = FlowsUtil.getActivityById(flow, idOrName);
        if (a == null) {
            a = FlowsUtil.getActivityForTypeId(flow, idOrName);
        }
        if (a == null) {
            for (Activity candidate : flow.getActivities()) {
                if (idOrName.equals(candidate.getType().getName())) {
                    return candidate;
                }
            }
        }
        return a;
    }

    /**
     * The activity a read-only flow shows: the next or previous viewable, not skipped activity, or
     * a named one; null (the current one) when there is none.
     */
    private static Activity viewableActivity(Flow flow, Activity current, String target) {
        if (NEXT.equals(target) || FAST_FORWARD.equals(target)) {
            Activity a = current.getNext();
            while (a != null && (a.isSkipped() || !a.getType().isViewable())) {
                a = a.getNext();
            }
            return a;
        }
        if (PREVIOUS.equals(target)) {
            Activity a = current.getPrevious();
            while (a != null && (a.isSkipped() || !a.getType().isViewable())) {
                a = a.getPrevious();
            }
            return a;
        }
        if (SAVE.equals(target)) {
            return null;
        }
        final Activity a = findActivity(flow, target);
        return a != null && a.getType().isViewable() ? a : null;
    }

    /**
     * Shows an activity again (still running) with an optional warning, by redirecting to the
     * flow's current activity URL.
     */
    private static void reshowActivity(HttpServletRequest request, HttpServletResponse response, User user,
            Application app, Flow flow, Activity activity, String warning) throws IOException {
        flow.setCurrent(activity);
        if (activity instanceof FormActivity && ((FormActivity) activity).getForm() != null) {
            activity.setCurrentState(State.RUNNING_LITERAL);
            if (warning != null && warning.length() > 0) {
                ConfigurationAdapter.get(((FormActivity) activity).getForm()).setWarning(warning);
            }
        } else {
            activity.setCurrentState(State.RUNNABLE_LITERAL);
            if (warning != null && warning.length() > 0) {
                ConfigurationAdapter.get(flow).setWarning(warning);
            }
        }
        response.sendRedirect(FlowService.generateActivityURL(request, user, app, flow));
    }

    private static void showError(Redirector errorRedirector, String path, HttpServletRequest request,
            HttpServletResponse response, String locale, int errCode) throws ServletException, IOException {
        final String title = ObvefenLocaleResolver.translate(locale, "Error");
        final String message = ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(errCode));
        request.setAttribute("obvefen.app.error.title", title);
        request.setAttribute("obvefen.app.error.message", message);
        if (errorRedirector != null) {
            errorRedirector.handle(path, request, response);
        } else {
            UiUtil.handleError(path, request, response, message, locale);
        }
    }

    private static void handleError(String path, HttpServletRequest request, HttpServletResponse response,
            Flow flow, ObvefenException e) throws ServletException, IOException {
        final String locale = FlowsUtil.getLocale(flow);
        String message = e.getMessage();
        if ((message == null || message.length() == 0) && e.getErrCode() != 0) {
            message = ObvefenStrings.get(e.getErrCode());
        }
        UiUtil.handleError(path, request, response, ObvefenLocaleResolver.translate(locale, message),
                e.getDetailedMessage(), locale);
    }
}
