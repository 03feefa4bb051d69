/*
 * Rewrites request paths that contain a tenant placeholder, written as either {tn.id} or (tn.id),
 * by putting the authenticated subject's tenant id in its place and passing the new path on to the
 * parent Filter handling. Paths without a placeholder pass through unchanged and never touch the
 * session. A placeholder path with no authenticated subject in the session goes to the
 * PublicGuardFilter login redirect instead. The static resolve methods are public, so other code
 * can apply the same substitution.
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.Subject;
import com.galranex.forms.core.Filter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResolveGuardFilter extends Filter {
    /**
     * Message handed to the login redirect; it is read from ObvefenStrings once, when each filter
     * instance is created.
     */
    private String messageError =  ObvefenStrings.get(91012);
    /**
     * Two placeholder spellings are accepted, and a path may use either one.
     */
    public static final String TENANT_TEMPLATE = "{tn.id}";
    public static final String TENANT_TEMPLATE_NEW = "(tn.id)";
    /**
     * The regex forms escape the brackets so that replaceFirst matches them as literal characters.
     */
    private static final String TENANT_REGEX = "\\{tn.id\\}";
    private static final String TENANT_REGEX_NEW = "\\(tn.id\\)";

    @Override
    protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        if(!path.contains(TENANT_TEMPLATE) && !path.contains(TENANT_TEMPLATE_NEW)){
            super.handle(path, request, response);
        }else{
            // The subject is looked up under the "auth.subject" session attribute; getSession()
            // with no argument creates a session if the request has none.
            Subject subject = (Subject) request.getSession().getAttribute("auth.subject");
            if(subject == null || !subject.isAuthenticated()) {
                // When embed=true, an empty message goes to the redirect in place of the
                // configured one.
                String message = "true".equals(request.getParameter("embed")) ? "" : messageError;
                handleNotAllowed(path, request, response, message);
            }else{
                super.handle(resolveTenantTemplate(path, subject), request, response);
            }
        }
    }

    public static String resolveTenantTemplate(String arg, Subject subject){
        return resolveTenantTemplate(arg, subject.getTenantId());
    }

    public static String resolveTenantTemplate(String arg, String tenantId){
        // The brace form wins when both forms are present, and only the first match is replaced,
        // so "/a/{tn.id}/b/(tn.id)" with tenant "t1" becomes "/a/t1/b/(tn.id)".
        String regexToUse = arg.contains(TENANT_TEMPLATE) ? TENANT_REGEX : TENANT_REGEX_NEW;
        return arg.replaceFirst(regexToUse, tenantId);
    }

    public static void handleNotAllowed(String path, HttpServletRequest request, HttpServletResponse response, String messageError) throws ServletException, IOException {
        PublicGuardFilter.redirectLogin(path, request, response, messageError);
    }
}
