/*
 * Serves PUT requests that lock, unlock or flip the lock on form submissions handled as tasks,
 * with the operation fixed by the Actions value given to the constructor. Lock and Unlock read a
 * Rison-encoded "state" parameter that lists submission ids. They check each submission with
 * checkSubmission, change only PENDING ones inside one transaction, then redirect to the pending
 * task list. Toggle reads one submission id from a request attribute, runs the SSO, version, lock
 * and permission checks, flips that submission's lock in a transaction, and answers with a small
 * JSON body. Each changed or visited submission also gets its form trashed through
 * FormTypeSaveResource.
 */
package com.obvefen.security;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.util.SubmissionsUtil;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.UiUtil;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.FormTypeSaveResource;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class TaskUnlockResource extends Resource {
    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.security.TaskUnlockResource");

    /**
     * Chooses which branch the single PUT handler runs. The value is fixed per instance at
     * construction, so one instance serves only one of the three operations.
     */
    public enum Actions {
        Lock,
        Unlock,
        Toggle
    }

    /**
     * The constructor only registers the PUT handler. submissionIdAttribute names the request
     * attribute that holds the submission id, and only the Toggle branch reads it.
     */
    public TaskUnlockResource(final String submissionIdAttribute, final Actions action) {
        handle("PUT", new Handler() {
            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response)
                    throws ServletException, IOException {
                final Subject subject = AuthUtil.getCurrentSubject(request);
                // A missing or unauthenticated subject raises IllegalStateException instead of
                // writing an error response, so this handler depends on authentication being
                // enforced before the request reaches it.
                if (subject != null && subject.isAuthenticated()) {
                    try {
                        final FormSubmissionService service = ApplicationContainer.getFormSubmissionService();
                        boolean isTablet = UserAgents.isTablet(null, request); // don't have the context here (built
                        // from request parameter)
                        final String locale = request.getParameter("locale");

                        switch (action) {
                            case Lock:
                                doLockUnlockSubmissions(path, request, response, subject, service, locale, isTablet, true);
                                break;
                            case Unlock:
                                doLockUnlockSubmissions(path, request, response, subject, service, locale, isTablet, false);
                                break;
                            case Toggle:
                                // Toggle takes the id from the request attribute named at
                                // construction, not from a request parameter.
                                final String submissionId = (String) request.getAttribute(submissionIdAttribute);
                                final FormSubmission fs = service.findById(submissionId);
                                if (fs != null) {

                                    // checkSSO receives the response, and when it returns false
                                    // the handler stops without writing anything further.
                                    if (!TaskResource.checkSSO(path, request, response, fs, subject))
                                        return;
                                    
                                    // A submission with a non-null version is refused before any
                                    // lock or permission check, the same rule checkSubmission
                                    // applies.
                                    if (fs.getVersion() != null) {
                                        sendErrorResponse(response, ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(206696)));
                                        return;
                                    }

                                    if (!SubmissionsUtil.isAdminAccess(subject, fs)) {
                                        // if caller is not a task admin he must have the task instance id in his 
                                        // permission coveragespace. Otherwise he is not allowed to work on that task
                                        // and must be rejected. This test is a last line of defense against the following
                                        // attack scenario: A attacker that intends to read only submissions that he
                                        // is not eligible to see can link a task that is eligible. The empty DIV gets
                                        // replaced with the instance data and the attacker can read it then.
                                        if (!SubmissionsUtil.verifyNotLocked(locale, fs, subject)) {
                                            // The error text is the translated message followed
                                            // directly by the identifier of the user who holds the
                                            // lock.
                                            sendErrorResponse(response, ObvefenLocaleResolver.translate(locale,
                                                    ObvefenStrings.get(137922056)) + fs.getLockUserIdentifier());
                                            return;
                                        }
                                        if (!SubmissionsUtil.verifyPermissions(locale, fs, subject, ApplicationContainer.getFormSubmissionService())) {
                                            sendErrorResponse(response, ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(91012)));
                                            return;
                                        }
                                    }

                                    // The lock date decides the direction: a non-null date means
                                    // locked, so the submission is unlocked, and otherwise it is
                                    // locked for the current subject. Running inside the
                                    // transaction template makes the lock change and the form
                                    // trash one unit of work.
                                    ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
                                        protected void doInTransactionWithoutResult(TransactionStatus status) {
                                            if (fs.getLockDate() != null) {
                                                SubmissionsUtil.unlockSubmission(fs, service);
                                            } else {
                                                SubmissionsUtil.lockSubmission(fs, service, subject);
                                            }

                                            // The form is trashed by tenant and form id after
                                            // every toggle, whichever direction was taken.
                                            FormTypeSaveResource.trashExistingFormForId(null, null, fs.getTenantId(), fs.getFormId());

                                        }
                                    });

                                    // The client receives x={"status":"success"} (see sendJSON).
                                    sendStatusResponse(response, "success");
                                } else {
                                    // An unknown submission id gets the same translated message as
                                    // a failed permission check, so the two cases cannot be told
                                    // apart from the response.
                                    sendErrorResponse(response, ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(91012)));
                                }
                                break;
                        }
                    } catch (Exception e) {
                        // Any failure, including one while writing an error response, is wrapped
                        // in a ServletException.
                        throw new ServletException(e);
                    }
                } else {
                    throw new IllegalStateException("panic: Cannot modify task without authentication. We should" +
                            " not get here.");
                }
            }

            // Locks or unlocks every submission listed in the state parameter and then redirects
            // to the pending task list. When a submission fails checkSubmission,
            // UiUtil.handleError writes the error page and an exception ends the request, so the
            // redirect is not sent.
            public void doLockUnlockSubmissions(final String path, final HttpServletRequest request, final HttpServletResponse response,
                    final Subject subject, final FormSubmissionService service,
                    final String locale, boolean isTablet, final boolean lock)
                    throws JSONException, Exception, IOException {
                // selectedTask starts empty, so the redirect still carries an empty selectedTask
                // when the state parameter is absent.
                String selectedTask = "";
                String stateParameter = request.getParameter("state");
                if (stateParameter != null && stateParameter.length() != 0) {
                    // The state arrives in Rison form and is converted to JSON. Its "submissions"
                    // entry is read as an array of submission id strings.
                    JSONObject state = new JSONObject(FormsUtil.Rison2JSON(stateParameter));
                    final JSONArray submissions = state.optJSONArray("submissions");

                    selectedTask = ApplicationContainer.getTransactionTemplate().execute(new TransactionCallback<String>() {
                        @Override
                        public String doInTransaction(TransactionStatus status) {
                            String fstId = null;
                            try {
                                for (int i = 0; i < submissions.length(); i++) {

                                    String submissionId = submissions.getString(i);

                                    // Ids that match no submission are skipped without an error
                                    // and add nothing to the selected task.
                                    FormSubmission fs = service.findById(submissionId);

                                    if (fs != null) {
                                        String error = checkSubmission(subject, fs, locale);
                                        if (error != null) {
                                            // The task description is added to the error page as
                                            // an h3 heading followed by the description, but only
                                            // when it has non-blank text.
                                            UiUtil.handleError(path, request, response,
                                                    error,
                                                    fs.getTaskDescription() != null && fs.getTaskDescription()
                                                            .trim()
                                                            .length() > 0 ? "<h3>" + ObvefenLocaleResolver.translate(locale,
                                                            "Task Description")
                                                            + "</h3>" + fs.getTaskDescription() :
                                                            null, locale);
                                            // This exception is caught below and rethrown as a
                                            // RuntimeException. The transaction template then
                                            // rolls back lock changes already made for earlier ids
                                            // in the same request.
                                            throw new IllegalStateException(error);
                                        }

                                        // Only PENDING submissions change. Locking skips ones that
                                        // are already locked and unlocking skips ones that are
                                        // not, so repeating a request changes nothing. Submissions
                                        // in other states are left as they are but are still
                                        // trashed and can still supply the form type id.
                                        switch (fs.getState().getValue()) {
                                            case FormSubmissionState.PENDING_VALUE:

                                                if (lock && fs.getLockDate() == null)
                                                    SubmissionsUtil.lockSubmission(fs, service, subject);

                                                if (!lock && fs.getLockDate() != null)
                                                    SubmissionsUtil.unlockSubmission(fs, service);

                                                break;
                                            default:
                                                break;
                                        }
                                        // The trash call runs for every found submission that
                                        // passed the checks, whether or not its lock changed.
                                        FormTypeSaveResource.trashExistingFormForId(null, null, fs.getTenantId(),
                                                fs.getFormId());

                                        // Only the first found submission sets the result. For
                                        // example, with ids [a, b] where a is unknown, b's form
                                        // type id becomes selectedTask.
                                        if (fstId == null)
                                            fstId = fs.getFormType().getFormTypeId();

                                    }
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                            return fstId;
                        }
                    });
                } else {
                    LOGGER.warn("WARNING: no state parameter for request : " + request.getRequestURI());
                }

                // The device is worked out again from the request alone: tablets get
                // "_device=tablet" and everything else gets "_device=phone".
                String device = (UserAgents.isTablet(null, request) ? "_device=tablet" : "_device=phone"); // don't have
                // the form
                // context here (built from request parameter)
                String themeId = request.getParameter("_themeId");
                String colorScheme = request.getParameter("_styleId");

                // Optional parameters are appended only when they are non-empty, and selectedTask
                // is always present. For example, with locale "de", no theme, no style and form
                // type "ft1" on a phone, the target is
                // ../tasks?submissionState=PENDING&_device=phone&locale=de&selectedTask=ft1.
                response.sendRedirect("../tasks?submissionState=PENDING&"
                        + (device != null ? device : "")
                        + ((locale != null && locale.length() > 0) ? "&locale=" + locale : "")
                        + ((themeId != null && themeId.length() > 0) ? "&_themeId=" + themeId : "")
                        + "&selectedTask=" + (selectedTask != null ? selectedTask : "")
                        + ((colorScheme != null && colorScheme.length() > 0) ? "&_styleId=" + colorScheme : ""));
            }

        });
    }

    /**
     * Returns a translated error message for the first rule the submission breaks, or null when
     * every rule passes. The rules are checked in this order: the form type's SSO prohibition,
     * then the version, then, for non-admins only, the lock owner and the permissions.
     */
    public String checkSubmission(final Subject subject, final FormSubmission fs, final String locale)
            throws ServletException, IOException, JSONException, UnsupportedEncodingException {

        // When the form type forbids SSO and the subject signed in through SSO, the result is the
        // same message used for missing permissions.
        if (fs.getFormType().isSso_prohibited() && subject.isSSO()) {
            return ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(91012));
        }

        if (fs.getVersion() != null) {
            return ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(206696));
        }

        // allow Task Admins to see all
        if (!SubmissionsUtil.isAdminAccess(subject, fs)) {
            // if caller is not a task admin he must have the task instance id in his permission coveragespace.
            // Otherwise he is not allowed to work on that task and must be rejected. This test is a last
            // line of defense against the following attack scenario: A attacker that intends to read only
            // submissions that he is not eligible to see can link a task that is eligible. The empty DIV
            // gets replaced with the instance data and the attacker can read it then.
            if (!SubmissionsUtil.verifyNotLocked(locale, fs, subject)) {
                // The message is followed by the identifier of the lock holder, matching the
                // Toggle branch.
                return ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(137922056)) + fs.getLockUserIdentifier();
            }
            if (!SubmissionsUtil.verifyPermissions(locale, fs, subject, ApplicationContainer.getFormSubmissionService())) {
                return ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(91012));
            }
        }
        return null;
    }

    /**
     * Wraps the message as {"error": s}.
     */
    private void sendErrorResponse(HttpServletResponse response, String s)
            throws JSONException, UnsupportedEncodingException, IOException {
        JSONObject j = new JSONObject();
        j.put("error", s);
        sendJSON(response, j);
    }

    /**
     * Wraps the status as {"status": s}.
     */
    private void sendStatusResponse(HttpServletResponse response, String s)
            throws JSONException, UnsupportedEncodingException, IOException {
        JSONObject j = new JSONObject();
        j.put("status", s);
        sendJSON(response, j);
    }

    private void sendJSON(HttpServletResponse response, JSONObject j)
            throws UnsupportedEncodingException, IOException {
        // The body is "x=" followed by the JSON text, so a client must strip that prefix before
        // parsing. For example, {"error":"m"} is sent as x={"error":"m"}, UTF-8 encoded with
        // content type text/json.
        String json = "x=" + j.toString();
        response.setContentType("text/json; charset=utf-8");
        response.getOutputStream().write(json.getBytes("utf-8"));
    }

}
