/*
 * Serves escalation settings for either a flow or an activity, chosen by the constructor argument,
 * which on the activity path also names the request attribute holding the target. GET either
 * returns the escalations as XML built by EscalationTransformer or forwards to one of two XSL
 * pages. POST parses the first uploaded item with EscalationParser, keeps only escalations that
 * have a condition, and puts them in place of the target type's current escalation list.
 */
package com.obvefen.flows;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.EscalationType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.fileupload.FileItem;
import org.w3c.dom.Document;

/**
 * Used to handle escalation configuration for flows and activities.
 */
public class EscalationTypeResource extends Resource {

	/**
	 * Constructs resource.
	 * 
	 * @param requestAttribute
	 *            - may be either "flow" or "activity".
	 */
	public EscalationTypeResource(final String requestAttribute) {
		handle("GET", new Handler() {
			@Override
			public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response)
					throws ServletException, IOException {
				// The action parameter is consulted only when view is not "xml", so view=xml wins
				// even if action=finish is also sent.
				String action = request.getParameter("action");
				try {
					if ("xml".equals(request.getParameter("view"))) {
						EscalationTransformer t = new EscalationTransformer();
						Document d = null;
						Application app = (Application) request.getAttribute("com.galranex.forms.user.Application");
						// The flow is always read from the "flow" attribute, even on the activity
						// path, because both transform overloads take the flow.
						Flow f = (Flow) request.getAttribute("flow");
						if ("flow".equals(requestAttribute))
							d = t.transform(app, f);
						else if ("activity".equals(requestAttribute)) {
							Activity a = (Activity) request.getAttribute(requestAttribute);
							d = t.transform(app, f, a);
						}
						response.setContentType("text/xml; charset=utf-8");
						// A transformer made without a stylesheet copies the DOM unchanged;
						// writing to a StringWriter first lets the text be encoded as UTF-8 to
						// match the declared content type.
						Transformer transformer = TransformerFactory.newInstance().newTransformer();
						DOMSource ds = new DOMSource(d);
						StringWriter sw = new StringWriter();
						StreamResult sr = new StreamResult(sw);
						transformer.transform(ds, sr);
						response.getOutputStream().write(sw.toString().getBytes("utf-8"));
					} else if ("finish".equals(action)) {
						new Redirector("/WEB-INF/xsl/app/flows/escalationsFinish.xsl").forward().handle(path, request,
								response);
					} else {
						new Redirector("/WEB-INF/xsl/app/flows/escalations.xsl").forward().handle(path, request,
								response);
					}
				} catch (Exception e) {
					// Any failure, including XML serialization errors, reaches the container as a
					// ServletException wrapping the cause.
					throw new ServletException(e);
				}
			}
		});

		handle("POST", new Handler() {
			@Override
			public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response)
					throws ServletException {
				try {
					List<FileItem> items = Utilities.parseRequest(request);
					// An empty or missing upload leaves the stored escalations untouched rather
					// than clearing them.
					if (items != null && items.size() > 0 && items.get(0) != null) {
						List<EscalationType> escalations = parse(items);

						// escalations can be set for flows or activities.
						List<EscalationType> es = null;
						if ("flow".equals(requestAttribute)) {
							Flow flow = (Flow) request.getAttribute(requestAttribute);
							FlowType ft = flow.getType();
							es = ft.getEscalations();
						} else if ("activity".equals(requestAttribute)) {
							Activity a = (Activity) request.getAttribute(requestAttribute);
							ActivityType at = a.getType();
							es = at.getEscalations();
						}

						// Clearing and refilling the list returned by getEscalations replaces
						// rather than appends, so posting two escalations over three stored ones
						// leaves exactly two.
						es.clear();
						es.addAll(escalations);
					}
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}

			private List<EscalationType> parse(List<FileItem> items) throws IOException {
				EscalationParser p = new EscalationParser();
				InputStream is = items.get(0).getInputStream();
				List<EscalationType> escalations;
				try {
					escalations = p.parse(is);
				} finally {
					// Closing in finally releases the upload stream even when parsing throws.
					is.close();
				}
				
				// only escalations that are set with a condition are retained.
				for (Iterator<EscalationType> iterator = escalations.iterator(); iterator.hasNext();) {
					EscalationType escalationType = iterator.next();
					// For example, a posted list of three escalations where one has no condition
					// stores two.
					if (!escalationType.isSetCondition()) {
						iterator.remove();
					}
				}

				return escalations;
			}
		});
	}
}
