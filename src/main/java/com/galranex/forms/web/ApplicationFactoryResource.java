/*
 * Serves a user's application list and creates applications. The constructor registers three
 * handlers. GET forwards to the upload or link page when edit=true; otherwise it sets the tour and
 * template request attributes and forwards to the list page. POST with edit=true either links
 * another user's application as a virtual application, uploads an application archive from a
 * multipart form, or builds a blank application and forwards to the new-application page. PUT with
 * edit=true copies a template application into the user's account. The static helpers create, fill
 * and theme the Application objects these handlers return or redirect to, and are also callable
 * from elsewhere.
 */
package com.galranex.forms.web;

import com.obvefen.user.tenant.LoadTenantFilter;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.Downloader;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.UiUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.user.UserFactory;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.util.GenericBucketAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

/**
 * Provides access to the applications of a user.
 * <p>
 * The following resource URIs are recognized:
 * <ul>
 * <li><code>&lt;user&gt;/app</code></li>
 * </ul>
 * The following HTTP methods are supported:
 * <ul>
 * <li><code>GET &lt;user&gt;/app</code><br />
 * Forwards to the <code>listUrl</code> provided to the constructor, or to the
 * upload or link page when <code>edit=true</code>.</li>
 * <li><code>POST &lt;user&gt;/app</code><br />
 * Uploads or links a new application and redirects to the application list
 * (<code>&lt;user&gt;/app</code>).</li>
 * </ul>
 */
public class ApplicationFactoryResource extends ResourceBean {
    /**
     * Uses a fixed logger name rather than one derived from the class, so logging configuration
     * has to target this exact string.
     */
    private static final Logger LOGGER =
        LoggerFactory.getLogger("com.obvefen.forms.web.ApplicationFactoryResource");

    /**
     * MessageFormat placeholders: {0} is the context path, {1} the servlet path and {2} the user
     * id.
     */
    private static final String APPLICATIONS_URI_TEMPLATE = "{0}{1}/user/{2}/app";

    /**
     * Injected service that the PUT handler passes to installTemplate; the multipart POST branch
     * ignores it and fetches its own service per request from ApplicationContainer.
     */
    @Autowired
    private FormsService formsService;

    /**
     * Generates the URL to this resource using a template.
     */
    public static String getApplicationsUri(HttpServletRequest rq, User user) {
        // For example, context path "/forms", servlet path "/rest" and user id "joe" give
        // "/forms/rest/user/joe/app".
        return MessageFormat.format
            (APPLICATIONS_URI_TEMPLATE, rq.getContextPath(), rq.getServletPath(), user.getId());
    }
    /**
     * Stamps the tenant's default deploy state onto every form type and flow type of the
     * application. It does so only when the user, the tenant and a non-empty default are all
     * present and the tenant has unlimited max forms; otherwise the application is left untouched.
     */
    public static void setApplicationDefaultDeployState(User user, Application app){

        // set default deploy state in the tenant setup for custom forms.
        if (
                user != null &&
                user.getTenant() != null &&
                user.getTenant().getDefaultDeployState() != null &&
                user.getTenant().getDefaultDeployState().length() > 0 &&
                LoadTenantFilter.isUnlimitedMaxForms(user.getTenant()) ) {
            // The stored default is a name that DeployState.get resolves; a null result is handled
            // below by changing nothing.
            DeployState ds = DeployState.get(user.getTenant().getDefaultDeployState());

            // The same DeployState instance is shared by every type that gets updated here.
            if (ds!=null) {
                // Iterate over all forms and flows and set the state
                for (Object object: app.getFormTypes()) {
                    // The list elements are untyped and are cast to wrappers; a wrapper whose form
                    // type is null is skipped rather than failing.
                    FormType formType = ((FormTypeWrapper) object).getFormType();
                    if(formType!=null){
                        formType.setDeployState(ds);
                    }
                }

                // Flow types are handled exactly like form types above, including skipping
                // wrappers with no flow type.
                for (Object object: app.getFlowTypes()) {
                    FlowType flowType = ((FlowTypeWrapper) object).getFlowType();
                    if(flowType!=null){
                        flowType.setDeployState(ds);
                    }
                }
            }
        }
    }
    /**
     * The URLs are forward targets: listUrl is the application list, newUrl the new-application
     * page, and uploadUrl and linkUrl the two edit pages. obvefenUserAttribute names the request
     * attribute whose user supplies default themes for linked applications. errorRedirector
     * renders failures from the link branch of POST.
     */
    public ApplicationFactoryResource(
            final String listUrl,
            final String newUrl,
            final String uploadUrl,
            final String linkUrl,
            final String obvefenUserAttribute, final Redirector errorRedirector) {

        // GET never modifies data; it only chooses a page and sets request or session attributes
        // for it.
        handle("GET", new Handler() {
            public void handle
                (String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {

                // edit=true turns the GET into a request for a creation page instead of the list.
                String edit = request.getParameter("edit");

                // if edit=true then this is really a "upload application" request.  really this
                // should be a method of either the post or put handler (so I can be sure that
                // it was a form post and can plop the params onto the session request scope)
                // but meh.  I'm just going to forward here so I don't have to worry about that
                // data cleanup stuff... (i.e. maintaining linkApp)
                if ("true".equals(edit)) {

                  // if there is a link parm (for virtual application) then go to the link
                  // page
                  String link = request.getParameter("link");

                  // Only link=true selects the link page; a missing link parameter or any other
                  // value falls through to the upload page.
                  if ("true".equals(link)) {
                      new Redirector(linkUrl).forward().handle(path, request, response);
                  } else {
                      new Redirector(uploadUrl).forward().handle(path, request, response);
                  }
                }
                else {

                    // Exposes the shared templates user so the list page can offer templates; the
                    // attribute is simply absent when there is no such user.
                    User obvefenTemplatesUser = ApplicationContainer.getTemplatesUser();
                    if(obvefenTemplatesUser!=null){
                        request.setAttribute("templates.user", obvefenTemplatesUser);
                    }

                    //auto-launch tour?
                    Boolean firstLogin = (Boolean) request.getSession().getAttribute("first-trial-login");
                    // Removing the session flag makes the first-login tour show only once, and
                    // later requests fall into the what's-new branch instead.
                    if (firstLogin != null && firstLogin) {
                        // auto-launch tour the first time they log in
                        request.setAttribute("tour-auto-show", true);
                        request.getSession().removeAttribute("first-trial-login");
                    } else {
                        // show the "What's new" screen the first time they log in after
                        // upgrading.
                        User user = (User) request.getAttribute("com.galranex.forms.user.User");
                        Boolean ranTourAlready = (Boolean) request.getSession().getAttribute("ran-tour");

                        // Versions are compared as plain strings in lexicographic order; for
                        // example, whats-new "5.1" against last-used "5.0" gives a positive
                        // result, so the tour is shown.
                        String lastUsedVersion =
                            (String) request.getSession().getAttribute("lastUsedVersion");
                        // A null whats-new version disables the what's-new tour entirely. A user
                        // with no recorded version sees it only if they already own at least one
                        // application.
                        String whatsNewVersion = ApplicationContainer.getObvefenWhatsNewVersion();

                        // 1. need a non-null whatsNewVersion
                        // 2. the lastUsedVersion either (doesn't exist and applications > 0) or is
                        // less than the whatsNewVersion
                        if ((whatsNewVersion != null) &&
                            ((lastUsedVersion == null &&
                              user.getApplications().size() > 0) ||
                             (lastUsedVersion != null &&
                              whatsNewVersion.compareTo(lastUsedVersion) > 0))) {
                            // The extra condition added to ensure that the what's new tour pops
                            // only once in the session
                            if (ranTourAlready == null || ranTourAlready == false) {
                                // The request attribute tells the list page to open the tour, and
                                // the ran-tour session flag keeps it from reopening on later
                                // requests in the same session.
                                request.setAttribute("whats-new-tour-auto-show", true);
                                request.getSession().setAttribute("ran-tour", Boolean.TRUE);
                            }
                        }
                    }
                    // Every non-edit GET ends on the list page, whatever the tour checks above
                    // decided.
                    new Redirector(listUrl).forward().handle(path, request, response);
                }
            }
        });

        // Every branch here runs only when edit=true; a POST without it falls through all branches
        // and returns without forwarding or redirecting.
        handle("POST", new TransactedResourceHandler() {
            public void handle
                (String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {

                // The authenticated owner of the new or linked application, placed on the request
                // under this fixed attribute name.
                final User user = (User) request.getAttribute("com.galranex.forms.user.User");
                String edit = request.getParameter("edit");
                String link = request.getParameter("link");

                if ("true".equals(edit)) {

                    if ("true".equals(link)) {

                      try {
                        // The state parameter carries JSON, and linkApp is read from it; optString
                        // yields an empty string when the key is missing, which leaves every
                        // element of the parsed array null.
                        JSONObject state = Utilities.toJSONObject(request.getParameter("state"));
                        String linkApp = state.optString("linkApp");
                        // Yields tenant, user and application identifiers in that order, as
                        // extracted by parseLinkApp below.
                        String[] s = parseLinkApp(linkApp);

                        User u = null;
                        Application a = null;
                        // The owner is looked up first by UUID and then by the same token through
                        // getUser, so either form of user identifier is accepted.
                        Tenant t = UserUtil.getTenant(s[0]);
                        u = ApplicationContainer.getUsers().getUserByUuid(t,s[1]);
                        if (u == null) {
                            u = ApplicationContainer.getUsers().getUser(t,s[1]);
                        }
                        // A null user or application here throws inside the try block and ends on
                        // the error page through the catch below.
                        a = u.getApplication(s[2]);

                        // A virtual application keeps its target's id, so this rejects a second
                        // link to the same application and any collision with an application the
                        // user already owns.
                        Application a2 = user.getApplication(a.getId());
                        if (a2 != null) {
                          request.setAttribute("message-error","This application already exists.");
                          new Redirector(listUrl).forward().handle(path, request, response);
                          return;
                        }

                        // Builds the virtual application and adds it to the user's application
                        // list, which is what the redirect below then displays.
                        ApplicationFactoryResource.makeVirtualApplication
                            (user, request, obvefenUserAttribute, a);

                        // A relative redirect, resolved by the browser against the current URL, so
                        // it lands back on the application list.
                        response.sendRedirect("app");
                      }
                      catch (Exception e) {
                        // Any exception in the link branch, from parsing through lookup, gets this
                        // single generic message before the error redirector renders it.
                        request.setAttribute("obvefen.app.error.title",
                                             "Error creating linked application");
                        request.setAttribute("obvefen.app.error.message",
                                             "Could not create link. The likely cause is an " +
                                             "invalid URL.");
                        errorRedirector.handle(path, request, response);
                      }

                    } // link
                    else if (request.getContentType().startsWith("multipart/form-data")) {
                        // These locals collect the form fields; fields can arrive in any order, so
                        // nothing is acted on until the loop finishes.
                        InputStream is = null;
                        boolean override = false;
                        boolean copy = false;
                        String fileName = null;

                        // Parses every multipart item at once, so the file contents are available
                        // to the loop below as a stream.
                        List<FileItem> fileItems = Utilities.parseRequest(request, LOGGER);

                        // If several app-file items arrive, the last one wins. The override and
                        // copy flags are set by the mere presence of their field, whatever its
                        // value.
                        for (FileItem item : fileItems) {
                            if ("app-file".equals(item.getFieldName())) {
                                fileName = item.getName();
                                is = item.getInputStream();
                            } else if ("override".equals(item.getFieldName())) {
                                override = true;
                            } else if ("copy".equals(item.getFieldName())) {
                                copy = true;
                            } else if ("action".equals(item.getFieldName())) {
                                // we can't even count on this to be the first
                                // fieldName, so no choice but to restream.  That will
                                // be ugly! Well, that is unless we want to persist the
                                // stuff on the session.  not a bad idea!
                                String action = item.getString("utf-8");

                                // Any action other than "Upload", such as a cancel button,
                                // abandons the upload and returns to the list, even if the file
                                // item was already read.
                                if (!"Upload".equals(action)) {
                                  response.sendRedirect("app");
                                  return;
                                }
                            }
                        }

                        // The log shows the override flag as "replace".
                        LOGGER.info("Uploading application {} (replace={}) ...", fileName, override);

                        try {
                            // This local shadows the injected field, so the upload uses the
                            // request-scoped service from ApplicationContainer.
                            FormsService formsService =
                                ApplicationContainer.getFormsService(request, response);

                            // uploadApplication fills this set with the ids of types dropped by
                            // the upload; their submission types are deleted afterwards in a
                            // separate transaction.
                            final Set<String> typesRemoved = new HashSet<String>();
                            final Application app = formsService.uploadApplication
                                (user, is, override, copy, typesRemoved);
                            final FormSubmissionService service =
                                ApplicationContainer.getFormSubmissionService();
                            ApplicationContainer.getTransactionTemplate().execute
                                (new TransactionCallbackWithoutResult() {
                                    @Override
                                    protected void doInTransactionWithoutResult
                                        (TransactionStatus status)
                                    {
                                        // Each removal is keyed by the tenant id, owner id,
                                        // application id and removed type id, all taken from the
                                        // application returned by the upload.
                                        for (String id : typesRemoved) {
                                            service.removeSubmissionType
                                                (app.getOwner().getTenant().getId(),
                                                 app.getOwner().getId(),
                                                 app.getId(),
                                                 id);
                                        }
                                    }
                                });
                        } catch (IllegalArgumentException e) {
                            // Only IllegalArgumentException is turned into a form error; its
                            // message is shown on the upload page, and the override choice is
                            // passed back so the form can keep it. Other exceptions propagate.
                            request.setAttribute("message-error", e.getMessage());
                            request.setAttribute("override", Boolean.toString(override));
                            new Redirector(uploadUrl).forward().handle(path, request, response);

                            return;
                        }

                        // A successful upload redirects to the list, so a browser refresh won't
                        // repeat the POST.
                        response.sendRedirect("app");
                    } else { // json post
                    // Creates a blank application inside a persister transaction and passes it to
                    // the new-application page as the Saxon source. The attribute is removed after
                    // the forward returns so that nothing later in this request sees it.
                    Application application = PersisterManager.getPersister().doInTransaction
                        (new Callable<Application>() {
                                public Application call() throws Exception {
                                    return makeNewApplication(user);
                                }
                            });

                        request.setAttribute(SaxonServlet.SOURCE_ATTR, application);
                        new Redirector(newUrl).forward().handle(path, request, response);
                        request.removeAttribute(SaxonServlet.SOURCE_ATTR);
                    }
                }
            }
        });

        // Installs a template as a new application of the requesting user; without edit=true the
        // handler returns without responding.
        handle("PUT", new TransactedResourceHandler() {
            public void handle
                (String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {

                final User user = (User) request.getAttribute("com.galranex.forms.user.User");
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    // A missing or empty templateId, or an id that matches no template, just
                    // redirects back to the list.
                    String templateId = request.getParameter("templateId");

                    if(templateId != null && templateId.length()> 0){
                          Application templateApp = findTemplate(templateId);

                          if(templateApp!=null){
                              //copy template to the user added application

                              Application application = installTemplate(Utilities.getRequestTenant(request),

                                  formsService,
                                  user,
                                  templateApp,
                                  templateApp.getName());

                              // Marks the new application through its bucket adapter. These flags
                              // record that it came from a template and is still unedited, and
                              // tour-key stores the template id.
                              GenericBucketAdapter gba = new GenericBucketAdapter(application);

                              // this is an installed template. used to show an alert on the menu
                              gba.setValue("template-app",  true);
                              gba.setValue("template-install",  true);
                              gba.setValue("tour-key",  templateId);
                              gba.setValue("template-unedited",  true);

                              //redirect to the new formtype page it it has one
                              if(templateApp.getFormTypes().size()>0){
                                // Lands on the form types page when the template has any form
                                // types, otherwise on the flow types page. template-contents
                                // records which of the two was chosen.
                                response.sendRedirect("app/" + application.getId() + "/formtype");
                                gba.setValue("template-contents", "template-forms");
                              }else{
                                response.sendRedirect("app/" + application.getId() + "/flowtype");
                                gba.setValue("template-contents", "template-flows");
                              }
                          }else{
                              response.sendRedirect("app");
                          }
                    }else{
                      response.sendRedirect("app");
                    }
                }

            }
        });
    }

    /**
     * Helper method that parses the a linked virtual app string
     *
     * @param linkApp the URL used to parse.
     * @return the String[] array containing the <tenantId, userId, appId> that make up the linked
     * application.
     */
    private String[] parseLinkApp(String linkApp) {
        String s[] = new String[3];
        // Tokens are maximal runs of letters, digits, underscore, hyphen and dot, so slashes and
        // colons separate them.
        Pattern p = Pattern.compile("([_\\-a-zA-Z0-9\\.]+)");
        Matcher m = p.matcher(linkApp);

        // Every other token is kept, starting with the second. For example,
        // "tenant/acme/user/joe/app/a1" gives [acme, joe, a1]. Fewer tokens leave trailing nulls,
        // and more than six overflow the array and throw ArrayIndexOutOfBoundsException.
        boolean skip = true; // skip the first id (you'd think lastIndexof would handle this..)
        int i = 0;
        while(m.find()) {
            if (skip) {
                skip = false;
                continue;
            }

            s[i] = m.group();
            skip = true;
            i++;
        }

        return s;
    }

    /*
     * Create an Application based on template
     */
     public static Application installTemplate(
         Tenant tenant,
         FormsService fs,
         final User user,
         Application templateApp,
         String appName){

        // The new application is created in its own persister transaction before any types are
        // copied, so it exists even if the copying below fails.
        Application application = PersisterManager.getPersister().doInTransaction
        (new Callable<Application>() {
                public Application call() throws Exception {
                    return makeNewApplication(user);
                }
        });

        // add the application
        application.setName(appName);
        application.setDescription(templateApp.getDescription());

        try{
            // Each template type is serialized into memory by the downloader and then re-uploaded
            // into the new application. This copies the types through the normal upload path
            // instead of sharing objects with the template.
            Downloader d = PersisterManager.getPersister().getDownloader();
            ByteArrayOutputStream pout;
            ByteArrayInputStream pin;

            //now upload  type wrappers from the template application
            for(FormTypeWrapper ftw: templateApp.getFormTypes()){
                  pout = new ByteArrayOutputStream();
                  d.downloadFormType(templateApp,ftw.getFormType(),pout);
                  pin = new ByteArrayInputStream(pout.toByteArray());
                  fs.uploadFlowOrFormType(tenant, application, pin, false, true);
                  pin.close();
            }

            for(FlowTypeWrapper ftw: templateApp.getFlowTypes()){
                  pout = new ByteArrayOutputStream();
                  d.downloadFlowType(templateApp,ftw.getFlowType(),pout);
                  pin = new ByteArrayInputStream(pout.toByteArray());
                  fs.uploadFlowOrFormType(tenant, application, pin, false, true);
                  pin.close();
            }

            // The loop runs over the new application's own types, which are the uploaded copies,
            // and gives each a bucket adapter.
            for(FormTypeWrapper ftw: application.getFormTypes()){
                adaptInstalledTemplate(ftw.getFormType(),null);
            }

            for(FlowTypeWrapper ftw: application.getFlowTypes()){
                adaptInstalledTemplate(null,ftw.getFlowType());
            }

        } catch (Exception e) {
            // Failures are only logged, so the caller may receive an application with some or none
            // of the template's types.
            LOGGER.warn("Error uploading template", e);
        }
        return application;
     }

     // XXX move this to type processor provider?
     private static void adaptInstalledTemplate(FormType ft, FlowType flt){
         // Makes sure the type has a GenericBucketAdapter, reusing an existing one if present. If
         // both arguments are given, only the form type is handled.
         GenericBucketAdapter fgba = null;
         if(ft!=null){
             fgba = GenericBucketAdapter.get(ft);
             if(fgba==null){
                 fgba = new GenericBucketAdapter(ft);
             }
         }else if(flt!=null){
             fgba = GenericBucketAdapter.get(flt);
             if(fgba==null){
                 fgba = new GenericBucketAdapter(flt);
             }
         }
     }

     public static Application findTemplate(String templateId ){
        // Performs a linear search of the templates user's applications by id. It returns null
        // when there is no templates user or no match; templateId must be non-null.
        User obvefenTemplatesUser = ApplicationContainer.getTemplatesUser();

        if (obvefenTemplatesUser != null) {
                    for (Application ta : (List<Application>) obvefenTemplatesUser.getApplications()) {
                       if (templateId.equals(ta.getId())) {
                        return ta;
                       }
                    }
        }
        return null;
     }

    public static Application makeNewApplication(User u) {
        // Builds an application for the user and stamps it with the running product version.
        Application application = UserUtil.createApplication(u);
        application.setVersion(ApplicationContainer.getObvefenVersion());

        if (UiUtil.getDEFAULT_THEME() != null &&
            UiUtil.getDEFAULT_THEME().length() > 0) {
            User obvefenUser = ApplicationContainer.getGlobalUser();

            // Themes are matched by name against the global user's themes. The loop does not stop
            // at a match, so when several themes share the default name, the last one wins.
            for (Object o: obvefenUser.getThemes()) {
                Theme theme = (Theme) o;
                if (UiUtil.getDEFAULT_THEME().equals(theme.getName())) {
                    application.setTheme(theme);
                }
            }
        }

        return application;
    }

    public static Application makeVirtualApplication(
        User u, HttpServletRequest request, String obvefenUserAttribute, Application target) {

      // Creates a fresh Application that copies the target's id, name and description and points
      // back to the target and its owner and tenant through the virtual fields.
      Application application = UserFactory.eINSTANCE.createApplication();

      application.setId(target.getId());
      application.setName(target.getName());
      application.setDescription(target.getDescription());
      // Action base URLs start empty on a linked application.
      application.setFormActionBaseURL("");
      application.setDocActionBaseURL("");
      application.setVirtual(true);
      application.setVirtualNode(target);
      application.setVirtualUserId(target.getOwner().getId());
      application.setVirtualTenantId(target.getOwner().getTenant().getId());
      // Adds the application to the user's list before its theme is chosen; the theme step only
      // changes fields on the object already added.
      u.getApplications().add(application);

      if (UiUtil.getDEFAULT_THEME() != null &&
          UiUtil.getDEFAULT_THEME().length() > 0) {
          // When a default theme is configured, this request attribute must hold a User; the same
          // last-match-wins name lookup as in makeNewApplication follows.
          User obvefenUser = (User) request.getAttribute(obvefenUserAttribute);

          for (Object o: obvefenUser.getThemes()) {
              Theme theme = (Theme) o;
              if (UiUtil.getDEFAULT_THEME().equals(theme.getName())) {
                  application.setTheme(theme);
              }
          }
      }

      return application;
    }

}
