/*
 * Builds live form instances from a form type and fills their initial state. The createForm
 * overloads resolve a form id and a subject, then set the form's timezone, theme, color scheme,
 * parameters, locale and flow link on the form's adapters before submitting a FormInitializer to
 * the form's InitialStateAdapter. FormInitializer.call fills the form in one of two ways: from
 * passed, binding or URI-loaded document sets, or from a stored submission loaded inside a
 * transaction. It then applies signatures, runs template, load and activate rules in batches,
 * checks control roles, validates, and in its finally block registers the form with the
 * CollectionManager. The static helpers handle subject parameters, subject lookup, signature
 * verification and locking, merging document sets, building form URLs and removing cached
 * instances.
 */
package com.galranex.forms.service;

import com.obvefen.flows.util.FlowParameterResolver;
import com.obvefen.forms.datavis.DatavisFormDataAdapter;
import com.obvefen.http.HttpClientHolder;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.ControlSignResource;
import com.obvefen.security.Subject;
import com.obvefen.security.SubjectUtil;
import com.obvefen.security.obvefen.AbstractDelegatingSubject;
import com.obvefen.signature.Signature;
import com.obvefen.signature.SignatureFactory;
import com.galranex.cache.FormHolder;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.ecore.adapter.EObjectAdapter;
import com.galranex.forms.action.type.ErrorActionType;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.Type;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.document.instance.util.XMLImporter;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.InitialState;
import com.galranex.forms.form.instance.SignatureControl;
import com.galranex.forms.form.instance.util.BindingUnsetter;
import com.galranex.forms.form.instance.util.FormInstantiator;
import com.galranex.forms.form.instance.util.FormValidAnalyzer;
import com.galranex.forms.form.instance.util.InitialStateAccumulator;
import com.galranex.forms.form.instance.util.MobileFormValidAnalyzer;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.rule.util.ConstantRules;
import com.galranex.forms.rule.util.RuleInitializer;
import com.galranex.forms.rule.util.TemplateRuleAdapter;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.storage.cache.ValueHolder;
import com.galranex.forms.submission.instance.AttachmentSubmission;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.instance.DocumentSubmissionSource;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.instance.SignatureSubmission;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.service.FormSubmissionUtil;
import com.galranex.forms.submission.util.IllegalSubmissionAccessException;
import com.galranex.forms.submission.util.SubmissionsUtil;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.ConfigurationUtil;
import com.galranex.forms.ui.util.DynamicPropertyHolderAdapter;
import com.galranex.forms.ui.util.GetInitDocumentSet;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.util.DocumentsUtil;
import com.galranex.forms.util.FormParameterResolver;
import com.galranex.forms.util.FormRepeatsUtil;
import com.galranex.forms.util.FormRuleListener;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.InitialStateAdapter;
import com.galranex.forms.util.RuleObserver;
import com.galranex.forms.util.SubmitFinder;
import com.galranex.forms.util.adapter.ControlStateAccumulator;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.FormTypeSaveResource;
import com.galranex.forms.web.LoadCurrentUserFilter;
import com.galranex.forms.web.SessionFormsListener;
import com.galranex.util.AdapterUtil;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.Initializer;
import com.galranex.util.ParameterDecoratedResolver;
import com.galranex.util.ParameterResolver;
import com.galranex.util.UUIDGenerator;
import com.galranex.util.ValueResolver;
import com.galranex.util._DataResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.xerces.util.XMLCatalogResolver;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * This is the Form Instance service class that creates the Form with its Signature and binding DocumentSets and also
 * initializes all the data values.
 */
public class FormInstanceService {
    /**
     * The logger is looked up by a fixed name string rather than by this class, so logging
     * configuration has to target that exact name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.service.FormInstanceService");

    /**
     * MessageFormat fills {0} with the form id and {1} with the form type id; for example, form id
     * "f1" and type id "t1" give "../form/f1?typeId=t1". getFormUrl appends further query pairs
     * after this.
     */
    public static final String FORM_URL_TEMPLATE = "../form/{0}?typeId={1}";
    /**
     * Entry point that requires a subject and delegates with ignoreDocURIs false and hideSubmits
     * true. URI-loaded documents are used and submit controls are hidden on forms created this
     * way.
     */
    public static Form createForm(Application application,
            Application linkingApplication,
            FormType ft,
            String extId,
            DocumentSet initialDocSet,
            DocumentSet bindingDocSet,
            List<SignatureSubmission> signatures,
            Map<String, String[]> params,
            JSONObject initialData,
            String baseUrl,
            CloseableHttpClient httpClient,
            XMLCatalogResolver resolver,
            FormSubmissionService submissionService,
            User currentUser,
            String readOnly,
            boolean synchronous,
            Subject subject,
            HttpServletRequest rq,
            Flow flow,
            Theme theme,
            String themeId,
            String themeBaseUrl,
            ColorScheme colorScheme,
            String colorSchemeBaseUrl,
            String locale,
            Locale browserLocale,
            boolean rulesEnabled) {
        // A null subject is rejected here even though the next overload would try to resolve one
        // from the request; callers of this overload must already hold an authenticated subject.
        if (subject == null) {
            throw new IllegalArgumentException("panic: Internal error. We should not get here with a null Subject");
        }
        return createForm(application, linkingApplication, ft, extId, initialDocSet, bindingDocSet, signatures,
                params, initialData, baseUrl, httpClient, resolver, submissionService, currentUser, readOnly, false, true, synchronous, subject, rq, flow, theme, themeId, themeBaseUrl, colorScheme, colorSchemeBaseUrl, locale, browserLocale,rulesEnabled);
    }

    /**
     * Generates the form id, resolves the subject and reads the client timezone from the request,
     * then delegates to the full overload. The request is dereferenced, so it must not be null
     * here.
     */
    public static Form createForm(Application application,
            Application linkingApplication,
            FormType ft,
            String extId,
            DocumentSet initialDocSet,
            DocumentSet bindingDocSet,
            List<SignatureSubmission> signatures,
            Map<String, String[]> params,
            JSONObject initialData,
            String baseUrl,
            CloseableHttpClient httpClient,
            XMLCatalogResolver resolver,
            FormSubmissionService submissionService,
            User currentUser,
            String readOnly,
            boolean ignoreDocURIs,
            boolean hideSubmits,
            boolean synchronous,
            Subject subject,
            HttpServletRequest rq,
            Flow flow,
            Theme theme,
            String themeId,
            String themeBaseUrl,
            ColorScheme colorScheme,
            String colorSchemeBaseUrl,
            String locale,
            Locale browserLocale,
            boolean rulesEnabled) {
        // A random UUID becomes the new instance id; the full overload keeps the id that
        // newInstance assigned only when it is handed a null id.
        String formId = UUIDGenerator.generateRandomUUID();
        // A null subject falls back to the request lookup chain in getSubject, so this overload
        // can still go on with a null subject if no lookup succeeds.
        subject = getSubject(formId, ft, subject, rq);
        // The raw timezone parameter is passed through unchanged; the full overload repairs spaces
        // before parsing it.
        String tzStr = rq.getParameter("_formTz");
        // The submission service argument is replaced with null on the way down; the initializer
        // looks up its own service from ApplicationContainer when it loads a submission.
        return createForm(formId, application, linkingApplication, ft, extId,
                initialDocSet, bindingDocSet, signatures, params, initialData,
                baseUrl, httpClient, resolver, null, currentUser, readOnly,
                ignoreDocURIs, hideSubmits, subject, rq, flow, theme, themeId,
                themeBaseUrl, colorScheme,colorSchemeBaseUrl, locale, browserLocale,tzStr,rulesEnabled);
    }

    /**
     * Full overload that builds and configures the form, then blocks on the initializer. On return
     * the form's InitialState holds either the prepared state or an error description.
     */
    public static Form createForm(String formId,
            Application application,
            Application linkingApplication,
            FormType ft,
            String extId,
            DocumentSet initialDocSet,
            DocumentSet bindingDocSet,
            List<SignatureSubmission> signatures,
            Map<String, String[]> params,
            JSONObject initialData,
            String baseUrl,
            CloseableHttpClient httpClient,
            XMLCatalogResolver resolver,
            FormSubmissionService submissionService,
            User currentUser,
            String readOnly,
            boolean ignoreDocURIs,
            boolean hideSubmits,
            Subject subject,
            HttpServletRequest rq,
            Flow flow,
            Theme theme,
            String themeId,                                                                           
            String themeBaseUrl,
            ColorScheme colorScheme,
            String colorSchemeBaseUrl,            
            String locale,
            Locale browserLocale,
            String tzStr,
            boolean rulesEnabled) {
        // The new instance is built from the type first, so every later setter works on the
        // instance and never on the shared type.
        Form form = FormInstantiator.newInstance(ft);
        // the form may be used as its type may (AuthGuardFilter and SecuredUtil look at the form)
        form.setPublic(ft.isPublic());
        // Scope and private scope are copied with the public flag so checks that read the instance
        // see the same access settings as the type.
        form.setScope(ft.getScope());
        form.setPrivateScope(ft.getPrivateScope());

        // Rules stay disabled through all of the setup below; FormInitializer.call turns them back
        // on only after the documents, signatures and template rules are in place.
        form.setRulesDisabled(true);

        // A null id keeps whatever id FormInstantiator assigned.
        if (formId != null) {
            form.setId(formId);
        }

        // Tracking is stopped and the dirty state cleared before any configuration, so the setup
        // writes here start from a clean, untracked form; call() turns tracking on only around the
        // load rules.
        FormsUtil.stopChangeTracking(form);
        FormsUtil.clearDirty(form);

        // An empty external id is treated like a missing one and leaves the instance's external id
        // untouched.
        if (extId != null && extId.length() > 0) {
            form.setExtId(extId);
        }

        // All per-instance configuration below (timezone, theme, color scheme, flow, test flag) is
        // kept on this one adapter, which the initializer and the finally block read back later.
        ConfigurationAdapter fc = ConfigurationAdapter.get(form);
        if (tzStr != null) {
            // A '+' in a query string decodes to a space, so an offset like "GMT+02:00" can arrive
            // as "GMT 02:00"; turning spaces back into '+' restores it. TimeZone.getTimeZone falls
            // back to GMT for ids it does not recognize.
            tzStr = tzStr.replace(' ', '+');
            fc.setFormTz(TimeZone.getTimeZone(tzStr));
        }
        if (theme != null) {
            fc.setTheme(theme);
        }
        if (colorScheme != null) {
            fc.setColorScheme(colorScheme);
        }
        if (colorSchemeBaseUrl != null && colorSchemeBaseUrl.length() > 0){
            fc.setColorSchemeBaseUrl(colorSchemeBaseUrl);
        }
        // Supplied initial data disables default-value calculation. The same check runs again
        // after the initializer, so the flag is false on return whenever an initial document set
        // was given.
        if (initialDocSet != null && form.isUseDefaults()) {
            form.setUseDefaults(false);
        }

        // Inside a flow, parameters go to the flow's resolver so they are shared across the flow's
        // forms; otherwise the form's own resolver is used.
        ParameterResolver paramResolver = (flow != null) ? FlowParameterResolver.get(flow) : FormParameterResolver.get(form);

        // The form's own resolver always gets the form parameters. Without a flow, the next line
        // writes the same parameters into the same resolver a second time.
        FormParameterResolver.setParameters(FormParameterResolver.get(form), form);

        // With a flow, the flow resolver receives the form parameters as well as the flow's own
        // parameters set just below.
        FormParameterResolver.setParameters(paramResolver, form);
        if (flow != null) {
            FlowParameterResolver.setParameters(paramResolver, flow);
        }

        //set subject related parameters
        if (subject != null) {
            // Subject values such as id, names, email and roles go into the same resolver, so
            // document URIs and rules can refer to them.
            setSubjectParameters(subject, paramResolver);
        }
        if (baseUrl != null) {
            // The base URL is stored as a resolver parameter so URLs resolved later against this
            // resolver can build absolute addresses.
            paramResolver.setParameter("_obvefen_base_url", baseUrl);
        }
        //set form locale
        if (locale != null && locale.length() > 0) {
            // An empty locale string is treated like null: both clear the form locale, leaving the
            // browser locale set below as the remaining locale input.
            FormLocaleResolver.get(form).setLocale(locale);
        } else {
            FormLocaleResolver.get(form).setLocale(null);
        }
        FormLocaleResolver.get(form).setBrowserLocale(browserLocale);
        // Request-specific setup is done after parameters and locale are in place and before any
        // flow link is set.
        ConfigurationUtil.setupInstance(rq, form, subject);
        if (flow != null) {
            // Linking the flow here means later steps such as signature URL fixup, signature
            // attachment lookup and the activate-rule check see that the form runs inside a flow.
            fc.setFlow(flow);
            ConfigurationAdapter flc = ConfigurationAdapter.get(flow);
            if (flc != null) {
                // The test flag comes from the flow's configuration, so every form in a test flow
                // runs in test mode.
                fc.setTest(flc.isTest());
            }
        }

        // In test mode a trace-level rule listener is attached. The null check keeps a second
        // listener from being added when one is already registered.
        if (fc.isTest() && FormRuleListener.get(form) == null) {
            new FormRuleListener(form, RuleObserver.LogLevel.TRACE);
        }

        // Starts empty, so without a user or application the signature image URLs become relative
        // paths such as "/form/f1/document/a9".
        String signatureBaseUrl = "";
        if (currentUser != null && application != null) {
            // Requires the current user's tenant and the application's owner to be non-null.
            signatureBaseUrl = ControlSignResource.getSignatureBaseUrl(rq,
                    currentUser.getTenant().getId(), application.getOwner().getId(), application.getId());
        }
        try {
            // The initializer receives copies of all inputs and a null submission service; it is
            // run through the InitialStateAdapter rather than called directly.
            FormInitializer formInit = new FormInitializer(
                    application,
                    linkingApplication,
                    form,
                    initialDocSet,
                    bindingDocSet,
                    signatures,
                    httpClient,
                    params,
                    initialData,
                    baseUrl,
                    resolver,
                    null,
                    readOnly,
                    hideSubmits,
                    subject,
                    themeId,
                    themeBaseUrl,
                    rulesEnabled,
                    signatureBaseUrl);
            // ignoreDocURIs has no constructor parameter, so it is set on the field before
            // submission and must be set before call() runs.
            formInit.ignoreDocURIs = ignoreDocURIs;
            // Submitting with true makes this method wait for the result; any failure inside
            // call() that was not turned into an error state shows up here as an
            // ExecutionException.
            InitialStateAdapter.get(form).submit(formInit, true);
        } catch (InterruptedException e) {
            // Interruption and execution failures are rethrown unchecked, so callers of createForm
            // see a RuntimeException wrapping the cause instead of an error InitialState.
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
        // Repeated after initialization because the steps in between may have changed the
        // default-value flag.
        if (initialDocSet != null && form.isUseDefaults()) {
            form.setUseDefaults(false);
        }
        return form;
    }

    /**
     * preset some global parameters for the user's data
     */
    public static void setSubjectParameters(
            final Subject subject,
            ParameterResolver paramResolver) {

        // set parameters for the subject data so that they can be used
        // for doc URIs.
        // Since subject parameters will be used in the URLs,
        // we need to take care that they are not encoded.

        if (SubjectUtil.isEncodeUserId()) {
            // When user ids are stored encoded, the base32 form is decoded so URLs built from
            // "subject.id" receive the plain id.
            paramResolver.setParameter("subject.id", SubjectUtil.decodeBase32(subject.getId()));
        } else {
            paramResolver.setParameter("subject.id", subject.getId());
        }

        // First name, last name and email are always set, even when null; reports-to and roles are
        // set only when present, so rules see those two as missing rather than empty.
        paramResolver.setParameter("subject.first.name", subject.getFirstName());
        paramResolver.setParameter("subject.last.name", subject.getLastName());
        paramResolver.setParameter("subject.email", subject.getEmail());
        if (subject.getReportsTo() != null) {
            paramResolver.setParameter("subject.reports.to", subject.getReportsTo());
        }
        List<String> roles = subject.getRoles();
        if (roles != null && !roles.isEmpty()) {
            // The roles are stored as a list value, not as a joined string.
            paramResolver.setParameter("subject.roles", roles);
        }

        // Delegating subjects contribute only non-empty String custom properties, stored under
        // their bare key. Other subjects contribute String and List properties under a "subject."
        // prefix, and values of any other type are skipped.
        if (subject instanceof AbstractDelegatingSubject) {
            //adding any custom attributes set to the subject.
            AbstractDelegatingSubject ds = (AbstractDelegatingSubject) subject;
            Set<String> keys = ds.getCustomPropertyKeys();
            if (keys != null) {
                for (String key : keys) {
                    Object value = ds.getCustomProperty(key);
                    if (value instanceof String) {
                        //TODO - need separate parameter names if property name collides with standard parameter name.
                        String sv = (String) value;
                        if (sv != null && sv.length() > 0) {
                            paramResolver.setParameter(key, sv);
                        }
                    }
                }
            }
        } else {
            if (subject.getCustomProperties() != null) {
                //adding any custom attributes set to the subject.
                for (Map.Entry<String, Object> entry : subject.getCustomProperties().entrySet()) {
                    // For example, a custom property "dept" with value "sales" becomes the
                    // parameter "subject.dept" = "sales".
                    String name = "subject." + entry.getKey();
                    if (entry.getValue() instanceof String) {
                        paramResolver.setParameter(name, (String) entry.getValue());
                    } else if (entry.getValue() instanceof List) {
                        paramResolver.setParameter(name, (List) entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Convenience form of the lookup that uses the instance's id as the instance id for the
     * API-key checks.
     */
    public static Subject getSubject(Instance instance, Type type, Subject subject, HttpServletRequest request) {
        return getSubject(instance.getId(), type, subject, request);
    }

    /**
     * Resolution order: the given subject, then an API key bound to the instance, then the
     * request's current user for the type, then an API key against the default tenant. The result
     * can still be null when none of them matches.
     */
    public static Subject getSubject(String instanceId, Type type, Subject subject, HttpServletRequest request) {
        if (subject == null) {
            //see if an API Key is present in the request.
            subject = AuthUtil.getSubjectApiKey(request, instanceId);
            if (subject == null) {
                subject = LoadCurrentUserFilter.getSubject(request, type);
            }
            if (subject == null) {
                // fall back to the default tenant
                subject = AuthUtil.getSubjectApiKeyDefaultTenant(request, instanceId, null);
            }
        }
        return subject;
    }

    /**
     * An initializer class that builds the initial state of a form instance.
     */
    public static class FormInitializer implements Callable<InitialState> {

        /**
         * The form being initialized; it is nulled in call()'s finally block, so an initializer is
         * single-use.
         */
        Form form;
        /**
         * Initial data documents; call() may replace this with URI-loaded or submission documents
         * when it is null, or merge those into it otherwise.
         */
        DocumentSet documentSet;
        /**
         * When set, the form's bindings are rebuilt from these documents and default-value
         * calculation is turned off.
         */
        DocumentSet bindingDocumentSet;
        private List<SignatureSubmission> signatures;
        /**
         * Fetches documents from the form's document URIs using the HTTP client, catalog resolver
         * and base URL given at construction.
         */
        GetInitDocumentSet docSetGetter;
        Application app;
        Application linkingApp;
        private Map<String, String[]> params;
        /**
         * Only the exact string "true" makes the form read-only; call() can also set it to "true"
         * for a versioned submission.
         */
        String readOnly;
        private XMLCatalogResolver resolver;
        private boolean hideSubmits;
        Subject subject;
        /**
         * Captures the constructing thread's HTTP client holder so call() can reinstall it before
         * doing any HTTP work.
         */
        private HttpClientHolder httpClientHolder;
        /**
         * Passed inverted to the rule executor after load and activate, where the executor uses it
         * to decide whether value-change rules run.
         */
        private boolean rulesValueChangesEnabled;
        private String signatureBaseUrl;
        /**
         * Set by createForm after construction; true skips loading documents from URIs.
         */
        private boolean ignoreDocURIs;

        /**
         * Stores the inputs and prepares the form's adapters before call() runs. The initialData,
         * submissionService and themeId-free paths are not used beyond what is shown here; theme
         * id and base URL go only to the InitialStateAdapter.
         */
        public FormInitializer(
                Application app,
                Application linkingApp,
                Form f,
                DocumentSet d,
                DocumentSet bd,
                List<SignatureSubmission> signatures,
                CloseableHttpClient httpClient,
                Map<String, String[]> params,
                JSONObject initialData,
                String baseUrl,
                XMLCatalogResolver resolver,
                FormSubmissionService submissionService,
                String readOnly,
                boolean hideSubmits,
                Subject subject,
                String themeId,
                String themeBaseUrl,
                boolean rulesValueChangesEnabled,
                String signatureBaseUrl) {
            this.form = f;
            this.documentSet = d;
            this.bindingDocumentSet = bd;
            this.signatures = signatures;
            // The parameter map is copied, so later removals or additions by the caller do not
            // change what call() sees, and a null map becomes empty.
            this.params = params != null ? new HashMap<String, String[]>(params) : new HashMap<String, String[]>();
            this.docSetGetter = new GetInitDocumentSet(httpClient, resolver, baseUrl);
            this.app = app;
            this.linkingApp = linkingApp;
            this.resolver = resolver;
            this.readOnly = readOnly;
            this.hideSubmits = hideSubmits;
            this.subject = subject;
            this.httpClientHolder = HttpClientHolder.get();
            this.rulesValueChangesEnabled =rulesValueChangesEnabled;
            this.signatureBaseUrl = signatureBaseUrl;
            // register data adapters that will be used the first time we initialize the document
            EObjectAdapter adapter = AdapterUtil.getEObjectAdapter(f);
            // The data-visualization and dynamic-property adapters are registered now so they
            // receive notifications the first time documents are initialized; call() initializes
            // their components after the template rules.
            adapter.register(DatavisFormDataAdapter.INSTANCE, DatavisFormDataAdapter.getNotificationStrategy());
            adapter.register(DynamicPropertyHolderAdapter.INSTANCE,
                    DynamicPropertyHolderAdapter.getNotificationStrategy());

            // set edit instance information in adapter.
            InitialStateAdapter isa = InitialStateAdapter.get(form);
            // The theme and login information go on the InitialStateAdapter, the same adapter
            // createForm later submits this initializer to.
            isa.setThemeId(themeId);
            isa.setThemeBaseUrl(themeBaseUrl);
            if (subject != null) {
                isa.setLoggedInAs(subject.getId());
            }

            // A placeholder initial state keeps the form non-null until call() swaps in the fresh
            // state it fills.
            if (form.getInitialState() == null) {
                form.setInitialState(FormFactory.eINSTANCE.createInitialState());
            }

            //Set the custom HTTP headers before the rules are invoked.
            for (Map.Entry<String, String[]> parm : this.params.entrySet()) {
                if ("_obvefen.custom.http.header.param".equals(parm.getKey())) {
                    GenericBucketAdapter ba = GenericBucketAdapter.get(form);
                    ba.setValue(parm.getKey(), parm.getValue());
                    break;
                }
            }
        }

        /**
         * Fills the form and returns its InitialState. Failures during document, parameter or
         * submission loading do not throw: they return the state with its error flag set, and the
         * finally block still registers the form and releases the initializer's references.
         */
        public InitialState call() {
            // Read before the try so the finally block can find the flow even when initialization
            // failed early.
            ConfigurationAdapter ca = ConfigurationAdapter.get(form);
            try {
                // Reinstalls the HTTP client holder captured at construction before any document
                // or URI loading.
                HttpClientHolder.set(this.httpClientHolder);
                // A fresh state replaces the constructor's placeholder; errors and the finished
                // state are both recorded on this object.
                InitialState initialState = FormFactory.eINSTANCE.createInitialState();
                form.setInitialState(initialState);

                InitialStateAccumulator accumulator = new InitialStateAccumulator();
                // The accumulator is registered before any document is loaded so it observes the
                // changes made during initialization; the same instance is passed into the
                // submission branch.
                AdapterUtil.getEObjectAdapter(form).register(accumulator, InitialStateAccumulator.getNotificationStrategy());

                // Preload mode and disabled rules hold until all data is in place; both are
                // reversed just before the load rules run.
                form.setPreload(true);
                form.setRulesDisabled(true);
                GenericBucketAdapter bucketAdapter = GenericBucketAdapter.get(form);

                FormSubmission fs;
                // getString takes the first value of each multi-valued parameter; for example,
                // "_submission" = ["s1","s2"] gives "s1".
                String submissionId = getString(params.get("_submission"));
                String subFormId = getString(params.get("_fid"));
                String override = getString(params.get("_override"));
                FormType ft = form.getType();
                fs = null;
                final InitialStateAccumulator theAccumulator = accumulator;

                // With neither a submission id nor a form id this is a new form built from
                // documents; otherwise the state comes from a stored submission.
                if (submissionId == null && subFormId == null) {
                    try {
                        // A new form starts at revision 0 with no stored form id.
                        bucketAdapter.setValue("revision", Integer.valueOf(0));
                        bucketAdapter.setValue("formId", null);
                        /* Initialize the binding document set, unset all bindings so that the values are
                         * re-set from the initial document set, then initialize the form.
                         */
                        if (bindingDocumentSet != null) {
                            // Binding documents are attached first and every binding unset, so
                            // control values are set again from the initial document set instead
                            // of keeping stale bound values.
                            Initializer.initBindingDocumentsForDocumentContainer(form, bindingDocumentSet);
                            BindingUnsetter.unsetAllBindings(form);

                            FormValidAnalyzer.validateForm(form);

                            // IF a form instance has a bindingDocumentSet, this is the way your saving the state
                            // of the contained DocumentModel and you don't want to re-execute the default OM
                            // calculations when unmarchalling.  so make sure that the form value-change use-defaults
                            // state is turned off.
                            form.setUseDefaults(false);
                            // turn off NO_DEFAULT_VALUE parsing in OM
                            ConfigurationAdapter.get(form).setNoDefaultValues(true);
                        } else {
                            // Without a binding set, binding documents are created fresh for the
                            // form.
                            Initializer.initBindingDocumentsForDocumentContainer(form);
                        }

                        //initialize the controls with any updated form field values
                        try {
                            // Control values are filled from the initial documents, with the
                            // binding set passed along when present. A failure here stops
                            // initialization with an error state that includes the deepest cause
                            // message.
                            FormInstantiator.initialize(form, documentSet, bindingDocumentSet);
                            // the posted files and signature images: initialize takes only the documents
                            if (documentSet != null) {
                                form.getDocumentSet().getAttachments().addAll(documentSet.getAttachments());
                            }
                        } catch (Exception e) {
                            LOGGER.error("Error initializing form '" + ft.getName() + "' with id '" + ft.getId() + "'", e);
                            // The numeric code selects the localized error text; getCause supplies
                            // the innermost exception message as detail.
                            return setInitialStateError(initialState, ft, 5390984, this.getCause(e));
                        }
                        //parameter initialization
                        if (!params.isEmpty()) {
                            try {
                                // The document refresh rule is removed while parameter data is
                                // written into documents and set up again afterwards; the controls
                                // of the changed documents are refreshed once, explicitly, below.
                                RuleInitializer.unsetupDocumentRefreshRule(form);
                                //first set the _data parameter
                                List<Document> updatedDocuments = new ArrayList<Document>(1);
                                // Parameter data is resolved from the request parameters; a null
                                // result means there is no data to apply and no document is
                                // touched.
                                JSONObject j = FormsUtil.resolveParameterData(FormParameterResolver.get(form), params);
                                if (j != null) {
                                    FormParameterResolver.get(form).setData(j);
                                    for (Object o : form.getBindingDocuments()) {
                                        // Each binding document reports whether the data changed
                                        // it; only those documents are refreshed.
                                        boolean updated = DocumentsUtil.initializeDocumentFromParameterData(
                                                (Document) o, j, params);
                                        if (updated) {
                                            updatedDocuments.add((Document) o);
                                        }
                                    }
                                }
                                //then refresh the controls bound to the updated documents
                                if (!updatedDocuments.isEmpty()) {
                                    // Refreshing changed controls means the form no longer shows
                                    // defaults, so default-value calculation is turned off.
                                    ConstantRules.RefreshControlVisitor.updateControls(form, updatedDocuments);
                                    if (form.isUseDefaults()) {
                                        form.setUseDefaults(false);
                                    }
                                }
                                RuleInitializer.setupDocumentRefreshRule(form);
                            } catch (Exception e) {
                                LOGGER.error("Error initializing form '" + ft.getName() + "' with id '" + ft.getId() + "' from _data", e);
                                return setInitialStateError(initialState, ft, 17073526, this.getCause(e));
                            }
                        }
                        //document initialization
                        try {
                            // URI documents are skipped when ignoreDocURIs is set. If no initial
                            // set was given they become it; otherwise only documents of types not
                            // already present are merged in, so passed data wins over URI data.
                            DocumentSet uriDocumentSet = ignoreDocURIs ? null : docSetGetter.getDocumentSet(app, form, subject);
                            if (uriDocumentSet != null) {
                                if (documentSet == null) {
                                    documentSet = uriDocumentSet;
                                } else {
                                    mergeDocumentSets(documentSet, uriDocumentSet);
                                }
                                // Controls are filled again from the combined set and the form is
                                // validated only when URI documents were loaded.
                                FormInstantiator.initialize(form, documentSet);

                                FormValidAnalyzer.validateForm(form);
                            }
                        } catch (Exception e) {
                            LOGGER.error("Error initializing form '" + ft.getName() + "' with id '" + ft.getId() + "' from doc URI init documents.", e);
                            return setInitialStateError(initialState, ft, 34173266, this.getCause(e));
                        }

                        //Wet signatures
                        fixupSignatureImageUrls(form, signatures, form.getDocumentSet().getAttachments(), signatureBaseUrl);
                        // Attachments are linked to signature controls and each signature is
                        // applied; signatures that cannot be matched or verified are removed from
                        // the list.
                        FormInstanceService.processSignatures(form, signatures);

                        //turn off default values so that they are not executed
                        //again when form is unmarshalled for display to user.
                        if (documentSet != null && form.isUseDefaults()) {
                            form.setUseDefaults(false);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Error generating state for form '" + ft.getName() + "' with id '" + ft.getId() + "'", e);
                        return setInitialStateError(initialState, ft, 68764420, this.getCause(e));
                    }
                } else {
                    // Documents parsed from the submission are collected here before being merged
                    // into the form.
                    final DocumentSet submissionDocumentSet = DocumentFactory.eINSTANCE.createDocumentSet();
                    XMLImporter importer = new XMLImporter();

                    FormSubmissionService submissionService = ApplicationContainer.getFormSubmissionService();

                    try {
                        // Loading, locking and permission checks run in one transaction. The
                        // callback returns null on any failure other than an access exception, and
                        // that null is reported as an error below.
                        fs = ApplicationContainer.getTransactionTemplate().execute(new TransactionCallback<FormSubmission>() {
                            public FormSubmission doInTransaction(TransactionStatus status) {
                                return initializeFormFromSubmission(form, submissionService, theAccumulator,
                                        ft, submissionId, subFormId, submissionDocumentSet, importer, subject, "true".equals(readOnly), "true".equalsIgnoreCase(override));
                            }
                        });

                        if (fs == null) {
                            //Return error.
                            throw new IllegalSubmissionAccessException(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), ObvefenStrings.get(137922056)),
                                    137922056);
                        }
                        //A versioned submission is opened read only unless overridden.
                        if (fs.getVersion() != null && !"true".equalsIgnoreCase(override)) {
                            // Overriding local readOnly here is what turns a versioned submission
                            // into a read-only view later in call().
                            readOnly = "true";
                        }
                        bucketAdapter.setValue("createDate", fs.getCreated());
                        bucketAdapter.setValue("formId", fs.getFormId());
                        // Reopening a submitted entry starts the next revision, while a draft
                        // keeps its revision; for example, a submitted revision 3 gives 4 and a
                        // saved draft at revision 3 stays 3.
                        if (fs.getState() == FormSubmissionState.SUBMITTED_LITERAL) {
                            bucketAdapter.setValue("revision", fs.getRevision() + 1);
                        } else {
                            bucketAdapter.setValue("revision", fs.getRevision());
                        }
                        // set the parameter data on the form
                        ParameterResolver pr = FormParameterResolver.get(form);
                        // Request parameter data is applied to the form's resolver even when the
                        // form was loaded from a submission.
                        pr.setData(FormsUtil.resolveParameterData(pr, params));
                    } catch (Exception e) {
                        // The exception's own message is used as the error text;
                        // setInitialStateError translates it and adds no detail.
                        return setInitialStateError(initialState, ft, e.getLocalizedMessage(), null);
                    }
                    if (documentSet != null && form.isUseDefaults()) {
                        form.setUseDefaults(false);
                    }
                }

                // Submit controls are hidden with notifications turned off, so no rule or listener
                // reacts to this visibility change; the old delivery setting is restored in the
                // finally block.
                if (hideSubmits) {
                    List<Control> submits = new SubmitFinder(true).findSubmits(form.getRootControl());
                    for (Control submit : submits) {
                        //need to disable deliver until we have setup the rule observer
                        boolean oldDeliver = submit.eDeliver();
                        submit.eSetDeliver(false);
                        try {
                            submit.setVisible(false);
                        } finally {
                            submit.eSetDeliver(oldDeliver);
                        }
                    }
                }
                //run template rules.
                if (TemplateRuleAdapter.get(ft).evalTemplates(form)) { // modification of form
                    if (form.isUseDefaults()) {
                        form.setUseDefaults(false);
                    }
                }

                // Data-visualization components and dynamic properties are initialized after all
                // data and templates, using the adapters registered in the constructor.
                new DatavisFormDataAdapter.DataVisComponentInitializer().initDataVisComponent(form);
                new DynamicPropertyHolderAdapter.DynamicPropertyInitializer().initDynamicControlProperties(form);
                //finally, the form is fully initialized, this will enable initial rules to execute
                form.setPreload(false);
                form.setRulesDisabled(false);
                // The earlier tracking state is remembered so tracking can be switched off again
                // after the load rules if it was off before.
                boolean changeTrackingBefore = FormsUtil.isChangeTracking(form);
                FormsUtil.startChangeTracking(form);
                // Rules fired by setting the load flag are batched and executed in the finally
                // block, so the batch is flushed even if setting the flag throws.
                RuleObserver.ControlRuleExecutor.batchRules(form);
                try {
                    form.setLoad(true);
                } finally {
                    //listener will use the inverse of rulesValueChangesEnabled to decide if value change rules must run.
                    RuleObserver.ControlRuleExecutor.executeRules(!this.rulesValueChangesEnabled);
                }
                if (!changeTrackingBefore) {
                    FormsUtil.stopChangeTracking(form);
                }
                //this will reset the load attribute.
                form.unsetLoad();

                // Activate rules run only for a standalone form; a form inside a flow skips them
                // here.
                if (ConfigurationAdapter.get(form).getFlow() == null) {
                    RuleObserver.ControlRuleExecutor.batchRules(form);
                    try {
                        form.setActivate(true);
                    } finally {
                        //listener will use the inverse of rulesValueChangesEnabled to decide if value change rules must run.
                        RuleObserver.ControlRuleExecutor.executeRules(!this.rulesValueChangesEnabled);
                        form.unsetActivate();
                    }
                }
                // The final refresh runs inside a batch whose rules execute with true, unlike the
                // load and activate batches, which pass the inverted value-change setting.
                RuleObserver.ControlRuleExecutor.batchRules(form);
                try {
                    List<Document> updatedDocuments = null;
                    // documents accumulated while the form was initialized
                    if (!FormsUtil.getInitialStateAccumulator(form).getDocuments().isEmpty()) {
                        updatedDocuments = FormsUtil.getInitialStateAccumulator(form).getDocuments();
                    }

                    //If the form has binding docs, then refresh control values by traversing the
                    //form and initializing the controls from the bound docs.
                    if (bindingDocumentSet != null) {
                        updatedDocuments = bindingDocumentSet.getDocuments();
                    }
                    if (updatedDocuments != null) {
                        // The refresh rule is removed during the traversal and set up again after
                        // it, as in the parameter step, so the explicit visitor alone updates the
                        // controls.
                        RuleInitializer.unsetupDocumentRefreshRule(form);
                        new ETraversor(new FormInstantiator.RefreshControlVisitor(updatedDocuments), ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(form, null);
                        RuleInitializer.setupDocumentRefreshRule(form);
                    }

                } finally {
                    RuleObserver.ControlRuleExecutor.executeRules(true);
                }
                // check the control roles for the subject
                CheckRolesVisitor.checkRoles(form, subject);

                //analyze repeats inside groups.
                FormRepeatsUtil util = new FormRepeatsUtil();
                // RepeatsInGroupAnalyzer is an inner class, so it needs an enclosing
                // FormRepeatsUtil instance.
                FormRepeatsUtil.RepeatsInGroupAnalyzer ra = util.new RepeatsInGroupAnalyzer();
                ra.analyzeGroupControl(form.getRootControl());

                FormValidAnalyzer.validateForm(form, true, true, true);

                // Mobile validation runs once with false and once with true.
                MobileFormValidAnalyzer.validateForm(form,false);
                MobileFormValidAnalyzer.validateForm(form,true);
                // In read-only mode all controls are disabled, the root is marked read-only and
                // rules are turned off again, so nothing the user sees can change values.
                if ("true".equals(readOnly)) {
                    FormValidAnalyzer.ReadOnlyVisitor.setControlsEnabled(form, false);
                    if (form.getRootControl() != null) {
                        form.getRootControl().setReadOnly(true);
                    }
                    form.setRulesDisabled(true);
                    if (form.isUseDefaults()) {
                        form.setUseDefaults(false);
                    }
                }
                return initialState;
            } finally {
                // The holder is attributed to the linking application when there is one; otherwise
                // app is used and must not be null.
                Application holderApp = linkingApp != null ? linkingApp: app;
                Flow flow = ca != null ? ca.getFlow() : null;
                FormHolder formHolder = new FormHolder(form, form.getExtId(), form.getType(), subject,
                        holderApp.getOwner().getTenant(), holderApp.getOwner(), holderApp, flow);
                CollectionManager.get().put(formHolder);
                EObjectAdapter eo = AdapterUtil.getEObjectAdapter(form);
                // The control-state accumulator is removed from the form's adapter before the form
                // is handed over.
                if (eo != null)
                    eo.unregister(ControlStateAccumulator.class);
                formHolder = null;
                // Clearing the fields drops the initializer's references to the form, documents
                // and subject; after this the initializer cannot be reused.
                form = null;
                documentSet = null;
                bindingDocumentSet = null;
                signatures = null;
                params = null;
                docSetGetter = null;
                app = null;
                resolver = null;
                readOnly = null;
                subject = null;
                httpClientHolder = null;
            }
        }

        /**
         * Follows the cause chain to its innermost exception and returns that exception's
         * localized message. InvocationTargetException is unwrapped through its target, and the
         * walk stops at a null cause or a self-reference. For example, a RuntimeException wrapping
         * an InvocationTargetException whose target is an IOException "timed out" gives "timed
         * out". Any exception during the walk yields null.
         */
        private String getCause(Exception e) {
            try {
                String cause = null;
                Throwable current = e;
                while (true) {
                    Throwable next;
                    if (current instanceof InvocationTargetException) {
                        next = ((InvocationTargetException) current).getTargetException();
                    } else {
                        next = current.getCause();
                    }
                    if (next == null) {
                        break;
                    }
                    if (next == current) {
                        break;
                    }
                    current = next;
                }
                cause = current.getLocalizedMessage();
                return cause;
            } catch (Exception e1) {
                return null;
            }
        }

        /**
         * Sets the error details.
         */
        private InitialState setInitialStateError(InitialState initialState, FormType ft, int errCode, String detailMsg) {
            // Looks up the message text for the numeric code and delegates to the string version.
            return setInitialStateError(initialState, ft, ObvefenStrings.get(errCode), detailMsg);
        }

        /**
         * Marks the state as a generated error. The message is translated into the form's locale
         * and a non-empty detail is appended after a space; for example, "Could not load" with
         * detail "timed out" gives "Could not load timed out". When the type has no error action,
         * that combined text becomes the description.
         */
        private InitialState setInitialStateError(InitialState initialState, FormType ft, String errMsg, String detailMsg) {
            initialState.setError(true);
            String detailedErrorMessage = ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), errMsg);

            if (detailMsg != null && detailMsg.length() > 0) {
                detailedErrorMessage += " " + detailMsg;
            }

            ErrorActionType eat = ft.getErrorAction();
            if (eat != null) {
                Map<String, String> extraParams = new HashMap<String, String>(1);
                extraParams.put("_obvefen_root_cause_msg", detailedErrorMessage);
                // The decorated resolver adds the detailed message as an extra parameter on top of
                // the default data resolver, and is used only to resolve the action's message or
                // URL.
                ValueResolver augmentedResolver =
                        new ParameterDecoratedResolver(_DataResolver.getInstance(), extraParams);

                // Action value 1 with a message shows that message. Value 0 with a URL sets an
                // error URL. Anything else shows the detailed text. Message and URL can refer to
                // the detailed text as _obvefen_root_cause_msg.
                if (1 == eat.getAction().getValue() &&
                        eat.getMessage() != null && eat.getMessage().length() > 0) {
                    String message = ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), eat.getMessage());
                    message = FormsUtil.resolveUrl(message, augmentedResolver);
                    initialState.setErrorDescription(message);
                } else if (0 == eat.getAction().getValue() && eat.getUrl() != null && eat.getUrl().length() > 0) {
                    String url = FormsUtil.resolveUrl(ft.getErrorAction().getUrl(), augmentedResolver);
                    initialState.setErrorUrl(url);
                } else {
                    initialState.setErrorDescription(detailedErrorMessage);
                }
            } else {
                initialState.setErrorDescription(detailedErrorMessage);
            }
            initialState.setGenerated(true);
            return initialState;
        }

        /**
         * Initialize the Form Instance from the submission document.
         */
        final FormSubmission initializeFormFromSubmission(Form form, FormSubmissionService service,
                InitialStateAccumulator accumulator, FormType ft, String submissionId, String subFormId,
                DocumentSet submissionDocumentSet, XMLImporter importer,
                Subject subject, boolean readOnly, boolean override) {

            FormSubmission fs = null;
            try {
                // A submission id takes precedence over a form id; the form id looks up the latest
                // submission for that form.
                if (submissionId != null) {
                    fs = service.findById(submissionId);
                } else if (subFormId != null) {
                    fs = service.findLatestByFormId(subFormId);
                }

                if (fs != null) {
                    //Make sure version is not set, in which case it is a view submission
                    if (fs.getVersion() != null && !override) {
                        throw new IllegalSubmissionAccessException(
                                ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), ObvefenStrings.get(206696)),
                                206696);
                    }
                    /*
                     * Unless read only, verify that the submission is not in a locked state. If it is locked, return error.
                     */
                    if (!readOnly) {
                        // The lock check is skipped in read-only mode, so a locked submission can
                        // still be viewed; the error text ends with the identifier of the user
                        // holding the lock.
                        if (!SubmissionsUtil.verifyNotLocked(FormsUtil.getLocale(form), fs, subject)) {
                            throw new IllegalSubmissionAccessException(
                                    ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), ObvefenStrings.get(137922056)) + fs.getLockUserIdentifier(),
                                    137922056);
                        }
                    }
                    // Permissions are checked for read-only access too.
                    if (!SubmissionsUtil.verifyPermissions(FormsUtil.getLocale(form), fs, subject, service)) {
                        throw new IllegalSubmissionAccessException(
                                ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), ObvefenStrings.get(91012)),
                                91012);
                    }
                    if (!readOnly) {
                        // Only editable opens take the lock, and the failure path below releases
                        // it again.
                        SubmissionsUtil.lockSubmission(fs, service, subject);
                    }
                    // An in-memory form with the same form id is trashed before this instance
                    // adopts that id, so two live instances do not share it.
                    FormTypeSaveResource.trashExistingFormForId(subject, this.app, fs.getTenantId(), fs.getFormId());
                    form.setSubmissionId(fs.getId());
                    if (!readOnly) {
                        ConfigurationAdapter.get(form).setLockUserIdentifier(subject.getId());
                    }
                    // The instance takes the submission's form id, and the "form.id" parameter is
                    // updated to match.
                    form.setId(fs.getFormId());
                    FormParameterResolver.get(form).setParameter("form.id", form.getId());

                    for (Object od : fs.getDocuments()) {
                        DocumentSubmission doc = (DocumentSubmission) od;
                        // Snapshot and generated-form documents are skipped; only user data and
                        // attachments are restored.
                        if (DocumentSubmissionSource.isObvefenSnapshot(doc) || DocumentSubmissionSource.isObvefenGeneratedForm(doc)) {
                            continue;
                        }
                        if (doc instanceof AttachmentSubmission) {
                            AttachmentSubmission as = (AttachmentSubmission) doc;
                            Attachment attachment = DocumentFactory.eINSTANCE.createAttachment();
                            // The stored name can be a String or a String array; for an array only
                            // the first element is used.
                            Object name = as.getName();
                            if (name instanceof String) {
                                attachment.setName((String) name);
                            } else if (name instanceof String[]) {
                                attachment.setName(((String[]) name)[0]);
                            }
                            attachment.setContentType(as.getContentType());
                            attachment.setUrl(as.getContentUrl());
                            attachment.setTransient(false);

                            attachment.setContentData(doc.getContentData());

                            // Signature images keep their name as id so they match the signature
                            // control, except names that also appear in the content type as a
                            // control type id or file name, which use the content data id like
                            // ordinary attachments.
                            if (DocumentSubmissionSource.hasSignatureImageParameter(as.getContentType()) &&
                                    !as.getContentType().contains("controlTypeId=" + as.getName())  && // might be a legacy sig image
                                    !as.getContentType().contains("filename=" + as.getName())) {

                                // If from wet signature, keep the id so the images match.
                                attachment.setId(as.getName());
                            } else {
                                attachment.setId(doc.getContentData().getId());
                            }
                            form.getDocumentSet().getAttachments().add(attachment);

                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Initializing form from submission with attachment: {}", attachment);
                            }
                        } else if (doc.getContent() != null) {
                            // The stream is closed in the finally block whether parsing succeeds
                            // or fails.
                            InputStream is = doc.getContent().getBinaryStream();
                            try {
                                Document document = importer.parse(is, ft.getDocumentTypeSet().getDocumentTypes(),
                                        ft.getCustomTypes(), null, resolver, null);

                                // A document that parses to null rejects the whole submission,
                                // while any other parse failure only logs a warning and skips that
                                // document.
                                if (document != null) {
                                    /*
                                     * A document may have been returned with a stale URI.
                                     * Reset it before initializing the form so that the correct binding is set.
                                     */
                                    if (document.getType().getWriteResourceType() != null
                                            && doc.getContentUrl() != null && doc.getContentUrl().length() > 0) {
                                        // For writable document types the stored content URL
                                        // replaces the parsed document's URI, and the write method
                                        // is taken from the type.
                                        DocumentsUtil.getResource(document).setURI(doc.getContentUrl());
                                        document.getResource().setWriteMethod(
                                                document.getType().getWriteResourceType().getWriteMethod());
                                    }
                                    submissionDocumentSet.getDocuments().add(document);
                                } else {
                                    throw new IllegalSubmissionAccessException(
                                            ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), ObvefenStrings.get(206704)),
                                            206704);
                                }
                            } catch (IllegalSubmissionAccessException e) {
                                throw e;
                            } catch (Exception e) {
                                LOGGER.warn("Could not parse document submission: " + doc.getId(), e);
                            } finally {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    LOGGER.debug("Could not close document submission stream: " + doc.getId(), e);
                                }
                            }
                        }
                    }
                    //need to initialize form from the submission documents.
                    if (!submissionDocumentSet.getDocuments().isEmpty()) {
                        form.setSubmissionId(fs.getId());
                        if (documentSet == null) {
                            documentSet = submissionDocumentSet;
                        } else {
                            mergeDocumentSets(documentSet, submissionDocumentSet);
                        }
                        FormInstantiator.initialize(form, documentSet);

                        // Every control value set from the submission is recorded on the
                        // accumulator.
                        InitialStateAccumulator.ControlValuesAddUpdater.addAllValuesUpdated(form, accumulator);
                    }

                    // validate the form then process any signatures.
                    List<SignatureSubmission> _signatures = fs.getSignatures();

                    // The form is validated before signatures are applied only when there are
                    // signatures, since verification reads the controls' values.
                    if (_signatures.size() > 0) {
                        FormValidAnalyzer.validateForm(form, true, true, true);
                    }
                    FormInstanceService.processSignatures(form, _signatures);
                }
            } catch (IllegalSubmissionAccessException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.error("Error initializing form '" + ft.getName() + "' with id '" + ft.getId() + "' from submissionId '" + submissionId + "'", e);
                if (fs != null) {
                    // The lock taken above is released when initialization fails, and null tells
                    // the caller to report an error.
                    SubmissionsUtil.unlockSubmission(fs, service);
                }
                fs = null;
            }
            return fs;
        }
    }

    /**
     * This method is to fix up the signature image URLs for instances generated from bindings.
     */
    public static void fixupSignatureImageUrls(
            Form form,
            List<SignatureSubmission> signatures,
            List<Attachment> attachments,
            String signatureBaseUrl) {
        // Gives each signature without an image URL one built from the attachment whose name
        // matches the signed control type id. For example, base "B", form id "f1" and attachment
        // id "a9" give "B/form/f1/document/a9"; inside a flow the flow id and "/current" are used
        // instead. Signatures that already have a URL are left unchanged.
        if (signatures == null || signatures.isEmpty()) {
            return;
        }
        for (SignatureSubmission ss : signatures) {
            for (Attachment a : attachments) {
                if (ss.getWhatIsBeingSignedId().equals(a.getName()) &&
                        (ss.getSignatureImageUrl() == null || ss.getSignatureImageUrl().length() == 0)) {
                    // no url so fix it up.
                    // Use the flow url, if there is one. Otherwise, the form url.
                    ConfigurationAdapter fc = ConfigurationAdapter.get(form);
                    Flow fl = fc.getFlow();
                    if (fl != null) {
                        ss.setSignatureImageUrl(signatureBaseUrl + "/flow/" +
                                fl.getId() + "/current/document/" + a.getId());
                    } else {
                        ss.setSignatureImageUrl(signatureBaseUrl + "/form/" +
                                form.getId() + "/document/" + a.getId());
                    }
                }
            }
        }
    }

    /**
     * This method is to process any signatures data that the submission document
     * contained in the form initialization.
     * Here, we can get the wet and E signature images and apply them back to the
     * signature controls.
     */
    private static void processSignatures(Form form, List<SignatureSubmission> signatures) {
        // This code is to handle initializing a form from variable form wet signatures.
        ListIterator<Attachment> aIter = form.getDocumentSet().getAttachments().listIterator();
        Flow flow = ConfigurationAdapter.get(form).getFlow();

        if (flow != null) {
            aIter = flow.getDocumentSet().getAttachments().listIterator();
        }
        while (aIter.hasNext()) {
            Attachment a = aIter.next();
            String ctId = a.getName();
            List<Control> controls = FormsUtil.getControlsforControlType(form.getRootControl(), a.getName());

            // An attachment name matching more than one control throws instead of guessing which
            // control owns the image.
            if (controls.size() > 1) {
                throw new IllegalStateException("Found multiple controls for wet signature with control type id: " + ctId);
            }
            for (Control c : controls) {
                // The control's values are replaced by a one-element list with the attachment id
                // only when the values exist and do not already contain that id; the loop stops
                // after the first such control.
                if (c instanceof SignatureControl && c.getValues() != null && !c.getValues().contains(a.getId())) {
                    List<String> vals = new ArrayList<String>(1);
                    vals.add(a.getId());
                    c.setValues(vals);
                    break;
                }
            }
        }
        if (signatures == null || signatures.isEmpty()) {
            return;
        }
        // One signature provider is obtained for all submissions and its public key is used for
        // each verification.
        Signature sig = SignatureFactory.getSignature();
        Iterator<SignatureSubmission> sIter = signatures.iterator();
        while (sIter.hasNext()) {
            SignatureSubmission ss = sIter.next();
            List<Control> controls = FormsUtil.getControlsforControlType(form.getRootControl(), ss.getWhatIsBeingSignedId());

            if (controls.isEmpty()) {
                LOGGER.warn("Cannot find control for signature with control type id: " + ss.getWhatIsBeingSignedId());
                sIter.remove();
                continue;
            }

            if (controls.size() > 1) {
                throw new IllegalStateException("Found multiple controls for signature with control type id: " + ss.getWhatIsBeingSignedId());
            }

            Control c = controls.get(0);

            // Signatures not produced by the system are applied without locking; generated ones
            // must verify first and are then applied with locking.
            if (!ss.isSignatureGenerated()) {
                signAndLockControl(c, ss, false);
            } else {
                try {
                    // The signature is checked against two digests of the control that differ only
                    // in the final flag; it is rejected only when both checks fail.
                    if (!sig.verifySignature(sig.getPublicKey(),
                            Base64.decodeBase64(ss.getSignature()),
                            FormSubmissionUtil.digest(c,
                                    ss.getSignerId(),
                                    ss.getSignDate(),
                                    FormSubmissionUtil.getAttachedSignatureImgData(
                                            form, ControlSignResource.findSignatureAttachmentForControl(c, form)),
                                    false)) &&

                            !sig.verifySignature(sig.getPublicKey(),
                                    Base64.decodeBase64(ss.getSignature()),
                                    FormSubmissionUtil.digest(c, ss.getSignerId(), ss.getSignDate(),
                                            FormSubmissionUtil.getAttachedSignatureImgData(
                                                    form, ControlSignResource.findSignatureAttachmentForControl(c, form)),
                                            true))) {
                        // A failed verification drops the signature and marks the control as bad
                        // data, while an exception during verification drops it without that mark.
                        LOGGER.warn("Cannot verify signature for control with type id: " + ss.getWhatIsBeingSignedId());
                        sIter.remove();
                        c.setBadData(true);
                        continue;
                    }
                } catch (Exception e) {
                    LOGGER.warn("Cannot verify signature for control with type id: " + ss.getWhatIsBeingSignedId() + ". Got exception: " + e);
                    sIter.remove();
                    continue;
                }
                signAndLockControl(c, ss, true);
            }
        }
    }

    /**
     * Copies the signer and date onto the control, disables the control and its descendants, and
     * marks it valid. The lock flag is set only when lock is true and the control type asks for
     * signed controls to be locked.
     */
    public static void signAndLockControl(Control c, SignatureSubmission ss, boolean lock) {
        ControlType ct = c.getType();
        // Before allowing the form to be edited by the user,
        // where this control was signed in a previous session, the signed and
        // signatureLocked boolean values will need to be set to be able to reflect and
        // maintain what the owner of signature really intended.
        c.setSigned(true);
        if (lock && ct.isLockSigned()) {
            c.setSignatureLocked(true);
        }
        c.setSignUser(ss.getSignerId());
        c.setSignUserFullName(ss.getSignerFullName());
        c.setSignDate(ss.getSignDate());
        // The control's descendants are disabled and it is marked valid after signing, because the signature has been
        // verified instead of the control's value.
        c.setSignatureImageUrl(ss.getSignatureImageUrl());
        // For readOnly after signing completed for a control via forms
        FormValidAnalyzer.ReadOnlyVisitor.setControlsEnabled(c, false);
        //We have signature verification in place. no need to check control.valid
        c.setValid(true);
    }

    /**
     * Visits the form's controls and disables, de-authorizes and optionally hides those whose type
     * requires a role the subject lacks. The pruned list is shared with the traversal strategy, so
     * the children of a rejected control are never visited.
     */
    public static final class CheckRolesVisitor extends EVisitor<Control> {
        private Subject subject;
        private Form form;
        private List<Control> pruned = new ArrayList<Control>(1);

        public CheckRolesVisitor(Form form, Subject subject) {
            this.form = form;
            this.subject = subject;
        }

        public static void checkRoles(Form form, Subject subject) {
            final CheckRolesVisitor crv = new CheckRolesVisitor(form, subject);
            // The strategy follows only references whose type is a Control, and refuses to go on
            // from any control already pruned.
            new ETraversor(crv, new ETraversorStrategy() {
                @Override
                public boolean traverseReference(EObject obj, EStructuralFeature feature) {
                    if (crv.pruned.contains(obj)) {
                        return false;
                    }
                    return Control.class.isAssignableFrom(feature.getEType().getInstanceClass());
                }
            }).traverse(form.getRootControl(), null);
        }

        public EObject visitIn(Control control, EVisitorContext<EObject> ctx) {
            ControlType ct = control.getType();
            boolean allowed = false;

            // An empty role list allows everyone; otherwise one non-empty role held by the subject
            // is enough. A null subject, or a list with only empty roles, denies access.
            if (ct.getRole().isEmpty()) {
                allowed = true;
            }
            for (Object o : ct.getRole()) {
                String role = (String) o;
                if (role != null && role.length() > 0) {
                    if (subject != null && subject.hasRole(role)) {
                        allowed = true;
                    }
                }
            }

            if (!allowed) {
                // A denied control is disabled and marked valid so it cannot block validation, and
                // default-value calculation for the whole form is turned off.
                FormValidAnalyzer.ReadOnlyVisitor.setControlsEnabled(control, false, false);
                control.setAuthorized(false);
                if (ct.isHideUnauthorized()) {
                    control.setVisible(false);
                }
                control.setValid(true);
                form.setUseDefaults(false);
                // prune the traversal so that it terminates through this control.
                pruned.add(control);
            }
            return null;
        }
    }

    /**
     * Turns a parameter value into a single string: null stays null, a String is returned as-is,
     * an array gives its first element (so an array must not be empty), and anything else uses
     * toString.
     */
    public static String getString(Object s) {
        if (s == null) {
            return null;
        }
        if (s instanceof String) {
            return (String) s;
        }
        if (s instanceof String[]) {
            return ((String[]) s)[0];
        }
        return s.toString();
    }

    /**
     * Adds to d each document of d2 whose type id is not already in d, so d's own documents win.
     * For example, d with types A and B and d2 with B and C end with d holding A, B and C. Matches
     * are collected first so neither list is changed while it is being iterated.
     */
    public static void mergeDocumentSets(DocumentSet d, DocumentSet d2) {
        List l = new ArrayList<Document>(1);
        for (Object o2 : d2.getDocuments()) {
            boolean exists = false;
            for (Object o : d.getDocuments()) {
                if (((Document) o2).getType().getId().equals(((Document) o).getType().getId())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                l.add(o2);
            }
        }

        for (Object o : l) {
            d.getDocuments().add((Document) o);
        }
    }

    /**
     * Gets the formURL after Form Instance has been created.
     */
    public static String getFormUrl(Map parameters, String formId, String formTypeId)
            throws UnsupportedEncodingException {
        parameters = new HashMap(parameters);
        parameters.remove("_method");
        parameters.remove("edit");
        parameters.remove("typeId");

        String formUrl = MessageFormat.format(FORM_URL_TEMPLATE, formId, formTypeId);
        StringBuffer query = new StringBuffer();
        if ((parameters != null) && (parameters.size() > 0)) {
            Iterator iter = parameters.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                query.append('&');
                String[] values = (String[]) entry.getValue();
                for (int i = 0; i < values.length; i++) {
                    if (i > 0) {
                        query.append('&');
                    }
                    query.append(entry.getKey())
                            .append('=')
                            .append(URLEncoder.encode(values[i], "utf-8"));
                }

                if ("print".equals(entry.getKey())) {
                    query.append("&dispose=true");
                }
            }

            formUrl += query.toString();
        }
        return formUrl;
    }


    /**
     * Removes every cached instance held for this subject and form type, cleaning each up under
     * the application's owner and then removing it through the iterator.
     */
    public static void cleanupInstances(Subject subject, Application app, FormType ft) throws IOException {
        //Clean up any in-memory objects.
        Iterator<ValueHolder> iter = CollectionManager.get().getAll(subject, ft);
        while (iter.hasNext()) {
            ValueHolder i = iter.next();
            LOGGER.debug("Removing using instance from collection: {} ...", i.getKey());
            SessionFormsListener.cleanupInstances(app.getOwner(), i);
            iter.remove();
        }
    }
}
