/*
 * Serves a download page, and then the download itself, for one product variant chosen by
 * dlVersion. A GET makes a fresh activation id and stores it for the current user. It then sets
 * request attributes for the page (description, continue URLs that carry the id, and for licensed
 * variants the user's licenses and license-form links) and forwards to the download page, or to
 * the login page in standalone mode. A POST checks the activation id from a request attribute
 * against the stored one and streams the file into the response. It records the download, clears
 * the stored id so each link works once, and sends a templated customer email and an internal
 * notification. A GET must therefore come before a POST for the same user, since the POST only
 * succeeds while the stored id still matches.
 */
package com.galranex.forms.web;

import com.obvefen.billing.database.DownloadDBUtil;
import com.obvefen.billing.database.UserInfo;
import com.obvefen.email.EmailUtil;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.license.LicenseConstants;
import com.obvefen.license.LicenseHelper;
import com.obvefen.license.LicenseInfoView;
import com.obvefen.security.Subject;
import com.obvefen.service.MailService;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.util.FileUtil;
import com.galranex.util.UUIDGenerator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.MessagingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.TextFragmentValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * I'm a resource that renders a page with download links to users.
 * 
 */
public class DownloadPageResource extends Resource {

  /**
   * The logger is looked up by a fixed name string rather than by this class, so its name does not
   * follow this class's package.
   */
  private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.web.DownloadPageResource");
  
  /**
   * Injected by Spring after construction; every email method below sends through it.
   */
  @Autowired
  MailService mailService;
  
  /**
   * Only the exact value "CF" selects DL_FILE_OBVEFEN_CONFLUENCE; any other value, including null,
   * gives DL_FILE_OBVEFEN. The name only becomes the last path segment of the continue URL and
   * does not pick the file that is streamed.
   */
  private String getDLFileObvefen(String dlVersion){
    return "CF".equals(dlVersion) ? DL_FILE_OBVEFEN_CONFLUENCE : DL_FILE_OBVEFEN;
  }
  
  /**
   * Chooses one of four ApplicationContainer paths: CF or not, crossed with whether t is non-null.
   * Only the presence of t counts, not its value, so a parameter value of "false" still selects
   * the TOMCAT path. A missing file raises FileNotFoundException to the caller.
   */
  private FileInputStream getObvefenDLInputStream(String dlVersion,String t) throws FileNotFoundException{
    if ("CF".equals(dlVersion))
       return new FileInputStream(t!=null ? ApplicationContainer.TOMCAT_DOWNLOAD_CF_URL : ApplicationContainer.DOWNLOAD_CF_URL);
    else
      return new FileInputStream(t!=null ? ApplicationContainer.TOMCAT_DOWNLOAD_URL : ApplicationContainer.DOWNLOAD_URL);
  }
  
  /**
   * Create me with parameters set up by Spring
   * 
   * @param currentUserAttribute  name of HTTP servlet request attribute that
   * holds the current User
   */
  public DownloadPageResource(final String currentUserAttribute, final Redirector doDownloadPage, final Redirector loginPage, 
                              final String userAttribute, final String activationIdAttribute, final String tomcatParameter, final String dlVersion) {
    // The GET handler captures the constructor arguments, so every instance serves exactly one
    // dlVersion for its whole life.
    handle("GET", new Handler() {

      @Override
      public void handle(String path, HttpServletRequest request,
          HttpServletResponse response) throws ServletException,
          IOException {
        // In standalone mode no activation id is made and the login page handles the request
        // instead.
        if (ApplicationContainer.isStandalone()) {
          loginPage.handle(path, request, response);
        } else {
            // A missing subject is treated as an internal error, not as a reason to redirect to
            // login.
            Subject subject = AuthUtil.getCurrentSubject(request);
            if (subject == null) {
                throw new IllegalStateException("Panic: Internal error. User not found");
            }
            //activationId is stored in DB for user.
            String activationId = UUIDGenerator.generateUUID();
            // This overwrites any earlier id, so a continue link from a previously rendered page
            // stops validating on POST.
            UserDBUtil.updateActivationId(subject.getTenantId(), subject.getId(), activationId);
            // GA, CP, DB and API are served without licenses: each one only sets a description and
            // a single continue URL that ends in its fixed file name.
            if ("GA".equals(dlVersion)){
              request.setAttribute("dlVersion", "GA");
              request.setAttribute("dlDescription", EmailUtil.getVersionMsg("GA"));
              // url should look like:
              // /tn/{t}/user/john/download/file/ASDFSASDFASFASFDASD?_method=post
              request.setAttribute("continueUrl", request.getContextPath() + request.getServletPath() 
                                                  + "/tn/" + subject.getTenantId() + "/user/" + subject.getId() + "/download/file/" 
                                                  + activationId + "/" + DL_FILE_GOOGLE_APPS 
                                                  + "?_method=post");
            } else if ("CP".equals(dlVersion)){
              request.setAttribute("dlVersion", "CP");
              request.setAttribute("dlDescription", EmailUtil.getVersionMsg("CP"));
              request.setAttribute("continueUrl", request.getContextPath() + request.getServletPath() 
                                                  + "/tn/" + subject.getTenantId() + "/user/" + subject.getId() + "/download/file/" 
                                                  + activationId + "/" + DL_FILE_CONFLUENCE_PLUGIN
                                                  + "?_method=post");
            } else if ("DB".equals(dlVersion)){
              // For example, with context "/app", servlet "/s", tenant "t1", user "john" and id
              // "abc", the URL is
              // /app/s/tn/t1/user/john/download/file/abc/database.zip?_method=post.
              request.setAttribute("dlVersion", "DB");
              request.setAttribute("dlDescription", EmailUtil.getVersionMsg("DB"));
              request.setAttribute("continueUrl", request.getContextPath() + request.getServletPath() 
                                                  + "/tn/" + subject.getTenantId() + "/user/" + subject.getId() + "/download/file/" 
                                                  + activationId + "/" + DL_FILE_DB_CONNECTOR
                                                  + "?_method=post");                
            } else if ("API".equals(dlVersion)){
                request.setAttribute("dlVersion", "API");
                request.setAttribute("dlDescription", EmailUtil.getVersionMsg("API"));
                request.setAttribute("continueUrl", request.getContextPath() + request.getServletPath() 
                                                    + "/tn/" + subject.getTenantId() + "/user/" + subject.getId() + "/download/file/" 
                                                    + activationId + "/" + DL_FILE_CLIENT_API
                                                    + "?_method=post");                
              } else {
              // Any other dlVersion is a licensed variant. It looks up the tenant's customer
              // license views for license version 4, exposes them as the "licenses" attribute and
              // adds the three license-form URLs.
              Tenant tenant = Utilities.getRequestTenant(request);
              List<LicenseInfoView> licenses = LicenseHelper.getCustomerLicenseViews(tenant.getId(), subject.getId(), dlVersion, 4);
              DownloadPageResource.setLicensesRequestAttribute(request, licenses);
              DownloadPageResource.processCustomerLicenses(request,null,dlVersion,4);
              
              // url should look like:
              // !!! DL_FILE_OBVEFEN can be DL_FILE_OBVEFEN_CONFLUENCE
              //  /tn/{t}/user/john/download/file/ASDFSASDFASFASFDASD/DL_FILE_OBVEFEN?_method=post
              request.setAttribute("continueUrl",  request.getContextPath() + request.getServletPath() 
                     + "/tn/" + subject.getTenantId() + "/user/" + subject.getId() + "/download/file/" + activationId + "/" 
                     + getDLFileObvefen(dlVersion) + "?_method=post&version="+ dlVersion);
              // This is the same URL as continueUrl plus tomcat=true. If tomcatParameter names
              // that query parameter, the POST then opens the TOMCAT file path.
              request.setAttribute("continueUrl2",  request.getContextPath() + request.getServletPath() 
                     + "/tn/" + subject.getTenantId() + "/user/" + subject.getId() + "/download/file/" + activationId + "/" 
                     +  getDLFileObvefen(dlVersion) + "?_method=post&tomcat=true&version="+ dlVersion);
            }
          // Every non-standalone branch ends here, with the attributes set above consumed by the
          // page.
          doDownloadPage.handle(path, request, response);
        }
      }});


    handle("POST", new Handler(){

      @Override
      public void handle(String path, HttpServletRequest request,
          HttpServletResponse response) throws ServletException,
          IOException {
        // The id comes from a request attribute named by activationIdAttribute, not from a query
        // parameter.
        String activationId = (String) request.getAttribute(activationIdAttribute);
        Subject subject = AuthUtil.getCurrentSubject(request);
        // The four license-free variants share one path that uses fixed download and docs
        // locations per variant.
        if ("GA".equals(dlVersion)){
          handleNoLicenseDownload(activationId, path, request, response, 
                                  "GA", 
                                  ApplicationContainer.GOOGLE_CONNECTOR_DOWNLOAD_URL,
                                  ApplicationContainer.GOOGLE_CONNECTOR_DOCS_URL); 
        } else if ("CP".equals(dlVersion)){
          handleNoLicenseDownload(activationId, path, request, response, 
                                  "CP", 
                                  ApplicationContainer.CONFLUENCE_PLUGIN_DOWNLOAD_URL, 
                                  ApplicationContainer.CONFLUENCE_PLUGIN_DOCS_URL); 
        } else if ("API".equals(dlVersion)){
          handleNoLicenseDownload(activationId, path, request, response, 
                                  "API", 
                                  ApplicationContainer.CLIENT_API_DOWNLOAD_URL, 
                                  ApplicationContainer.CLIENT_API_DOCS_URL); 
        } else if ("DB".equals(dlVersion)){
          handleNoLicenseDownload(activationId, path, request, response, 
                                  "DB", 
                                  ApplicationContainer.DB_CONNECTOR_DOWNLOAD_URL, 
                                  ApplicationContainer.DB_CONNECTOR_DOCS_URL); 
        } else {
            // The licensed path needs both the edition and version parameters. If either is
            // missing, an error page is forwarded before validation, so the stored activation id
            // stays in place and the link can still be used.
            String edition = request.getParameter("edition");
            String version = request.getParameter("version");
            
            if (edition == null)
                {
               request.setAttribute("message-error","Invalid download request. Edition not found. Please contact Acme for help.");
               new Redirector("/WEB-INF/xsl/core/messageerror.xsl").forward().handle(path, request, response);
               return;
              }
            if (version == null)
                {
                request.setAttribute("message-error","Invalid download request. Version not found. Please contact Acme for help.");
                new Redirector("/WEB-INF/xsl/core/messageerror.xsl").forward().handle(path, request, response);
                return;
               }
            
            // When this returns false the error page has already been forwarded, so nothing more
            // is written.
            if (validateDownloadRequest(activationId, path, request, response)){
                // The parameter is only tested for presence; its value also switches the version
                // text in both emails.
                String tomcat = request.getParameter(tomcatParameter);
                if (tomcat != null) {
                    FileUtil.copy(getObvefenDLInputStream(dlVersion, tomcat),
                        response.getOutputStream());
                } else {
                    FileUtil.copy(getObvefenDLInputStream(dlVersion, tomcat),
                        response.getOutputStream());
                }
                //save this download info to db
                DownloadDBUtil
                    .insertNewDownload(subject.getTenantId(), subject.getId(),
                        subject.getEmail(), version);
                //clear activation Id so it can't be reused
                UserDBUtil.updateActivationId(subject.getTenantId(),
                        subject.getId(), null);

                String licenseURL = null;
                // A license link is built only for versions "DL" and "CF". For version "CF",
                // tenant "t1" and user "john", the path is /tn/t1/user/john/licenses/CF; otherwise
                // it stays null and the template gets no licenseURL parameter.
                if ("DL".equals(version) || "CF".equals(version)) {
                    licenseURL = ApplicationContainer.generateUrl(request,
                            "/tn/" + subject.getTenantId() + "/user/" + subject.getId() + "/licenses/"
                                    + version);
                }
                
                // This runs after the file has been streamed and the id cleared, so a mail failure
                // surfaces as a ServletException even though the download itself completed.
                emailDownloadMessage("no-reply@acme.example", subject.getEmail(),
                        subject.getId(), EmailUtil.getVersionMsg(version,
                                tomcat != null), licenseURL,
                        ApplicationContainer.INSTALL_DOCS_URL,
                        ApplicationContainer.DOCS_URL);
                
                // The internal message describes the download as the version text followed by the
                // readable edition name in parentheses.
                emailInternalDownloadMessage("no-reply@acme.example", 
                        "billing@acme.example",
                        EmailUtil.getVersionMsg(version, tomcat != null)
                                + " download", subject.getId(),
                        subject.getEmail(), tomcat != null, false,
                        EmailUtil.getVersionMsg(version, tomcat != null) + "("
                                + LicenseConstants.getEditionString(edition)
                                + ")");
            }
        }
      }
      
    });
  }
  
  /**
   * Builds three links to one embedded form, each with a _data parameter filled by MessageFormat.
   * They differ only in edition, license version and compatibility: FLOWS/5/Latest, XML/4/4.1.3
   * and XML/4/4.1.2. theUserId fills both CustomerId and CustomerName, and the tenant is always
   * "d".
   */
  public static void processCustomerLicenses(HttpServletRequest request, String theUserId, String dlVersion, int licenseVersion) {
    request.setAttribute("peInhouseLicUrl", ApplicationContainer.generateUrl(request,
        MessageFormat.format("/tn/d/user/obvefen/app/_hKi8gahKEd2LBZBXdRCTMw/formtype/_DLHnUPp7Ed2g7MwUvMRFlA/embed?_data=(CustomerId:{0},Tenant:{1},Edition:{2},Version:{3},CustomerName:{4},LicenseVersion:{5},Compatibility:{6})", theUserId, "d", 
                                       "FLOWS", dlVersion, theUserId, 5,"Latest")
        ));
    request.setAttribute("peInhouseV413LicUrl", ApplicationContainer.generateUrl(request,
        MessageFormat.format("/tn/d/user/obvefen/app/_hKi8gahKEd2LBZBXdRCTMw/formtype/_DLHnUPp7Ed2g7MwUvMRFlA/embed?_data=(CustomerId:{0},Tenant:{1},Edition:{2},Version:{3},CustomerName:{4},LicenseVersion:{5},Compatibility:{6})", theUserId, "d", 
                                       "XML", dlVersion, theUserId, 4,"4.1.3")
        ));
    request.setAttribute("peInhouseV412LicUrl", ApplicationContainer.generateUrl(request,
        MessageFormat.format("/tn/d/user/obvefen/app/_hKi8gahKEd2LBZBXdRCTMw/formtype/_DLHnUPp7Ed2g7MwUvMRFlA/embed?_data=(CustomerId:{0},Tenant:{1},Edition:{2},Version:{3},CustomerName:{4},LicenseVersion:{5},Compatibility:{6})", theUserId, "d", 
                                       "XML", dlVersion, theUserId, 4,"4.1.2")
        ));
}   

/**
 * Each license becomes one comma-joined string of twelve fields in a fixed order, which the page's
 * stylesheet reads by position, so reordering fields changes what it shows. A null field is
 * rendered as the text "null", and an empty list gives an empty iterator.
 */
public static void setLicensesRequestAttribute(HttpServletRequest request, List<LicenseInfoView> licenses) {
    List<TextFragmentValue> licInfos = new ArrayList<TextFragmentValue>(1); 
    for (LicenseInfoView liv : licenses) {
        licInfos.add(new TextFragmentValue(liv.getLicenseId() + ","
                + liv.getCustomerName() + "," 
                + liv.getLicenseVersion() + ","
                + liv.getEdition() + "," 
                + liv.getMaxUsers() + "," 
                + liv.getMaxForms() + "," 
                + liv.getEndDateDisplay() + "," 
                + liv.getPinging() + "," 
                + liv.getLicense() + "," 
                + liv.getTrial() + ","
                + liv.getValid() + ","
                + liv.getCustomData(), null));
    }
    // The fragments are exposed as a Saxon ListIterator under the "licenses" attribute.
    request.setAttribute("licenses", new ListIterator(licInfos));
}
  
  /**
   * Is the activationid in the request good?
   */
  private boolean validateDownloadRequest(String activationId, String path,
                                          HttpServletRequest request,
                                          HttpServletResponse response) throws ServletException, IOException {
    Subject subject = AuthUtil.getCurrentSubject(request);
    UserInfo ui = UserDBUtil.getUserInfo(subject.getTenantId(), subject.getId());
    
    // A stored id of null, which is what a completed download leaves, always fails, as does a null
    // id from the request. A second POST with the same link therefore gets the error page.
    if (ui.activationId != null && ui.activationId.equals(activationId)) {
      return true;
    }
    
    request.setAttribute("message-error","Invalid download request. Please contact Acme for help.");
    // This forwards the error page before returning false, so callers must not write to the
    // response afterwards.
    new Redirector("/WEB-INF/xsl/core/messageerror.xsl").forward().handle(path, request, response);
    return false;
  }
  
  /**
   * Order matters here: validate, record the download, stream the file, send both emails, then
   * clear the id. If an email throws, the clearing step is skipped and the link stays valid.
   */
  private void handleNoLicenseDownload(String activationId, String path, HttpServletRequest request,
          HttpServletResponse response, String whichVersion, String dlURL, String docsURL) throws ServletException,
          IOException {
    Subject subject = AuthUtil.getCurrentSubject(request);

    if (validateDownloadRequest(activationId, path, request, response)) {           
      //save this download info to db
      try {
        // Unlike the licensed path, a failure to record the download here is only logged and does
        // not stop the file from being served.
        DownloadDBUtil.insertNewDownload(subject.getTenantId(), subject.getId(), subject.getEmail(), 
                                     whichVersion);
      } catch (Exception e) {
        LOG.warn("Could not insert new download for user " + subject.getEmail(), e);
      }
      // dlURL is opened as a local file path; a missing file throws before any email is sent.
      FileUtil.copy(new FileInputStream(dlURL),
                    response.getOutputStream());
      //email download messages
      emailDownloadMessage("no-reply@acme.example", subject.getEmail(),
                           subject.getId(), EmailUtil.getVersionMsg(whichVersion),
                           null, null, docsURL);
      // Both messages use the same version text, with no bundle flag and no purchase flag.
      emailInternalDownloadMessage("no-reply@acme.example",
                                   "billing@acme.example",
                                   EmailUtil.getVersionMsg(whichVersion) + " download",
                                   subject.getId(), subject.getEmail(), 
                                   false, false, EmailUtil.getVersionMsg(whichVersion));
      //clear activation Id so it can't be reused
      UserDBUtil.updateActivationId(subject.getTenantId(), subject.getId(), null);
    }
  }
  
  /**
   * Email internal message about download
   */
  protected void emailInternalDownloadMessage(Subject subject, boolean isBundle, 
                                              String license) throws ServletException { 
    // This overload always sends to one fixed internal address with the subject "New download".
    // Its body says bundle or war according to isBundle and ends with the user's email.
    try {
      MailService.MessageBuilder builder = mailService.createMessageBuilder();
      builder.setTo("billing@acme.example");
      builder.setSubject("New download");
      builder.setText("<p>User " + subject.getId() + " has downloaded " + (isBundle ? " the Acme bundle " : " the Acme war")+
              ". Customer license: " + license +
          "\nTimestamp: " + new Date() + "\n\n\n\n" + subject.getEmail(), true);
      //send internal message indicating that there is a new download
      mailService.send(builder);
    } catch (javax.mail.MessagingException e) {
      // A mail failure becomes a ServletException, so the calling request fails.
      throw new ServletException("Could not send internal download email", e);
    } 
  }
  
  /**
   * Public shared formatters: currency in the default locale, and dates as abbreviated month,
   * two-digit day and four-digit year.
   */
  public static NumberFormat CURRENCY_FORMAT = NumberFormat.getCurrencyInstance();

  public static DateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd yyyy");

  /**
   * These names appear only as the final path segment of the continue URLs; the bytes that are
   * streamed come from ApplicationContainer paths.
   */
  public static final String DL_FILE_OBVEFEN = "obvefen.zip";
  public static final String DL_FILE_OBVEFEN_CONFLUENCE = "obvefen-confluence.zip";
  public static final String DL_FILE_DB_CONNECTOR = "database.zip";
  public static final String DL_FILE_CONFLUENCE_PLUGIN = "plugin-confluence.jar";
  public static final String DL_FILE_GOOGLE_APPS = "google.war";
  public static final String DL_FILE_CLIENT_API = "client-api.zip";
  
  /**
   * The compiled download-email stylesheet is shared by all instances and stays null until it
   * loads successfully.
   */
  private static Templates dlMsgTemplate = null;

  private static void initializeDownloadTemplate()
  {
      // Because a failed load leaves this null, the next call tries again instead of caching the
      // failure.
      if (dlMsgTemplate == null) {
          try
          {
              TransformerFactory t = TransformerFactory.newInstance();
              // The stylesheet is read from the classpath by absolute path through EmailUtil's
              // class.
              InputStream is = EmailUtil.class.getResourceAsStream("/com/obvefen/email/DLMessage.xsl");
              // Use a Transformer for output
              dlMsgTemplate = t.newTemplates(new StreamSource(is));
          } catch (Exception e)
          {
              LOG.error("Could not read template file for download email: ", e);
              // If the load fails, the later newTransformer call fails too, and
              // emailDownloadMessage reports that as a ServletException.
              dlMsgTemplate = null;
          }
      }
  }
  
  /**
   * Use email service to send download message.
   *@param fromAddress  sender address
   *@param toAddress    recipient address
   *@param what description of what was downloaded
   */

  public void emailDownloadMessage(String fromAddress, String toAddress, String userId,
          String what, String licenseURL, String installURL, String docsURL) throws ServletException
  {
      try {
          initializeDownloadTemplate();
          StringWriter transformedMessage = new StringWriter();
          // A new Transformer is made on each call, because a JAXP Templates object can be shared
          // while a Transformer is meant for one use at a time.
          Transformer t = dlMsgTemplate.newTransformer();
          t.setParameter("userId", userId);
          t.setParameter("dlWhat", what);
          // Only non-null values are passed, so the stylesheet's own defaults apply to any that
          // are left out.
          if (licenseURL != null) 
            t.setParameter("licenseURL", licenseURL);
          if (installURL != null) 
              t.setParameter("installURL", installURL);
          if (docsURL != null) 
              t.setParameter("docsURL", docsURL);
          // The input is an empty one-element document; all of the message content comes from the
          // stylesheet and its parameters.
          t.transform(new StreamSource(new StringReader(
                  "<?xml version=\"1.0\" encoding=\"UTF-8\"?><message/>")),
                  new StreamResult(transformedMessage));

          MailService.MessageBuilder builder = mailService.createMessageBuilder();
          builder.setFrom(fromAddress);
          builder.setTo(toAddress);
          builder.setSubject("Thank you for downloading Acme Suite");
          builder.setHtml(transformedMessage.toString());
          // A failed send is retried once with a fixed fallback HTML body; if the retry also
          // fails, the outer catch turns it into a ServletException.
          try{
              mailService.send(builder);
          } catch(MessagingException me){
              LOG.warn("Could not send download email (trying again)",me);
              // Retry with a plain fallback message
              builder.setHtml("<p>To enable the software, please " +
                              "follow <a href=\"http://www.acme.example/docs/index.php/V3.0_Installation_Instructions\">the installation instructions</a>. "+
                              "You will need the following license key:");
              mailService.send(builder);
          }
      } catch (Exception e)
      {
          // Any failure, including template loading, transformation or either send, is reported as
          // a single ServletException.
          throw new ServletException("Could not send download email",e);
      }
  }
  
  /**
   * Use email service to send an internal download notification.
   *@param fromAddress  sender address
   *@param toAddress    recipient address
   *@param subject of the email 
   *@param userId of the user downloading
   *@param email of the user downloading
   */
  public void emailInternalDownloadMessage(String fromAddress, String toAddress, String subject,
          String userId, String email, boolean isBundle, boolean purchase, String what) 
      throws ServletException { 
    // The purchase flag only changes the verb. For example, user "john" with purchase false and
    // what "X" gives a body starting "<p>User john (email) has downloaded X".
    try {
        MailService.MessageBuilder builder = mailService.createMessageBuilder();
        builder.setFrom(fromAddress);
        builder.setTo(toAddress);
        builder.setSubject(subject);
        builder.setHtml(
                "<p>User " + userId + " (" + email + ")" + (purchase ? " has purchased " : " has downloaded ") + what +
                "\nTimestamp: " + new Date());
        // A send failure is wrapped in a ServletException; there is no retry, unlike the customer
        // email.
        mailService.send(builder);
    } catch (javax.mail.MessagingException e) {
      throw new ServletException("Could not send internal download email", e);
    } 
  }
}
