/*
 * Builds and registers running flow instances for a flow type and prepares their locale,
 * configuration and parameters. The request-driven createFlow takes one of two paths. It either
 * opens an empty flow seeded from request parameters, posted multipart documents and init
 * documents, or rebuilds one from a given or stored submission. Both paths record contextual
 * values in the flow's GenericBucketAdapter, mark the flow running and put a FlowHolder into the
 * CollectionManager cache, while failures during submission loading go through
 * handleInitializationError, which writes the response and makes createFlow return null.
 * initializeFlow is a separate step that resolves the flow's locale and fills its parameter
 * resolver from the flow and the request's subject.
 */
package com.obvefen.flows.service;

import com.obvefen.flows.util.FlowParameterResolver;
import com.obvefen.flows.util.FlowsUtil;
import com.obvefen.http.HttpClientHolder;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.locale.LocaleInfo;
import com.obvefen.security.Subject;
import com.galranex.cache.FlowHolder;
import com.galranex.forms.action.type.ErrorActionType;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.State;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.locale.FlowLocaleResolver;
import com.galranex.forms.locale.FlowTypeLocaleResolver;
import com.galranex.forms.service.FormInstanceService;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.instance.SignatureSubmission;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.submission.util.IllegalSubmissionAccessException;
import com.galranex.forms.submission.util.SubmissionParseException;
import com.galranex.forms.submission.util.UnknownUserAccessingAssignedTaskException;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.ConfigurationUtil;
import com.galranex.forms.ui.util.GetInitDocumentSet;
import com.galranex.forms.ui.util.MultipartDocumentSet;
import com.galranex.forms.ui.util.UiUtil;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.util.DocumentsUtil;
import com.galranex.forms.util.FormRuleListener;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.RuleObserver;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.PublicGuardFilter;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.ParameterDecoratedResolver;
import com.galranex.util.ValueResolver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.util.XMLCatalogResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple class that houses flow instance related initialization logic.
 */
public class FlowInstanceService {
  
  public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.flows.FlowInstanceService"); 
  private static final Logger LOG    = LoggerFactory.getLogger("com.obvefen.flows.service.FlowInstanceService");
  
  /**
   * Builds a flow from an already parsed submission without a request; any failure during
   * initialization is rethrown wrapped in a RuntimeException.
   */
  public static Flow createFlow(FlowType flowType, FlowSubmission fSubmission) {
    Flow flow = FlowService.createFlow(flowType);
    GenericBucketAdapter ba = GenericBucketAdapter.get(flow);
        try {
          // initialize control values from submitted data
          flow = FlowsUtil.initializeFlowFromSubmission(flow, fSubmission, ApplicationContainer.getCatalogResolver());
          initializeFlowAdapter(ba, fSubmission);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
    
    return flow;
  }
  
  /**
   * Returns the registered flow, or null once an error page, redirect or not-allowed response has
   * already been written for this request.
   */
  public static Flow createFlow(Redirector errorRedirector, String path, HttpServletRequest request, HttpServletResponse response, Tenant tenant, Application application, FlowType flowType, Subject subject, FlowSubmissionService ss, FlowSubmission fsIn, String extId, XMLCatalogResolver resolver) throws ServletException, IOException {
    Flow flow = FlowService.createFlow(flowType);

    if (extId != null && extId.length() > 0) {
      flow.setExtId(extId);
    }

    // With _test=true a trace-level FormRuleListener is created, but only when
    // FormRuleListener.get finds none for this flow.
    if ("true".equals(request.getParameter("_test"))) {
        if (FormRuleListener.get(flow) == null) {
            new FormRuleListener(flow,RuleObserver.LogLevel.TRACE);
        }
    }

    // Posted documents, signatures and the data field are all read from the multipart body before
    // cleanup is called below.
    MultipartDocumentSet multiPartDocSet = new MultipartDocumentSet(request, resolver);
    DocumentSet initialDocSet = multiPartDocSet.getDocumentSet(flowType, flowType.getDocumentTypeSet()); 
    
    List<SignatureSubmission> signatures = multiPartDocSet.getSignatures();
    String data = multiPartDocSet.getData();
    
    multiPartDocSet.cleanup();

    Map<String, String[]> parameters = new HashMap<String, String[]>(request.getParameterMap());
    if (data != null) {
      parameters.put("_data", new String[] {data});
    }
    // Copying the request parameters again after _data means a plain request parameter named _data
    // takes precedence over the multipart data field.
    parameters.putAll(request.getParameterMap());

    
    GenericBucketAdapter ba = GenericBucketAdapter.get(flow);
    
    String submissionId = FormInstanceService.getString(request.getParameter("_submission"));
    String formId       = FormInstanceService.getString(request.getParameter("_fid"));
    String override     = FormInstanceService.getString(request.getParameter("_override"));
    
    // No given submission, no _submission id and no _fid means a brand-new flow; any one of them
    // switches to loading an existing submission.
    if (fsIn == null && submissionId == null && formId == null) {
      // no submission, just open an empty flow 
      ba.setValue("revision", new Integer(0));
      
      // Request parameters, including _data when present, seed the control values of the fresh
      // flow.
      FlowsUtil.initializeFlowFromParameterData(flow, parameters);
      
      String baseUrl = ApplicationContainer.getBaseUrl(request) + '/';
      // read init documents
      GetInitDocumentSet docSetGetter = new GetInitDocumentSet(HttpClientHolder.getHttpClient(), resolver, baseUrl);
      DocumentSet initDocSet = docSetGetter.getDocumentSet(application, flow, subject);
      // Init documents become the document set outright when nothing was posted, and are otherwise
      // merged into the posted set.
      if (initDocSet != null) {
        if (initialDocSet == null) {
          initialDocSet = initDocSet;
        } else {
          FormInstanceService.mergeDocumentSets(initialDocSet, initDocSet);
        }
      }
      

      if (initialDocSet != null) {
          DocumentsUtil.mergeDocuments(initialDocSet, flow.getDocumentSet());
          // the posted files and signature images: mergeDocuments takes only the documents
          flow.getDocumentSet().getAttachments().addAll(initialDocSet.getAttachments());
      }
      
      ba.setValue("signedLockedControls", signatures);
      
      String readonly = request.getParameter("_readonly");
      // In this branch readonly is set only when _readonly is exactly true; otherwise the adapter
      // key is left unset.
      if ( "true".equals(readonly)) {
        ba.setValue("readonly",Boolean.TRUE);
      }
    } else {
      String readonly = request.getParameter("_readonly");
      String editOnly = request.getParameter("_editonly");
      
      FlowSubmission fs = null;
      try {
          // The subject passed in is replaced by the one AuthUtil resolves from the request's API
          // key for this flow id, and that replacement is also what the FlowHolder stores later.
          subject = AuthUtil.getSubjectApiKey(request, flow.getId(), null);
          
          // initialize control values from submitted data
           fs = FlowsUtil.initializeFlowFromSubmission(flow, fsIn, ss, 
             submissionId, formId, resolver, subject, "true".equals(readonly), "true".equalsIgnoreCase(override));
      } catch (IllegalSubmissionAccessException e) {
          // Each failure renders its error through handleInitializationError and returns null; the
          // two known exception types carry their own error code, while any other exception uses a
          // fixed code.
          handleInitializationError(errorRedirector, path, request, response, application, flowType, flow, e, e.getErrCode());
          return null;
      } catch (SubmissionParseException e) {
          handleInitializationError(errorRedirector, path, request, response, application, flowType, flow, e, e.getErrCode());
          return null;
      } catch (Exception e) {
          handleInitializationError(errorRedirector, path, request, response, application, flowType, flow, e, 68764420);
          return null;
      }
      
      // A null submission means it could not be retrieved, so the FlowHolder cached under this
      // tenant and flow id is removed before the error is shown.
      if (fs == null) {
        // error while retrieving submission
        // remove FlowHolder from the cache
        CollectionManager.get().remove(subject, FlowHolder.class, tenant.getId(), flow.getId()); 
        handleInitializationError(errorRedirector, path, request, response, application, flowType, flow, null, 137922056);
        return null;
      }
      
      // Request parameters are applied only after the submission has filled the flow.
      FlowsUtil.initializeFlowFromParameterData(flow, parameters);
      
      String nextActivityTypeId = request.getParameter("nextActivityTypeId");
      
      // nextActivityTypeId is matched against each activity's id or its type name; the first match
      // becomes current, and with no match the current activity stays as it is.
      if (nextActivityTypeId != null && nextActivityTypeId.length() > 0) {
        Iterator i = flow.getActivities().iterator();
        while (i.hasNext()) {
          Activity a =  (Activity)i.next();
          ActivityType at = a.getType();
          
          if (a.getId().equals(nextActivityTypeId) || at.getName().equals(nextActivityTypeId)) {
            flow.setCurrent(a);
            break;
          }
        }
      }
      
      // initialize contextual fields based on submission
      initializeFlowAdapter(ba, fs);
      
      // Unlike the new-flow branch, both readonly and editonly are always written here, each true
      // only for the exact value true.
      if ( "true".equals(readonly)) {
        ba.setValue("readonly",Boolean.TRUE);
      } else {
        ba.setValue("readonly",Boolean.FALSE);
      }
      ba.setValue("editonly","true".equals(editOnly));
    }
    
    flow.setCurrentState(State.RUNNING_LITERAL);
    
    String referrer = request.getParameter("_referrer_url");
    // Referrer and iframe id are kept only when non-empty.
    if (referrer != null && referrer.length() > 0) {
      ba.setValue("_referrer_url", referrer);
    }
    
    String iframeId = request.getParameter("_iframe_id");
    if (iframeId != null && iframeId.length() > 0) {
      ba.setValue("_iframe_id", iframeId);
    }

    // Registering the FlowHolder in the cache is the last step and is reached only on success.
    CollectionManager.get().put(new FlowHolder(flow, flow.getExtId(), flowType, 
        subject, tenant, application.getOwner(), application)); 
    
    return flow;
  }
  
  /**
   * Copies submission metadata into the adapter; a submission in the SUBMITTED state starts a new
   * revision, so revision 3 becomes 4, while any other state keeps 3.
   */
  private static void initializeFlowAdapter(GenericBucketAdapter ba, FlowSubmission fs) {
  	ba.setValue("createDate", fs.getCreated());
  	ba.setValue("formId", fs.getFormId());    
    if (fs.getState() == FormSubmissionState.SUBMITTED_LITERAL) {
      ba.setValue("revision", fs.getRevision().intValue()+1);
    } else {
      ba.setValue("revision", fs.getRevision());
    }
    ba.setValue("submissionAction", fs.getAction());
    ba.setValue("task.description", fs.getTaskDescription());
    ba.setValue("task.summary", "No summary: using title for now. " + fs.getTaskDescription());
  }


  /**
   * Initializes the flow based on request headers
   * and user preferences
   * 
   * @param request
   * @param flow
   */
  public static void initializeFlow( HttpServletRequest request, Flow flow, String language) {
      FlowType flowType = flow.getType();
      
      // The requested language is set only if the flow type has a resource bundle for it.
      if (FlowTypeLocaleResolver.adapt(flowType).getResourceBundle(language) != null) {
          FlowLocaleResolver.get(flow).setLocale(language);
      } else {
          FlowLocaleResolver.get(flow).setLocale(null);  // fallback to requestor's locale
      }

      // LocaleInfo is computed once per request and shared through the localeInfo request
      // attribute, so a later call in the same request reuses it.
      LocaleInfo localeInfo = (LocaleInfo)request.getAttribute("localeInfo");

      if (localeInfo == null) {
          // create LocaleInfo and store into the request scope.
          localeInfo = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(),language);
          request.setAttribute("localeInfo", localeInfo);
      }

      // apply the final locale from the LocaleInfo
      FlowLocaleResolver.get(flow).setLocale(localeInfo.getLocalePrefString());
      FlowLocaleResolver.get(flow).setBrowserLocale(localeInfo.getResolvedLocale());
      
      // The subject resolved here drives both the instance configuration and the subject
      // parameters added below.
      Subject subject = FormInstanceService.getSubject(flow, flowType, null, request);

      ConfigurationUtil.setupInstance(request, flow, subject);
      UserAgents.updateConfigurationAdapterWithPhoneOrIPad(
              ConfigurationAdapter.get(flow), request);

      FlowParameterResolver paramResolver = FlowParameterResolver.get(flow);

      // Flow-derived parameters are set first, then the subject's parameters are added to the same
      // resolver.
      FlowParameterResolver.setParameters(paramResolver, flow);
      FormInstanceService.setSubjectParameters(subject, paramResolver);

      // The base URL always ends with '/' before it is exposed as _obvefen_base_url.
      String baseUrl = ApplicationContainer.getBaseUrl(request) + '/';
      if (baseUrl != null) {
        paramResolver.setParameter("_obvefen_base_url", baseUrl);
      }
  }

  /**
   * Writes the response for a failed initialization: a not-allowed page for an unknown user on an
   * assigned task, a redirect when the flow type's error action asks for one, and the standard
   * error page otherwise.
   */
  public static void handleInitializationError( Redirector errorRedirector, String path, HttpServletRequest request, HttpServletResponse response,
      Application application, FlowType flowType, Flow flow, Exception e, int errCode) throws IOException, ServletException {

    if (e != null) 
        LOG.error("Could not create flow: " + e.getMessage());
    
    // The current user and the user the task is assigned to are both read from request attributes.
    if (e instanceof UnknownUserAccessingAssignedTaskException) {
      User unknownUser    = (User)request.getAttribute("currentUser");
      User assignedToUser = (User)request.getAttribute("com.galranex.forms.user.User");
      PublicGuardFilter.handleNotAllowed(path, request, response, unknownUser, assignedToUser, ObvefenStrings.get(91012));
    } else {
      String title = "Error";
      
      // IllegalSubmissionAccessException should already be translated.
      String message = (e instanceof IllegalSubmissionAccessException) ? e.getMessage() : 
          ObvefenLocaleResolver.translate(FlowsUtil.getLocale(flow), ObvefenStrings.get(errCode));

      // An error action of value 1 with a non-empty message replaces the text with that translated
      // template, resolved with the default message available as _obvefen_root_cause_msg; value 0
      // with a non-empty URL redirects and returns without an error page; anything else keeps the
      // default message.
      ErrorActionType eat = flowType.getErrorAction();
      if (eat != null) {
        Map<String, String> extraParams = new HashMap<String, String>(1);
        // The default message is exposed to templates and URLs as _obvefen_root_cause_msg.
        extraParams.put("_obvefen_root_cause_msg", message);
        ValueResolver augmentedResolver = new ParameterDecoratedResolver(FlowParameterResolver.get(flow), extraParams);

        if ((1 == eat.getAction().getValue()) && 
        	(eat.getMessage() != null) && (eat.getMessage().length() > 0)) {
          message = ObvefenLocaleResolver.translate(FlowsUtil.getLocale(flow), eat.getMessage());
          message = FormsUtil.resolveTemplate(message, augmentedResolver);
        } 
        else if (0 == eat.getAction().getValue() && 
          (eat.getUrl() != null) && (eat.getUrl().length() > 0)) {
      
          // The URL is built from the application's document action base URL and the request base
          // URL, then resolved against the flow parameters plus _obvefen_root_cause_msg.
          String url = FormsUtil.getUrl(eat.getUrl(), application.getDocActionBaseURL(), ApplicationContainer.getBaseUrl(request)+ '/');
          url = FormsUtil.resolveUrl(url, augmentedResolver);
          response.sendRedirect(url);
          return;
        }
        
      }

      // Title, message and task.disable are placed on the request before UiUtil.handleError
      // renders the error.
      request.setAttribute("obvefen.app.error.title", title);
      request.setAttribute("obvefen.app.error.message",message);
      request.setAttribute("task.disable", true);
      UiUtil.handleError(path, request, response, message, null, title, null);
    }
  }
}
