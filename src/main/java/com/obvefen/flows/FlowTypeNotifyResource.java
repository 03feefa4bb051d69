/*
 * Renders the notify page for one flow type: on POST it builds the flow-type notify URL for the
 * application's owner, appends the submission id from the request and forwards to the notify
 * stylesheet. The application and flow type must already be request attributes.
 */
package com.obvefen.flows;

import com.obvefen.flows.service.FlowService;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.user.Application;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FlowTypeNotifyResource extends Resource {
    private final Redirector notifyPage;
    
	public FlowTypeNotifyResource() {
		// create a page redirector
		String xsl = "/WEB-INF/xsl/app/flows/notify.xsl";
		// The forwarding redirector is built once and shared by every request.
		notifyPage = new Redirector(xsl).forward();
		
		// post renders the notify page with the flow type notify url
		handle("POST", new Handler() {
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

				Application app = (Application)request.getAttribute("com.galranex.forms.user.Application");
				FlowType flt = (FlowType)request.getAttribute("com.galranex.forms.flow.type.FlowType");
				// The URL is built for the application's owner, not the requesting user.
				String url = FlowService.getFlowTypeNotifyUrl(request, app.getOwner(), app, flt);
				// A missing _submission parameter is appended as the text "null".
				url += ("&_submission="+request.getParameter("_submission"));
				request.setAttribute("url", url);
				notifyPage.handle(path, request, response);
			}
		});
	}

}
