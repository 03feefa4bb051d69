package com.obvefen.forms.oemapi;

import java.util.Map;

/**
 * OEM extension point, found with java.util.ServiceLoader
 * (META-INF/services/com.obvefen.forms.oemapi.CustomHttpHeaderProvider): adds HTTP headers to
 * the service calls that form and flow rules make.
 */
public interface CustomHttpHeaderProvider {

    /**
     * @param uri
     *            the URI being called.
     * @return the headers to add (name to value), or null for none.
     */
    Map<String, String> getCustomHeaders(String uri, ServiceCallMetadata metadata);
}
