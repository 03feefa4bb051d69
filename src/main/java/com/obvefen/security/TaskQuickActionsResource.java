/*
 * Serves quick actions on a single flow task submission: GET renders a quick view or sends the
 * client to a reject form, a multipart PUT approves or aborts the task, and POST resets it to a
 * named prior activity. Each handler first requires an authenticated subject. It then loads and
 * checks the submission through verifySubmission, which renders its own error page and returns
 * null, so the handler simply stops. Flow work is delegated to FlowResource and TaskResource
 * through a ResourceResponse wrapper that discards their output, so only this class writes the
 * final page. Phone and tablet clients get a mobile message page; desktop clients get a JSON
 * string rendered by a response XSL.
 */
package com.obvefen.security;

import com.obvefen.flows.FlowResource;
import com.obvefen.flows.service.FlowInstanceService;
import com.obvefen.flows.service.FlowService;
import com.obvefen.flows.util.FlowsUtil;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedHandler;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.State;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.submission.util.SubmissionsUtil;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.ObvefenException;
import com.galranex.forms.ui.util.ObvefenIgnoreableException;
import com.galranex.forms.ui.util.UiUtil;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.LoadCurrentThemeFilter;
import com.galranex.util.ConfigurationAdapter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.http.HttpStatus;
import org.apache.xerces.util.XMLCatalogResolver;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor registers one handler per HTTP method, and all three handlers share the
 * redirector fields below.
 */
public class TaskQuickActionsResource extends Resource {

  private static final Logger LOGGER = LoggerFactory.getLogger(TaskQuickActionsResource.class.getName());

  /**
   * Desktop quick view, used by GET when the client is neither a phone nor a tablet.
   */
  private final Redirector quickView_d = new Redirector("/WEB-INF/xsl/app/tasks/quickView.xsl").forward();
  private final Redirector quickView_p = new Redirector("/WEB-INF/xsl/app/tasks/quickViewPhone.xsl").forward();
  private final Redirector quickView_t = new Redirector("/WEB-INF/xsl/app/tasks/quickViewPhone.xsl").forward();
  /**
   * Desktop error page that the handlers pass to verifySubmission, so lookup, lock and permission
   * failures are rendered here rather than through the JSON response template.
   */
  private final Redirector quickView_e = new Redirector("/WEB-INF/xsl/app/ajaxAppError.xsl").forward();
  /**
   * Desktop result page for approve, abort and reset. Both handleSuccessDesktop and handleError
   * put the result into the "quickResponseJson" request attribute before forwarding here.
   */
  private final Redirector quickView_r = new Redirector("/WEB-INF/xsl/app/tasks/quickViewResponse.xsl").forward();
  /**
   * Mobile message page used for both mobile successes and mobile errors, so the "error" attribute
   * set in handleError is what tells the two apart.
   */
  private final Redirector quickView_m = UiUtil.errorRedirector_m;
  private final Redirector rejectView = new Redirector("/WEB-INF/xsl/app/flows/flow-reject.xsl").forward();

  private static final String APPROVE_ACTION = "approve"; // param to approve a task
  private static final String ABORT_ACTION = "abort"; // param to abort a task

  /**
   * submissionIdAttr is the name of the request attribute from which every handler reads the
   * submission id.
   */
  public TaskQuickActionsResource(final String submissionIdAttr) {

    handle("GET", new Handler() {
      @Override
      public void handle(String path, HttpServletRequest request, HttpServletResponse response)
              throws ServletException, IOException {

        // An unauthenticated subject is treated as a programming error: the request fails with an
        // exception instead of rendering an error page.
        final Subject subject = AuthUtil.getCurrentSubject(request);
        if (subject == null  || !subject.isAuthenticated()) {
          throw new IllegalStateException("panic: Cannot perform task quick actions without authentication. We should not get here.");
        }
        // Later code calls tenant.getId() without a null check, so this request attribute must
        // already be set when the handler runs.
        final Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
        final String submissionId = (String) request.getAttribute(submissionIdAttr);
        // The raw locale parameter is passed on here and may be null, whereas PUT and POST first
        // resolve it against the request locale.
        String locale = request.getParameter("locale");

        //overview tasks use (selectedTask == null)
        if ("null".equals(submissionId)) {
          // The literal string "null", not a Java null, marks an overview task with no selected
          // task, and a fixed info page is rendered for it. An actual null id takes the else
          // branch instead.
          request.setAttribute("title", "Info");
          request.setAttribute("message", "Task successfully approved");
          new Redirector("/WEB-INF/xsl/mobile/message.xsl").forward().handle(path, request, response);
        }
        else {
          // Checks that the submission is not locked by someone else and that the subject may access it
          // (i.e. either approve or reject it).
          FlowSubmission fs = verifyFlowSubmission(submissionId, path, request, response, subject, quickView_e, quickView_m, tenant.getId(), locale);
          // A null result also occurs when findById finds nothing for the id. In that case
          // verifySubmission returns null without rendering anything, and the response stays
          // empty.
          if (fs == null) {
            return; // error already rendered
          }

          // Only the exact value "true" starts the reject path; any other value or a missing
          // parameter shows the quick view.
          if ( ("true".equals(request.getParameter("reject"))) ) {
            if ( UserAgents.isPhone(request) || UserAgents.isTablet(request) ) {
              // for mobile redirect to the reject form with a back url to the mobile task view
              String backUrl = request.getContextPath() + "/web/tn/" + tenant.getId()
                  + "/subject/" + subject.getId() + "/task/" + submissionId + "/mobile?_method=get";
              // Example: with context "/app", tenant "t1", subject "s1", id "42" and style "x",
              // the back URL is "/app/web/tn/t1/subject/s1/task/42/mobile?_method=get&_styleId=x",
              // which keeps the colour scheme when returning.
              final String style = request.getParameter("_styleId");
              if (style != null) {
                backUrl += "&_styleId="+style;
              }
              String url = FlowsUtil.buildRejectFormUrl(request, backUrl, tenant.getId(), subject.getId(), submissionId);
              // Mobile clients are redirected in the browser to the reject form.
              response.sendRedirect(url);
            }
            else {
              // Desktop clients receive the reject URL from ApplicationContainer.generateUrl as a
              // plain-text UTF-8 body instead of a redirect.
              String url = FlowsUtil.buildRejectFormUrl(request, null, tenant.getId(), subject.getId(), submissionId, null, false, true);
              response.setContentType("text/plain; charset=utf-8");
              response.getOutputStream().write(ApplicationContainer.generateUrl(request, url).getBytes("utf-8"));
            }
          }
          else {

            // These task attributes are what the quick view templates read; the desktop view gets
            // nothing else from the submission.
            request.setAttribute("task.id", fs.getId());
            request.setAttribute("task.description", fs.getTaskDescription());
            // set task summary from quickData, if any
            if ((fs.getQuickData() != null) && (fs.getQuickData().length() > 0)) {
              // An empty quickData string leaves "task.summary" unset, exactly as a null does.
              request.setAttribute("task.summary", fs.getQuickData());
            }
            // Phone is tested before tablet, so a client that matches both gets the phone
            // template.
            final boolean phone = UserAgents.isPhone(null, request);
            final boolean tablet = UserAgents.isTablet(null, request);
            if ( phone || tablet ) {
              UiUtil.setupBackUrl(request, fs.getFormType().getFormTypeId(),
                  locale, tablet, request.getParameter("_styleId"));
            }
            if ( phone ) {
              // Only the mobile templates receive the whole submission object as an attribute.
              request.setAttribute("obvefen.submission", fs);
              quickView_p.handle(path, request, response);
            }
            else if ( tablet ) {
              request.setAttribute("obvefen.submission", fs);
              quickView_t.handle(path, request, response);
            }
            else
              quickView_d.handle(path, request, response);
          }
        }
      }
    });

    handle("PUT", new TransactedHandler() {
      @Override
      public void handle(String path, HttpServletRequest request, HttpServletResponse response)
              throws ServletException, IOException {

        final Subject subject = AuthUtil.getCurrentSubject(request);
        if (subject == null  || !subject.isAuthenticated()) {
          throw new IllegalStateException("panic: Cannot perform task quick actions without authentication. We should not get here.");
        }
        Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");

        // This resolved locale is used for every message in the PUT response.
        final String locale = ObvefenLocaleResolver.getLocalePrefString(request.getParameter("locale"), request.getLocale());

        // Only multipart bodies are processed. Any other content type ends the handler without
        // writing a response.
        if (request.getContentType().startsWith("multipart/form-data")) {
          String formAction = null;
          String comment = null;

          // The query parameter is read first; an "action" field in the multipart body overrides
          // it.
          formAction = request.getParameter("action");

          // If a field name appears more than once, the loop keeps the value of the last item.
          List<FileItem> fileItems = Utilities.parseRequest(request, LOGGER);

          for (FileItem item : fileItems) {
            if ("action".equals(item.getFieldName())) {
              formAction = item.getString("utf-8");
            } else if ("comment".equals(item.getFieldName())) {
              comment = item.getString("utf-8");
            }
          }

          // Errors inside the approve and abort branches are rendered as pages. Anything that
          // escapes, including errors from the lookups below, is wrapped in a ServletException.
          try {

            final String submissionId = (String) request.getAttribute(submissionIdAttr);
            FlowSubmission fs = verifyFlowSubmission(submissionId, path, request, response, subject, quickView_e, quickView_m, tenant.getId(), locale);
            if (fs == null) return; // err already sent
            final FormSubmissionType fst = fs.getFormType();
            // The owner, the application and the flow type are resolved in turn. A missing one
            // renders its own error code and stops, before any flow state changes.
            User owner = ApplicationContainer.getUsers().getUser(tenant, fst.getOwnerId());
            if (owner == null) {
              handleError(path, request, response, 91017, quickView_e, quickView_m, fst.getFormTypeId(), locale);
              return;
            }
            Application app = owner.getApplication(fst.getApplicationId());
            if (app == null) {
              handleError(path, request, response, 91024, quickView_e, quickView_m, fst.getFormTypeId(), locale);
              return;
            }
            // A virtual application is replaced by its virtual node before the flow type is looked
            // up.
            if (app.isVirtual()) {
              app = app.getVirtualNode();
            }
            final FlowType flt = FormsService.getFlowType(app, fst.getFormTypeId());
            if (flt == null) {
              handleError(path, request, response, 294914, quickView_e, quickView_m, fst.getFormTypeId(), locale);
              return;
            }
            
            final FlowSubmissionService ss = ApplicationContainer.getFlowSubmissionService();
            // An empty comment is normalised to null, so downstream code sees either null or a
            // non-empty string.
            final String commentIn = comment != null && comment.length() > 0 ? comment : null;
            final Application appIn =  app;
            final boolean phone = UserAgents.isPhone(null, request);
            final boolean tablet = UserAgents.isTablet(null, request);
            final String colorScheme = request.getParameter("_styleId");

            // A null action, or one that is neither approve nor abort, writes nothing.
            if (APPROVE_ACTION.equals(formAction)) {

              try {
                // getFlow returns null only after createFlow has rendered an error. The ignoreable
                // exception jumps to the catch below so that nothing else is written.
                Flow flow = getFlow(submissionId, path, request, response, ss, fs, appIn, flt, quickView_e, tenant, subject);
                if (flow == null) {
                  throw new ObvefenIgnoreableException(); // err already handled
                }
                // An optional theme id replaces the flow's theme before the approval runs.
                String themeId = request.getParameter("_themeId");
                if (themeId != null && themeId.length() > 0) {
                  final Theme theme = LoadCurrentThemeFilter.getCurrentTheme(ApplicationContainer.getGlobalUser(),null, null,null, themeId);
                  ConfigurationAdapter.get(flow).setTheme(theme);
                }
                // The approval activity records the subject and comment first; continueFlow with
                // "next" then advances the flow while its own page output is discarded by the
                // wrapper.
                FlowService.runApprovalFormActivity(request, flow, subject, commentIn);
                int status = FlowResource.continueFlow(null, quickView_e, path, request, new ResourceResponse(response),
                        tenant, owner, appIn, flow, "next", ss, (ApplicationContainer) getContainer(), true);
                // A next step the approver may do himself was opened for him (its page dropped with
                // the wrapped response) and nothing was saved: it becomes his saved task.
                if (status == HttpServletResponse.SC_OK && flow.getCurrentState() != State.COMPLETE_LITERAL
                        && flow.getCurrent() != null && flow.getCurrent().getCurrentState() == State.RUNNING_LITERAL) {
                  // The SAVE pass uses the same discarding wrapper, and its status replaces the
                  // first one for the checks below.
                  status = FlowResource.continueFlow(null, quickView_e, path, request, new ResourceResponse(response),
                          tenant, owner, appIn, flow, FlowResource.SAVE, ss, (ApplicationContainer) getContainer(), true);
                }

                // Only status 422 is reported as an error. Any other status, not just 200,
                // produces success message 294932.
                if (status == HttpStatus.SC_UNPROCESSABLE_ENTITY) {
                  handleError(path, request, response, 294936, null, quickView_r, quickView_m, fst.getFormTypeId(), locale);
                }
                else {
                  if (phone || tablet) {
                    handleSuccessMobile(path, request, response, fst.getFormTypeId(), locale, 294932, colorScheme, tablet);
                  }
                  else {
                    handleSuccessDesktop(path, request, response, fs, locale, 294932);
                  }
                }
              }
              catch (ObvefenIgnoreableException ignored) {
                //err already handled
              }
              catch (ObvefenException fex) {
                // The exception's code is looked up as a message string, which handleError then
                // translates into the locale.
                handleError(path, request, response, fex.getErrCode(),  ObvefenStrings.get(fex.getErrCode()), quickView_r, quickView_m, fst.getFormTypeId(), locale);
              }
              catch (Exception ex) {
                // Unexpected exceptions use the fixed code 68764420, and the exception text is
                // passed to handleError as the message to translate.
                handleError(path, request, response, 68764420, ex.getMessage(), quickView_r, quickView_m, fst.getFormTypeId(), locale);
              }
            }// if formAction == approve
            else if (ABORT_ACTION.equals(formAction)){

              try {
                // The abort also runs against a discarding wrapper. Success is reported with
                // message code 294928 only when no exception was thrown.
                TaskResource.abortFormSubmission(request, new ResourceResponse(response), fs, ss, submissionId, commentIn, subject, locale);
                if (phone || tablet) {
                  handleSuccessMobile(path, request, response, fst.getFormTypeId(), locale, 294928, colorScheme, tablet);
                }
                else {
                  handleSuccessDesktop(path, request, response, fs, locale, 294928);
                }
              }
              catch (ObvefenException fex) {
                handleError(path, request, response, fex.getErrCode(),  ObvefenStrings.get(fex.getErrCode()), quickView_r, quickView_m, fst.getFormTypeId(), locale);
              }
              catch (Exception ex) {
                handleError(path, request, response, 68764420, ex.getMessage(), quickView_r, quickView_m, fst.getFormTypeId(), locale);
              }
            }// else if formAction == abort
          }// try
          catch (Exception e) {
            throw new ServletException(e);
          }
        } // if multipart
      }// handle
    }); // put

    handle("POST", new TransactedHandler() {
      @Override
      public void handle(String path, HttpServletRequest request, HttpServletResponse response)
              throws ServletException, IOException {

        final String locale = ObvefenLocaleResolver.getLocalePrefString(request.getParameter("locale"), request.getLocale());

        final Subject subject = AuthUtil.getCurrentSubject(request);
        if (subject == null  || !subject.isAuthenticated()) {
          throw new IllegalStateException("panic: Cannot perform task quick actions without authentication. We should not get here.");
        }
        Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");

        final String submissionId = (String) request.getAttribute(submissionIdAttr);

        // Unlike PUT, this check runs outside any try block, so its ServletException propagates
        // directly.
        FlowSubmission fs = verifyFlowSubmission(submissionId, path, request, response, subject, quickView_e, quickView_m, tenant.getId(), locale);
        if (fs == null) {
          return;
        }
        final FormSubmissionType fst = fs.getFormType();
        final boolean phone = UserAgents.isPhone(null, request);
        final boolean tablet = UserAgents.isTablet(null, request);
        final String colorScheme = request.getParameter("_styleId");

        try {
          // The form data must contain "PriorActivity", the step to reset to. Without it,
          // ObvefenException 294913 is thrown and rendered by the catch below.
          XMLContentHandler xcHandler = FlowResource.parseFormData(request);
          String resetStep = xcHandler.getParams().get("PriorActivity");
        if (resetStep == null) {
          throw new ObvefenException(294913);
        }

        // "Reason" is optional and is passed on as null when it is absent.
        String reason = xcHandler.getParams().get("Reason");
        // The reset writes to a discarding wrapper; only the success or error page below reaches
        // the client.
        TaskResource.resetFormSubmission(request, new ResourceResponse(response), fs, ApplicationContainer.getFlowSubmissionService(), null, null, subject, locale, reason, resetStep, null);

          if (phone || tablet) {
            handleSuccessMobile(path, request, response, fst.getFormTypeId(), locale, 294930, colorScheme, tablet);
          }
          else {
            handleSuccessDesktop(path, request, response, fs, locale, 294930);
          }
        }
        catch (ObvefenException fex) {
          // handleError can throw JSONException on the desktop path, and it is wrapped because
          // this handler may only throw ServletException or IOException.
          try {
            handleError(path, request, response, fex.getErrCode(),  ObvefenStrings.get(fex.getErrCode()), quickView_r, quickView_m, fst.getFormTypeId(), locale);
          } catch (JSONException jsex) {
            throw new ServletException(jsex);
          }
        }
        catch (Exception ex) {
          try {
            handleError(path, request, response, 68764420, ex.getMessage(), quickView_r, quickView_m, fst.getFormTypeId(), locale);
          } catch (JSONException jsex) {
            throw new ServletException(jsex);
          }
        }
      }// handle
    }); // post

  }// ctor

  /**
   * The status argument is a message code, not an HTTP status. The title comes from message code
   * 0, and selectedTask (a form type id) is used to build the back URL on the mobile page.
   */
  public void handleSuccessMobile(String path, HttpServletRequest request, HttpServletResponse response
          , String selectedTask, String locale, int status, String colorScheme, boolean tablet) throws ServletException, IOException {
    request.setAttribute("title", ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(0)));
    request.setAttribute("obvefen.back.label", ObvefenLocaleResolver.translate(locale, "Back"));
    request.setAttribute("message", ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(status)));
    UiUtil.setupBackUrl(request, selectedTask, locale, tablet, colorScheme);
    quickView_m.handle(path, request, response);
  }

  /**
   * errCode is the success message code. taskAction 1 marks success, in contrast to the 2 written
   * by handleError.
   */
  private void handleSuccessDesktop(String path, HttpServletRequest request, HttpServletResponse response, FlowSubmission fs, final String locale, int errCode) throws JSONException, ServletException, IOException {
    JSONObject jo = new JSONObject();
    jo.put("taskId", fs.getId());
    jo.put("taskAction", 1);
    jo.put("taskMessage", ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(errCode)));
    // The attribute holds "y=" followed by the JSON text, for example with taskId, taskAction 1
    // and the translated message.
    request.setAttribute("quickResponseJson", "y=" + jo.toString());
    quickView_r.handle(path, request, response);
  }

  /**
   * Lets FlowResource and TaskResource code run without committing the real response. Errors,
   * redirects, buffer operations and body output are dropped, while methods not overridden here,
   * such as setStatus or setHeader, still reach the wrapped response.
   */
  public static class ResourceResponse extends HttpServletResponseWrapper {

    protected HttpServletResponse response; // Make the response hidden

    /**
     * Construct a dummy response to pass to the flow resource.
     */
    public ResourceResponse(HttpServletResponse response) {
      super(response);
      this.response = response;
    }
    /**
     * Errors raised by the wrapped flow code never reach the client.
     */
    @Override
    public void sendError(int sc, String msg) throws IOException {
    }
    @Override
    public void sendError(int sc) throws IOException {
    }
    /**
     * Redirects are ignored, so flow code cannot send the client away from the quick action
     * result.
     */
    @Override
    public void sendRedirect(String location) throws IOException {
    }
    /**
     * Buffer reset, flush and full reset are no-ops, so wrapped code can neither clear nor commit
     * the real response.
     */
    public void resetBuffer() {
    }
    @Override
    public void flushBuffer() {
    }

    public void reset() {
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
      // A new stream is returned on each call, and every byte written to it is dropped.
      return new ServletOutputStream() {
        @Override
        public void write(int i) throws IOException {
        }
        @Override
        public boolean isReady() {
          // Always reporting ready means non-blocking writers never wait; the write listener is
          // never called.
          return true;
        }
        @Override
        public void setWriteListener(WriteListener writeListener) {

        }
      };
    }

    @Override
    public PrintWriter getWriter() throws IOException {
      // Text written through this writer goes to a null stream and is discarded.
      return new PrintWriter(new NullOutputStream());
    }

  }

  private Flow getFlow(String submissionId, String path, HttpServletRequest request, HttpServletResponse response, final FlowSubmissionService ss, FlowSubmission fs, final Application a, final FlowType flt, Redirector errorRedirector, Tenant tenant, final Subject subject) throws ServletException, IOException {

    Flow flow = null;

    XMLCatalogResolver resolver = ApplicationContainer.getCatalogResolver();
    // createFlow renders its own error through errorRedirector and returns null; initialisation is
    // skipped in that case.
    flow = FlowInstanceService.createFlow(errorRedirector, path, request, response, tenant, a, flt, subject, ss, fs, null, resolver);
    if (flow == null) return null; // error already handled

    String language = request.getParameter("locale");
    // The raw locale parameter, which may be null, is used to initialise the flow.
    FlowInstanceService.initializeFlow(request, flow, language);

    return flow;
  }

  /**
   * Looks up a flow submission and runs the shared checks. Every exception is wrapped in a
   * ServletException, and an unknown id comes back as null with no page written.
   */
  public static FlowSubmission verifyFlowSubmission(final String submissionId, String path, HttpServletRequest request, HttpServletResponse response, final Subject subject, Redirector errorRedirector, Redirector errorRedirector_m, String tenantId, String locale) throws ServletException {

    try {
      FlowSubmissionService service = ApplicationContainer.getFlowSubmissionService();
      // The cast on return holds because verifySubmission returns either null or this same object.
      FlowSubmission fs = service.findById(submissionId);
      return (FlowSubmission) verifySubmission(fs, submissionId, path, request, response, subject, errorRedirector, errorRedirector_m, tenantId, locale);
    }
    catch (Exception ex) {
      throw new ServletException(ex);
    }
  }

  /**
   * Same as verifyFlowSubmission but for plain form submissions, so no cast is needed.
   */
  public static FormSubmission verifyFormSubmission(final String submissionId, String path, HttpServletRequest request, HttpServletResponse response, final Subject subject, Redirector errorRedirector, Redirector errorRedirector_m, String tenantId, String locale) throws ServletException {

    try {
      FormSubmissionService service = ApplicationContainer.getFormSubmissionService();
      FormSubmission fs = service.findById(submissionId);
      return verifySubmission(fs, submissionId, path, request, response, subject, errorRedirector, errorRedirector_m, tenantId, locale);
    }
    catch (Exception ex) {
      throw new ServletException(ex);
    }
  }

  /**
   * Make sure the submission is:
   * 1. not a versioned submission
   * 2. not already locked by another user and 
   * 3. the user performing the task is allowed to access the submission
   * Create and send proper response objects in case of errors
   * @return the submission, null if an error occurred and was handled
   */
  public static FormSubmission verifySubmission(FormSubmission fs, final String submissionId, String path, HttpServletRequest request, HttpServletResponse response, final Subject subject, Redirector errorRedirector_d, Redirector errorRedirector_m, String tenantId, String locale) throws ServletException {

    // The checks run in order: SSO, version, admin bypass, lock, then permissions. Admin access
    // therefore skips both the lock and the ownership checks.
    try {
      // A missing submission returns null without rendering anything, which callers cannot tell
      // apart from an error that was already handled.
      if (fs == null) return fs;

      // When checkSSO returns false, it has already written the response.
      if (!TaskResource.checkSSO(path, request, response, fs, subject))
          return null; // logged out handled properly

      // Submissions with a version cannot be handled from the quick view
      if (fs.getVersion() != null) {
        handleError(path, request, response, 206696, errorRedirector_d, errorRedirector_m, fs.getFormType().getFormTypeId(), locale);
        return null;
      }
      
      //Task accessible from Admin page bypasses locking & ownership
      if (SubmissionsUtil.isAdminAccess(subject, fs))
    	  return fs; 
      
      // The lock holder's identifier is appended to the lock message. The text is translated here
      // with the raw locale parameter, and handleError then translates it again with the resolved
      // locale.
      if (!SubmissionsUtil.verifyNotLocked(locale, fs, subject)) {
        final String message = ObvefenLocaleResolver.translate(request.getParameter("locale"), ObvefenStrings.get(137922056)) + fs.getLockUserIdentifier();
        handleError(path,  request, response, 137922056, message, errorRedirector_d, errorRedirector_m, fs.getFormType().getFormTypeId(), locale);
        return null;
      }

      // The permission check is reached only for non-admin access to an unlocked, unversioned
      // submission.
      if (SubmissionsUtil.verifyPermissions(locale, fs, subject, ApplicationContainer.getFormSubmissionService())) {
        return fs;
      }
      else {
        handleError(path,  request, response, 91012, errorRedirector_d, errorRedirector_m, fs.getFormType().getFormTypeId(), locale);
        return null;
      }
    }
    catch (Exception ex) {
      // IOException and JSONException thrown by handleError are wrapped here as well.
      throw new ServletException(ex);
    }
  }

  /**
   * Passing a null message makes the other overload look up the text from errCode.
   */
  private static void handleError(String path, HttpServletRequest request, HttpServletResponse response, int errCode, Redirector errorRedirector_d, Redirector errorRedirector_m, String selectedTask, String locale) throws ServletException, IOException, JSONException {
    handleError(path,  request, response, errCode, null, errorRedirector_d, errorRedirector_m, selectedTask, locale);
  }

  /**
   * errCode is only used to fetch the text when message is null. Otherwise the given message is
   * translated as it stands.
   */
  private static void handleError(String path, HttpServletRequest request, HttpServletResponse response, int errCode, String message, Redirector errorRedirector_d, Redirector errorRedirector_m, String selectedTask, String locale) throws ServletException, IOException, JSONException {

    if (message == null) {
      message = ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(errCode));
    }
    else {
      message = ObvefenLocaleResolver.translate(locale, message);
    }

    final boolean phone = UserAgents.isPhone(null, request);
    final boolean tablet = UserAgents.isTablet(null, request);
    // Mobile errors set the "error" flag, title, message, back label and back URL, then render the
    // mobile page.
    if ( phone || tablet ) {
      request.setAttribute("error", true);
      request.setAttribute("title", ObvefenLocaleResolver.translate(locale, "Error"));
      request.setAttribute("message", message);
      request.setAttribute("obvefen.back.label", ObvefenLocaleResolver.translate(locale, "Back"));
      UiUtil.setupBackUrl(request, selectedTask, locale, tablet, request.getParameter("_styleId"));
      errorRedirector_m.handle(path, request, response);
    }
    else {
      // Desktop errors write taskAction 2 into the JSON and also set the title and message
      // attributes. This lets the same call work with a JSON result template such as quickView_r
      // or an error page such as quickView_e.
      JSONObject jo = new JSONObject();
      jo.put("taskAction", 2);
      jo.put("taskMessage", message);
      request.setAttribute("quickResponseJson", "y=" + jo.toString());
      request.setAttribute("title", ObvefenLocaleResolver.translate(locale, "Error"));
      request.setAttribute("message", message);
      errorRedirector_d.handle(path, request, response);
    }
  }

}
