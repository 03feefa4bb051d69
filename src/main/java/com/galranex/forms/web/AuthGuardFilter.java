/*
 * Guards a request and either passes it on with super.handle or refuses it with handleNotAllowed.
 * The HTTP method is checked first. Then a Public resource is read from a request attribute: forms
 * being edited and form types requested with edit=true pass at once. Non-public resources need USE
 * permission for the current subject. Public resources whose type is a ControlledType with
 * non-blank roles need an authenticated API-key subject holding one of those roles. Without a
 * resource, an authenticated API-key subject is needed, and it must belong to the request's tenant
 * unless it is an administrator.
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.Subject;
import com.obvefen.security.util.SecuredUtil;
import com.galranex.forms.core.BaseNode;
import com.galranex.forms.core.ControlledType;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.Public;
import com.galranex.forms.core.Type;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.security.Operation;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter that lets a request through for a public resource
 * as well as for a properly authenticated subject.
 */
public class AuthGuardFilter extends Filter {

  /**
   * Name of the request attribute holding the guarded resource; when null, no resource is looked
   * up and every request goes through the API-key branch.
   */
  private String publicAttribute;
  /**
   * Null allows every HTTP method.
   */
  private String[] methods;
  private String messageError =  ObvefenStrings.get(91012);
  /**
   * False unless set by the three-argument constructor, so refusals redirect to login by default.
   */
  private boolean isBasicAuth;
  /**
   * Id used for the API-key lookup when the resource is not a BaseNode; only the single-argument
   * constructor sets it.
   */
  private String resourceId;

  /**
   * Leaves publicAttribute and methods null, so any method is accepted and only the API-key branch
   * applies.
   */
  public AuthGuardFilter(String resourceId) {
    this.resourceId = resourceId;
  }
  public AuthGuardFilter(String publicAttribute, String[] methods) {
    this.publicAttribute = publicAttribute;
    this.methods = methods;
  }
  public AuthGuardFilter(String publicAttribute, String[] methods, boolean isBasicAuth) {
    this.publicAttribute = publicAttribute;
    this.methods = methods;
    this.isBasicAuth = isBasicAuth;
  }
  
  /**
   * Delegates first and then overrides the message, so passing null keeps the default localized
   * message.
   */
  public AuthGuardFilter(String publicAttribute, String messageError, String[] methods) {
    this(publicAttribute, methods);
    if (messageError != null) {
      this.messageError = messageError;
    }
  }

  @Override
  protected void handle(String path,
      HttpServletRequest request,
      HttpServletResponse response)
  throws	ServletException, IOException {
      // The method check comes before all other checks, so a disallowed method is refused even for
      // an editing form or a public resource.
      if (!isAllowedMethod(request.getMethod())) {
        handleNotAllowed(path, request, response, messageError);
        return;
      }
      Public publicable = null;
      if (publicAttribute != null) {
        publicable = (Public)request.getAttribute(publicAttribute);
      }      
      // Forms being edited skip every authentication and role check.
      if (publicable instanceof Form && FormsUtil.isEditing((Form)publicable)) {
        super.handle(path, request, response);
        return;
      }

      if (publicable instanceof FormType && "true".equals(request.getParameter("edit"))) {
        super.handle(path, request, response);
        return;
      }
      
      Tenant t = null;
      try {
        // Any failure to resolve the tenant counts as no tenant, which turns off the cross-tenant
        // check further down.
        t = Utilities.getRequestTenant(request);
      } catch (Exception e) {
        t = null;
      }
      if ((publicable != null) && (!publicable.isPublic())) {
        //The resource is not public, the user must be allowed to use it
        Subject subject = AuthUtil.getCurrentSubject(request);
        User currentUser = (User)request.getAttribute("currentUser");
        User user = (User)request.getAttribute("com.galranex.forms.user.User");
        if (SecuredUtil.canDoOperation(subject, currentUser, publicable, user, Operation.USE)) {
          super.handle(path, request, response);
        } else {
          // The current subject is passed to NotPublicGuardFilter.killCurrentUserSubject before
          // the refusal is sent.
          NotPublicGuardFilter.killCurrentUserSubject(request, subject, currentUser);
          handleNotAllowed(path, request, response, messageError);
        }
      } else if (publicable != null && publicable.isPublic()) {
        Type type = null;
        if (publicable instanceof Type) {
          type = (Type)publicable;
        }
        if (publicable instanceof Instance) {
          type = ((Instance)publicable).getType();
        }
        if (type != null && type instanceof ControlledType) {
          ControlledType controlledType = (ControlledType)type;
          boolean permitted = false;
          boolean hasRoles = false;
          // Each non-blank role fetches the API-key subject, and an unauthenticated subject is
          // refused at once. For roles ["", "editor"], hasRoles becomes true and the request
          // passes only if the subject has "editor". With no roles, or only blank ones, the
          // request passes.
          for (Object o : controlledType.getRole()) {
            String s = (String)o;
            if (s != null && s.length() != 0) {
              hasRoles = true;
              Subject subject = AuthUtil.getSubjectApiKey(request, publicable instanceof BaseNode ? 
                  ((BaseNode)publicable).getId() : resourceId, null);
              if (subject != null && subject.isAuthenticated()) {
                if (subject.hasRole(s)) {
                  permitted = true;
                }
              } else {
                handleNotAllowed(path, request, response, messageError);	
                return;
              }
            }
          }
          if (hasRoles && !permitted) {
            handleNotAllowed(path, request, response, messageError);	
            return;
          }
        }
        super.handle(path, request, response);	
      } else {
        Subject subject = AuthUtil.getSubjectApiKey(request, publicable instanceof BaseNode ? 
            ((BaseNode)publicable).getId() : resourceId, null);
        // Example: a subject of tenant "A" requesting under tenant "B" is refused unless it has
        // the administrator role; when no tenant could be resolved, any authenticated subject
        // passes.
        if (subject != null && subject.isAuthenticated()) {
          //cross tenant case
          if (!subject.hasRole("obvefen.Administrator") && t != null &&
              (subject.getTenantId() == null || !subject.getTenantId().equals(t.getId()))) {
            handleNotAllowed(path, request, response, messageError);
            return; 
          }
          super.handle(path, request, response);		
        } else {
          handleNotAllowed(path, request, response, messageError);	
        }
      }
  }

  private boolean isAllowedMethod(String method) {
	if (methods == null) {
	  return true;
	}
	for (String allowedMethod : methods) {
	  // Matching uses equals, so it is case-sensitive: "get" does not match "GET".
	  if (method.equals(allowedMethod)) {
	    return true;
      }
	}
	return false;
  }
  
	/**
   * Sends an error 403 for basic auth, otherwise redirects to the login page.
   */
	
	protected void handleNotAllowed(String path,
	  HttpServletRequest request,
	  HttpServletResponse response,
	  String messageError)
	throws ServletException, IOException {
	  // Basic-auth mode answers 403 with the message as plain text, because a login redirect does
	  // not suit non-browser clients.
	  if (isBasicAuth) {
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		response.setContentType("text/plain");
		if (messageError != null) {
		  response.getWriter().write(messageError);
		}
	  } else {
		PublicGuardFilter.redirectLogin(path, request, response, messageError);
	  }
	}
}
