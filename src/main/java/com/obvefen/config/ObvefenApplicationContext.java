/*
 * Annotation-configured web application context that adds nothing to its superclass.
 */
package com.obvefen.config;

import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

public class ObvefenApplicationContext extends AnnotationConfigWebApplicationContext {

    public ObvefenApplicationContext() {
        super();
    }
}
