package com.galranex.forms.web;
import com.galranex.forms.core.ResourceContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller mapped under /web. Declares the logger and the names of the configuration
 * parameters read from the application settings.
 */
@Controller
@RequestMapping(value = ("/web"))
public class ApplicationContainer extends ResourceContainer
{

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
}
