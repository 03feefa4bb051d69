package com.galranex.forms.web;
import com.galranex.forms.core.ResourceContainer;
import java.net.MalformedURLException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * A central place to store the application resources
 *
 */
@Controller
@RequestMapping(value = "/web")
public class ApplicationContainer extends ResourceContainer {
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
     * Holds the string form of the URL the servlet context returns for "/WEB-INF". It is set on
     * every initDocsUrls call, before anything else in that method.
     */
    public static String WEB_INF_PATH;

    /**
     * initializes documentation urls from servlet context.
     * @param ctx servlet context
     * @throws ServletException on error
     */
    public static void initDocsUrls(ServletContext ctx) throws ServletException {
        // WEB_INF_PATH must be assigned before any doc field, because every fallback branch below
        // reads it. If the resource lookup fails, the method throws before touching any field. All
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
            INSTALL_DOCS_URL = WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Installation_Instructions";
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
            TRANSITION_USERS_DOCS_URL = WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V4_Upgrading_In_House#Transition_d_tenant";
        }

        value = getContextParam(ctx, "obvefen.google.connector.docs.url");
        if ( value != null && value.length() != 0) {
            GOOGLE_CONNECTOR_DOCS_URL = value;
        } else {
            GOOGLE_CONNECTOR_DOCS_URL = WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.confluence.plugin.docs.url");
        if ( value != null && value.length() != 0) {
            CONFLUENCE_PLUGIN_DOCS_URL = value;
        } else {
            CONFLUENCE_PLUGIN_DOCS_URL = WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.db.connector.docs.url");
        if ( value != null && value.length() != 0) {
            DB_CONNECTOR_DOCS_URL = value;
        } else {
            DB_CONNECTOR_DOCS_URL = WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.client.api.docs.url");
        if ( value != null && value.length() != 0) {
            CLIENT_API_DOCS_URL = value;
        } else {
            CLIENT_API_DOCS_URL = WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.templatized.stuff.docs.url");
        if ( value != null && value.length() != 0) {
            TEMPLATIZED_STUFF_DOCS_URL = value;
        } else {
            TEMPLATIZED_STUFF_DOCS_URL = WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.form.actions.docs.url");
        if ( value != null && value.length() != 0) {
            FORM_ACTIONS_DOCS_URL = value;
        } else {
            FORM_ACTIONS_DOCS_URL = WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.error.actions.docs.url");
        if ( value != null && value.length() != 0) {
            ERROR_ACTIONS_DOCS_URL = value;
        } else {
            ERROR_ACTIONS_DOCS_URL = WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.doc.actions.docs.url");
        if ( value != null && value.length() != 0) {
            DOC_ACTIONS_DOCS_URL = value;
        } else {
            DOC_ACTIONS_DOCS_URL = WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.email.actions.docs.url");
        if ( value != null && value.length() != 0) {
            EMAIL_ACTIONS_DOCS_URL = value;
        } else {
            EMAIL_ACTIONS_DOCS_URL = WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.submission.data.docs.url");
        if ( value != null && value.length() != 0) {
            SUBMISSION_DATA_DOCS_URL = value;
        } else {
            SUBMISSION_DATA_DOCS_URL = WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.uri.actions.docs.url");
        if ( value != null && value.length() != 0) {
            URI_ACTIONS_DOCS_URL = value;
        } else {
            URI_ACTIONS_DOCS_URL = WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        
        // The parameter key does not follow the field name. Rename the key and the field together,
        // or the field silently falls back.
        value = getContextParam(ctx, "obvefen.create.update.confluence.docs.update.form.url");
        if ( value != null && value.length() != 0) {
            CREATE_UPDATE_CF_WARNING_DOCS_URL = value;
        } else {
            CREATE_UPDATE_CF_WARNING_DOCS_URL = WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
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
            FORM_SETTINGS_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        value = getContextParam(ctx, "obvefen.form.styles.docs.url");
        if (value != null && value.length() != 0) {
            FORM_STYLES_HELP_DOCS_URL =value;
        } else {
            FORM_STYLES_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        value = getContextParam(ctx, "obvefen.form.info.docs.url");
        if (value != null && value.length() != 0) {
            FORM_INFO_HELP_DOCS_URL =value;
        } else {
            FORM_INFO_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.control.settings.docs.url");
        if (value != null && value.length() != 0) {
            CONTROL_SETTINGS_HELP_DOCS_URL =value;
        } else {
            CONTROL_SETTINGS_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        // This is the only fallback that does not use WEB_INF_PATH. An unset or empty parameter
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
            LOGIN_GETTING_STARTED_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        value = getContextParam(ctx, "obvefen.control.styles.docs.url");
        if (value != null && value.length() != 0) {
            CONTROL_STYLES_HELP_DOCS_URL =value;
        } else {
            CONTROL_STYLES_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.control.security.docs.url");
        if (value != null && value.length() != 0) {
            CONTROL_SECURITY_HELP_DOCS_URL =value;
        } else {
            CONTROL_SECURITY_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        value = getContextParam(ctx, "obvefen.schema.update.docs.url");
        if (value != null && value.length() != 0) {
            SCHEMA_UPDATE_HELP_DOCS_URL =value;
        } else {
            SCHEMA_UPDATE_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        // This key includes ".help." while its neighbours do not. Match it exactly when setting
        // the context parameter.
        value = getContextParam(ctx, "obvefen.control.pattern.help.docs.url");
        if (value != null && value.length() != 0) {
            CONTROL_PATTERN_HELP_DOCS_URL =value;
        } else {
            CONTROL_PATTERN_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        // The key uses plural "forms.flows.apps" while the field name is singular.
        value = getContextParam(ctx, "obvefen.delete.forms.flows.apps.docs.url");
        if (value != null && value.length() != 0) {
            DELETE_FORM_FLOW_APP_HELP_DOCS_URL =value;
        } else {
            DELETE_FORM_FLOW_APP_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        value = getContextParam(ctx, "obvefen.flow.settings.docs.url");
        if (value != null && value.length() != 0) {
            FLOW_SETTINGS_HELP_DOCS_URL =value;
        } else {
            FLOW_SETTINGS_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        value = getContextParam(ctx, "obvefen.flow.style.docs.url");
        if (value != null && value.length() != 0) {
            FLOW_STYLE_HELP_DOCS_URL =value;
        } else {
            FLOW_STYLE_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        value = getContextParam(ctx, "obvefen.flow.info.docs.url");
        if (value != null && value.length() != 0) {
            FLOW_INFO_HELP_DOCS_URL =value;
        } else {
            FLOW_INFO_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

        // The key spells out "activity" while the field name shortens it to ACT.
        value = getContextParam(ctx, "obvefen.flow.settings.activity.docs.url");
        if (value != null && value.length() != 0) {
            FLOW_SETTINGS_ACT_HELP_DOCS_URL =value;
        } else {
            FLOW_SETTINGS_ACT_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        
        // The key spells out "summary" while the field name shortens it to SUM.
        value = getContextParam(ctx, "obvefen.flow.settings.summary.docs.url");
        if (value != null && value.length() != 0) {
            FLOW_SETTINGS_SUM_HELP_DOCS_URL =value;
        } else {
            FLOW_SETTINGS_SUM_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }   
        
        // The key says "anonymousemail" while the field says ANON. Keep both in step when
        // renaming.
        value = getContextParam(ctx, "obvefen.flow.settings.anonymousemail.docs.url");
        if (value != null && value.length() != 0) {
            FLOW_SETTINGS_ANON_HELP_DOCS_URL =value;
        } else {
            FLOW_SETTINGS_ANON_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }  
        
        value = getContextParam(ctx, "obvefen.flow.settings.httpwaitnotify.docs.url");
        if (value != null && value.length() != 0) {
            FLOW_SETTINGS_HTTPWAITNOTIFY_HELP_DOCS_URL =value;
        } else {
            FLOW_SETTINGS_HTTPWAITNOTIFY_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        
        // The key and field both use "quickapprove" as one word.
        value = getContextParam(ctx, "obvefen.flow.quickapprove.docs.url");
        if (value != null && value.length() != 0) {
            FLOW_QUICKAPPROVE_HELP_DOCS_URL =value;
        } else {
            FLOW_QUICKAPPROVE_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }      
        
        // A space settings URL is taken here the same way as the flow settings above: parameter
        // first, otherwise the fallback.
        value = getContextParam(ctx, "obvefen.space.settings.docs.url");
        if (value != null && value.length() != 0) {
            SPACE_SETTINGS_HELP_DOCS_URL =value;
        } else {
            SPACE_SETTINGS_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        
        // The key uses "i18n" to match the field name I18N.
        value = getContextParam(ctx, "obvefen.i18n.docs.url");
        if (value != null && value.length() != 0) {
            I18N_HELP_DOCS_URL =value;
        } else {
            I18N_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        
        // The rules help URL follows the same parameter-or-fallback rule as the fields around it.
        value = getContextParam(ctx, "obvefen.rules.docs.url");
        if (value != null && value.length() != 0) {
            RULES_HELP_DOCS_URL =value;
        } else {
            RULES_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        } 

        // This key is "obvefen.styles.docs.url". It is distinct from the form and control style
        // keys above, so each of the three fields is configured separately.
        value = getContextParam(ctx, "obvefen.styles.docs.url");
        if (value != null && value.length() != 0) {
            STYLES_HELP_DOCS_URL =value;
        } else {
            STYLES_HELP_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }
        
        // The key is written as one word, "accesscontrol", unlike the field name ACCESS_CONTROL.
        value = getContextParam(ctx, "obvefen.accesscontrol.docs.url");
        if (value != null && value.length() != 0) {
            ACCESS_CONTROL_DOCS_URL =value;
        } else {
            ACCESS_CONTROL_DOCS_URL =  WEB_INF_PATH + "http://docs.vendor.example/docs/index.php/V3_Main_Page";
        }

    }

}
