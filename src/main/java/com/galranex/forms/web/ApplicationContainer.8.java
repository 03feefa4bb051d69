package com.galranex.forms.web;
import com.obvefen.flows.service.EscalationService;
import com.obvefen.forms.pdf.PdfUtil;
import com.obvefen.security.oauth.DefaultOAuth2RestTemplate;
import com.galranex.forms.core.ResourceContainer;
import com.galranex.forms.servlet.ObvefenContextListener;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.RuleObserver;
import java.net.URI;
import java.util.Properties;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The settings below are static, so one value applies to every request and every instance of this
 * controller in the JVM.
 */
@Controller
@RequestMapping(path="/web")
public class ApplicationContainer extends ResourceContainer {

    // -------- settings start ----------------
    private static boolean saveFormBeforePDFMapping = true;

    private static boolean unsavedChangesWarning = true;

    private static boolean checkEncoding = true;
    private static boolean wrongEncodingError = true;

    private static boolean cleanXss = true;

    private static boolean cleanXssFromLabels = true;

    private static String templatesVideoId;

    private static User templatesUser;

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

    private static URI formsServerExternalUrl;

    private static boolean httpCompressionEnabled = true;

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

    private static boolean appCuesEnabled = false;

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

    private static String appCuesFileName;

    public static String TEMPLATES_USER = null;

}
