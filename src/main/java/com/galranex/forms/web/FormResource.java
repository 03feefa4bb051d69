/*
 * Serves one form over HTTP. A GET renders it in edit or use mode through an XSL view picked from
 * device and quick-view settings. A POST either ends an editing session (commit, commit and test,
 * cancel, asset upload) or handles a filled-in form (submit or cancel). Both handlers read the
 * tenant, user, application and form from request attributes set before they run, and doHandle
 * sets asset and attachment base URLs ahead of either. Submitting runs the deactivate and unload
 * rules, validates, builds a FormSubmission, runs document and form actions, and persists the
 * result when saving is on. Cached form instances and editing form types live in the
 * CollectionManager and are removed once a request is done with them.
 */
package com.galranex.forms.web;

import com.obvefen.flows.ActivityTypeResource;
import com.obvefen.flows.service.FlowService;
import com.obvefen.flows.service.FlowTypeService;
import com.obvefen.flows.util.FlowParameterResolver;
import com.obvefen.forms.pdf.FormSnapshotFactory;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.locale.LocaleInfo;
import com.obvefen.locale.Locales;
import com.obvefen.mobile.MobileFormTypeService;
import com.obvefen.security.Subject;
import com.obvefen.security.oauth.DefaultOAuth2RestTemplate;
import com.obvefen.security.oauth.SharePointOAuth2RestTemplateFactory;
import com.obvefen.security.service.LicenseMonitor;
import com.galranex.cache.FormHolder;
import com.galranex.cache.FormTypeHolder;
import com.galranex.forms.action.type.ActionTypeFactory;
import com.galranex.forms.action.type.FormActionType;
import com.galranex.forms.action.type.FormActionWindow;
import com.galranex.forms.action.type.FormActions;
import com.galranex.forms.action.type.SnapshotFormat;
import com.galranex.forms.action.type.util.ActionTypeUtil;
import com.galranex.forms.core.Asset;
import com.galranex.forms.core.CoreFactory;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.core.TransactedHandler;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.document.mapping.FormGenerationContainer;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowKind;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.ImageControl;
import com.galranex.forms.form.instance.SubmitControl;
import com.galranex.forms.form.instance.VideoControl;
import com.galranex.forms.form.instance.util.FormValidAnalyzer;
import com.galranex.forms.form.instance.util.MobileFormValidAnalyzer;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.StyleType;
import com.galranex.forms.form.type.SubmitControlType;
import com.galranex.forms.form.type.UploadControlType;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.rule.util.RuleValidator;
import com.galranex.forms.security.SecuredResource;
import com.galranex.forms.service.FormInstanceService;
import com.galranex.forms.service.FormTypeService;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.storage.util.PersisterIds;
import com.galranex.forms.submission.instance.ControlSubmission;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.submission.service.FormSubmissionCreator;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.ConfigurationUtil;
import com.galranex.forms.ui.util.DocumentSetUtil;
import com.galranex.forms.ui.util.FormSaveUtil;
import com.galranex.forms.ui.util.UiUtil;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.AssetsUtil;
import com.galranex.forms.util.DocumentsUtil;
import com.galranex.forms.util.FormParameterResolver;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.RuleObserver;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.ParameterResolver;
import com.galranex.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.http.HttpStatus;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The endpoint for the forms UI: renders a form (GET) and handles its edit and submit requests (POST).
 */
public class FormResource extends ResourceBean
{
    /**
     * Form views. The phone and tablet paths name the same file, so the two are told apart only by
     * the obvefen.phone and obvefen.tablet attributes set just before forwarding.
     */
    public static final String FORM_XSL = "/WEB-INF/xsl/app/form.xsl";
    public static final String FORM_TABLET_XSL = "/WEB-INF/xsl/mobile/form.xsl";
    public static final String FORM_PHONE_XSL = "/WEB-INF/xsl/mobile/form.xsl";
    /**
     * Quick views, used when the device configuration asks for one. The phone variant is chosen
     * for tablets as well as phones.
     */
    public static final String FORM_QUICK_XSL = "/WEB-INF/xsl/app/tasks/quickView.xsl";
    public static final String FORM_PHONE_QUICK_XSL = "/WEB-INF/xsl/app/tasks/quickViewPhone.xsl";
    /**
     * Shared by the anonymous handlers and the static helpers below.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.FormResource");

    /**
     * Used by the GET handler only when the _showBoxWizard parameter is "true". It then requests
     * an access token for the email parameter within the current tenant before anything renders.
     */
    @Qualifier("boxRestTemplate")
    @Autowired
    private DefaultOAuth2RestTemplate boxRestTemplate;

    /**
     * Builds a rest template per request and tenant for the _showSharepointWizard flag. That
     * template then requests an access token for the tenant, passing no email.
     */
    @Qualifier("sharepointRestTemplateFactory")
    @Autowired
    private SharePointOAuth2RestTemplateFactory sharepointRestTemplateFactory;

    /**
     * Passed to UiUtil.setupUI when a form is opened in edit mode.
     */
    @Autowired
    private TemplatesService templatesService;

    /**
     * Finds, merges, unlocks, removes and saves FormSubmission records in the submit and cancel
     * paths.
     */
    @Autowired
    private FormSubmissionService formSubmissionService;

    /**
     * Handed to saveAndReEditForm so that a form edited inside a flow also commits its flow type.
     */
    @Autowired
    private FlowSubmissionService flowSubmissionService;

    /**
     * Request attribute names under which earlier code stores the form, its owner user and the
     * application. Both handlers and doHandle look these objects up by name on every request.
     */
    private String formAttribute;
    private String userAttribute;
    private String applicationAttribute;

    /**
     * Registers the GET and POST handlers.
     *
     * @param errorPage          the {@link Redirector Redirector} to the error page
     * @param currentUserAttribute the current User.
     * @param userAttribute      the Owner User attribute identifier
     * @param applicationAttribute the App attribute identifier
     * @param formAttribute      the Form attribute identifier
     * @param editParameter      the edit mode parameter.
     */
    public FormResource(final Redirector errorPage, final String currentUserAttribute,
                        final String userAttribute, final String applicationAttribute,
                        final String formAttribute, final String editParameter)
    {
        // Only these three names become fields, because doHandle needs them. errorPage,
        // currentUserAttribute and editParameter are reached only through the anonymous handlers,
        // which capture them.
        this.userAttribute = userAttribute;
        this.applicationAttribute=applicationAttribute;
        this.formAttribute = formAttribute;

        // GET
        handle("GET", new Handler()
        {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
            {
                // Everything here is a request attribute placed before the handler runs. The form
                // must be present, since its type is read next without a check. original.form may
                // be null, and when set it drives device detection, the form id and the back URL
                // further down.
                Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
                User user = (User) request.getAttribute(userAttribute);
                Application app = (Application) request.getAttribute(applicationAttribute);
                Form form = (Form) request.getAttribute(formAttribute);
                final Form originalForm = (Form)request.getAttribute("original.form");

                FormType formType = form.getType();
                // One configuration adapter of the form is read throughout the handler. It
                // supplies the flow, warnings and device settings.
                ConfigurationAdapter ca = ConfigurationAdapter.get(form);

                // Each wizard flag makes the matching rest template obtain an OAuth2 access token
                // for the tenant before the page is rendered. A missing or other value skips the
                // call.
                if("true".equals(request.getParameter("_showBoxWizard"))){
                    boxRestTemplate.getAccessToken(request, request.getParameter("email"), tenant.getId());
                }

                if("true".equals(request.getParameter("_showSharepointWizard"))){
                    DefaultOAuth2RestTemplate sharepointRestTemplate = sharepointRestTemplateFactory.get(request, tenant);
                    sharepointRestTemplate.getAccessToken(request,"",tenant.getId());
                }

                try
                {
                    // A form running in a flow takes its accessibility setting from the flow type;
                    // otherwise the form type's own setting applies. The view receives the result
                    // as the string "true" or "false".
                    boolean isAccessible = (FormsUtil.getFlowType(formType)!=null) ? FormsUtil.getFlowType(formType).isEnhancedAccessibility() : formType.isEnhancedAccessibility();
                    request.setAttribute("enhancedAccessibility", (isAccessible ? "true": "false"));

                    // Edit mode requires an editing form where neither the use request attribute
                    // nor the preview parameter is "true". Either of those shows an editing form
                    // in use mode instead.
                    if(FormsUtil.isEditing(form) && !"true".equals(request.getAttribute("use")) && !"true".equals(request.getParameter("preview")))
                    {
                        // Entering editing mode
                        FormsUtil.stopChangeTracking(form);
                        form.setRulesDisabled(true);
                        FormsUtil.startChangeTracking(form);
                        // Template apps may get the edit-mode tour key here, before the view is
                        // set up.
                        setEditModeTourParametersForTemplates(request, app, formType);
                        request.setAttribute(editParameter, Boolean.TRUE);

                        // A form action that creates or updates external pages adds an HTML
                        // warning with a documentation link. Other action types, or no action at
                        // all, add nothing.
                        FormActionType formActionType = formType.getFormAction();

                        if(formActionType != null && (FormActions.CREATE_CONFLUENCE_PAGE_ACTION_LITERAL.equals(formActionType.getAction())))
                        {
                            request.setAttribute("edit.warning",
                                                 "Warning: This form is configured to create/update Confluence pages. Changing the structure of this form could cause existing page edits to fail. Please <a target=\"_new\" href=\""
                                                 + ApplicationContainer.CREATE_UPDATE_CF_WARNING_DOCS_URL
                                                 + "\">see the documentation</a> for more information.");
                        }
                        // Prepares the editing UI for the view, using the templates service and
                        // the owner user.
                        UiUtil.setupUI(request, form, templatesService, user);
                        // The CSRF key from the session is copied into a request attribute for the
                        // view. It is null when the session holds none.
                        String csrfSecretKey = (String)request.getSession().getAttribute("csrf_secret_key");
                        request.setAttribute("csrf_secret_key",csrfSecretKey);


                    } else
                    {
                        // Use mode
                        request.removeAttribute(editParameter);

                        // A configured warning is shown only when it is non-empty. The submit path
                        // stores a failed action's error text here, so a redisplayed form shows it
                        // on the next GET.
                        if(ca.getWarning() != null && ca.getWarning().length() > 0)
                        {
                            request.setAttribute("use.warning", ca.getWarning());
                        }
                    }

                    // Rendering is skipped only when render is exactly "false". The dispose step
                    // below still runs, so one request can dispose of a form without drawing it.
                    String render = request.getParameter("render");
                    if(!"false".equals(render)) {
                        Application application = (Application)request.getAttribute(applicationAttribute);
                        if("pdf".equals(request.getParameter("format"))) {
                            // The download name is the form type name passed through toValidQName
                            // and spacesToCamelCase, URL-encoded as UTF-8, with .pdf appended. The
                            // PDF headers are set before the forward below.
                            response.setHeader("Content-Disposition", "attachment; filename="
                                 + URLEncoder.encode(StringUtil.spacesToCamelCase(FormsUtil.toValidQName(formType.getName())), "utf-8") + ".pdf");
                            response.setContentType("application/pdf");
                        }
                        // The first locale in the comma-separated preference list with a non-empty
                        // text direction sets obvefen.locale.direction, and the loop stops there.
                        // If no locale has a direction, the attribute stays unset.
                        LocaleInfo li = ((LocaleInfo)request.getAttribute("localeInfo"));
                        if(li != null) {
                            String localePrefs = li.getLocalePrefString();
                            if(localePrefs != null) {
                                for(String loc : localePrefs.split(",")) {
                                    String direction = Locales.getDirection(loc);
                                    if(direction != null && direction.length() > 0) {
                                        request.setAttribute("obvefen.locale.direction", direction);
                                        break;
                                    }
                                }
                            }
                        }
                        if (ca.getFlow()!=null) {
                            // Step numbers are one-based for display. The current activity at list
                            // index 2 of 4 gives flow_step_cur 3 and flow_step_tot 4. An activity
                            // not found in the list has index -1, which gives 0.
                            Activity a = ca.getFlow().getCurrent();
                            if (a != null)
                            {
                                int curIndex = ca.getFlow().getActivities().indexOf(a);
                                int flowSize = ca.getFlow().getActivities().size();
                                request.setAttribute("flow_step_tot", flowSize);
                                request.setAttribute("flow_step_cur", curIndex+1);
                                // The percentage counts completed steps, not the current one.
                                // Index 2 of 4 gives 2/4 = 0.5, which prints as 50% with no
                                // fraction digits in the default locale's percent style.
                                if(ca.getFlow().getType().getFlowKind().equals(FlowKind.PERCENT_LITERAL)) {
                                    NumberFormat n = NumberFormat.getPercentInstance();
                                    n.setMaximumFractionDigits(0);
                                    request.setAttribute("flow_step_pct",n.format((double)curIndex/flowSize));
                                }
    
                            }

                            // A production licence forces the deploy state to PRODUCTION.
                            // Otherwise the flow type's own deploy state literal is passed to the
                            // view.
                            if(LicenseMonitor.isP_LIC()) {
                                request.setAttribute("obvefen.deploy.state", DeployState.PRODUCTION.toString());
                            }
                            else {
                                request.setAttribute("obvefen.deploy.state", ca.getFlow().getType().getDeployState().getLiteral());
                            }
                            // genFormBaseUrl points at the flow. Tenant T, user U, application A
                            // and flow F give /tn/T/user/U/app/A/flow/F. The form branch below
                            // ends in /form/ plus the form id instead.
                            request.setAttribute("genFormBaseUrl", "/tn/" + user.getTenant().getId() + "/user/" + user.getId() + "/app/" + application.getId() + "/flow/" + ca.getFlow().getId());
                        } 
                        else {
                          if(LicenseMonitor.isP_LIC()) {
                             request.setAttribute("obvefen.deploy.state", DeployState.PRODUCTION.toString());
                          }
                          else {
                             // Without a production licence, the deploy state is set only for
                             // users outside the default tenant. Default-tenant users get no
                             // obvefen.deploy.state attribute from this branch.
                             if (user == null || user.getTenant() == null ||
                                 !UserUtil.getDefaultTenant().equals(user.getTenant()) ) {
                                request.setAttribute("obvefen.deploy.state", formType.getDeployState().getLiteral());
                             }
                          }
                            request.setAttribute("genFormBaseUrl", "/tn/" + user.getTenant().getId() + "/user/" + user.getId() + "/app/" + application.getId() + "/form/" + form.getId());
                        }
                        // All three flags stay false, which selects the desktop view, when neither
                        // an original form nor a flow supplies a configuration.
                        boolean phone = false;
                        boolean tablet = false;
                        boolean quick = false;

                        if(originalForm != null)
                        {
                            // When an original form is present, its configuration takes priority
                            // over the flow's for device parameters, quick view and the back URL.
                            // The back URL's task key is then the original form type id.
                            ConfigurationAdapter fc = ConfigurationAdapter.get(originalForm);
                            UserAgents.handleDeviceParameter(fc, request);
                            phone = UserAgents.isPhone(fc, request);
                            tablet = UserAgents.isTablet(fc, request);
                            quick = fc.isQuick();
                            setupBackUrl(request,originalForm.getType().getId(),
                                         FormLocaleResolver.get(form).getLocale(),fc,tablet);
                        } else if (ca.getFlow() != null) {
                            ConfigurationAdapter fc = ConfigurationAdapter.get(ca.getFlow());
                            UserAgents.handleDeviceParameter(fc, request);
                            phone = UserAgents.isPhone(fc, request);
                            tablet = UserAgents.isTablet(fc, request);
                            quick = fc.isQuick();
                            // The task description and summary stored in the flow's bucket reach
                            // the view only when set.
                            GenericBucketAdapter gba = GenericBucketAdapter.get(ca.getFlow());
                            if(gba.getValue("task.description") != null) {
                                request.setAttribute("task.description", gba.getValue("task.description"));
                            }
                            if(gba.getValue("task.summary") != null) {
                                request.setAttribute("task.summary", gba.getValue("task.summary"));
                            }
                            // For flows the back URL's task key is the flow type id.
                            setupBackUrl(request,ca.getFlow().getType().getId(),
                                         FormLocaleResolver.get(form).getLocale(),fc,tablet);
                        }
                        // A type's default form is addressed by the type id, and any other
                        // instance by its own id. When an original form exists, it takes the place
                        // of form in this choice.
                        String formId = (form == formType.getDefaultForm()) ? formType.getId() : form.getId();
                        if (originalForm != null) {
                            formId = (originalForm == formType.getDefaultForm()) ? formType.getId() : originalForm.getId();
                        }

                        // form.url.prefix ends in /flow/<flow id>/current for flows and
                        // /form/<formId> otherwise, for example /tn/T/user/U/app/A/form/F.
                        String formUrlPartial = "/tn/" + user.getTenant().getId() + "/user/" + user.getId() + "/app/" + application.getId();
                        if(ca.getFlow() != null)
                           formUrlPartial +="/flow/" + ca.getFlow().getId() + "/current";
                        else
                           formUrlPartial += "/form/" + formId;
                        request.setAttribute("form.url.prefix", formUrlPartial);

                        // Views are tried in this order: quick view on phone or tablet, quick
                        // view, phone, tablet, desktop. So a tablet with quick view set gets the
                        // phone quick view.
                        if(quick && (phone || tablet))
                        {
                            // The quick view shows the first control named Approval, mapped to its
                            // virtual counterpart under the phone root control. A form without
                            // such a control fails the request.
                            List<Control> controls = FormsUtil.getControlsforElementName(form.getRootControl(),"Approval");
                            if(controls.isEmpty())
                                throw new ServletException("Error: Quick view control not found");
                            request.setAttribute("quick.control", FormsUtil.getVirtualControlforControl(controls.get(0), form.getPhoneRootControl()));
                            new Redirector(FORM_PHONE_QUICK_XSL).forward().handle(path, request, response);
                        }
                        else if(quick)
                        {
                            new Redirector(FORM_QUICK_XSL).forward().handle(path, request, response);
                        }
                        else if(phone)
                        {
                            // Both device attributes are always set explicitly for the three full
                            // views, so the view never sees a value left from earlier.
                            request.setAttribute("obvefen.phone", true);
                            request.setAttribute("obvefen.tablet",false);
                            new Redirector(FORM_PHONE_XSL).forward().handle(path, request, response);
                        }
                        else if(tablet)
                        {
                            request.setAttribute("obvefen.phone", false);
                            request.setAttribute("obvefen.tablet",true);
                            new Redirector(FORM_TABLET_XSL).forward().handle(path, request, response);
                        }
                        else
                        {
                            request.setAttribute("obvefen.phone", false);
                            request.setAttribute("obvefen.tablet",false);
                            // Only the desktop view prepares the test-run tour for template apps,
                            // keyed by the original form when there is one.
                            setUseModeTourParametersForTemplates(request, application, originalForm!= null ? originalForm : form);
                            new Redirector(FORM_XSL).forward().handle(path, request, response);
                        }
                    }
                    // dispose=true removes the cached form after any rendering. It uses the
                    // form.id request attribute and a subject resolved from an API key for this
                    // form, and disposeForm tries the editing form type before the instance.
                    if ("true".equals(request.getParameter("dispose")))
                    {
                        Subject subject = AuthUtil.getSubjectApiKey(request, form.getId(), null);
                        disposeForm(subject, request, tenant, user, app, (String)request.getAttribute("form.id"));
                    }
                } catch (Exception e)
                {
                    // Every failure above, including a missing quick-view control, surfaces as a
                    // ServletException with this message and the cause attached.
                    throw new ServletException("Could not initialize control template: ", e);
                }
            }

            // Sets the edit-mode tour for template apps. The key is the edited type id plus -edit,
            // and the shown flag is stored in the bucket of the original form type that the
            // editing copy was made from. Nothing is set when the app has no bucket, when no
            // original type is found, or when that type has no bucket.
            private void setEditModeTourParametersForTemplates(HttpServletRequest request, Application app, FormType formType) {
                GenericBucketAdapter gba = GenericBucketAdapter.get(app);
                if (gba == null) { return; }

                Boolean templateApp = (Boolean) gba.getValue("template-app");
                /* If template app, set a tour-key that is the form type id and add -edit */
                if (templateApp) {
                    String tourKey = formType.getId();
                    FormTypeWrapper originalFTW = FormTypeService.findOriginalFormTypeWrapperForEditedFormType(app, formType);
                    if (originalFTW != null) {
                        FormType originalFormType = originalFTW.getFormType();
                        GenericBucketAdapter fgba = GenericBucketAdapter.get(originalFormType);
                        if (fgba == null) { return; }
                        // The key is set on every visit; whether the tour opens by itself depends
                        // on the flag checked next.
                        request.setAttribute("tour-key", tourKey+"-edit");
                        if (fgba.getValue(tourKey) == null) {
                            /* auto-show the tour only the first time; the key is then marked as shown */
                            request.setAttribute("tour-auto-show", true);
                            fgba.setValue(tourKey, Boolean.TRUE);
                        }
                    }
                }
            }

            // Sets the use-mode tour, but only for test runs, where a flow's test flag replaces
            // the form's. In a flow the key is the current activity type id and the flag lives in
            // the flow type's bucket; otherwise both come from the form type. The key gets the
            // suffix -test, so type F gives F-test.
            private void setUseModeTourParametersForTemplates(HttpServletRequest request, Application app, Form form) {
                ConfigurationAdapter ca = ConfigurationAdapter.get(form);

                boolean isTest = ca.isTest();
                if (ca.getFlow() != null) {
                    isTest = ConfigurationAdapter.get(ca.getFlow()).isTest();
                }
                if (!isTest) { return; }

                GenericBucketAdapter gba = GenericBucketAdapter.get(app);
                if (gba == null) { return; }

                Boolean templateApp = (Boolean) gba.getValue("template-app");
                /* If template app, set a tour-key that is the form type id and add -test */
                if (templateApp) {
                    String tourKey = null;
                    GenericBucketAdapter fgba = null;
                    if (ca.getFlow() != null) {
                        tourKey = ca.getFlow().getCurrent().getType().getId();
                        fgba = GenericBucketAdapter.get(ca.getFlow().getType());
                    } else {
                        tourKey = form.getType().getId();
                        fgba = GenericBucketAdapter.get(form.getType());
                    }
                    if (fgba == null) { return; }
                    request.setAttribute("tour-key", tourKey+"-test");
                    if (fgba.getValue(tourKey) == null) {
                        /* auto-show the tour only the first time; the key is then marked as shown */
                        request.setAttribute("tour-auto-show", true);
                        fgba.setValue(tourKey, Boolean.TRUE);
                    }
                }
            }

        });

        // POST
        handle("POST", new TransactedHandler()
        {
            // Computed once for the handler. It is true when assertions are disabled for
            // FormResource, and in that case a form holder missing at cleanup is ignored instead
            // of raising AssertionError.
            private final boolean assertionsOff = !FormResource.class.desiredAssertionStatus();
            @Override
            public void handle(String path, HttpServletRequest req, HttpServletResponse response)
                    throws ServletException, IOException
            {
                Tenant tenant = (Tenant) req.getAttribute("com.galranex.forms.user.Tenant");
                // user is the owner read through userAttribute, and currentUser comes from a
                // separate attribute. oapp is a second application attribute; when it is set, its
                // id and object take priority over app for form URLs and submission types.
                User user = (User) req.getAttribute(userAttribute);
                User currentUser = (User) req.getAttribute(currentUserAttribute);
                Application app = (Application) req.getAttribute(applicationAttribute);
                Application oapp = (Application) req.getAttribute("com.galranex.forms.user.Application.original");

                Form form = (Form) req.getAttribute(formAttribute);
                Subject subject = AuthUtil.getCurrentSubject(req);
                ConfigurationAdapter ca = ConfigurationAdapter.get(form);
                // When the form runs in a flow, submit names and request data go through the
                // flow's resolver; otherwise through the form's own.
                ParameterResolver resolver = (ca.getFlow() != null ?
                                              FlowParameterResolver.get(ca.getFlow()) :
                                              FormParameterResolver.get(form));
                // An editing form handles commit, commit and test, cancel and uploads. Any other
                // form is a filled-in form being submitted or cancelled.
                if(FormsUtil.isEditing(form)) {
                    FormType formType = form.getType();
                    // form.id names the editing session. It is passed to the commit and used to
                    // derive the editing holder's id on cancel.
                    String formId = (String) req.getAttribute("form.id");
                    String backlink = req.getParameter("backlink");
                    String nextPage;
                    // The backlink decides where a commit returns: OWNER-FORM-LIST goes to the
                    // owner's form type list, SHARED-ITEMS to the current user's shared items, and
                    // anything else to a relative path three levels up to the app's form type
                    // list.
                    if("OWNER-FORM-LIST".equals(backlink)) {
                        nextPage = ApplicationContainer.generateUrl(req, "/tn/" + tenant.getId() + "/u/" + user.getUuid() + "/app/" + app.getId() + "/formtype");
                    } else if ("SHARED-ITEMS".equals(backlink)) {
                        nextPage = ApplicationContainer.generateUrl(req, "tn/"+tenant.getId() + "/subject/"+ currentUser.getId() + "/shared");
                    } else {
                        nextPage = "../../../app/" + app.getId() + "/formtype";
                    }
                    // Commit Changes writes the edits into the form type, drops leftover
                    // attachments and then redirects. The redirect carries error markers when the
                    // committed type still has problems.
                    if("Commit Changes".equals(req.getParameter("actionType"))) {
                        FormResource.commitEditingForm(req, user, app, form,  ca,  formType, formId, false);
                        FormSaveUtil.cleanAttachments(form, true);
                        DocumentsUtil.trace(form.getDocumentSet().getDocuments(), "Form finished documents");

                        // Each error kind appears at most once, because the precondition loop
                        // stops at its first failure.
                        List<String> saveErrorTypes = new ArrayList<String>();
                        if(formType.hasMappingError()) {
                            saveErrorTypes.add("form-mapping");
                        }
                        for (RuleValidator.RuleValidationResults result : RuleValidator.validateGenFormPreconditions(form)) {
                            if(!result.isValidationPassed()) {
                                saveErrorTypes.add("gen-form-precondition");
                                break;
                            }
                        }
                        // Trace with both errors present: ../../../app/A/formtype becomes
                        // ../../../app/A/formtype?save-form-type=F&save-error=form-mapping,gen-form-precondition.
                        // A comma is added only when the URL does not already end in =.
                        if(saveErrorTypes.size() > 0) {
                            nextPage += "?save-form-type=" + formType.getId() +"&save-error=";
                            for (String error : saveErrorTypes) {
                                nextPage += (nextPage.endsWith("=") ? "" : ",") + error;
                            }
                        }
                        // A configured next page replaces the URL built above, error markers
                        // included. It carries the backlink along, joined with & when a ? appears
                        // after the first character and with ? otherwise.
                        if(ca.getEditFormNextPageUrl() != null) {
                            nextPage = ca.getEditFormNextPageUrl();
                            if(backlink != null) {
                                nextPage += (nextPage.indexOf("?") > 0 ) ? "&" : "?";
                                nextPage += "backlink=" + URLEncoder.encode(backlink, "utf-8");
                            }
                        }
                        // With _formActionUrl present, a submit URL is built from the action name
                        // Commit, the configured form action URL and nextPage. A rendered page
                        // then posts there in place of a plain redirect.
                        if(req.getParameter("_formActionUrl") != null) {
                            String submitUrl = ActionTypeUtil.getSubmitUrl(resolver, "Commit", ca.getFormActionUrl(), nextPage);
                            String submitTarget = ActionTypeUtil.getSubmitTarget(form, FormActionWindow.FRAME_LITERAL.toString(), req);
                            ActionTypeUtil.renderPostSubmit(submitUrl, submitTarget, null, path, req, response);
                        }
                        else
                            response.sendRedirect(nextPage);
                        return;
                    }
                    else if("Commit and Test Changes".equals(req.getParameter("actionType"))) {
                        // Commit and Test Changes commits the edit and opens a fresh editing copy.
                        // The reply is JSON holding the new form type id and a version, plus the
                        // flow id for flow forms, whose version is then taken from the flow type.
                        Form newForm = FormResource.saveAndReEditForm(form, req, response, flowSubmissionService);
                        ConfigurationAdapter newCa = ConfigurationAdapter.get(newForm);
                        Flow newFlow = newCa.getFlow();
                        // Warnings are computed from the committed form, not from the new copy
                        // returned above.
                        JSONObject responseJson = getSaveWarnings(form);
                        try {
                            responseJson.put("formId", newForm.getType().getId());
                            if(newFlow == null) {
                                responseJson.put("version", newForm.getType().getVersion());
                            }
                            else {
                                responseJson.put("version", newFlow.getType().getVersion());
                                responseJson.put("flowId", newFlow.getId());
                            }
                            // The body is the text x= followed by the JSON object, sent as UTF-8
                            // with a text/json content type.
                            String json = "x="+responseJson.toString();
                            response.setContentType("text/json; charset=utf-8");
                            response.getOutputStream().write(json.getBytes("utf-8"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new ServletException(e);
                        }
                    }
                    else if("Cancel Changes".equals(req.getParameter("actionType"))) {
                        // clear the editing form dirty flag
                        FormsUtil.clearDirty(form);
                        // Cancel Changes removes the cached editing form type by its derived
                        // editing id, and a missing one is only logged. Assets uploaded in this
                        // session, whose keys parseUploads recorded through addAddedAsset, are
                        // deleted next.
                        String editingFormId = Utilities.getEditingFormId(req, tenant, user, app, formId);
                        FormTypeHolder editingHolder = (FormTypeHolder) CollectionManager.get().removeByExtId(FormTypeHolder.class, tenant.getId(), editingFormId);
                        if (editingHolder == null)
                            LOGGER.warn("Could not find editing form instance");
                        if(ca != null)
                            AssetsUtil.removeAssets(ca.getAddedAssets());
                        FormSaveUtil.cleanAttachments(form, true);
                        // The next page follows the same rule as a commit, but without error
                        // markers. The action name passed to the form action URL is Cancel.
                        if(ca.getEditFormNextPageUrl() != null) {
                            nextPage = ca.getEditFormNextPageUrl();
                            if(req.getParameter("backlink") != null) {
                                nextPage += (nextPage.indexOf("?") > 0 ) ? "&" : "?";
                                nextPage += "backlink=" + URLEncoder.encode(req.getParameter("backlink"), "utf-8");
                            }
                        }
                        if(req.getParameter("_formActionUrl") != null) {
                            String submitUrl = ActionTypeUtil.getSubmitUrl(resolver, "Cancel", ca.getFormActionUrl(), nextPage);
                            String submitTarget = ActionTypeUtil.getSubmitTarget(form, FormActionWindow.FRAME_LITERAL.toString(), req);
                            ActionTypeUtil.renderPostSubmit(submitUrl, submitTarget, null, path, req, response);
                        }
                        else
                            response.sendRedirect(nextPage);

                    } else if (req.getContentType().startsWith("multipart/form-data") || req.getContentType().startsWith("application/x-www-form-urlencoded")) {
                        // Maps an incoming multipart field name to the id of the control that
                        // receives the file. It stays empty for ordinary uploads, whose field
                        // names are already control ids.
                        Map<String, String> alternateFieldNameMap = new HashMap<String,String>(1);
                        // Rich-text editor uploads arrive in a field named upload, and the id
                        // parameter names the target control. The reply is a small HTML page that
                        // calls the editor's callback. Upload failures are only logged, so they
                        // reach the editor as the no-assets message.
                        if("ckeditorFileUpload".equals(req.getParameter("actionType"))) {
                            String id = req.getParameter("id");
                            alternateFieldNameMap.put("upload", id);
                            List<Asset> addedAssets = null;
                            try {
                                addedAssets = parseUploads(tenant, user, app, formType, form, req, ca, alternateFieldNameMap);
                            } catch (FileUploadBase.FileSizeLimitExceededException e) {
                                FormResource.LOGGER.warn("Could not upload asset '"+e.getFileName()+"': the file size ("+e.getActualSize()+" bytes) exceeded the permitted size ("+e.getPermittedSize()+" bytes)");
                            } catch (Throwable e) {
                                FormResource.LOGGER.warn("Could not upload asset", e);
                            }
                            try {
                                // the callback number is written into a script, so only letters and digits are kept
                                String funcNum = String.valueOf(req.getParameter("CKEditorFuncNum")).replaceAll("[^A-Za-z0-9]", "");
                                // The callback gets the filtered function number, then either the
                                // asset URL or an empty URL followed by an error message.
                                String output = "<html><body><script type='text/javascript'>window.parent.CKEDITOR.tools.callFunction('"+funcNum+"'";
                                if(addedAssets != null && addedAssets.size() > 0) {
                                    Asset a = addedAssets.get(0);
                                    String assetName = a.getName();
                                    Flow flow = ConfigurationAdapter.get(form).getFlow();
                                    String typeUrl;
                                    // Asset URLs hang off the type URL with its query string
                                    // removed. For a flow it is the flow type URL plus formtype/
                                    // and the form type id, with a slash added only if missing, so
                                    // .../flow/X becomes .../flow/X/formtype/F.
                                    if (flow != null) {
                                        typeUrl = FlowService.getFlowTypeUrl(req, currentUser, app, flow.getType(), false);
                                        typeUrl = typeUrl.substring(0, typeUrl.indexOf("?"));
                                        typeUrl += (typeUrl.endsWith("/") ? "" : "/") + "formtype/" + formType.getId();
                                    }
                                    else {
                                        typeUrl = FormTypeResource.getFormTypeUrl(req, currentUser, app, formType, false, false);
                                        typeUrl = typeUrl.substring(0,typeUrl.indexOf("?"));
                                    }
                                    // Only the first added asset is reported. Its URL is the type
                                    // URL, then /asset/, then the asset name, then the query
                                    // isObvefenAssetUrl=true.
                                    output += ",'"+typeUrl+"/asset/"+assetName+"?isObvefenAssetUrl=true'";
                                } else
                                    output += ",'','File upload failed (no assets added).'";
                                output += ");</script></body></html>";
                                response.setContentType("text/html; charset=utf-8");
                                response.getOutputStream().write(output.getBytes("utf-8"));
                            } catch (Exception e){
                                throw new ServletException(e);
                            }
                        } else {
                            // For ordinary uploads, a file over the size limit stops the request
                            // with a translated message that names the limit in bytes. Other
                            // upload failures are logged, and the editing form is shown again
                            // anyway.
                            try {
                                parseUploads(tenant, user, app, formType, form, req, ca, alternateFieldNameMap);
                            } catch (FileUploadBase.FileSizeLimitExceededException e) {
                                FormResource.LOGGER.warn("Could not upload asset '"+e.getFileName()+"': the file size ("+e.getActualSize()+" bytes) exceeded the permitted size ("+e.getPermittedSize()+" bytes)");
                                String locale = FormLocaleResolver.get(form).getLocale();
                                throw new ServletException(ObvefenLocaleResolver.translate(locale, "File uploaded exceeds permitted file size limit") +
                                                          ":"+e.getPermittedSize()+" bytes");
                            } catch (Throwable e) {
                                FormResource.LOGGER.warn("Could not upload asset", e);
                            }
                            // After an upload the browser returns to the editing form, through the
                            // flow when there is one. The id of oapp is used when that attribute
                            // is set.
                            String formUrl = null;
                            if(ca.getFlow() != null) {
                                formUrl = FormTypeResource.getFormUrl(req, user.getTenant().getId(), user.getUuid() ,
                                                                      (oapp == null) ? app.getId(): oapp.getId(), ca.getFlow().getId(),
                                                                      form.getType().getId(), form.getType().getId(),
                                                                      FormLocaleResolver.get(form).getLocale(),
                                                                      false, false);
                            }
                            else {
                                formUrl = FormTypeResource.getFormUrl(req, user.getTenant().getId(), user.getUuid() ,
                                                                      (oapp == null) ? app.getId(): oapp.getId(), form.getType().getId(),
                                                                      form.getType().getId(), FormLocaleResolver.get(form).getLocale(),
                                                                      false, false);
                            }
                            response.sendRedirect(formUrl);
                        }
                    }
                } else {
                    // Use-mode POSTs first mark the response as having no unsaved changes.
                    String formId = form.getId();
                    UnsavedChangesStateFilter.setUnsavedChangesResponseState(response, false);
                    // Submit runs the full submission. Any other formAction value, including none,
                    // takes the cancel path at the end.
                    if("Submit".equals(req.getParameter("formAction")))
                    {
                        // Name of the submit control that was pressed.
                        String controlName = req.getParameter("cname");
                        // The name of the pressed button is stored in the resolver as
                        // _obvefen_submit_name. A missing or empty name stores nothing.
                        if(controlName != null && controlName.length() > 0) {
                            resolver.setParameter("_obvefen_submit_name",controlName);
                        }
                        try
                        {
                            // Request parameters are turned into JSON data and merged into the
                            // resolver. A null result merges nothing, and a failure aborts with a
                            // ServletException.
                            JSONObject j = FormsUtil.resolveParameterData(resolver, req.getParameterMap());
                            if(j != null)
                                resolver.mergeData(j);
                        } catch (Exception e) {
                            throw new ServletException(e);
                        }
                        Control submit = null;

                        // Only direct children of the root control are searched, matching each
                        // submit type's ext id against cname. With no match, submit stays null and
                        // the validity redirect below cannot trigger.
                        for (Object o : form.getRootControl().getControls())
                        {
                            if(o instanceof SubmitControl && controlName != null && controlName.equals(((SubmitControlType)((SubmitControl)o).getType()).getExtId()))
                            {
                                submit = (Control)o;
                                break;
                            }
                        }

                        // A required challenge that did not succeed ends the request on the error
                        // page before any rule runs or anything is saved.
                        if(form.getType().isChallengeRequired() && !FormParameterResolver.get(form).isChallengeSucceeded())
                        {
                          req.setAttribute("message", "Error: Captcha was required but did not succeed");
                          errorPage.handle(path, req, response);
                          return;
                        }

                        FormType ft = form.getType();
                        // The form's document set receives phone and tablet uploads and is handed
                        // to every document and form action below.
                        DocumentSet docSet = form.getDocumentSet();

                        // On phone or tablet the request is parsed again for file parts. Each file
                        // becomes an attachment through UploadResource.processFileItem, and its id
                        // is appended to the values of the upload control named by the field, so
                        // several files for one control accumulate.
                        if(FormsUtil.isPhoneOrTablet(form)) {
                                List<FileItem> fileItems = Utilities.parseRequest(req);
                                for(FileItem fi : fileItems) {
                                    if(fi.isFormField())
                                        continue;
                                    Control control = Utilities.findControl(form,fi.getFieldName());
                                    assert control != null;
                                    String cName = control != null ? control.getType().getExtId() : "";
                                    UploadControlType uct = (UploadControlType)control.getType();
                                    UploadResource.AttachmentKontent ak = UploadResource.processFileItem(fi, fi.getFieldName(),
                                                                                                         docSet, cName,
                                                                                                         uct.getAttachmentName(), form);
                                    List<String> list = control.getValues();
                                    list.add(ak.attachment.getId());
                                    control.setValues(list);
                                }
                        }

                        // Tracking is forced on while the rules run and is switched off afterwards
                        // only if it was off before, so the earlier tracking state is restored.
                        boolean changeTrackingBefore = FormsUtil.isChangeTracking(form);
                        FormsUtil.startChangeTracking(form);

                        // Each event is batched and its rules run in a finally block, so the rules
                        // run and the flag is unset even if setting it throws. Deactivate always
                        // runs before unload.
                        try {
                            // The submit button deactivate event must execute within the context of the form rules
                            RuleObserver.ControlRuleExecutor.batchRules(form);
                            try {
                                form.setDeactivate(true);
                            } finally {
                                RuleObserver.ControlRuleExecutor.executeRules();
                                form.unsetDeactivate();
                            }

                            // The unload event is executed within the context of the form rules as well
                            RuleObserver.ControlRuleExecutor.batchRules(form);
                            try {
                                form.setUnload(true);
                            } finally {
                                RuleObserver.ControlRuleExecutor.executeRules();
                                form.unsetUnload();
                            }
                        }
                        finally {
                            if(!changeTrackingBefore) {
                                FormsUtil.stopChangeTracking(form);
                            }
                            // Validation runs again only when the rules left the form dirty: the
                            // desktop analyzer first, then the mobile analyzer with false and with
                            // true.
                            if(FormsUtil.isDirty(form)) {
                                FormValidAnalyzer.validateForm(form, true, true, true);
                                MobileFormValidAnalyzer.validateForm(form, false);
                                MobileFormValidAnalyzer.validateForm(form, true);
                            }
                       }

                        // The form is sent back only when its configuration checks validity, the
                        // pressed submit control checks too, and the root control is invalid. The
                        // redirect reuses the same URI and any query string.
                        if(submit != null && ca.isCheckValid() &&
                           !form.getRootControl().isValid() &&
                           ((SubmitControlType)submit.getType()).isCheckValid())
                        {
                            // redirect back if any control is invalid
                            response.sendRedirect(req.getRequestURI() + (req.getQueryString() != null ? "?" + req.getQueryString() : ""));
                            return;
                        }

                        ApplicationContainer c =
                            (ApplicationContainer) getContainer();
                        // One snapshot factory built from the servlet context is shared by the PDF
                        // snapshot and by the document and form actions below.
                        FormSnapshotFactory snapshooter =
                            new FormSnapshotFactory(c.getServletContext(), c.getServletConfig());

                        if(!user.isTrial())
                        {
                            // trial users only get the form action; everyone else saves documents and runs doc/form actions
                            boolean saveDocuments = ft.getDocumentAction().isSaveDocument();
                            // When formActionDocsEnabled is true, the submission documents are
                            // written back as a multipart response and this handler does not save
                            // the submission. No FormSubmissionType is looked up in that case.
                            boolean formActionDocsEnabled = ca.getFormActionDocs() != null;
                            // Set to false only when a failed action redisplays the form. The form
                            // holder then stays in the CollectionManager for the next GET.
                            boolean disposeForm = true;
                            // clear the form instance unsaved changes
                            FormsUtil.clearUnsavedChanges(form);
                            UnsavedChangesStateFilter.setUnsavedChangesResponseState(response, false);

                            try
                            {
                                // Saving requires three things: the type saves documents,
                                // submissions are not disabled for this request, and the
                                // configuration's save flag is set. Otherwise the else branch
                                // still builds a submission and runs the actions, but persists
                                // nothing.
                                if(ft.isSaveDocuments() && !ApplicationContainer.isSubmissionDisabled(req) && ca.isSave())
                                {
                                    try
                                    {
                                        FormSubmissionType fst = null;
                                        if(!formActionDocsEnabled) {
                                            // The submission type belongs to oapp when that
                                            // attribute is set, otherwise to app.
                                            fst = FormSaveUtil.getOrCreateFormSubmissionType(formSubmissionService,
                                                                                             (oapp == null)? app: oapp,ft);
                                        }

                                        // A failed PDF snapshot does not stop the submission. Its
                                        // message is kept and later recorded on the submission as
                                        // an error.
                                        String snapshotError = null;
                                        byte[] formPdf = null;
                                        if(saveDocuments)
                                        {
                                            if(ft.isSavePdf())
                                            {
                                                try
                                                {
                                                    formPdf = snapshooter.createSnapshot(req, response, SnapshotFormat.PDF);
                                                } catch (Exception e)
                                                {
                                                    snapshotError = "Failed to generate PDF snapshot: " + e.getMessage();
                                                }
                                            }
                                        }
                                        // A form with no submission id takes its own id. So the
                                        // first submit creates a record under the form id, and the
                                        // lookup below finds that record on later submits.
                                        if(form.getSubmissionId() == null) {
                                            form.setSubmissionId(form.getId());
                                        }
                                        // In new-version mode the lookup is skipped, so a new
                                        // submission is created every time.
                                        FormSubmission fs = ApplicationContainer.isSaveNewVersion()? null : formSubmissionService.findById(form.getSubmissionId());

                                        String submitterId = null;
                                        // A submitter id is recorded only for an authenticated
                                        // subject. This reassigned subject is also the one used to
                                        // remove the form holder in the finally block.
                                        subject = FormInstanceService.getSubject(form, ft, null, req);
                                        if (subject != null && subject.isAuthenticated())
                                        {
                                            submitterId = subject.getId();
                                        }
                                        if(fs == null) {
                                            fs = FormSubmissionCreator.createFormSubmission(form, fst, submitterId, subject,
                                                                                            req.getRemoteAddr(), FormSubmissionState.SUBMITTED_LITERAL,
                                                                                            tenant.getId(), !saveDocuments,
                                                                                            formPdf, !saveDocuments);
                                        } else {
                                            // An existing submission is updated with the form's
                                            // current data and set to SUBMITTED; otherwise a new
                                            // one is created in that state.
                                            FormSubmissionCreator.updateFormSubmission(form, fs, FormSubmissionState.SUBMITTED_LITERAL,
                                                                                       tenant.getId(), null,
                                                                                       !saveDocuments, formPdf, subject, !saveDocuments);
                                            fs.setState(FormSubmissionState.SUBMITTED_LITERAL);
                                        }
                                        // Content data of non-transient documents goes through
                                        // formSubmissionService.merge and is replaced by the
                                        // result. Transient documents and documents without
                                        // content data are left as they are.
                                        if(!formActionDocsEnabled) {
                                            for (DocumentSubmission ds : fs.getDocuments()) {
                                                if(!ds.isTransient() && ds.getContentData() != null) {
                                                    ds.setContentData(formSubmissionService.merge(ds.getContentData()));
                                                }
                                            }
                                        }

                                        if (snapshotError != null)
                                        {
                                            LOGGER.warn(snapshotError);
                                            fs.setError(true);
                                            fs.setErrorDescription(snapshotError);
                                        }
                                        // The owner's id, no roles, the form's createDate (only
                                        // when set) and its revision from the form's bucket, and
                                        // the task parameters are all set before the document
                                        // action runs.
                                        fs.setUserIdentifier(user.getId());
                                        fs.getRoleIdentifier().clear();
                                        GenericBucketAdapter ba = GenericBucketAdapter.get(form);
                                        Date created = (Date)ba.getValue("createDate");
                                        if (created != null) fs.setCreated(created);
                                        fs.setRevision((Integer)GenericBucketAdapter.get(form).getValue("revision"));
                                        FormSaveUtil.setTaskParameters(form, fs);
                                        ActionTypeUtil.updateDocuments(app, form, req, fs, subject);
                                        try
                                        {
                                            // A failing document action marks the submission as
                                            // errored with the exception message, but the submit
                                            // continues.
                                            ActionTypeUtil.doDocAction(tenant, form, fs, docSet, app, path, req, response, formSubmissionService, (ApplicationContainer) getContainer(), snapshooter);
                                        } catch (Exception e)
                                        {
                                            FormResource.LOGGER.warn("Failed to execute document action: ", e);
                                            fs.setError(true);
                                            fs.setErrorDescription(e.getMessage());
                                        }

                                        // check for error status 421 or 422:
                                        // these are the only two error statuses that should not show the submission.
                                        if(fs.getErrorStatus() == Constants.RE_SHOW_FORM_WITH_MSG_ERROR || fs.getErrorStatus() == HttpStatus.SC_UNPROCESSABLE_ENTITY)
                                        {
                                            // The redisplay URL addresses this form instance by
                                            // its id. The error text becomes the form's warning,
                                            // which the GET handler shows as use.warning. The
                                            // holder is put back so that GET can find the form
                                            // again.
                                            String formUrl = FormTypeResource.getFormUrl(req, user.getTenant().getId(), user.getUuid(),
                                                                                         (oapp == null) ? app.getId(): oapp.getId(),
                                                                                         form.getId(), form.getType().getId(),
                                                                                         FormLocaleResolver.get(form).getLocale(),
                                                                                         false, false);
                                            if (fs.getErrorDescription() != null && fs.getErrorDescription().length() > 0)
                                            {
                                                ca.setWarning(fs.getErrorDescription());
                                            }
                                            CollectionManager.get().put(new FormHolder(form, form.getExtId(), ft, subject, tenant, user, app));
                                            response.sendRedirect(formUrl);
                                            disposeForm = false;
                                        } else {
                                            // For a multipart reply, an action type is created
                                            // that attaches XML and the configured snapshot
                                            // format. The name is upper-cased before lookup, so
                                            // pdf is looked up as PDF; a name SnapshotFormat.get
                                            // does not recognise turns PDF and snapshots off.
                                            if(formActionDocsEnabled) {
                                                FormActionType fat = ActionTypeFactory.eINSTANCE.createFormActionType();
                                                fat.setAttachXml(true);
                                                SnapshotFormat sf = SnapshotFormat.get(ca.getFormActionDocs().toUpperCase());
                                                if(sf != null)
                                                    fat.setAttachSnapshot(sf);
                                                else {
                                                    fat.setAttachPdf(false);
                                                    fat.setAttachSnapshot(SnapshotFormat.NONE);
                                                }
                                                List<DocumentSubmission> dss = ActionTypeUtil.getActionDocuments(req, response, fs, fat, form, snapshooter);
                                                DocumentSetUtil.writeMultiPartResponse(req, response, fs, dss,
                                                                                       form, true, null, (ApplicationContainer) getContainer());
                                            }
                                            else {
                                                try
                                                {
                                                    ActionTypeUtil.doFormAction(form, fs, docSet, app, path, req, response,
                                                                                formSubmissionService,
                                                                                (ApplicationContainer) getContainer(), snapshooter);
                                                } catch (Exception e)
                                                {
                                                    // A failing form action shows the error page, with a
                                                    // translated prefix followed by the exception
                                                    // message.
                                                    String locale = FormLocaleResolver.get(form).getLocale();
                                                    req.setAttribute("message", ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(275844112))+e.getMessage());
                                                    errorPage.handle(path, req, response);
                                                }
                                            }
                                            // When documents are not saved, the control
                                            // submissions are detached from their types and
                                            // removed, and every document loses its content before
                                            // anything is persisted.
                                            if (!saveDocuments)
                                            {
                                                // remove all control types and document contents
                                                for (Object o : fs.getControls())
                                                {
                                                    ControlSubmission cs = (ControlSubmission) o;
                                                    cs.setControlType(null);
                                                }
                                                fs.getControls().clear();
                                                for (Object o : fs.getDocuments())
                                                {
                                                    DocumentSubmission ds = (DocumentSubmission) o;
                                                    ds.setContent(null);
                                                    ds.setContentData(null);
                                                }
                                            }

                                            if(!formActionDocsEnabled) {
                                                // Persisting the form submission instance (if exists) /
                                                // clean up all current version of form submission and save new.
                                                boolean newVersion = false;
                                                // In new-version mode, the secured resources of
                                                // every submission stored under the formId bucket
                                                // value are removed, and the save is flagged as a
                                                // new version. A missing formId leaves both
                                                // unchanged.
                                                if (ApplicationContainer.isSaveNewVersion())
                                                {
                                                    String fId = (String) GenericBucketAdapter.get(form).getValue("formId");
                                                    if (fId != null)
                                                    {
                                                        formSubmissionService.removeSecuredResourceByFormId(fId);
                                                        newVersion = true;
                                                    }
                                                }
                                               // This submission's secured resource is replaced by
                                               // one freshly derived from the form. The submission
                                               // is then saved with the request's base URL.
                                               formSubmissionService.removeSecuredResource(fs.getId());
                                               SecuredResource newResource = FormSaveUtil.createDerivedSecuredResource(form, fs, tenant, app);
                                               formSubmissionService.save(fs, newResource, newVersion, ApplicationContainer.getBaseUrl(req));
                                            }
                                        }

                                        DocumentsUtil.trace(form.getDocumentSet().getDocuments(), "Form documents on submission");
                                    } catch (Exception e1)
                                    {
                                        LOGGER.error("Problems processing form submission", e1);
                                        // Any failure in the saving path is wrapped in a
                                        // RuntimeException, which the outer catch wraps again in a
                                        // ServletException.
                                        throw new RuntimeException(e1);
                                    }
                                } else {
                                    // With saving disabled, a fresh submission is always built
                                    // without a lookup and used only by the actions below; no save
                                    // call follows.
                                    LOGGER.info("The submission was not saved since it is disabled");
                                    FormSubmissionType fst = FormSaveUtil.getOrCreateFormSubmissionType(formSubmissionService,
                                                                                                        (oapp == null)? app: oapp,ft);

                                    byte[] formPdf = null;
                                    if(saveDocuments) {
                                        if(ft.isSavePdf()) {
                                            formPdf = snapshooter.createSnapshot(req, response, SnapshotFormat.PDF);
                                        }
                                    }
                                    String submitterId = null;
                                    subject = FormInstanceService.getSubject(form, ft, null, req);
                                    if (subject != null && subject.isAuthenticated())
                                    {
                                        submitterId = subject.getId();
                                    }
                                    FormSubmission fs = FormSubmissionCreator.createFormSubmission(form, fst, submitterId, subject,
                                                                                                    req.getRemoteAddr(), FormSubmissionState.SUBMITTED_LITERAL,
                                                                                                    tenant.getId(), !saveDocuments,
                                                                                                    formPdf, !saveDocuments);
                                    // The submission built here gets version 0 and takes
                                    // createDate from the bucket even when it is null.
                                    fs.setVersion(0);
                                    fs.setUserIdentifier(user.getId());
                                    fs.getRoleIdentifier().clear();
                                    GenericBucketAdapter ba = GenericBucketAdapter.get(form);
                                    fs.setCreated((Date)ba.getValue("createDate"));
                                    fs.setRevision((Integer)ba.getValue("revision"));
                                    FormSaveUtil.setTaskParameters(form, fs);
                                    ActionTypeUtil.updateDocuments(app, form, req, fs, subject);
                                    try
                                    {
                                        ActionTypeUtil.doDocAction(tenant, form, fs, docSet, app, path, req, response, formSubmissionService, (ApplicationContainer) getContainer(), snapshooter);
                                    } catch (Exception e)
                                    {
                                        FormResource.LOGGER.warn("Failed to execute document action: ", e);
                                        fs.setError(true);
                                        fs.setErrorDescription(e.getMessage());
                                    }

                                    // only error status that should not show the submission - otherwise do form/doc action
                                    if(fs.getErrorStatus() == Constants.RE_SHOW_FORM_WITH_MSG_ERROR)
                                    {
                                        String formUrl = FormTypeResource.getFormUrl(req, user.getTenant().getId(), user.getUuid(),
                                                                                     (oapp == null) ? app.getId(): oapp.getId(),
                                                                                     form.getId(), form.getType().getId(),
                                                                                     FormLocaleResolver.get(form).getLocale(),
                                                                                     false, false);
                                        if (fs.getErrorDescription() != null && fs.getErrorDescription().length() > 0)
                                        {
                                            ca.setWarning(fs.getErrorDescription());
                                        }
                                        CollectionManager.get().put(new FormHolder(form, form.getExtId(), ft, subject, tenant, user, app));
                                        response.sendRedirect(formUrl);
                                        disposeForm = false;
                                        return;
                                    } else {
                                        if(ca.getFormActionDocs() != null) {
                                            FormActionType fat = ActionTypeFactory.eINSTANCE.createFormActionType();
                                            fat.setAttachXml(true);
                                            SnapshotFormat sf = SnapshotFormat.get(ca.getFormActionDocs().toUpperCase());
                                            if(sf != null)
                                                fat.setAttachSnapshot(sf);
                                            else {
                                                fat.setAttachPdf(false);
                                                fat.setAttachSnapshot(SnapshotFormat.NONE);
                                            }
                                            List<DocumentSubmission> dss = ActionTypeUtil.getActionDocuments(req, response, fs, fat, form, snapshooter);
                                            DocumentSetUtil.writeMultiPartResponse(req, response, fs, dss,
                                                                                   form, true, null, (ApplicationContainer) getContainer());
                                        }
                                        else {
                                            try
                                            {
                                                ActionTypeUtil.doFormAction(form, fs, docSet, app, path, req, response,
                                                                            formSubmissionService,
                                                                            (ApplicationContainer) getContainer(), snapshooter);
                                            } catch (Exception e)
                                            {
                                                String locale = FormLocaleResolver.get(form).getLocale();
                                                req.setAttribute("message", ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(275844112))+e.getMessage());
                                                errorPage.handle(path, req, response);
                                            }
                                        }
                                    }
                                }
                            } catch (ServletException e)
                            {
                                throw e;
                            } catch (Exception e)
                            {
                                throw new ServletException(e);
                            } finally
                            {
                                // Cleanup form instance, it may be left for redisplay when there was an error
                                if (disposeForm && CollectionManager.get().remove(subject, FormHolder.class, tenant.getId(), formId) == null)
                                {
                                    if (!assertionsOff)
                                    {
                                        throw new AssertionError("leaking form instance");
                                    }
                                }
                            }
                        } else {
                                // For trial users the form action runs with no submission and no
                                // submission service, and the holder is removed whether or not the
                                // action fails.
                                try {
                                    ActionTypeUtil.doFormAction(form, null, docSet, app, path, req, response,
                                                                null,
                                                                (ApplicationContainer) getContainer(), snapshooter);
                                }
                                catch (Exception e) {
                                    String locale = FormLocaleResolver.get(form).getLocale();
                                    req.setAttribute("message", ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(275844112))+e.getMessage());
                                    errorPage.handle(path, req, response);
                                } finally {
                                    if (CollectionManager.get().remove(subject, FormHolder.class, tenant.getId(), form.getId()) == null)
                                    { if (!assertionsOff) {
                                            throw new AssertionError("leaking form instance");
                                        }
                                    }
                                }
                            }
                    } else {
                        // Cancelling a filled-in form removes its holder first, then cleans the
                        // form's attachments.
                        if (CollectionManager.get().remove(subject, FormHolder.class, tenant.getId(), formId) == null) {
                            if (!assertionsOff) {
                                throw new AssertionError("leaking form instance");
                            }
                        }

                        FormSaveUtil.cleanAttachments(form, true);

                        try {
                            // A lock is released only when the form has both a submission id and a
                            // lock owner. The submission is unlocked only if that owner holds it,
                            // and any failure is logged without stopping the cancel.
                            if(form.getSubmissionId() != null && form.getSubmissionId().length() > 0 && ca.getLockUserIdentifier() != null && ca.getLockUserIdentifier().length() > 0) {
                                FormSubmission submission = formSubmissionService.findById(form.getSubmissionId());
                                if (submission == null)
                                {
                                    LOGGER.warn("Submission "+form.getSubmissionId()+" could not be unlocked because it may not be the latest");
                                }
                                // Because of a cancel, we want to clear the lock on the submission
                                else if (formSubmissionService.unlockIfMySubmission(submission, ca.getLockUserIdentifier())) {
                                    LOGGER.info("CANCEL: Unlocked submission id: " + form.getSubmissionId() +
                                                " locked by: " + ca.getLockUserIdentifier());
                                }
                            }
                        } catch(Exception e) {
                            LOGGER.warn("Error CANCELing form. Could not release lock on submission id: " + form.getSubmissionId() + ". Got exception: " + e.getMessage());
                        }
                        //do cancel action
                        String defaultUrl = FormTypeResource.getFormTypeUrl(req, user,
                                                                            app, form.getType(), false, true);
                        // The cancel URL is the form type URL up to and including its ?, followed
                        // by the configuration's query string. For .../formtype/F?x=1 it becomes
                        // .../formtype/F? plus that string; a URL with no ? gives index -1 and
                        // leaves only the query string.
                        int index = defaultUrl.indexOf('?');
                        defaultUrl = defaultUrl.substring(0, index+1)+ca.getQueryString();
                        // The cancel action receives this URL as its default destination.
                        ActionTypeUtil.doCancelAction(form, app, path, req, response, defaultUrl);
                    }
                }
            }

            // Turns each file part of a multipart request into a new Asset on the control named by
            // the field, or by alternateFieldNameMap. Each asset is stored through the persister
            // under the flow or the form, and its key is recorded on the configuration. Assets are
            // returned in request order. Empty, unnamed or wrongly typed files are skipped; a
            // field naming no control throws IllegalStateException; a file over
            // UiUtil.getAssetMaxSize makes parseRequest throw FileSizeLimitExceededException.
            @SuppressWarnings("unchecked")
            private List<Asset> parseUploads(Tenant tn, User user, Application app, FormType formType, Form form, HttpServletRequest req, ConfigurationAdapter ca, Map<String,String> alternateFieldNameMap) throws FileUploadException, IOException {
                    ServletFileUpload upload = new ServletFileUpload(Utilities.getFileItemFactory());
                    upload.setFileSizeMax(UiUtil.getAssetMaxSize());
                    List<FileItem> fileItems = upload.parseRequest(req);
                    List<Asset> addedAssets = new ArrayList<Asset>();
                    for (FileItem item : fileItems)
                    {
                        // Plain form fields carry no file and are skipped.
                        if (item.isFormField())
                        {
                            continue;
                        }

                        // A field listed in the map is sent to the mapped control id, as the
                        // rich-text upload does for its upload field.
                        String controlId = item.getFieldName();
                        if(alternateFieldNameMap != null && alternateFieldNameMap.containsKey(controlId))
                            controlId = alternateFieldNameMap.get(controlId);

                        Control c = Utilities.findControl(form, controlId);
                        if (c == null)
                        {
                            throw new IllegalStateException("Internal error: Cannot find control for uploaded content with id: " + controlId);
                        }

                        ControlType ct = c.getType();
                        // Zero-size parts, such as an empty file input, are skipped with an info
                        // log.
                        if (item.getSize() <= 0)
                        {
                            LOGGER.info("Ignoring empty asset for control '{}'", ct.getLabel());
                            continue;
                        }
                        String fileName = item.getName();

                        if (fileName != null && fileName.length() != 0)
                        {
                            // Browsers may send a full client path. Everything up to the last / is
                            // dropped, then everything up to the last backslash, so C:\docs\My
                            // File.png becomes My File.png. A separator at position 0 is kept,
                            // because the index must be above 0.
                            int index = fileName.lastIndexOf("/");
                            if (index > 0)
                            {
                                fileName = fileName.substring(index + 1);
                            }
                            index = fileName.lastIndexOf("\\");
                            if (index > 0)
                            {
                                fileName = fileName.substring(index + 1);
                            }
                            String extension = null;
                            // When a dot follows the first character, the extension keeps only
                            // letters, digits and dots. The base name goes through toValidQName
                            // and is cut to 70 characters before the extension is added back. A
                            // name with no such dot keeps its stripped form.
                            int lastIndex = fileName.lastIndexOf('.');
                            if (lastIndex > 0)
                            {
                                extension = fileName.substring(lastIndex).replaceAll("[^A-Za-z0-9.]", "");
                                fileName = FormsUtil.toValidQName(fileName.substring(0, lastIndex));
                                if(fileName.length() > 70) {
                                    fileName = fileName.substring(0,70);
                                }
                                fileName += extension;
                            }

                        // Image and video controls accept only the content types UiUtil allows.
                        // Other files are logged with the allowed list and skipped.
                        if(c instanceof ImageControl && !UiUtil.isValidAssetImageType(item.getContentType()))
                            {
                                FormResource.LOGGER.warn("Invalid image asset type '{}' (allowed types: {})", item.getContentType(), UiUtil.getAssetImageTypes());
                                continue;
                            }
                            else if(c instanceof VideoControl && !UiUtil.isValidAssetVideoTypes(item.getContentType()))
                            {
                                FormResource.LOGGER.warn("Invalid video asset type '{}' (allowed types: {})", item.getContentType(), UiUtil.getAssetVideoTypes());
                                continue;
                            }
                            // The asset name is the control type id, an underscore and the cleaned
                            // file name, so control type c1 and file a.png give c1_a.png. The
                            // asset joins the returned list before it is stored.
                            Asset asset = CoreFactory.eINSTANCE.createAsset();
                            asset.setName(c.getType().getId() + "_" + fileName);
                            addedAssets.add(asset);
                            InputStream is = item.getInputStream();
                            try
                            {
                                // Flow forms store the asset under the flow type and form type;
                                // other forms store it under the form type alone. The recorded key
                                // lets Cancel Changes delete the asset again.
                                if(ca.getFlow() != null) {
                                    String assetKey = PersisterIds.getFlowAssetKey(tn.getId(), user.getId(), app.getId(), ca.getFlow().getType().getId(), form.getType().getId(), asset.getName());
                                    ca.addAddedAsset(assetKey);
                                    PersisterManager.getPersister().onNewAsset(app, ca.getFlow().getType(), formType, asset.getName(), is);
                                }
                                else {
                                    String assetKey = PersisterIds.getFormAssetKey(tn.getId(), user.getId(),
                                                                                   app.getId(),form.getType().getId(), asset.getName());
                                    ca.addAddedAsset(assetKey);
                                    PersisterManager.getPersister().onNewAsset(app, formType, asset.getName(), is);
                                }
                                // The control's value is the cleaned file name without the prefix.
                                // The asset is also attached to the control type and, through
                                // Utilities.addParentAsset, to the form type. A storage failure is
                                // logged and skips all three steps.
                                c.setValue(fileName);
                                ct.getAssets().add(asset);
                                Utilities.addParentAsset(asset, formType);
                            } catch (Exception e)
                            {
                                FormResource.LOGGER.warn("Could not save asset '" + fileName + "' for control '" + ct.getLabel() + "'", e);
                            } finally
                            {
                                // The upload stream is closed whether or not storing succeeds.
                                is.close();
                            }
                        } else
                        {
                            FormResource.LOGGER.info("Ignoring un-named asset for control '{}'", ct.getLabel());
                        }
                    }
                    return addedAssets;
            }
        });
    }


    /**
     * Sets the assets and attachments base URLs before handling the request.
     */
    @Override
    protected void doHandle(Handler handler, String path, HttpServletRequest request, HttpServletResponse response)
                             throws ServletException, IOException
    {
        // Runs for GET and POST before the registered handler. It sets the asset and attachment
        // base URLs from the same three attributes the handlers read, then delegates to the base
        // class.
        User user = (User) request.getAttribute(userAttribute);
        Application application = (Application) request.getAttribute(applicationAttribute);
        Form form = (Form) request.getAttribute(formAttribute);
        LoadCurrentThemeFilter.setAssetsBaseUrl(request, user, application, form);
        LoadDocumentFilter.setAttachmentsBaseUrl(request, user, application, form);
        super.doHandle(handler, path, request, response);
    }

    /**
     * Writes an editing session into its form type. A read-only type is refused with a
     * ServletException before anything changes. Otherwise the edit-finish hooks run, the upgrade
     * flag and style errors are reset, and the edited type replaces the shared one in the flow's
     * activity type or in the application. Template apps are then marked as edited.
     */
    public static void commitEditingForm(HttpServletRequest req, User user, Application app, Form form, ConfigurationAdapter ca, FormType formType, String formId, boolean saveOnly) throws ServletException, IOException {
        // commit changes to formType
        if(formType.isReadOnly())
            throw new ServletException("Could not save form changes. Form "+formType.getName()+" is read-only");

        // Callers may pass a null configuration; it is then read from the form.
        if(ca == null)
            ca = ConfigurationAdapter.get(form);
        FormTypeService.handleEditFinish(req, user, app, formType, form, formId);
        MobileFormTypeService.handleEditFinish(formType);
        formType.setUpgradeRequired(false);
        StyleType st = formType.getStyle();
        if(st != null)
            st.setStyleError(0);

        // For a flow form, the activity type's style error is reset as well, and the type is
        // swapped into the flow type instead of the application.
        if(ca.getFlow() != null) {
            st = ca.getFormActivityType().getStyle();
            if(st != null) {
                st.setStyleError(0);
            }
            FormTypeService.replaceSharedFormTypeInFormActivityType(req, user, ca.getFlow().getType(), form, formType, app);
        }
        else
            FormTypeService.replaceSharedFormTypeInApplication(req, app, form, formType);

        // Apps without a bucket are skipped. Template apps get template-unedited set to FALSE.
        GenericBucketAdapter gba = GenericBucketAdapter.get(app);
        if (gba != null) {
           Boolean templateApp = (Boolean) gba.getValue("template-app");
           /* If template app, mark it edited */
           if (templateApp) {
              gba.setValue("template-unedited", Boolean.FALSE);
           }
        }
    }

    /**
     * Commits the editing form, and its flow type when a flow service is given, then builds a
     * fresh editing copy and returns that copy's default form. The new form inherits the old
     * form's configuration and the session's CSRF key. User, application and tenant are read from
     * fixed request attribute names, not from the names given to the constructor.
     */
    public static Form saveAndReEditForm(Form editingForm, HttpServletRequest request,
                                         HttpServletResponse response, FlowSubmissionService fss) throws ServletException, IOException {

        ConfigurationAdapter ca = ConfigurationAdapter.get(editingForm);
        String formId = (String) request.getAttribute("form.id");

        FormType oldEditingFormType = editingForm.getType();
        User user = (User) request.getAttribute("com.galranex.forms.user.User");
        Application app = (Application) request.getAttribute("com.galranex.forms.user.Application");
        Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
        // The subject comes from an API key in the default tenant and is used only for the flow
        // type calls.
        Subject subject = AuthUtil.getSubjectApiKeyDefaultTenant(request, null, null);

        commitEditingForm(request,  user, app, editingForm, ca, oldEditingFormType, formId, false);
        FormSaveUtil.cleanAttachments(editingForm, true);
        // The flow type is committed only for a form in a flow and with a non-null
        // FlowSubmissionService. Other callers commit only the form type.
        if(ca.getFlow() != null && fss != null) {
            Flow flow = ca.getFlow();
            FlowTypeService.commitEditingFlowType(request, user, app, flow.getType(), subject, fss);
        }

        // Locale and browser locale come from the old type's default form, and the new copy is
        // created with them.
        String locale = FormLocaleResolver.get(oldEditingFormType.getDefaultForm()).getLocale();
        Locale browserLocale = FormLocaleResolver.get(oldEditingFormType.getDefaultForm()).getBrowserLocale();
        try
        {
            FormType newEditingFormType;
            if(ca.getFlow() == null) {
                newEditingFormType = FormTypeResource.createEditingFormTypeInstance(oldEditingFormType,
                                                                                    request, response,
                                                                                    locale, browserLocale);
            } else {
               // For flows, a new editing flow type is created, and the form activity type with
               // the same id as the edited one is picked. The loop does not stop, so the last
               // match wins, and fat stays null if nothing matches.
               FlowType editingFlowType = FlowTypeService.createEditingFlowType(request, tenant, user, app, ca.getFlow().getType(), subject);
               Flow editingFlow = editingFlowType.getDefaultFlow();
               FormActivityType fat = null;
               for (ActivityType at : editingFlowType.getActivityTypes()) {
                   if (at instanceof FormActivityType && at.getId().equals(ca.getFormActivityType().getId())) {
                       fat = (FormActivityType) at; }
               }
               // The editing flow is placed in the flow request attribute before
               // ActivityTypeResource.createEditingFormType is called.
               request.setAttribute("flow", editingFlow);
               newEditingFormType = ActivityTypeResource.createEditingFormType(request, user, app, editingFlow, fat);
               // The new default form's configuration is tied to the editing flow and its activity
               // type.
               ConfigurationAdapter newCa = ConfigurationAdapter.get(newEditingFormType.getDefaultForm());
               newCa.setFlow(editingFlow);
               newCa.setFormActivityType(fat);
                String editFormNextPageUrl = ApplicationContainer.generateUrl(request, "");
                // Only placeholders 2 to 8 appear in the pattern. Tenant T, uuid U, app A, flow F,
                // type FT and embed "true" give
                // /tn/T/u/U/app/A/flow/F?typeId=FT&edit=true&embed=true&showview=flow-view; any
                // other embed value leaves embed= empty.
                editFormNextPageUrl = editFormNextPageUrl + MessageFormat.format("/tn/{6}/u/{2}/app/{3}/flow/{4}?typeId={5}&edit=true&embed={7}&showview={8}",
                                                                                          request.getContextPath(), request.getServletPath(), user.getUuid(),
                                                                                          app.getId(), editingFlow.getId(),
                                                                                          editingFlow.getType().getId(), user.getTenant().getId(),
                                                                                          "true".equals(newCa.getEmbed()) ? "true" : "", "flow-view"
                                                                                         );
                newCa.setEditFormNextPageUrl(editFormNextPageUrl);
            }
            // The old editing form's configuration is then copied onto the new default form, after
            // the flow branch has set its flow, activity type and next page.
            ConfigurationUtil.setupInstanceFromAdapter(ConfigurationAdapter.get(editingForm),
                                                       newEditingFormType.getDefaultForm());
            // The session's CSRF key is stored in the new form's bucket, where it is null if the
            // session has none.
            String csrfSecretKey = (String)request.getSession().getAttribute("csrf_secret_key");
            GenericBucketAdapter.get(newEditingFormType.getDefaultForm()).setValue("csrf_secret_key", csrfSecretKey);
            return newEditingFormType.getDefaultForm();

        }
        catch(Exception e)
        {
            // A failure here is wrapped in a ServletException after the commit has already taken
            // effect.
            throw new ServletException(e);
        }
    }

    /**
     * Chooses the back link. A configured back URL wins over the obvefen.back.url parameter. If
     * the chosen URL passes hasWebScheme, it is exposed with device parameters and stored on the
     * configuration. Otherwise a task configuration gets a URL built by UiUtil for selectedTask,
     * styled by its colour scheme when one is set; any other configuration gets no back URL.
     */
    public static void setupBackUrl(HttpServletRequest request, String selectedTask, String locale, ConfigurationAdapter fc, boolean tablet) throws UnsupportedEncodingException {
        String backUrl = fc.getBackUrl() != null && fc.getBackUrl().length() > 0 ?
                         fc.getBackUrl() :
                         request.getParameter("obvefen.back.url");
        if(backUrl != null && backUrl.length() > 0 && hasWebScheme(backUrl)) {
            request.setAttribute("obvefen.back.url",
                                 Utilities.addDeviceParam(request, fc, backUrl));
            // The configuration keeps the URL without the device parameter that the request
            // attribute received.
            fc.setBackUrl(backUrl);
        }
        else if(fc.isTask()) {
            backUrl = UiUtil.setupBackUrl(request, selectedTask, locale, tablet,
                                          (fc.getColorScheme() != null) ? LoadCurrentThemeFilter.getStyleId(fc.getColorScheme()) : null);
            fc.setBackUrl(backUrl);
        }
    }


    /**
     * Tells whether the url is relative or uses the http or https scheme.
     */
    private static boolean hasWebScheme(String url) {
        String u = url.replaceAll("[\\x00-\\x20]", "");
        int colon = u.indexOf(':');
        // A URL without any colon is relative and accepted.
        if (colon < 0) {
            return true;
        }
        String scheme = u.substring(0, colon);
        // A /, ? or # before the first colon means the colon lies in a path, query or fragment, so
        // the URL still counts as relative. For example /a/b?t=1:2 is accepted.
        if (scheme.indexOf('/') >= 0 || scheme.indexOf('?') >= 0 || scheme.indexOf('#') >= 0) {
            return true;
        }
        // Otherwise only http and https pass, in any letter case. mailto:x returns false.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Removes a cached form by an id that may belong to either an editing form type or a form
     * instance. The editing holder, found through the derived editing id, is tried first. Only
     * when none was removed is the instance holder removed under the subject, and a missing
     * instance holder is not reported.
     */
    public static void disposeForm(Subject subject, HttpServletRequest request, Tenant tenant, User owner, Application app, String formId)
    {
        // the id may belong to an editing form type or to a form instance; try the editing one first
        String editingFormId = Utilities.getEditingFormId(request, tenant, owner, app, formId);
        if (CollectionManager.get().removeByExtId(FormTypeHolder.class, tenant.getId(), editingFormId) == null) {
            FormResource.LOGGER.debug("Dispose using form {}", formId);
            CollectionManager.get().remove(subject, FormHolder.class, tenant.getId(), formId);
        } else {
            FormResource.LOGGER.debug("Dispose editing form {}", editingFormId);
        }
    }

    /**
     * Builds the warning part of a commit-and-test reply. saveWarning is true with warningType
     * form-mapping when the form type, or the flow type for flow forms, has a mapping error.
     * Otherwise it is true with gen-form-precondition on the first failed generated-form
     * precondition, and false if none fails. Any failure, including a type that is not a
     * FormGenerationContainer, becomes a ServletException.
     */
    private static JSONObject getSaveWarnings(Form form) throws ServletException {
        JSONObject responseJson = new JSONObject();
        try {
            FormGenerationContainer fgc = (FormGenerationContainer)form.getType();
            ConfigurationAdapter ca = ConfigurationAdapter.get(form);
            if (ca.getFlow() != null) {
                fgc = (FormGenerationContainer) ca.getFlow().getType();
            }

            // A mapping error takes precedence over failed generated form preconditions.
            if(!fgc.hasMappingError()) {
                 responseJson.put("saveWarning", false);
                 for (RuleValidator.RuleValidationResults result : RuleValidator.validateGenFormPreconditions(form)) {
                     if(!result.isValidationPassed()) {
                         responseJson.put("saveWarning", true);
                         responseJson.put("warningType", "gen-form-precondition");
                         break;
                     }
                 }
            } else {
                 responseJson.put("saveWarning", true);
                 responseJson.put("warningType", "form-mapping");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
        return responseJson;
    }
}
