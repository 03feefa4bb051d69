package com.galranex.forms.web;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.core.Mapper;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.RequestSanitizingFilter;
import com.galranex.forms.core.ResourceContainer;
import com.galranex.forms.core.ResourceException;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.flow.formgen.FormGenerationAdapter;
import com.galranex.forms.rule.executor.RuleExecutor;
import com.galranex.forms.rule.util.ConstantRules;
import com.galranex.forms.rule.util.RuleValidator;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.service.FormsServiceUtil;
import com.galranex.forms.service.UserLoader;
import com.galranex.forms.servlet.ObvefenContextListener;
import com.galranex.forms.storage.Persister;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.PersisterImpl;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.submission.service.FormServicesFactory;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.service.QueryParameters;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.submission.util.IllegalSubmissionAccessException;
import com.galranex.forms.submission.util.SubmissionsUtil;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.HttpInvokerImpl;
import com.galranex.forms.ui.util.HttpServletResponseBuffer;
import com.galranex.forms.ui.util.ObvefenServletException;
import com.galranex.forms.ui.util.ResourceKey;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.util.FormThreadPool;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.RuleObserver;
import com.galranex.forms.util.RuleThreadPool;
import com.galranex.util.FileUtil;
import com.galranex.util.SystemUtil;
import com.galranex.util._DataResolver;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;
import com.obvefen.connectors.ConnectorsUtil;
import com.obvefen.flows.service.EscalationService;
import com.obvefen.forms.ShareFormOrFlowResource;
import com.obvefen.forms.pdf.PdfGenerator;
import com.obvefen.forms.pdf.PdfUtil;
import com.obvefen.forms.pdf.SnapshotFactory;
import com.obvefen.http.HttpClientHolder;
import com.obvefen.locale.Locales;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.security.ControlSignResource;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.security.SubjectUtil;
import com.obvefen.security.oauth.DefaultOAuth2RestTemplate;
import com.obvefen.security.service.LicenseMonitor;
import com.obvefen.service.MailService;
import com.obvefen.signature.Signature;
import com.obvefen.signature.SignatureFactory;
import com.obvefen.upgrade.Upgrade;
import com.obvefen.util.MimeUtil;
import com.obvefen.util.Version;
import java.awt.Font;
import java.awt.FontFormatException;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import javax.activation.DataSource;
import javax.annotation.PreDestroy;
import javax.mail.Session;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.xerces.util.XMLCatalogResolver;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.xhtmlrenderer.pdf.TrueTypeUtil;

/**
 * Controller mapped under /web. Declares the logger and the names of the configuration
 * parameters read from the application settings.
 *
 * Handler paths declared in this class are resolved under the "/web" prefix.
 *
 * A central place to store the application resources
 *
 * The settings below are static, so one value applies to every request and every instance of this
 * controller in the JVM.
 */
@Controller
@RequestMapping(value = ("/web"))
public class ApplicationContainer extends ResourceContainer
{

    /** Attaches the routing tree below /web (com.galranex.forms.web.routes), /checkconfig included. */
    public ApplicationContainer(ConfigurationResource configResource) {
        attach(new com.galranex.forms.web.routes.RootRoutes(configResource).build());
    }

    /**
     * The logger is looked up by a fixed string, not by ApplicationContainer.class, so its
     * category does not follow this class's package or name if either changes. To change this
     * logger's level, logging configuration has to use that exact string. The logger is public, so
     * other classes may log under the same category.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.ApplicationContainer");

    /** Title of the page (render in <title> tag) */
    public static final String PARAMETER_PAGE_TITLE = "obvefen.page.title";

    /** URL of the CSS used to style the application screens. */
    public static final String PARAMETER_CSS_URL = "obvefen.css.url";
    /** URL of the homepage used for branding (main logo will be linked to this URL). */
    public static final String PARAMETER_HOME_URL = "obvefen.home.url";
    /** URL of the image that will be rendered as logo at the top right corner of the screen. */
    public static final String PARAMETER_LOGO_URL = "obvefen.logo.url";
    /** URL of the Online Help and Documentation service used for branding. */
    public static final String PARAMETER_DOCS_URL = "obvefen.docs.url";
    /** URL of the Support service used for branding. */
    public static final String PARAMETER_HELP_URL = "obvefen.help.url";
    /** Product name displayed in the application screens. */
    public static final String PARAMETER_PRODUCT_NAME = "obvefen.product.name";
    /** Vendor name displayed in the application screens. */
    public static final String PARAMETER_COPYRIGHT = "obvefen.copyright";
    /** URL of the license contract displayed in the About Us dialog. */
    public static final String PARAMETER_LICENSE_URL = "obvefen.license.url";
    /**
     * Pipe (|) separated link and label. The label will be shown in the top navigation bar, and
     * the link will be used as destination.
     */
    public static final String PARAMETER_DOWNLOADS_MENU = "obvefen.downloads.menu";
    /**
     * Pipe (|) separated link and label. The label will be shown in the top navigation bar, and
     * the link will be used as destination.
     */
    public static final String PARAMETER_TEMPLATES_MENU = "obvefen.templates.menu";
    /**
     * Pipe (|) separated link and label. The label will be shown in the top navigation bar, and
     * the link will be used as destination.
     */
    public static final String PARAMETER_CONTACT_MENU = "obvefen.contact.menu";
    /** Email to be used in the 'Contact Us' menu option instead of the default link. */
    public static final String PARAMETER_CONTACT_EMAIL = "obvefen.contact.email";
    /** URL to be used in the 'Contact Us' menu option instead of the default link. */
    public static final String PARAMETER_CONTACT_URL = "obvefen.contact.url";
    /** Product version. */
    public static final String PARAMETER_OBVEFEN_VERSION = "obvefen.version";
    /**
     * Settings key for the product revision, read next to the version key above. Every public
     * String constant here is a compile-time constant, so classes that use it keep their own copy
     * of the text. Changing a value means recompiling those classes, and settings stored under the
     * old name are no longer found.
     */
    public static final String PARAMETER_OBVEFEN_REVISION = "obvefen.revision";

    /**
     * URL to be used in link controls by default (i.e. when the
     * default attribute is not specified in the rules associated with the control).
     */
    public static final String PARAMETER_LINK_CONTROL_DEFAULT_URL = "obvefen.link.default.url";

    /** Preference for the print view format. */
    public static final String PARAMETER_PRINT_VIEW_PREFERENCE = "obvefen.print.view.preference";

    /** Class for the branding functionality. */
    public static final String PARAMETER_OEM_BRANDING_CLASS = "obvefen.oem.branding.class";

    /** Display page breaks in designer. */
    public static final String PARAMETER_DESIGNER_SHOWPAGEBREAKS = "obvefen.designer.showPageBreaks";

    /** Formatted String with the wizards to enable / disable for form actions. */
    public static final String PARAMETER_FORM_ACTION_WIZARDS = "obvefen.formaction.wizards";

    /** Formatted String with the wizards to enable / disable for error actions. */
    public static final String PARAMETER_ERROR_ACTION_WIZARDS = "obvefen.erroraction.wizards";

    /** Formatted String with the wizards to enable / disable for document actions. */
    public static final String PARAMETER_DOC_ACTION_WIZARDS = "obvefen.docaction.wizards";

    /** Formatted String with the wizards to enable / disable for document actions URIs. */
    public static final String PARAMETER_DOC_URI_WIZARDS = "obvefen.docuri.wizards";

    /** Formatted String with the wizards to enable / disable for Flow approval Task form actions. */
    public static final String PARAMETER_FLOW_FORM_ACTION_WIZARDS = "obvefen.flows.formaction.wizards";

    /** Formatted String with the wizards to enable / disable for Flow approval Task error actions. */
    public static final String PARAMETER_FLOW_ERROR_ACTION_WIZARDS = "obvefen.flows.erroraction.wizards";

    /** Formatted String with the wizards to enable / disable for Flow approval Task document actions. */
    public static final String PARAMETER_FLOW_DOC_ACTION_WIZARDS = "obvefen.flows.docaction.wizards";

    /** Formatted String with the wizards to enable / disable for Flow approval Task document actions URIs. */
    public static final String PARAMETER_FLOW_DOC_URI_WIZARDS = "obvefen.flows.docuri.wizards";

    /** URL of the Confluence server. */
    public static final String PARAMETER_CONFLUENCE_SERVER_URL = "obvefen.confluence.server.url";

    /** Signature rendering class for the 'Sign' button.*/
    public static final String PARAMETER_SIGNATURE_CLASS = "obvefen.signature.class";

    /** Date Format to display in the signing image that will be inserted into the form on click of the Sign button.*/
    public static final String PARAMETER_DATE_FORMAT = "obvefen.signature.date.format";

    /** Key location. */
    public static final String PARAMETER_KEY_LOCATION = "obvefen.signature.key.location";

    /** Jndi data source resource/connection pool name. */
    public static final String PARAMETER_KEY_DATASOURCE = "obvefen.signature.key.datasource";

    /** Security manager class. */
    public static final String PARAMETER_SECURITY_MANAGER_CLASS = "obvefen.security.manager.class";

    /** Class name of the Security Service used to authenticate users. */
    public static final String PARAMETER_SECURITY_SERVICE = "obvefen.security.service";

    /**
     * If not null, it represents the license context used to validate the licenses provided to the users.
     */
    public static final String PARAMETER_SECURITY_LICENSE = "obvefen.security.license";

    /** Default Tenant ID displayed in the login page. */
    public static final String PARAMETER_DEFAULT_LOGIN_TENANT_ID = "obvefen.default.login.tenant.id";

    /** If true, the 'Tenant ID' field will be displayed in the login page. */
    public static final String PARAMETER_SHOW_LOGIN_TENANT = "obvefen.login.show.tenant";

    /** If true, a 'Forgot Password' link will be displayed in the login page. */
    public static final String PARAMETER_LOGIN_FORGOT_PASSWORD = "obvefen.login.forgot.password.enabled";

    /** Specify username e-mail address placeholder on login page. */
    public static final String PARAMETER_LOGIN_USERNAME_PLACEHOLDER = "obvefen.login.username.placeholder";

    /** Force HTTPS mode. */
    public static final String PARAMETER_FORCE_HTTPS = "obvefen.force.https";

    /** Module product code to be used to restrict the modules available for specific licenses. */
    public static final String PARAMETER_P_LIC = "obvefen.security.p_lic";

    /** If true, escape userID to be in compliance with URI specification to prevent incorrect http redirect. */
    public static final String PARAMETER_ENCODE_USERID = "obvefen.encode.userid";

    /** If true, perform Flow approval task Document actions for manual saves of submissions. */
    public static final String PARAMETER_FLOW_PERFORM_DOC_ACTION_ON_SAVE = "obvefen.flows.docaction.on.save";

    /** If true, save the Flow after filling out one form when moving on to the next. */
    public static final String PARAMETER_FLOW_SAVE_ON_NAVIGATION = "obvefen.flows.save.on.navigation";

    /** If true, the flow branch manager will increment the form version to ensure latest published version is in use. */
    public static final String PARAMETER_FLOW_SAVE_NEW_VERSION = "obvefen.flows.save.new.version";

    /** If true, the flow random repeats will be enabled. */
    public static final String PARAMETER_FLOW_ENABLE_RANDOM = "obvefen.flows.enable.random";

    /** Set the maxoccurs limit while doing pdf mapping. */
    public static final String PARAMETER_PDF_MAPPING_MAX_OCCURS_LIMIT = "obvefen.pdf.mappping.maxoccurs.limit";

    /** If true, the form will be autosaved when you go to the pdf mapping editor. */
    public static final String PARAMETER_SAVE_FORM_BEFORE_PDF_MAPPING = "obvefen.form.save.on.mapping";

    /** If unsaved field changes, display a prompt when the form is closed etc. */
    public static final String PARAMETER_UNSAVED_WARNING = "obvefen.unsaved.warning";

    /** Enable XSS Clean Filter. To turn on this feature, set the value to true. */
    public static final String PARAMETER_XSS_CLEAN = "obvefen.xss.clean";

    /** Enable XSS Strip out HTML labels. To have the labels html removed, set the value to true. */
    public static final String PARAMETER_XSS_CLEAN_LABELS = "obvefen.xss.clean.labels";

    /** Exempt parameters that can have a long list of values from xss cleaning. Values must be separated by comma. */
    public static final String PARAMETER_XSS_EXEMPT_PARAMS = "obvefen.xss.exempt.params";

    /** Max schema/model node depth limit when generating forms. */
    public static final String PARAMETER_MAX_NODE_DEPTH = "obvefen.schema.max.node.depth";

    /** Max schema/model node count limit when generating forms. */
    public static final String PARAMETER_MAX_NODE_COUNT = "obvefen.schema.max.node.count";

    /** If true, wait notify action is enabled for http api.*/
    public static final String PARAMETER_FLOW_HTTP_WAIT_NOTIFY = "obvefen.flows.enable.httpwaitnotify";

    /** If not null, it represents the Google analytics tracking id. */
    public static final String PARAMETER_TRACKING_ID = "obvefen.tracking.id";

    /** If not null, it represents the Forms Server public facing IP address or domain name.
     * This is used to replace URL of Forms Server for Google Analytics. */
    public static final String PARAMETER_FORMS_TRACKING_ID = "obvefen.forms.tracking.id";

    /** Forms Server Hostname facing externally. It is used by mobile to inject hostname into URL.  */
    public static final String PARAMETER_FORMS_SERVER_EXTERNAL_URL = "obvefen.forms.server.external.url";

    /** Determines what sharing options are enabled. */
    public static final String PARAMETER_SHARE_OPTIONS = "obvefen.share.options";

    /** Browser names and min version for use in JS browser warning detection. */
    public static final String PARAMETER_SUPPORTED_BROWSERS = "obvefen.supported.browsers";

    /**
     * URL to download the war file installer for On-Premise users (Apache Based).
     * If null, the user won't be shown the upgrade link in the About Us dialog.
     */
    private static final String PARAMETER_DOWNLOAD_URL = "obvefen.download.url";
    /**
     * URL to download the war file installer for On-Premise users (Tomcat bundle).
     * If null, the user won't be shown the upgrade link in the About Us dialog.
     */
    private static final String PARAMETER_TOMCAT_DOWNLOAD_URL = "obvefen.tomcat.download.url";
    /**
     * URL to download custom forms war file installer for On-Premise users (Apache Based).
     * If null, the user won't be shown the upgrade link in the About Us dialog.
     */
    private static final String PARAMETER_DOWNLOAD_CF_URL = "obvefen.download.cf.url";
    /**
     * URL to download custom forms war file installer for On-Premise users (Tomcat bundle).
     * If null, the user won't be shown the upgrade link in the About Us dialog.
     */
    private static final String PARAMETER_TOMCAT_DOWNLOAD_CF_URL = "obvefen.tomcat.download.cf.url";
    /**
     * URL to download Google connector files and detailed instructions for On-Premise users.
     * If null, the user won't be shown the upgrade link in the About Us dialog.
     */
    private static final String PARAMETER_GOOGLE_CONNECTOR_DOWNLOAD_URL = "obvefen.google.connector.download.url";
    /**
     * URL to download Confluence plugin files and detailed instructions for On-Premise users.
     * If null, the user won't be shown the upgrade link in the About Us dialog.
     */
    private static final String PARAMETER_CONFLUENCE_PLUGIN_DOWNLOAD_URL = "obvefen.confluence.plugin.download.url";
    /**
     * URL to download DB Connector.
     * If null, the user won't be shown the upgrade link in the About Us dialog.
     */
    private static final String PARAMETER_DB_CONNECTOR_DOWNLOAD_URL = "obvefen.db.connector.download.url";

    /**
     * URL to download Client API zip files.
     * If null, the user won't be shown the upgrade link in the About Us dialog.
     */
    private static final String PARAMETER_CLIENT_API_DOWNLOAD_URL = "obvefen.client.api.download.url";

    /**
     * URL for main Installation Guide in On-Premise documentation.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_INSTALL_DOCS_URL = "obvefen.install.docs.url";
    /**
     * URL for main Upgrade Guide in On-Premise documentation.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_UPGRADE_DOCS_URL = "obvefen.upgrade.docs.url";
    /**
     * URL for Database Setup Guide in On-Premise documentation.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_DBSETUP_DOCS_URL = "obvefen.dbsetup.docs.url";
    /**
     * URL for Post Installation Tasks in On-Premise documentation.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_INSTALLTASKS_DOCS_URL = "obvefen.installtasks.docs.url";
    /**
     * URL for Upgrade Trouble Shooting Guide in On-Premise documentation.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_UPGRADE_TROUBLE_SOOTING_DOCS_URL = "obvefen.upgrade.trouble.shooting.docs.url";
    /**
     * URL for Cloud Evalutation Guide in On-Premise documentation.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_EVAL_CLOUD_DOCS_URL = "obvefen.cloud.evaluation.guide.url";
    /**
     * URL for In-House Evaluation Guide (On-Premise)  in On-Premise documentation.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_EVAL_INHOUSE_DOCS_URL = "obvefen.inhouse.evaluation.guide.url";
    /**
     * URL for Transitioning Existing Users.
     * If null, the user won't be shown the upgrade link in the About Us dialog.
     */
    private static final String PARAMETER_TRANSITION_USERS_DOCS_URL = "obvefen.transition.users.docs.url";
    /**
     * URL for Google Connector page on On-Premise documentation top tier.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_GOOGLE_CONNECTOR_DOCS_URL = "obvefen.google.connector.docs.url";
    /**
     * URL for Confluence plugin page on On-Premise documentation top tier.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_CONFLUENCE_PLUGIN_DOCS_URL = "obvefen.confluence.plugin.docs.url";
    /**
     * URL for DB connection page on On-Premise documentation top tier.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_DB_CONNECTOR_DOCS_URL = "obvefen.db.connector.docs.url";

    /**
     * URL for Client API zip files page on On-Premise documentation top tier.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_CLIENT_API_DOCS_URL = "obvefen.client.api.docs.url";
    /**
     * URL for Admin Api page.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_TEMPLATIZED_STUFF_DOCS_URL = "obvefen.templatized.stuff.docs.url";
    /**
     * URL for Form Actions help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_FORM_ACTIONS_DOCS_URL = "obvefen.form.actions.docs.url";
    /**
     * URL for Error Actions help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_ERROR_ACTIONS_DOCS_URL = "obvefen.error.actions.docs.url";
    /**
     * URL for Document Actions help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_DOC_ACTIONS_DOCS_URL = "obvefen.doc.actions.docs.url";
    /**
     * URL for Email Actions help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_EMAIL_ACTIONS_DOCS_URL = "obvefen.email.actions.docs.url";
    /**
     * URL for Submission Data help.
     * If null, the default documentation link is used.
     */
    public static final String PARAMETER_SUBMISSION_DATA_DOCS_URL = "obvefen.submission.data.docs.url";

    /**
     * URL for Flow Fields help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_FLOW_FIELDS_DOCS_URL = "obvefen.flow.fields.docs.url";
    /**
     * URL for Form Fields help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_FORM_FIELDS_DOCS_URL = "obvefen.form.fields.docs.url";
    /**
     * URL for Saved Fields help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_SAVEDFIELDS_DOCS_URL = "obvefen.savedfields.docs.url";
    /**
     * URL for Form-Settings help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_FORM_SETTINGS_HELP_DOCS_URL = "obvefen.form.settings.docs.url";
    /**
     * URL for Form-Styles help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_FORM_STYLES_HELP_DOCS_URL = "obvefen.form.styles.docs.url";
    /**
     * URL for Form-Info help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_FORM_INFO_HELP_DOCS_URL = "obvefen.form.info.docs.url";
    /**
     * URL for Control-Settings help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_CONTROL_SETTINGS_HELP_DOCS_URL = "obvefen.control.settings.docs.url";
    /**
     * URL for Supported platforms help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_SUPPORTED_PLATFORMS_HELP_DOCS_URL = "obvefen.supported.platforms.docs.url";
    /**
     * URL for Login Getting started help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_LOGIN_GETTING_STARTED_DOCS_URL = "obvefen.login.getting.started.docs.url";
    /**
     * URL for Control-Styles help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_CONTROL_STYLES_HELP_DOCS_URL = "obvefen.control.styles.docs.url";
    /**
     * URL for Control-Security help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_CONTROL_SECURITY_HELP_DOCS_URL = "obvefen.control.security.docs.url";
    /**
     * URL for Schema Update help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_SCHEMA_UPDATE_HELP_DOCS_URL = "obvefen.schema.update.docs.url";
    /**
     * URL for Control Patterns help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_CONTROL_PATTERN_HELP_DOCS_URL = "obvefen.control.pattern.help.docs.url";
    /**
     * URL for Delete Form Flow or App help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_DELETE_FORM_FLOW_APP_HELP_DOCS_URL = "obvefen.delete.forms.flows.apps.docs.url";
    /**
     * URL for Flow-Settings help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_FLOW_SETTINGS_HELP_DOCS_URL = "obvefen.flow.settings.docs.url";
    /**
     * URL for Flow-Styles help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_FLOW_STYLE_HELP_DOCS_URL = "obvefen.flow.style.docs.url";
    /**
     * URL for Flow-Info help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_FLOW_INFO_HELP_DOCS_URL = "obvefen.flow.info.docs.url";
    /**
     * URL for Flow-Settings-Activity help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_FLOW_SETTINGS_ACT_HELP_DOCS_URL = "obvefen.flow.settings.activity.docs.url";
    /**
     * URL for Flow-Settings-Summary help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_FLOW_SETTINGS_SUM_HELP_DOCS_URL = "obvefen.flow.settings.summary.docs.url";
    /**
     * URL for Flow-Settings-Anonymous help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_FLOW_SETTINGS_ANON_HELP_DOCS_URL = "obvefen.flow.settings.anonymousemail.docs.url";

    /**
     * URL for Flow-Settings-HttpNotify help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_FLOW_SETTINGS_HTTPWAITNOTIFY_HELP_DOCS_URL = "obvefen.flow.settings.httpwaitnotify.docs.url";

    /**
     * URL for Flow-Quick-Approve help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_FLOW_QUICKAPPROVE_HELP_DOCS_URL = "obvefen.flow.quickapprove.docs.url";
    /**
     * URL for Space-Settings help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_SPACE_SETTINGS_HELP_DOCS_URL = "obvefen.space.settings.docs.url";
    /**
     * URL for i18n help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_I18N_HELP_DOCS_URL = "obvefen.i18n.docs.url";
    /**
     * URL for rules help.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_RULES_HELP_DOCS_URL = "obvefen.rules.docs.url";

    /**
     * URL for Stylesheet help.
     * If null, the default documentation link is used.
     */
    public static final String PARAMETER_STYLES_HELP_DOCS_URL = "obvefen.styles.docs.url";

    /**
     * URL to view forms and flows access info.
     * If null, the default documentation link is used.
     */
    public static final String PARAMETER_ACCESS_CONTROL_DOCS_URL = "obvefen.accesscontrol.docs.url";

    /**
     * Email Subject for the default email action.
     * If null, the default email subject is used.
     */
    private static final String PARAMETER_DOC_ACTIONS_EMAIL_SUBJECT = "obvefen.doc.actions.email.subject";

    /**
     * Email message for the default email action.
     * If null, the default email message is used.
     */
    private static final String PARAMETER_DOC_ACTIONS_EMAIL_MESSAGE = "obvefen.doc.actions.email.message";

    /**
     * Email Subject for the Task Notification email action.
     * If null, the default email subject is used.
     */
    private static final String PARAMETER_TASK_NOTIFICATION_EMAIL_SUBJECT = "obvefen.task.notification.email.subject";

    /**
     * Email message for the Task Notification email action.
     * If null, the default email message is used.
     */
    private static final String PARAMETER_TASK_NOTIFICATION_EMAIL_MESSAGE = "obvefen.task.notification.email.message";

    /**
     * Email Subject for the Task Reject Notification email action.
     * If null, the default email subject is used.
     */
    private static final String PARAMETER_TASK_REJECT_NOTIFICATION_EMAIL_SUBJECT = "obvefen.task.reject.notification.email.subject";

    /**
     * Email message for the Task Reject Notification email action.
     * If null, the default email message is used.
     */
    private static final String PARAMETER_TASK_REJECT_NOTIFICATION_EMAIL_MESSAGE = "obvefen.task.reject.notification.email.message";

    /**
     * URL for URI for doc actions.
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_URI_ACTIONS_DOCS_URL = "obvefen.uri.actions.docs.url";

    /**
     * URL for create confluence update form settings warning
     * If null, the default documentation link is used.
     */
    private static final String PARAMETER_CREATE_UPDATE_CF_WARNING_DOCS_URL = "obvefen.create.update.confluence.docs.update.form.url";

    /** Google Connector URL. */
    private static final String PARAMETER_GOOGLE_CONNECTOR_URL = "obvefen.google.connector.url";

    /** Box Connector URL. */
    private static final String PARAMETER_BOX_CONNECTOR_URL = "obvefen.box.connector.url";

    /** PVE URL. */
    private static final String PARAMETER_PVE_URL = "obvefen.pve.connector.url";

    /** PVE default snapshot. */
    private static final String PARAMETER_PVE_DEFAULT_SNAPSHOT = "obvefen.pve.snapshot.default.format";

    /**
     * Settings key for the file system connector URL. Unlike the public keys it is private, so
     * only code inside this class can refer to it by name. Other classes would have to repeat the
     * literal string.
     */
    private static final String PARAMETER_FILE_SYSTEM_CONNECTOR_URL = "obvefen.filesystem.connector.url";
    /**
     * Settings key for the metadata prefix used with the file system connector. It is private,
     * like the URL key above.
     */
    private static final String PARAMETER_FILE_SYSTEM_CONNECTOR_METADATA_PREFIX = "obvefen.filesystem.connector.metadata.prefix";

    /** Show DEPRECATED submissions. */
    public static final String PARAMETER_DEPRECATED_SUBMISSIONS_VIEW_ENABLED = "obvefen.deprecated.submissions.view.enabled";

    /** Max searchable fields. */
    public static final String PARAMETER_MAX_SEARCHABLE_FIELDS = "obvefen.max.searchable.fields";

    /** Enable mobile debugging. */
    public static final String PARAMETER_MOBILE_DEBUG = "obvefen.mobile.debug";

    /** Enable console logging for Action processing errors. */
    public static final String PARAMETER_ACTIONS_DEBUG = "obvefen.actions.debug";

    /** Preference for Rules timeout. */
    public static final String PARAMETER_RULE_TIMEOUT = "obvefen.rule.timeout";

    /** Preference for Rules validation timeout. */
    public static final String PARAMETER_RULE_VALIDATION_TIMEOUT = "obvefen.rule.validation.timeout";

    /** Preference for Rules debug. */
    public static final String PARAMETER_RULE_DEBUG = "obvefen.rule.debug";

    /** Preference for Tenant Reload Time. */
    public static final String PARAMETER_TENANT_RELOAD_TIME = "obvefen.tenant.reload.time";

    /** ThreadPool Configuration. */
    public static final String PARAMETER_THREADPOOL_CORESIZE = "obvefen.threadpool.coresize";
    /**
     * Settings key for the maximum size of the general thread pool. It belongs to the ThreadPool
     * configuration group that starts with the core size above.
     */
    public static final String PARAMETER_THREADPOOL_MAXSIZE = "obvefen.threadpool.maxsize";
    /**
     * Settings key for the keep-alive time of the general thread pool. It is the third of the
     * three settings for this pool.
     */
    public static final String PARAMETER_THREADPOOL_KEEPALIVE = "obvefen.threadpool.keepAliveTime";

    /** UserCacheLoader ThreadPool Configuration. */
    public static final String PARAMETER_THREADPOOL_USERLOADER_CORESIZE = "obvefen.threadpool.userloader.coresize";
    /**
     * Settings key for the maximum size of the user cache loader pool. These keys are separate
     * from the general pool keys above, so the two pools can be sized on their own.
     */
    public static final String PARAMETER_THREADPOOL_USERLOADER_MAXSIZE = "obvefen.threadpool.userloader.maxsize";
    /**
     * Settings key for the keep-alive time of the user cache loader pool. It pairs with the core
     * and maximum size keys just above.
     */
    public static final String PARAMETER_THREADPOOL_USERLOADER_KEEPALIVE = "obvefen.threadpool.userloader.keepAliveTime";

    /** UserCacheLoader Configuration. */
    public static final String PARAMETER_USERLOADER_MAX_USER_LOAD = "obvefen.userloader.maxUserLoadSize";
    /**
     * Settings key for the user cache loader batch size. It is set next to the maximum user load
     * size above.
     */
    public static final String PARAMETER_USERLOADER_BATCH_SIZE = "obvefen.userloader.batchSize";

    /** Amount of time in ms to wait between each http read. */
    public static final String PARAMETER_HTTP_READ_TIMEOUT = "http.socket.timeout";
    /** Amount of time in ms to wait between when trying to connect to a server. */
    public static final String PARAMETER_HTTP_CONNECTION_TIMEOUT = "http.connection.timeout";

    /** Path to the home directory. **/
    public static final String PARAMETER_HOME_PATH = "obvefen.home.path";

    /** Is this a standalone version. **/
    public static final String PARAMETER_STANDALONE = "obvefen.standalone";

    /** Enable anonymous developer access to designers. **/
    public static final String PARAMETER_DEVELOPMENT = "obvefen.development";

    /** Enable or disable submissions for all forms/flows. **/
    public static final String PARAMETER_SUBMISSION_DISABLED = "obvefen.submission.disabled";

    /** Maximum number of submissions to return for qry_size=all. **/
    public static final String PARAMETER_SUBMISSION_MAXRESULTS = "obvefen.submission.maxresults";

    /** Enable or disable submission verification step. **/
    public static final String PARAMETER_SUBMISSION_VERIFICATION = "obvefen.submission.verification";

    /** Enables the submission edit link for all forms/flows. **/
    public static final String PARAMETER_SUBMISSION_SHOW_EDIT_LINK = "obvefen.submission.edit.link";

    /** Enables the submission delete buttons for all forms/flows. **/
    public static final String PARAMETER_SUBMISSION_SHOW_DELETE_BTNS = "obvefen.submission.delete.buttons";

    /** Enable Google Gadget Support **/
    public static final String PARAMETER_ENABLE_GOOGLE_GADGET = "obvefen.enable.google.gadget";

    /** Whether to enable support for embedded rendering of forms on tenant specific domains. **/
    public static final String PARAMETER_EMBED = "obvefen.embed";

    /** Certificate Signature value **/
    public static final String PARAMETER_CERTIFICATE_SIGNATURE = "obvefen.certificate.signature";

    /**
     * This parameter can be used to specify the orginal host name of a server behind a reverse proxy. The host
     * fulfilling the requests will not be the public one, therefore the generated URLs for sending by email would be
     * broken unless the host is specified.
     */
    public static final String PARAMETER_INTERNAL_URL = "obvefen.internal.baseurl";

    /** Parameter to configure Proxy host information to JDBCConnector or anything else */
    public static final String PARAMETER_PROXY_HOST = "obvefen.proxy.host";

    /** parameter to configure Proxy Port information to JDBCConnector or anything else */
    public static final String PARAMETER_PROXY_PORT = "obvefen.proxy.port";

    /** parameter to configure Proxy ntlm flag information to JDBCConnector or anything else */
    public static final String PARAMETER_PROXY_NTLM = "obvefen.proxy.ntlm";

    /** parameter to configure Proxy User information to JDBCConnector or anything else */
    public static final String PARAMETER_PROXY_USERNAME = "obvefen.proxy.username";

    /** parameter to configure Proxy Password information to JDBCConnector or anything else */
    public static final String PARAMETER_PROXY_PASSWORD = "obvefen.proxy.password";

    /** Max attachment file size for form actions. */
    public static final String PARAMETER_ATTACHMENT_MAXSIZE = "obvefen.attachment.maxsize";

    /**
     * Time interval in MS between each scan of users polling for changes.
     */
    public static final String PARAMETER_USERS_MONITOR_INTERVAL = "obvefen.users.monitor.interval";

    /**
     * Settings key for the "what's new" version. It is a separate key from the product version
     * key.
     */
    public static final String PARAMETER_OBVEFEN_WHATS_NEW_VERSION = "obvefen.whatsnew.version";

    /**
     * Settings key for the reCAPTCHA site key. The constant holds only the name of the setting;
     * the key itself comes from the configured settings.
     */
    public static final String PARAMETER_OBVEFEN_RECAPTCHA_SITEKEY = "obvefen.recaptcha.sitekey";
    /**
     * Settings key for the reCAPTCHA secret. As with every key here, the value is supplied by
     * configuration and is not held in this class.
     */
    public static final String PARAMETER_OBVEFEN_RECAPTCHA_SECRETKEY = "obvefen.recaptcha.secretkey";
    /**
     * Settings key for the reCAPTCHA host check option, kept beside the site key and secret it
     * belongs with.
     */
    public static final String PARAMETER_OBVEFEN_RECAPTCHA_HOSTCHECK = "obvefen.recaptcha.hostcheck";

    /** Template Force Readonly via query parameter. **/
    public static final String PARAMETER_TEMPLATE_FORCE_READONLY = "obvefen.template.force-readonly";

    /** Option to decide whether to add typeid or not. **/
    public static final String PARAMETER_DOCUMENT_GENERATE_TYPEID = "obvefen.document.generate.typeid";
    /**
     * Settings key for the strategy that goes with the typeid option above. The two keys share a
     * prefix, and this one only adds ".strat" to it.
     */
    public static final String PARAMETER_DOCUMENT_GENERATE_TYPEID_STRAT = "obvefen.document.generate.typeid.strat";

    /** Whether to enable support for embedding form rendering anywhere. **/
    public static final String PARAMETER_EMBEDDED_FORM_VIEWER = "obvefen.embedded.formviewer";

    /** Forms Server Site base URL */
    public static final String PARAMETER_SITE_BASE_URL = "obvefen.site.base.url";

    /** Video ID for Templates. */
    public static final String PARAMETER_TEMPLATES_VIDEO_ID = "obvefen.templates.video.id";

    /** Redirect to this URL before loading Application.html for non-logged in users. */
    public static final String PARAMETER_LOGIN_REDIRECT_URL = "obvefen.login.redirect.url";

    /** Redirect to this URL before loading User Expired page if you wish. */
    public static final String PARAMETER_USEREXPIRED_REDIRECT_URL = "obvefen.user-expired.redirect.url";

	/**
	 * These are property keys to look up, not the values themselves.
	 */
	public static final String PARAMETER_LOGIN_USERID_CASE = "obvefen.login.userid.case";
	public static final String PARAMETER_DEFAULT_DEPLOY_STATE = "obvefen.default.deploy.state";
	public static final String PARAMETER_ENABLE_USER_REPORTS_TO = "obvefen.enable.user.reports.to";
	public static final String PARAMETER_APIKEY_SECRETKEY = "obvefen.apikey.secretkey";
	public static final String PARAMETER_SECURITY_PROVIDER = "obvefen.security.provider";
	public static final String PARAMETER_HTTP_COMPRESSION = "obvefen.http.compression";
    public static final String PARAMETER_HTTP_INCLUDECONTEXTHEADERS = "http.includecontextheaders";

	public static final String PARAMETER_GOOGLE_MAPS_API_KEY = "obvefen.google.maps.apikey";
	public static final String PARAMETER_ENABLE_USERID_ROUTE = "obvefen.enable.userid.route";
	public static final String PARAMETER_LICENSE_MANAGER_URL = "obvefen.license.manager.url";
	
	public static final String PARAMETER_TEMPLATES_USER = "obvefen.templates.user";
	
	public static final String DEFAULT_HOME_PATH = "/login";
	public static final String DEFAULT_KEY_LOCATION = "..";
	/**
	 * Formats as the unpadded day, the abbreviated month name, a four-digit year, a comma, and
	 * then the time zone.
	 */
	public static final String DEFAULT_DATE_FORMAT = "d MMM yyyy, z";
	private static final String DEFAULT_DOWNLOAD_URL = "/xsl/webapp/login.xsl";
	private static final String DEFAULT_DOCS_URL = "http://docs.formsvendor.example/docs/index.php/V3_Main_Page";
	private static final String DEFAULT_INSTALL_DOCS_URL = "http://docs.formsvendor.example/docs/index.php/V3_Installation_Instructions";
	private static final String DEFAULT_TRANSITION_USERS_DOCS_URL = "http://docs.formsvendor.example/docs/index.php/V4_Upgrading_In_House#Transition_d_tenant";
	/**
	 * Begins with the platform separator so it can be appended directly to a directory path that
	 * has no trailing separator. On Unix this gives "/.obvefen", so LICENSE_FILE becomes
	 * "/.obvefen/customer.lic".
	 */
	private static final String USER_SETTINGS_DIR = File.separator + ".obvefen";
	public static final String LICENSE_FILE = USER_SETTINGS_DIR + File.separator + "customer.lic";
	public static final String PING_FILE = USER_SETTINGS_DIR + File.separator + ".p.f";
	public static final String PUBLIC_URL_ATTRIBUTE = "publicUrl";

	public static final String PARAMETER_APPCUES_ENABLED = "appcues.enabled";
	public static final String PARAMETER_APPCUES_TOURS_FILE = "appcues.tours.file";
    
    /**
     * familyName is the name read by the PDF renderer. The map key is the AWT family name, and the
     * two can differ.
     */
    private static class PrintFontInfo {
        String familyName;
        String fontFileName;
        
        public PrintFontInfo(String familyName, String fontFileName) {
            this.familyName = familyName;
            this.fontFileName = fontFileName;
        }
    }


	/**
	 * Static, so one map is shared by every instance of the controller.
	 */
	private static Map<String, PrintFontInfo> printFonts = new HashMap<>();

	private static boolean performDocActionOnFlowSave = false;
	private static boolean saveOnNavigation = false;
	private static boolean saveNewVersion = false;
	private static boolean enableRandomFlows = false;
	private static boolean enableHttpWaitNotify = false;
	/**
	 * No initializer, so this and generateTypeId start false, and generateTypeIdStrat starts null.
	 */
	private static boolean forceReadOnly;
	private static boolean generateTypeId;
	private static String generateTypeIdStrat;
  /**
   * This is the only feature flag here that defaults to true.
   */
  private static boolean enableUserIdRoute = true;

    // -------- settings start ----------------
    private static boolean saveFormBeforePDFMapping = true;
	private static boolean unsavedChangesWarning = true;
	private static boolean checkEncoding = true;
	private static boolean wrongEncodingError = true;
	private static boolean cleanXss = true;
	private static boolean cleanXssFromLabels = true;
	/**
	 * Unlike the settings around it, this is per instance rather than static.
	 */
	private LicenseMonitor licenseMonitor;

	private static XMLCatalogResolver xmlCatalogResolver;
	
	/**
	 * Public and mutable, so any class can change these flags at run time.
	 */
	public static boolean loginDisabled = false;

    /**
     * These statics keep their initializers until configure overwrites them.
     */
    public static boolean enableGoogleGadget = false;
    public static boolean usingHSQL = false;

	private static String wallMessage;

  // Indicates whether an upgrade is in progress
  private static boolean upgradeInProgress = false;
	private static boolean upgradeRestartRequired = false;

    /** show user tenant input field in the login html */
    private static boolean showLoginTenant = false;

  /** true to show 'forgot password' link on the login page */
  private static boolean showLoginForgotPassword = true;

  /** is https forced? */
  private static boolean forceHttps = false;

    /** show/hide the reports to option in user edit page */
    private static boolean enableUserReportsTo = false;

  /** default prompt for the login username field */
  private static String loginUsernamePlaceholder;

    private static String templatesVideoId;
    private static String obvefenWhatsNewVersion;
	private static User templatesUser;
	
	// build info parameters
	private static String obvefenVersion;
	private static String obvefenRevision; 
	
	/**
	 * Stays null until it is assigned.
	 */
	private static URI formsServerExternalUrl;
	
	private static String securityServiceUrl;
	private static String securityLicenseUrl;
	
	private static String loginRedirectUrl;
	private static String userExpiredRedirectUrl;	

	/**
	 * Compression is on unless it is turned off.
	 */
	private static boolean httpCompressionEnabled = true;

	private static String appCuesFileName;
	
	/**
	 * Spring injects these fields after the constructor runs, so they are still null inside it.
	 */
	@Autowired
	private Environment environment;
	@Autowired
	private Version version;

	@RequestMapping(path = "/", method = RequestMethod.GET)
	protected String index() {
		return "redirect:/web/login";
	}

	@Override
	@RequestMapping(path = "/**", method = {RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT, RequestMethod.DELETE})
	protected void service(HttpServletRequest rq, HttpServletResponse rs) throws ServletException, IOException {
		if (rq.getCharacterEncoding() == null) {
			rq.setCharacterEncoding("utf-8");
		}
		
		try {
			this.finishConfiguration(this.environment, rq, rs);

			rq.setAttribute("obvefen.standalone",isStandalone());
			rq.setAttribute("appcues.enabled", isAppCuesEnabled());

			String clearStylesheet = rq.getParameter("clear-stylesheet-cache");
			if (SystemUtil.isDevelopment() || (clearStylesheet != null && clearStylesheet.equals("yes"))) {
				Utilities.clearCache();
			}
			String clearStatic = rq.getParameter("clear-static-cache");
			if (SystemUtil.isDevelopment() || (clearStatic != null && clearStatic.equals("yes"))) {
				String staticCache = CacheUtil.getTempFile(CacheUtil.STATIC_CACHE_PATH_PREFIX).getAbsolutePath();
				CacheUtil.clearCache(staticCache);
			}
	
			String clearForms = rq.getParameter("clear-forms-cache");
			if (SystemUtil.isDevelopment() || (clearForms != null && clearForms.equals("yes"))) {
				String formsCache = CacheUtil.getTempFile(CacheUtil.FORMS_CACHE_PATH_PREFIX).getAbsolutePath();
				CacheUtil.clearCache(formsCache);
			}
			String clearLocales = rq.getParameter("clear-locales-cache");
			if (SystemUtil.isDevelopment()  || (clearLocales != null && clearLocales.equals("yes"))) {
				ObvefenLocaleResolver.clearCache();
			}

			// the rule switches change every user's rules: an administrator's alone
			Subject subject = AuthUtil.getCurrentSubject(rq);
			boolean administrator = subject != null && subject.isAuthenticated() && subject.hasRole("obvefen.Administrator");
			String ruleDebug = rq.getParameter("rule-debug");
			if (administrator && ruleDebug != null && ruleDebug.length() > 0) {
				RuleObserver.setLogLevel(ruleDebug);
			}
			
			String ruleTimeout = rq.getParameter("rule-timeout");
			if (administrator && ruleTimeout != null && ruleTimeout.length() > 0) {
				RuleObserver.setTimeout(Long.parseLong(ruleTimeout));
			}
			
			String ruleValidationTimeout = rq.getParameter("rule-validation-timeout");
			if (administrator && ruleValidationTimeout != null && ruleValidationTimeout.length() > 0) {
				RuleValidator.setValidationTimeout(Long.parseLong(ruleValidationTimeout));
			}

			if (UserAgents.isPhone(null,rq)) {
				rq.setAttribute("obvefen.phone",true);
			}
			if (UserAgents.isTablet(null,rq)) {
				rq.setAttribute("obvefen.phone",true);
				rq.setAttribute("obvefen.tablet",true);
			}
			rq.setAttribute("obvefen.site.base.url", this.getContextParam("obvefen.site.base.url",""));
			rq.setAttribute("obvefen.page.title", this.getContextParam("obvefen.page.title",""));
			rq.setAttribute("obvefen.css.url", this.getContextParam("obvefen.css.url",""));
			rq.setAttribute("obvefen.home.url", this.getContextParam("obvefen.home.url",""));
			rq.setAttribute("obvefen.logo.url", this.getContextParam("obvefen.logo.url", ""));
			rq.setAttribute("obvefen.docs.url", this.getContextParam("obvefen.docs.url", ""));
			rq.setAttribute("obvefen.install.docs.url", this.getContextParam("obvefen.install.docs.url",""));
			rq.setAttribute("obvefen.upgrade.docs.url", this.getContextParam("obvefen.upgrade.docs.url",""));
			rq.setAttribute("obvefen.upgrade.trouble.shooting.docs.url", this.getContextParam("obvefen.upgrade.trouble.shooting.docs.url",""));
			rq.setAttribute("obvefen.help.url", this.getContextParam("obvefen.help.url", ""));
			rq.setAttribute("obvefen.product.name", this.getContextParam("obvefen.product.name", ""));
			rq.setAttribute("obvefen.copyright", this.getContextParam("obvefen.copyright", ""));
			rq.setAttribute("obvefen.license.url", this.getContextParam("obvefen.license.url", ""));
			rq.setAttribute("obvefen.downloads.menu", this.getContextParam("obvefen.downloads.menu", ""));
			rq.setAttribute("obvefen.templates.menu", this.getContextParam("obvefen.templates.menu", ""));
			rq.setAttribute("obvefen.contact.url", this.getContextParam("obvefen.contact.url", ""));
			rq.setAttribute("obvefen.contact.menu", this.getContextParam("obvefen.contact.menu", ""));
			rq.setAttribute("obvefen.contact.email", this.getContextParam("obvefen.contact.email", ""));
			rq.setAttribute("obvefen.version", this.getContextParam("obvefen.version", ""));
			rq.setAttribute("obvefen.revision", (getObvefenRevision() != null ? getObvefenRevision() : ""));
			rq.setAttribute("obvefen.oem.branding.class", this.getContextParam("obvefen.oem.branding.class", ""));
			rq.setAttribute("obvefen.designer.showPageBreaks", this.getContextParam("obvefen.designer.showPageBreaks", "false"));
			rq.setAttribute("obvefen.submission.maxresults",QueryParameters.getDefaultMaxResults());
			rq.setAttribute("obvefen.embedded.formviewer",this.getContextParam("obvefen.embedded.formviewer", Boolean.FALSE.toString().toLowerCase()));
			rq.setAttribute("obvefen.license.manager.url", this.getContextParam("obvefen.license.manager.url",""));
			rq.setAttribute("snapshotFormats",SnapshotFactory.getSupportedFormats());
			rq.setAttribute(FORMS_SERVICE_ATTRIBUTE, getFormsService());
			rq.setAttribute(TEMPLATES_SERVICE_ATTRIBUTE, getTemplatesService());


			if (usingHSQL == true) {
				rq.setAttribute("usingHSQL", true);
			}

			URI extUri = getFormsServerExternalUrl();
			if (extUri != null) {
				rq.setAttribute("obvefen.forms.server.external.url",extUri.toString());
			}

			rq.setAttribute("css-url", getCssUrl(rq));
			rq.setAttribute("js-url", getJsUrl(rq));
			rq.setAttribute("wc-url", getWebComponentsUrl(rq));
			rq.setAttribute("images-url", getCssUrl(rq) + "/images");
			rq.setAttribute("obvefen.submission.disabled",getContextParam("obvefen.submission.disabled","false"));
			
			HttpClientHolder old = HttpClientHolder.get();
			HttpClientHolder h = old;
			if (h == null) {
				h =  HttpClientHolder.set(new HttpClientHolder());
				h.setProtocol(getProtocol(rq));
				h.setLocalHost(getHost(rq));
				h.setLocalPort(getPort(rq));
				this.setHttpClientCookies(rq);
			}

			HttpInvokerImpl.setCurrentRequest(rq);
			HttpInvokerImpl.setCurrentResponse(rs);
			Users.getInstance().reloadInvalidResources();
			try {
				super.service(rq, rs);
			} finally {
				HttpClientHolder.set(old);
				HttpInvokerImpl.setCurrentRequest(null);
				HttpInvokerImpl.setCurrentResponse(null);
			}
		} catch (ResourceException e) {
			if (isFormsClientRequest(rq)) {
				LOGGER.error("Application Error", e);
		        rs.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				rs.getWriter().write("Application Error");
				return;
			}
			if (!rs.isCommitted()) {
				this.sendError(rq, rs, e, e.getTitle());
			} else {
                LOGGER.error("Application Error", e);
            }
		} catch (Throwable e) {
			// an OAuth2 client's approval (Box, SharePoint): the OAuth2 client context filter
			// sends the browser to the authorization server
			if (org.apache.commons.lang3.exception.ExceptionUtils.indexOfType(e,
					org.springframework.security.oauth2.client.resource.UserRedirectRequiredException.class) >= 0) {
				throw new ServletException(e);
			}
			if (isFormsClientRequest(rq)) {
				LOGGER.error("Application Error", e);
		        rs.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				rs.getWriter().write("Application Error");
				return;
			}
			if (!rs.isCommitted()) {
				this.sendError(rq, rs, e, "Application Error");
			} else {
                LOGGER.error("Application Error", e);
            }
		} finally {
			Persister persister = PersisterManager.getPersister();
			((PersisterImpl) persister).assertNotInTransaction();
			if ("true".equals(rq.getParameter("invalidate")) && rq.getSession(false) != null) {
				rq.getSession(false).invalidate();
			}
		}
	}

	private boolean configured = false;

	private void finishConfiguration(Environment env, HttpServletRequest rq, HttpServletResponse rs) throws ServletException {
		if (!configured) {
			synchronized (ApplicationContainer.class) {
				if (!configured) {
					Persister persister = PersisterManager.getPersister();
		    		final HttpClientBuilder licClient = HttpClients.custom().setConnectionManager(HttpClientHolder.getHttpConnectionMgr());
					String proxyHost = getContextParam("obvefen.proxy.host");
					String proxyPort = getContextParam("obvefen.proxy.port");
					if (proxyHost != null && proxyHost.length() > 0) {
					    licClient.setProxy(new HttpHost(proxyHost, Integer.valueOf(proxyPort)));
					}
					String username = getContextParam("obvefen.proxy.username");
					CredentialsProvider provider = new BasicCredentialsProvider();
					if (username != null && username.length() > 0) {
						String password = getContextParam("obvefen.proxy.password");
			            AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, -1);
			            
			            boolean ntlm = "true".equals(getContextParam("obvefen.proxy.ntlm","false"));
			            Credentials creds = null;
			            if (ntlm) {
				            String domain = null;
				            if (username.indexOf('\\') > -1) {
				               	domain = username.substring(0,username.indexOf('\\'));
				               	username = username.substring(username.indexOf('\\')+1);
				            }
			            	creds = new NTCredentials(username,password,rq.getServerName(),domain);
							LOGGER.info("HTTP Client proxy is enabled and using NTLM authentication: "+domain+'\\'+username+'@'+proxyHost+ ':' + proxyPort + " (this host: "+rq.getServerName()+")");
			            } else {
							LOGGER.info("HTTP Client proxy is enabled: "+ username + '@'+ proxyHost+ ':' + proxyPort );
							creds = new UsernamePasswordCredentials(username, password);
			            }
			            provider.setCredentials(authScope, creds);
			            licClient.setDefaultCredentialsProvider(provider);
			        }
					LicenseMonitor.setP_LIC("Yes".equals(getContextParam("obvefen.security.p_lic","false")));
					initLicensing(env, licClient.build(), persister);
			        String defaultDeployState = getContextParam("obvefen.default.deploy.state");
			        if (defaultDeployState != null && LicenseMonitor.getMaxForms() <= 0) {
			        	FormsUtil.setDEFAULT_DEPLOY_STATE(DeployState.get(defaultDeployState));
			        }
					configured = true;
				}
			}
		}
	}
	
	private void sendError(HttpServletRequest rq, HttpServletResponse rs, Throwable e, String title) throws ServletException, IOException {
		if (sendJSError(rq, rs, e.getMessage(), title))
			return;

		if (e instanceof IllegalSubmissionAccessException || e instanceof ObvefenServletException) {
			LOGGER.error("Error processing "+rq.getContextPath()+rq.getServletPath()+rq.getPathInfo()+'?'+rq.getQueryString()+e.getMessage());			
		} else {
			LOGGER.error("Application error processing "+rq.getContextPath()+rq.getServletPath()+rq.getPathInfo()+'?'+rq.getQueryString(), e);			
		}
		rq.setAttribute("obvefen.app.error.title", title);
		rq.setAttribute("obvefen.app.error.message", e.getMessage());

		if (e instanceof ServletException) {
			ServletException se = (ServletException) e;
			if (se.getRootCause() != null) {
				rs.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, se.getRootCause().getLocalizedMessage());
				rs.setHeader("obvefen.app.error.message", se.getRootCause().getLocalizedMessage());
				rs.setHeader("obvefen.app.error", "true");
			} else {
				rs.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, se.getLocalizedMessage());
				rs.setHeader("obvefen.app.error.message", se.getLocalizedMessage());
				rs.setHeader("obvefen.app.error", "true");
			}
		} else {
			rs.setHeader("obvefen.app.error", "true");
			rs.setHeader("obvefen.app.error.message", e.getCause() != null ? e.getCause().getLocalizedMessage() : e.getLocalizedMessage());
			rs.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		new Redirector("/WEB-INF/xsl/app/appError.xsl").handle(rq.getPathInfo(), rq, rs);

	}
	
	private boolean sendJSError(HttpServletRequest rq, HttpServletResponse rs, String message, String title) throws ServletException, IOException {
		String pathInfo = rq.getPathInfo();
		if(isJSPathInfo(pathInfo)) {
			StringBuilder sb = new StringBuilder();
			sb.append("(function(){");
			sb.append("document.write(\"");
			sb.append("<div class='errorBox message-box'>");

			sb.append("<h3>");
			sb.append(escapeForJsHtml(title));
			sb.append("</h3>");
			sb.append("<p>");
			sb.append(escapeForJsHtml(message));
			sb.append("</p>");

			sb.append("</div>");
			sb.append("\");");
			sb.append("})();");

			rs.getWriter().write(sb.toString());
			return true;
		}
		return false;
	}

	// Escapes text for use as HTML inside the double-quoted string passed to document.write
	private static String escapeForJsHtml(String s) {
		String text = String.valueOf(s);
		StringBuilder out = new StringBuilder(text.length());
		for (char ch : text.toCharArray()) {
			switch (ch) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			case '\\': out.append("\\\\"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			default: out.append(ch);
			}
		}
		return out.toString();
	}
	
	private boolean isJSPathInfo(String pathInfo) {
		if(pathInfo != null && pathInfo.contains("/embed")) {
			return true;
		}
		return false;
	}
	
	private void setHttpClientCookies(HttpServletRequest rq) {
		rq.getHeader("Authorization");
		if (rq.getCookies() != null) {
			if (LOGGER.isTraceEnabled()) {
				for (Cookie c : rq.getCookies()) {
					LOGGER.trace("Found '"+c.getName()+"' cookie: " + c.getValue()+" for path: "+rq.getPathInfo());
				}
			}
			List<org.apache.http.cookie.Cookie> cookies = new ArrayList<org.apache.http.cookie.Cookie>(1);
			for (Cookie c : rq.getCookies()) {
				BasicClientCookie cookie = new BasicClientCookie(c.getName(),c.getValue());
				cookie.setPath(c.getPath());
				cookie.setDomain(c.getDomain());
				cookie.setExpiryDate(new Date(c.getMaxAge()*1000 + System.currentTimeMillis()));
				cookie.setSecure(c.getSecure());
				cookies.add(cookie);
			}
			if (!cookies.isEmpty()) {
				HttpClientHolder.get().setCookies(cookies.toArray(new org.apache.http.cookie.Cookie[0]));
			}
		}
	}
	
	public static void doLogout(User u)
	{
		if (u != null && u.isTransient()) {
			for (int i=u.getApplications().size(); i > 0; i --) {
				u.getApplications().remove(i-1);
			}
		}
	}
	
	@PreDestroy
	public void destroy() {
		if (licenseMonitor != null && licenseMonitor.isAlive()) {
			try {
				licenseMonitor.stop();
			} catch (Exception e) { // ignore
			}
			licenseMonitor = null;
		}
	}

    public static String TEMPLATES_USER = null;
    public static String GOOGLE_MAPS_API_KEY = null;

    // App cues enabled or not
    private static boolean appCuesEnabled = false;
    

    /**
     * Shared by every instance and every caller. Readers see whatever the last call to
     * initializeToursMap left: filled, unchanged or emptied.
     */
    private static Map<String, String> toursMap = new HashMap();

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
        
        s = getContextParam(context, "obvefen.templates.video.id", null);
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
        if ("true".equals(getContextParam(context, "obvefen.submission.edit.link", "false")))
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

  /**
   * These public mutable settings stay null, or at the defaults shown, until something assigns
   * them. Readers must handle null.
   */
  public static String DOWNLOAD_URL = null;
    public static String TOMCAT_DOWNLOAD_URL = null;
    public static String DOWNLOAD_CF_URL = null;
    public static String TOMCAT_DOWNLOAD_CF_URL = null;
    public static String GOOGLE_CONNECTOR_DOWNLOAD_URL = null;
    public static String DB_CONNECTOR_DOWNLOAD_URL = null;
    public static String CONFLUENCE_PLUGIN_DOWNLOAD_URL = null;
    public static String CLIENT_API_DOWNLOAD_URL = null;
    public static String DOCS_URL = null;

    private static Map<String, String> getToursMap() {
        return toursMap;
    }

    /**
     * Creates map of tours indexed by tour key.
     * @return true if the tours were loaded
     */
    private static boolean initializeToursMap() {
        boolean loadedOk = false;
        // The remote file name comes from getAppCuesFileName, so which tour set is loaded depends
        // on that value.
        final HttpGet get = new HttpGet("http://static.vendor.example/templates/" + getAppCuesFileName());
        // Try-with-resources closes the response, so the entity stream must be read completely
        // inside this block.
        try (CloseableHttpResponse response = HttpClientHolder.getHttpClient().execute(get)) {
            int status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                InputStream is = response.getEntity().getContent();
                String content = FileUtil.readStream(is);
                if (content != null) { 
                    JSONObject toursJson = Utilities.toJSONObject(content);
                    // The map is cleared only after a 200 response with a non-null body. A non-200
                    // status or a null body leaves the previous tours in place.
                    toursMap.clear();
                    Iterator<String> keys = toursJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = toursJson.getString(key);
                        // Only the text before the first comma is kept, so "abc,def" is stored as
                        // "abc". A value with no comma, or one that starts with a comma (index 0),
                        // is stored whole.
                        int cindex = value.indexOf(',');
                        if (cindex > 0) {
                            value = value.substring(0, cindex);
                        }
                        toursMap.put(key, value);
                    }
                    LOGGER.debug("Succesfully initialized tours map. # of tours: " + toursMap.size());
                    loadedOk = true;
                } else {
                    LOGGER.warn("Could not initialize tours map. Read Stream returned a null string");
                }
            } else {
                LOGGER.warn("Could not initialize tours map. Got Http Status: " + status);
            }
        } catch (Exception e) {
            LOGGER.warn("Could not initialize tours map: ignoring.");
            toursMap.clear();
        }
        return loadedOk;
    }
    
    /**
     * @return the id of the tour associated with the input key
     */
    public static String getTourId(String tourKey) {
        String tourId = getToursMap().get(tourKey);
        LOGGER.debug("Tour Key: " + tourKey + " Tour Id: " + tourId);
        return tourId;
    }
	
    public String getSecurityServerUrl() {
    	return securityServiceUrl;
    }

    public String getSecurityLicenseUrl() {
    	return securityLicenseUrl;
    }
    /**
     * 
     * @param env
     * @param licClient
     * @param persister
     * @throws ServletException
     */
    private synchronized void initLicensing(Environment env, CloseableHttpClient licClient, Persister persister) throws ServletException {

        // Nothing is started when LicenseMonitor.isP_LIC() is true.
        if (LicenseMonitor.isP_LIC()) {
            return;
        }
        // A monitor that is still alive is reused. A dead one is replaced by a new one.
        if (licenseMonitor != null && licenseMonitor.isAlive()) {
            return;
        }
        try {
            // The version passed is "<obvefen version>.<revision>", for example "9.1" + "." + "42"
            // gives "9.1.42".
            licenseMonitor = LicenseMonitor.create(env, licClient, persister, getSecurityServerUrl(), (getObvefenVersion() + "." + getObvefenRevision()), null);
            LOGGER.info("License monitor started.");
        } catch (final Exception ex) {
            throw new ServletException("Unable to initialize licensing infrastructure", ex);

        }
    }

    /**
     * A missing or empty obvefen.home.path falls back to defPath, which may itself be null.
     */
    public String getHomePath(String defPath) {
        String initialPath = getContextParam("obvefen.home.path");
        if (initialPath == null || initialPath.length() == 0) {
            initialPath = defPath;
        }

        return initialPath;
    }

    @Deprecated
    public FormsService getFormsService() {
        return ObvefenContextListener.getFormsService();
    }

    @Deprecated
    public static FormServicesFactory getServicesFactory() {
        return ObvefenContextListener.getServicesFactory();
    }

    /**
     * Parameters are applied in order, and the first exception stops the rest. Only some setters
     * are wrapped with the parameter name. Exceptions from the others propagate unchanged. Missing
     * or empty values leave the current ConnectorsUtil settings untouched.
     */
    private static void initConnectors(ServletContext context) throws ServletException {
        String paramValue;

        paramValue = getContextParam(context, "obvefen.google.connector.url");
        try {
            if (paramValue != null && paramValue.length() > 0) {
                ConnectorsUtil.setGOOGLE_CONNECTOR_URL(paramValue);
            }
        } catch (final Exception ex) {
            throw new ServletException("Invalid context parameter obvefen.google.connector.url: " + paramValue, ex);
        }
        
        paramValue = getContextParam(context, "obvefen.pve.connector.url");
        try {
            if (paramValue != null && paramValue.length() > 0) {
            	ConnectorsUtil.setPVE_URL(paramValue);
            }
        } catch (final Exception ex) {
            throw new ServletException("Invalid context parameter obvefen.pve.connector.url: " + paramValue, ex);
        }

        paramValue = getContextParam(context, "obvefen.pve.snapshot.default.format");
        if (paramValue != null && paramValue.length() > 0) {
    		ConnectorsUtil.setDefaultSnapshotFormat(paramValue);
        }
        
        paramValue = getContextParam(context, "obvefen.box.connector.url");
        try {
            if (paramValue != null && paramValue.length() > 0) {
            	ConnectorsUtil.setBOX_CONNECTOR_URL(paramValue);
            }
        } catch (final Exception ex) {
            throw new ServletException("Invalid context parameter obvefen.box.connector.url: " + paramValue, ex);
        }
        
        paramValue = getContextParam(context, "obvefen.confluence.server.url");
        if (paramValue != null && paramValue.length() > 0) {
        	ConnectorsUtil.setConfluenceServerUrl(paramValue);
        }
        paramValue = getContextParam(context, "obvefen.filesystem.connector.url");
        try {
            if (paramValue != null && paramValue.length() > 0) {
                ConnectorsUtil.setFileSystemConnectorUrl(paramValue);
            }
        } catch (final Exception ex) {
            throw new ServletException("Invalid context parameter: obvefen.filesystem.connector.url: " + paramValue, ex);
        }
        paramValue = getContextParam(context, "obvefen.filesystem.connector.metadata.prefix");
        if (paramValue != null && paramValue.length() > 0) {
        	ConnectorsUtil.setFileSystemConnectorMetadataPrefix(paramValue);
        }
        
        paramValue = getContextParam(context, "obvefen.sharepoint.connector.url");
        if (paramValue != null && paramValue.length() > 0) {
        	ConnectorsUtil.setSharePointConnectorUri(paramValue);
        }
        
        paramValue = getContextParam(context, "obvefen.freshbooks.service.url");
        if (paramValue != null && paramValue.length() > 0) {
        	ConnectorsUtil.setFreshbooksServiceUri(paramValue);
        }
    }

    /**
     * Holds the string form of the URL the servlet context returns for "/WEB-INF". It is set on
     * every initDocsUrls call, before anything else in that method.
     */
    public static String WEB_INF_PATH;

    private static void initDownloadUrlsAndDb(ServletContext context) throws ServletException {
      
        // WEB_INF_PATH must be set first, because every download URL default below is built from
        // it.
        try {
            WEB_INF_PATH = context.getResource("/WEB-INF").toString();
        } catch (final MalformedURLException ex) {
            throw new ServletException("Could not find where /WEB-INF is located", ex);
        }
        String paramValue = getContextParam(context, "obvefen.download.url");
        if (paramValue != null && paramValue.length() != 0) {
            DOWNLOAD_URL = paramValue;
        } else {
            // With no parameter set, each download URL defaults to the login page stylesheet under
            // WEB-INF. For example, a WEB_INF_PATH of "file:/app/WEB-INF" gives
            // "file:/app/WEB-INF/xsl/webapp/login.xsl".
            DOWNLOAD_URL = ApplicationContainer.WEB_INF_PATH + "/xsl/webapp/login.xsl";
        }
        paramValue = getContextParam(context, "obvefen.tomcat.download.url");
        if (paramValue != null && paramValue.length() != 0) {
            TOMCAT_DOWNLOAD_URL = paramValue;
        } else {
            TOMCAT_DOWNLOAD_URL = ApplicationContainer.WEB_INF_PATH + "/xsl/webapp/login.xsl";
        }
        paramValue = getContextParam(context, "obvefen.download.cf.url");
        if (paramValue != null && paramValue.length() != 0) {
            DOWNLOAD_CF_URL = paramValue;
        } else {
            DOWNLOAD_CF_URL = ApplicationContainer.WEB_INF_PATH + "/xsl/webapp/login.xsl";
        }
        paramValue = getContextParam(context, "obvefen.tomcat.download.cf.url");
        if (paramValue != null && paramValue.length() != 0) {
            TOMCAT_DOWNLOAD_CF_URL = paramValue;
        } else {
            TOMCAT_DOWNLOAD_CF_URL = ApplicationContainer.WEB_INF_PATH + "/xsl/webapp/login.xsl";
        }
        paramValue = getContextParam(context, "obvefen.google.connector.download.url");
        if (paramValue != null && paramValue.length() != 0) {
            GOOGLE_CONNECTOR_DOWNLOAD_URL = paramValue;
        } else {
            GOOGLE_CONNECTOR_DOWNLOAD_URL = ApplicationContainer.WEB_INF_PATH + "/xsl/webapp/login.xsl";
        }
        paramValue = getContextParam(context, "obvefen.confluence.plugin.download.url");
        if (paramValue != null && paramValue.length() != 0) {
            CONFLUENCE_PLUGIN_DOWNLOAD_URL = paramValue;
        } else {
            CONFLUENCE_PLUGIN_DOWNLOAD_URL = ApplicationContainer.WEB_INF_PATH + "/xsl/webapp/login.xsl";
        }
        paramValue = getContextParam(context, "obvefen.db.connector.download.url");
        if (paramValue != null && paramValue.length() != 0) {
            DB_CONNECTOR_DOWNLOAD_URL = paramValue;
        } else {
            DB_CONNECTOR_DOWNLOAD_URL = ApplicationContainer.WEB_INF_PATH + "/xsl/webapp/login.xsl";
        }
        paramValue = getContextParam(context, "obvefen.client.api.download.url");
        if (paramValue != null && paramValue.length() != 0) {
            CLIENT_API_DOWNLOAD_URL = paramValue;
        } else {
            CLIENT_API_DOWNLOAD_URL = ApplicationContainer.WEB_INF_PATH + "/xsl/webapp/login.xsl";
        }
        paramValue = getContextParam(context, "obvefen.docs.url");
        if (paramValue != null && paramValue.length() != 0) {
            DOCS_URL = paramValue;
        } else {
            // Unlike the download URLs, the docs URL defaults to a fixed external address rather
            // than a WEB-INF path.
            DOCS_URL = "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
    }
    
    /**
     * Returns a new sorted list of the AWT family names. Changing it does not affect printFonts.
     */
    public static List<String> getPrintFonts() {
        List<String> fontsList = new ArrayList<>(printFonts.size());
        fontsList.addAll(printFonts.keySet());
        Collections.sort(fontsList);
        return fontsList;
    }
    
    /**
     * Unknown names return an empty string, never null.
     */
    public static String getPrintFontFamily(String printFontName) {
        PrintFontInfo fontInfo = printFonts.get(printFontName);
        if (fontInfo == null) {
            return "";
        }
        return fontInfo.familyName;
    }
    
    /**
     * Returns only the file name, without its directory. Unknown names return an empty string.
     */
    public static String getPrintFontFileName(String printFontName) {
        PrintFontInfo fontInfo = printFonts.get(printFontName);
        if (fontInfo == null) {
            return "";
        }
        return fontInfo.fontFileName;
    }

    private interface AssetLoader {
        boolean loadAsset(OutputStream out) throws IOException;
        boolean loadAssetRange(long startByte, long endByte, OutputStream out) throws IOException;
        long getAssetSize() throws IOException;
    }

    /**
     * Only files ending in ".ttf", in any letter case, are loaded. Each file is parsed both by AWT
     * and by the PDF library, so a file either one rejects aborts the whole load.
     */
    public static synchronized void initPrintFonts(ServletContext context)
    throws ServletException {

        Set<String> printFontPaths = context.getResourcePaths("/WEB-INF/fonts");

        try {
            for (String path : printFontPaths) {
                if (!path.toLowerCase().endsWith(".ttf")) {
                    continue;
                }
                File fontFile = new File(PdfGenerator.getFontTile(context, path));
                Font font = Font.createFont(Font.TRUETYPE_FONT, fontFile);
                // IDENTITY_H with embedding off. The family name is taken from the font as the PDF
                // library reads it.
                BaseFont printFont = BaseFont.createFont(fontFile.getAbsolutePath(), BaseFont.IDENTITY_H, false);
                String fontFamily = TrueTypeUtil.getFamilyName(printFont);
                // When two files share an AWT family, only the first one seen is kept. Which file
                // that is depends on the iteration order of the resource set, which is not
                // defined. Repeated calls never overwrite an existing entry.
                if (!printFonts.containsKey(font.getFamily())) {
                    printFonts.put(font.getFamily(), new PrintFontInfo(fontFamily, fontFile.getName()));
                }
            }
        } catch (IOException e) {
            throw new ServletException(e);
        } catch (FontFormatException e) {
            throw new ServletException(e);
        } catch (DocumentException e) {
            throw new ServletException(e);
        }
    }

    /**
     * These strings are attribute keys, so changing a value changes the key that readers and
     * writers of the attribute must use.
     */
    public final static String CURRENT_SUBJECT_ROLES_ATTRIBUTE = "currentSubjectRoles";
    public final static String CURRENT_SUBJECT_FIRST_NAME = "currentSubjectFirstName";
    public final static String CURRENT_SUBJECT_LAST_NAME = "currentSubjectLastName";
    public final static String CURRENT_SUBJECT_EMAIL = "currentSubjectEmail";
    public final static String CURRENT_TENANT_FLOWS_DISABLED_ATTRIBUTE = "currentTenantFlowsDisabled";
    public final static String USER_SUBJECT_ATTRIBUTE = "userSubject";
    public final static String USER_SUBJECT_UUID_ATTRIBUTE = "userSubjectUuid";
    public final static String USER_SUBJECT_DESIGNER_ATTRIBUTE = "userSubjectDesigner";
    public final static String USER_SUBJECT_PUBLISHER_ATTRIBUTE = "userSubjectPublisher";
    public final static String USER_SUBJECT_TENANT_ATTRIBUTE = "userSubjectTenant";
    public final static String ANONYMOUS_SUBJECT_ATTRIBUTE = "anonymousSubject";
    public final static String OBVEFEN_SUBJECT_ATTRIBUTE = "obvefenSubject";
    public final static String SHOW_LOGOUT_ATTRIBUTE = "showLogout";
    public final static String LAST_USED_VERSION_ATTRIBUTE = "lastUsedVersion";
    public final static String VIRTUAL_APP_ATTRIBUTE= "virtual";
    public final static String BACK_URL_ATTRIBUTE = "obvefen.back.url";
    public final static String ORIGINAL_APPLICATION_ATTRIBUTE = "com.galranex.forms.user.Application.original";
    public final static String APPLICATION_ATTRIBUTE = "com.galranex.forms.user.Application";
    public final static String SPACE_ATTRIBUTE = "com.galranex.forms.space.Space";
    public final static String SUBMISSION_ATTRIBUTE = "FormSubmission";
    public final static String THEME_ATTRIBUTE = "com.galranex.forms.user.Theme";
    public final static String COLOR_SCHEME_ATTRIBUTE = "com.galranex.forms.user.ColorScheme";
    public final static String DOCTYPE_ATTRIBUTE = "com.galranex.forms.document.type.DocumentType";
    public final static String FORMTYPE_ATTRIBUTE = "com.galranex.forms.form.type.FormType";
    public final static String FLOWTYPE_ATTRIBUTE = "com.galranex.forms.flow.type.FlowType";
    public final static String FORM_OR_FLOWTYPE_ATTRIBUTE = "com.galranex.forms.form.or.flow.type";
    public final static String ACTIONTYPE_ATTRIBUTE = "com.galranex.forms.action.type.ActionType";
    public final static String ACTIVITYTYPE_ATTRIBUTE = "com.galranex.forms.flow.type.ActivityType";
    public final static String KEYEDTYPE_ATTRIBUTE = "com.galranex.forms.core.KeyedType";
    public final static String NODETYPE_ATTRIBUTE = "com.galranex.forms.document.type";
    public final static String CONTROL_ATTRIBUTE = "control";
    public final static String DOCUMENT_ATTRIBUTE = "com.galranex.forms.document.instance.Document";
    public final static String OUTPUT_ATTRIBUTE = "output.type";
    public final static String ORIGINAL_FORM_ATTRIBUTE = "original.form";
    public static final String FORM_ATTRIBUTE = "form"; 
    public static final String FLOW_ATTRIBUTE = "flow";
    public static final String ACTIVITY_ATTRIBUTE = "activity";
    public static final String GEN_FORM_ATTRIBUTE = "generated_form";
    public static final String ENABLE_GOOGLE_GADGET_ATTRIBUTE = "obvefen.enable.google.gadget";
    public static final String CONFLUENCE_CLIENT_ATTRIBUTE = "obvefen.confluence.client";
    public static final String SUBMISSION_DISABLED_ATTRIBUTE = "obvefen.submission.disabled";
    public final static String CSS_URL_ATTRIBUTE = "css-url";
    public final static String JS_URL_ATTRIBUTE = "js-url";
    public final static String WC_URL_ATTRIBUTE = "wc-url";
    public final static String IMAGES_URL_ATTRIBUTE = "images-url";
    public final static String SCHEMA_ATTRIBUTE = "com.galranex.forms.document.type.xsdtype.XSDSchemaType";
    public final static String ELEMENT_ATTRIBUTE = "com.galranex.forms.document.instance.Element";
    public final static String FORMS_SERVICE_ATTRIBUTE = "formsDao";
    public final static String TEMPLATES_SERVICE_ATTRIBUTE = "templatesDao";
    public static final String SCHEMA_WRAPPER_ATTRIBUTE = "com.galranex.forms.storage.SchemaWrapper";
    public static final String DOCUMENTSET_ATTRIBUTE = "com.galranex.forms.form.instance.DocumentSet";
    public static final String PRINT_FONTS_ATTRIBUTE = "printFonts";

    public static final String NEW_FORM_RESOURCE_URL = "/WEB-INF/xsl/app/newform.xsl";
    public static final String AJAX_APP_ERROR_URL = "/WEB-INF/xsl/app/ajaxAppError.xsl";
    public static final String APP_ERROR_URL = "/WEB-INF/xsl/app/appError.xsl";
    public static final String MOBILE_MESSAGE_URL = "/WEB-INF/xsl/mobile/message.xsl";
    public static final String MESSAGE_ERROR_URL = "/WEB-INF/xsl/core/messageerror.xsl";
    public static final String INFO_URL = "/WEB-INF/xsl/webapp/info.xsl";
    public static final String DOWNLOAD_PAGE = "/WEB-INF/xsl/webapp/downloadPage.xsl";
    public static final String PREDOWNLOAD_PAGE = "/WEB-INF/xsl/webapp/preDownload.xsl";
    public static final String UPGRADE_USERS_PAGE = "/WEB-INF/xsl/webapp/upgradeUsers.xsl";
    public static final String CONFIG_ERROR_PAGE = "/WEB-INF/xsl/webapp/configError.xsl";
    public static final String UPGRADE_COMPLETE_PAGE = "/WEB-INF/xsl/webapp/upgradeComplete.xsl";
    public static final String UPGRADE_INPROGRESS_PAGE = "/WEB-INF/xsl/webapp/upgradeInProgress.xsl";

    public static final String FLOW_SUMMARY_PAGE = "/WEB-INF/xsl/app/flows/flow-summary.xsl";
    public static final String M_FLOW_SUMMARY_PAGE = "/WEB-INF/xsl/mobile/flow-summary.xsl";

    /**
     * All fields start as null and are only filled in by initDocsUrls. Code reading them before
     * that call sees null. Fields with a fallback branch in initDocsUrls are never null after it
     * returns. The rest stay null when their parameter is absent.
     */
    public static String INSTALL_DOCS_URL = null;
    public static String DBSETUP_DOCS_URL = null;
    public static String INSTALLTASKS_DOCS_URL = null;
    public static String UPGRADE_DOCS_URL = null;
    public static String UPGRADE_TROUBLE_SHOOTING_DOCS_URL = null;
    public static String EVAL_CLOUD_DOCS_URL = null;
    public static String EVAL_INHOUSE_DOCS_URL = null;
    public static String TRANSITION_USERS_DOCS_URL = null;
    public static String GOOGLE_CONNECTOR_DOCS_URL = null;
    public static String DB_CONNECTOR_DOCS_URL = null;
    public static String CONFLUENCE_PLUGIN_DOCS_URL = null;
    public static String CLIENT_API_DOCS_URL = null;
    public static String TEMPLATIZED_STUFF_DOCS_URL = null;
    public static String FORM_ACTIONS_DOCS_URL = null;
    public static String ERROR_ACTIONS_DOCS_URL = null;
    public static String DOC_ACTIONS_DOCS_URL = null;
    public static String EMAIL_ACTIONS_DOCS_URL = null;
    public static String SUBMISSION_DATA_DOCS_URL = null;

    /**
     * Like the second group above, these fields have no fallback in initDocsUrls. They stay null
     * unless their context parameter is present and non-empty.
     */
    public static String FLOW_FIELDS_DOCS_URL = null;
    public static String FORM_FIELDS_DOCS_URL = null;
    public static String SAVEDFIELDS_DOCS_URL = null;
    public static String DOC_ACTIONS_EMAIL_SUBJECT = null;
    public static String DOC_ACTIONS_EMAIL_MESSAGE = null;
    public static String TASK_NOTIFICATION_EMAIL_SUBJECT = null;
    public static String TASK_NOTIFICATION_EMAIL_MESSAGE = null;

    public static String TASK_REJECT_NOTIFICATION_EMAIL_SUBJECT = null;
    public static String TASK_REJECT_NOTIFICATION_EMAIL_MESSAGE = null;

    public static String URI_ACTIONS_DOCS_URL = null;
    public static String CREATE_UPDATE_CF_WARNING_DOCS_URL = null;

    public static String FORM_SETTINGS_HELP_DOCS_URL = null;
    public static String FORM_STYLES_HELP_DOCS_URL = null;
    public static String FORM_INFO_HELP_DOCS_URL = null;

    public static String CONTROL_SETTINGS_HELP_DOCS_URL = null;
    public static String SUPPORTED_PLATFORMS_HELP_DOCS_URL = null;
    public static String LOGIN_GETTING_STARTED_DOCS_URL = null;
    public static String CONTROL_STYLES_HELP_DOCS_URL = null;
    public static String CONTROL_SECURITY_HELP_DOCS_URL = null;
    public static String SCHEMA_UPDATE_HELP_DOCS_URL = null;
    public static String CONTROL_PATTERN_HELP_DOCS_URL = null;
    public static String DELETE_FORM_FLOW_APP_HELP_DOCS_URL = null;
    public static String FLOW_SETTINGS_HELP_DOCS_URL = null;
    public static String FLOW_STYLE_HELP_DOCS_URL = null;
    public static String FLOW_INFO_HELP_DOCS_URL = null;
    public static String FLOW_SETTINGS_ACT_HELP_DOCS_URL = null;
    
    public static String FLOW_SETTINGS_SUM_HELP_DOCS_URL = null;
    public static String FLOW_SETTINGS_ANON_HELP_DOCS_URL = null;
    public static String FLOW_SETTINGS_HTTPWAITNOTIFY_HELP_DOCS_URL = null;
    public static String FLOW_QUICKAPPROVE_HELP_DOCS_URL = null;
    
    public static String SPACE_SETTINGS_HELP_DOCS_URL = null;
    public static String I18N_HELP_DOCS_URL = null;
    
    public static String RULES_HELP_DOCS_URL = null;

    public static String STYLES_HELP_DOCS_URL = null;

    public static String ACCESS_CONTROL_DOCS_URL = null;

    /**
     * initializes documentation urls from servlet context.
     * @param ctx servlet context
     * @throws ServletException on error
     */
    public static void initDocsUrls(ServletContext ctx) throws ServletException {
        // WEB_INF_PATH is assigned before any doc field.
        // If the resource lookup fails, the method throws before touching any field. All
        // fields then keep whatever values they had before the call.
        try {
            WEB_INF_PATH = ctx.getResource("/WEB-INF").toString();
        } catch (MalformedURLException e) {
            // The MalformedURLException is rethrown as a ServletException, keeping it as the
            // cause. This matches the exception type the method declares.
            throw new ServletException("Could not find where /WEB-INF is located", e);
        }

        // Null and empty parameter values are both treated as unset. The "!= 0" test here and the
        // "> 0" test used elsewhere are equivalent, since a String length is never negative.
        String value = getContextParam(ctx, "obvefen.install.docs.url");
        // The first parameter read. A null or empty value selects the fallback branch below.
        if ( value != null && value.length() != 0) {
            INSTALL_DOCS_URL = value;
        } else {
            INSTALL_DOCS_URL = "http://docs.vendor.example/docs/index.php/V3_Installation_Instructions";
        }

        // There is no else branch here. An unset or empty parameter leaves the field at its
        // previous value: null on the first call, or whatever an earlier call stored. This differs
        // from the fields with a fallback, which are overwritten on every call.
        value = getContextParam(ctx, "obvefen.dbsetup.docs.url");
        if ( value != null && value.length() > 0) {
            DBSETUP_DOCS_URL = value;
        }
        
        // No default exists here, so this field stays null on a first call if the parameter is
        // missing.
        value = getContextParam(ctx, "obvefen.installtasks.docs.url");
        if ( value != null && value.length() > 0) {
            INSTALLTASKS_DOCS_URL = value;
        }

        // No default exists here. A missing parameter leaves this field unchanged.
        value = getContextParam(ctx, "obvefen.upgrade.docs.url");
        if ( value != null && value.length() > 0) {
            UPGRADE_DOCS_URL = value;
        }

        // No default exists here. A missing parameter leaves this field unchanged.
        value = getContextParam(ctx, "obvefen.upgrade.trouble.shooting.docs.url");
        if ( value != null && value.length() > 0) {
            UPGRADE_TROUBLE_SHOOTING_DOCS_URL = value;
        }

        // This key uses ".guide.url" rather than ".docs.url", unlike most keys in this method.
        value = getContextParam(ctx, "obvefen.cloud.evaluation.guide.url");
        if ( value != null && value.length() > 0) {
            EVAL_CLOUD_DOCS_URL = value;
        }

        // No default exists here. A missing parameter leaves this field unchanged.
        value = getContextParam(ctx, "obvefen.inhouse.evaluation.guide.url");
        if ( value != null && value.length() > 0) {
            EVAL_INHOUSE_DOCS_URL = value;
        }

        value = getContextParam(ctx, "obvefen.transition.users.docs.url");
        // This field and the ones through CREATE_UPDATE_CF_WARNING_DOCS_URL always receive a
        // value, either the parameter or the fallback. The earlier fields in this method do not.
        if ( value != null && value.length() != 0) {
            TRANSITION_USERS_DOCS_URL = value;
        } else {
            TRANSITION_USERS_DOCS_URL = "http://docs.vendor.example/docs/index.php/V4_Upgrading_In_House#Transition_d_tenant";
        }

        value = getContextParam(ctx, "obvefen.google.connector.docs.url");
        if ( value != null && value.length() != 0) {
            GOOGLE_CONNECTOR_DOCS_URL = value;
        } else {
            GOOGLE_CONNECTOR_DOCS_URL = "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.confluence.plugin.docs.url");
        if ( value != null && value.length() != 0) {
            CONFLUENCE_PLUGIN_DOCS_URL = value;
        } else {
            CONFLUENCE_PLUGIN_DOCS_URL = "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.db.connector.docs.url");
        if ( value != null && value.length() != 0) {
            DB_CONNECTOR_DOCS_URL = value;
        } else {
            DB_CONNECTOR_DOCS_URL = "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.client.api.docs.url");
        if ( value != null && value.length() != 0) {
            CLIENT_API_DOCS_URL = value;
        } else {
            CLIENT_API_DOCS_URL = "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.templatized.stuff.docs.url");
        if ( value != null && value.length() != 0) {
            TEMPLATIZED_STUFF_DOCS_URL = value;
        } else {
            TEMPLATIZED_STUFF_DOCS_URL = "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.form.actions.docs.url");
        if ( value != null && value.length() != 0) {
            FORM_ACTIONS_DOCS_URL = value;
        } else {
            FORM_ACTIONS_DOCS_URL = "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.error.actions.docs.url");
        if ( value != null && value.length() != 0) {
            ERROR_ACTIONS_DOCS_URL = value;
        } else {
            ERROR_ACTIONS_DOCS_URL = "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.doc.actions.docs.url");
        if ( value != null && value.length() != 0) {
            DOC_ACTIONS_DOCS_URL = value;
        } else {
            DOC_ACTIONS_DOCS_URL = "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.email.actions.docs.url");
        if ( value != null && value.length() != 0) {
            EMAIL_ACTIONS_DOCS_URL = value;
        } else {
            EMAIL_ACTIONS_DOCS_URL = "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.submission.data.docs.url");
        if ( value != null && value.length() != 0) {
            SUBMISSION_DATA_DOCS_URL = value;
        } else {
            SUBMISSION_DATA_DOCS_URL = "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.uri.actions.docs.url");
        if ( value != null && value.length() != 0) {
            URI_ACTIONS_DOCS_URL = value;
        } else {
            URI_ACTIONS_DOCS_URL = "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        
        // The parameter key does not follow the field name. Rename the key and the field together,
        // or the field silently falls back.
        value = getContextParam(ctx, "obvefen.create.update.confluence.docs.update.form.url");
        if ( value != null && value.length() != 0) {
            CREATE_UPDATE_CF_WARNING_DOCS_URL = value;
        } else {
            CREATE_UPDATE_CF_WARNING_DOCS_URL = "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }        


        // From here through the task reject message, an unset or empty parameter leaves the field
        // unchanged. There is no default.
        value = getContextParam(ctx, "obvefen.flow.fields.docs.url");
        if ( value != null && value.length() > 0) {
            FLOW_FIELDS_DOCS_URL = value;
        }
      
        value = getContextParam(ctx, "obvefen.form.fields.docs.url");
        if ( value != null && value.length() > 0) {
            FORM_FIELDS_DOCS_URL = value;
        }

        value = getContextParam(ctx, "obvefen.savedfields.docs.url");
        if ( value != null && value.length() > 0) {
            SAVEDFIELDS_DOCS_URL = value;
        }

        // Email subject and message texts are read through the same context parameters as the
        // documentation URLs. They follow the same no-default rule.
        value = getContextParam(ctx, "obvefen.doc.actions.email.subject");
        // A subject made only of spaces has non-zero length, so it is stored as given.
        if ( value != null && value.length() > 0) {
            DOC_ACTIONS_EMAIL_SUBJECT = value;
        }

        value = getContextParam(ctx, "obvefen.doc.actions.email.message");
        if ( value != null && value.length() > 0) {
            DOC_ACTIONS_EMAIL_MESSAGE = value;
        }

        value = getContextParam(ctx, "obvefen.task.notification.email.subject");
        if ( value != null && value.length() > 0) {
            TASK_NOTIFICATION_EMAIL_SUBJECT = value;
        }

        value = getContextParam(ctx, "obvefen.task.notification.email.message");
        if ( value != null && value.length() > 0) {
            TASK_NOTIFICATION_EMAIL_MESSAGE = value;
        }
        
        value = getContextParam(ctx, "obvefen.task.reject.notification.email.subject");
        if ( value != null && value.length() > 0) {
            TASK_REJECT_NOTIFICATION_EMAIL_SUBJECT = value;
        }

        value = getContextParam(ctx, "obvefen.task.reject.notification.email.message");
        if ( value != null && value.length() > 0) {
            TASK_REJECT_NOTIFICATION_EMAIL_MESSAGE = value;
        }

        // From here to the end, every field has an else branch, so each one is assigned on every
        // call.
        value = getContextParam(ctx, "obvefen.form.settings.docs.url");
        // A value made only of spaces has non-zero length and is kept as the URL, without
        // trimming.
        if (value != null && value.length() != 0) {
            FORM_SETTINGS_HELP_DOCS_URL =value;
        } else {
            FORM_SETTINGS_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        value = getContextParam(ctx, "obvefen.form.styles.docs.url");
        if (value != null && value.length() != 0) {
            FORM_STYLES_HELP_DOCS_URL =value;
        } else {
            FORM_STYLES_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        value = getContextParam(ctx, "obvefen.form.info.docs.url");
        if (value != null && value.length() != 0) {
            FORM_INFO_HELP_DOCS_URL =value;
        } else {
            FORM_INFO_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.control.settings.docs.url");
        if (value != null && value.length() != 0) {
            CONTROL_SETTINGS_HELP_DOCS_URL =value;
        } else {
            CONTROL_SETTINGS_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        // This is the only fallback that is not a documentation address. An unset or empty parameter
        // leaves the field as an empty string rather than null. Callers that test this field for
        // null will therefore never see it as unset after initDocsUrls has run.
        value = getContextParam(ctx, "obvefen.supported.platforms.docs.url");
        if (value != null && value.length() != 0) {
            SUPPORTED_PLATFORMS_HELP_DOCS_URL =value;
        } else {
            // An empty string is stored here rather than null, so string concatenation with this
            // field will not produce the text "null".
            SUPPORTED_PLATFORMS_HELP_DOCS_URL =  "";
        }
        value = getContextParam(ctx, "obvefen.login.getting.started.docs.url");
        if (value != null && value.length() != 0) {
            LOGIN_GETTING_STARTED_DOCS_URL =value;
        } else {
            LOGIN_GETTING_STARTED_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        value = getContextParam(ctx, "obvefen.control.styles.docs.url");
        if (value != null && value.length() != 0) {
            CONTROL_STYLES_HELP_DOCS_URL =value;
        } else {
            CONTROL_STYLES_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.control.security.docs.url");
        if (value != null && value.length() != 0) {
            CONTROL_SECURITY_HELP_DOCS_URL =value;
        } else {
            CONTROL_SECURITY_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        value = getContextParam(ctx, "obvefen.schema.update.docs.url");
        if (value != null && value.length() != 0) {
            SCHEMA_UPDATE_HELP_DOCS_URL =value;
        } else {
            SCHEMA_UPDATE_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        // This key includes ".help." while its neighbours do not. Match it exactly when setting
        // the context parameter.
        value = getContextParam(ctx, "obvefen.control.pattern.help.docs.url");
        if (value != null && value.length() != 0) {
            CONTROL_PATTERN_HELP_DOCS_URL =value;
        } else {
            CONTROL_PATTERN_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        // The key uses plural "forms.flows.apps" while the field name is singular.
        value = getContextParam(ctx, "obvefen.delete.forms.flows.apps.docs.url");
        if (value != null && value.length() != 0) {
            DELETE_FORM_FLOW_APP_HELP_DOCS_URL =value;
        } else {
            DELETE_FORM_FLOW_APP_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        value = getContextParam(ctx, "obvefen.flow.settings.docs.url");
        if (value != null && value.length() != 0) {
            FLOW_SETTINGS_HELP_DOCS_URL =value;
        } else {
            FLOW_SETTINGS_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        value = getContextParam(ctx, "obvefen.flow.style.docs.url");
        if (value != null && value.length() != 0) {
            FLOW_STYLE_HELP_DOCS_URL =value;
        } else {
            FLOW_STYLE_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.flow.info.docs.url");
        if (value != null && value.length() != 0) {
            FLOW_INFO_HELP_DOCS_URL =value;
        } else {
            FLOW_INFO_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        // The key spells out "activity" while the field name shortens it to ACT.
        value = getContextParam(ctx, "obvefen.flow.settings.activity.docs.url");
        if (value != null && value.length() != 0) {
            FLOW_SETTINGS_ACT_HELP_DOCS_URL =value;
        } else {
            FLOW_SETTINGS_ACT_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        
        // The key spells out "summary" while the field name shortens it to SUM.
        value = getContextParam(ctx, "obvefen.flow.settings.summary.docs.url");
        if (value != null && value.length() != 0) {
            FLOW_SETTINGS_SUM_HELP_DOCS_URL =value;
        } else {
            FLOW_SETTINGS_SUM_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }   
        
        // The key says "anonymousemail" while the field says ANON. Keep both in step when
        // renaming.
        value = getContextParam(ctx, "obvefen.flow.settings.anonymousemail.docs.url");
        if (value != null && value.length() != 0) {
            FLOW_SETTINGS_ANON_HELP_DOCS_URL =value;
        } else {
            FLOW_SETTINGS_ANON_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }  
        
        value = getContextParam(ctx, "obvefen.flow.settings.httpwaitnotify.docs.url");
        if (value != null && value.length() != 0) {
            FLOW_SETTINGS_HTTPWAITNOTIFY_HELP_DOCS_URL =value;
        } else {
            FLOW_SETTINGS_HTTPWAITNOTIFY_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        
        // The key and field both use "quickapprove" as one word.
        value = getContextParam(ctx, "obvefen.flow.quickapprove.docs.url");
        if (value != null && value.length() != 0) {
            FLOW_QUICKAPPROVE_HELP_DOCS_URL =value;
        } else {
            FLOW_QUICKAPPROVE_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }      
        
        // A space settings URL is taken here the same way as the flow settings above: parameter
        // first, otherwise the fallback.
        value = getContextParam(ctx, "obvefen.space.settings.docs.url");
        if (value != null && value.length() != 0) {
            SPACE_SETTINGS_HELP_DOCS_URL =value;
        } else {
            SPACE_SETTINGS_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        
        // The key uses "i18n" to match the field name I18N.
        value = getContextParam(ctx, "obvefen.i18n.docs.url");
        if (value != null && value.length() != 0) {
            I18N_HELP_DOCS_URL =value;
        } else {
            I18N_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        
        // The rules help URL follows the same parameter-or-fallback rule as the fields around it.
        value = getContextParam(ctx, "obvefen.rules.docs.url");
        if (value != null && value.length() != 0) {
            RULES_HELP_DOCS_URL =value;
        } else {
            RULES_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        } 

        // This key is "obvefen.styles.docs.url". It is distinct from the form and control style
        // keys above, so each of the three fields is configured separately.
        value = getContextParam(ctx, "obvefen.styles.docs.url");
        if (value != null && value.length() != 0) {
            STYLES_HELP_DOCS_URL =value;
        } else {
            STYLES_HELP_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        
        // The key is written as one word, "accesscontrol", unlike the field name ACCESS_CONTROL.
        value = getContextParam(ctx, "obvefen.accesscontrol.docs.url");
        if (value != null && value.length() != 0) {
            ACCESS_CONTROL_DOCS_URL =value;
        } else {
            ACCESS_CONTROL_DOCS_URL =  "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

    }

  /**
   * Get the catalog resolver, loading the catalog into a temp file on first use.
   *
   * @throws ServletException
   */
  public static XMLCatalogResolver getCatalogResolver()
    throws ServletException {

    // The first check runs without the lock so calls after the catalog is loaded skip
    // synchronization. The second check, inside the lock, makes sure only one thread writes the
    // temp catalog file.
    XMLCatalogResolver result = ApplicationContainer.xmlCatalogResolver;
    if (result == null) {
      synchronized (ApplicationContainer.class) {
        result = ApplicationContainer.xmlCatalogResolver;
        if (result == null) {
          try {
            File catalogFile = CacheUtil.getTempFile("/catalog.xml");
            FileOutputStream fos = new FileOutputStream(catalogFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            try {
              PersisterManager.getPersister().loadCatalog(bos);
              // The resolver is stored only after loadCatalog returns, so a failed load leaves the
              // field null and the next call tries again.
              ApplicationContainer.xmlCatalogResolver = result =
                new XMLCatalogResolver(new String[] {catalogFile.getAbsolutePath()});
            } finally {
              // The buffered stream is closed before the file stream so its pending bytes reach
              // the file.
              bos.close();
              fos.close();
            }
          } catch (IOException e) {
            // IOExceptions from loading or closing are rethrown as ServletException with the
            // catalog name.
            throw new ServletException("Could not load /catalog.xml", e);
          }
        }
      }
    }

    return ApplicationContainer.xmlCatalogResolver;
  }

  public static Users getUsers() {
    return Users.getInstance();
  }

  /**
   * @see Users#getGlobalUser()
   */
  public static User getGlobalUser() {
    return Users.getInstance().getGlobalUser();
  }

  public static boolean isGlobalUserType(User u) {
    return Users.getInstance().isGlobalUser(u);
  }

  public static boolean isLoginDisabled() {
    return loginDisabled;
  }

  public static boolean isShowLoginTenant() {
    return showLoginTenant;
  }

  public static boolean isShowLoginForgotPassword() {
    return showLoginForgotPassword;
  }

  public static String getLoginUsernamePlaceHolder() {
    return loginUsernamePlaceholder;
  }

  public static String getObvefenWhatsNewVersion() {
    return obvefenWhatsNewVersion;
  }

  public static boolean isForceHttps() {
    return forceHttps;
  }

  public static boolean isStandalone() {
    return Users.getInstance().isStandalone();
  }

  public static boolean isSubmissionDisabled(HttpServletRequest req) {
    // Only the String "true" counts; a Boolean attribute or any other value means submissions are
    // enabled.
    return "true".equals(req.getAttribute("obvefen.submission.disabled"));
  }

  public static FormsService getFormsService(HttpServletRequest req, HttpServletResponse resp) {
      // Returns whatever the request carries under "formsDao", or null if nothing was set.
      return (FormsService)req.getAttribute("formsDao");
  }

  public static TemplatesService getTemplatesService(HttpServletRequest req, HttpServletResponse resp) {
      return (TemplatesService)req.getAttribute("templatesDao");
  }

    public static Session getMailSession() {
        return ObvefenContextListener.getMailSession();
    }

  public static void sendEmail(String from, String to, String cc,
                               String bcc, String subject, String message,
                               DataSource...  attachments) {
    // Sends without a reply-to address.
    sendEmail(from, null, to, cc, bcc, subject, message, attachments);
  }

  public static void sendEmail(String from,
                               String replyTo,
                               String to,
                               String cc,
                               String bcc,
                               String subject,
                               String message,
                               DataSource ...attachments) {

    MailService mailService = ObvefenContextListener.getMailService();
    mailService.sendEmail(from, replyTo, to, cc, bcc, subject, message, attachments);
  }

  public String evaluateTemplate(HttpServletRequest req,
                                 HttpServletResponse resp,
                                 String templateUrl)
    throws ServletException {

    try {
      // Template output is captured in memory rather than written to the client, then decoded as
      // UTF-8.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      SaxonServlet.newInstance(this.getServletContext(), this.getServletConfig()).
        apply(templateUrl, req, new HttpServletResponseBuffer(resp, baos));

      return baos.toString("utf-8");
    } catch (IOException e) {
      throw new ServletException(e);
    }
  }

  public void generatePdf(HttpServletRequest req, HttpServletResponse resp,
                          String templateUrl, OutputStream os)
    throws ServletException {

    try {
      String oldEmbed = (String)req.getAttribute("embed");
      String oldPreview = (String)req.getAttribute("preview");
      String oldPrint = (String)req.getAttribute("print");

      // The local response is replaced by a buffer, so the rendered PDF goes to os and not to the
      // client response.
      resp = new HttpServletResponseBuffer(resp, os);
      req.setAttribute("format", "pdf");
      // TODO: Which of these are actually necessary?
      req.setAttribute("embed", "true");
      req.setAttribute("preview", "true");
      req.setAttribute("print", "true");
      try {
        SaxonServlet.newInstance(this.getServletContext(), this.getServletConfig()).
          apply(templateUrl, req, resp);
      } finally {
        // Setting an attribute to null removes it, so "format" is always cleared. The other three
        // are restored only when they had a value before the call.
        req.setAttribute("format", null);
        if (oldEmbed != null) {
          req.setAttribute("embed", oldEmbed);
        }
        if (oldPreview != null) {
          req.setAttribute("preview", oldPreview);
        }
        if (oldPrint != null) {
          req.setAttribute("print", oldPrint);
        }
      }
    } catch (IOException e) {
      throw new ServletException(e);
    }
  }

    public byte[] generatePdf(HttpServletRequest req, HttpServletResponse resp, String templateUrl) throws ServletException {
        // The whole PDF is held in memory before it is returned.
        ByteArrayOutputStream pdfOS = new ByteArrayOutputStream();
        generatePdf(req, resp, templateUrl, pdfOS);

        return pdfOS.toByteArray();
    }


  public static String getProtocol(HttpServletRequest r) {
    URI extUri = getFormsServerExternalUrl();
    // Each URL part is overridden separately: a configured external URL without a scheme still
    // falls back to the request's scheme.
    if (extUri != null && extUri.getScheme() != null && extUri.getScheme().length() > 0)
      return getFormsServerExternalUrl().getScheme();

    return r.getScheme();
  }

  public static String getHost(HttpServletRequest r) {
    URI extUri = getFormsServerExternalUrl();
    if (extUri != null && extUri.getHost() != null && extUri.getHost().length() > 0)
      return getFormsServerExternalUrl().getHost();

    return r.getServerName();
  }

  public static Integer getPort(HttpServletRequest r) {
    // URI.getPort returns -1 when no port is given, so an external URL without an explicit port
    // uses the request's port.
    if (getFormsServerExternalUrl() != null && getFormsServerExternalUrl().getPort() > 0)
      return getFormsServerExternalUrl().getPort();

    return r.getServerPort();
  }

  public static String generateUrl(HttpServletRequest r, String containerPath) {
    // When an external URL is configured, it is used as given, with the generated path appended
    // directly after it.
    if (getFormsServerExternalUrl() != null)
      return getFormsServerExternalUrl() + generatePath(r, containerPath);

    // Only http on port 80 drops the port. The pattern skips {2}, but the port stays in the array
    // so the path keeps index {3}. https on 443 still gets ":443".
    if ("http".equals(getProtocol(r)) && getPort(r).intValue() == 80)
        return MessageFormat.format("{0}://{1}{3}",
                new Object[] {
                        getProtocol(r),
                        getHost(r),
                        getPort(r),
                        generatePath(r,containerPath)});


    else
      return MessageFormat.format("{0}://{1}:{2,number,#}{3}",
                                 new Object[] {
                                   getProtocol(r),
                                   getHost(r),
                                   getPort(r),
                                   generatePath(r, containerPath)});
  }

  public static String generatePath(HttpServletRequest r, String containerPath) {
    StringBuilder sb = new StringBuilder(r.getContextPath());
    sb.append(r.getServletPath());

    // The public route is kept only when path info starts with "/public/". For example, context
    // "/ctx", servlet "/web", path info "/public/x" and containerPath "login" give
    // "/ctx/web/public/login".
    if (r.getPathInfo() != null && r.getPathInfo().startsWith("/public/"))
      sb.append("/public");

    // A null or empty containerPath adds nothing. A missing leading slash is added.
    if (containerPath != null) {
      if (containerPath.length() > 0 && !containerPath.startsWith("/"))
        sb.append('/');
      sb.append(containerPath);
    }
    return sb.toString();
  }

  /**
   * @param r
   * @return true if the request path contains a public route.
   */
  public static boolean isPublicUrl(HttpServletRequest r) {
    // This matches "/public" anywhere in the path info, so it is broader than the "/public/"
    // prefix test in generatePath.
    return r.getPathInfo() != null && r.getPathInfo().indexOf("/public") > -1;
  }

  /**
   * @param r
   * @return the request url, with query string, with the public route removed.
   */
  public static String toPrivateUrl(HttpServletRequest r) {
    String url = r.getRequestURL().toString();
    if (r.getQueryString() != null && r.getQueryString().length() > 0) {
      // The query string is appended before the replacement, and String.replace changes every
      // occurrence, including any inside the query.
      url = url + '?' + r.getQueryString();
    }
    return url.replace(r.getContextPath() + r.getServletPath() + "/public",
        r.getContextPath() + r.getServletPath());
  }

  /**
   * Get the base url for all server resources.
   * @param r
   * @return String the server resource base url.
   */
  public static String getBaseUrl(HttpServletRequest r) {
    // The external URL is returned as given. Otherwise the port is always included, even 80 or
    // 443.
    if (getFormsServerExternalUrl() != null)
      return getFormsServerExternalUrl().toString();

    String templateUrl = "{0}://{1}:{2,number,#}";
    return MessageFormat.format(templateUrl,
                                new Object [] {
                                  getProtocol(r),
                                  getHost(r),
                                  getPort(r)
                                });
  }

  public static Optional<URL> getBaseUrl() {
    // Outside a request there is no host to build from, so the result is empty.
    if (ResourceRequest.getCurrent() == null) {
      return Optional.empty();
    }
    try {
      return Optional.of(
        new URL(getBaseUrl((HttpServletRequest) ResourceRequest.getCurrent().getRequest())));
    } catch (MalformedURLException e) {
      // A base URL that cannot be parsed is rethrown unchecked.
      throw new IllegalArgumentException(e);
    }
  }

  public static String getObvefenRevision() {
    return Version.get().getRevision();
  }

  public static String getObvefenVersion() {
    return Version.get().getVersion();
  }

  public static void setObvefenVersion(String version) {
    obvefenVersion = version;
  }

  public static boolean isFormsClientRequest(HttpServletRequest req) {
    String userAgent = req.getHeader("User-Agent");

    // Any User-Agent containing "formsAPI" counts, matched case-sensitively.
    return userAgent != null && userAgent.contains("formsAPI");
  }

  public static String appendRevision (String path) {
    if (path == null)
      return path;

    // Dev doesn't need a revision
    if (!SystemUtil.isDevelopment() && !StringUtils.isEmpty(getObvefenRevision())) {
      return  path + "-" + getObvefenRevision();
    }
    else
      return path;
  }

  public static String getJsPath() {
    return appendRevision("js");
  }

  public static String getWebComponentsPath() {
    return appendRevision("components");
  }

  public static String getJsUrl(HttpServletRequest rq) {
    return rq.getContextPath() + "/" + getJsPath();
  }

  public static String getWebComponentsUrl(HttpServletRequest rq) {
    return rq.getContextPath() + "/" + getWebComponentsPath();
  }

  public static String getCssPath() {
    return appendRevision("css");
  }

  public static String getCssUrl(HttpServletRequest rq) {
    return rq.getContextPath() + "/" + getCssPath();
  }

  public Redirector getLoginPage(HttpServletRequest rq, Tenant tenant) {
    // A configured login redirect URL takes precedence over both the tenant's external handler and
    // the device-based view.
    if(loginRedirectUrl != null && loginRedirectUrl.length() > 0)
      return new Redirector(loginRedirectUrl).redirect();

    String loginview = extLoginPage(tenant);
    // A null request is served the mobile login view.
    if (loginview == null)
      loginview = (rq == null ||
                   UserAgents.isPhone(null, rq) ||
                   UserAgents.isTablet(null, rq))? "/WEB-INF/xsl/mobile/login.xsl"  :
                                                                "/WEB-INF/xsl/webapp/login.xsl" ;
    return new Redirector(loginview).forward();
  }

  private String extLoginPage(Tenant tenant) {
    // With no tenant there is no security manager to ask, so the default views are used.
    if (tenant == null)
      return null;

    com.obvefen.security.SecurityManager sm = SecurityManagerFactory.getSecurityManager(tenant);
    // The handler URL is only checked for presence; its value is not passed on.
    return sm.getLoginHandlerUrl(tenant.getId()) == null ?  null : "/WEB-INF/xsl/webapp/extLogin.xsl";
  }

  public Redirector getExpiredUserPage() {

    if(userExpiredRedirectUrl != null && userExpiredRedirectUrl.length() > 0)
      return new Redirector(userExpiredRedirectUrl).redirect();

    // Returns null when no redirect URL is configured, and callers must handle that.
    return null;
  }
  public static String DEPRECATED_SUBMISSIONS_VIEW_ENABLED = "false";
  /**
   * This is a boxed Integer, so unboxing it after it has been set to null would throw.
   */
  public static Integer MAX_SEARCHABLE_FIELDS = 20;
  public static final String PRIVATE_RESOURCE_URL = "/web/login";
  public static final String FIRST_LOGIN_URL = "/firstLogin";
  public static final String UNSUPPORTED_BROWSER_URL ="/WEB-INF/xsl/core/unsupportedbrowser.xsl";

  private static final String DEFAULT_APPCUES_FILE_NAME = "tours.json";

  public static boolean isPerformDocActionOnFlowSave() {
    return performDocActionOnFlowSave;
  }

  public static void setPerformDocActionOnFlowSave(boolean performDocActionOnFlowSave) {
    ApplicationContainer.performDocActionOnFlowSave = performDocActionOnFlowSave;
  }

  public static boolean isSaveOnNavigation() {
    return saveOnNavigation;
  }

  public static void setSaveOnNavigation(boolean saveOnNavigation) {
    ApplicationContainer.saveOnNavigation = saveOnNavigation;
  }

  public static boolean isSaveNewVersion() {
    return saveNewVersion;
  }

  public static void setSaveNewVersion(boolean saveNewVersion) {
    ApplicationContainer.saveNewVersion = saveNewVersion;
  }

  public static boolean isEnableRandomFlows() {
    return enableRandomFlows;
  }

  public static void setEnableRandomFlows(boolean enableRandomFlows) {
    ApplicationContainer.enableRandomFlows = enableRandomFlows;
  }

  public static boolean isEnableHttpWaitNotify() {
    return enableHttpWaitNotify;
  }

  public static void setEnableHttpWaitNotify(boolean enableHttpWaitNotify) {
    ApplicationContainer.enableHttpWaitNotify = enableHttpWaitNotify;
  }

  public static boolean isEnableUserIdRoute() {
    return enableUserIdRoute;
  }

  public static void setEnableUserIdRoute(boolean enableUserIdRoute) {
    ApplicationContainer.enableUserIdRoute = enableUserIdRoute;
  }

  public static void setForceReadOnly(boolean forceReadOnly) {
    ApplicationContainer.forceReadOnly = forceReadOnly;
  }

  public static boolean isForceReadOnly() {
    return forceReadOnly;
  }

  public static void setGenerateTypeId(boolean generateTypeId) {
    ApplicationContainer.generateTypeId = generateTypeId;
  }

  public static boolean isGenerateTypeId() {
    return generateTypeId;
  }

  public static void setGenerateTypeIdStrategy(String strategy) {
    generateTypeIdStrat = strategy;
  }

  public static String getGenerateTypeIdStrategy() {
    return generateTypeIdStrat;
  }

  public static boolean isEnableUserReportsTo() {
    return enableUserReportsTo;
  }

  public static void setEnableUserReportsTo(boolean enableUserReportsTo) {
    ApplicationContainer.enableUserReportsTo = enableUserReportsTo;
  }

  public static boolean isUpgradeInProgress() {
    return upgradeInProgress;
  }

    /**
     * Returns null until setFormsServerExternalUrl has been called, since the field has no initial
     * value.
     */
    public static URI getFormsServerExternalUrl() {
        return formsServerExternalUrl;
    }

    public static void setFormsServerExternalUrl(URI url) {
        formsServerExternalUrl = url;
    }

    public static boolean isSaveFormBeforePDFMapping() {
        return saveFormBeforePDFMapping;
    }

    public static void setSaveFormBeforePDFMapping
            (boolean saveFormBeforePDFMapping) {
        ApplicationContainer.saveFormBeforePDFMapping = saveFormBeforePDFMapping;
    }

    public static boolean isUnsavedChangesWarning() {
        return unsavedChangesWarning;
    }

    public static void setUnsavedChangesWarning(boolean unsavedChangesWarning) {
        ApplicationContainer.unsavedChangesWarning = unsavedChangesWarning;
    }

    /**
     * The deprecated getters only forward to ObvefenContextListener and keep no state here.
     */
    @Deprecated
    public static TransactionTemplate getTransactionTemplate() {
        return ObvefenContextListener.getTransactionTemplate();
    }

    @Deprecated
    public static PdfUtil getPdfUtil() {
        return ObvefenContextListener.getPdfUtil();
    }

    @Deprecated
    public static EscalationService getEscalationService() {
        return ObvefenContextListener.getEscalationService();
    }

    @Deprecated
    public static FormSubmissionService getFormSubmissionService() {
        return ObvefenContextListener.getFormSubmissionService();
    }

    @Deprecated
    public static FlowSubmissionService getFlowSubmissionService() {
        return ObvefenContextListener.getFlowSubmissionService();
    }

    @Deprecated
    public static RuleObserver.RuleSubmissionServiceCallback getRuleSubmissionService() {
        return ObvefenContextListener.getRuleSubmissionService();
    }

    @Deprecated
    public static TemplatesService getTemplatesService() {
        return ObvefenContextListener.getTemplatesService();
    }

    @Deprecated
    public static DefaultOAuth2RestTemplate getBoxRestTemplate() {
        return ObvefenContextListener.getBoxRestTemplate();
    }

    @Deprecated
    public static String getConfigParam(String name, String defaultValue) {
        return ObvefenContextListener.getConfigParam(name, defaultValue);
    }

    @Deprecated
    public static Properties getConfigParamsStartingWith(String startWith) {
        return ObvefenContextListener.getConfigParamsStartingWith(startWith);
    }

    public static boolean isCheckEncoding() {
        return checkEncoding;
    }

    public static void setCheckEncoding(boolean checkEncoding) {
        ApplicationContainer.checkEncoding = checkEncoding;
    }

    public static boolean isWrongEncodingError() {
        return wrongEncodingError;
    }

    public static void setWrongEncodingError(boolean wrongEncodingError) {
        ApplicationContainer.wrongEncodingError = wrongEncodingError;
    }

    public static boolean isCleanXss() {
        return cleanXss;
    }

    public static void setCleanXss(boolean cleanXss) {
        ApplicationContainer.cleanXss = cleanXss;
    }

    public static boolean isCleanXssFromLabels() {
        return cleanXssFromLabels;
    }

    public static void setCleanXssFromLabels(boolean cleanXssFromLabels) {
        ApplicationContainer.cleanXssFromLabels = cleanXssFromLabels;
    }

    public static boolean isHttpCompressionEnabled() {
        return httpCompressionEnabled;
    }

    // -------- settings end ------------------


    // TEMPLATES_USER has the form "user@tenant"; the user is cached once found with applications
    public static User getTemplatesUser() {
        // Once a templates user is cached, later changes to TEMPLATES_USER are not looked up
        // again.
        if (templatesUser == null) {
            String tu = TEMPLATES_USER;
            // A null or empty TEMPLATES_USER means there is no templates user, and null is
            // returned.
            if (tu != null && tu.length() > 0) {
                String[] parts = tu.split("@");
                // parts[0] is the user name and parts[1] the tenant. A value without '@' makes
                // this index throw, and anything after a second '@' is ignored.
                Tenant tt = UserUtil.getTenant(parts[1]);
                User obvefenTemplatesUser = getUsers().getUser(tt, parts[0]);
                // A user that is not found or has no applications is not cached. Null is returned
                // and the lookup runs again on the next call.
                if (obvefenTemplatesUser != null &&
                        !obvefenTemplatesUser.getApplications().isEmpty()) {
                    templatesUser = obvefenTemplatesUser;
                }
            }
        }
        return templatesUser;
    }

    public static String getTemplatesVideoId() {
        return templatesVideoId;
    }

    // -------------- AppCues ---------------

    

    public static boolean isAppCuesEnabled() {
        return appCuesEnabled;
    }

    private static void setAppCuesEnabled(boolean appCuesEnabled) {
        ApplicationContainer.appCuesEnabled = appCuesEnabled;
    }

    public static String getAppCuesFileName() {
        // A null or whitespace-only name falls back to "tours.json". A non-blank name is returned
        // as stored, without trimming.
        if( appCuesFileName != null && appCuesFileName.trim().length() > 0 ) {
            return appCuesFileName;
        }
        return "tours.json";
    }

    private static void setAppCuesFileName(String appCuesFileName) {
        ApplicationContainer.appCuesFileName = appCuesFileName;
    }
}
