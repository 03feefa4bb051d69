/*
 * Filter that looks up a schema wrapper by id within the request's Application and stores it in
 * the SchemaWrapper attribute for later filters and resources, such as LoadSchemaFilter and the
 * schema resources. A missing wrapper stops the chain with a 404 and a message attribute.
 */
package com.obvefen.xsd;

import com.galranex.forms.core.Filter;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.user.Application;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Loads a single SchemaWrapper defined by the wrapperId.
 * 
 */
public class LoadSchemaWrapperFilter extends Filter {
  /**
   * Holds the name of the request attribute that holds the wrapper id.
   */
  private String wrapperIdAttribute;

  public LoadSchemaWrapperFilter(String wrapperIdAttribute) {
    this.wrapperIdAttribute = wrapperIdAttribute; 
  }

  @Override
  protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    Application sc = (Application) request.getAttribute("com.galranex.forms.user.Application");
    String wrapperId = (String) request.getAttribute(wrapperIdAttribute);
    SchemaWrapper sw = FormsService.getSchemaWrapper(sc, wrapperId);

    if (sw == null) {
      request.setAttribute("message", "The Schema (wrapper) '" + wrapperId + "' was not found");
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    request.setAttribute("com.galranex.forms.storage.SchemaWrapper", sw);
    // The chain continues only after the attribute is set, so downstream code finds a non-null
    // wrapper.
    super.handle(path, request, response);
  }
}
