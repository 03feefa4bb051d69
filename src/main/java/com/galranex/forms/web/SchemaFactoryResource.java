/*
 * Handles an application's schema collection. GET with edit=true prepares the tenant's admin user
 * and forwards to the upload page; any other GET passes the application's name and id to the list
 * page. POST with edit=true refuses global schemas, then hands the upload to
 * GlobalSchemaFactoryResource and redirects to the application's schema list when that call
 * returns true. A POST without edit=true ends in a ServletException.
 */
package com.galranex.forms.web;

import com.obvefen.xsd.GlobalSchemaFactoryResource;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SchemaFactoryResource extends Resource {
    public SchemaFactoryResource(final String schemaWrapperAttribute, final String listUrl, final String uploadUrl) {
        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    Tenant t = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
                    
                    // The tenant's admin user is set up before the upload page is rendered.
                    GlobalSchemaFactoryResource.setupAdminUser(request, t);
                      new Redirector(uploadUrl).forward().handle(path, request, response);
                } else {
                    Application app = (Application) request.getAttribute("com.galranex.forms.user.Application");
                    // sc-name and sc-id pass the application's name and id to the list page at
                    // listUrl.
                    request.setAttribute("sc-name", app.getName());
                    request.setAttribute("sc-id", app.getId());
                    new Redirector(listUrl).forward().handle(path, request, response);
                }
            }
        });
        handle("POST", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                User user = (User) request.getAttribute("com.galranex.forms.user.User");
                Application application = (Application) request.getAttribute("com.galranex.forms.user.Application");
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    Tenant t = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
                    String gsid = request.getParameter("gsid");
                    // A non-empty gsid asks for a global schema, which this resource refuses with
                    // an UnsupportedOperationException rather than a ServletException.
                    if (gsid != null && gsid.length() > 0) {
                        throw new UnsupportedOperationException("Global schemas are not supported." + 
                                " How did we get here?");
                    }
                    // The application is passed twice, together with a return path built from its
                    // id, e.g. id 42 gives "../../app/42/schema".
                    if (GlobalSchemaFactoryResource.doUploadSchema(uploadUrl, path, request, response, t, 
                            application, user.getId(), application,
                        "../../app/" + application.getId() + "/schema")) {
                        // The redirect is sent only when the upload call returns true; on false
                        // this handler writes nothing more.
                        response.sendRedirect("../../app/" + application.getId() + "/schema");
                    }
                } else {
                    throw new ServletException(
                            "Internal Error: .../app/{app.id}/schema POST requires edit=true. We should not get here.");
                }
            }
        });
    }
}
