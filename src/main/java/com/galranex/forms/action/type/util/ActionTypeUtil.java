/*
 * Carries out what follows a form or flow submission or cancel: the action that picks the next
 * page, the document actions that post, upload or email the submission, and the document URI
 * writes. doCancelAction, doFormAction and doErrorAction each merge the instance's
 * ConfigurationAdapter overrides with the action types stored on the instance's type to choose a
 * URL and a window target. They pass these to renderPostSubmit, which forwards to a stylesheet or,
 * in frameless mode, answers with JSON. doDocAction and updateDocuments send documents out through
 * DocumentSetUtil or by email, in the request thread or on a new one. Failures are recorded on the
 * FormSubmission as an error flag and description, which doErrorAction reads before doFormAction
 * runs its normal action.
 */
package com.galranex.forms.action.type.util;

import com.obvefen.connectors.ConnectorsUtil;
import com.obvefen.http.HttpClientHolder;
import com.obvefen.flows.util.FlowParameterResolver;
import com.obvefen.forms.pdf.SnapshotFactory;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.Subject;
import com.obvefen.security.util.SecuredUtil;
import com.obvefen.wizards.SaveToBoxWizardResource;
import com.obvefen.wizards.SaveToFileSystemWizardResource;
import com.obvefen.wizards.SharePointWizardResource;
import com.galranex.ecore.EDocumentInfo;
import com.galranex.ecore.EcoreConfiguration;
import com.galranex.forms.action.type.ActionType;
import com.galranex.forms.action.type.ActionTypeContainer;
import com.galranex.forms.action.type.ActionTypeFactory;
import com.galranex.forms.action.type.AttachmentSelection;
import com.galranex.forms.action.type.CancelActionType;
import com.galranex.forms.action.type.CancelActions;
import com.galranex.forms.action.type.DocumentActionType;
import com.galranex.forms.action.type.DocumentActions;
import com.galranex.forms.action.type.ErrorActionType;
import com.galranex.forms.action.type.ErrorActions;
import com.galranex.forms.action.type.FormActionType;
import com.galranex.forms.action.type.FormActionWindow;
import com.galranex.forms.action.type.FormActions;
import com.galranex.forms.action.type.SnapshotFormat;
import com.galranex.forms.action.type.URIActionType;
import com.galranex.forms.action.type.UriActions;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.NamedNode;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Type;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentContainer;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.document.type.HttpMethods;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.locale.FlowLocaleResolver;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.locale.LocaleResolver;
import com.galranex.forms.security.Operation;
import com.galranex.forms.security.SecuredOperation;
import com.galranex.forms.submission.instance.AttachmentSubmission;
import com.galranex.forms.submission.instance.ContentData;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.instance.DocumentSubmissionSource;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.service.FormSubmissionCreator;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.DocumentSetUtil;
import com.galranex.forms.ui.util.FormSaveUtil;
import com.galranex.forms.ui.util.UiUtil;
import com.galranex.forms.ui.util.UrlRewriteUtil;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.Theme;
import com.galranex.forms.util.FormParameterResolver;
import com.galranex.forms.util.FormRuleListener;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.RuleObserver;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.FormResource;
import com.galranex.forms.web.LoadCurrentThemeFilter;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.ParameterDecoratedResolver;
import com.galranex.util.ValueResolver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataSource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.util.URIUtil;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities to handle documents
 */
public class ActionTypeUtil {

    /**
     * Logs under the fixed name written here, so logging settings must use that name to reach
     * these messages.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.action.type.util.ActionTypeUtil");
    /**
     * Placeholder name that getSubmitUrl fills in when the instance's own resolver returns null
     * for it, so a configured URL can say which action sent the user there.
     */
    public static final String ACTION_TYPE_PARAM = "submitAction";
    /**
     * Value doCancelAction supplies for that placeholder.
     */
    public static final String CANCEL_ACTION_TYPE = "Cancel";
    /**
     * Value doFormAction and doErrorAction supply for that placeholder.
     */
    public static final String COMMIT_ACTION_TYPE = "Commit";
    /**
     * Finds an authenticated thanks-message URL built by makeDefaultUrl; the regex's trailing
     * question mark only makes the final e optional, so on a full URL the match ends just before
     * the query's own question mark, which renderPostSubmit then skips.
     */
    private static final String THX_MATCH_EXPR = "/obvefen/web/tn/[^/]*/subject/[^/]*/thanksMessage?";
   
    /**
     * Handles a cancel: picks a window target with getCancelTarget and a URL from the configured
     * cancel URL or a message page, then renders through renderPostSubmit, or in frameless mode
     * answers with closeWindow JSON or a forward to the message stylesheet.
     */
    public static void doCancelAction(Instance instance, Application app,
            String stylesheetdir, HttpServletRequest req, HttpServletResponse resp,
            String dfltUrl) throws ServletException, IOException {

        ConfigurationAdapter fc = ConfigurationAdapter.get(instance);
        ActionTypeContainer actionTypeContainer = (ActionTypeContainer) instance.getType();
        CancelActionType cancelActionType = actionTypeContainer.getCancelAction();
        CancelActions cancelAction =cancelActionType.getAction();
        // Only Form and Flow instances pass here; any other instance fails the Flow cast.
        ValueResolver valueResolver = instance instanceof Form
            ? FormParameterResolver.get((Form)instance) : FlowParameterResolver.get((Flow)instance);

        // The target is fixed before the URL; a cancel URL configured as empty makes it top.
        String submitTarget = getCancelTarget(instance, cancelActionType.getWindow().getLiteral(), req);
        String msg = null;
        // For a MESSAGE cancel action the text comes from the configuration's cancel message, else
        // the action type's message, else the fixed English sentence, and the resulting message
        // page URL replaces the caller's dfltUrl.
        if(CancelActions.MESSAGE_ACTION_VALUE == cancelAction.getValue()) {
            msg = fc.getCancelMsg();
            if(null==msg || 0==msg.length()) {
                msg = cancelActionType.getMessage();
            }
            if(null==msg || 0==msg.length()) {
                msg = "Thank you. Your submission has been cancelled.";
            }
            // The title is string 0 and escapeit is false, as in the form action's message case.
            dfltUrl = makeDisplayMessageUrl(instance, req, fc, valueResolver, msg,
                    ObvefenStrings.get(0), false); 
        }

        String submitUrl = fc.getCancelUrl();
        // Runs when the configured cancel URL is non-blank or isCancelUrlSet is false; a blank URL
        // with isCancelUrlSet true is kept as it is, so an empty one reaches the frameless branch
        // and closes the window, and the caller's dfltUrl goes unused.
        if (null != submitUrl && submitUrl.trim().length() > 0 || !fc.isCancelUrlSet()) {
            submitUrl = UrlRewriteUtil.rewriteUrl(submitUrl);
            // getSubmitUrl returns dfltUrl for a null URL and otherwise resolves the URL's
            // placeholders, with submitAction answered as Cancel.
            submitUrl = getSubmitUrl(valueResolver, CANCEL_ACTION_TYPE, submitUrl, dfltUrl);
            // FormsUtil.getUrl receives the application's form action base URL and the request
            // base URL with a trailing slash, for completing a relative URL.
            submitUrl = FormsUtil.getUrl(submitUrl, app.getFormActionBaseURL(), ApplicationContainer.getBaseUrl(req) + '/');
            // In a frame, the referrer and iframe id of the request are carried on when the URL is
            // internal and the referrer is not; see addReferrerAndIframeId.
            if(FormActionWindow.FRAME_LITERAL == cancelActionType.getWindow() && null != submitUrl) {
                submitUrl = addReferrerAndIframeId(req, submitUrl);
            }
        }

        if (Utilities.isActionDebug()) {
            LOGGER.info("doCancelAction: Post Submit page: " + submitUrl);
        }

        // Frameless mode never reaches form-post.xsl here: an empty URL gets closeWindow JSON, and
        // any other value, null included, forwards to the message stylesheet with the message
        // attribute set when there is one; the URL itself is not used on this path.
        if ("true".equals(req.getParameter("_frameless"))) {
            if ("".equals(submitUrl)) {
                sendFramelessResponse(resp, "closeWindow", null);
            } else {
                if (null != msg)
                    req.setAttribute("message", msg);
                Redirector cr = new Redirector("/WEB-INF/xsl/app/messageaction.xsl");
                cr.forward().handle(stylesheetdir , req, resp);
            }
        } else {
            // Outside frameless mode the URL and target go to renderPostSubmit with no document
            // set.
            renderPostSubmit(submitUrl, submitTarget, null, stylesheetdir, req, resp);

        }
    }

    /**
     * Runs the form action after a commit: an error already on fs is handled first by
     * doErrorAction; otherwise the action from getSubmitAction decides between posting the
     * documents and checking the HTTP status, building a page-content URL from resolver values, or
     * rendering a message, GET or other URL through renderPostSubmit.
     */
    public static void doFormAction(Instance instance, FormSubmission fs, DocumentSet docSet,
                                    Application app,
                                    String stylesheetdir, HttpServletRequest req, HttpServletResponse resp,
                                    FormSubmissionService ss,
                                    ApplicationContainer container,
                                    SnapshotFactory factory) throws ServletException, IOException {

        ConfigurationAdapter fc = ConfigurationAdapter.get(instance);
        // With the form action disabled in the configuration, nothing is posted or rendered here.
        if (!fc.isFormActionEnabled()) {
            LOGGER.info("The form action was not performed since it is disabled");
            return;
        }
        ActionTypeContainer actionTypeContainer = (ActionTypeContainer) instance.getType();
        ValueResolver valueResolver = instance instanceof Form
            ? FormParameterResolver.get((Form)instance) : FlowParameterResolver.get((Flow)instance);

        // An error already set on fs, with an error action defined, renders the error page instead
        // and the form action is skipped.
        if(doErrorAction(instance, fs, docSet, app, stylesheetdir, req, resp,
                fc, actionTypeContainer, valueResolver)) {
            return;
        }

        FormActionType formActionType = actionTypeContainer.getFormAction();
        // getSubmitAction replaces the stored action when the configuration names a form action
        // URL: POST or GET by the configured method, or CLOSE for an empty URL.
        FormActions formAction = getSubmitAction(instance, formActionType.getAction(), req);
        if (FormActions.POST_ACTION_VALUE == formAction.getValue()) {
            // The default post URL is the action type's URL with placeholders resolved, then
            // passed through FormsUtil.getUrl; a configured form action URL replaces it in
            // getSubmitUrl.
            String dfltUrl = FormsUtil.resolveUrl(formActionType.getUrl(), valueResolver);
            dfltUrl = FormsUtil.getUrl(dfltUrl, app.getFormActionBaseURL(), ApplicationContainer.getBaseUrl(req) + '/');    
            String submitUrl = getSubmitUrl(valueResolver, COMMIT_ACTION_TYPE, fc.getFormActionUrl(), dfltUrl);
            // a form action URL the caller gives (_formActionUrl) may be relative too
            submitUrl = FormsUtil.getUrl(submitUrl, app.getFormActionBaseURL(), ApplicationContainer.getBaseUrl(req) + '/');

            // Documents are chosen by the form action type's attachment settings, and a snapshot
            // may be generated here.
            List<DocumentSubmission> docs =
                getActionDocuments(req, resp, fs, formActionType, instance, factory);

            // Whether the URL is internal is judged on the final URL and passed to the post.
            boolean internalURL = UrlRewriteUtil.isInternalUrl(submitUrl);
            // The post runs in this request thread and its HTTP status is checked: 200 through 399
            // counts as success, so a 302 passes while a 199 or a 404 fails.
            int status = DocumentSetUtil.notifyDocumentSet_POST(
                req, resp, submitUrl, app,
                instance, (NamedNode) actionTypeContainer,
                fs, docs, true, null, container, true,
                internalURL, null); 
            if (status < 200 || status >= 400) {
                // Marking fs in error here is what lets the second doErrorAction call act, with
                // the status in the description that its resolver exposes as
                // _obvefen_root_cause_msg.
                fs.setError(true);
                fs.setErrorDescription("Could not post data in form action. Received HTTP status " + status);
                if(doErrorAction(instance, fs, docSet, app, stylesheetdir, req, resp,
                        fc, actionTypeContainer, valueResolver)) {
                    return;
                } else {
                    // Without an error action the request fails with a ServletException whose
                    // message is the URL.
                    throw new ServletException(submitUrl);
                }
            } 

        } else if(FormActions.CREATE_CONFLUENCE_PAGE_ACTION_VALUE == formAction.getValue() ||
                FormActions.MERGE_TO_CONFLUENCE_PAGE_ACTION_VALUE == formAction.getValue()) {
            // The tenant comes from a request attribute named after the Tenant class; without it
            // the request fails.
            Tenant t = (Tenant) req.getAttribute("com.galranex.forms.user.Tenant");

            if(null==t) {
                throw new ServletException("panic: Internal error. Cannot find tenant.");
            }

            // Server URL precedence: the tenant's, then the one from ConnectorsUtil, then the
            // resolver's server.url value.
            String submitUrl = t.getCfServerUrl();
            if(null==submitUrl || 0==submitUrl.length()) {
                submitUrl = ConnectorsUtil.getConfluenceServerUrl();
            }

            if(null==submitUrl || 0==submitUrl.length()) {
                submitUrl = valueResolver.resolve("server.url");
            }

            // Builds the page-content URL, adding a slash when the server URL lacks one: a server
            // URL ending in /wiki with page.id 12 gives
            // /wiki/spaces/obvefen/addPageContent.action?pageId=12&_submission=<submission
            // id>&_fid=<form id>; these resolver values are appended without URL encoding.
            StringBuilder sb = new StringBuilder();
            sb.append(submitUrl);
            if(!submitUrl.endsWith("/")) {
                sb.append("/");
            }
            sb.append("spaces/obvefen/addPageContent.action?pageId=");
            sb.append(valueResolver.resolve("page.id"));
            sb.append("&_submission=");
            sb.append(fs.getId());
            sb.append("&_fid=");
            sb.append(fs.getFormId());
            // edit.page.id is added only when it resolves to a non-empty value.
            String editPageId = valueResolver.resolve("edit.page.id");
            if(null!=editPageId && 0!=editPageId.length()) {
                sb.append("&edit.page.id="); 
                sb.append(editPageId);
            }
            try {
                // aux1 holds a JSON object whose pagename, templatename, parentpagename and
                // displaypagename keys map to the page.title, template.name, parent.page and
                // display.page parameters; text that is not valid JSON fails the request.
                JSONObject j = new JSONObject(formActionType.getAux1());
                addUrlParameter(valueResolver, sb, j, "pagename", "page.title");
                addUrlParameter(valueResolver, sb, j, "templatename", "template.name");
                addUrlParameter(valueResolver, sb, j, "parentpagename", "parent.page");
                addUrlParameter(valueResolver, sb, j, "displaypagename", "display.page");
            } catch (JSONException e) {
                e.printStackTrace();
                throw new ServletException(e);
            }
            // Only the merge action adds mergeToPage=true; both page actions otherwise build the
            // same URL.
            if(FormActions.MERGE_TO_CONFLUENCE_PAGE_ACTION_VALUE == formAction.getValue()) {
                sb.append("&mergeToPage=true");
            }
            submitUrl = sb.toString();

            // This URL always opens in the top window, whatever the action's window setting.
            renderPostSubmit(submitUrl, "top", null, stylesheetdir, req, resp);
        } else {

            // Every other action value renders a URL in the target chosen by getSubmitTarget.
            String submitTarget = getSubmitTarget(instance, formActionType.getWindow().getLiteral(), req);
            String dfltUrl  = null;
            if (FormActions.MESSAGE_ACTION_VALUE == formAction.getValue()) {
                // An empty message here falls back to the default submitted message inside
                // makeDisplayMessageUrl.
                String msg = formActionType.getMessage();
                dfltUrl = makeDisplayMessageUrl(instance, req, fc, valueResolver, msg,
                        ObvefenStrings.get(0), false);
            } else if (FormActions.GET_ACTION_VALUE == formAction.getValue()
                       || FormActions.PAYPAL_ACTION_VALUE == formAction.getValue()) {
                // GET and PAYPAL take the stored URL, rewrite it, resolve its placeholders and
                // complete it; if that yields null, a fallback message page is built with escapeit
                // true.
                dfltUrl = formActionType.getUrl();
                dfltUrl = UrlRewriteUtil.rewriteUrl(dfltUrl);
                dfltUrl = FormsUtil.resolveUrl(dfltUrl, valueResolver);
                dfltUrl = FormsUtil.getUrl(dfltUrl, app.getFormActionBaseURL(), ApplicationContainer.getBaseUrl(req) + '/');
                if (null == dfltUrl) {
                    dfltUrl = makeDisplayMessageUrl(instance, req, fc, valueResolver,
                                ObvefenStrings.get(376926744),
                                ObvefenStrings.get(415030), true);
                }
            }
            // Action values with no branch above, CLOSE among them, leave the default URL null, so
            // only a configured form action URL gives them one.
            String submitUrl = getSubmitUrl(valueResolver, COMMIT_ACTION_TYPE, fc.getFormActionUrl(), dfltUrl);
            submitUrl = FormsUtil.getUrl(submitUrl, app.getFormActionBaseURL(), ApplicationContainer.getBaseUrl(req) + '/');

            if(FormActionWindow.FRAME_LITERAL == formActionType.getWindow() && null != submitUrl) {
                submitUrl = addReferrerAndIframeId(req, submitUrl);
            }

            if (Utilities.isActionDebug()) {
                LOGGER.info("doFormAction: Post Submit page: " + submitUrl);
            }
            if (!"true".equals(req.getParameter("_browserdocs")))
                // If browser docs are not requested, clear the document set so it is not rendered.
                docSet = null;
            renderPostSubmit(submitUrl, submitTarget, docSet, stylesheetdir, req, resp);

        }
    }

    /**
     * Builds the message page URL: an empty msg becomes the default submitted message; msg, title
     * and the Back label are translated when the instance has a locale resolver; placeholders in
     * msg are resolved with escapeit passed through; and all three are URL-encoded before
     * makeDefaultUrl, which expects encoded text, adds them without an iframe id.
     */
    public static String makeDisplayMessageUrl(Instance instance,
                                  HttpServletRequest req, ConfigurationAdapter fc, ValueResolver valueResolver,
                                  String msg, String title, boolean escapeit) throws UnsupportedEncodingException {

        if(null==msg || 0==msg.length()) {
            msg = getDefaultFormSubmittedMessage();
        }
        // Forms use the form locale resolver, and every other instance is cast to Flow.
        Object o = (instance instanceof Form )
            ? (Object) FormLocaleResolver.get((Form)instance)
            : (Object) FlowLocaleResolver.get((Flow)instance);

        String backLabel = "Back";

        // A null resolver leaves msg, title and Back untranslated.
        if(null!=o) {
            msg = ((LocaleResolver)o).getString(msg);
            title = ((LocaleResolver)o).getString(title);
            backLabel = ((LocaleResolver)o).getString(backLabel);
        }

        // Translation comes before placeholder resolution, so placeholders in a translated message
        // are resolved too.
        if(msg!=null)
            msg = FormsUtil.resolveUrl(msg, valueResolver,escapeit);
        // The message, title and back label are URL escaped before they go into the url.
        msg = URLEncoder.encode(msg,"utf-8");
        title = URLEncoder.encode(title,"utf-8");
        backLabel = URLEncoder.encode(backLabel,"utf-8");
        return makeDefaultUrl(req, instance, fc, msg, title, backLabel, false);
    }


    /**
     * Returns a fixed string from ObvefenStrings, also used by makeDisplayMessageUrl when the
     * message is empty.
     */
    public static String getDefaultFormSubmittedMessage() {
        return ObvefenStrings.get(376926742);
    }

    /**
     * Create the URL to display a message.
     * 
     * NOTE: The msg and title strings must be escaped prior to calling this method
     */
    public static String makeDefaultUrl(HttpServletRequest req, Instance instance, 
            ConfigurationAdapter fc, String msg, String title, String backLabel, boolean addIFrameId) throws UnsupportedEncodingException {

        String args = "";
        Subject subject  = AuthUtil.getCurrentSubject(req);
        String urlPrefix;
        // Only an authenticated, non-anonymous subject gets the /tn/<tenant id>/subject/<subject
        // id> prefix, and only prefixed URLs can match the patterns renderPostSubmit uses to
        // answer frameless requests with the message stylesheet.
        if(null!=subject && subject.isAuthenticated() && !subject.isAnonymous()) {
            urlPrefix = "/tn/"+subject.getTenantId()+"/subject/"+subject.getId();
        } else {
            urlPrefix = "";
        }
        String dfltUrl;
        // Phones and tablets get the message_m page, anything else the thanksMessage page.
        if(fc.isPhone() || fc.isTablet()) {
            String backUrl = null;
            // A configured back URL is encoded here and sent together with the Back label; msg,
            // title and backLabel must arrive already encoded.
            if (fc.getBackUrl() != null && fc.getBackUrl().length() > 0) {
                backUrl = URLEncoder.encode(fc.getBackUrl(), "utf-8");
                if(null != fc.getTheme()) {
                    if(null != fc.getColorScheme())
                        args = MessageFormat.format("message={0}&title={1}&_styleId={2}&obvefen.back.url={3}&obvefen.back.label={4}&_themeId={5}",
                                null != msg ? msg : "", title, makeStyleId(fc), backUrl, backLabel, makeThemeId(fc));
                    else 
                        args = MessageFormat.format("message={0}&title={1}&obvefen.back.url={2}&obvefen.back.label={3}&_themeId={4}",
                                null != msg ? msg : "", title, backUrl, backLabel, makeThemeId(fc));
                } else
                        args = MessageFormat.format("message={0}&title={1}&obvefen.back.url={2}&obvefen.back.label={3}",
                            null != msg ? msg : "", title, backUrl, backLabel);

                dfltUrl = ApplicationContainer.generateUrl(req, (urlPrefix + "/message_m?" +args));
            } else {
                // With both a theme and a colour scheme set, _themeId comes from makeThemeId and
                // _styleId from makeStyleId.
                if (null != fc.getTheme() && null != fc.getColorScheme()){
                    args = MessageFormat.format("message={0}&title={1}&_themeId={2}&_styleId={3}",
                        null != msg ? msg : "", title, makeThemeId(fc), makeStyleId(fc));
                }
                else if (null != fc.getTheme()){
                    args = MessageFormat.format("message={0}&title={1}&_themeId={2}",
                        null != msg ? msg : "", title, makeThemeId(fc), makeStyleId(fc));
                }
                else if (null != fc.getColorScheme()){
                    // Each {n} picks the n-th argument, so this scheme-only format names the style
                    // id {3} and passes the theme id only to hold its position; the theme-only
                    // format passes the style id unused. Example: a scheme and no theme gives
                    // message=M&title=T&_styleId=<style id>.
                    args = MessageFormat.format("message={0}&title={1}&_styleId={3}",
                        null != msg ? msg : "", title, makeThemeId(fc), makeStyleId(fc));
                }
                else {
                    args = MessageFormat.format("message={0}&title={1}",
                            null != msg ? msg : "", title);
                }
                dfltUrl = ApplicationContainer.generateUrl(req, (urlPrefix + "/message_m?" +args));
            }

           
        } else {
            // The same theme and scheme choice as in the mobile branch, for the thanksMessage
            // page.
            if (null != fc.getTheme() && null != fc.getColorScheme()){
                    args = MessageFormat.format("message={0}&title={1}&_themeId={2}&_styleId={3}",
                        null != msg ? msg : "", title, makeThemeId(fc), makeStyleId(fc));
            }
            else if (null != fc.getTheme()) {
                    args = MessageFormat.format("message={0}&title={1}&_themeId={2}",
                        null != msg ? msg : "", title, makeThemeId(fc), makeStyleId(fc));
            }
            else if (null != fc.getColorScheme()) {
                    args = MessageFormat.format("message={0}&title={1}&_styleId={3}",
                        null != msg ? msg : "", title, makeThemeId(fc), makeStyleId(fc));
            }
            else
                args = MessageFormat.format("message={0}&title={1}",
                        null != msg ? msg : "", title);
            dfltUrl = ApplicationContainer.generateUrl(req, (urlPrefix+"/thanksMessage?"+args));

            // In frameless mode the URL also carries _frameless=true and containerWidth, the style
            // width of the form or flow type; other instance types add no width.
            if ("true".equals(req.getParameter("_frameless"))) {
                dfltUrl = dfltUrl + "&_frameless=true";
                Type type = instance.getType();
                if (type instanceof FormType) {
                    FormType formType = (FormType)type;
                    dfltUrl = dfltUrl + "&containerWidth=" + formType.getStyle().getWidth();
                 } else if (type instanceof FlowType) {
                     FlowType flowType = (FlowType)type;
                     dfltUrl = dfltUrl + "&containerWidth=" + flowType.getStyle().getWidth();
                 }
            }   
        }
        

        if(addIFrameId) {
            // The iframe id is appended as the raw request parameter, without encoding.
            dfltUrl = dfltUrl + "&_iframe_id=" + req.getParameter("_iframe_id");
        }
        return dfltUrl;
    }
    
    /**
     * Joins ids with '!': for an owned theme the theme, its owner and the owner's tenant, e.g.
     * t1!u1!ten1; for an ownerless theme the theme, the containing application, its owner and that
     * owner's tenant, e.g. t1!a1!u1!ten1. Null when no theme is set.
     */
    private static String makeThemeId(ConfigurationAdapter fc)
    {
        String themeId = null;
        Theme t = fc.getTheme();
        if(null!=t) {
            if(null!= t.getOwner()) {
                themeId = t.getId()+"!"+t.getOwner().getId()+"!"+t.getOwner().getTenant().getId();
            } else {
                // An ownerless theme must sit inside an Application; another container fails the
                // cast.
                Application a = (Application) t.eContainer();
                themeId = t.getId()+"!"+a.getId()+"!"+a.getOwner().getId()+"!"+a.getOwner().getTenant().getId();
            }
        }
          return themeId;
    }
    
    /**
     * The colour scheme's style id from LoadCurrentThemeFilter, or null when no scheme is set.
     */
    private static String makeStyleId(ConfigurationAdapter fc)
    {
        String styleId = null;
        ColorScheme cs = fc.getColorScheme();
        if(null != cs) {
            styleId = LoadCurrentThemeFilter.getStyleId(cs);
        }
        return styleId;
    }
    
    /**
     * Appends the referrer URL and iframe id only when the submit URL is internal and the referrer
     * is external; otherwise the URL is returned unchanged.
     */
    private static String addReferrerAndIframeId(HttpServletRequest req, String submitUrl) throws UnsupportedEncodingException {

        if(isInternalUrl(req, submitUrl)) {
            // For both values the request parameter wins over the request attribute of the same
            // name.
            String param = req.getParameter("_referrer_url");

            if (param == null) {
                param = (String) req.getAttribute("_referrer_url");
            }

            if(null!=param && !isInternalUrl(req, param)) {
                // A '?' past position 0 means a query exists, so '&' joins: ...x gives
                // ...x?_referrer_url=..., and ...x?a=1 gives ...x?a=1&_referrer_url=...; both
                // values are URL-encoded.
                submitUrl = submitUrl + (submitUrl.indexOf('?')>0?"&":"?")+"_referrer_url"+"="+URLEncoder.encode(param,"utf-8");
                param = req.getParameter("_iframe_id");

                if (param == null) {
                    param = (String) req.getAttribute("_iframe_id");
                }

                // The iframe id is added only together with a referrer, never alone.
                if(null!=param) {
                    submitUrl = submitUrl + (submitUrl.indexOf('?')>0?"&":"?")+"_iframe_id"+"="+URLEncoder.encode(param,"utf-8");
                }
            }
        }
        return submitUrl;
    }

    /**
     * Adds one page-content parameter from the aux1 JSON: optString gives an empty string for a
     * missing key, so absent keys add nothing; a present value is URL-decoded, resolved and
     * encoded again, so pagename stored as My%20Page becomes &page.title=My+Page.
     */
    private static void addUrlParameter(ValueResolver valueResolver, StringBuilder sb,
            JSONObject j, String jsonKey, String paramName)
        throws JSONException, UnsupportedEncodingException {
        String value = j.optString(jsonKey);
        if(null!=value && 0 != value.length()) {
            value = URLDecoder.decode(value, "utf-8");
            sb.append("&");
            sb.append(paramName);
            sb.append("=");
            sb.append(URLEncoder.encode(FormsUtil.resolveUrl(value,valueResolver), "utf-8"));
        }

    }

    /**
     * Renders the error action and returns true when an error action exists and fs is flagged in
     * error; otherwise it does nothing and returns false so the caller goes on.
     */
    private static boolean doErrorAction(Instance instance, FormSubmission fs,
                DocumentSet docSet, Application app,
                String stylesheetdir, HttpServletRequest req, HttpServletResponse resp,
                ConfigurationAdapter fc, ActionTypeContainer actionTypeContainer,
                ValueResolver valueResolver) throws UnsupportedEncodingException, ServletException, IOException {
        if (actionTypeContainer.getErrorAction() != null && fs != null && fs.getError() != null && fs.getError()) {
            // Perhaps the tenant has requested a different action on error:
            ErrorActionType errorActionType = actionTypeContainer.getErrorAction();
            // A configured error action URL turns the action into GET; see getErrorAction.
            ErrorActions errorAction = getErrorAction(instance, errorActionType.getAction(), req);

            Map <String, String> extraParams = new HashMap<String, String>(1);
            // The decorated resolver adds _obvefen_root_cause_msg, the submission's error
            // description, to everything resolved for the error page, the message text included.
            extraParams.put("_obvefen_root_cause_msg", fs.getErrorDescription());
            ValueResolver augmentedResolver =
                new ParameterDecoratedResolver(valueResolver, extraParams);

            // getErrorTarget gives top for an empty configured error URL.
            String submitTarget = getErrorTarget(instance, errorActionType.getWindow().getLiteral(), req);
            String dfltUrl = null;

            if (ErrorActions.MESSAGE_ACTION_VALUE == errorAction.getValue()){
                String msg = errorActionType.getMessage();
                dfltUrl = makeDisplayMessageUrl(instance, req, fc, augmentedResolver, msg,
                        ObvefenStrings.get(415030), false);
            } else if (ErrorActions.GET_ACTION_VALUE == errorAction.getValue()) {
                // The GET URL has its placeholders resolved with the decorated resolver and is
                // completed like the form action URL; a null result falls back to a message page.
                dfltUrl = errorActionType.getUrl();
                dfltUrl = FormsUtil.resolveUrl(dfltUrl, augmentedResolver);
                dfltUrl = FormsUtil.getUrl(dfltUrl, app.getFormActionBaseURL(), ApplicationContainer.getBaseUrl(req) + '/');
                if (null == dfltUrl) {
                    dfltUrl = makeDisplayMessageUrl(instance, req, fc, augmentedResolver,
                                ObvefenStrings.get(376926744), 
                                ObvefenStrings.get(415030), true);
                }
            }
            // A configured error URL replaces the default, and submitAction is answered as Commit
            // here as well.
            String submitUrl = getSubmitUrl(augmentedResolver, COMMIT_ACTION_TYPE, fc.getErrorActionUrl(), dfltUrl);
            submitUrl = FormsUtil.getUrl(submitUrl, app.getFormActionBaseURL(), ApplicationContainer.getBaseUrl(req) + '/');

            String refUrl = null;
            // Unlike addReferrerAndIframeId, only the _referrer_url request parameter is carried,
            // whether or not the referrer itself is internal, and no iframe id.
            if(FormActionWindow.FRAME_LITERAL == errorActionType.getWindow() && null != submitUrl) {
                // Only allow referrer and iframe id to be carried through to the error style action
                // if the URL is internal.
                if(isInternalUrl(req, submitUrl)) {
                    refUrl = req.getParameter("_referrer_url");
                    if(null!=refUrl)
                        submitUrl = submitUrl + (submitUrl.indexOf('?')>0?"&":"?")+"_referrer_url"+"="+URLEncoder.encode(refUrl,"utf-8");
                }
            }
            // Every error page URL carries error=true. No URL closes the window.
            if (null != submitUrl)
                submitUrl = submitUrl + (submitUrl.indexOf('?')>0?"&":"?") + "error=true";

            if (Utilities.isActionDebug()) {
                LOGGER.info("doErrorAction: Post Submit page: " + submitUrl);
            }

            // The document set is passed on as given; doFormAction instead drops it unless
            // _browserdocs is true.
            renderPostSubmit(submitUrl, submitTarget, docSet, stylesheetdir, req, resp);
            return true;
        }
        return false;
    }

    /**
     * Tests whether the URL starts with this request's scheme, host, port and context path, where
     * the port may be left out for http on 80 or https on 443. Example: for an http request to
     * host h on port 80 with context /app, a URL with scheme, h and /app counts as internal with
     * or without :80, but not with :8080.
     */
    private static boolean isInternalUrl(HttpServletRequest req, String submitUrl) {
        return (submitUrl.startsWith(req.getScheme() + "://" +
                req.getServerName() + ":" +  req.getServerPort()
                + req.getContextPath())
                || ("http".equals (req.getScheme())
                        && req.getServerPort() == 80
                        && submitUrl.startsWith(req.getScheme() + "://" +
                                req.getServerName()
                                + req.getContextPath()))
                || ("https".equals(req.getScheme())
                        && req.getServerPort() == 443
                        && submitUrl.startsWith(req.getScheme() + "://" +
                                req.getServerName()
                                + req.getContextPath())));
    }

    /**
     * Chooses the form action: no configured form action URL keeps the stored action; an empty one
     * means CLOSE; any other gives POST when the configured method is POST in any letter case,
     * else GET. Example: a set URL with method post gives POST, with a null method GET.
     */
    private static FormActions getSubmitAction(Instance instance, FormActions defaultAction, HttpServletRequest request) {
        String submitUrl = getConfigurationSubmitUrl(instance);
        if (submitUrl == null)
            return defaultAction;

        if (submitUrl.length() == 0)
            return FormActions.CLOSE_ACTION_LITERAL;

        ConfigurationAdapter fc = ConfigurationAdapter.get(instance);


        if ("POST".equalsIgnoreCase(fc.getFormActionMethod()))
            return FormActions.POST_ACTION_LITERAL;
        else
        // assume GET
            return FormActions.GET_ACTION_LITERAL;
    }

    /**
     * Window target for a cancel: a cancel URL configured empty, or marked set with a null value,
     * gives top; otherwise the configured cancel target, then the configuration's form action
     * target, then defaultTarget, with the FRAME literal mapped to window.
     */
    public static String getCancelTarget(Instance instance,
                                        String defaultTarget, HttpServletRequest request) {

        ConfigurationAdapter fc = ConfigurationAdapter.get(instance);
        String cancelUrl = null;
        if(null!=fc) {
            cancelUrl = fc.getCancelUrl();
        }

        if((null!=cancelUrl && 0==cancelUrl.length()) || (null==cancelUrl && fc.isCancelUrlSet()))
            return "top";

        String submitTarget = fc.getCancelTarget();

        if (submitTarget == null || submitTarget.length() == 0)
            // Look for the parent window name
            submitTarget = fc.getFormActionTarget();

        if (submitTarget == null || submitTarget.length() == 0)
            submitTarget = defaultTarget;

        if (FormActionWindow.FRAME_LITERAL.getLiteral().equals(submitTarget))
            submitTarget = "window";

        return submitTarget;
    }

    /**
     * Window target for the form action: an empty configured form action URL gives top; otherwise
     * the configured target, else defaultTarget, with the FRAME literal mapped to window.
     */
    public static String getSubmitTarget(Instance instance,
                                        String defaultTarget, HttpServletRequest request) {

        String submitUrl = getConfigurationSubmitUrl(instance);
        if (submitUrl != null && submitUrl.length() == 0)
            // a blank url targets the top window
            return "top";

        ConfigurationAdapter fc = ConfigurationAdapter.get(instance);
        String submitTarget = fc.getFormActionTarget();

        if (submitTarget == null || submitTarget.length() == 0)
            submitTarget = defaultTarget;

        if (FormActionWindow.FRAME_LITERAL.getLiteral().equals(submitTarget))
            submitTarget = "window";

        return submitTarget;
    }

    /**
     * Returns dfltUrl when no URL is given; otherwise resolves the URL's placeholders through the
     * given resolver, which here also answers submitAction with actionType when it has no value of
     * its own. A URL that resolves to empty gives null, not dfltUrl.
     */
    public static String getSubmitUrl(final ValueResolver resolver, final String actionType, String submitUrl, String dfltUrl) {

        if (null  == submitUrl)
            return dfltUrl;

        submitUrl = FormsUtil.resolveUrl(submitUrl, new ValueResolver() {
            private ValueResolver paramResolver = resolver;

            public String resolve(String name) {
                return resolve(name, null);
            }

            // The separator argument is not passed on; values come from the wrapped resolver by
            // name alone.
            public String resolve(String name, String separator) {
                String value = paramResolver.resolve(name);
                if (null == value) {
                    // An unresolved action type parameter resolves to the given action type.
                    if (ACTION_TYPE_PARAM.equals(name))
                        value = actionType;
                }
                return value;
            }

            // submitAction always counts as resolvable, since resolve supplies it when the wrapped
            // resolver does not.
            public boolean canResolve(String name) {
                return paramResolver.canResolve(name) || ACTION_TYPE_PARAM.equals(name);
            }
        });

        if (null != submitUrl && 0 == submitUrl.length())
            // An empty url means there is no submit url.
            submitUrl = null;

        return submitUrl;
    }

    /**
     * Any configured error action URL, an empty one included, turns the action into GET; with no
     * configuration or no URL the stored action stays.
     */
    private static ErrorActions getErrorAction(Instance instance, ErrorActions defaultAction, HttpServletRequest req) {
        ConfigurationAdapter cfg = ConfigurationAdapter.get(instance);
        if (cfg == null)
            return defaultAction;

        String url = cfg.getErrorActionUrl();

        if(null == url) {
            return defaultAction;
        }

        return ErrorActions.GET_ACTION_LITERAL;
    }

    /**
     * Window target for the error action, by the rules of getSubmitTarget but from the error
     * action URL and target.
     */
    public static String getErrorTarget(Instance instance, String defaultTarget, HttpServletRequest req) {
        ConfigurationAdapter cfg = ConfigurationAdapter.get(instance);
        if (cfg == null)
            return defaultTarget;

        String url = cfg.getErrorActionUrl();
        if(null != url && url.length() == 0)
            return "top";

        String target = cfg.getErrorActionTarget();

        if (target == null || target.length() == 0)
            target = defaultTarget;

        if (FormActionWindow.FRAME_LITERAL.getLiteral().equals(target))
            target = "window";

        return target;
    }

    private static String getConfigurationSubmitUrl(Instance instance) {
        ConfigurationAdapter fc = ConfigurationAdapter.get(instance);

        // Null when the instance has no configuration.
        return fc != null ? fc.getFormActionUrl() : null;
    }

    /**
     * Compiled once; each call makes its own Matcher.
     */
    private static Pattern thxPattern = Pattern.compile(THX_MATCH_EXPR); 
    /**
     * Counterpart for message_m URLs; here the question mark makes the final m optional, and
     * renderPostSubmit skips one character after the match in the same way.
     */
    private static final String MOBILE_MSG_MATCH_EXPR = "/obvefen/web/tn/[^/]*/subject/[^/]*/message_m?"; 
    private static Pattern mobileMsgPattern = Pattern.compile(MOBILE_MSG_MATCH_EXPR);
    

    /**
     * Renders the chosen page: sets url, window and documentSet request attributes for the
     * stylesheets, then either answers a frameless request itself, as JSON or by forwarding to the
     * message stylesheet, or forwards to form-post.xsl, with two form types, recognised by fixed
     * ids, handled first.
     */
    public static void renderPostSubmit(String submitUrl, String submitTarget,
            DocumentSet docSet,
            String stylesheetdir, HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        if (null != submitUrl)
            req.setAttribute("url", submitUrl);

        if (null != submitTarget)
            req.setAttribute("window", submitTarget);

        if (null != docSet)
            req.setAttribute("documentSet", docSet);

        if ("true".equals(req.getParameter("_frameless"))) {
            // No URL in frameless mode means closing the window.
            if (submitUrl == null) {
                sendFramelessResponse(resp, "closeWindow", null);
            } else {
                Matcher matcher = null;
                // The thanks pattern is tried first, then the mobile message pattern; a URL
                // matching neither goes back to the client as JSON.
                Matcher matcherTest = thxPattern.matcher(submitUrl);
                if(matcherTest.find()){
                    matcher = matcherTest;
                } else {
                    matcherTest = mobileMsgPattern.matcher(submitUrl);
                    if(matcherTest.find()) {
                        matcher = matcherTest;
                    }
                } 
                if(matcher != null) {
                    // end()+1 skips the question mark after the path, e.g.
                    // .../thanksMessage?message=Hi&title=T gives message=Hi&title=T; only the
                    // message parameter is taken, percent-decoded by URIUtil.
                    String queryString = submitUrl.substring(matcher.end() + 1);
                    String[] parms = queryString.split("&");
                    for (String p : parms) {
                        if (p.indexOf("message=") == 0) {
                            req.setAttribute("message", URIUtil.decode(p.substring("message=".length())));
                        }
                    }
                    // containerWidth comes from the form, else the flow, held in the request
                    // attributes; with neither, none is set.
                    if (req.getAttribute("form") != null) {
                        Form form = (Form)req.getAttribute("form");
                        FormType ft = form.getType();
                        req.setAttribute("containerWidth", ft.getStyle().getWidth());
                    } else if (req.getAttribute("flow") != null) {
                        Flow flow = (Flow)req.getAttribute("flow");
                        FlowType ft = flow.getType();
                        req.setAttribute("containerWidth", ft.getStyle().getWidth());
                    }
                    Redirector redirector = new Redirector("/WEB-INF/xsl/app/messageaction.xsl");
                    redirector.forward().handle(stylesheetdir , req, resp);
                }
                else
                {
                    Map<String, String> body = new  HashMap<String, String>();
                    body.put("submitUrl", submitUrl);
                    sendFramelessResponse(resp, "submitUrl", body);
                }
            }
        } else {
            if (req.getAttribute("form") != null) {
                Form f = (Form)req.getAttribute("form");
                FormType ft = f.getType();
                // For this form type on a phone or tablet, the mobile error page is shown with a
                // back URL built from the value of the control labelled submissionId among the
                // root control's controls, and a locale from the locale parameter or the request.
                if("_TUyaoCe0EeSJj_06Gifj9A".equals(ft.getId())){
                    //Mobile Wizard shortcut
                    if(UserAgents.isPhone(null, req) || UserAgents.isTablet(null, req)){
                            // Error case taken from UiUtil.errorRedirector_m
                            String submissionId =null;
                            List<Control> ctrls = f.getRootControl().getControls();
                            for(Control ctrl : ctrls){
                                 if("submissionId".equals(ctrl.getLabel())){
                                     submissionId = (String)ctrl.getValue();
                                     break;
                                 }
                            }
                            String locale = ObvefenLocaleResolver.getLocalePrefString(req.getParameter("locale"), req.getLocale());
                            UiUtil.setupBackUrl(req, submissionId, locale, UserAgents.isTablet(req), req.getParameter("_styleId"));
                            req.setAttribute("message", ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(294930)));
                            UiUtil.errorRedirector_m.forward().handle(stylesheetdir, req, resp);
                            return;
                    }
                } else if("_I4_rECIrEeSaauuK7fphsQ".equals(ft.getId())) {
                	// This special section of the code is for the approval setup wizard.
                	req.setAttribute("approvalsetupform", "true");
                }
            }
            // Every other case, including both special form types off the mobile path, forwards to
            // form-post.xsl.
            Redirector cr = new Redirector("/WEB-INF/xsl/app/form-post.xsl");
            cr.forward().handle(stylesheetdir, req, resp);
        }
    }

    /**
     * Runs the document action and then, separately, the email action: the configuration can
     * disable both or replace the stored document action with a POST to its own URL; each case
     * posts through DocumentSetUtil or emails, in the request thread or on a new one as the
     * action's synchronous flag says.
     */
    public static void doDocAction(Tenant subjectTenant,Instance instance, FormSubmission fs, DocumentSet docSet, Application app, String stylesheetdir, HttpServletRequest req, HttpServletResponse resp, FormSubmissionService ss, ApplicationContainer container, SnapshotFactory factory) throws ServletException, IOException {
        ConfigurationAdapter fc = ConfigurationAdapter.get(instance);
        if (fc == null)
            // There was an error loading the form - do nothing
            return;
        if (!fc.isDocActionEnabled()) {
            FormResource.LOGGER.info("The doc action was not performed since it is disabled");
            return;
        }
        ActionTypeContainer actionTypeContainer = (ActionTypeContainer) instance.getType();
        // getDocAction returns the stored action, a POST to the configured doc action URL, or null
        // when the instance has no configuration.
        DocumentActionType dat = getDocAction(instance, actionTypeContainer.getDocumentAction(), req);
        if(null != dat) {
            switch (dat.getAction().getValue()) {
                case DocumentActions.EMAIL_ACTION_VALUE: // email
                    // An EMAIL document action mails the documents chosen by its own attachment
                    // settings; a configured email action below may send a second mail.
                    List<DocumentSubmission> docs = getActionDocuments(req, resp, fs, dat, instance, factory);
                    doEmailAction(subjectTenant, instance, fs, docs, req, dat);
                    break;
                case DocumentActions.POST_ACTION_VALUE: { // post
                    // POST resolves and completes the stored URL and sends the form's name-value
                    // pairs with the documents.
                    resolveUrlAndDoTheDocActionPost(instance, fs, app, req, resp, ss, container, factory, actionTypeContainer, dat, null);
                    break;
                }
                case DocumentActions.SAVE_TO_PAPERVISION_ACTION_VALUE: { // Papervision
                    String entity=null, user=null, password=null;
                    try {
                        // Without aux2 credentials nothing is posted; the break leaves the switch,
                        // so a configured email action still runs.
                        if(null==dat.getAux2() || 0==dat.getAux2().length()) {
                            LOGGER.warn("Trying to save to Papervision without credentials: ignoring ...");
                            break;
                        }
                        // aux2 must be a JSON object with entity, user and password; a missing key
                        // or invalid JSON fails the request. The three go out as obvefen.pve.*
                        // name-value pairs next to the form's own.
                        JSONObject j = new JSONObject(dat.getAux2());
                        entity = j.getString("entity");
                        user = j.getString("user");
                        password = j.getString("password");
                    } catch (JSONException e) {
                        throw new ServletException(e);
                    }
                    Map <String, String> nvPairs = new HashMap<String, String>(3);
                    nvPairs.put("obvefen.pve.entity", entity);
                    nvPairs.put("obvefen.pve.username", user);
                    nvPairs.put("obvefen.pve.password", password);
                    resolveUrlAndDoTheDocActionPost(instance, fs, app, req, resp, ss, container, factory, actionTypeContainer, dat, nvPairs );
                    break;
                }
                case DocumentActions.SAVE_TO_GOOGLE_DOCUMENTS_ACTION_VALUE: { // Google folder upload
                    ValueResolver valueResolver = resolver(instance);
                    // The URL carries the account: for .../c/upload/alice/p/pw/folder the prefix
                    // is .../c/upload/, the user alice and the password pw once /folder is cut,
                    // and the post goes to .../c/upload/upload. The prefix and password patterns
                    // are greedy, so they run to the last /upload/ and the last /folder.
                    String user = getMatch(STGD_USER_PATTERN,dat.getUrl(), "/upload/".length());
                    String password = getMatch(STGD_PASSWORD_PATTERN,dat.getUrl(), "/p/".length());
                    String urlPrefix = getMatch(STGD_URL_PREFIX_PATTERN,dat.getUrl(),0);
                    password = password.substring(0, password.length()-"/folder".length());
                    // the wizard keeps both URL-encoded
                    user = URLDecoder.decode(user, "UTF-8");
                    password = URLDecoder.decode(password, "UTF-8");
                    String url = urlPrefix + "upload";
                    // Internality is judged before rewriting, on the URL as configured.
                    boolean internalURL = UrlRewriteUtil.isInternalUrl(url);
                    url = UrlRewriteUtil.rewriteUrl(url);
                    // User and password travel as request headers; the form's name-value pairs are
                    // not sent.
                    Map <String, String> headers = new HashMap<String, String>(3);
                    headers.put("user", user);
                    headers.put("password", password);
                    Map <String, String> nvPairs = new HashMap<String, String>(3);
                    // The folder name is aux2 with placeholders resolved, or the submission id
                    // when aux2 is null.
                    nvPairs.put("obvefen.google.folderUrl", dat.getAux1());
                    nvPairs.put("obvefen.google.submission.folder.name",
                        dat.getAux2()!=null?FormsUtil.resolveUrl(dat.getAux2(), valueResolver,false):fs.getId());
                    doTheDocActionPost(instance, fs, app, req, resp, ss, container, factory, actionTypeContainer, dat, url, false, nvPairs, internalURL, headers);
                    break;
                }
                case DocumentActions.SAVE_TO_FILE_SYSTEM_ACTION_VALUE: { // file system
                    ValueResolver valueResolver = resolver(instance);
                    // Name-value pairs come from SaveToFileSystemWizardResource; the post is
                    // treated as external and sends no headers or form pairs.
                    Map <String, String> nvPairs = SaveToFileSystemWizardResource.docActionParameters(dat, valueResolver);
                    // no URL of its own: the file-system connector's (as the wizard shows it)
                    String url = dat.getUrl() != null ? dat.getUrl()
                            : ConnectorsUtil.getFileSystemConnectorUrl() + "/submission";
                    doTheDocActionPost(instance, fs, app, req, resp, ss, container, factory, actionTypeContainer, dat, url, false, nvPairs, false, null);
                    break;
                }
                case DocumentActions.SAVE_TO_BOX_ACTION_VALUE: { // Box folder
                    String url = dat.getUrl();
                    boolean internalURL = UrlRewriteUtil.isInternalUrl(url);
                    url = UrlRewriteUtil.rewriteUrl(url);
                    ValueResolver valueResolver = resolver(instance);
                    Map <String, String> nvPairs = 
                            SaveToBoxWizardResource.docActionParameters(req, AuthUtil.getCurrentSubject(req).getTenantId(), dat, valueResolver);
                    doTheDocActionPost(instance, fs, app, req, resp, ss, container, factory, actionTypeContainer, dat, url, false, nvPairs, internalURL, null);
                    break;
                }
                case DocumentActions.SAVE_TO_SHAREPOINT_ACTION_VALUE: { // SharePoint
                    // The rewritten URL is posted, while internality is judged on the stored URL.
                    doTheDocActionPost(instance, fs, app, req, resp, ss, container, factory, actionTypeContainer, dat,
                            UrlRewriteUtil.rewriteUrl(dat.getUrl()), false,
                            SharePointWizardResource.docActionParameters(req, dat, resolver(instance)),
                            UrlRewriteUtil.isInternalUrl(dat.getUrl()), null);
                    break;
                }
                default:
                    break;
            }
        }
        // Independently of the document action, a configured email action sends its own mail
        // whenever it has an address.
        if(isEmailActionConfigured(actionTypeContainer)) {
            List<DocumentSubmission> docs = getActionDocuments(req, resp, fs, actionTypeContainer.getEmailAction(), instance, factory);
            doEmailAction(subjectTenant, instance, fs, docs, req, actionTypeContainer.getEmailAction());
        }
    }

    /**
     * Parameter resolver for a Form, a Flow or an Activity's flow; null for other instance types.
     */
    private static ValueResolver resolver(Instance instance) {
        if(instance instanceof Form)
            return FormParameterResolver.get((Form)instance);
        else if(instance instanceof Flow)
            return FlowParameterResolver.get((Flow)instance);
        else if(instance instanceof Activity)
            return FlowParameterResolver.get(((Activity)instance).getFlow());
        else
            return null;
    }

    /**
     * Reads email-address and password from the JSON and returns them under the keys user and
     * password; invalid JSON or a missing key fails with ServletException.
     */
    private static Map<String, String> extractGoogleActionNVPairs(String jstr) throws ServletException {
        String user = null, password = null;
        try {
            JSONObject j = new JSONObject(jstr);
            user = j.getString("email-address");
            password = j.getString("password");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
        Map <String, String> nvPairs = new HashMap<String, String>(3);
        nvPairs.put("user", user);
        nvPairs.put("password", password);
        return nvPairs;
    }
    /**
     * Copies every key of the JSON object into a map with string values; invalid JSON becomes a
     * RuntimeException.
     */
    private static Map<String, String> extract(String json) {
        Map <String, String> pairs = new HashMap<String, String>();
        try {
            JSONObject j = new JSONObject(json);
            Iterator<String>iter = j.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                pairs.put(key, j.getString(key));
            }
            return pairs;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves the stored URL's placeholders, judges internality before rewriting, completes the
     * URL against the application's doc action base URL, and posts with the form's name-value
     * pairs plus nvPairs; Form, Flow and Activity instances are accepted.
     */
    private static void resolveUrlAndDoTheDocActionPost(Instance instance, final FormSubmission fs, final Application app,
            final HttpServletRequest req, final HttpServletResponse resp, FormSubmissionService ss, ApplicationContainer container,
            SnapshotFactory factory, final ActionTypeContainer actionTypeContainer,
            DocumentActionType dat, Map <String, String> nvPairs) throws ServletException {
        ValueResolver valueResolver = instance instanceof Form
            ? FormParameterResolver.get((Form)instance) :
            (instance instanceof Flow ? FlowParameterResolver.get((Flow)instance) : FlowParameterResolver.get(((Activity)instance).getFlow()));
        String initialUrl = dat.getUrl();
        initialUrl = FormsUtil.resolveUrl(initialUrl, valueResolver);
        boolean internalURL = UrlRewriteUtil.isInternalUrl(initialUrl);
        initialUrl = UrlRewriteUtil.rewriteUrl(initialUrl);
        final String url = FormsUtil.getUrl(initialUrl, app.getDocActionBaseURL(), ApplicationContainer.getBaseUrl(req) + '/');
        doTheDocActionPost(instance, fs, app, req, resp, ss, container, factory, actionTypeContainer, dat, url, true, nvPairs, internalURL, null);
    }

    private static void doTheDocActionPost(final Instance instance, final FormSubmission fs, final Application app,
            final HttpServletRequest req, final HttpServletResponse resp, FormSubmissionService ss, ApplicationContainer container,
            final SnapshotFactory factory, final ActionTypeContainer actionTypeContainer,
            DocumentActionType dat, final String url,
            final boolean sendFormNVPairs, final Map <String, String> myNVPairs, boolean internalURL,
            Map <String, String> headers) throws ServletException {
        // Documents are chosen anew from dat's attachment settings, which may generate a snapshot.
        List<DocumentSubmission> docs = getActionDocuments(req, resp, fs, dat, instance, factory);
        for(DocumentSubmission ds: docs) {
            // Each attachment's content is touched so it is loaded now; if that throws, the
            // content is fetched again by id from the submission service and replaces it only when
            // it has data.
            if(ds instanceof AttachmentSubmission && ds.getContentData() != null) {
                try {
                    ds.getContentData().getSize(); // load the lazily fetched data
                } catch (Exception ignored) {
                    ContentData data = ss.getAttachmentContentById(ds.getContentData().getId());
                    if(data.getData() != null){
                        ds.setContentData(data);
                    }
                }
            }
        }
        // A synchronous post runs in the request thread, and an asynchronous one runs on a new
        // thread named "PostAction" with the request's HttpClientHolder. The returned status is
        // not checked in either case.
        if(dat.isSynchronous()) {
            DocumentSetUtil.notifyDocumentSet_POST(
                req, resp, url, app,
                instance, (NamedNode) actionTypeContainer,
                fs, docs, sendFormNVPairs, myNVPairs, container, false, internalURL,
                headers); 
        } else {
            // the post thread makes its calls with the request's client context and address:
            // the container reuses the request object once the request is answered
            final HttpClientHolder holder = HttpClientHolder.get();
            final HttpServletRequest snapshot = new RequestSnapshot(req);
            // The thread is not joined: this method returns at once and the post's outcome is not
            // reported back.
            Thread t = new Thread(new Runnable() { 
                    public void run() {
                        // The holder taken in the request thread is installed on the new thread
                        // before posting.
                        HttpClientHolder.set(holder);
                        DocumentSetUtil.notifyDocumentSet_POST(
                            snapshot, resp, url, app,
                            instance, (NamedNode)actionTypeContainer, 
                            fs, docs, sendFormNVPairs, myNVPairs, container, false,
                            internalURL, 
                            headers); 
                    }
                }, "PostAction");
            t.start();
        }
    }

    /** The address and parameters of a request as they were, for a thread that outlives it. */
    private static class RequestSnapshot extends javax.servlet.http.HttpServletRequestWrapper {
        /**
         * Values are read once when the wrapper is built; every other request method still goes to
         * the wrapped request.
         */
        private final String scheme, serverName, contextPath, servletPath, pathInfo;
        private final int serverPort;
        private final Map<String, String[]> parameters;

        RequestSnapshot(HttpServletRequest r) {
            super(r);
            scheme = r.getScheme();
            serverName = r.getServerName();
            serverPort = r.getServerPort();
            contextPath = r.getContextPath();
            servletPath = r.getServletPath();
            pathInfo = r.getPathInfo();
            // The parameter map is a new HashMap over the original's arrays, so later changes to
            // the request's map are not seen here.
            parameters = new HashMap<String, String[]>(r.getParameterMap());
        }

        public String getScheme() { return scheme; }
        public String getServerName() { return serverName; }
        public int getServerPort() { return serverPort; }
        public String getContextPath() { return contextPath; }
        public String getServletPath() { return servletPath; }
        public String getPathInfo() { return pathInfo; }
        public Map<String, String[]> getParameterMap() { return parameters; }

        public String getParameter(String name) {
            String[] v = parameters.get(name);
            // The first value of the named parameter, or null when it is absent or has no values.
            return v == null || v.length == 0 ? null : v[0];
        }
    }

    /**
     * Collects the submission documents the action attaches: the XML, the selected uploads and
     * generated forms, and the snapshot. A snapshot is created if one is requested and not already present.
     */
    public static List<DocumentSubmission> getActionDocuments(HttpServletRequest rq, HttpServletResponse rs,
                       FormSubmission fs, ActionType actionType, Instance instance, SnapshotFactory factory) throws ServletException {

        List<DocumentSubmission> result = new ArrayList<DocumentSubmission>();

        SnapshotFormat snapshotFormat = actionType.getAttachSnapshot();

        if(null == snapshotFormat && actionType.isAttachPdf()) {    // backward compatibility
            snapshotFormat = SnapshotFormat.PDF;
        } 

        // Records that a stored PDF snapshot was taken, so no second one is generated.
        boolean pdfAdded = false;

        // Each document is taken by the first rule it meets: XML when attachXml is set, upload
        // attachments by the rules below, a stored snapshot only when the format is PDF.
        for (DocumentSubmission ds : fs.getDocuments()) {
            if (actionType.isAttachXml() && DocumentSubmissionSource.isObvefenXML(ds)) {
                result.add(ds);
            } else if (DocumentSubmissionSource.isUploadAttachment(ds)) {
                boolean addIt = false;
                if(DocumentSubmissionSource.isObvefenGeneratedForm(ds)) {
                    // Generated forms: ALL takes every one, SELECT only those whose generated-form
                    // id from the content type is listed, any other selection none.
                    if (actionType.getAttachGenForms() == AttachmentSelection.ALL)
                        addIt = true;
                    else if (actionType.getAttachGenForms() == AttachmentSelection.SELECT)
                        addIt = actionType.getGenFormIdsToAttach().contains(DocumentSubmissionSource.getGeneratedFormIdParameter(ds.getContentType()));
                } else {
                    if (actionType.isAttachUploadFiles())
                        // if the doc is a signature image, only include if attachSignature == true.
                                // This allows the user to specify that signatures should be included with other attachments
                        addIt = actionType.isAttachSignature() || !DocumentSubmissionSource.hasSignatureImageParameter(ds.getContentType());
                }
                if (addIt)
                    result.add(ds);
            } else if (snapshotFormat == SnapshotFormat.PDF && DocumentSubmissionSource.isObvefenSnapshot(ds)) {
                // just add the current snapshot
                result.add(ds);
                pdfAdded = true;
            }
        }

        // A format other than NONE produces a snapshot through the factory: PDF only if none was
        // already in the submission, any other format always; a null result adds nothing.
        if(null != snapshotFormat && snapshotFormat != SnapshotFormat.NONE) {
            byte[] content = null;
            switch (snapshotFormat.getValue()) {
            case SnapshotFormat.PDF_VALUE: 
                if(!pdfAdded)
                    content = factory.createSnapshot(rq, rs, SnapshotFormat.PDF);
                break;
            default:
                content = factory.createSnapshot(rq, rs, snapshotFormat);
            }
            // The new snapshot is wrapped by FormSubmissionCreator for fs and added to the result.
            if(null!= content)
                result.add(FormSubmissionCreator.createSnapshotAttachmentSubmission(fs, content, instance));
        }
        
        return result;
    }

    /**
     * Prepares and sends the mail for one email-style action: sets request attributes describing
     * the submission, fills a default subject and message, picks the sender, and calls
     * emailSubmission now or on a thread named DocAction.
     */
    private static void doEmailAction(Tenant subjectTenant, final Instance instance, final FormSubmission fs,
            List<DocumentSubmission> docs, HttpServletRequest request, DocumentActionType dat) {

        // These attributes are set on the request even when the mail goes out on another thread.
        request.setAttribute("fs", new EDocumentInfo(fs, null, EcoreConfiguration.INSTANCE));
        request.setAttribute("fst", new EDocumentInfo(fs.getFormType(), null, EcoreConfiguration.INSTANCE));
        request.setAttribute("embed","true");
        request.setAttribute("ignorePdf", "true");
        String message = dat.getEmailMessage();
        if(null==message || message.length()==0) {
            message = ApplicationContainer.DOC_ACTIONS_EMAIL_MESSAGE;
        }
        
        String subject = dat.getEmailSubject();
        if(null==subject || subject.length()==0) {
            subject = ApplicationContainer.DOC_ACTIONS_EMAIL_SUBJECT;
        }
        
        // Sender: the action's from address, else the tenant's from address, else null.
        String from = null;
        if(null!=dat.getEmailFromAddress() && dat.getEmailFromAddress().length()>0) {
            from = dat.getEmailFromAddress();
        } else if(null!=subjectTenant && null!=subjectTenant.getFromEmail() && subjectTenant.getFromEmail().length()>0) {
            from = subjectTenant.getFromEmail();
        }
        
        if(dat.isSynchronous()) {
            emailSubmission(instance, from, dat.getEmailReplyTo(), dat.getEmailAddress(), dat.getEmailCCAddress(), dat.getEmailBCCAddress(),
                fs, docs, subject, message);
        } else {
            final String msg = message;
            final String sbj = subject;
            final String frm = from;
            // The thread reads reply-to and the address lists from dat when it runs, while
            // subject, message and sender were fixed beforehand.
            Thread t = new Thread(new Runnable() { 
                public void run() {
                    emailSubmission(instance, frm,  dat.getEmailReplyTo(), dat.getEmailAddress(), dat.getEmailCCAddress(), dat.getEmailBCCAddress(),
                        fs, docs, sbj, msg);
                }
            }, "DocAction");
            t.start();
        }
    }
    
    /**
     * Patterns that split the folder-upload URL; see the worked example in doDocAction.
     */
    private static final Pattern STGD_URL_PREFIX_PATTERN = Pattern.compile("[\\S]*/upload/");
    private static final Pattern STGD_USER_PATTERN = Pattern.compile("/upload/[^\\/]*");
    private static final Pattern STGD_PASSWORD_PATTERN = Pattern.compile("/p/[\\S]*/folder");

    /**
     * Returns the first match with its first index characters cut, or null when nothing matches;
     * /upload/alice with index 8 gives alice.
     */
    private static String getMatch(Pattern p, String s, int index) {
        Matcher m = p.matcher(s);
        if(m.find()) {
            return m.group().substring(index);
        }
        return null;
    }

    /**
     * Sends the submission by mail: recipients, sender, subject and message have their
     * placeholders resolved through the instance's resolver, and every document except signature
     * images is attached. Any failure is logged and recorded on fs as an error, not thrown.
     */
    public static void emailSubmission(Instance f, String from, String replyTo, String to, String cc, String bcc,
                  FormSubmission fs, List<DocumentSubmission> docs, String subject, String message) {
        // A null document list sends no attachments.
        if(null==docs)
            docs = Collections.EMPTY_LIST;
        try {
            ValueResolver valueResolver = f instanceof Form
                       ? FormParameterResolver.get((Form)f)
                       : (f instanceof Flow ? FlowParameterResolver.get((Flow)f) : FlowParameterResolver.get(((Activity)f).getFlow()));
            to = FormsUtil.resolveUrl(to, valueResolver,false);
            from = FormsUtil.resolveUrl(from, valueResolver,false);
            replyTo= FormsUtil.resolveUrl(replyTo, valueResolver,false);
            cc = FormsUtil.resolveUrl(cc, valueResolver,false);
            bcc = FormsUtil.resolveUrl(bcc, valueResolver,false);
            // An empty subject becomes the form type name plus " submission", e.g. Order
            // submission.
            if(null==subject || subject.length()==0) {
                subject = fs.getFormType().getName()+" submission";
            }
            // Subject and a non-empty message are each resolved twice in a row, so a placeholder
            // produced by the first pass is resolved by the second.
            subject = FormsUtil.resolveUrl(subject, valueResolver,false);
            subject = FormsUtil.resolveUrl(subject, valueResolver,false);
            if(message != null && message.length()>0) {
                message = FormsUtil.resolveUrl(message, valueResolver,false);
                message = FormsUtil.resolveUrl(message, valueResolver,false);
            }
            List<DataSource>dss = new ArrayList<DataSource>();
            for(int i=0; i<docs.size(); i++) {
                DocumentSubmission ds = docs.get(i);
                // We send emails with all attachments except signature images.
                if(!DocumentSubmissionSource.hasSignatureImageParameter(ds.getContentType()))
                    dss.add(new DocumentSubmissionSource(ds));
            }
            LOGGER.info("Sending email to {} with subject '{}' ...",to,subject);
            ApplicationContainer.sendEmail(from, replyTo, to, cc, bcc, subject, message, dss.toArray(new DataSource[0]));
        } catch (Exception e) {
            LOGGER.warn("Could not send email to "+to+" with subject '"+subject+"'", e);
            // Failure marks fs in error with the exception message, where a later error check on
            // the same submission can read it.
            fs.setError(true);
            fs.setErrorDescription("Error encountered emailing submission: "+e.getMessage());
        }
    }

    /**
     * Returns the stored document action unless the configuration gives a doc action URL; then a
     * new POST to that URL is returned, copied from the stored action when that is a POST and
     * otherwise carrying only its save-document and synchronous flags. Null means no
     * configuration.
     */
    public static DocumentActionType getDocAction(Instance instance,
            DocumentActionType defaultActionType, HttpServletRequest req) {
        ConfigurationAdapter fc = ConfigurationAdapter.get(instance);
        if(null == fc)
            return null;
        String docActionUrl = fc.getDocActionUrl();
        if(null==docActionUrl || 0==docActionUrl.length())
            return defaultActionType;
        DocumentActionType dat = ActionTypeFactory.eINSTANCE.createDocumentActionType();
        // A missing stored action is replaced by a fresh one so its flags can be read.
        if(null == defaultActionType)
            defaultActionType = ActionTypeFactory.eINSTANCE.createDocumentActionType();
        if(defaultActionType.getAction() == DocumentActions.POST_ACTION_LITERAL)
            dat = EcoreUtil.copy(defaultActionType);
        dat.setAction(defaultActionType.getAction());
        dat.setSaveDocument(defaultActionType.isSaveDocument());
        dat.setSynchronous(defaultActionType.isSynchronous());
        // A non-empty configured sync setting overrides the flag: exactly true gives synchronous,
        // any other text asynchronous.
        String sync = fc.getDocActionSync();
        if(null!=sync && 0!=sync.length()) {
            dat.setSynchronous("true".equals(sync));
        }
        // The action is forced to POST whatever the stored one was.
        dat.setAction(DocumentActions.POST_ACTION_LITERAL); 
        dat.setUrl(docActionUrl);
        return dat;
        
    }

    /**
     * Writes each document of the submission that has a content URL and is not an attachment,
     * using the document's write method, and notifies the form rule listener around each write. A
     * failure marks the document and the submission in error, is logged, mails the administrators
     * and does not stop the loop.
     */
    public static void updateDocuments(Application app, Instance instance, HttpServletRequest request, FormSubmission fs, Subject subject) {
        ConfigurationAdapter fc = ConfigurationAdapter.get(instance);
        if (!fc.isDocUriEnabled()) {
            FormResource.LOGGER.info("The doc URIs were not updated since Doc URI updates are disabled.");
            return;
        }
        for (Object o : fs.getDocuments()) {
            DocumentSubmission ds = (DocumentSubmission)o;
            if (ds instanceof AttachmentSubmission)
                // This is for documents that are attached. No need to post
                continue;

            if (ds.getContentUrl() == null || ds.getContentUrl().length() == 0)
                continue;

            ValueResolver valueResolver = instance instanceof Form 
                ? FormParameterResolver.get((Form) instance) 
                : FlowParameterResolver.get((Flow)instance); 
            boolean internalURL = false;
            String initialUrl = ds.getContentUrl();
            // Internality is judged before rewriting, and here the rewrite comes before
            // placeholder resolution.
            internalURL = UrlRewriteUtil.isInternalUrl(initialUrl);
            initialUrl = UrlRewriteUtil.rewriteUrl(initialUrl);
            initialUrl = FormsUtil.resolveUrl(initialUrl, valueResolver);
            String url = FormsUtil.getUrl(initialUrl, app.getDocActionBaseURL(), ApplicationContainer.getBaseUrl(request) + '/');

            HttpMethods hm = ds.getWriteMethod();

            FormRuleListener listener = null;

            // Only form instances get a rule listener; flows write without notifications.
            if (instance instanceof Form)
                listener = FormRuleListener.get(instance);
            if (listener != null) 
               listener.onStartDocURIWrite(RuleObserver.LogLevel.DEBUG, (DocumentContainer)instance, null, hm.getLiteral(), url);

            long time = System.currentTimeMillis();

            ActionTypeContainer actionTypeContainer = (ActionTypeContainer)instance.getType();

            try {
                switch (hm.getValue()) {
                    case HttpMethods.POST_VALUE : { // POST
                        URIActionType uat = actionTypeContainer.getUriAction();
                        Map<String, String>params =  null;

                        // Headers come from FormsUtil.constructHttpHeaders; for the spreadsheet
                        // URI action, aux2 supplies the form parameters and aux1's email-address
                        // and password are added as user and password headers.
                        Map <String, String> headers = FormsUtil.constructHttpHeaders(instance);
                        if(uat.getAction() == UriActions.SAVE_TO_GOOGLE_SPREADSHEET_ACTION_LITERAL) {
                            params = extract(uat.getAux2());
                            headers.putAll(extractGoogleActionNVPairs(uat.getAux1()));
                        }

                        // The bound Document with the submission's document id, or null, goes to
                        // the writer with the submission.
                        DocumentSetUtil.writeDocument_POST_Multipart(url, findDocumentForDocumentSubmission(instance, ds), ds, params, internalURL,
                                headers);

                        break;
                    }
                    case HttpMethods.PUT_VALUE:  { // PUT
                        DocumentSetUtil.writeDocument_PUT_Multipart(url, findDocumentForDocumentSubmission(instance, ds), ds, internalURL,
                                FormsUtil.constructHttpHeaders(instance));
                        break;
                    }
                    case HttpMethods.DELETE_VALUE: { // DELETE
                        DocumentSetUtil.writeDocument_DELETE(url, internalURL,
                            FormsUtil.constructHttpHeaders(instance));
                        break;
                    }
                    case HttpMethods.POST_URLENCODED_VALUE: { // POST url encoded
                        DocumentSetUtil.writeDocument_POST_UrlEncoded(url, findDocumentForDocumentSubmission(instance, ds), ds, null, internalURL, 
                                FormsUtil.constructHttpHeaders (instance));
                        break;
                    }
                    default:
                        // An unhandled method writes nothing and only reports to the listener.
                        if (listener != null)
                            listener.onDocURIError(RuleObserver.LogLevel.DEBUG, (DocumentContainer)instance, null, hm.getLiteral(), url, "No HTTP method specified");
                        break;
                }

            } catch (Exception e) {
                // The document's error names the method, name, stored URL and message; the
                // submission's description is set only when it is not yet in error.
                ds.setError(true);
                ds.setErrorDescription("Failed to write (via " + ds.getWriteMethod() +
                    ") document '" + ds.getName() + "' to " + ds.getContentUrl() + ". Error: " + e.getMessage());
                if (fs.getError() == null || !fs.getError()) {
                    fs.setError(true);
                    fs.setErrorDescription("Failed to write one or more documents. Check the submission documents for more details");
                    // just set once - each doc has an error description
                }
                if(e instanceof IllegalStateException) {
                    // The exception message carries the details, so the stack trace is not logged.
                    LOGGER.error(ds.getErrorDescription());
                } else {
                    LOGGER.error(ds.getErrorDescription(), e);
                }
                // Administrators of the tenant owning the application are mailed, with the
                // instance type's name in the subject.
                String ftName = ((NamedNode)actionTypeContainer).getName();
                notifyAdmin(app.getOwner().getTenant(), ftName, ApplicationContainer.getBaseUrl(request), fs,
                        "Doc URI failure for "+ftName, ds.getErrorDescription());
                if (listener != null)
                   listener.onDocURIError(RuleObserver.LogLevel.DEBUG, (DocumentContainer)instance, null, hm.getLiteral(), url, e.getMessage());
            } finally {
                // The end notification carries the start time and is sent after success and
                // failure alike.
                if (listener != null)
                    listener.onEndDocURIWrite(RuleObserver.LogLevel.DEBUG, (DocumentContainer)instance, null, hm.getLiteral(), url, time);
            }
        }
    }

    /**
     * Mails the administrators: for a flow submission, the roles and users of its MODIFY_TASK
     * secured operation; when there are none, or for any other submission, the obvefen.TenantAdmin
     * role.
     */
    public static void notifyAdmin(Tenant t, String ftName, String baseUrl, FormSubmission fs, String subject, String message) {
        List<String> adminRoles = new ArrayList<String> (1);
        List<String> adminUsers = new ArrayList<String> (1);

        if(fs instanceof FlowSubmission){
            SecuredOperation operation =
                ApplicationContainer.getFlowSubmissionService().getSecuredOperation( 
                    t.getId(), 
                    SecuredUtil.makeResourceId(t.getId(), ((FlowSubmission) fs).getFormType().getOwnerId(),
                    ((FlowSubmission) fs).getFormType().getApplicationId(), ((FlowSubmission) fs).getFormType().getFormTypeId()),
                    Operation.MODIFY_TASK);
            if(null!=operation) {
                adminRoles = operation.getRoles();
                adminUsers = operation.getUsers();
            }
        }
        if(adminRoles.isEmpty()&& adminUsers.isEmpty()) {
            adminRoles.add("obvefen.TenantAdmin");
        }
        FormSaveUtil.notifyParticipants(baseUrl, true, t, ftName, fs, null, subject, message,
                adminRoles, adminUsers.toArray(new String[adminUsers.size()]));
    }

    /**
     * True only when an email action exists with a non-empty address.
     */
    public static boolean isEmailActionConfigured(ActionTypeContainer actionTypeContainer) {
        DocumentActionType eat = actionTypeContainer.getEmailAction();
        if(null!=eat) {
            return null!=eat.getEmailAddress() && eat.getEmailAddress().length()>0;
        }
        return false;
    }

    /**
     * Finds among the instance's binding documents the one whose id equals the submission's
     * document id; null when the submission has no id, the instance holds no documents, or no id
     * matches.
     */
    private static Document findDocumentForDocumentSubmission(Instance instance, DocumentSubmission ds) {
        if (ds.getDocumentId() == null)
            return null;
        if (instance instanceof DocumentContainer) {
            DocumentContainer dc = (DocumentContainer)instance;
            for (Object o : dc.getBindingDocuments()) {
                Document d = (Document)o;
                if(d.getId().equals(ds.getDocumentId()))
                    return d;
            }
        }
        return null;
    }

    /**
     * Copies the actions of one container into another as EcoreUtil copies; a document action of
     * type EMAIL goes into the email slot instead and then takes precedence over from's email
     * action. Slots that are empty in from are left as they are in to.
     */
    public static void copyActions(ActionTypeContainer from, ActionTypeContainer to) {
        boolean emailActionCopied = false; 

        if(null != from.getDocumentAction()) {
            if(from.getDocumentAction().getAction().equals(DocumentActions.EMAIL_ACTION_LITERAL)) {
                emailActionCopied = true;
                to.setEmailAction(EcoreUtil.copy(from.getDocumentAction()));
            } else {
                to.setDocumentAction(EcoreUtil.copy(from.getDocumentAction()));
            }
        }

        if(null != from.getEmailAction() && !emailActionCopied) {
            to.setEmailAction(EcoreUtil.copy(from.getEmailAction()));
        }

        if(null != from.getErrorAction()) {
            to.setErrorAction(EcoreUtil.copy(from.getErrorAction()));
        }
        if(null != from.getCancelAction()) {
            to.setCancelAction(EcoreUtil.copy(from.getCancelAction()));
        }
        if(null != from.getFormAction()) {
            to.setFormAction(EcoreUtil.copy(from.getFormAction()));
        }
        if(null != from.getUriAction()) {
            to.setUriAction(EcoreUtil.copy(from.getUriAction()));
        }
    }

    /**
     * Empties all six action slots.
     */
    public static void resetActions(ActionTypeContainer atc) {
        atc.setDocumentAction(null);
        atc.setErrorAction(null);
        atc.setEmailAction(null);
        atc.setCancelAction(null);
        atc.setUriAction(null);
        atc.setFormAction(null);
    }

    /**
     * Keeps a document action only when it is EMAIL or POST; any other kind is removed.
     */
    public static void clearInvalidActivityDocActions(ActionTypeContainer atc) {
        if(null != atc.getDocumentAction() &&
            !atc.getDocumentAction().getAction().equals(DocumentActions.EMAIL_ACTION_LITERAL) &&
            !atc.getDocumentAction().getAction().equals(DocumentActions.POST_ACTION_LITERAL)) {
            atc.setDocumentAction(null);
        }
    }

    // Frameless or embedded mode responds with a JSON object holding the response type
    // and, if given, a body object with the given entries.
    private static void sendFramelessResponse(HttpServletResponse resp, String responseType, Map<String, String> responseBody) throws ServletException, IOException {
        // Example: type submitUrl with body {submitUrl: u} gives
        // {"_obvefenResponseType":"submitUrl","_obvefenResponseBody":{"submitUrl":"u"}}; with a
        // null body only the type is written.
        JSONObject returnMessage = new JSONObject();
        try {
            returnMessage.put("_obvefenResponseType",responseType);
            if(responseBody != null) {
                JSONObject returnBody = new JSONObject();
                for(Map.Entry<String,String> entry:responseBody.entrySet()) {
                    returnBody.put(entry.getKey(), entry.getValue());
                }
                returnMessage.put("_obvefenResponseBody", returnBody);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
        // Written as UTF-8 bytes to the output stream with a text/json content type; the stream is
        // not closed here.
        resp.setContentType("text/json; charset=utf-8"); 
        resp.getOutputStream().write(returnMessage.toString().getBytes("utf-8"));
    }
    
}
