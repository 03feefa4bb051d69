/*
 * Answers GET requests by forwarding to the template URL given at construction, through a
 * Redirector.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;

public class FormFactoryResource extends Resource {
    
    public FormFactoryResource(String templateUrl) {
        handle("GET", new Redirector(templateUrl).forward());
    }

}
