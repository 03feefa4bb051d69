package com.obvefen.flows;

import com.obvefen.user.role.RoleFactoryResource;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves GET for the flow editor, forwarding to the editor page with the flow as its source
 * document.
 */
public class FlowTypeEditorResource extends Resource {

	private static final String ENABLE_RANDOM_FLOWS = "obvefen.flows.enable.random";

	public FlowTypeEditorResource(final String flowAttribute, final String editUrl) {
        
        handle("GET", new Handler() {

            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                Flow flow = (Flow)request.getAttribute(flowAttribute);
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                	// The random-flows attribute is absent, not false, when the feature is off.
                	if (ApplicationContainer.isEnableRandomFlows()) {
                		request.setAttribute(ENABLE_RANDOM_FLOWS, true);
                	}
                	request.setAttribute("templatized-docs-url", ApplicationContainer.TEMPLATIZED_STUFF_DOCS_URL);
                    // pass the flow so the appeditor can do an export or preview
                    request.setAttribute(SaxonServlet.SOURCE_ATTR, flow);
                    // Roles are put on the request for the editor page to read.
                    RoleFactoryResource.setRolesAttribute(request);
                    // If this page is cached, the flow xml is cached even as the user
                    // edits and saves and really messes up the app editor 
                    response.setHeader("Cache-control", "no-cache");
                    // The forward returns here, so attributes set above are only visible to the
                    // editor page while it renders.
                    new Redirector(editUrl).forward().handle(path, request, response);
                    // we're just passing the flow down to the app page request so null out
                    // attribute on return so we don't pass through to down other pages.
                    request.removeAttribute(SaxonServlet.SOURCE_ATTR);
                } else {
                    // should not get here since edit=true is required for this GET
                    throw new ServletException("Internal Error: .../app/{app.id}/flow/{flow.id}/editor GET requires edit=true. We should not get here.");
                }

            }

        });
    }

}
