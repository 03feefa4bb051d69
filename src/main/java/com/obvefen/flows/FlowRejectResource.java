package com.obvefen.flows;

import com.obvefen.flows.util.FlowsUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Resource to support flow reject operation for phone, tablet and desktop.
 */
public class FlowRejectResource extends Resource {

	/** xsl/xslt redirector used to display flow-reject page */
	private final Redirector rejectView = new Redirector("/WEB-INF/xsl/app/flows/flow-reject.xsl").forward();

	/**
	 * Create a custom page for flow reject hosting the reject form inside an
	 * i-frame. This is used for desktops; phones and tablets are redirected to
	 * the form.
	 * 
	 * @param userAttribute
	 *            - the user attribute name in the request context.
	 * @param applicationAttribute
	 *            - the Processes application attribute name in the request
	 *            context.
	 * @param flowAttribute
	 *            - the Processes flow attribute name in the request context.
	 */
	public FlowRejectResource(final String userAttribute, final String applicationAttribute,
			final String flowAttribute) {
		handle("GET", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {

				Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
				User user = (User) request.getAttribute(userAttribute);
				Application app = (Application) request.getAttribute(applicationAttribute);
				Flow flow = (Flow) request.getAttribute(flowAttribute);
				String action = request.getParameter("action");

				// back url
				String backUrl = request.getContextPath() + "/web/tn/" + tenant.getId() + "/u/" + user.getUuid()
						+ "/app/" + app.getId() + "/flow/" + flow.getId() + "/current?embed=true";
				// These parameters follow "?embed=true", so each is appended with '&'.
				if (request.getParameter("_styleId") != null) {
					backUrl += "&_styleId=" + request.getParameter("_styleId");
				}
				if (request.getParameter("_device") != null) {
					backUrl += "&_device=" + request.getParameter("_device");
				}

				// With action=url, the reject form URL is returned as plain text instead of being
				// redirected to or rendered.
				if ("url".equals(action)) {
					// generateUrl puts the context and /web before the path it is given
					String backPath = backUrl.substring((request.getContextPath() + "/web").length());
					String absoluteBackUrl = ApplicationContainer.generateUrl(request, backPath);
					// The back URL is made absolute for this response. The cancel URL appended
					// next is encoded because backUrl carries its own '?' and '&', which would
					// otherwise split into the form URL's parameters.
					String formUrl = FlowsUtil.buildRejectFormUrl(request, absoluteBackUrl, tenant.getId(), user.getId(), flow
							.getSubmissionId(), flow.getId(), false, true);
					// url to cancel back to below form
					formUrl += "&_cancelUrl="
							+ URLEncoder.encode(absoluteBackUrl, "utf-8");
					response.setContentType("text/plain; charset=utf-8");
					// return the generated form url as plain text
					response.getOutputStream().write(
							ApplicationContainer.generateUrl(request, formUrl).getBytes("utf-8"));
				} else if (UserAgents.isPhone(request) || UserAgents.isTablet(request)) {
					String formUrl = FlowsUtil.buildRejectFormUrl(request, backUrl, tenant.getId(), user.getId(), flow
							.getSubmissionId(), flow.getId(), true, true);
					// Phones and tablets go straight to the form, skipping the iframe page.
					response.sendRedirect(formUrl);
				} else {
					// Desktop passes no back URL; cancel instead leads to the fixed
					// flow-reject-success page.
					String formUrl = FlowsUtil.buildRejectFormUrl(request, null, tenant.getId(), user.getId(), flow
							.getSubmissionId(), flow.getId(), true, false);
					// url to cancel back to below form
					formUrl += "&_cancelUrl=" + request.getContextPath() + "/web/flow-reject-success?cancel=true";
					// The view reads this attribute to load the form into its iframe.
					request.setAttribute("formUrl", formUrl);
					rejectView.handle(path, request, response);
				}
			};

		});

	}

}
