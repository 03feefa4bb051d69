package com.galranex.forms.web;

import com.obvefen.metrics.SessionMetrics;
import com.obvefen.security.Subject;
import com.galranex.cache.FlowHolder;
import com.galranex.cache.FormHolder;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Tenant;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class AuthResource extends Resource {
  
  @Autowired
  private SessionMetrics sessionMetrics;

  public AuthResource(final Redirector authRedirector,
      final String currentUserAttribute,
      final String appUserAttribute,
      final String userAttribute) {
    super();
    
    /**
     * GET sends an auth status response,
     * indicating the current state of authentication.
     * 
     * The request parameter "state" encodes the json object
     * {
     *   id: <formId>,
     *   flowId: <flowId>,
     *   userName: <username>,
     *   password: <password>
     *   tenantId: <tenantId> (only used with username/password)
     * }
     * 
     * If parameter "action" equals "logout", the current user subject
     * is killed.
     * 
     * If no action is requested and the user is logged in
     * returns status OK.
     * 
     * If parameters "userName" and "password" are present, try to
     * log in with the given username and password.
     * 
     * Otherwise, if a flow id is passed in it will look for the
     * matching flow, else if a form id is passed in it will look
     * for the matching form and report an unknown resource
     * if it is not found.
     */
    handle("GET",new Handler() {
      public static final String LOGOUT_ACTION = "logout";
      
      public void handle(String path,
          HttpServletRequest request,
          HttpServletResponse response)
      throws ServletException, IOException {
      	try {
      		Subject subject = null;
      		// an incoming state implies login via userName/password or a resource lookup
          JSONObject state = null;
      		String stateParameter = request.getParameter("state");
      		if (stateParameter != null && stateParameter.length() > 0) {
            state = new JSONObject(stateParameter);
            String id = state.optString("id");
            subject = AuthUtil.getSubjectApiKey(request, id);
      		}
          
      	  if (subject == null) {
      		  subject = AuthUtil.getSubjectApiKey(request, "auto-login-resource-id", null);
      	  }
      		
          String action = request.getParameter("action");
          if (LOGOUT_ACTION.equals(action)) {
            NotPublicGuardFilter.killCurrentUserSubject(request, subject);
            AuthUtil.sendStatusResponse(request, response, null, AuthUtil.makeAuthStatus(4), subject);
            return;
          }
          // succeed if we are already logged in
          if (subject != null && (subject.isAuthenticated())) {
            //Success
            AuthUtil.sendStatusResponse(request, response, null, AuthUtil.makeAuthStatus(4), subject);
            return;
          }
          if (stateParameter == null || stateParameter.length() <= 0) {
              //no login or id specified, say not logged in
              AuthUtil.sendStatusResponse(request, response, null, AuthUtil.makeAuthStatus(2), subject);
              return;     	  
          }
          
          // not logged in, we will try and log in
          // and fail or succeed as appropriate
          String username = state.optString("userName");
          String password = state.optString("password");
          String tenantId = state.optString("tenantId");
          //If we have a username and password on this hit
          if (username != null && username.length() > 0 &&
          	password != null && password.length() > 0) {
	            
	            int status = LoginResource.doLogin(request, (ApplicationContainer)getContainer(),
	                "currentUser",
	                "obvefenUser",
	                username,
	                password,
	                tenantId,
	                sessionMetrics);
	
	            if (status != 0) {
	              // failure to log-in, specify the reason
	              if (status == 100) {
	                AuthUtil.sendStatusResponse(request, response, null, 
	                		  AuthUtil.makeAuthStatus(128),subject);
	                return;
	              } 
	              if (status == 4) {
	                AuthUtil.sendStatusResponse(request, response, null,
	                		  AuthUtil.makeAuthStatus(32),subject);
	                return;
	              }
	              //Generic Fail message
	              AuthUtil.sendStatusResponse(request, response, null,
	            		  AuthUtil.makeAuthStatus(8), subject);
	              return;
	            } else {
	              //logged in, send OK with the new current subject
	              subject = AuthUtil.getCurrentSubject(request);
	              AuthUtil.sendStatusResponse(request, response, null, AuthUtil.makeAuthStatus(4),subject);
	              subject.setAnonymous(false);
	              return;
	            }
          } else {
            Tenant tenant = (Tenant)request.getAttribute("com.galranex.forms.user.Tenant");
            //If we have a flowId look up the flow
            String id = state.optString("flowId");
            if (id != null && id.length() > 0) {
              //Get the instance from the store
              FlowHolder usingHolder = (FlowHolder)CollectionManager.get().get(subject,
                  FlowHolder.class, tenant.getId(), id);
              
              if (usingHolder == null){
                AuthUtil.sendStatusResponse(request, response, null, AuthUtil.makeAuthStatus(256), subject);
                return;
              }
              AuthUtil.sendStatusResponse(request, response, null, AuthUtil.makeAuthStatus(2), subject);
              return;
            }
            id = state.optString("id");
            if (id != null && id.length() > 0) {
              FormHolder formHolder = (FormHolder)CollectionManager.get().get(subject,
                  FormHolder.class, tenant.getId(), id);
              if (formHolder == null) {
                AuthUtil.sendStatusResponse(request, response, null, AuthUtil.makeAuthStatus(256),subject);
              } else {
                AuthUtil.sendStatusResponse(request, response, null, AuthUtil.makeAuthStatus(2),subject);
              }
              return;
            }
            //We have nothing
            AuthUtil.sendStatusResponse(request, response, null, AuthUtil.makeAuthStatus(2),subject);
            return;
          }
      	} catch (JSONException e) {
          throw new ServletException(e);
        } catch (Exception e) {
          throw new ServletException(e);
        }
      }
    });
    
    handle("POST",new Handler() {
      public void handle(String path,
          HttpServletRequest request,
          HttpServletResponse response)
      throws ServletException, IOException {
        if (ApplicationContainer.isShowLoginTenant()) {
          request.setAttribute("showLoginTenant", true);
        }
      	authRedirector.handle(path, request, response);
      }
    });
    
  }
}
