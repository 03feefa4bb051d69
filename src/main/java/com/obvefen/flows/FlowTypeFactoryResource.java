/*
 * Serves the web endpoints for listing, uploading and creating flow types within one application.
 * The constructor registers a GET handler and a POST handler. GET either forwards to the upload
 * page or fills request attributes and forwards to the list page. POST either parses a multipart
 * upload and hands its stream to FlowService, or creates a blank flow type and redirects to its
 * editor. Both handlers read the user and application from request attributes set before they run.
 * makeAndAddFlowType builds the new flow type, attaches it to the application and persists the
 * application.
 */
package com.obvefen.flows;

import com.obvefen.flows.service.FlowService;
import com.obvefen.security.Subject;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.PrivateScope;
import com.galranex.forms.core.PublicScope;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.util.DocumentInstantiator;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.util.FlowInstantiator;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.FormWidth;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.adapter.FlowTypeAdapter;
import com.galranex.forms.storage.util.WrapperCreator;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.FormTypeFactoryResource;
import com.galranex.util.Creator;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowTypeFactoryResource extends Resource {

	/**
	 * getFormTypeUrl passes its arguments in this order: context path is index 0, then servlet
	 * path, tenant id, user id and app id. The template starts at {1}, so the URL begins with the
	 * servlet path, e.g. "/s/tn/7/user/3/app/9/flowtype".
	 */
	public static final String FLOWTYPES_URL_TEMPLATE = "{1}/tn/{2}/user/{3}/app/{4}/flowtype";
	private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.flows.FlowTypeFactoryResource");
    
	public static String getFormTypeUrl(HttpServletRequest request, User user, Application app) {
		
		return MessageFormat.format(FLOWTYPES_URL_TEMPLATE,
				request.getContextPath(), request.getServletPath(), user.getTenant().getId(), 
				user.getId(), app.getId());
	}	
    
	/**
	 * listUrl is the forward target for the list page, and uploadUrl is the target for the upload
	 * page and for failed uploads.
	 */
	public FlowTypeFactoryResource(final String listUrl, final String newUrl, final String uploadUrl) {

		handle("GET", new Handler() {
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				// if we got this far, the request context is established
				String edit = request.getParameter("edit");
				// Only the exact string "true" selects the upload page; any other value, or no
				// parameter, shows the list.
				if("true".equals(edit)) {
					// need to upload flow
					new Redirector(uploadUrl).forward().handle(path, request, response);
					return;
				}
				request.setAttribute("current.time.millis", Calendar.getInstance().getTimeInMillis());

				User obvefenTemplatesUser = ApplicationContainer.getTemplatesUser();
				// when available, expose the templates user to the page
				if(obvefenTemplatesUser != null && obvefenTemplatesUser.getApplications().size() > 0) {
					request.setAttribute("templates.user", obvefenTemplatesUser);
				} 
				
				Application app = (Application) request.getAttribute("com.galranex.forms.user.Application");
				FormTypeFactoryResource.setupTemplateParameters(request, app, false);				
				new Redirector(listUrl).forward().handle(path, request, response);			
			}
		});

		// post is a request to create a new one or upload an existing one
		handle("POST", new Handler() {
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			    // Two users are read here: currentUser is passed to FlowService as the uploader,
			    // while the "com.galranex.forms.user.User" attribute is used when clearing the
			    // cache.
			    Subject subject = AuthUtil.getCurrentSubject(request);
			    User currentUser = (User) request.getAttribute("currentUser");
                User user = (User) request.getAttribute("com.galranex.forms.user.User");
				Application application = (Application) request.getAttribute("com.galranex.forms.user.Application");
				String edit = request.getParameter("edit");
				if("true".equals(edit)) {
					// A multipart body means an upload; any other POST with edit=true creates a
					// blank flow type.
					if(request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
						InputStream is = null;
						boolean override = false;
						boolean ignorexsd = false;
						String fileName = null;
		 				// A flag is switched on just by the presence of the override or ignorexsd
		 				// field, whatever its value. If more than one formtype-file item is sent,
		 				// the last one wins. If none is sent, is stays null when it is passed on.
		 				List<FileItem> fileItems = Utilities.parseRequest(request, null);
		 				for(FileItem item: fileItems) {
		 				    if("formtype-file".equals(item.getFieldName())) {
		 				        fileName = item.getName();
		 				        is = item.getInputStream();
		 				    } else if ("override".equals(item.getFieldName())) {
		 				        override = true;
		                    } else if ("ignorexsd".equals(item.getFieldName())) {
                                ignorexsd = true;
		                    } else if ("action".equals(item.getFieldName())) {
		                        // Fields are read in the order they arrive, so an action other
		                        // than "Upload" redirects at once and leaves any later fields
		                        // unexamined.
		                        String action = item.getString("utf-8");
		                        // any action other than 'Upload' goes back to the flowType list
	                            if (!"Upload".equals(action)) {
	                                response.sendRedirect("flowtype");
	                                return;
	                            }
		                    }
		 				}
                        LOGGER.info("Uploading flowType {} (replace={}) ...", fileName, override);
		 				try {
		 				    FormSubmissionService ss = ApplicationContainer.getFormSubmissionService();
		 				    FlowType flt = FlowService.uploadFlowType(subject, ss, currentUser, application, is, 
		 				            override, ignorexsd, ApplicationContainer.isSubmissionDisabled(request));
		 				    // After a successful upload, cached flow data under the temp directory
		 				    // is cleared for this user, application and flow type.
		 				    String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();
		 				    CacheUtil.clearFlowCache(cachePath, user, application, flt);
		 				} catch (IllegalArgumentException e) {
		 				    FlowService.LOGGER.warn("Error uploading form. Got exception: " + e);
		 				    request.setAttribute("message-error", e.getMessage());
		 				    request.setAttribute("override", Boolean.toString(override));
		 					new Redirector(uploadUrl).forward().handle(path, request, response);
		 					return;
		 				} catch (Exception e) {
		 				    FlowService.LOGGER.warn("Error uploading form. Got exception: " + e);
		 				    request.setAttribute("message-error", "The uploaded file does not contain a valid obvefen flow.");
				            request.setAttribute("override", Boolean.toString(override));
		                    new Redirector(uploadUrl).forward().handle(path, request, response);
                            return;
		                }
                        response.sendRedirect("flowtype");
		 				
					} else {
					    // The flow type is created and persisted before the redirect. For id "abc"
					    // and _formTz "-60" the target is
					    // "flowtype/abc?edit=true&_method=post&_formTz=-60", with the timezone
					    // appended as received.
					    FlowType ft = makeAndAddFlowType(user, application);
					    String redirect = "flowtype/" + ft.getId() + "?edit=true&_method=post";
	                    String tzStr = request.getParameter("_formTz");
	                    if (tzStr != null) {
	                        redirect += "&_formTz="+tzStr;
	                    }
						response.sendRedirect(redirect);
					}					
				} else {
					// we should not reach this code unless someone is trying something sneaky.
					throw new ServletException("Internal Error: .../app/{app.id}/flowType POST requires edit=true. We should not get here.");
				}
			}
		});
	}
	
	/*
	 * Make a Flow Type and add it to the Application
	 */
    public static FlowType makeAndAddFlowType(User user, Application application) {
        // All optional settings are null, so the flow type gets a generated name and keeps its
        // defaults.
        return makeAndAddFlowType(user, application, null, null, null, null, null);
    }

    public static FlowType makeAndAddFlowType(User user, Application application,
        String name, String description, Boolean isPublic, PublicScope scope, PrivateScope privateScope) {
        String id = UUIDGenerator.generateUUID();
        // An empty name is replaced just like a null one; a counter of 5 gives "Flow 5". Each
        // later optional argument overrides the default only when it is non-null.
        if (name == null || name.length() == 0) {
            name = "Flow " + UserUtil.getUniqueCounter(user);
        }
        FlowType flowType = makeFlowType(user, id, name);
        
        if (description != null) {
            flowType.setDescription(description);
        }
        if (isPublic != null) {
            flowType.setPublic(isPublic);
        }
        if (scope != null) {
            flowType.setScope(scope);
        }
        if (privateScope != null) {
            flowType.setPrivateScope(privateScope);
        }

        flowType.setWidth(FormWidth.WIDE_LITERAL);
        
        // The new default flow starts with one document, built from the flow type's from-scratch
        // document type.
        Flow f = FlowInstantiator.newInstance(flowType);
        flowType.setDefaultFlow(f);

        Document document = DocumentInstantiator.newInstance(FormsUtil.findFromScratchDocumentType(flowType));        
        f.getDocumentSet().getDocuments().add(document);
        
        // The wrapper is created for this user and added to the application's flow types. The flow
        // type is registered with the adapter before the whole application is saved, so the saved
        // application already contains the new entry.
        FlowTypeWrapper fw = WrapperCreator.createFlowTypeWrapper(user);
        fw.setFlowType(flowType);

        application.getFlowTypes().add(fw);
        FlowTypeAdapter.INSTANCE.register(flowType);
        PersisterManager.getPersister().save(application);
        
        return flowType;
    }
    
    private static FlowType makeFlowType(User user, String id, String name) {
        FlowType flowType = Creator.createFlowType(id, 2, name);
        // The flow type is stamped with the version reported by ApplicationContainer, and its
        // default deploy state comes from the user's tenant.
        flowType.setObvefenVersion(ApplicationContainer.getObvefenVersion());
        setFlowTypeDefaultDeployState(user, flowType);
        flowType.setStyle(FormTypeFactory.eINSTANCE.createStyleType());
        return flowType;
    }
    
    private static void setFlowTypeDefaultDeployState(User user, FlowType flowType) {
        // With a null user, the deploy state is left as Creator set it.
        if (user != null) {
            FlowTypeCopyResource.setFlowTypeDefaultDeployState(user.getTenant(), flowType);
        }
    }
    
}
