/*
 * Rewrites request paths that contain a subject placeholder, written as {subject.id} or
 * (subject.id), by putting the authenticated subject's own id in its place before passing the path
 * on. Paths without a placeholder skip the session lookup. A placeholder path with no
 * authenticated session subject goes to the PublicGuardFilter login redirect.
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.Subject;
import com.galranex.forms.core.Filter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResolveSubjectFilter extends Filter {

    public static final String SUBJECT_TEMPLATE = "{subject.id}";
    public static final String SUBJECT_TEMPLATE_NEW = "(subject.id)";
    private String messageError = ObvefenStrings.get(91012);

    private static final String SUBJECT_REGEX = "\\{subject.id\\}";
    private static final String SUBJECT_REGEX_NEW = "\\(subject.id\\)";

    @Override
    protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        if(!path.contains(SUBJECT_TEMPLATE) &&!path.contains(SUBJECT_TEMPLATE_NEW)){
            super.handle(path, request, response);
        }else{
            Subject subject = (Subject) request.getSession().getAttribute("auth.subject");
            if(subject == null || !subject.isAuthenticated()) {
                // Unlike the tenant filter, there is no embed check here, so the message is always
                // passed.
                PublicGuardFilter.redirectLogin(path, request, response, messageError);
            }else{

                // The brace form takes priority and only its first occurrence is replaced, so
                // "/u/{subject.id}" with id "42" becomes "/u/42".
                String regexToUse = path.contains(SUBJECT_TEMPLATE) ? SUBJECT_REGEX : SUBJECT_REGEX_NEW;
                String newPath = path.replaceFirst(regexToUse, subject.getId() );
                super.handle(newPath, request, response);
            }
        }
    }
}
