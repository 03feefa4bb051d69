package com.galranex.forms.web;
import com.obvefen.security.service.LicenseMonitor;
import com.obvefen.util.Version;
import com.galranex.forms.core.ResourceContainer;
import com.galranex.forms.user.User;
import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import org.apache.xerces.util.XMLCatalogResolver;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Handler paths declared in this class are resolved under the "/web" prefix.
 */
@Controller
@RequestMapping(path="/web")
public class ApplicationContainer extends ResourceContainer{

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
	
	private static class PrintFontInfo{
		String familyName;
		String fontFileName;
		public PrintFontInfo(String familyName, String fontFileName){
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
	private static boolean enableUserIdRoute = true;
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
    public static boolean enableGoogleGadget = false;
    public static boolean usingHSQL = false;

	private static String wallMessage;
	private static boolean upgradeInProgress = false;
	private static boolean upgradeRestartRequired = false;

    private static boolean showLoginTenant = false;
    private static boolean showLoginForgotPassword = true;
	private static boolean forceHttps = false;
    private static boolean enableUserReportsTo = false;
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
}
