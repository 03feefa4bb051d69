/*
 * Looks up one schema type inside the request's SchemaWrapper, using an id read from a request
 * attribute whose name is fixed at construction, and publishes it as a request attribute before
 * passing control on through super.handle. When no schema matches, it stores a message naming the
 * id and wrapper and sends 404 without continuing.
 */
package com.obvefen.xsd;

import com.galranex.forms.core.Filter;
import com.galranex.forms.document.type.xsdtype.XSDSchemaType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.SchemaWrapper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadSchemaFilter extends Filter {

  /**
   * Name of the request attribute that holds the schema id, not the id itself.
   */
  private String schemaIdAttribute;

  public LoadSchemaFilter(String schemaIdAttribute) {
    this.schemaIdAttribute = schemaIdAttribute;
  }

  @Override
  protected void handle(String path, HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {

    SchemaWrapper sw = (SchemaWrapper) request
        .getAttribute("com.galranex.forms.storage.SchemaWrapper");
    String schemaId = (String) request.getAttribute(schemaIdAttribute);
    XSDSchemaType xst = FormsService.getSchema(sw, schemaId);
    if (xst == null) {
      request.setAttribute("message",
          "The Schema '" + schemaId + "' was not found in the wrapper: "
              + sw.getMetadata().getName());
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    request.setAttribute("com.galranex.forms.document.type.xsdtype.XSDSchemaType", xst);
    super.handle(path, request, response);
  }
}
