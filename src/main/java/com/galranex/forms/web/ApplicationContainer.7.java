package com.galranex.forms.web;

import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.service.MailService;
import com.obvefen.util.Version;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceContainer;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.servlet.ObvefenContextListener;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.ui.util.HttpServletResponseBuffer;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.util.CacheUtil;
import com.galranex.util.SystemUtil;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Optional;

import javax.activation.DataSource;
import javax.mail.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.util.XMLCatalogResolver;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(path = "/web")
public class ApplicationContainer extends ResourceContainer {
  private static boolean performDocActionOnFlowSave = false;
  private static boolean saveOnNavigation = false;
  private static boolean saveNewVersion = false;
  private static boolean enableRandomFlows = false;
  private static boolean enableHttpWaitNotify = false;

  /**
   * Defaults to false, which means read-write.
   */
  private static boolean forceReadOnly; // by default read-write
  private static boolean generateTypeId;
  private static String generateTypeIdStrat;
  /**
   * This is the only feature flag here that defaults to true.
   */
  private static boolean enableUserIdRoute = true;

  private static XMLCatalogResolver xmlCatalogResolver;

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

  /** are logins disabled? */
  public static boolean loginDisabled = false;

  // Indicates whether an upgrade is in progress
  private static boolean upgradeInProgress = false;

  public static boolean isLoginDisabled() {
    return loginDisabled;
  }

  /** true to show tenant id on the login page */
  private static boolean showLoginTenant = false;

  /** true to show 'forgot password' link on the login page */
  private static boolean showLoginForgotPassword = true;

  public static boolean isShowLoginTenant() {
    return showLoginTenant;
  }

  public static boolean isShowLoginForgotPassword() {
    return showLoginForgotPassword;
  }

  /** default prompt for the login username field */
  private static String loginUsernamePlaceholder;

  public static String getLoginUsernamePlaceHolder() {
    return loginUsernamePlaceholder;
  }

  private static String obvefenWhatsNewVersion;

  public static String getObvefenWhatsNewVersion() {
    return obvefenWhatsNewVersion;
  }

  /** is https forced? */
  private static boolean forceHttps = false;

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

  private static String obvefenVersion;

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

  private static String loginRedirectUrl;

  public Redirector getExpiredUserPage() {

    if(userExpiredRedirectUrl != null && userExpiredRedirectUrl.length() > 0)
      return new Redirector(userExpiredRedirectUrl).redirect();

    // Returns null when no redirect URL is configured, and callers must handle that.
    return null;
  }

  private static String userExpiredRedirectUrl;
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
  public static String DEPRECATED_SUBMISSIONS_VIEW_ENABLED = "false";
  /**
   * This is a boxed Integer, so unboxing it after it has been set to null would throw.
   */
  public static Integer MAX_SEARCHABLE_FIELDS = 20;
  public static String TEMPLATES_USER = null;
  public static String INSTALL_DOCS_URL = null;
  public static String DBSETUP_DOCS_URL = null;
  public static String INSTALLTASKS_DOCS_URL = null;
  public static String UPGRADE_DOCS_URL = null;
  public static String UPGRADE_TROUBLE_SHOOTING_DOCS_URL = null;
  public static String EVAL_CLOUD_DOCS_URL = null;
  public static String EVAL_INHOUSE_DOCS_URL = null;
  public static String TRANSITION_USERS_DOCS_URL = null;
  public static String DOCS_URL = null;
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
  public static final String PRIVATE_RESOURCE_URL = "/web/login";
  public static final String FIRST_LOGIN_URL = "/firstLogin";
  public static final String UNSUPPORTED_BROWSER_URL ="/WEB-INF/xsl/core/unsupportedbrowser.xsl";
  public static String GOOGLE_MAPS_API_KEY = null;
  public static String WEB_INF_PATH;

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

  private static boolean enableUserReportsTo = false;

  public static boolean isEnableUserReportsTo() {
    return enableUserReportsTo;
  }

  public static void setEnableUserReportsTo(boolean enableUserReportsTo) {
    ApplicationContainer.enableUserReportsTo = enableUserReportsTo;
  }

  public static boolean isUpgradeInProgress() {
    return upgradeInProgress;
  }


}
