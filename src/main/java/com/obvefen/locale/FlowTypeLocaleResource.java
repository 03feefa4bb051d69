/*
 * Manages a flow type's stored translations through edit-mode HTTP handlers. GET lists every known
 * locale alongside those already stored for the flow type, then hands off to the supplied locale
 * form. POST takes a multipart language-file upload, stores it and clears cached flow data. DELETE
 * removes one locale's translation and its caches. Each handler acts only when edit=true, reads
 * the application and flow type from request attributes, and after a change redirects to the
 * locale page carrying the backlink parameter along.
 */
package com.obvefen.locale;

import com.obvefen.flows.service.FlowService;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.locale.FlowTypeLocaleResolver;
import com.galranex.forms.locale.FormTypeLocaleResolver;
import com.galranex.forms.storage.LocaleIterator;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.util.CacheUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.StringValue;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowTypeLocaleResource extends Resource {
  /** The logger. */
  private static final Logger LOGGER =
    LoggerFactory.getLogger("com.obvefen.locale.FlowTypeLocaleResource");

  public FlowTypeLocaleResource(final String formTypeAttribute, final Redirector localeForm) {

    handle("DELETE", new Handler() {

      public void handle(String resource, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String edit = request.getParameter("edit");
        // A request without edit=true gets neither output nor a redirect from this handler.
        if ("true".equals(edit)) {
          String locale = request.getParameter("locale");
          if (locale != null && locale.length() > 0) {
            Application application = (Application) request.getAttribute("com.galranex.forms.user.Application");
            FlowType ft = (FlowType) request.getAttribute("com.galranex.forms.flow.type.FlowType");
            // Cached flow files are cleared before the stored language is removed, and then the
            // locale's resource bundle is dropped.
            String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();
            CacheUtil.clearFlowCache(cachePath, application.getOwner(), application, ft);            
            PersisterManager.getPersister().removeLanguage(application, ft, locale);
            FormTypeLocaleResolver.removeResourceBundle(application, ft, locale);
          }
          // The redirect happens even when no locale was given; String.valueOf turns a missing
          // backlink into the text "null" before URL-encoding.
          response.sendRedirect("locale?edit=true&backlink=" + URLEncoder.encode(String.valueOf(request.getParameter("backlink")), "UTF-8"));
        }
      }
    });

    handle("GET", new Handler() {

      public void handle(String resource, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String edit = request.getParameter("edit");
        if ("true".equals(edit)) {
          Application application = (Application) request.getAttribute("com.galranex.forms.user.Application");
          FlowType ft = (FlowType) request.getAttribute("com.galranex.forms.flow.type.FlowType");

          // getLocalesForFlowType fills both lists in step, so the name at index i belongs to the
          // code at index i.
          List<StringValue> availNames = new ArrayList<StringValue>(1);
          List<StringValue> availCodes = new ArrayList<StringValue>(1);
          getLocalesForFlowType(application,ft,availNames,availCodes);

          // Both the full locale catalogue and the stored locales are exposed as Saxon
          // ListIterators for the locale form to render.
          request.setAttribute("l_names", Locales.getLOCALE_NAMES_LIST_ITERATOR());
          request.setAttribute("l_codes", Locales.getLOCALE_CODES_LIST_ITERATOR());

          request.setAttribute("l_avail_names", new ListIterator(availNames));
          request.setAttribute("l_avail_codes", new ListIterator(availCodes));

          localeForm.handle(resource, request, response);
        }
      }
    });

    handle("POST", new Handler() {

      public void handle(String resource, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String edit = request.getParameter("edit");
        if ("true".equals(edit)) {          
          String encodedBackLink = request.getParameter("backlink");
          // A non-multipart POST stores nothing and only redirects.
          if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {

            Application application = (Application) request.getAttribute("com.galranex.forms.user.Application");
            FlowType ft = (FlowType) request.getAttribute("com.galranex.forms.flow.type.FlowType");

            String locale = null;
            InputStream inputStream = null;
            boolean unicode = false;
            List<FileItem> fileItems = Utilities.parseRequest(request, LOGGER);
            // Fields are handled in arrival order. A Cancel action redirects at once, so later
            // fields are ignored and nothing is stored. A unicode field sets the flag whatever its
            // value.
            for (FileItem item : fileItems) {
              if ("lang-file".equals(item.getFieldName())) {
                inputStream = item.getInputStream();
              }
              else if ("locale".equals(item.getFieldName())) {
                locale = item.getString("utf-8");
              }
              else if ("unicode".equals(item.getFieldName())) {
                unicode = true;
              }
              else if ("action".equals(item.getFieldName()) && "Cancel".equals(item.getString("utf-8"))) {
                // no updates at all.
                String redirectURL = "../../flowtype";
                // The backlink is followed only when isSameHostUrl accepts it; otherwise the
                // relative "../../flowtype" path is used.
                if (encodedBackLink != null && encodedBackLink.length() > 0
                    && isSameHostUrl(encodedBackLink, request))
                  redirectURL = encodedBackLink;
                
                response.sendRedirect(redirectURL);
                return;
              }
              // don't check for others. Client must supply all necessary
              // members.
            }
            // Locale and stream are passed as collected, and they stay null if their fields were
            // absent from the upload.
            FlowService.uploadLanguage(application, ft, locale, inputStream,unicode);
             String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();
             CacheUtil.clearFlowCache(cachePath, application.getOwner(), application, ft);            
             // Both the cached flow files and the resource bundle cache are cleared so the
             // uploaded translation takes effect.
             FlowTypeLocaleResolver.clearResourceBundleCache(application.getOwner(), application, ft);
             
          }
          response.sendRedirect("locale?edit=true&backlink=" + URLEncoder.encode(String.valueOf(encodedBackLink), "UTF-8"));

        }
      }
    });

  }

  /**
   * Accepts relative URLs with no authority, and absolute http or https URLs whose host matches
   * the request's server name, ignoring case. For example, "/app/flows" passes, "//other.host/x"
   * fails, a javascript: URL fails on its scheme, and an unparsable string fails through the
   * exception.
   */
  private static boolean isSameHostUrl(String url, HttpServletRequest request) {
    try {
      URI uri = new URI(url);
      if (uri.getScheme() == null) {
        // The extra "//" prefix check also rejects protocol-relative forms.
        return uri.getRawAuthority() == null && !url.startsWith("//");
      }
      return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
          && uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
    } catch (URISyntaxException e) {
      return false;
    }
  }

  /**
   * Codes are appended in the persister's iteration order, and each display name is looked up from
   * its code through Locales.getNameForCode.
   */
  public static void getLocalesForFlowType(Application application, FlowType ft, List<StringValue> availNames, List<StringValue>availCodes) throws IOException {
    LocaleIterator localeIter = PersisterManager.getPersister().getLocaleNames(application.getOwner(), application, ft);
    while (localeIter.hasNext()) {
      String name = localeIter.next();
      availCodes.add(new StringValue(name));
      availNames.add(new StringValue(Locales.getNameForCode(name)));
    }
  }
}
