package com.obvefen.flows;

import com.obvefen.security.Subject;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.flow.instance.EmailWaitNotifyActivity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.ui.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET - get the flow operations for current flow of the request.
 * 
 */

public class FlowOperationsResource extends Resource {

	/**
	 * Constructs new instance.
	 * 
	 * @param flowAttribute
	 *            - the flow attribute name in the request context.
	 */
	public FlowOperationsResource(final String flowAttribute) {
		handle("GET", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				Flow flow = (Flow) request.getAttribute(flowAttribute);
				Subject subject = AuthUtil.getCurrentSubject(request);
				// An anonymous request passes a null subject id to isRunnable.
				String subjectId = subject != null ? subject.getId() : null;
				// The default empty array means no operations are offered.
				String jsonReturn = "[]";
			    // Is the previous activity runnable by the subject and not an
				// email-wait-notify activity? If so we can add a 'previous' operation.
			 	if (flow.getCurrent() != null && flow.getCurrent().getPrevious() != null
						&& flow.getCurrent().getPrevious().isRunnable(subjectId)
						&& !(flow.getCurrent().getPrevious() instanceof EmailWaitNotifyActivity)){
					jsonReturn = "[\"previous\"]";
				}
				// The response text is plain ASCII, so the default charset of getBytes() does not
				// change the bytes.
				response.getOutputStream().write(jsonReturn.toString().getBytes());
			};

		});

	}

}
