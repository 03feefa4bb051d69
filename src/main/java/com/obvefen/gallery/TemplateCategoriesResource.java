/*
 * Lists template categories for the current subject's tenant. On GET it loads form or control
 * categories, depending on the constructor flag, and exposes them as Saxon string values with a
 * categoryType marker. It then forwards to templateCategories.xsl.
 */
package com.obvefen.gallery;

import com.obvefen.security.Subject;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.StringValue;

public class TemplateCategoriesResource extends Resource {
	private static final String templateCategoriesPath = "/WEB-INF/xsl/app/templates/templateCategories.xsl";

	/**
     * Constructor.
     * 
     * @param isForm - if true => Form Templates page
     */
    public TemplateCategoriesResource(boolean isForm) {
    	// Copied into a final local so the anonymous handler can read it.
    	final boolean fForm = isForm;
        handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException {
                final TemplatesService ts = ApplicationContainer.getTemplatesService();

    			Subject subject = AuthUtil.getCurrentSubject(request);
    			
                // An authenticated subject supplies the tenant; a missing or unauthenticated
                // subject falls back to the literal "d".
                List<Object> l = fForm ? ts.getAllFormCategories(subject != null && subject.isAuthenticated() ?
                                                                  subject.getTenantId() : "d") :
                	            	      ts.getAllControlCategories(subject != null && subject.isAuthenticated() ?
                                                                      subject.getTenantId() : "d");

                List categories = new ArrayList();
    	        // A null result list and null entries are skipped, so an empty categories iterator
    	        // is still set.
    	        if (l != null) {
    	            for (Object o : l) {
    	            	if (o != null) {
    	            		categories.add(new StringValue(o.toString()));
    	            	}
    	            }
    	        }
               	request.setAttribute("categories", new ListIterator(categories));
                // categoryType distinguishes the two kinds of list for the shared stylesheet.
                if (fForm) {
                    request.setAttribute("categoryType", "formCategories");
                } else {
                    request.setAttribute("categoryType", "controlCategories");
                }
                
                
                (new Redirector(templateCategoriesPath)).forward().handle(path,
                		request, response);
            }
        });
    }
}
