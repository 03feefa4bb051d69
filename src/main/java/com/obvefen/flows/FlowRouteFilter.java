package com.obvefen.flows;

import com.galranex.forms.core.MultiFilter;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.FormActivity;
import com.galranex.forms.flow.instance.SummaryActivity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Routes flow activity to be rendered to either form or summary activity path.
 */
public class FlowRouteFilter extends MultiFilter {

	/**
	 * Routes the flow held in the request attribute "flow" by the type of its
	 * current activity.
	 * 
	 * @param path
	 *            the request path.
	 * @param request
	 *            the servlet request.
	 * @param response
	 *            the servlet response.
	 * 
	 * @throws ServletException
	 *             if unable to forward.
	 */
	@Override
	protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The flow must already be stored under the fixed "flow" attribute.
		Flow flow = (Flow) request.getAttribute("flow");
		// Form activities go to next[0] and summary activities to next[1]. Any other current
		// activity, including null, reaches neither.
		if (flow.getCurrent() instanceof FormActivity) {
			call(next[0], path, request, response);
		} else if (flow.getCurrent() instanceof SummaryActivity) {
			call(next[1], path, request, response);
		}
	}
}
