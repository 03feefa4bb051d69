package com.galranex.forms.web;

import com.obvefen.forms.ShareFormOrFlowResource;
import com.obvefen.http.HttpClientHolder;
import com.obvefen.locale.Locales;
import com.obvefen.security.ControlSignResource;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.SubjectUtil;
import com.obvefen.signature.Signature;
import com.obvefen.signature.SignatureFactory;
import com.obvefen.upgrade.Upgrade;
import com.obvefen.util.MimeUtil;
import com.galranex.forms.core.RequestSanitizingFilter;
import com.galranex.forms.core.ResourceContainer;
import com.galranex.forms.flow.formgen.FormGenerationAdapter;
import com.galranex.forms.rule.executor.RuleExecutor;
import com.galranex.forms.rule.util.ConstantRules;
import com.galranex.forms.rule.util.RuleValidator;
import com.galranex.forms.service.FormsServiceUtil;
import com.galranex.forms.service.UserLoader;
import com.galranex.forms.storage.Persister;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.submission.service.QueryParameters;
import com.galranex.forms.submission.util.SubmissionsUtil;
import com.galranex.forms.ui.util.ResourceKey;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.FormThreadPool;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.RuleThreadPool;
import com.galranex.util._DataResolver;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(path="/web")
public class ApplicationContainer extends ResourceContainer {

    /**
     * The logger name is a fixed string rather than this class's name, so logging configuration
     * must use that string.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.ApplicationContainer");

    /**
     * These statics keep their initializers until configure overwrites them.
     */
    public static boolean enableGoogleGadget = false;

    /** show user tenant input field in the login html */
    private static boolean showLoginTenant = false;

    /** show forgot password link in the login html */
    private static boolean showLoginForgotPassword = true;

    private static boolean forceHttps = false;

    /** show/hide the reports to option in user edit page */
    private static boolean enableUserReportsTo = false;

    private static String loginUsernamePlaceholder;

    private static String templatesVideoId;
    private static String obvefenWhatsNewVersion;
    private static String securityServiceUrl;
    private static String securityLicenseUrl;
    private static String loginRedirectUrl;
    private static String userExpiredRedirectUrl;
    private static boolean httpCompressionEnabled = true;
    
    private static String appCuesFileName;

    public static String TEMPLATES_USER = null;
    public static String GOOGLE_MAPS_API_KEY = null;

    // App cues enabled or not
    private static boolean appCuesEnabled = false;

    // Map of all the tour ids
    private static Map<String, String> toursMap = new HashMap<String, String>();

    /**
     * Attribute keys for storing and looking up users, roles, tenants and the subject. Readers
     * must use the same strings.
     */
    public static final String USER_ATTRIBUTE = "com.galranex.forms.user.User";
    public static final String GLOBAL_USER_ATTRIBUTE = "com.galranex.forms.global.user.User";
    public static final String USERS_ATTRIBUTE = "com.galranex.forms.user.Users";
    public static final String ROLE_ATTRIBUTE = "com.galranex.forms.user.Role";
    public static final String ROLES_ATTRIBUTE = "com.galranex.forms.user.Roles";
    public static final String TENANT_ATTRIBUTE = "com.galranex.forms.user.Tenant";
    public static final String TENANTS_ATTRIBUTE = "com.galranex.forms.user.Tenants";
    public static final String TENANT_ADMIN_USER_ATTRIBUTE = "tenantAdminUser";
    public static final String TENANT_ADMIN_FOUND_ATTRIBUTE = "tenantAdminFound";
    public static final String FREVVOUSER_ATTRIBUTE = "obvefenUser";
    public static final String CURRENTUSER_ATTRIBUTE = "currentUser";
    public static final String CURRENTTENANT_ATTRIBUTE = "currentTenant";

    public static final String OBVEFEN_ADMIN_ATTRIBUTE = "obvefenAdmin";
    public static final String TENANT_ADMIN_ATTRIBUTE = "tenantAdmin";
    public static final String OBVEFEN_DESIGNER_ATTRIBUTE = "obvefenDesigner";
    public static final String OBVEFEN_PUBLISHER_ATTRIBUTE = "obvefenPublisher";
    public static final String APP_USER_ATTRIBUTE = "appUser";

    /** Subject attribute name. */
    public static final String SUBJECT_ATTRIBUTE = "com.obvefen.security.Subject";

    public static final String CURRENT_SUBJECT_ATTRIBUTE = "currentSubject";
    public static final String CURRENT_SUBJECT_OBJECT_ATTRIBUTE = "currentSubjectObject";
    public static final String CURRENT_SUBJECT_TENANT_ATTRIBUTE = "currentSubjectTenant";

    /**
     * Reads servlet context parameters into static settings, once at startup. Steps that depend on
     * earlier ones appear later: signature setup, then tenant loading, then per-tenant security
     * managers.
     */
    public static void configure(final ServletContext context) throws ServletException {
    	
        final Persister persister = PersisterManager.getPersister();

        Locales.load();
        _DataResolver.load();

        // The default login tenant id is replaced only when the parameter is present.
        String s = getContextParam(context, "obvefen.default.login.tenant.id");
        if (s != null) {
            com.galranex.util.Constants.DEFAULT_LOGIN_TENANT_ID = s;
        }

        // Only the exact, case-sensitive string "true" enables this. Any other value leaves the
        // default of false.
        s = getContextParam(context, "obvefen.login.show.tenant", "false");
        if ("true".equals(s))
            showLoginTenant = true;

        // Only the exact string "false" disables the link. Any other value keeps it shown.
        s = getContextParam(context, "obvefen.login.forgot.password.enabled", "true");
        if ("false".equals(s))
            showLoginForgotPassword = false;
        
        s = getContextParam(context, "obvefen.templates.video.id", "true");
        if (s != null)
            templatesVideoId = s;

        // User id encoding is on only for an exact "true".
        SubjectUtil.setEncodeUserId(getContextParam(context, "obvefen.encode.userid", "false").equals("true"));
        loginUsernamePlaceholder = getContextParam(context, "obvefen.login.username.placeholder", "user@tenant");
        obvefenWhatsNewVersion = getContextParam(context, "obvefen.whatsnew.version");
        //CaptchaResource
        if (getContextParam(context, "obvefen.recaptcha.sitekey") != null) {
            CaptchaResource.setRecaptchaSiteKey(getContextParam(context, "obvefen.recaptcha.sitekey"));
        }
        if (getContextParam(context, "obvefen.recaptcha.secretkey") != null) {
            CaptchaResource.setRecaptchaSecretKey(getContextParam(context, "obvefen.recaptcha.secretkey"));
        }
        // A Boolean lookup with a null default, so an absent value leaves host verification
        // unchanged.
        if (getContextParam(context, "obvefen.recaptcha.hostcheck", Boolean.class, null) != null) {
            CaptchaResource.setVerifyHost(getContextParam(context, "obvefen.recaptcha.hostcheck",Boolean.class,null).booleanValue());
        }

        // Force https
        s = getContextParam(context, "obvefen.force.https", "false");
        if ("true".equals(s))
            forceHttps = true;

        // When present, any value other than "true" sets force-readonly to false. When absent, the
        // current setting is kept.
        if (getContextParam(context, "obvefen.template.force-readonly") != null) {
            setForceReadOnly("true".equals(getContextParam(context, "obvefen.template.force-readonly")));
        }
        
        if (getContextParam(context, "obvefen.document.generate.typeid") != null) {
            setGenerateTypeId("true".equals(getContextParam(context, "obvefen.document.generate.typeid")));
        }
        // The strategy is set even when the parameter is absent, in which case it is null.
        setGenerateTypeIdStrategy(getContextParam(context, "obvefen.document.generate.typeid.strat", null));         
        
        // The same core size is applied to both the form and the rule pools. Integer.valueOf
        // throws NumberFormatException on a non-numeric value, which ends configure.
        if( getContextParam(context,"obvefen.threadpool.coresize") != null) {        
            FormThreadPool.setCorePoolSize(Integer.valueOf(getContextParam(context,"obvefen.threadpool.coresize")));        
            RuleThreadPool.setCorePoolSize(Integer.valueOf(getContextParam(context,"obvefen.threadpool.coresize")));        
        }
        if( getContextParam(context,"obvefen.threadpool.maxsize",null) != null) {        
            FormThreadPool.setMaxPoolSize(Integer.valueOf(getContextParam(context,"obvefen.threadpool.maxsize")));        
            RuleThreadPool.setMaxPoolSize(Integer.valueOf(getContextParam(context,"obvefen.threadpool.maxsize")));        
        }
        if( getContextParam(context,"obvefen.threadpool.keepAliveTime") != null) {        
            FormThreadPool.setKeepAliveTime(Integer.valueOf(getContextParam(context,"obvefen.threadpool.keepAliveTime")));        
            RuleThreadPool.setKeepAliveTime(Integer.valueOf(getContextParam(context,"obvefen.threadpool.keepAliveTime")));        
        }

        // The user loader pool is sized separately from the form and rule pools.
        if( getContextParam(context,"obvefen.threadpool.userloader.coresize") != null) {
            UserLoader.UserLoaderThreadPool.setCorePoolSize(Integer.valueOf(getContextParam(context,"obvefen.threadpool.userloader.coresize")));
        }
        if( getContextParam(context,"obvefen.threadpool.userloader.maxsize",null) != null) {
            UserLoader.UserLoaderThreadPool.setMaxPoolSize(Integer.valueOf(getContextParam(context,"obvefen.threadpool.userloader.maxsize")));
        }
        if( getContextParam(context,"obvefen.threadpool.userloader.keepAliveTime") != null) {
            UserLoader.UserLoaderThreadPool.setKeepAliveTime(Integer.valueOf(getContextParam(context,"obvefen.threadpool.userloader.keepAliveTime")));
        }
        
        if(getContextParam(context,"obvefen.userloader.maxUserLoadSize") != null) {
            UserLoader.setMaxUsersAllowed(Integer.valueOf(getContextParam(context,"obvefen.userloader.maxUserLoadSize")));
        }

        if(getContextParam(context,"obvefen.userloader.batchSize") != null) {
            UserLoader.setUserLoadBatchSize(Integer.valueOf(getContextParam(context,"obvefen.userloader.batchSize")));
        }
        
        if(getContextParam(context,"obvefen.rule.validation.timeout") != null) {
            RuleValidator.setValidationTimeout(Long.valueOf(getContextParam(context,"obvefen.rule.validation.timeout")));
        }

        // The refresh period is parsed as a Long. A non-numeric value throws and stops configure.
        if(getContextParam(context,"obvefen.tenant.reload.time") != null) {
            UserUtil.setTenantRefreshPeriod(Long.valueOf(getContextParam(context,"obvefen.tenant.reload.time")));
        }
        
        /**
         * JavaScript Rule init
         */
        RuleExecutor.init("includes.js", context.getResourceAsStream("/WEB-INF/rules/includes.js"));
        RuleValidator.initRuleValidator(context);

        s = getContextParam(context, "obvefen.mobile.debug", "false");
        if ("true".equals(s))
            FormsServiceUtil.setMobileDebug(true);

        s = getContextParam(context, "obvefen.actions.debug", "false");
        if ("true".equals(s))
            Utilities.setActionDebug(true);

        // perform doc action on flow save
        s = getContextParam(context, "obvefen.flows.docaction.on.save", "false");
        if ("true".equals(s))
            setPerformDocActionOnFlowSave(true);

        // save on navigation
        s = getContextParam(context, "obvefen.flows.save.on.navigation", "false");
        if ("true".equals(s))
            setSaveOnNavigation(true);

        // if true set a new version on form save
        s = getContextParam(context, "obvefen.flows.save.new.version", "true");
        if ("true".equals(s))
            setSaveNewVersion(true);

        // enable generating a random flow path
        s = getContextParam(context, "obvefen.flows.enable.random", "false");
        if ("true".equals(s))
            setEnableRandomFlows(true);

        // Both branches set the flag explicitly. The default "true" enables saving before PDF
        // mapping.
        s = getContextParam(context, "obvefen.form.save.on.mapping" , "true");
        if  ("true".equals(s))
        {
            setSaveFormBeforePDFMapping(true);
        }
        else 
        {
            setSaveFormBeforePDFMapping(false);
        }

        s = getContextParam(context, "obvefen.unsaved.warning" , "false");
        if  ("true".equals(s))
        {
            setUnsavedChangesWarning(true);
        } else 
        {
            setUnsavedChangesWarning(false);
        }
        // default is 10
        s = getContextParam(context, "obvefen.pdf.mappping.maxoccurs.limit" ,"10");
        if (s != null) {
            FormGenerationAdapter.setMaxOccursLimit(Integer.valueOf(s));
        }

        // enable http/wait/notify action/link
        s = getContextParam(context, "obvefen.flows.enable.httpwaitnotify" , "false");
        if  ("true".equals(s))
            setEnableHttpWaitNotify(true);

        // enable user id route
        s = getContextParam(context, "obvefen.enable.userid.route" , "true");
        if  ("false".equals(s))
            setEnableUserIdRoute(false);

        // get the Google Maps API KEY
        s = getContextParam(context, "obvefen.google.maps.apikey");
        // An empty string is treated the same as an absent key.
        if (s != null && s.length() != 0)
            GOOGLE_MAPS_API_KEY = s;

        // print view preference
        s = getContextParam(context, "obvefen.print.view.preference", null);
        if (s != null) {
            FormsUtil.setPrintPreference(s);
        }

        // attachment max size
        s = getContextParam(context, "obvefen.attachment.maxsize");
        if (s != null) {
            Utilities.setDefaultMaxAttachmentSize(Integer.valueOf(s));
        }

        // obvefen.forms.server.external.url
        s = getContextParam(context, "obvefen.forms.server.external.url");
        if (s != null && s.length() > 0) {
            try {
                URI uri = new URI(s);
                if (uri.getScheme() != null && uri.getAuthority() != null) {
                    // only care about scheme "://" authority
                    // if there is some invalid path, etc, ignore it
                    setFormsServerExternalUrl(new URI(uri.getScheme() + "://" + uri.getAuthority()));
                } else {
                    LOGGER.warn("Ignoring invalid {} parameter: {}", "obvefen.forms.server.external.url", s);
                }
            } catch (URISyntaxException e) {
                LOGGER.warn("Ignoring invalid {} parameter: {}", "obvefen.forms.server.external.url", s);
            }
        }

        // Forms/Flows share allowed options
        s = getContextParam(context, "obvefen.share.options");
        if (s != null) {
            ShareFormOrFlowResource.initialize(s);
        }

        // Defaults are a 30000 ms connect timeout, a 30000 ms socket timeout, 20 pooled
        // connections in total and 2 per host.
        HttpClientHolder.initialize(
                getContextParam(context,"http.connection.timeout",Integer.class,Integer.valueOf(30000)) /* 30 seconds in ms */
                ,getContextParam(context,"http.socket.timeout",Integer.class,Integer.valueOf(30000)) /* 30 seconds in ms */
                ,getContextParam(context,"http.connection-manager.max-total",Integer.class,Integer.valueOf(20))
                ,getContextParam(context,"http.connection-manager.max-per-host",Integer.class,Integer.valueOf(2))
                ,getContextParam(context,"obvefen.certificate.signature",Boolean.class,Boolean.valueOf(false)));

        getContextParam(
                context
                ,"http.authentication.preemptive"
                ,Boolean.class
                ,Boolean.valueOf(false)
                ).booleanValue();
        HttpClientHolder.setGlobalCredentials(context.getResourceAsStream("/WEB-INF/httpclient-auth.properties"));
        ConstantRules.setXmlCatalogResolver(getCatalogResolver());
        PersisterManager.getPersister().loadTypes();

        Constants.JUL_1_2007.set(2007,6,1,0,0,0);

        // Download URLs and the database are initialized only when not running standalone.
        if (!isStandalone())
            initDownloadUrlsAndDb(context);

        initConnectors(context);

        s = getContextParam(context, "obvefen.embed");
        if ("true".equals(s))
            Utilities.setEmbed(true);

        s = getContextParam(context, "obvefen.templates.user");
        if (s != null && s.length() > 0) {
            TEMPLATES_USER = s;
        }

        String secretKeyBase64 = getContextParam(context, "obvefen.apikey.secretkey", null);
        if (secretKeyBase64 != null) {
            ResourceKey.setSecretKey(secretKeyBase64);
        }

        // custom signature class
        s = getContextParam(context, "obvefen.signature.class");
        // The class name has to be set before getSignature is called. The store, data source and
        // key location are all applied before initialize.
        if (s != null) {
            SignatureFactory.setSignatureClassName(s);
        }
        Signature sig = SignatureFactory.getSignature();

        sig.setDefaultStore(persister);

        // custom signature key store data source.
        s = getContextParam(context, "obvefen.signature.key.datasource");
        if (s != null) {
            sig.setDataSourceName(s);
        }

        // key rings
        s = getContextParam(context, "obvefen.signature.key.location");
        if (s != null) {
            sig.setKeyLocation(s);
        }

        // initialize
        sig.initialize();
        // A keypair is generated only when initialize leaves no private key.
        if (sig != null && sig.getPrivateKey() == null) {
            LOGGER.info("Automatically generating signature keypair");
            sig.generateKeys();
        }

        // date format
        s = getContextParam(context, "obvefen.signature.date.format");
        // Without a configured pattern the date format falls back to "d MMM yyyy, z".
        if(s != null){
            ControlSignResource.setDateFormat(s);
        } else {
            ControlSignResource.setDateFormat("d MMM yyyy, z");
        }

        // user name case
        s = getContextParam(context, "obvefen.login.userid.case");
        if (s != null) {
            LoginResource.setUserIdCase(s);
        }

        s = getContextParam(context, "obvefen.login.redirect.url");
        if (s != null) {
            loginRedirectUrl = s;
        }

        s = getContextParam(context, "obvefen.user-expired.redirect.url");
        if (s != null) {
            userExpiredRedirectUrl = s;
        }

        // security service
        s = getContextParam(context, "obvefen.security.service");
        if (s != null) {
            securityServiceUrl = s;
        }

        // security license
        s = getContextParam(context, "obvefen.security.license");
        if (s != null) {
            securityLicenseUrl = s;
        }

		// enable google gadget
		s = getContextParam(context, "obvefen.enable.google.gadget");
		// The gadget is enabled only for an exact "true".
		if ("true".equals(s)) {
			enableGoogleGadget = true;
		}

		// show the reports to field in user edit page
		s = getContextParam(context, "obvefen.enable.user.reports.to");
		if ("true".equals(s)) {
			enableUserReportsTo = true;
		}

        // override default link value - link fields only
		s = getContextParam(context, "obvefen.link.default.url");
		if (s != null) {
			com.galranex.util.Constants.LINK_DEFAULT_VALUE = s;
		}
		
        // xss.clean forms and grid rows
        s = getContextParam(context, "obvefen.xss.clean");
        // Cleaning stays on unless the value is exactly "false". The container and FormsUtil
        // receive the same setting.
        if ("false".equals(s)) {
            setCleanXss(false);
            FormsUtil.setCleanXss(false);
        }
        
        // xss.clean labels also
        s = getContextParam(context, "obvefen.xss.clean.labels");
        // Label cleaning follows the same rule: only an exact "false" turns it off, in both
        // places.
        if ("false".equals(s)) {
            setCleanXssFromLabels(false);
            FormsUtil.setCleanXssInLabels(false);
        }
        
        s = getContextParam(context, "obvefen.xss.exempt.params", "");
        if (s.length() > 0) {
        	// split drops trailing empty strings, so a value made only of commas, such as ",,",
        	// gives an empty array and adds nothing. Entries are not trimmed, so "a, b" adds " b"
        	// with its leading space.
        	String[] additionalExemptParameters = s.split(",");
        	if (additionalExemptParameters.length > 0) {
        		RequestSanitizingFilter.addExemptParameters(additionalExemptParameters);
        	}
        }
        
        s = getContextParam(context, "obvefen.http.compression");
        if(s != null){
            // Unlike most flags here, this comparison ignores case. Any value other than "true"
            // turns compression off, and an absent value keeps the default of on.
            httpCompressionEnabled = "true".equalsIgnoreCase(s);
        }
        
        s = getContextParam(context, "http.includecontextheaders");
        if (s != null) {
        	FormsUtil.httpIncludeContextHeaders = "true".equalsIgnoreCase(s);
        }

        UserUtil.setStandalone(isStandalone());
        // load the tenant list into memory
        try {
            // Failing to load the tenant list, or finding no global user, aborts configuration
            // with a ServletException. The standalone flag is set on UserUtil just before the
            // load.
            persister.loadTenantList();
        } catch (IOException e) {
            throw new ServletException("Could not load tenant list", e);
        }
        if (getGlobalUser() == null)
            throw new ServletException("Could not find global user for tenant: " + UserUtil.getDefaultTenant());

        // install the class that will be used from now on.
        s = getContextParam(context, "obvefen.security.manager.class");
        // This must run before the tenant loop below, because that loop creates each tenant's
        // security manager from this class name.
        if (s != null && s.length() > 0) {
            SecurityManagerFactory.setDEFAULT_SECURITY_MANAGER_CLASS_NAME(s);
        }

        // upgrade each tenant and create its security manager
        for (Object o : UserUtil.getTenantList().getTenants()) {
            Tenant t = (Tenant) o;
            try {
                Upgrade.upgradeTenant(t);
                // check that it is possible to create the security manager for each tenant
                SecurityManagerFactory.getSecurityManager(t);
            } catch (Exception e) {
                LOGGER.error("Security Manager creation for tenant " + t.getId() + " failed.", e);
            }
        }

        String maxResults = getContextParam(context, "obvefen.submission.maxresults", null);
        if (maxResults != null) {
            QueryParameters.setDefaultMaxResults(Integer.valueOf(maxResults));
        }

        // disable verification unless enabled
        if (!"true".equals(getContextParam(context, "obvefen.submission.verification", "false")))
        {
            SubmissionsUtil.setVerify(false);
        }

        // instantiate the FormSubmissionService unless submission is disabled
        if(!"true".equals(getContextParam(context, "obvefen.submission.disabled", "false")))
        {
            getFormSubmissionService(); 
        }
        getTemplatesService();

        // submission edit link
        if (!"true".equals(getContextParam(context, "obvefen.submission.edit.link", "false")))
        {
            SubmissionsResource.setShowEditLink(true);
            SubmissionsResource2.setShowEditLink(true);
        }
        
        // get extra file types if any
        String fileTypes = getContextParam(context, "obvefen.upload.file.types");
        if (fileTypes != null && fileTypes.trim().length() > 0) {
            // The property key is built from the lowercased file type with spaces turned into
            // underscores. For example, "Visio Drawing" reads
            // obvefen.upload.file.type.visio_drawing.mimes. Other characters are left unchanged.
            for (String fileType : fileTypes.trim().split(",")) {
                fileType = fileType.trim();
                String fileTypePropName = fileType.toLowerCase().replace(" ", "_");
                MimeUtil.addFileTypeMimes(fileType, getContextParam(context, "obvefen.upload.file.type." + fileTypePropName + ".mimes"));
            }
        }

        // If app cues enabled get the list of tours
        if ("true".equals(getContextParam(context, "appcues.enabled", "false"))) {
        	setAppCuesEnabled(true);
        	String appCuesFileName = getContextParam(context, "appcues.tours.file");
	        if (appCuesFileName != null && appCuesFileName.trim().length() > 0)
	        	setAppCuesFileName(appCuesFileName);
	        
        	initializeToursMap();
        }
    }
    
}
