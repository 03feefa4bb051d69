package com.obvefen.flows.service;

import com.obvefen.flows.FlowResource;
import com.obvefen.flows.FlowTypeResource;
import com.obvefen.flows.util.EmailWaitNotifyUtil;
import com.obvefen.flows.util.FlowConstants.ACTION;
import com.obvefen.flows.util.FlowParameterResolver;
import com.obvefen.flows.util.FlowSaveUtil;
import com.obvefen.flows.util.FlowsUtil;
import com.obvefen.flows.util.HttpWaitNotifyUtil;
import com.obvefen.forms.pdf.FlowSnapshotFactory;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.locale.LocaleInfo;
import com.obvefen.mobile.MobileFormTypeService;
import com.obvefen.security.ControlSignResource;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.security.TaskResource;
import com.obvefen.security.obvefen.SubjectUtil;
import com.obvefen.security.util.SecuredUtil;
import com.obvefen.security.util.SecurityUtil;
import com.obvefen.upgrade.Upgrade;
import com.galranex.cache.FlowHolder;
import com.galranex.cache.FormHolder;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.action.type.DocumentActionType;
import com.galranex.forms.action.type.FormActionType;
import com.galranex.forms.action.type.SnapshotFormat;
import com.galranex.forms.action.type.util.ActionTypeUtil;
import com.galranex.forms.core.NamedNode;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.util.XMLExporter;
import com.galranex.forms.flow.FlowServiceUtil;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.EmailWaitNotifyActivity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.FormActivity;
import com.galranex.forms.flow.instance.HttpWaitNotifyActivity;
import com.galranex.forms.flow.instance.State;
import com.galranex.forms.flow.instance.SummaryActivity;
import com.galranex.forms.flow.instance.WaitNotifyActivity;
import com.galranex.forms.flow.instance.util.FlowInstantiator;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.EmailWaitNotifyActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.flow.type.HttpWaitNotifyActivityType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.instance.TextareaControl;
import com.galranex.forms.form.instance.util.BindingSetter;
import com.galranex.forms.form.instance.util.BindingUnsetter;
import com.galranex.forms.form.instance.util.FormInstantiator;
import com.galranex.forms.form.instance.util.FormValidAnalyzer;
import com.galranex.forms.form.type.SectionControlType;
import com.galranex.forms.locale.FlowLocaleResolver;
import com.galranex.forms.rule.util.ConstantRules;
import com.galranex.forms.rule.util.RuleInitializer;
import com.galranex.forms.rule.util.TemplateRuleAdapter;
import com.galranex.forms.security.Operation;
import com.galranex.forms.security.ResourceType;
import com.galranex.forms.security.SecuredOperation;
import com.galranex.forms.security.SecuredResource;
import com.galranex.forms.service.FormInstanceService;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.storage.cache.ValueHolder;
import com.galranex.forms.storage.util.Uploader;
import com.galranex.forms.submission.instance.ActivitySubmission;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionAction;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.instance.SignatureSubmission;
import com.galranex.forms.submission.service.FlowSubmissionCreator;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.submission.service.FlowSubmissionTypeCreator;
import com.galranex.forms.submission.service.FormMetadataTypeCreator;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.service.FormSubmissionUtil;
import com.galranex.forms.submission.type.FlowSubmissionType;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.FormSaveUtil;
import com.galranex.forms.ui.util.ObvefenException;
import com.galranex.forms.ui.util.HttpInvokerImpl;
import com.galranex.forms.ui.util.UiUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.RuleObserver;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.MiscResources;
import com.galranex.forms.web.PublicGuardFilter;
import com.galranex.forms.web.SessionFormsListener;
import com.galranex.forms.web.UnsavedChangesStateFilter;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.Initializer;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class FlowService
{
    /**
     * MessageFormat pattern assigned in the static initializer; getFlowUrl fills {0} tenant id,
     * {1} user uuid, {2} app id, {3} flow id and {4} flow type id.
     */
    private static final String FLOW_URL_TEMPLATE;
    /**
     * Filled by getFlowTypeUrl, whose arguments arrive out of pattern order: {7} tenant id, {2}
     * user uuid, {3} app id, {4} flow type id, {5} embed and {6} method. The context and servlet
     * path passed as {0} and {1} do not appear in the pattern, so the caller prefixes the request
     * base URL itself.
     */
    public static final String FLOWTYPE_USE_URL_TEMPLATE;
    /**
     * Filled by getFlowTypeSubmissionsUrl as {6} tenant id, {2} user uuid, {3} app id, {4} flow
     * type id and {5} embed; {0} and {1} are passed but are not in the pattern.
     */
    private static final String FLOWTYPE_SUBMISSIONS_URL_TEMPLATE;
    /**
     * Filled by getFlowTypeNotifyUrl as {5} tenant id, {0} user uuid, {1} app id, {2} flow type
     * id, {3} embed and {4} method.
     */
    private static final String FLOWTYPE_NOTIFY_URL_TEMPLATE;

    /**
     * Looked up from ApplicationContainer on every call, so each caller gets whichever escalation
     * service the container holds at that moment.
     */
    private static EscalationService getEscalationService() {
        return ApplicationContainer.getEscalationService();
    }

    private static FlowSubmissionService getFlowSubmissionService() {
        return ApplicationContainer.getFlowSubmissionService();
    }

    /**
     * Returns null, with nothing upgraded or registered, when the uploader produces no flow type.
     * Otherwise the type is upgraded in a persister transaction first. Then, unless submissions
     * are disabled, a single Spring transaction registers a new submission type version, the
     * secured resource and the metadata type. The upgrade must come first so that the version
     * number written by saveSubmissionType lands on the upgraded type.
     */
    public static FlowType uploadFlowType(final Subject subject, final FormSubmissionService ss,
            final User currentUser, final Application app, final InputStream is,
            final boolean override, final boolean ignorexsd, final boolean submissionsDisabled)
        throws Exception
    {
        // The XSS-cleaning flag from the container is passed to the uploader so labels are
        // processed while the type is parsed, before it reaches any later step.
        final Uploader u = PersisterManager.getPersister().getUploader();
        final FlowType flt = u.uploadFlowType(subject, app, is, override, ignorexsd, ApplicationContainer.isCleanXssFromLabels());
        if (flt == null) {
            return null;
        }

        // The upgrade runs in its own persister transaction, separate from the Spring transaction
        // below, so a failure while registering the submission type does not undo a completed
        // upgrade.
        PersisterManager.getPersister().doInTransaction(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Upgrade.upgradeFlowType(app, flt, ApplicationContainer.getObvefenVersion(), false);
                return null;
            }
        });

        // When submissions are disabled, the flow type is returned uploaded and upgraded but
        // without a submission type, secured resource or metadata type.
        if (!submissionsDisabled) {
            ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus arg0) {
                    saveSubmissionType(ss, currentUser, app, flt);

                    // The resource id is built from the owner's tenant, the owner, the app and the
                    // flow type; the same tenant id is stored with the secured resource on the
                    // next line.
                    final String resourceId = SecuredUtil.makeResourceId(app.getOwner().getTenant(), app.getOwner(), app, flt);
                    ss.saveSecuredResourceFromSecured(flt, resourceId, ResourceType.FLOW, app.getOwner().getTenant().getId());
                    FormMetadataTypeCreator.getOrCreateFormMetadataType(ss, app, flt);
                    // Form-type metadata is refreshed only when an existing flow type was
                    // overridden, and it uses the current user's tenant rather than the app
                    // owner's tenant used above.
                    if (override) {
                        MiscResources.updateFormTypeMetadata(currentUser.getTenant(), app, flt, ss);
                    }
                }
            });
        }
        return flt;
    }

    /**
     * Synchronized on the FlowService class, so at most one language upload runs at a time in this
     * JVM, whatever application or flow type it targets.
     */
    public static synchronized void uploadLanguage(final Application a, final FlowType ft, final String locale,
            final InputStream is, final boolean unicode)
        throws IOException
    {
        final Uploader u = PersisterManager.getPersister().getUploader();
        u.uploadLanguage(a, ft, locale, is, unicode);
    }

    /**
     * Returns null for a null type. A type with a default flow yields a copy of that flow with a
     * fresh id and re-initialized flow and documents; a type without one is instantiated from
     * scratch. In both cases a flow with no current activity gets its first activity as current
     * and RUNNABLE, so runFlow can start it.
     */
    public static Flow createFlow(final FlowType ft) {
        if (ft == null) {
            return null;
        }
        Flow flow = null;
        Flow defaultFlow = ft.getDefaultFlow();
        if (defaultFlow != null) {
            // EcoreUtil.copy deep-copies the default flow and everything it contains, so the
            // instance held by the type is never changed by a running flow; the copy still carries
            // the template's id until the next line replaces it.
            flow = EcoreUtil.copy(defaultFlow);
            //Regenerate the id
            flow.setId(UUIDGenerator.generateUUID());
            Initializer.initFlow(flow);
            // Each copied document is re-initialized individually, because initFlow is applied
            // only to the flow object itself on the line above.
            for(Object document : flow.getDocumentSet().getDocuments()) {
                Initializer.initDocument((Document)document);
            }
        } else {
            flow = FlowInstantiator.newInstance(ft);
        }
        // A flow with activities but no current one starts at index 0. A flow with no activities
        // keeps a null current, which later calls such as runFlow and assignee read through
        // flow.getCurrent().
        if (flow.getCurrent() == null && !flow.getActivities().isEmpty()) {
            Activity current = flow.getActivities().get(0);
            current.setCurrentState(State.RUNNABLE_LITERAL);
            flow.setCurrent(current);
        }
        // The resolver returned here is discarded; the call is kept before the flow is handed back
        // to the caller.
        FlowParameterResolver.get(flow);
        return flow;
    }

    /**
     * Only changes the in-memory state and obsoletes the escalations keyed by the flow id; nothing
     * is saved here, so callers must persist the flow themselves.
     */
    public static void finishFlow(Flow f) {
        f.setCurrentState(State.COMPLETE_LITERAL);
        getEscalationService().obsoleteEscalations(f.getId());
    }

    /**
     * Removes the flow's cached holder and the cached holder of every form activity that has a
     * form. The flow key uses the app owner's tenant id, while the form keys use the Tenant stored
     * on the request under the attribute name below, so that attribute must be present when any
     * form activity has a form.
     */
    public static void cleanFlow(HttpServletRequest request, Flow flow, Application app) {
        final Subject subject = AuthUtil.getSubjectApiKey(request, flow.getId(), null);
        CollectionManager.get().remove(subject, FlowHolder.class, app.getOwner().getTenant().getId(), flow.getId());
        for (Activity a : flow.getActivities()) {
            if (a instanceof FormActivity) {
                FormActivity fa = (FormActivity) a;
                if (fa.getForm() != null) {
                    Form f = fa.getForm();
                    Tenant t = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
                    CollectionManager.get().remove(subject, FormHolder.class, t.getId(), f.getId());
                }
            }
        }
    }

    /**
     * The unsaved-changes response state is set to false before anything else, so it is applied
     * even when newSubmission returns null because submissions are disabled; in that case nothing
     * is saved and null is returned.
     */
    public static FlowSubmission saveNewSubmission(HttpServletRequest rq, HttpServletResponse rs, Application app, Flow flow,
            FormSubmissionState state, FormSubmissionAction action,
            Tenant tenant, String userIdentifier, List<String> roleIdentifier, boolean newVersion, FlowSnapshotFactory snapshooter,
            String historyMsg, boolean savedByUser)
        throws ServletException
    {
        UnsavedChangesStateFilter.setUnsavedChangesResponseState(rs, false);
        FlowSubmission fs = newSubmission(rq, rs, app, flow, state, action, tenant, userIdentifier, roleIdentifier, newVersion, snapshooter, historyMsg, savedByUser);
        if (fs == null) {
            return null;
        }
        // The base URL is computed from the request here because saveSubmission has no request and
        // needs an absolute base for the links it stores.
        String baseUrl = ApplicationContainer.generateUrl(rq, "");
        saveSubmission(fs, tenant, app, flow, baseUrl);
        return fs;
    }

    /**
     * Builds, but does not save, the submission for the flow's current state, or returns null when
     * the request has submissions disabled. A PDF snapshot is produced only for states other than
     * saved, pending and waiting, and only when the flow type saves PDFs with its documents or the
     * document or form action attaches one.
     */
    public static FlowSubmission newSubmission(HttpServletRequest rq, HttpServletResponse rs, Application app, Flow flow,
            FormSubmissionState state, FormSubmissionAction action,
            Tenant tenant, String userIdentifier, List<String> roleIdentifier, boolean newVersion, FlowSnapshotFactory snapshooter,
            String historyMsg, boolean savedByUser) throws ServletException
    {
        if (ApplicationContainer.isSubmissionDisabled(rq)) {
            return null;
        }

        FlowType ft = flow.getType();
        FlowSubmissionType fst = FlowSaveUtil.getOrCreateFormSubmissionType(getFlowSubmissionService(), app, ft);
        // savePdf also needs saveDocuments: a flow type with savePdf set but document saving off
        // produces no PDF for storage.
        boolean saveDocuments = ft.getDocumentAction().isSaveDocument();
        boolean savePdf = saveDocuments && ft.isSavePdf();
        FormActionType fat = ft.getFormAction();
        // The document action is resolved against the flow and request rather than taken straight
        // from the type, so its attach-PDF flag may differ per request.
        DocumentActionType dat = ActionTypeUtil.getDocAction(flow, ft.getDocumentAction(), rq);
        byte[] flowPdf = null;
        boolean skipPdfGen = true;
        // For SAVED, PENDING and WAITING, flowPdf stays null and skipPdfGen stays true. For
        // example, a SUBMITTED flow whose form action attaches a PDF gets a snapshot and
        // skipPdfGen false. A SUBMITTED flow with no PDF flag set still gets skipPdfGen false, but
        // flowPdf is null.
        if (state.equals(FormSubmissionState.SAVED_LITERAL)
            || state.equals(FormSubmissionState.PENDING_LITERAL)
            || state.equals(FormSubmissionState.WAITING_LITERAL))
        {
            // No need to generate a PDF...
        } else {
            if (savePdf || dat.isAttachPdf() || fat.isAttachPdf()) {
                flowPdf = snapshooter.createSnapshot(rq, rs, SnapshotFormat.PDF);
            }
            skipPdfGen = false;
        }
        FlowSubmission fs = createFlowSubmission(newVersion, tenant, app, flow, fst, getFlowSubmissionService(), rq, flowPdf, skipPdfGen);

        // The subject is looked up with the flow id as the API-key context; it may be null, and
        // buildSubmission treats null as anonymous.
        Subject subject = AuthUtil.getSubjectApiKey(rq, flow.getId(), null);
        return buildSubmission(fs, state, action, tenant, app, flow, subject, userIdentifier, roleIdentifier, savedByUser, historyMsg);
    }

    /**
     * Copies the flow's runtime state onto the submission: it links the flow to the submission id,
     * refreshes document content, and copies the creation date, revision and signatures from the
     * flow bucket. It also sets the current activity, the anonymous flag, the history message, the
     * assignee and the task parameters, and then cleans the flow's attachments. The submission is
     * changed in place and returned for the caller to save.
     */
    private static FlowSubmission buildSubmission(FlowSubmission fs, FormSubmissionState state, FormSubmissionAction action,
            Tenant tenant, Application app, Flow flow, Subject subject, String userIdentifier, List<String> roleIdentifier,
            boolean savedByUser, String historyMsg)
    {
        // The flow records the submission id so that the next createFlowSubmission call with
        // newVersion false finds and updates this same submission instead of creating another.
        flow.setSubmissionId(fs.getId());
        // Transient documents and documents without content are skipped. Merging the others makes
        // the submission refer to the managed content entity.
        for (DocumentSubmission ds : fs.getDocuments()) {
            if (!ds.isTransient() && ds.getContentData() != null) {
                // Ensure most up-to-date data is associated with submission and not the flow -
                // a call to merge does no effect if the entity is already managed.
                ds.setContentData(getFlowSubmissionService().merge(ds.getContentData()));
            }
        }
        fs.setState(state);
        // Update the activity submission with the signature info and locked signatures
        GenericBucketAdapter ba = GenericBucketAdapter.get(flow);
        // The first save stores the submission's creation date in the bucket. Every later save
        // copies it back, so the created date stays the one from the first save even when a new
        // submission or version is created.
        Date created = (Date)ba.getValue("createDate");
        if(created != null) {
           fs.setCreated(created);
        } else {
           ba.setValue("createDate", fs.getCreated());
        }
        // Cast from the bucket without a check; an absent revision sets null.
        fs.setRevision((Integer)ba.getValue("revision"));
        // These are controls that were signed but not locked. They are signed onto the submission
        // with false as the last argument for SAVED and with true for every other state. Controls
        // whose signed flag is false are ignored.
        List<Control> signedControls = (List<Control>)ba.getValue("signedControls");
        if(signedControls != null) {
            for(Control c : signedControls) {
                if(c.isSigned()) {
                    if(FormSubmissionState.SAVED_LITERAL.equals(state)) {
                        FormSubmissionUtil.signControl((SectionControl)c, fs, false);
                    } else {
                        FormSubmissionUtil.signControl((SectionControl)c, fs, true);
                    }
                }
            }
        }
        // Locked signatures are copied with fresh ids, so the bucket's originals are never
        // attached to this submission and a later save can copy them again. The copies are marked
        // generated for every state except SAVED.
        List<SignatureSubmission> lss = (List<SignatureSubmission>)ba.getValue("signedLockedControls");
        if(lss != null && !lss.isEmpty()) {
            for(SignatureSubmission sig : lss) {
                SignatureSubmission sig2 = EcoreUtil.copy(sig);
                sig2.setId(UUIDGenerator.generateUUID());
                fs.getSignatures().add(sig2);
                if(!FormSubmissionState.SAVED_LITERAL.equals(state)) {
                    sig2.setSignatureGenerated(true);
                }
            }
        }
        // A completed flow with no current activity stores a null activity id rather than keeping
        // an earlier one.
        if (flow.getCurrent() != null) {
            fs.setCurrentActivityId(flow.getCurrent().getId());
        } else {
            fs.setCurrentActivityId(null);
        }

        // The anonymous flag is '1' for a null subject too, which is the case for the
        // system-created submissions in skipCurrentTask.
        if (subject != null && !subject.isAnonymous()) {
            fs.setAnonymous(null);
        } else {
            fs.setAnonymous('1');
        }

        // An empty or null history message leaves any message already on a reused submission in
        // place.
        if (historyMsg != null && historyMsg.length() > 0) {
            fs.setTaskHistoryMsg(historyMsg);
        }

        // Assignment runs after the state is set and before task parameters are applied, so the
        // parameters see the final user and roles.
        assignSubmission(tenant, fs, state, flow, userIdentifier, roleIdentifier, savedByUser);
        FormSaveUtil.setTaskParameters(flow, fs);
        FormSaveUtil.cleanAttachments(flow);
        return fs;
    }

    /**
     * Handles the scenario when the task is assigned to an unknown
     * user/role (probably deleted). We need to notify the admin
     * (or role) in this scenario.
     */
    public static void handleIfAnyInvalidAssignee(FlowSubmission fs, Tenant t, String baseUrl, String ftName) {

        String invalidUser = null;
        String invalidRoles = null;
        if(!SecurityUtil.validUser(fs.getUserIdentifier(), t) ) {
            invalidUser = fs.getUserIdentifier();
        } else {
            // Invalid role names are joined with commas, so two unknown roles "a" and "b" appear
            // in the message as "role (a,b)".
            List<String> invalid = SecurityUtil.invalidRoles(fs.getRoleIdentifier(), t);
            if(!invalid.isEmpty()) {
                invalidRoles = StringUtils.join(invalid, ',');
            }
        }
        // The message text is chosen by whether invalidUser is empty, so a blank but non-null user
        // id that still got here would be reported as a role.
        if(invalidUser != null && StringUtils.isNotBlank(invalidUser)
          || StringUtils.isNotBlank(invalidRoles))
        {
            /* send an email to the admin (or the role) */
            SecuredOperation operation = getFlowSubmissionService().getSecuredOperation(
                t.getId(), SecuredUtil.makeResourceId(
                   t.getId(),
                   fs.getFormType().getOwnerId(),
                   fs.getFormType().getApplicationId(),
                   fs.getFormType().getFormTypeId()),
                   Operation.MODIFY_TASK);

            // When no operation is found, the roles fall back to an immutable empty list, which is
            // only read below.
            List<String> adminRoles = operation == null ? Collections.<String>emptyList() : operation.getRoles();
            // When no operation is found, a mutable list is used because the admin id may be added
            // to it on the next check.
            List<String> adminUsers = operation == null ? new ArrayList<String>(1) : operation.getUsers();

            // The tenant admin is the fallback recipient only when the operation lists neither
            // roles nor users.
            if(adminRoles.isEmpty() && adminUsers.isEmpty()) {
                adminUsers.add(t.getAdminUserId());
            }

            FormSaveUtil.notifyParticipants(baseUrl, false,  t,
                ftName, fs, null,
                "Invalid task assignment for " + ftName,
                "The " +
                (StringUtils.isEmpty(invalidUser) ?
                    "role (" + invalidRoles :
                    "user (" + invalidUser)
                 + ") assigned to this task is not known. "
                 + "You can access the task by clicking on <a href=\"{task.url}\">this link</a>.",
                adminRoles,
                adminUsers.toArray(new String[adminUsers.size()])
            );
        }
    }

    /**
     * Replaces the submission's secured resource with one derived from the flow, saves the
     * submission, and then clears the flow's unsaved changes. With the save-new-version setting
     * on, the first save records the submission's form id in the bucket and every later save of
     * the same flow is stored as a new version. With that setting off, newVersion stays false.
     */
    public static void saveSubmission(FlowSubmission fs, Tenant tenant, Application app,
                                      Flow flow, String baseUrl)
    {
        GenericBucketAdapter ba = GenericBucketAdapter.get(flow);
        boolean newVersion = false;

        if(ApplicationContainer.isSaveNewVersion()) {
           String formId = (String)ba.getValue("formId");
           if(formId != null) {
              newVersion = true;
           } else {
              ba.setValue("formId", fs.getFormId());
           }
        }
        // The old secured resource is removed by submission id before the new one is derived, so a
        // resaved submission keeps exactly the resource created here.
        getFlowSubmissionService().removeSecuredResource(fs.getId());
        SecuredResource newResource = FormSaveUtil.createDerivedSecuredResource(flow, fs, tenant, app);
        getFlowSubmissionService().save(fs, newResource, newVersion, baseUrl);

        // Unsaved changes are cleared only after the save call returns; an exception from save
        // leaves them marked.
        FlowsUtil.clearUnsavedChanges(flow);
    }

    /**
     * Notifies only when isNewParticipant allows it. Invalid assignees are reported to admins
     * first, and then the assigned roles and user are notified.
     */
    public static void notifyAssignee(FlowSubmission fs, String baseURL) {
        if(isNewParticipant(fs)) {
            String name = fs.getFormType().getName();
            Tenant tenant = UserUtil.getTenant(fs.getTenantId());
            handleIfAnyInvalidAssignee(fs, tenant, baseURL, name);
            FormSaveUtil.notifyParticipants(
               baseURL,
               tenant, name,
               fs, fs.getRoleIdentifier(), fs.getUserIdentifier());
        }
    }


    /**
     * Sets the submission's user, roles and lock fields from its state value. The comments mark 1
     * as saved and 2 as pending; 4 has its own branch, and every other value takes the default.
     * For a save done by the user, save-to-role is tried first, then save-to-user, and otherwise
     * the task goes back to the submitter. For a save not done by the user (savedByUser false),
     * both configured targets are ignored and the submitter always gets the task.
     */
    private static void assignSubmission(Tenant tenant, FlowSubmission fs, FormSubmissionState state, Flow flow,
            String userIdentifier, List<String> roleIdentifier, boolean savedByUser)
    {
        switch (state.getValue()) {
        case 1: // saved
            // Note: save-to-role takes priority over save-to-user
            boolean savedToRole = false;
            // The existing roles are cleared only when save-to-role applies. If that then yields
            // no roles, the list stays empty and the save-to-user branch below runs.
            if (flow.getCurrent() != null && flow.getCurrent().getType().isSaveToRole() && savedByUser) {
                //remove the previous role
                fs.getRoleIdentifier().clear();
                ActivityType at = flow.getCurrent().getType();
                // A dynamic role takes precedence over the activity type's static roles. A dynamic
                // role that resolves to blank adds nothing, so static roles are not used as a
                // fallback here.
                if (StringUtils.isNotEmpty(at.getDynamicRole())) {
                    List<String> atRoles = resolveDynamicRole(at.getDynamicRole(), flow);
                    if (atRoles != null) {
                        fs.getRoleIdentifier().addAll(atRoles);
                    }
                } else {
                    for (String role : flow.getCurrent().getType().getRole()) {
                        fs.getRoleIdentifier().add(role);
                    }
                }
                if (!fs.getRoleIdentifier().isEmpty()) {
                    savedToRole = true;
                }
            }
            if (!savedToRole) {
                if (flow.getCurrent() != null && flow.getCurrent().getType().isSaveToUser() && savedByUser) {
                    ActivityType at = flow.getCurrent().getType();
                    String atUser = null;
                    // The configured user is a template resolved against the flow parameters. An
                    // empty result falls back to the submitter, so a template resolving to ""
                    // locks the task to the submitter.
                    if(StringUtils.isNotEmpty(at.getUser())) {
                        atUser = FormsUtil.resolveTemplate(at.getUser(), FlowParameterResolver.get(flow));
                    }
                    if(StringUtils.isEmpty(atUser)) {
                        atUser = fs.getSubmitterId();
                    }
                    // The user and the lock user are the same id, and the lock date is the moment
                    // of this call.
                    fs.setUserIdentifier(atUser);
                    String fullName = FormsUtil.getUserFullName(tenant, atUser);
                    fs.setUserInfo(fullName);
                    fs.setLockDate(new Date());
                    fs.setLockUserIdentifier(atUser);
                    fs.setLockUserInfo(fullName);
                } else {
                // Task is assigned back to the submitter if saved
                    fs.setUserIdentifier(fs.getSubmitterId());
                    String fullName = FormsUtil.getUserFullName(tenant, fs.getSubmitterId());
                    fs.setUserInfo(fullName);
                    fs.setLockDate(new Date());
                    fs.setLockUserIdentifier(fs.getSubmitterId());
                    fs.setLockUserInfo(fullName);
                }
            }
            break;
        case 2: // pending
            // Task is assigned to the given user only
            fs.setUserIdentifier(userIdentifier);
            fs.setUserInfo(FormsUtil.getUserFullName(tenant, userIdentifier));
            fs.getRoleIdentifier().clear();

            break;
        case 4:
            // Assigned and locked to the given user, otherwise to the given roles
            if (StringUtils.isNotEmpty(userIdentifier)) {
                fs.setUserIdentifier(userIdentifier);
                String fullName = FormsUtil.getUserFullName(tenant, userIdentifier);
                fs.setUserInfo(fullName);
                fs.setLockDate(new Date());
                fs.setLockUserIdentifier(userIdentifier);
                fs.setLockUserInfo(fullName);
            } else if (roleIdentifier != null) {
                fs.getRoleIdentifier().clear();
                for (String s : roleIdentifier) {
                    fs.getRoleIdentifier().add(s);
                }
            }
            break;
        default:
            // userIdentifier and roleIdentifier from the parameters
            fs.setUserIdentifier(userIdentifier);
            if (roleIdentifier != null) {
                fs.getRoleIdentifier().clear();
                for (String s : roleIdentifier) {
                    fs.getRoleIdentifier().add(s);
                }
            }
        }
    }

    /**
     * Returns false for submitted, waiting and aborted tasks. A saved task counts as new only when
     * it is assigned to someone other than its submitter; Objects.equals makes two null ids count
     * as the same person. Pending, and every state not listed, returns true.
     */
    private static boolean isNewParticipant(FlowSubmission fs) {
        switch (fs.getState()) {
        case SUBMITTED_LITERAL:
        case WAITING_LITERAL:
        case ABORTED_LITERAL:
           return false;
        case SAVED_LITERAL:
           // still assigned to the submitter - nobody new to notify
           if(Objects.equals(fs.getSubmitterId(), fs.getUserIdentifier()))
               return false;
           // Fall through ...
        case PENDING_LITERAL:
            return true;
        }
        return true;
    }

    /**
     * Reuses the flow's existing submission when a new version is not requested and the flow has a
     * submission id. Otherwise it creates a fresh one. A submitter id is set only for an
     * authenticated subject; anonymous or missing subjects leave it null. Nothing is saved here.
     */
    public static FlowSubmission createFlowSubmission(boolean newVersion,
                                                      Tenant tenant, Application app,
                                                      Flow flow, FlowSubmissionType fst,
                                                      FlowSubmissionService ss, HttpServletRequest rq,
                                                      byte[] flowPdf, boolean skipPdfGen)
    {
        String submitterId = null;
        Subject subject = null;

        subject = AuthUtil.getSubjectApiKey(rq, flow.getId(), null);
        if (subject != null && subject.isAuthenticated()) {
            // must have a not null submitterId in order to get this record highlighted
            // in the analytics tables for a particular user
            submitterId = subject.getId();
        }

        FlowSubmission fs = null;
        // An id that no longer resolves to a submission falls through to creation, while an id
        // pointing at a non-flow submission is treated as an internal error.
        if (!newVersion && flow.getSubmissionId() != null) {
           FormSubmission fsTmp = ss.findById(flow.getSubmissionId());
           if (fsTmp != null && fsTmp instanceof FlowSubmission) {
                fs = (FlowSubmission)fsTmp;
            } else if (fsTmp != null) {
                throw new IllegalStateException("panic: Internal error. Flow points to a submission of type: "+fsTmp.getClass().getName());
            }
        }

        if (fs == null) {
            fs = FlowSubmissionCreator.createFlowSubmission(
                    app, flow, fst, submitterId,
                    SubjectUtil.getSubmitterInfo(subject),
                    rq.getRemoteAddr(),
                    tenant.getId(),
                    null,
                    false,
                    flowPdf, skipPdfGen);
        } else {
            // The update path does not pass submitter info, so a reused submission keeps the
            // submitter info recorded when it was created.
            FlowSubmissionCreator.updateSubmission(
                    app, flow, fs, submitterId,
                    rq.getRemoteAddr(),
                    tenant.getId(),
                    null,
                    false,
                    flowPdf, skipPdfGen);
        }

        return fs;
    }

    /**
     * Registers the submission type only when the request does not have submissions disabled.
     */
    public static void saveSubmissionType(FormSubmissionService ss, final HttpServletRequest rq, final User user, final Application app, final FlowType flt) {
        if (!ApplicationContainer.isSubmissionDisabled(rq)) {
            saveSubmissionType(ss, user, app, flt);
        }
    }

    /**
     * Reserves the next version number for the flow type and writes it to both the new submission
     * type and the flow type, so they stay paired. For example, if the service returns 3, both
     * carry version 3 before the submission type is saved.
     */
    public static void saveSubmissionType(final FormSubmissionService ss, final User user, final Application app, final FlowType flt) {
        FlowSubmissionType fst = FlowSubmissionTypeCreator.createFlowSubmissionType(app, flt);
        int nextVersion = ss.getNextFormTypeVersion(app, flt.getId());
        fst.setFormTypeVersion(nextVersion);
        flt.setVersion(nextVersion);
        ss.save(fst);
    }

    /**
     * Completes the current activity, sets its skipped flag to markSkipped and clears its
     * performer, then asks FlowsUtil for the activity after it. That call may also move the flow
     * to COMPLETE, so callers check the flow state before running the returned activity. A null
     * subject passes a null id.
     */
    private static Activity skipActivity(Flow flow, Subject subject, boolean markSkipped) {
        flow.getCurrent().setSkipped(markSkipped);
        flow.getCurrent().setPerformedBy(null);
        flow.getCurrent().setCurrentState(State.COMPLETE_LITERAL);
        return FlowsUtil.analyzeNextActivity(flow, flow.getCurrent().getNext(), subject == null ? null: subject.getId());
    }

    /**
     * Skips the current task and saves a pending task for the next one, as the system global user.
     * The current activity is first forced to RUNNABLE and the flow to RUNNING, so a task that was
     * saved or waiting can still be skipped. Skipping the last activity throws.
     */
    public static void skipCurrentTask(FlowSubmission fSubmission, Flow flow, String taskBaseUrl, String historyMsg) {
        Activity next = flow.getCurrent();
        next.setCurrentState(State.RUNNABLE_LITERAL);
        flow.setCurrentState(State.RUNNING_LITERAL);
        ActivityType at = next.getType();
        LOGGER.info("Skipping activity: " + at.getName());
        next = skipActivity(flow, null, true);
        flow.setCurrent(next);

        if (flow.getCurrentState() == State.COMPLETE_LITERAL) {
            throw new IllegalStateException("Cannot skip the last task in a flow");
        }

        Assignee assignee = assignee(flow);
        FormSubmissionState state = null;
        FlowSubmission fs = null;
        final Tenant tenant = UserUtil.getTenant(fSubmission.getTenantId());

        // With a null subject, canPerform is true only when the next activity has no user assignee
        // and either no roles or a recorded performer. In that case a viewable activity is skipped
        // as well, recursively, and any other kind throws.
        if (canPerform(next, assignee, null, tenant)) {
            at = next.getType();
            if(at.isViewable()) { // Execute form activity - hence recursive
                skipCurrentTask(fSubmission, flow, taskBaseUrl, historyMsg);
                return;
            }
            // We cant run Notify from Task - hence throw error
            throw new IllegalStateException("Cannot execute wait-notify activity from a skippable task");
        }

        // The new pending task is created fresh rather than reused from fSubmission. It uses the
        // global user as submitter, "System User" as info and the IPv6 loopback address, with no
        // PDF and PDF generation skipped.
        state = FormSubmissionState.PENDING_LITERAL;
        FlowSubmissionService fss = getFlowSubmissionService();
        getEscalationService().processTaskEscalations(next, tenant.getCalendar(), taskBaseUrl);
        FlowType ft = flow.getType();
        final Application app = FormsService.findParentApp(fSubmission);
        FlowSubmissionType fst = FlowSaveUtil.getOrCreateFormSubmissionType(fss, app, ft);
        fs = FlowSubmissionCreator.createFlowSubmission(app, flow, fst,
                ApplicationContainer.getGlobalUser().getId(), "System User", "0:0:0:0:0:0:0:1", tenant.getId(), null, false,
                null, true);
        // A null subject makes the task anonymous; the assignee's user and roles go straight to
        // assignSubmission's pending branch, which keeps only the user.
        buildSubmission(fs, state, FormSubmissionAction.CONTINUE,
                tenant, app, flow, null, assignee.user, assignee.roles, false, historyMsg);
        saveSubmission(fs, tenant, app, flow, taskBaseUrl);
    }

    /**
     * An activity without a precondition is never skippable; with one, it is skippable when the
     * precondition evaluates to false. Exceptions from evaluation are not caught here but in
     * runFlow.
     */
    private static boolean skippable(Flow flow) {
        ActivityType at = flow.getCurrent().getType();
        return at.getPrecondition() == null ? false : !FlowRuleService.evaluatePrecondition(flow, at);
    }

    /**
     * runs the given flow, optionally continuing to the next activity
     * @param next the next activity to advance to
     * @param user the user running the form
     * @param app the application being used
     * @param flowStatePage the redirector to use on completion of the flow
     * @param continueFlow if true allow the flow to progress to the next activity
     * @param savePending if true generate a pending submission and exit the flow
     * @throws ServletException
     * @throws IOException
     */
    public static void runFlow(FlowSubmissionService ss, final ApplicationContainer container, String path, HttpServletRequest request, HttpServletResponse response, final Flow flow, Activity next, User user, Application app, Redirector flowStatePage, boolean continueFlow, FlowSnapshotFactory snapshooter,
            boolean savePending, String historyMsg, boolean forceSave, boolean skipAllActivities, ACTION action)
    throws ServletException, IOException
    {
        // The activity current before this call is kept so that mustSave can tell whether the flow
        // is leaving an email wait-notify activity.
        Activity previous = flow.getCurrent();
        // A null next means the current activity is re-run as it is, without resetting the flow
        // state or reapplying the parameters.
        if (next != null) {
            flow.setCurrent(next);
            flow.setCurrentState(State.RUNNING_LITERAL);
            FlowParameterResolver.setParameters(FlowParameterResolver.get(flow), flow);
        }

        // A completed flow renders no page. It streams one document as XML, chosen by the "index"
        // request parameter (default 0). A non-numeric or out-of-range index or any export failure
        // is only logged, and the response may then be left empty.
        if (flow.getCurrentState() == State.COMPLETE_LITERAL) {
            request.setAttribute("flowStateUrl", ApplicationContainer.generateUrl(request, request.getPathInfo() + "/state"));
            try {
                response.setContentType("text/xml");
                int index = 0;
                String docIndex = request.getParameter("index");
                if(docIndex != null) {
                    index = Integer.parseInt(docIndex);
                }
                XMLExporter.export(flow.getDocumentSet().getDocuments().get(index), response.getOutputStream());
            } catch (Exception e) {
              LOGGER.warn("Could not export flow XML");
              //some problem exporting the flow ... don't notify, just fall through
            }
            return;
        }

        // The subject comes from the session and is created and cached there when missing, so
        // later requests in the session reuse it.
        final Subject subject = getSubject(request);
        ActivityType at = flow.getCurrent().getType();
        // PERFORM_AGAIN bypasses the precondition check, so an activity being performed again runs
        // even if its precondition is now false.
        if (action != ACTION.PERFORM_AGAIN) {
            try {
                // Skipping recurses with the returned next activity and stops once the flow
                // completes. The recursive call sits inside this try, so errors from later
                // activities also end in the catch below.
                if (skippable(flow)) {
                    LOGGER.info("Skipping activity: " + at.getName() + ". Precondition is false.");
                    next = skipActivity(flow, subject, true);
                    if (flow.getCurrentState() != State.COMPLETE_LITERAL) {
                        runFlow(ss, container, path, request, response, flow, next, user, app, flowStatePage, continueFlow, snapshooter,
                            savePending, historyMsg, forceSave, skipAllActivities, action);
                    }
                    return;
                }
            } catch (Exception e) {
                LOGGER.warn(ObvefenStrings.get(294944));
                finishFlow(flow);
                cleanFlow(request, flow, app);

                throw new ObvefenException(ObvefenStrings.get(294944),
                    294944,
                    "Step: " + at.getName() + ".  Detailed Error: " + e.getMessage());
            }
        }
        // Reset after the precondition check, because an activity reached by earlier skipping may
        // still carry its skipped flag.
        flow.getCurrent().setSkipped(false);

        final Tenant tenant = Utilities.getRequestTenant(request);
        String baseUrl = ApplicationContainer.generateUrl(request, null);
        // The role check is bypassed for activities marked to ignore roles, which the skip-all
        // paths below set before moving on.
        if (!flow.getCurrent().isIgnoreRole()) {
            Assignee assignee = assignee(flow);
            if (!canPerform(next, assignee, subject, tenant)) {
                // An anonymous GET can reach here only by navigating back. It gets the not-allowed
                // page instead of creating another pending task.
                if (subject.isAnonymous() && request.getMethod().equals("GET")) {
                    /* Will be here only if http get request is present.
                     * This would happen if an anonymous user navigates back to this activity ,
                       thru the back button after an email wait notify.
                     */
                    User currentUser = (User) request.getAttribute("currentUser");
                    PublicGuardFilter.handleNotAllowed(path, request, response, currentUser, user, ObvefenStrings.get(91012));
                    return;
                }
                // The activity belongs to someone else, so its escalations start and a pending
                // task is saved to the resolved assignee; the savePending flag decides whether the
                // save may happen.
                getEscalationService().processTaskEscalations(flow.getCurrent(), tenant.getCalendar(), baseUrl);

                savePending(ss, request, response, flow, app, assignee.user, assignee.roles, snapshooter, savePending, historyMsg);
                return;
            }
        }
        // forceSave stores the flow as SAVED and assigned to the current subject, and renders no
        // activity.
        if (forceSave) {
            saveSaved(ss, request, response, flow, app, subject.getId(), null, snapshooter, historyMsg);
            return;
        }

        // Navigation saves store the flow as SAVED with no explicit assignee and savedByUser
        // false, so assignSubmission returns the task to the submitter.
        if(mustSave(flow, previous, next, action)) {
            saveNewSubmission(request, response, app, flow, FormSubmissionState.SAVED_LITERAL,
                     FormSubmissionAction.SAVE, tenant, null, null,
                     ApplicationContainer.isSaveNewVersion(),
                     snapshooter, historyMsg, false);
        }

        // Escalations for the first activity start only for a flow never saved before. Later
        // activities start theirs when a pending or waiting task is saved.
        if(flow.getCurrent().isFirst() && flow.getSubmissionId() == null) {
           getEscalationService().processTaskEscalations(flow.getCurrent(), tenant.getCalendar(), baseUrl);
        }

        getEscalationService().obsoleteStartEscalations(flow.getCurrent());

        // The performer is recorded before the dispatch, so the assigned() check can see it when
        // the next activity is reached.
        flow.getCurrent().setPerformedBy(subject.getId());

        if (flow.getCurrent() instanceof SummaryActivity) {
            // With skipAllActivities, the summary is completed without being shown. The next step
            // runs as NAVIGATE, which rules out the navigation save and keeps the precondition
            // check.
            if (skipAllActivities) {
                LOGGER.info("Skipping activity: " + at.getName() + ". All remaining actiivities being skipped as part of finish.");
                flow.getCurrent().setIgnoreRole(true);
                next = skipActivity(flow, subject, false);
                if (flow.getCurrentState() != State.COMPLETE_LITERAL) {
                    runFlow(ss, container, path, request, response, flow, next, user, app, flowStatePage, continueFlow, snapshooter,
                        savePending, historyMsg, forceSave, skipAllActivities, ACTION.NAVIGATE);
                }
                return;
            }

            flow.getCurrent().setCurrentState(State.RUNNING_LITERAL);
            String url = generateSummaryActivityURL(request, user, app, flow);
            response.sendRedirect(url);

        } else if (flow.getCurrent() instanceof HttpWaitNotifyActivity) {

            // Save it first
            flow.getCurrent().setCurrentState(State.RUNNING_LITERAL);
            // The waiting submission is saved before the external call, so its id can be put into
            // the notify URL; a null result means submissions are disabled and the task could not
            // be stored.
            FlowSubmission fs = saveNewSubmission(request, response, app, flow, FormSubmissionState.WAITING_LITERAL,
                FormSubmissionAction.WAIT, tenant, null, null, ApplicationContainer.isSaveNewVersion(), snapshooter, historyMsg, false);
            if (fs == null) {
                throw new ServletException("Submissions are disabled, so the waiting task cannot be saved");
            }
            cleanFlow(request, flow, app);

            HttpWaitNotifyUtil.HttpWaitNotifyStatus hwns = executeHttpActivity(request, flow, app, user, fs);
            // Each positive error code gets the translated title. Only codes 294946 and 294945
            // also get a message, suffixed with the HTTP status or the configured URL, and the
            // error page is then forwarded.
            if (hwns.errCode > 0) {
                request.setAttribute("obvefen.app.error.title", FlowsUtil.translate(flow, "Error"));
                if (hwns.errCode == 294946) {
                    request.setAttribute("obvefen.app.error.message",
                        ObvefenLocaleResolver.translate(FlowsUtil.getLocale(flow), ObvefenStrings.get(hwns.errCode) + hwns.httpStatus));
                } else if (hwns.errCode == 294945) {
                    request.setAttribute("obvefen.app.error.message",
                        ObvefenLocaleResolver.translate(FlowsUtil.getLocale(flow), ObvefenStrings.get(hwns.errCode)
                            + ((HttpWaitNotifyActivityType)flow.getCurrent().getType()).getUrl()));
                }
                new Redirector("/WEB-INF/xsl/app/appError.xsl").forward().handle(null, request, response);
                return;
            }

            // A synchronous result renders nothing here. An asynchronous one either sends the
            // browser to the returned redirect location, or shows the response body as a display
            // message. Frameless requests get the raw location bytes or the message page instead
            // of the form-post page.
            if (!hwns.synchronous) {

                if (hwns.redirectLocation != null && hwns.redirectLocation.length() > 0) {
                    // redirect to a valid location
                    if ("true".equals(request.getParameter("_frameless"))) {
                        response.getOutputStream().write(hwns.redirectLocation.getBytes());
                        return;
                    }

                    request.setAttribute("url", hwns.redirectLocation);
                    request.setAttribute("window", "parent");
                } else {
                    String defaultUrl = ActionTypeUtil.makeDisplayMessageUrl(flow, request,
                        ConfigurationAdapter.get(flow), FlowParameterResolver.get(flow),
                        hwns.responseBody, ObvefenStrings.get(0), false);
                    // form-post will do a top level window redirect
                    request.setAttribute("window", "window");
                    request.setAttribute("url", defaultUrl);
                    if ("true".equals(request.getParameter("_frameless"))) {
                        request.setAttribute("message", hwns.responseBody);
                        new Redirector("/WEB-INF/xsl/app/messageaction.xsl"). // replace 'embed' with a "response message"
                           forward().handle(path, request, response);
                        return;
                    }
                }
                new Redirector("/WEB-INF/xsl/app/form-post.xsl").forward().handle(path, request, response);
            }

        } else if (flow.getCurrent() instanceof EmailWaitNotifyActivity) {

            // Save it first
            flow.getCurrent().setCurrentState(State.RUNNING_LITERAL);
            // Unlike the HTTP case, escalations start before the waiting submission is saved.
            getEscalationService().processTaskEscalations(flow.getCurrent(), tenant.getCalendar(), baseUrl);
            FlowSubmission fs = saveNewSubmission(request, response, app, flow, FormSubmissionState.WAITING_LITERAL,
                FormSubmissionAction.WAIT, tenant, null, null, ApplicationContainer.isSaveNewVersion(), snapshooter, historyMsg, false);
            if (fs == null) {
                throw new ServletException("Submissions are disabled, so the waiting task cannot be saved");
            }
            cleanFlow(request, flow, app);
            boolean embed = !FormSaveUtil.supportsPopupForm(tenant);
            // The notify link is the task resource URL plus "&_notify=true", embedded when the
            // tenant does not support popup forms.
            String taskResourceUrl = TaskResource.getUrl(baseUrl, fs, embed, true);
            String notifyUrl = taskResourceUrl + "&_notify=true";

            EmailWaitNotifyActivityType ewnat = (EmailWaitNotifyActivityType) flow.getCurrent().getType();
            EmailWaitNotifyUtil.EmailWaitNotifyStatus ewns = null;

            String to = FormsUtil.resolveTemplate(ewnat.getEmailAddress(), FlowParameterResolver.get(flow));
            // An empty configured address is reported as error 294948 without sending anything. A
            // non-empty address that resolves to an empty string is still passed to the notifier.
            if (ewnat.getEmailAddress()==null || ewnat.getEmailAddress().length()==0) {
                String errorMsg  = ObvefenStrings.get(294948);
                LOGGER.warn(errorMsg + ewnat.getEmailAddress());
                ewns = new EmailWaitNotifyUtil.EmailWaitNotifyStatus();
                ewns.errorMsg = errorMsg;
                ewns.errCode = 294948;
            } else {
              ewns = EmailWaitNotifyUtil.notifyAnonymousParticipant(request, tenant, flow.getType().getName(), fs, notifyUrl, to, flow, ewnat);
            }

            String pendingMessage = getPendingMessage(flow, FlowsUtil.translate(flow, "Email notification sent to: ") + to);

            // On error the error page is written and the method returns. On success the
            // activity-finish handling runs, and the display-message URL with the pending message
            // is set for the form-post page.
            if (ewns != null && ewns.errCode > 0) {

                UiUtil.handleError(null, request, response,
                    ObvefenLocaleResolver.translate(FlowsUtil.getLocale(flow),ObvefenStrings.get(ewns.errCode)+to),
                    FlowsUtil.getLocale(flow));
                return;
            } else if (ewns != null){

                FlowResource.handleActivityFinish(tenant, flow.getCurrent(), ss, app,
                    path, request, response,
                    container, snapshooter);

                String defaultUrl = ActionTypeUtil.makeDisplayMessageUrl(flow,
                        request, ConfigurationAdapter.get(flow),
                        FlowParameterResolver.get(flow),
                        pendingMessage, ObvefenStrings.get(0),
                        false);

                // form-post will do a top level window redirect
                request.setAttribute("window", "window");
                request.setAttribute("url", defaultUrl);
            }

            if ("true".equals(request.getParameter("_frameless"))) {
                request.setAttribute("message", pendingMessage);
                new Redirector("/WEB-INF/xsl/app/messageaction.xsl"). // replace 'embed' with a "response message"
                       forward().handle(path, request, response);

            } else {


                new Redirector("/WEB-INF/xsl/app/form-post.xsl").
                    forward().handle(path, request, response);
            }

        } else if (flow.getCurrent() instanceof FormActivity) {
            // The form is created or refreshed for a subject resolved from the flow and request,
            // not the session subject used for the role check.
            Form form = runActivity(request, flow, FormInstanceService.getSubject(flow, flow.getType(), null, request));
            // When skipping all remaining activities, a valid form is skipped too
            if (skipAllActivities && form.getRootControl().isValid()) {
                LOGGER.info("Skipping activity: " + at.getName() + ". All remaining actiivities being skipped as part of finish.");
                flow.getCurrent().setIgnoreRole(true);
                next = skipActivity(flow, subject, false);
                if (flow.getCurrentState() != State.COMPLETE_LITERAL) {
                    runFlow(ss, container, path, request, response, flow, next, user, app, flowStatePage, continueFlow, snapshooter,
                        savePending, historyMsg, forceSave, skipAllActivities, ACTION.NAVIGATE);
                }
                return;
            }
            request.setAttribute("form", form);
            // The form's configuration is linked to this flow and activity before the redirect, so
            // the next request for the current activity can find them.
            ConfigurationAdapter fc = ConfigurationAdapter.get(form);
            fc.setFlow(flow);
            fc.setFormActivity((FormActivity)flow.getCurrent());

            String url = generateFormActivityURL(request, user, app, flow);
            response.sendRedirect(url);
        } else {
            request.setAttribute("flowStateUrl", ApplicationContainer.generateUrl(request, request.getPathInfo() + "/state"));
            flowStatePage.handle(path, request, response);
        }
        // The reset date is cleared only after handling. makeForm above still saw it when
        // filtering signatures, but the paths that return early leave it set.
        flow.getCurrent().setResetDate(null);
    }

    /**
     * The notify URL is the flow type notify URL with "&_submission=" and the saved submission id.
     * The request's own _submission is in the skip list, so only this value is present. A URL that
     * is empty, or that fails template resolution or makeHttpURI, yields status 294945 marked
     * asynchronous without any call.
     */
    private static HttpWaitNotifyUtil.HttpWaitNotifyStatus executeHttpActivity(HttpServletRequest request, Flow flow, Application app, User user,
        FlowSubmission fs)
    {
        String notifyUrl = new StringBuilder()
            .append(getFlowTypeNotifyUrl(request, user, app, flow.getType()))
            .append("&").append("_submission")
            .append("=").append(fs.getId())
            .toString();

        HttpWaitNotifyActivityType hwnat = (HttpWaitNotifyActivityType) flow.getCurrent().getType();
        HttpWaitNotifyUtil.HttpWaitNotifyStatus hwns = null;

        String url = hwnat.getUrl();
        if(StringUtils.isNotEmpty(url)) {
            url = FormsUtil.resolveTemplate(hwnat.getUrl(), FlowParameterResolver.get(flow));
            try {
                url = HttpInvokerImpl.makeHttpURI(url);
            } catch (Exception e) {
                url = null;
            }
        }
        if(StringUtils.isEmpty(url))
        {
            String errorMsg  = ObvefenStrings.get(294945);
            LOGGER.warn(errorMsg + hwnat.getUrl());
            hwns = new HttpWaitNotifyUtil.HttpWaitNotifyStatus();
            hwns.synchronous = false;
            hwns.errorMsg = errorMsg;
            hwns.errCode = 294945;
        } else {
            hwns = HttpWaitNotifyUtil.doWaitNotify(url, flow, notifyUrl, true, null);
        }

        return hwns;
    }

    /**
     * True only when saving on navigation is enabled, globally or on the flow type, the flow is
     * not leaving an email wait-notify, the next activity is not a wait-notify, and the action is
     * CONTINUE. A null next is not a wait-notify, so it does not block the save.
     */
    private static boolean mustSave(Flow flow, Activity current, Activity next, ACTION action) {
        boolean isEmailWaitNotify = current instanceof EmailWaitNotifyActivity;
        boolean isNextWaitNotify = next instanceof WaitNotifyActivity;
        return saveOnNavigation(flow) && !isEmailWaitNotify && !isNextWaitNotify && action == ACTION.CONTINUE;
    }

    private static boolean saveOnNavigation(Flow flow) {
        FlowType ft = flow.getType();
        return ApplicationContainer.isSaveOnNavigation() || ft.isSaveOnNavigation();
    }

    /**
     * A user assignee takes priority: the subject must have access in the tenant and be
     * id-equivalent to that user, and roles are ignored. Roles are checked only when there is no
     * user. An activity with neither can be performed by anyone, including an anonymous subject.
     */
    private static boolean canPerform(Activity next, Assignee assignee, Subject subject, Tenant tenant) {
        if (StringUtils.isNotBlank(assignee.user)) {
            if (!subjectHasAccess(subject, tenant) || !subject.isIdEquivalent(assignee.user)) {
                return false;
            }
        } else if (!CollectionUtils.isEmpty(assignee.roles)) {
            if (!assigned(next, subject, tenant, assignee.roles)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The activity instance's own user and roles are used as they are when either is set. Only
     * when both are empty does it fall back to the activity type: the user template, then the
     * dynamic role, then the static roles if the dynamic role gives nothing. For example, a
     * dynamic role resolving to "a,b" gives roles ["a","b"].
     */
    private static Assignee assignee(Flow flow) {
        String user = flow.getCurrent().getUser();
        List<String> roles = flow.getCurrent().getRole();
        if (StringUtils.isBlank(user) && roles.isEmpty()) {
                ActivityType at = flow.getCurrent().getType();
                if (StringUtils.isNotBlank(at.getUser())) {
                    user = FormsUtil.resolveTemplate(at.getUser(), FlowParameterResolver.get(flow));
                }
                if (StringUtils.isNotBlank(at.getDynamicRole())) {
                    roles = resolveDynamicRole(at.getDynamicRole(), flow);
                }
                if (CollectionUtils.isEmpty(roles)){
                    roles = at.getRole();
                }
        }
        return new Assignee(user, roles);
    }

    /**
     * Mutable pair of the resolved user and roles; canPerform gives the user priority over the
     * roles.
     */
    private static class Assignee
    {
        public String user;
        public List<String> roles;

        public Assignee(String user, List<String> roles) {
            this.user = user;
            this.roles = roles;
        }

        public boolean none() {
            return StringUtils.isEmpty(user) && CollectionUtils.isEmpty(roles);
        }
    }

    /**
     * With no explicit next activity, the subject must have tenant access and hold one of the
     * roles. With an explicit next, only whether that activity already has a recorded performer is
     * checked, not the subject.
     */
    private static boolean assigned(Activity next, Subject subject, Tenant tenant, List<String> roles) {
        boolean assigned=false;
        if (next == null) {
           assigned = (subjectHasAccess(subject, tenant) && subjectInRole(roles, subject));
        } else {
              assigned = next.getPerformedBy() != null;
        }
        return assigned;
    }

    /**
     * Resolves the template and splits it on commas without trimming, so "a, b" gives ["a"," b"].
     * A blank result returns null, which callers treat as no dynamic roles.
     */
    private static List<String> resolveDynamicRole(String atDynamicRole, Flow flow) {
        atDynamicRole = FormsUtil.resolveTemplate(atDynamicRole, FlowParameterResolver.get(flow));
        List<String> atRoles = null;
        if (StringUtils.isNotBlank(atDynamicRole)) {
            String[] ar = atDynamicRole.split(",");
            atRoles = new ArrayList<String>(ar.length);
            if (ar != null && ar.length > 0) {
                Collections.addAll(atRoles, ar);
            }
        }
        return atRoles;
    }

    /**
     * views the given activity
     * @param user the user viewing the activity
     * @param next the activity to view
     */
    public static void viewActivity(
        HttpServletRequest request,
        HttpServletResponse response,
        Redirector flowStatePage,
        String path,
        User user,
        Subject subject,
        Application app,
        Flow flow,
        Activity next)
        throws ServletException, IOException
    {
        // Only the current pointer moves; activity and flow states are left untouched, because
        // viewing does not run the activity.
        if (next != null) {
            flow.setCurrent(next);
        }

        if (flow.getCurrent() instanceof SummaryActivity) {

            String url = generateSummaryActivityURL(request, user, app, flow);
            response.sendRedirect(url);

        } else if (flow.getCurrent() instanceof FormActivity) {

            Form form = getReadOnlyForm(request, subject, app, flow, (FormActivity) flow.getCurrent());
            request.setAttribute("form", form);
            ConfigurationAdapter fc = ConfigurationAdapter.get(form);
            fc.setFlow(flow);
            fc.setFormActivity((FormActivity)flow.getCurrent());

            String url = generateFormActivityURL(request, user, app, flow);
            response.sendRedirect(url);

        } else {
            request.setAttribute("flowStateUrl", ApplicationContainer.generateUrl(request, request.getPathInfo() + "/state"));
            flowStatePage.handle(path, request, response);
        }
    }

    /**
     * Builds a read-only form when the activity has none. An existing editable form is switched to
     * read-only in place by disabling its controls. runFormActivity rebuilds a read-only form
     * rather than updating it, so viewing does not lock a later run.
     */
    private static Form getReadOnlyForm(HttpServletRequest request, Subject subject, Application application, Flow flow, FormActivity fa)
            throws IOException {

        Form form = fa.getForm();
        if (form == null) {
            form = makeForm(request, application, (FormActivityType) fa.getType(), flow, "true", subject, true);
            fa.setForm(form);
            return form;
        }

        if (form.getRootControl().isReadOnly()) {
            return form;
        }

        FormValidAnalyzer.ReadOnlyVisitor.setControlsEnabled(form, false);
        form.getRootControl().setReadOnly(true);

        return form;
    }

    /**
     * Anonymous, unauthenticated or null subjects never have access, and neither does a subject
     * from another tenant.
     */
    private static boolean subjectHasAccess(Subject subject, Tenant tenant) {
        if (subject == null || subject.isAnonymous() || !subject.isAuthenticated()) {
            return false;
        }

        if (!subject.getTenantId().equals(tenant.getId())) {
            return false;
        }

        return true;
    }

    /**
     * An empty list allows everyone. Otherwise the subject needs at least one non-empty listed
     * role. For example, ["", "x"] for a subject without "x" gives false, because the empty entry
     * is skipped and the list is not empty.
     */
    private static boolean subjectInRole(List<String> atRoles, Subject subject) {
        boolean allowed = false;
        if (atRoles.isEmpty()) {
            allowed = true;
        }
        for (Object o : atRoles) {
            String role = (String)o;
            if (role!=null && role.length()>0) {
                if (subject.hasRole(role)) {
                    allowed = true;
                }
            }
        }
        return allowed;
    }

    /**
     * HttpServletRequest.getSession() creates a session when none exists, so this always stores
     * the subject under "auth.subject".
     */
    private static Subject getSubject(HttpServletRequest request) {
        Subject subject = (Subject) request.getSession().getAttribute("auth.subject");
        if (subject == null) {
            final Tenant tenant = Utilities.getRequestTenant(request);
            subject = SecurityManagerFactory.getSecurityManager(tenant).createSubject(tenant.getId(), request);
            request.getSession().setAttribute("auth.subject", subject);
        }
        return subject;
    }

    /**
     * The savePending flag becomes doTheSave; false renders the error page instead of saving a
     * task.
     */
    private static boolean savePending(FlowSubmissionService ss, HttpServletRequest request, HttpServletResponse response, Flow flow, Application app,
            String userIdentifier, List<String> roleIdentifiers, FlowSnapshotFactory snapshooter, boolean savePending, String historyMsg)
            throws IOException, ServletException {

        return doSavePendingOrSaved(ss, request, response, flow, app, userIdentifier, roleIdentifiers, snapshooter, savePending, historyMsg, FormSubmissionState.PENDING_LITERAL);
    }

    /**
     * Always asks for the save, but the first-activity rule in doSavePendingOrSaved can still
     * refuse it.
     */
    private static void saveSaved(FlowSubmissionService ss, HttpServletRequest request, HttpServletResponse response, Flow flow, Application app,
            String userIdentifier, List<String> roleIdentifiers, FlowSnapshotFactory snapshooter, String historyMsg)
            throws IOException, ServletException {

        doSavePendingOrSaved(ss, request, response, flow, app,
            userIdentifier, roleIdentifiers, snapshooter, true,
            historyMsg, FormSubmissionState.SAVED_LITERAL);
    }

    /**
     * For the first activity, a task is saved only when the flow type allows tasks for it. A
     * refused save forwards to the error page with message key 91013 and returns false. Otherwise
     * it saves the given state with savedByUser true, drops the cached instances and redirects to
     * the pending message page with the referrer and current activity id added.
     */
    private static boolean doSavePendingOrSaved(FlowSubmissionService ss, HttpServletRequest request,
                                                 HttpServletResponse response, Flow flow, Application app,
                                                 String userIdentifier, List<String> roleIdentifiers,
                                                 FlowSnapshotFactory snapshooter, boolean doTheSave,
                                                 String historyMsg, FormSubmissionState state)
            throws IOException, ServletException {

        Activity a = flow.getCurrent();
        if(a.isFirst()) {
            FlowType ft = flow.getType();
            if(!ft.isCreateTaskForFirstActivity()) {
                // no task is created for the first activity unless the flow type allows it
                doTheSave = false;
            }
        }

        if(!doTheSave) {
            request.setAttribute("obvefen.app.error.title", FlowsUtil.translate(flow, "Error"));
            request.setAttribute("obvefen.app.error.message",
                ObvefenLocaleResolver.translate(FlowsUtil.getLocale(flow), ObvefenStrings.get(91013)));
            new Redirector("/WEB-INF/xsl/app/appError.xsl").forward().handle(null, request, response);
            return doTheSave;
        }

        // The returned submission is not checked, so with submissions disabled the caches are
        // still cleared and the pending message is still shown.
        saveNewSubmission(request, response, app, flow, state, FormSubmissionAction.CONTINUE,
                Utilities.getRequestTenant(request), userIdentifier, roleIdentifiers,
                ApplicationContainer.isSaveNewVersion(),
                snapshooter, historyMsg, true);
        cleanFlow(request, flow, app);
        String url = ActionTypeUtil.makeDisplayMessageUrl(flow, request,
            ConfigurationAdapter.get(flow), FlowParameterResolver.get(flow),
            getPendingMessage(flow),
            ObvefenStrings.get(376926743), false);
        url = addReferrerUrl_IframeId(flow, url);
        response.sendRedirect(url);
        return true;
    }
    public static String getPendingMessage(Flow flow) throws UnsupportedEncodingException {
        return getPendingMessage(flow, null);
    }

    /**
     * The message is chosen in order: the activity type's display message, then the flow type's,
     * then defaultMsg, then a fixed text. Only configured messages go through template resolution
     * after translation. For example, with none configured and a defaultMsg of "Email notification
     * sent to: x@y", that whole string is translated, address included.
     */
    public static String getPendingMessage(Flow flow, String defaultMsg) throws UnsupportedEncodingException {
        FlowType ft = flow.getType();
        String msg = flow.getCurrent().getType().getDisplayMessage();
        if(msg == null || msg.length() == 0) {
            msg = ft.getDisplayMessage();
        }
        if(msg != null && msg.length() > 0) {
            msg = FlowsUtil.translate(flow, msg);
            msg = FormsUtil.resolveTemplate(msg, FlowParameterResolver.get(flow));
        }
        else if(defaultMsg != null && defaultMsg.length() > 0) {
            msg = FlowsUtil.translate(flow, defaultMsg);
        }
        else msg = FlowsUtil.translate(flow, "Your request is being processed.");
        return msg;
    }


    /**
     * runs the current activity for this flow
     * @param flow
     * @throws IOException
     */
    public static Form runActivity(HttpServletRequest request, Flow flow, Subject subject) throws IOException {
        // Only form activities produce a form; a null current activity, or any other kind, gives
        // null.
        Activity a = flow.getCurrent();
        if (a == null) {
            return null;
        }
        if (a instanceof FormActivity) {
            return runFormActivity(request, flow, (FormActivity) a, subject);
        }
        return null;
    }

    /**
     * Works by the activity state. RUNNING refreshes the existing form against the flow documents.
     * RUNNABLE moves to RUNNING and either updates an editable existing form or builds a new one.
     * NOT READY, COMPLETE and ERROR throw, and any other state returns null.
     */
    private static Form runFormActivity(HttpServletRequest request, Flow flow, FormActivity fa, Subject subject)
        throws IOException
    {
        if (fa == null) {
            return null;
        }

        // A RUNNING activity is assumed to hold a form; its bindings are rebuilt because the flow
        // documents may have changed in other activities.
        if (fa.getCurrentState() == State.RUNNING_LITERAL) {
            Initializer.initBindingDocumentsForDocumentContainer(fa.getForm(), flow.getDocumentSet());
            updateFormControls(fa.getForm(), fa.getForm().getBindingDocuments());
            /*
             * For scenario when Flow going back & forth between Start and Form activity
             * Need this line after updateFormControls or else the
             * call to getInitalState() will populate the alternate
             * data.
             */
            fa.getForm().getInitialState().setGenerated(false);
            return fa.getForm();
        }

        if (fa.getCurrentState() == State.RUNNABLE_LITERAL) {
            // The state changes to RUNNING before the form is built, so a failure below leaves the
            // activity RUNNING and the next call takes the refresh path.
            fa.setCurrentState(State.RUNNING_LITERAL);
            FormActivityType fat = (FormActivityType) fa.getType();

            Application application = null;
            try {
                // The application is the EMF container of the flow type's wrapper; any exception,
                // a wrong type or null is reported as 294915.
                application = (Application) flow.getType().getWrapper().eContainer();
            } catch (Exception e) {
                    throw new ObvefenException(294915);
            }

            if (application == null) {
                throw new ObvefenException(294915);
            }

            // A read-only form left over from viewing is discarded and rebuilt, so the activity
            // becomes editable again.
            if (fa.getForm() != null && !fa.getForm().getRootControl().isReadOnly()) {
                return updateForm(request, flow, fa, subject);
            }

            // The new form is read-only when the flow is read-only or this activity is already
            // complete.
            fa.setForm(makeForm(request, application, fat, flow, Boolean.toString(isReadOnly(flow, fa)), subject, true));
            fireFormActivityActivate(fa, true);
            FormValidAnalyzer.validateForm(fa.getForm());

            return fa.getForm();
        }

        if (fa.getCurrentState() == State.NOTREADY_LITERAL) {
            throw new IllegalStateException("Activity: " + ((NamedNode) fa.getType()).getName() + " is not ready");
        }

        if (fa.getCurrentState() == State.COMPLETE_LITERAL || fa.getCurrentState() == State.ERROR_LITERAL) {
            throw new IllegalStateException("Cannot run completed activity: " + ((NamedNode) fa.getType()).getName());
        }

        return null;
    }

    /**
     * Rules are batched so that those triggered by setting the activate or deactivate flag are
     * queued and run together in the finally block. The flags are then unset, so they act as a
     * one-time event and rules run even if setting a flag throws.
     */
    public static void fireFormActivityActivate(FormActivity fa, boolean activate) {
        Form form = fa.getForm();
        RuleObserver.ControlRuleExecutor.batchRules(form);

        try {

            if (activate) {
                form.setActivate(true);
            } else {
                 form.setDeactivate(true);
            }

        } finally {
                RuleObserver.ControlRuleExecutor.executeRules(false);
                form.unsetActivate();
                form.unsetDeactivate();
        }
    }

    /**
     * Completes a quick-view approval without rendering a form. The current activity must be a
     * runnable form activity with quick view enabled and no form yet. A new editable form is
     * built, the comment goes into the first textarea of the section matching the quick-view
     * control type, and the section is signed if signable. The form must then be valid, and the
     * subject is recorded as performer.
     */
    public static void runApprovalFormActivity(
        HttpServletRequest request,
        Flow flow,
        Subject subject,
        String comment)
        throws IOException
    {
        Activity a = flow.getCurrent();
        if (a == null) {
            throw new ObvefenException(294937);
        }

        if (!(a instanceof FormActivity)) {
            throw new ObvefenException(294937);
        }

        FormActivity fa = (FormActivity) a;
        ActivityType at = a.getType();
        if (at.isQuickViewEnabled() == false) {
            throw new ObvefenException(294937);
        }
        if (fa.getCurrentState() != State.RUNNABLE_LITERAL) {
            throw new ObvefenException(68764420);
        }
        if (fa.getForm() != null) {
            throw new ObvefenException(68764420);
        }

        FormActivityType fat = (FormActivityType) fa.getType();

        Application application = null;
        try {
            application = (Application) flow.getType().getWrapper().eContainer();
        } catch (Exception e) {
                throw new ObvefenException(294915);
        }

        if (application == null) {
            throw new ObvefenException(294915);
        }
        Form form = makeForm(request, application, fat, flow, Boolean.toString(false), subject, true);
        fa.setForm(form);

        // Only the first matching control is used, and it must be a section; otherwise the
        // activity cannot be approved quickly.
        List<Control> controls = FormsUtil.getControlsforControlType(form.getRootControl(), at.getQuickViewControlTypeId());
        if (controls.isEmpty()) {
            throw new ObvefenException(294937);
        }

        /*
         * This should be a SectionControl containing a Textarea..
         */
        if (controls.get(0) instanceof SectionControl == false) {
            throw new ObvefenException(294937);
        }
        SectionControl sc = (SectionControl) controls.get(0);
        SectionControlType sct = (SectionControlType) sc.getType();
        boolean found = false;
        for (Control c : sc.getControls()) {
            if (c instanceof TextareaControl) {
                c.setValue(comment);
                found = true;
                break;
            }
        }
        if (!found) {
            throw new ObvefenException(68764420);
        }
        if (sct.isSignable()) {
            GenericBucketAdapter ba = GenericBucketAdapter.get(flow);
            // The bucket's signed-control list is refreshed before signing, so the new signature
            // is recorded with the flow's other signed controls.
            List<Control> signedControls = ControlSignResource.updateSignedControlsInFlow(ba);
            ControlSignResource.signControl(request, form, flow, application, sc, subject, signedControls, null);
        }
        // Validation runs after the comment and signature are set; an invalid form throws with
        // message key 294936 and leaves the performer unset.
        FormValidAnalyzer.validateForm(form, true);
        if (!form.getRootControl().isValid()) {
            throw new IllegalStateException(ObvefenStrings.get(294936));
        }
        a.setPerformedBy(subject.getId());
    }

    /**
     * Refreshes an existing form in this order: bind it to the flow documents, refresh the
     * controls, rerun the refresh rules, restore signatures, validate, fire activate and reset the
     * generated flag of the initial state. The signatures must come after the rules that rebind
     * controls, and validation must come after both.
     */
    public static Form updateForm(HttpServletRequest request, Flow flow, FormActivity fa, Subject subject)
    {
        Initializer.initBindingDocumentsForDocumentContainer(fa.getForm(), flow.getDocumentSet());
        updateFormControls(fa.getForm(), fa.getForm().getBindingDocuments());
        executeRules(fa.getForm());
        SignaturesUpdater.updateSignatures(fa.getForm(), flow, request, subject);
        FormValidAnalyzer.validateForm(fa.getForm(), true);
        fireFormActivityActivate(fa, true);
        fa.getForm().getInitialState().setGenerated(false);
        return fa.getForm();
    }

    /**
     * Method to be used by Flow forms and approval activity forms to create a new form instance
     */
    public static Form makeForm(HttpServletRequest request, Application application, FormActivityType fat, Flow flow,
                                String readOnly, Subject subject, boolean rulesEnabled)
        throws IOException
    {
        // Theme, colour scheme and tenant come from request attributes, so this needs a request
        // prepared by the surrounding filters; the tenant is used below when building signature
        // URLs.
        FlowParameterResolver fpr = FlowParameterResolver.get(flow);
        Theme theme = (Theme) request.getAttribute("theme");
        String themeBaseUrl = (String) request.getAttribute("themeBaseUrl");
        ColorScheme colorScheme = (ColorScheme) request.getAttribute("formStyle");
        String colorSchemeBaseUrl = (String) request.getAttribute("formStyleBaseUrl");
        Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
        GenericBucketAdapter ba = GenericBucketAdapter.get(flow);
        // The flow's configured locale is captured before it is replaced below, and this earlier
        // value is what the form receives as its locale argument.
        String locale = FlowLocaleResolver.get(flow).getLocale();
        LocaleInfo localeInfo = (LocaleInfo) request.getAttribute("localeInfo");
        // The locale info is computed once per request and cached as a request attribute, so
        // several forms built in one request share it.
        if (localeInfo == null) {
           localeInfo = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(), locale);
           request.setAttribute("localeInfo", localeInfo);
        }
        /* locale has to be set for the form instance here - so that the localized labels
         * are populated for form instance - and not sent as objects to the client.
         */
        FlowLocaleResolver.get(flow).setLocale(localeInfo.getLocalePrefString());

        List<SignatureSubmission> signatures = (List<SignatureSubmission>)ba.getValue("signedLockedControls");

        // Locked signatures invalidated by a reset are removed from the bucket's own list, so the
        // removal also affects later saves. They are collected first and removed afterwards,
        // because removing while iterating would throw ConcurrentModificationException.
        if(signatures != null) {
           List<SignatureSubmission> remSS = null;
           for(SignatureSubmission ss : signatures) {
               if(!isSignatureStillValid(flow, ss)) {
                  if(remSS == null) {
                     remSS = new ArrayList<SignatureSubmission>(1);
                  }
                  remSS.add(ss);
               }
           }
           if(remSS != null) {
               for(SignatureSubmission ss : remSS) {
                   signatures.remove(ss);
               }
           }
        }


        Form f = FormInstanceService.createForm(application, null,
            FlowServiceUtil.getFormTypeForActivityType(fat), null, null,

            flow.getDocumentSet(),

            null, null, fpr.getData(), null, null, null,

            null, null, readOnly, true, subject, request, flow,

            theme, (theme != null ? theme.getId() : null), themeBaseUrl,
            colorScheme, colorSchemeBaseUrl, locale, localeInfo.getResolvedLocale(), rulesEnabled);


        // Parent bindings are fixed and defaults are turned off after creation, so the flow
        // documents' values are not overwritten by form defaults.
        FlowTypeResource.FromScratchBindingsFixer.fixParentBindings(f);
        f.setUseDefaults(false);
        List<Control> signedControls = (List<Control>)ba.getValue("signedControls");


        FormInstanceService.fixupSignatureImageUrls(f, signatures, flow.getDocumentSet().getAttachments(),
            ControlSignResource.getSignatureBaseUrl(request, tenant.getId(), application.getOwner().getId(), application.getId()));

        // Each remaining locked signature is applied to the single control of its type. No match
        // skips it, and more than one match throws because the signature would be ambiguous.
        if(signatures != null) {
            for (SignatureSubmission ss : signatures) {
                List<Control> controls = FormsUtil.getControlsforControlType(f.getRootControl(), ss.getWhatIsBeingSignedId());
                if (controls.isEmpty()) {
                    continue;
                }

                if (controls.size() > 1) {
                    throw new IllegalStateException("Found multiple controls for signature with control type id: " + ss.getWhatIsBeingSignedId());
                }

                Control c = controls.get(0);
                FormSubmissionUtil.signAndLockControl(ss, c);
            }
        }
        /*
         * This will be for controls that were signed, but not locked.
         * They will be stored in flow top level.
         */
        if (signedControls != null && !signedControls.isEmpty()) {
            /* The controls will have not had everything set up right...*/

            boolean revalidate = false;

            // Unlocked signed controls are re-signed with their stored attachment. Their signed
            // and bad-data flags are set by hand first, and the form is revalidated once at the
            // end if any was applied.
            for (Control signedControl : signedControls) {
                List<Control> controls = FormsUtil.getControlsforControlType(f.getRootControl(), signedControl.getType().getId());
                if (controls.isEmpty()) {
                    continue;
                }

                if (controls.size() > 1) {
                    throw new IllegalStateException("Found multiple controls for signature with control type id: " + signedControl.getType().getId());
                }

                Control c = controls.get(0);
                c.setSigned(true); // this will not happen automatically in this case
                c.setBadData(false); // ditto
                ControlSignResource.signControl(request, f, flow, application, c, subject, null,
                    ControlSignResource.findSignatureAttachmentForControl(c, f));
                revalidate = true;
            }

            if (revalidate) {
                FormValidAnalyzer.validateForm(f, true, true);
            }

        }

        return f;
    }

    /**
     * This method is used to check if the currently submitted signature is valid or not.
     * ss is the signedSubmission for the control where a reset was in in place.
     * We will check if the current activities resetDate is after the signDate for the signedSubmitted control.
     * If yes, then return false and the submitted signature will not be shown.
     * @param flow The flow instance
     * @param ss  The signed Submission for the control
     * @return false if the signature was invalidated by a reset **/
    private static boolean isSignatureStillValid(Flow flow, SignatureSubmission ss) {
        if(flow.getCurrent().getResetDate() != null && flow.getCurrent().getResetDate().after(ss.getSignDate())) {
            GenericBucketAdapter ba = GenericBucketAdapter.get(flow);
            String resetActivityId = (String)ba.getValue("resetActivityId");
            if(resetActivityId != null && resetActivityId.length() > 0) {
                for(Object o : flow.getActivities()) {
                    Activity a = (Activity)o;
                    if(a.getId().equals(resetActivityId)) {
                        return false; // -- reset activity was reached before we find the signing activity
                    }
                    if(a.getId().equals(ss.getSignActivityId())) {
                        return true; // -- signing activity was reached before the reset
                    }
                }
            }
        }
        return true;
    }
    /**
     * Utility method to invoke a set of rules on a form.
     * This will reset and initialize the form controls (controls are unbound and bound)
     * @param f the top level form
     * @param documents the document set that the form is bound to
     */
    private static void updateFormControls(Form f, List<Document> documents)
    {
        RuleObserver.ControlRuleExecutor.batchRules(f);
        try {

            BindingUnsetter.unsetAllBindings(f);
            BindingSetter.setAllBindings(f);
            ConstantRules.RefreshControlVisitor.updateControls(f, documents);
            TemplateRuleAdapter.get(f.getType()).evalTemplates(f);
            FormValidAnalyzer.validateForm(f, true, true);
            MobileFormTypeService.resetPages(f);

        } finally {
            RuleObserver.ControlRuleExecutor.executeRules(true);
        }
    }

    /**
     * The document refresh rule is removed during the refresh traversal and set up again
     * afterwards, so refreshing controls does not trigger that rule; the rules queued meanwhile
     * run in the finally block.
     */
    private static void executeRules(Form f)
    {
        RuleObserver.ControlRuleExecutor.batchRules(f);
        try {
            RuleInitializer.unsetupDocumentRefreshRule(f);
            new ETraversor(new FormInstantiator.RefreshControlVisitor(f.getBindingDocuments()), ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(f, null);
            RuleInitializer.setupDocumentRefreshRule(f);
        } finally {
            RuleObserver.ControlRuleExecutor.executeRules(true);
        }
    }

    /** Updates signature on the form controls on Page load **/
    public static class SignaturesUpdater extends EVisitor<Control> {
        private Form f;
        private Flow fl;
        private List<Control> signedControls;
        private List<SignatureSubmission> signatures;
        private HttpServletRequest request;
        private Subject subject;

        private SignaturesUpdater(Form f, Flow fl, HttpServletRequest request, Subject subject) {
            this.f = f;
            this.fl = fl;
            this.request = request;
            this.subject = subject;
            GenericBucketAdapter ba = GenericBucketAdapter.get(fl);
            signedControls = (List<Control>)ba.getValue("signedControls");
            signatures = (List<SignatureSubmission>)ba.getValue("signedLockedControls");
        }

        /**
         * Updates Signatures on form instance on tasks unlike controls which
         * is basically calling ControlRule of updateControls
         * @param f The form Instance
         * @param request Http request
         * @param subject The subject
         * @param fl The flow instance
         */
        public static void updateSignatures(Form f, Flow fl, HttpServletRequest request, Subject subject) {
            new ETraversor(new SignaturesUpdater(f, fl, request, subject),
                ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(f, null);
        }

        /**
         * A section that is not signed is re-signed if an unlocked signed control of the same type
         * exists. A signed section stays signed if either list has its type; its display info is
         * copied from the unlocked entry. A signed section found in neither list is unsigned,
         * along with its entries. Only the first match in each list is used.
         */
        @SuppressWarnings("unchecked")
        public EObject visitIn(SectionControl sc, EVisitorContext<EObject> ctx) throws IOException {
            if(!sc.isSigned()) {
                if(signedControls != null) {
                    for(Control signedControl : signedControls) {
                        if(signedControl.getType().getId().equals(sc.getType().getId())) {
                            // sign the control again
                            final Application a = fl.getType().getWrapper() != null ? (Application) fl.getType().getWrapper().eContainer() : null;
                            ControlSignResource.signControl(request, f, fl, a, sc, subject, signedControls,
                                ControlSignResource.findSignatureAttachmentForControl(signedControl, f));
                            break;
                        }
                    }
                }
                return null; // Nothing to do
            }

            // Check if the control is still signed!! If not we need to remove any submitted signatures that exists
            boolean stillSigned = false;
            if(signedControls != null) {
                for(Control signedControl : signedControls) {
                    if(signedControl.getType().getId().equals(sc.getType().getId())) {
                        // Control is still signed - cache signer user info on signed control in flow
                        stillSigned = true;
                        // grab the signing info for our submit page banner ...
                        sc.setSignUser(signedControl.getSignUser());
                        sc.setSignatureImageUrl(signedControl.getSignatureImageUrl());
                        sc.setSignUserFullName(signedControl.getSignUserFullName());
                        sc.setSignDate(signedControl.getSignDate());
                        break;
                    }
                }
            }
            if(signatures != null) {
                for(SignatureSubmission ss : signatures) {
                    if(ss.getWhatIsBeingSignedId().equals(sc.getType().getId())) {
                        stillSigned = true;
                        break;
                    }
                }
            }
            if(!stillSigned) {
                ControlSignResource.unsignControl(f, sc, signedControls, signatures);
            }
            return null;
        }
    }

    /**
     * takes an HttpServletRequest and returns path + query parameters
     * without _method, typeId, preview and with rest of the query parameters
     * @param rq
     * @param user
     * @param app
     * @param flowId
     * @param flowTypeId
     * @return
     */
    public static String getFlowUrl(HttpServletRequest rq, User user, Application app, String flowId, String flowTypeId)
    {
        // The request parameter map is copied because the servlet API returns an unmodifiable map.
        // The three removed parameters are not carried into the flow URL, so the template's own
        // typeId is the only one. For example, tenant t, user u, app a, flow f and type ft give
        // "/tn/t/u/u/app/a/flow/f?typeId=ft" after the base URL.
        String baseUrl = ApplicationContainer.generateUrl(rq,"");
        Map<String, String[]> parameters = new HashMap<String, String[]>(rq.getParameterMap());

        parameters.remove("_method");
        parameters.remove("typeId");
        parameters.remove("preview");

        String flowUrl = MessageFormat.format(FLOW_URL_TEMPLATE,
            user.getTenant().getId(), user.getUuid(), app.getId(), flowId, flowTypeId);

        return addQuery(baseUrl + flowUrl, parameters);
    }

    /**
     * Appends every parameter with no skip list.
     */
    public static final String addQuery(String baseUrl, Map<String, String[]> parameters)
    {
       return addQuery(baseUrl, parameters,  null);
    }

    /**
     * Each parameter is appended with a leading '&', so baseUrl must already contain '?', as every
     * template here does. Keys are not encoded, values are URL-encoded, and repeated values repeat
     * the key. For example, {"a":["1","x y"]} appends "&a=1&a=x+y". A "print" parameter also adds
     * "&dispose=true". A null or empty map returns baseUrl unchanged.
     */
    @SuppressWarnings("unchecked")
    public static final String addQuery(String baseUrl, Map<String, String[]> parameters, List<String> skipParams)
    {
        StringBuilder query = new StringBuilder();
        if (parameters != null && parameters.size() > 0) {
          Iterator<Map.Entry<String, String[]>> iter = parameters.entrySet().iterator();
          while (iter.hasNext()) {
            Map.Entry<String, String[]> entry = iter.next();
            if(skipParams != null && skipParams.contains(entry.getKey())) {
                continue;
            }
              query.append('&');
            String[] values = entry.getValue();
            for (int i=0; i < values.length; i++) {
              if (i > 0) {
                query.append('&');
              }
              try {
                query.append(entry.getKey()).append('=').append(URLEncoder.encode(values[i], "utf-8"));
              } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
              }
            }
            if("print".equals(entry.getKey())) {
               query.append("&dispose=true");
            }
          }
          return baseUrl + query.toString();
      }
      return baseUrl;
    }

    /**
     * takes an HttpServletRequest and returns the flow type path
     * followed by all request query parameters (includeQuery is not used)
     * @param rq
     * @param user
     * @param app
     * @param ft
     * @param includeQuery
     * @return
     */
    public static String getFlowTypeUrl(HttpServletRequest rq, User user, Application app, FlowType ft, boolean includeQuery)
    {
        // The includeQuery flag has no effect: every request parameter, including _method and
        // embed, is appended after the template, which already sets embed=true and _method=POST.
        String baseUrl = ApplicationContainer.generateUrl(rq, "");
        String url = MessageFormat.format(FLOWTYPE_USE_URL_TEMPLATE, rq.getContextPath(), rq.getServletPath(),
            user.getUuid(), app.getId(), ft.getId(), true, "POST", user.getTenant().getId());

        return addQuery(baseUrl + url, rq.getParameterMap());
    }

    /**
     * takes an HttpServletRequest and returns the flow type submissions path,
     * includes the query string if includeQuery is true
     * @param rq
     * @param user
     * @param app
     * @param ft
     * @param includeQuery
     * @return
     */
    public static String getFlowTypeSubmissionsUrl(HttpServletRequest rq, User user, Application app, FlowType ft, boolean includeQuery)
    {
        // The raw query string is appended as is, without re-encoding. An "&" is always added, so
        // without a query, or with includeQuery false, the URL ends in "&".
        String baseUrl = ApplicationContainer.generateUrl(rq,"");
        String url = MessageFormat.format(FLOWTYPE_SUBMISSIONS_URL_TEMPLATE, rq.getContextPath(), rq.getServletPath(),
            user.getUuid(), app.getId(), ft.getId(), true, user.getTenant().getId());
        String query = rq.getQueryString();
        if (query==null || !includeQuery) {
            query = "";
        }
        return baseUrl + url + "&" + query;
    }

    /**
     * Lazily filled under a lock on the list itself; the isEmpty check means it is filled only
     * once, and later callers only read it.
     */
    private static final List<String> notifySkipParams = new ArrayList<String>();
    private static final String CURRENT_ACTIVITY_URL_TEMPLATE;
    public static final String NEXT_ROLE = "nextRole";
    public static final String NEXT_ROLE_EMAIL = "nextRoleEmail";
    public static final String NEXT_ROLE_URL = "nextRoleUrl";
    public static final String FLOW_STATE_URL = "flowStateUrl";

    private static List<String> getNotifySkipParams() {
        synchronized (notifySkipParams) {
        if(notifySkipParams.isEmpty()) {
            notifySkipParams.add("_submission");
            notifySkipParams.add("_extId");
            notifySkipParams.add("_referrer_url");
            notifySkipParams.add("_iframe_id");
            notifySkipParams.add("_formTz");
            notifySkipParams.add("_test");
            notifySkipParams.add("embed");
            notifySkipParams.add("_method");
            notifySkipParams.add("_frameless");
        }
        }
        return notifySkipParams;
    }

    /**
     * returns the flow type notify url (not a task url) with the request
     * parameters, except those in the notify skip list
     */
    public static String getFlowTypeNotifyUrl(HttpServletRequest rq, User user, Application app, FlowType ft)
    {
        // The template supplies embed=true and _method=POST. Request parameters are appended after
        // adjustParams, except those in the skip list, so a caller-supplied _submission or _method
        // never reaches the notify URL.
        String baseUrl = ApplicationContainer.generateUrl(rq, "");
        String url = MessageFormat.format(FLOWTYPE_NOTIFY_URL_TEMPLATE,
            user.getUuid(), app.getId(), ft.getId(), true, "POST", user.getTenant().getId());
        return addQuery(baseUrl + url, adjustParams(rq.getParameterMap()), getNotifySkipParams());
    }

    /**
     * Only the first value of nextActivityTypeId is checked. A leading "fast-forward" replaces the
     * whole array with a single "next", and all other parameters are copied unchanged.
     */
    private static Map<String, String[]> adjustParams(Map<String, String[]> inParams) {

        Map<String, String[]> params = new HashMap<String, String[]>();
        params.putAll(inParams); // as it is unmodifiable

        String[] nextActivityTypeId = params.get("nextActivityTypeId");

        if(nextActivityTypeId != null && nextActivityTypeId.length > 0
           && "fast-forward".equals(nextActivityTypeId[0])) {
            // a 'fast-forward' becomes a plain 'next' on notify
            params.put("nextActivityTypeId", new String[]{"next"});

        }
        return params;
    }

    /**
     * Summary and form activities share one URL; both names delegate to generateActivityURL.
     */
    public static String generateSummaryActivityURL(HttpServletRequest request, User user, Application app, Flow flow)
            throws UnsupportedEncodingException {
        return generateActivityURL(request, user, app, flow);
    }

    public static String generateFormActivityURL(HttpServletRequest request, User user, Application app, Flow flow)
            throws UnsupportedEncodingException {
        return generateActivityURL(request, user, app, flow);
    }

    /**
     * Unlike the other URL helpers, this one starts from the context and servlet path rather than
     * the absolute base URL. An unset locale becomes an empty locale parameter. _method is removed
     * from the request parameters because the template fixes it to get. Referrer, iframe id and
     * the current activity id are added last.
     */
    public static String generateActivityURL(HttpServletRequest request, User user, Application app, Flow flow)
            throws UnsupportedEncodingException {

        String locale = FlowLocaleResolver.get(flow).getLocale();
        String url = MessageFormat.format(CURRENT_ACTIVITY_URL_TEMPLATE,
            request.getContextPath(),
            request.getServletPath(),
            user.getTenant().getId(),
            user.getUuid(),
            app.getId(),
            flow.getId(),
            flow.getType().getId(),
            locale != null && locale.length() > 0 ? locale : "");

        Map <String, String[]> parameters = new HashMap<String, String[]>(request.getParameterMap());
        parameters.remove("_method");
        return addReferrerUrl_IframeId(flow, addQuery(url, parameters));
    }

    /**
     * The referrer URL and iframe id are the ones stored in the flow bucket, not the current
     * request's. The current activity id is appended unless the text "_cur_activity_id" already
     * appears anywhere in the URL.
     */
    public static final String addReferrerUrl_IframeId(Flow flow, String url) throws UnsupportedEncodingException {
        GenericBucketAdapter ba = GenericBucketAdapter.get(flow);
        url = Utilities.addReferrerUrl_IframeId((String)ba.getValue("_referrer_url"),
            (String)ba.getValue("_iframe_id"), url);
        //add the current activity id unless already present
        StringBuilder sb = new StringBuilder();
        if (!url.contains("_cur_activity_id")) {
            Utilities.addParam(sb, "_cur_activity_id", flow.getCurrent().getId(), "&");
        }
        return url + sb.toString();
    }
    /**
     * cleanup the flow and form instances associated with this session
     * @throws IOException
     */

    public static void cleanupInstances(Subject subject, Application app, FlowType flowType) throws IOException {
        Iterator<ValueHolder> iter = CollectionManager.get().getAll(subject, flowType);
        while (iter.hasNext()) {
            ValueHolder i = iter.next();
            LOGGER.debug("Removing using flow instance from collection: {} ...", i.getKey());
            SessionFormsListener.cleanupInstances(app.getOwner(), i);
            iter.remove();
        }
    }

    /**
     * Return whether or not this flow or the given completed activity is read only
     * @param flow
     * @return
     */
    public static boolean isReadOnly(Flow flow, Activity current) {
        return FlowsUtil.isReadOnly(flow) || current != null && current.getCurrentState() == State.COMPLETE_LITERAL;
    }

    /**
     * Finds the activity type id of the submission's current activity, then returns the matching
     * activity type from the flow type only if it is an email wait-notify type. When no activity
     * submission matches, the id stays null, nothing matches, and null is returned.
     */
    public static ActivityType getActivityTypeForSubmission(FlowSubmission submission) {

        String currentActivityTypeId = null;
        List<ActivitySubmission> activitySubmissions = submission.getActivities();
        for (ActivitySubmission activitySubmission : activitySubmissions) {
            if (activitySubmission.getActivityId().equals(submission.getCurrentActivityId())) {
                currentActivityTypeId = activitySubmission.getActivityType().getActivityId();
                break;
            }
        }

        // get the activity type that corresponds to this current activity id
        FlowType flowType = (FlowType) FormsService.findParentType(submission);
        List<ActivityType> activityTypes = flowType.getActivityTypes();
        ActivityType at;

        for (Iterator<ActivityType> it = activityTypes.iterator(); it.hasNext(); ) {
            at = it.next();
            if (at.getId().equals(currentActivityTypeId)) {

                if (at instanceof EmailWaitNotifyActivityType) {
                    return at;
                }
            }
        }
        return null;
    }

    public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.flows.service.FlowService");

    static {
        // CURRENT_ACTIVITY_URL_TEMPLATE takes {0} context path, {1} servlet path, {2} tenant id,
        // {3} user uuid, {4} app id, {5} flow id, {6} flow type id and {7} locale; it always sets
        // embed=true and _method=get.
        FLOW_URL_TEMPLATE = "/tn/{0}/u/{1}/app/{2}/flow/{3}?typeId={4}";
        FLOWTYPE_USE_URL_TEMPLATE = "/tn/{7}/u/{2}/app/{3}/flowtype/{4}?embed={5}&_method={6}";
        FLOWTYPE_SUBMISSIONS_URL_TEMPLATE = "/tn/{6}/u/{2}/app/{3}/flowtype/{4}/submission?embed={5}";
        FLOWTYPE_NOTIFY_URL_TEMPLATE = "/tn/{5}/u/{0}/app/{1}/flowtype/{2}/notify?embed={3}&_method={4}";
        CURRENT_ACTIVITY_URL_TEMPLATE = "{0}{1}/tn/{2}/u/{3}/app/{4}/flow/{5}/current?typeId={6}&embed=true&_method=get&locale={7}";
    }
}
