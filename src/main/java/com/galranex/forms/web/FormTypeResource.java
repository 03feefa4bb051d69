/*
 * Serves one form type inside an application. GET either streams the type as a zip (edit=true) or
 * builds a usage URL and forwards to a view page. POST opens an editing copy, previews an existing
 * editing instance, or creates or reuses a form instance and redirects to it. DELETE removes the
 * type and redirects to the collection. The static helpers fill MessageFormat templates and append
 * filtered request parameters. The handlers read tenant, user, application, form type and locale
 * info from request attributes set earlier in the request.
 */
package com.galranex.forms.web;

import com.obvefen.http.HttpClientHolder;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.locale.LocaleInfo;
import com.obvefen.security.Subject;
import com.obvefen.upgrade.Upgrade;
import com.galranex.cache.FormHolder;
import com.galranex.cache.FormTypeHolder;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.InitialState;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.service.FormInstanceService;
import com.galranex.forms.service.FormTypeService;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.storage.util.Downloader;
import com.galranex.forms.submission.instance.SignatureSubmission;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.ConfigurationUtil;
import com.galranex.forms.ui.util.MultipartDocumentSet;
import com.galranex.forms.ui.util.UiUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.util.XMLCatalogResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HandlerContainer for GET, POST, DELETE to a FormType collection.
 */
public class FormTypeResource extends Resource {
  public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.FormTypeResource");
  /**
   * Query flag checked by the GET handler; when "true" it forwards to the pre-form XSL view, and
   * getFormTypeUrl adds it to links built with browserDocs set.
   */
  public static final String BROWSER_DOCS_PARAM = "_browserdocs";
  /**
   * Read by the POST use-mode path and passed unchanged to form creation as the readOnly argument.
   */
  public static final String READONLY_PARAM = "_readonly";
  public static final String EDITONLY_PARAM = "_editonly";

  /**
   * Callers always pass context path and servlet path as {0} and {1}, but the template does not
   * use them. {2} is user UUID, {3} application, {4} form type, {5} form id, {6} locale and {7}
   * tenant, so the path gets tenant, user, app and form.
   */
  private static final String FORM_URL_TEMPLATE =
      "/tn/{7}/u/{2}/app/{3}/form/{5}?typeId={4}&locale={6}";

  /**
   * Slot layout differs from the plain form template: {5} is the flow id, {6} the form id, and no
   * locale is written.
   */
  private static final String FORM_IN_FLOW_URL_TEMPLATE =
      "/tn/{7}/u/{2}/app/{3}/flow/{5}/form/{6}?typeId={4}";

  /**
   * Unlike the plain form URL, this carries no typeId, only the locale in its query.
   */
  private static final String FORMEMBED_URL_TEMPLATE =
      "/tn/{7}/u/{2}/app/{3}/form/{5}/embed?locale={6}";

  /**
   * {5} receives the embed flag and {6} the _method value chosen in getFormTypeUrl.
   */
  public static final String FORM_USE_URL_TEMPLATE =
      "/tn/{7}/u/{2}/app/{3}/formtype/{4}?embed={5}&_method={6}";

  /**
   * Same as the use template plus edit=true, which both the GET and POST handlers test to switch
   * into edit mode.
   */
  private static final String FORM_EDIT_URL_TEMPLATE =
      "/tn/{7}/u/{2}/app/{3}/formtype/{4}?edit=true&embed={5}&_method={6}";

  /**
   * Tenant sits at {5} here, and the template ends in '?' so a raw query string can be appended
   * directly.
   */
  private static final String FORMTYPEEMBED_URL_TEMPLATE =
      "/tn/{5}/u/{2}/app/{3}/formtype/{4}/embed?";

  /**
   * Already has a query (embed=true), so getSubmissionsUrl joins any further query with '&'.
   */
  private static final String SUBMISSIONS_URL_TEMPLATE =
      "/tn/{5}/u/{2}/app/{3}/formtype/{4}/submission?embed=true";

  private static final String SUBMISSIONSEMBED_URL_TEMPLATE =
      "/tn/{5}/u/{2}/app/{3}/formtype/{4}/embedsubs?";

  /**
   * Builds an absolute submissions URL by appending the filled template to the prefix from
   * ApplicationContainer.generateUrl. When includeQuery is true, it also appends the current
   * request's query string after an '&'.
   */
  public static String getSubmissionsUrl(HttpServletRequest rq, User user,
                                         Application app, FormType ft, boolean includeQuery) {
    String baseUrl = ApplicationContainer.generateUrl(rq, "");
    String url = MessageFormat.format(SUBMISSIONS_URL_TEMPLATE,
        rq.getContextPath(),
        rq.getServletPath(),
        user.getUuid(),
        app.getId(),
        ft.getId(),
        user.getTenant().getId());

    // A missing query string and includeQuery=false are treated alike: the appended query becomes
    // empty, but the '&' separator is still added below.
    String query = rq.getQueryString();
    if (query == null || !includeQuery) {
      query = "";
    }
    baseUrl = baseUrl + url + '&' + query;

    return baseUrl;
  }

  /**
   * Same construction as getSubmissionsUrl, but the template ends in '?', so the query is appended
   * without a separator.
   */
  public static String getSubmissionsEmbedUrl(HttpServletRequest rq, User user,
                                         Application app, FormType ft, boolean includeQuery) {
    String baseUrl = ApplicationContainer.generateUrl(rq, "");
    String url = MessageFormat.format(SUBMISSIONSEMBED_URL_TEMPLATE,
        rq.getContextPath(),
        rq.getServletPath(),
        user.getUuid(),
        app.getId(),
        ft.getId(),
        user.getTenant().getId());

    String query = rq.getQueryString();
    if (query == null || !includeQuery) {
      query = "";
    }
    baseUrl = baseUrl + url  + query;

    return baseUrl;
  }

  /**
   * Builds the embed URL for the form type. The template ends in '?' and the optional request
   * query follows it directly.
   */
  public static String getFormTypeEmbedUrl(HttpServletRequest rq, User user,
                                           Application app, FormType formType, boolean includeQuery) {
    String baseUrl = ApplicationContainer.generateUrl(rq, "");
    String url = MessageFormat.format(FORMTYPEEMBED_URL_TEMPLATE,
        rq.getContextPath(),
        rq.getServletPath(),
        user.getUuid(),
        app.getId(),
        formType.getId(),
        user.getTenant().getId());

    String query = rq.getQueryString();
    if (query == null || !includeQuery) {
      query = "";
    }
    baseUrl = baseUrl + url + query;

    return baseUrl;
  }

  /**
   * Convenience overload that never adds the browser-docs flag and keeps _method=POST.
   */
  public static String getFormTypeUrl(HttpServletRequest request, User user,
                                      Application app, FormType formType, boolean edit, boolean embed) {
    return getFormTypeUrl(request, user, app, formType, edit, embed, false);
  }

  /**
   * Link back to this resource. edit=false, embed=true, browserDocs=false gives
   * ".../formtype/{id}?embed=true&_method=POST"; with browserDocs=true the method becomes GET and
   * "&_browserdocs=true" is added.
   */
  public static String getFormTypeUrl(HttpServletRequest request, User user,
                                      Application app, FormType formType, boolean edit, boolean embed, boolean browserDocs) {
    String method = "POST";

    // browser docs are requested with _method=GET
    if (browserDocs) {
      method = "GET";
    }

    String baseUrl = ApplicationContainer.generateUrl(request, "");
    // The edit template adds edit=true, which the handlers use to open the editing copy instead of
    // a usable form.
    if (edit) {
      baseUrl = baseUrl + MessageFormat.format(FORM_EDIT_URL_TEMPLATE,
          request.getContextPath(),
          request.getServletPath(),
          user.getUuid(),
          app.getId(),
          formType.getId(),
          embed,
          method,
          user.getTenant().getId());

    } else {

      baseUrl = baseUrl + MessageFormat.format(FORM_USE_URL_TEMPLATE,
          request.getContextPath(),
          request.getServletPath(),
          user.getUuid(),
          app.getId(),
          formType.getId(),
          embed,
          method,
          user.getTenant().getId());

    }

    // Appended after the template because both templates already end with a query part.
    if (browserDocs) {
      baseUrl = baseUrl + "&" + BROWSER_DOCS_PARAM + "=true";
    }

    return baseUrl;
  }

  /**
   * Registers the DELETE, GET and POST handlers. The attribute-name arguments say where earlier
   * request processing stored the users and application. newFormUrl is the default GET forward
   * target. errorRedirector renders the obvefen.app.error.title/message attributes that the POST
   * paths set before calling it.
   */
  public FormTypeResource(final String formTypeId,
                          final String currentUserAttribute,
                          final String userAttribute,
                          final String applicationAttribute,
                          final String newFormUrl,
                          final Redirector errorRedirector) {

    /**
     * Handles DELETE of a formtype from the application,
     * then redirects back to the formtype collection.
     */
    handle("DELETE", new TransactedResourceHandler() {
      // Removes the first application form type whose id equals the "formtype.id" request
      // attribute. A read-only match aborts with a ServletException. If nothing matches, nothing
      // is removed, but the redirect still happens.
      public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Tenant tenant = (Tenant)
            request.getAttribute(Tenant.class.getName());
        Application app = (Application)
            request.getAttribute(com.galranex.forms.user.Application.class.getName());
        String formTypeId = (String) request.getAttribute("formtype.id");
        for (FormTypeWrapper fw : app.getFormTypes()) {
          if (fw.getFormType() != null && fw.getFormType().getId().equals(formTypeId)) {
            if (fw.getFormType().isReadOnly()) {
              throw new ServletException("Delete form failed. Form " + fw.getFormType().getName() + " is read-only");
            }
            // The subject is resolved for the tenant of the application's owner, not taken from
            // the request's own tenant attribute.
            Subject subject = AuthUtil.getSubject(request, app.getOwner().getTenant().getId());
            try {
              FormsService.removeFormType(tenant, app, fw, subject);
            } catch (Exception e) {
              // Any failure from the removal is wrapped, so the redirect below is skipped and the
              // error propagates to the container.
              throw new ServletException(e);
            }
            break;
          }
        }
        // Relative redirect that resolves against the current request URL, one level up to the
        // form type collection.
        response.sendRedirect("../formtype");
      }
    });

    /**
     * Handles GET for this formtype: downloads it when editing,
     * otherwise displays a view.
     */
    handle("GET", new Handler() {
      // With edit=true, streams the type as a zip attachment. Otherwise it stores a rebuilt usage
      // link in the "formTypeUrl" attribute and forwards to a view.
      public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        User user = (User) request.getAttribute(userAttribute);
        Application app = (Application) request.getAttribute(applicationAttribute);
        FormType formType = (FormType)
            request.getAttribute(FormType.class.getName());

        String edit = request.getParameter("edit");

        if ("true".equals(edit)) {
          response.setContentType("application/zip");
          // The file name is the type name passed through FormsUtil.toValidQName, with "_form.zip"
          // appended.
          response.setHeader("Content-Disposition", "attachment; filename=" + FormsUtil.toValidQName(formType.getName()) +"_form.zip");
          // These header settings ask browsers and proxies not to reuse a cached copy of the
          // download.
          response.setHeader("Cache-control", "private, max-age=0, must-revalidate");
          response.setHeader("Pragma", "");
          response.setHeader("Expires", null);
          // The persister's downloader writes the zip straight into the response body.
          Downloader downloader = PersisterManager.getPersister().getDownloader();
          downloader.downloadFormType(app, formType, response.getOutputStream());
        }
        else {
          // Copies the parameter map so entries can be removed. _method and embed are dropped
          // because getFormTypeUrl writes its own values for both.
          Map<String, String[]> params = new HashMap<String, String[]>();
          params.putAll(request.getParameterMap());
          params.remove("_method");
          params.remove("embed");
          StringBuilder query = new StringBuilder();
          boolean first = true;
          for (Map.Entry<String, String[]> entry : params.entrySet()) {
            if (!first) {
              query.append('&');
            }
            first = false;
            String value = "";
            if (entry.getValue() != null) {
              // Only the first value of each parameter is carried over, and a null value array
              // becomes an empty value.
              value = entry.getValue()[0];
            }
            // Values are URL-encoded as UTF-8; keys are appended as received.
            query.append(entry.getKey()).append('=').append(URLEncoder.encode(value, "utf-8"));
          }


          // Always a use-mode link (edit=false). The embed flag is taken from the request, so a
          // request with embed=true yields a link with embed=true.
          String url = getFormTypeUrl(request, user, app, formType, false, "true".equals(request.getParameter("embed")));

          // The link already has a query part, so the rebuilt parameters are joined with '&'. With
          // no other parameters, the stored value ends in '&'.
          request.setAttribute("formTypeUrl", url + '&' + query.toString());

          // Only the exact value "true" selects the pre-form view; any other value or absence
          // forwards to newFormUrl.
          String docSet = request.getParameter(BROWSER_DOCS_PARAM);
          if (docSet != null && docSet.equals("true")) {

            request.setAttribute("formType", formType);

            new Redirector("/WEB-INF/xsl/app/form-pre.xsl").forward().handle(path, request, response);
          } else {
            new Redirector(newFormUrl).forward().handle(path, request, response);
          }
        }
      }
    });

    // Chooses one of three modes from the request: edit=true opens an editing copy, preview=true
    // shows the current editing instance, and anything else creates or reuses a form instance.
    handle("POST", new Handler() {
      public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Tenant tenant = (Tenant)
            request.getAttribute(Tenant.class.getName());
        User user = (User) request.getAttribute(userAttribute);
        Application application = (Application) request.getAttribute(applicationAttribute);
        Application linkingApp = (Application) request.getAttribute("com.galranex.forms.user.Application.original");
        Subject subject = AuthUtil.getCurrentSubject(request);

        FormType formType = (FormType)
            request.getAttribute(FormType.class.getName());

        // edit mode
        String edit = request.getParameter("edit");

        // preview mode
        String preview = request.getParameter("preview");

        // answer with json instead of a redirect
        String quiet = request.getParameter("quiet");

        // Reuses a LocaleInfo already stored on the request. Otherwise it resolves one from the
        // browser locale and the locale parameter and stores it, so later steps in this request
        // see the same result. The locale string is then replaced by its preference string.
        String locale = request.getParameter("locale");
        LocaleInfo localeInfo =
            (LocaleInfo) request.getAttribute("localeInfo");

        if (localeInfo == null) {
          localeInfo =
          ObvefenLocaleResolver.getLocaleInfo(request.getLocale(), locale);
          request.setAttribute("localeInfo", localeInfo);
        }
        locale = localeInfo.getLocalePrefString();

        // Edit mode checks for a holder of the same type, application, user and tenant. The key
        // for type "ft", app "a", user "u", tenant "t" is "ft!a!u!t".
        if ("true".equals(edit)) {
          String typeId =
              formType.getId() + '!' +
                  application.getId() + '!' +
                  user.getId() + '!' +
                  tenant.getId();
          FormTypeHolder existingHolder = (FormTypeHolder) CollectionManager.
              get().getByTypeId(typeId);

          // An existing holder blocks only a different subject, compared as "subjectId@tenantId";
          // the same subject can reopen the editor.
          if (existingHolder != null &&
              !existingHolder.getSubjectId().equals(subject.getId() + "@" + subject.getTenantId())) {
            request.setAttribute("obvefen.app.error.title", "Error");
            request.setAttribute("obvefen.app.error.message",
                "This form is currently being edited by " +
                    existingHolder.getSubjectId() +
                    ". Please try again later.");
            errorRedirector.handle(path, request, response);
            return;
          }

          FormType editingFormType = null;

          // Any failure while building or upgrading the editing copy is logged and shown as an
          // invalid-form error, and no URL is produced.
          try {
            editingFormType = createEditingFormTypeInstance(formType, request, response, locale, localeInfo.getResolvedLocale());
          } catch (Exception e) {
            request.setAttribute("obvefen.app.error.title", "Error");
            request.setAttribute("obvefen.app.error.message" , "This form is invalid and cannot be edited.");
            LOGGER.error("This form is invalid and cannot be edited.", e);
            errorRedirector.handle(path, request, response);
            return;
          }

          // Passes the form type id as both form id and type id with isNew=true. The locale is the
          // one just set on the editing default form's resolver.
          String formUrl = getFormUrl(request, user.getTenant().getId(), user.getUuid(),
            application.getId(), formType.getId(), formType.getId(),
            FormLocaleResolver.get(editingFormType.getDefaultForm()).getLocale(), true, false);

          // responsetype=url returns the editor URL as plain UTF-8 text instead of redirecting.
          if ("url".equals(request.getParameter("responsetype"))) {
            response.setContentType("text/plain; charset=utf-8");
            response.getOutputStream().write(formUrl.getBytes("utf-8"));
          } else {
            response.sendRedirect(formUrl);
          }
        } else if ("true".equals(preview)) {
          // Preview looks up the editing holder by subject, tenant and the type's default form id.
          // It needs an editing session opened earlier through edit mode.
          FormTypeHolder editingHolder =
              (FormTypeHolder) com.galranex.forms.storage.cache.CollectionManager.get().
              get(subject, FormTypeHolder.class, tenant.getId(), formType.getDefaultForm().getId());
          if (editingHolder == null) {
            request.setAttribute("obvefen.app.error.title" , "Error");
            request.setAttribute("obvefen.app.error.message", "panic: Internal Error trying to preview formtype: " +
                formType.getId() + " but no editing instance was found.");
            errorRedirector.handle(path, request, response);
            return;
          }
          // The holder resolves the editing form against the current application.
          Form editingForm = editingHolder.getValue(application);

          // An empty or missing locale clears the form's locale instead of leaving a previous
          // value in place.
          if (locale != null && locale.length() > 0)
            FormLocaleResolver.get(editingForm).setLocale(locale);
          else
            FormLocaleResolver.get(editingForm).setLocale(null);

          // Unlike edit mode, this uses the editing form's own id and the id of its type.
          String formUrl = getFormUrl(request, user.getTenant().getId(), user.getUuid(),
            application.getId(), editingForm.getId(), editingForm.getType().getId(),
            FormLocaleResolver.get(editingForm).getLocale(), true, false);

          response.sendRedirect(formUrl);
        } else {

          // A type that failed to load is not instantiated; a localized error page is rendered
          // instead.
          if (formType.getLoadError() != 0) {
            UiUtil.handleError(path, request, response,
                               ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(91031)),
                               locale);
            return;
          }

          // The user stored under currentUserAttribute is passed on to form creation.
          User currentUser = (User) request.getAttribute(currentUserAttribute);

          try {

            if (subject == null) {
              //use the apikey param
              subject = AuthUtil.getSubjectApiKeyDefaultTenant(request, null, null);
            }

            // _extId names an existing form instance to serve again. When it does not match a
            // holder for this subject and tenant, a new form is created.
            String extId = request.getParameter("_extId");

            Form form = null;

            // check if we need to serve an existing (editing) form
            FormHolder formHolder = (FormHolder) CollectionManager.get().
              getByExtId(subject, FormHolder.class, tenant.getId(), extId);

            if (formHolder == null) {
              String readOnly = request.getParameter(READONLY_PARAM);

              // create a new form from this FormType in the given Application
              form = instantiateUseModeForm(path, request, response, currentUser, application, linkingApp,
                               extId, readOnly);
            } else {
              // Change tracking is paused while the initial state is adjusted, so the adjustment
              // itself is not recorded as a user change. A missing state is replaced with a fresh
              // one. A non-error state is marked as not generated. An error state is left
              // untouched.
              final Form existingform = formHolder.getValue(application);
              form = existingform;
              FormsUtil.stopChangeTracking(form);
              InitialState initialState = form.getInitialState();
              if (initialState == null) {
                form.setInitialState(FormFactory.eINSTANCE.createInitialState());
              } else if (!initialState.isError()) {
                form.getInitialState().setGenerated(false);
              }
              FormsUtil.startChangeTracking(form);
            }

            // localize the form if need be

            if (locale != null && locale.length() > 0)
              FormLocaleResolver.get(form).setLocale(locale);
            else
              FormLocaleResolver.get(form).setLocale(null);

            // The browser locale is the one resolved into localeInfo above, not the raw request
            // locale.
            FormLocaleResolver.get(form).setBrowserLocale(localeInfo.getResolvedLocale());

            // When an original (linking) application is present, the form URL is built under its
            // id instead of the current application's.
            Application oapp = (Application)request.getAttribute("com.galranex.forms.user.Application.original");
            // An _accept value of text/javascript selects the embed URL form.
            String formUrl = getFormUrl(request, user.getTenant().getId(), user.getUuid(),
                                  (oapp ==null)?application.getId():oapp.getId(), form.getId(), form.getType().getId(),
                                  FormLocaleResolver.get(form).getLocale(), true,
                                  ("text/javascript".equals(request.getParameter("_accept"))));

            // For forms-client requests, an auto-login API key found on the request is carried on
            // the form URL so the client can reach the form.
            if (ApplicationContainer.isFormsClientRequest(request)) {
              String autoLoginApiKey = (String) request.getAttribute("apikey.autologin");
              if (autoLoginApiKey != null && autoLoginApiKey.length() > 0 ) {
                 formUrl += "&apikey=" + autoLoginApiKey;
              }
            }

            // The quiet response is a script assignment of the form
            // x={formUrl:'...',captcha:'true'}, not strict JSON; captcha reflects
            // formType.isChallengeRequired().
            if ("true".equals(quiet)) {
              //represent response as json
              //return captcha flag and formurl
              String json = "x={formUrl:'" +
                  formUrl + "'," +
                  "captcha:'" + formType.isChallengeRequired() + "'}";
              response.setContentType("text/json; charset=utf-8");
              response.getOutputStream().write(json.getBytes("utf-8"));
            } else {
              // redirect to the new form
              response.sendRedirect(formUrl);
            }
          } catch (Exception e) {
            // Any failure while creating or serving the form goes to the type's error-action URL
            // when it is set and non-empty. Otherwise the error page shows the exception message.
            LOGGER.error("Error creating form", e);
            if (formType.getErrorAction() != null && formType.getErrorAction().getUrl() != null && formType.getErrorAction().getUrl().length() > 0) {
              response.sendRedirect(formType.getErrorAction().getUrl());
            } else {
              request.setAttribute("obvefen.app.error.title", "Error");
              request.setAttribute("obvefen.app.error.message", "Unable to create form. Got: "+ e.getMessage());
              errorRedirector.handle(path, request, response);
            }
          }
        }
      }
    });
  }

  // Creates the editing copy of the form type, upgrading it if required,
  // and sets up and localizes its default form.
  //
  // Note:  use the FormLocaleResolver cached instance, not
  //        the form.getLocale() instance.
  //
  static FormType createEditingFormTypeInstance(FormType formType,
      HttpServletRequest request,
      HttpServletResponse response,
      String locale,
      Locale browserLocale)
  throws Exception {

    FormType editingFormType = null;

    // Works on a separate editing copy returned by FormTypeService, so the stored form type is not
    // modified by the upgrade or setup below.
    editingFormType = FormTypeService.createEditingFormType(request, formType);

    // The upgrade runs on the copy only when it reports that one is needed.
    if (editingFormType.isUpgradeRequired()) {
      //upgrade the form type
      Upgrade.onDemandUpgradeFormTypeToCurrentVersion(editingFormType);
    }

    //setup the editing form instance on the editing formtype
    Subject subject = AuthUtil.getCurrentSubject(request);
    // The default form of the editing copy is configured for the current subject before its locale
    // is set.
    ConfigurationUtil.setupInstance(request, editingFormType.getDefaultForm(), subject);

    // As in the handlers, an empty locale clears the resolver's locale rather than keeping a
    // previous one.
    if (locale != null && locale.length() > 0)
      FormLocaleResolver.get(editingFormType.getDefaultForm()).setLocale(locale);
    else
      FormLocaleResolver.get(editingFormType.getDefaultForm()).setLocale(null);

    FormLocaleResolver.get(editingFormType.getDefaultForm()).setBrowserLocale(browserLocale);

    return editingFormType;
  }

  /**
   * Overload for forms outside a flow; it passes a null flow id.
   */
  public static String getFormUrl
    (HttpServletRequest rq,
      String tenantId,
      String userUuid,
      String appId,
      String formId,
      String formTypeId,
      String locale,
      boolean isNew,
      boolean isEmbedUrl)
  throws UnsupportedEncodingException {
    return getFormUrl(rq, tenantId, userUuid, appId, null, formId, formTypeId, locale, isNew, isEmbedUrl);
  }

  public static String getFormUrl
    (HttpServletRequest rq,
      String tenantId,
      String userUuid,
      String appId,
      String flowId,
      String formId,
      String formTypeId,
      String locale,
      boolean isNew,
      boolean isEmbedUrl)
  throws UnsupportedEncodingException {
    // Copies the parameter map because the servlet API returns an unmodifiable one, and several
    // entries are removed below.
    Map<String,String[]> parameters = new HashMap<String,String[]>(rq.getParameterMap());
    // New forms drop _method and edit so the resulting URL opens the form rather than re-entering
    // this resource's POST or edit path; other URLs drop typeId instead.
    if (isNew == true) {
      //remove _method, edit params if they exist
      parameters.remove("_method");
      parameters.remove("edit");
    } else {
      //edited form. remove typeid
      parameters.remove("typeId");
    }

    // These parameters are never forwarded. locale is written into the URL path template itself
    // where one is used.
    parameters.remove("_data");

    parameters.remove("locale");
    parameters.remove("cname");
    parameters.remove("formAction");


    String formUrl = ApplicationContainer.generateUrl(rq, "");

    // A non-empty flow id selects the flow template, which carries no locale. Otherwise tenant
    // "t", user "u", app "a", type "ft", form "f", locale "en" gives
    // ".../tn/t/u/u/app/a/form/f?typeId=ft&locale=en", or ".../form/f/embed?locale=en" when
    // embedded.
    if (flowId != null && flowId.length() > 0) {
      formUrl += MessageFormat.format(FORM_IN_FLOW_URL_TEMPLATE,
        rq.getContextPath(), rq.getServletPath(), userUuid, appId, formTypeId, flowId, formId, tenantId);
    } else {
      // A null locale is written as an empty value so the template never shows "null".
      formUrl += MessageFormat.format(isEmbedUrl?FORMEMBED_URL_TEMPLATE:FORM_URL_TEMPLATE,
        rq.getContextPath(), rq.getServletPath(), userUuid, appId, formTypeId, formId, (locale != null ? locale : ""), tenantId);
    }

    // remove parameters not needed for the embed url
    if (isEmbedUrl) {
      parameters.remove("embed");
      parameters.remove("_accept");
    }
    //make query string
    StringBuilder query = new StringBuilder();
    if (parameters != null && parameters.size() > 0) {

      for (Iterator<Map.Entry<String,String[]>> iter = parameters.entrySet().iterator(); iter.hasNext();) {
        Map.Entry<String,String[]> entry = iter.next();
        // Every template used here already has a query part, so each remaining parameter starts
        // with '&'.
        query.append('&');
        String[] values = entry.getValue();
        // Unlike the GET handler, all values are kept; a key with two values appears twice, each
        // value UTF-8 encoded.
        for (int i = 0; i < values.length; i++) {
          if (i > 0) {
            query.append('&');
          }
          query.append(entry.getKey()).append('=').append(URLEncoder.encode(values[i], "utf-8"));
        }
        // A print parameter without an explicit dispose adds "&dispose=true" after it. So print=1
        // becomes "&print=1&dispose=true".
        if ("print".equals(entry.getKey()) && !parameters.containsKey("dispose")) {
          //print requests also get dispose=true unless given
          query.append("&dispose=true");
        }
      }
      formUrl = formUrl + query.toString();
    }

    return formUrl;
  }

  /**
   * Builds a new use-mode form for the type stored on the request. It gathers uploaded documents,
   * signatures and data from the multipart body, theme and color scheme attributes, and the
   * resolved locale, then hands them to FormInstanceService.createForm.
   */
  private Form instantiateUseModeForm(String path,
      HttpServletRequest request,
      HttpServletResponse response,
      User currentUser,
      Application application, Application linkingApp,
      String extId,
      String readOnly)
  throws ServletException , IOException, SecurityException,
      IllegalArgumentException, NoSuchMethodException,
      IllegalAccessException, InvocationTargetException {

    FormType formType = (FormType)
        request.getAttribute(FormType.class.getName());

    ApplicationContainer container = (ApplicationContainer) getContainer();

    // The same catalog resolver parses the uploaded documents and is passed on to form creation.
    XMLCatalogResolver resolver = ApplicationContainer.getCatalogResolver();

    MultipartDocumentSet multiPartDocSet = new MultipartDocumentSet(request, resolver);

    DocumentSet initialDocSet;
    List<SignatureSubmission> signatures;
    String data;
    // The multipart parts are cleaned up whether or not reading the documents, signatures or data
    // succeeds.
    try {
      // Initial document set for the form type.
      initialDocSet = multiPartDocSet.getDocumentSet(formType, formType.getDocumentTypeSet());

      // Signatures sent with the request
      signatures = multiPartDocSet.getSignatures();

      data = multiPartDocSet.getData();
    } finally {
      multiPartDocSet.cleanup();
    }

    // Data read from the multipart body overrides any _data request parameter in the copy passed
    // to form creation.
    Map<String, String[]> paramMap = new HashMap<String, String[]>(request.getParameterMap());
    if (data != null) {
      paramMap.put("_data", new String[] { data });
    }

    // The trailing slash lets the form resolve relative references against the application base
    // URL.
    String baseUrl = ApplicationContainer.getBaseUrl(request) + '/';

    // themeId is passed on to the form instance
    com.galranex.forms.user.Theme theme =
        (com.galranex.forms.user.Theme)request.getAttribute("theme");

    // themeId stays null when no theme attribute is set, and creation then receives null for both
    // theme and id.
    String themeId = null;
    if (theme != null) {
      themeId = theme.getId();
    }

    String themeBaseUrl = (String)request.getAttribute("themeBaseUrl");

    com.galranex.forms.user.ColorScheme colorScheme =
        (com.galranex.forms.user.ColorScheme)request.getAttribute("formStyle");

    String colorSchemeBaseUrl = (String)request.getAttribute("formStyleBaseUrl");

    // Either parameter only needs to be present; its value is not used beyond the null check.
    Object submission = request.getParameter("_submission");
    if (submission == null) {
      submission = request.getParameter("_fid");
    }

    String locale = request.getParameter("locale");
    Locale browserLocale = request.getLocale();

    // Called from the POST handler after it stored localeInfo, so the stored value is normally
    // reused. Both locale values are then taken from it, replacing the raw parameter and request
    // locale read just above.
    LocaleInfo localeInfo =
        (LocaleInfo) request.getAttribute("localeInfo");

    if (localeInfo == null) {
      localeInfo =
      ObvefenLocaleResolver.getLocaleInfo(request.getLocale(), locale);
      request.setAttribute("localeInfo", localeInfo);
    }
    locale = localeInfo.getLocalePrefString();
    browserLocale = localeInfo.getResolvedLocale();

    Form form = FormInstanceService.createForm(application, linkingApp,
                                  formType, extId,
                                  initialDocSet, null,
                                  signatures,
                                  paramMap,
                                  null,
                                  baseUrl,
                                  HttpClientHolder.getHttpClient(), resolver, null,
                                  currentUser,

                                  // a "_submission" or "_fid" param marks a form that has
                                  // already been partly filled
                                  readOnly, false, false,
                                  (submission != null), null,
                                  request, null,
                                  theme, themeId, themeBaseUrl, colorScheme, colorSchemeBaseUrl,
                                  locale, browserLocale,
                                  true);
    return form;
  }
}
