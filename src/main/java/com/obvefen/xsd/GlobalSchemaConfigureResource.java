/*
 * Serves and saves the service configuration of a stored XSD schema. GET builds four parallel
 * lists from the schema's service infos (element names, URIs, read and write methods), appends the
 * schema's other global element names, and builds an embedded form URL that carries these lists as
 * preset data, along with success, error and cancel URLs that lead back to this resource; it then
 * hands off to the configure page. PUT reads the first uploaded file, parses it into service
 * infos, replaces the wrapper's list with them and saves the user. Both handlers read the user,
 * the SchemaWrapper and an optional Application from request attributes set before they run.
 */
package com.obvefen.xsd;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.document.type.xsdtype.XSDSchemaType;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.storage.ServiceInfo;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.SchemaContainer;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.eclipse.xsd.XSDElementDeclaration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalSchemaConfigureResource extends Resource {
  private static final Logger LOGGER = LoggerFactory
      .getLogger("com.obvefen.forms.web.GlobalSchemaConfigureResource");

  /**
   * Placeholders are context path, servlet path, tenant id and user id; makeUserSchemaUrl may
   * append an app segment to the user id.
   */
  private static final String USER_SCHEMA_URL_TEMPLATE = "{0}{1}/tn/{2}/user/{3}/schema";

  /**
   * Only placeholders {2} onward appear, so the context and servlet paths passed to format are
   * dropped; GET prepends them itself.
   */
  private static final String USER_SCHEMA_CONFIGURE_URL_TEMPLATE = "/tn/{2}/user/{3}/schema/{4}/configure";
  
  private static final String APP_SCHEMA_CONFIGURE_URL_TEMPLATE = "/tn/{2}/user/{3}/app/{4}/schema/{5}/configure";


  /**
   * Registers the GET and PUT handlers; schemaConfigurePage renders the page after GET has set its
   * attributes.
   */
  public GlobalSchemaConfigureResource(final Redirector schemaConfigurePage) {

    handle("GET", new Handler() {
      @Override
      public void handle(String path, HttpServletRequest request,
          HttpServletResponse response) throws ServletException, IOException {

        User user = (User) request
            .getAttribute("com.galranex.forms.user.User");

        User u = (User) request.getAttribute("currentUser");
        // An Application attribute means the schema belongs to an application, and that switches
        // the configure and cancel URLs to their app forms; otherwise the user is the container.
        SchemaContainer sc = (Application) request.getAttribute("com.galranex.forms.user.Application");
        if (sc == null) {
          sc = user;
        }

        SchemaWrapper sw = (SchemaWrapper) request
            .getAttribute("com.galranex.forms.storage.SchemaWrapper");

        // Assume #0 and only .xsd's for now
        XSDSchemaType st = sw.getSchemaType().get(0);

        User gu = ApplicationContainer.getGlobalUser();

        //
        // Get EN/DU/RM/WM
        //
        List<String> en = new ArrayList<String>();
        // Each service info adds exactly one entry to all four lists, and addIfNotNull adds ""
        // instead of skipping, so index k refers to the same service info in every list.
        List<String> du = new ArrayList<String>();
        List<String> rm = new ArrayList<String>();
        List<String> wm = new ArrayList<String>();

        Iterator i = sw.getServiceInfos().iterator();
        while (i.hasNext()) {
          ServiceInfo si = (ServiceInfo) i.next();
          en.add(si.getGlobalElementName());
          addIfNotNull(du, si.getUri());
          addIfNotNull(rm, si.getReadMethod().getLiteral());
          addIfNotNull(wm, si.getWriteMethod().getLiteral());
        }
        
        //
        // Append en with any remaining global elements
        //
        List<XSDElementDeclaration> els = st.getSchema().getElementDeclarations();
        for (XSDElementDeclaration xed : els) {
          // Configured names come first, then any schema element not yet listed, in schema order,
          // with no duplicates.
          if(!en.contains(xed.getName())) {
            en.add(xed.getName());
          }
        }

        //
        // Optional locale, passed on to the form
        String locale = request.getParameter("locale");

        //
        // Add EN/DU/RM/WM params to URL. For RM/WM, use forms MultiSelect multichoice URL params
        //
        //  Comma delimited (,) list of values to initialize selection
        //
        String baseUrl = "obvefen:/" + request.getContextPath() + request.getServletPath() + makeBaseUrl(request, (sc instanceof Application));
        // The four lists are URL-encoded together as one _data value; makeFAUrl and makeEAUrl
        // encode the action and error URLs themselves.
        String schemaConfigureFormUrl = Utilities.addReferrerUrl_IframeId(request,
         ApplicationContainer.generateUrl(request,
            "/tn/d/user/" + gu.getId() + "/app/_bDd4YX76EduXFsA4l9RQeQ" +
            "/formtype/_jfYQYMT1EeCvIc_-QCKZHg/embed?container=true&border=false&_data=(" +
            URLEncoder.encode( "EN:" + makeRepeatingParam(en) + 
            ",DU:" + makeRepeatingParam(du) + 
            ",RM:" + makeRepeatingParam(rm) + 
            ",WM:" + makeRepeatingParam(wm), "utf-8") + 
            ")&_formActionUrl=" + makeFAUrl(request, baseUrl) + 
            "&_formActionTarget=parent&_formActionMethod=POST&_errorActionUrl=" + makeEAUrl(request, baseUrl) + 
            "&_errorActionTarget=parent&_cancelUrl=" + makeUserSchemaUrl(request, sc) +
            ((locale != null)? "&locale=" + URLEncoder.encode(locale, "utf-8"): "")));
        
        //
        // Set attributes
        //
        request.setAttribute("backLink", "../../schema");
        request.setAttribute("schemaName", st.getName());
        request.setAttribute("schemaConfigureFormUrl", schemaConfigureFormUrl);

        LOGGER.info("Schema Configure Form URL: " + schemaConfigureFormUrl);
        // Runs last because the page reads the attributes set just above.
        schemaConfigurePage.handle(path, request, response);
      }
    });

    handle("PUT", new Handler() {
      @Override
      public void handle(String path, HttpServletRequest request,
          HttpServletResponse response) throws ServletException, IOException {

        User user = (User) request
            .getAttribute("com.galranex.forms.user.User");

        SchemaWrapper sw = (SchemaWrapper) request
            .getAttribute("com.galranex.forms.storage.SchemaWrapper");

        try {
          InputStream is = null;
          List<FileItem> l = Utilities.parseRequest(request);
          // Only the first file part is used; form fields and any later files are ignored.
          for (FileItem f : l) {
            if (!f.isFormField()) {
              is = f.getInputStream();
              break;
            }
          }

          // The catch below wraps this as a ServletException.
          if (is == null) {
            throw new IllegalStateException(
                "Configure Schema request is missing content");
          }

          SchemaConfigureXMLContentHandler x = SchemaConfigureXMLContentHandler
              .getXMLContentHandler(is);

          // Replaces the whole list, not merging, so service infos missing from the upload are
          // removed; the change is stored by saving the request's user.
          sw.getServiceInfos().clear();
          sw.getServiceInfos().addAll(x.getServiceInfos());

          PersisterManager.getPersister().save(user);

          response.getWriter().print("Schema configuration was successful");

        } catch (Exception e) {
          throw new ServletException(e);
        }
      }
    });
  }

  /**
   * In app context the configure URL uses the application owner's id and the app id; otherwise it
   * uses the request user's id.
   */
  public String makeBaseUrl(HttpServletRequest request, boolean appContext) {
    SchemaWrapper sw = (SchemaWrapper) request
        .getAttribute("com.galranex.forms.storage.SchemaWrapper");

    String baseUrl = null;
    if (appContext) {
      Application a = (Application) request
          .getAttribute("com.galranex.forms.user.Application");
      Tenant t = Utilities.getRequestTenant(request);
      baseUrl = MessageFormat.format(APP_SCHEMA_CONFIGURE_URL_TEMPLATE,
          request.getContextPath(), request.getServletPath(), t.getId(), 
          a.getOwner().getId(), a.getId(), sw.getId());
    } else {
      Tenant t = Utilities.getRequestTenant(request);
      User u = (User) request.getAttribute("com.galranex.forms.user.User");
      baseUrl = MessageFormat.format(USER_SCHEMA_CONFIGURE_URL_TEMPLATE,
          request.getContextPath(), request.getServletPath(), t.getId(),
          u.getId(), sw.getId());
    }
    return baseUrl;
  }

  /**
   * The app segment is joined to the user id before formatting, so user u1 and app a1 give
   * ".../tn/t1/user/u1/app/a1/schema".
   */
  private String makeUserSchemaUrl(HttpServletRequest request, SchemaContainer sc) {

    String url = null;
    Tenant t = Utilities.getRequestTenant(request);
    User u = (User) request.getAttribute("com.galranex.forms.user.User");
    // an application's schema goes back to the application's schema list
    String app = (sc instanceof Application) ? "/app/" + ((Application) sc).getId() : "";
    url = "obvefen:/" + MessageFormat.format(USER_SCHEMA_URL_TEMPLATE,
        request.getContextPath(), request.getServletPath(), t.getId(),
        u.getId() + app);
    return url;
  }

  /**
   * Adds the PUT method override, a success message and an optional locale, passes the result
   * through addReferrerUrl_IframeId, then encodes it so it fits into one query value.
   */
  public String makeFAUrl(HttpServletRequest request, String baseUrl)
      throws UnsupportedEncodingException {
    String locale = request.getParameter("locale");
    String faurl =  URLEncoder.encode(
        Utilities.addReferrerUrl_IframeId(request, baseUrl
            + "?_method=put&message=Configuration+was+successful"
            + ((locale != null) ? "&locale=" + URLEncoder.encode(locale, "utf-8") : "")), 
            "utf-8");
    return faurl;
  }

  /**
   * Works like makeFAUrl, but with an error message and no method override.
   */
  public String makeEAUrl(HttpServletRequest request, String baseUrl)
      throws UnsupportedEncodingException {
    String locale = request.getParameter("locale");
    String eaurl = URLEncoder.encode(
        Utilities.addReferrerUrl_IframeId(request, baseUrl
        + "?message-error=Configuration+could+not+be+modified."
        + ((locale != null) ? "&locale=" + URLEncoder.encode(locale, "utf-8") : ""))
            ,"utf-8");
    return eaurl;
  }

  /**
   * ["a","b"] becomes "!('a','b'!)", and an empty list becomes "!(!)".
   */
  private String makeRepeatingParam(List<String> v) {
    boolean first = true;
    StringBuilder param = new StringBuilder("!(");
    
    for (String s : v) {
        if (!first) {
            param.append(",");
        }
        param.append("'");
        param.append(s);
        param.append("'");
        first = false;
    }
    
    param.append("!)");
    
    return param.toString();
}
  
  /**
   * Null, empty and the literal "NULL" become "", which keeps the lists aligned by index.
   */
  private void addIfNotNull(List<String> l, String s) {
    if(s != null && s.length() > 0 && !"NULL".equals(s)) {
      l.add(s);
    } else {
      l.add("");      
    }
  }
}
