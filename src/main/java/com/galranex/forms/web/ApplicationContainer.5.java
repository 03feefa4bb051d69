package com.galranex.forms.web;
import com.obvefen.connectors.ConnectorsUtil;
import com.obvefen.forms.pdf.PdfGenerator;
import com.obvefen.http.HttpClientHolder;
import com.obvefen.security.service.LicenseMonitor;
import com.galranex.forms.core.ResourceContainer;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.servlet.ObvefenContextListener;
import com.galranex.forms.storage.Persister;
import com.galranex.forms.submission.service.FormServicesFactory;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.util.FileUtil;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.xhtmlrenderer.pdf.TrueTypeUtil;

@Controller
@RequestMapping(path = "/web")
public class ApplicationContainer extends ResourceContainer {
    

    /**
     * Shared by every instance and every caller. Readers see whatever the last call to
     * initializeToursMap left: filled, unchanged or emptied.
     */
    private static Map<String, String> toursMap = new HashMap();

    private static String securityServiceUrl;
    private static String securityLicenseUrl;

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
            if (status == 200) {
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
 
    private LicenseMonitor licenseMonitor;
	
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

    private interface AssetLoader {
        boolean loadAsset(OutputStream out) throws IOException;
        boolean loadAssetRange(long startByte, long endByte, OutputStream out) throws IOException;
        long getAssetSize() throws IOException;
    }

    private static Map<String, PrintFontInfo> printFonts = new HashMap<>();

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
     * The logger name is a fixed string in a package different from this class's package. Logging
     * configuration must target that name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.ApplicationContainer");
}
