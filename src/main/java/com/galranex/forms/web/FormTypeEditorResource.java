/*
 * Serves the form type editor for GET requests with edit=true. It clears the form's current
 * editing value, sets request attributes for the templatized docs URL, the form as XSL source and
 * the roles, disables caching, and forwards to the editor URL. Any other request fails with a
 * ServletException.
 */
package com.galranex.forms.web;

import com.obvefen.user.role.RoleFactoryResource;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.form.instance.Form;
import com.galranex.util.GenericBucketAdapter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FormTypeEditorResource extends Resource {

  public FormTypeEditorResource(final String formAttribute, final String editUrl) {

    handle("GET", new Handler() {

      @Override
      public void handle(String path, HttpServletRequest request,
          HttpServletResponse response) throws ServletException, IOException {

        Form form = (Form) request.getAttribute(formAttribute);

        String edit = request.getParameter("edit");
        if ("true".equals(edit)) {
          GenericBucketAdapter ba = GenericBucketAdapter.get(form);
          // Setting current.editing to null removes any earlier editing value held in the form's
          // generic bucket.
          ba.setValue("current.editing", null);
          request.setAttribute("templatized-docs-url",
              ApplicationContainer.TEMPLATIZED_STUFF_DOCS_URL);
          request.setAttribute(SaxonServlet.SOURCE_ATTR, form);
          RoleFactoryResource.setRolesAttribute(request);
          
          response.setHeader("Cache-control", "no-cache");
          
          new Redirector(editUrl).forward().handle(path, request, response);
          // The source attribute is removed once the forward returns, so the form does not stay
          // attached to the request afterwards.
          request.removeAttribute(SaxonServlet.SOURCE_ATTR);
        } else {
          throw new ServletException("Internal Error: .../app/{app.id}/form/{form.id}/editor GET "
              + "requires edit=true. We should not get here.");
        }
      }
    });
  }

}
