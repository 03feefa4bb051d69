/*
 * Finds the flow instance named by a request attribute and either sends the request to an error
 * page or runs the rest of the filter chain with that flow published on the request. The cache
 * lookup prefers the copy being edited over the in-use copy. For edit requests with no cached
 * flow, it sends the caller to the flow type loading URL. While the chain runs, the filter holds
 * the flow's monitor, sets logging context keys, the tracking id and the locale, and restores the
 * logging keys and tracking id afterwards.
 */
package com.obvefen.flows;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.locale.LocaleInfo;
import com.obvefen.security.Subject;
import com.galranex.cache.FlowHolder;
import com.galranex.cache.FlowTypeHolder;
import com.galranex.forms.core.DeviceFilter;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.FormActivity;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.locale.FlowLocaleResolver;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.MDCUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadFlowFilter extends DeviceFilter {
	/**
	 * Name of the request attribute that an earlier stage filled with the flow id.
	 */
	private String flowIdAttribute;
	/**
	 * Name of the request attribute under which the loaded flow is published for later handlers.
	 */
	private String flowAttribute;
	/**
	 * Receives any request whose flow cannot be found, after the error title and message have been
	 * set.
	 */
	private Redirector errorRedirector;
	
	private static final Logger LOG =
        LoggerFactory.getLogger(LoadFlowFilter.class);
    
	public LoadFlowFilter(String flowIdAttribute,
		                  String flowAttribute,
		                  Redirector errorRedirector) {
		this.flowIdAttribute = flowIdAttribute;
		this.flowAttribute = flowAttribute;
		this.errorRedirector = errorRedirector;
	}

	protected void handle(String path,
                          HttpServletRequest request,
                          HttpServletResponse response)
	throws ServletException, IOException {
		Tenant tenant = 
			(Tenant)request.getAttribute(Tenant.class.getName());
		Application application = 
			(Application)request.getAttribute(Application.class.getName());
		// The subject scopes both cache lookups below, so one must exist before any lookup.
		Subject subject = AuthUtil.getCurrentSubject(request);
		if (subject == null) {
			// Must be api key auth. Use the default tenant for this one.
			subject = AuthUtil.getSubjectApiKeyDefaultTenant(request, null, null);
		}
		
		String flowId = (String)request.getAttribute(flowIdAttribute);
		Flow flow = null;
		// The editing copy is looked up first, so when both copies are cached the edited version
		// wins over the in-use one.
		FlowTypeHolder editingHolder = 
			(FlowTypeHolder)CollectionManager.get().get(subject, FlowTypeHolder.class, tenant.getId(), flowId);
		if(editingHolder != null) {
			flow = editingHolder.getValue(application);
		} else {
			//check to see if an in-use copy exists
			FlowHolder usingHolder = 
				(FlowHolder)CollectionManager.get().get(subject, FlowHolder.class, tenant.getId(), flowId);		
			if(usingHolder != null) {
				flow = usingHolder.getValue(application);
			}
		}
		
		// Only edit requests whose typeId matches one of the application's flow types take this
		// reload path; any other miss falls through to the generic not-found error below.
		if (flow == null && "true".equals(request.getParameter("edit"))) {
			String typeId = request.getParameter("typeId");
			if (typeId != null) {
				for (Object o : application.getFlowTypes()) {
					FlowTypeWrapper ftw = (FlowTypeWrapper)o;
					if (ftw != null && ftw.getFlowType() != null && typeId.equals(ftw.getFlowType().getId())) {
						//flow not in cache - redirect to form type json loading page that will check for updated version in db
						String url = FlowTypeFactoryResource.getFormTypeUrl(request, application.getOwner(), application);
						String locale = request.getParameter("locale");													
						// Three outcomes: an embedded request gets the application error page, a
						// commit gets a message page with a continue link to the loading URL, and
						// anything else is redirected straight to that URL.
						if ("true".equals(request.getParameter("embed"))) {
							request.setAttribute("embed", "true");
							request.setAttribute("obvefen.app.error.title", ObvefenLocaleResolver.translate(locale, "Error"));
							request.setAttribute("obvefen.app.error.message", ObvefenLocaleResolver.translate(locale,ObvefenStrings.get(206708)));
							LOG.error ("ERROR: flowId " + flowId
									+ " applicationId " + application.getId()
									+ " tenantId " + tenant.getId() 	
									+ " owner " + ((User)request.getAttribute(User.class.getName())).getId()
									+ " Error " + ObvefenLocaleResolver.translate(locale,ObvefenStrings.get(206708)));
							
							Redirector rd = new Redirector("/WEB-INF/xsl/app/appError.xsl");
							rd.forward().handle(null,request, response);
						} else if ("Commit Changes".equals(request.getParameter("actionType"))) {
							request.setAttribute("locale", locale);
							request.setAttribute("message-error", ObvefenLocaleResolver.translate(locale, "Error"));
							request.setAttribute("message-error-detail", ObvefenLocaleResolver.translate(locale,ObvefenStrings.get(206708)));
							// The continue link gets the context path prepended, while the plain
							// redirect below hands url to Redirector unchanged.
							request.setAttribute("continueUrl",request.getContextPath() + url);
							LOG.error ("ERROR: flowId " + flowId
									+ " applicationId " + application.getId()
									+ " tenantId " + tenant.getId() 	
									+ " owner " + ((User)request.getAttribute(User.class.getName())).getId()
									+ " Error " + ObvefenLocaleResolver.translate(locale,ObvefenStrings.get(206708)));
							Redirector rd2 = new Redirector("/WEB-INF/xsl/core/messageerror.xsl");
							rd2.forward().handle(path,request, response);
				    	} else {
				    		new Redirector(url).redirect().handle(path,request, response);
				    	}
						// Stops at the first matching flow type; the chain is not run for this
						// request.
						return;
					}
				}
			}
		}
		
		// The error text is set both as request attributes and as response headers, so it is
		// available to the error page and to the response's reader.
		if(flow == null) {
			String locale = request.getParameter("locale");													
			request.setAttribute("obvefen.app.error.title", ObvefenLocaleResolver.translate(locale, "Error"));
			request.setAttribute("obvefen.app.error.message", ObvefenLocaleResolver.translate(locale,ObvefenStrings.get(16536)));
			response.setHeader("obvefen.app.error.title", ObvefenLocaleResolver.translate(locale,"Error"));
			response.setHeader("obvefen.app.error.message", ObvefenLocaleResolver.translate(locale,ObvefenStrings.get(16536)));
			errorRedirector.handle(path, request, response);
			return;
		}
        
        // Exposes the current form separately when the flow is at a form step, so templates need
        // not unwrap the flow.
        if(flow.getCurrent() instanceof FormActivity) {
            request.setAttribute("form", ((FormActivity)flow.getCurrent()).getForm());
        }
		
		// The flow comes from a shared cache and its locale is changed below, so locking on it
		// makes concurrent requests for the same flow take turns.
		synchronized(flow) {
			request.setAttribute(flowAttribute, flow);

            // the tracking id is restored after the chain has run
	        String oldTrackingId = 
	        (String)request.getAttribute("obvefen.forms.tracking.id");
	   
	        // MDCUtil.set returns the previous value; each one is restored in the finally block so
	        // outer code keeps its own logging context.
	        String oldId = MDCUtil.set("flow.id", flowId);
	        String oldFlowTypeId = MDCUtil.set("flowtype.id", flow.getType()!=null?flow.getType().getId():null);
	        String oldTypeId = MDCUtil.set("type.id", flow.getType()!=null?flow.getType().getId():null);
	        String oldTypeName = MDCUtil.set("type.name", flow.getType()!=null?flow.getType().getName():null);
	        try {
	    		FlowType ft = flow.getType();        
		        // The tracking id is replaced only when the flow type has a non-empty one;
		        // otherwise the value already on the request stays in place.
		        if(ft != null && ft.getTrackingId() != null && ft.getTrackingId().length() > 0) {
		            request.setAttribute("obvefen.forms.tracking.id", ft.getTrackingId());
		        }
	            // this is different from the forms DeviceFilter - since in flows 
	            // the devices can be changed on each screen
	            setDevice(ConfigurationAdapter.get(flow), request);
	        	// Locale precedence is the locale stored on the flow, then the locale request
	        	// parameter, which is also saved back onto the flow.
	        	String locale = FlowLocaleResolver.get(flow).getLocale();
	        	// put the locale into the request so the xform template can pick it up
	        	if(locale != null && locale.length() > 0) {
	        		request.setAttribute("locale", locale);
	        	} else {
	        		locale = 
	        			request.getParameter("locale");
	        		if(locale !=null && locale.length() > 0 ) {
	        			request.setAttribute("locale", locale);			        		
	        			FlowLocaleResolver.get(flow).setLocale(locale);
	        		}
	        	}
				// A LocaleInfo set earlier in the request is reused; otherwise one is built from
				// the browser locale and the chosen locale, which may still be null.
				LocaleInfo localeInfo = (LocaleInfo)request.getAttribute("localeInfo");
				if(localeInfo == null) {
					localeInfo = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(),locale);
					request.setAttribute("localeInfo", localeInfo);
				} 
	        	// Whatever locale was chosen above is replaced on the flow by the resolved
	        	// preference string.
	        	FlowLocaleResolver.get(flow).setLocale(localeInfo.getLocalePrefString());
				FlowLocaleResolver.get(flow).setBrowserLocale(localeInfo.getResolvedLocale());
	        	// Downstream handlers run while the lock, logging keys and locale are all in
	        	// place.
	        	super.handle(path, request, response);
	        } finally {
		        // Runs even if the chain throws; when there was no earlier tracking id, the
		        // attribute is set back to null.
		        request.setAttribute("obvefen.forms.tracking.id", oldTrackingId);
	        	MDCUtil.reset("type.name", oldTypeName);
	        	MDCUtil.reset("type.id", oldTypeId);
	        	MDCUtil.reset("flowtype.id", oldFlowTypeId);
	   		    MDCUtil.reset("flow.id", oldId);
	        }
		}
	}
}
