/*
 * Serves the approve/reject setup wizard for a flow activity. GET forwards to the finishing XSL
 * page when action=finish. When docuri=true it builds a model map and renders the supplied view.
 * In every other case it forwards to the setup XSL page. POST reads an XML document from the first
 * uploaded item, collects its named parameters through XMLContentHandler, and writes the
 * quick-view and rejection settings onto the activity's FormActivityType. Both handlers expect the
 * activity under the "activity" request attribute.
 */
package com.obvefen.wizards;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.RepeatControlType;
import com.galranex.forms.form.type.SectionControlType;
import com.galranex.forms.form.type.TextareaControlType;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.Application;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.EObjectUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class ApproveRejectSetupWizard extends Resource {

	private static final Logger LOG = LoggerFactory.getLogger(ApproveRejectSetupWizard.class);
	/**
	 * One factory is shared by every request, but each POST creates its own SAXParser from it, so
	 * parser state is never shared between requests.
	 */
	public static final SAXParserFactory SAX_PARSER_FACTORY  = SAXParserFactory.newInstance();

	/**
	 * Returns true only for a section that is not inside any repeat and whose single child is a
	 * textarea. A section with one textarea inside a repeat gives false, and so does a section
	 * holding a textarea plus any other control.
	 */
	public static boolean validateQuickViewApprovalControlType(ControlType ct) {
		if(SectionControlType.class.isAssignableFrom(ct.getClass())) {
			SectionControlType sct = (SectionControlType) ct;
			RepeatControlType rct =
					EObjectUtil.getAscendent(ct, RepeatControlType.class);
			if(rct != null) return false;
			if(sct.getControlTypes().size() == 1) {
				ControlType childCt = sct.getControlTypes().get(0);
				if(TextareaControlType.class.isAssignableFrom(childCt.getClass())) return true;
			}
		}
		return false;
	}

	/**
	 * Approve/Reject wizard's resource
	 *
	 * @param view renders the wizard page
	 */
	public ApproveRejectSetupWizard(final Redirector view) {
		handle("GET", new Handler() {
			@Override
			public void handle(final String path, final HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				String locale = request.getParameter("locale");
				String docuri = request.getParameter("docuri");
				String action = request.getParameter("action");
				// The action check comes first, so action=finish wins even when docuri=true is
				// also sent.
				if ("finish".equals(action)){
					Redirector finish = new Redirector("/WEB-INF/xsl/app/wizards/approveRejectSetupFormAction.xsl");
					finish.forward().handle(path, request, response);
				} else if ("true".equals(docuri)){
					// The activity attribute is required here, because getType is called on it
					// with no null check.
					Activity activity  = (Activity) request.getAttribute("activity");
					ActivityType at = activity.getType();
					// The message stays null when the type saves neither to a role nor to a user.
					// When both flags are set, the role message wins because it is checked first.
					String message = null;
					if(at.isSaveToRole()) {
						message = ObvefenLocaleResolver.translate(locale,
								ObvefenStrings.get(294934));
					} else if(at.isSaveToUser()) {
						message = ObvefenLocaleResolver.translate(locale,
								ObvefenStrings.get(294935));						
					}
					// Blank reject subject and message are replaced with the container defaults on
					// the activity type itself, not on a copy, so the view shows the default text
					// and the type keeps it.
					if (at instanceof FormActivityType){
						FormActivityType fat = (FormActivityType) at;
						if (StringUtils.isBlank(fat.getRejectEmailSubject())){
							fat.setRejectEmailSubject(ApplicationContainer.TASK_REJECT_NOTIFICATION_EMAIL_SUBJECT);
						}
						if (StringUtils.isBlank(fat.getRejectEmailMessage())){
							fat.setRejectEmailMessage(ApplicationContainer.TASK_REJECT_NOTIFICATION_EMAIL_MESSAGE);
						}						
					}
					Map<String, Object> model = new HashMap<String, Object>(3);
					model.put("message", message);
					model.put("at", at);
					Application app = (Application)  request.getAttribute("com.galranex.forms.user.Application");
					model.put("app", app);
					
					// Flow and application are read from request attributes and passed through
					// unchecked, so either may be null in the model.
					Flow flow = (Flow)  request.getAttribute("flow");
					model.put("flow", flow);
					model.put("activity", activity);
					model.put("userDoc",ApplicationContainer.FLOW_QUICKAPPROVE_HELP_DOCS_URL);
					// The view finds everything it renders under the "model-map" attribute.
					request.setAttribute("model-map", model);
					view.handle(path, request, response);
				} else{
					Redirector setup = new Redirector("/WEB-INF/xsl/app/wizards/approveRejectSetupWizard.xsl");
					setup.forward().handle(path, request, response);
				}
			}
		});
		
		handle("POST", new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handle(String path, HttpServletRequest request,
					HttpServletResponse response) throws ServletException,
					IOException {
					try {
						// Only the first multipart item is parsed; any further items are ignored.
						List<FileItem> items = Utilities.parseRequest(request, LOG);
						InputSource xmlSource =
								new InputSource(items.get(0).getInputStream());
						SAXParser saxParser = SAX_PARSER_FACTORY.newSAXParser();
						// the posted XML must not pull in external entities
						saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
						saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						XMLContentHandler contentHandler = new XMLContentHandler();
						saxParser.parse(xmlSource, contentHandler);
						Activity activity  = (Activity) request.getAttribute("activity");
						// The cast assumes a FormActivityType; any other type throws
						// ClassCastException, which the catch below wraps.
						FormActivityType at = (FormActivityType) activity.getType();
						// Boolean.parseBoolean returns false for a missing or non-"true" value, so
						// an absent Enabled, RejectTo or Rejectable parameter clears that flag.
						String param = contentHandler.getParams().get("Enabled");
						at.setQuickViewEnabled(Boolean.parseBoolean(param));
						param = contentHandler.getParams().get("Summary");
						// Summary, ApprovalControl and the button label store null when blank,
						// while the email subject and message further down are stored exactly as
						// posted, blank or null included.
						at.setQuickViewSummary(StringUtils.isBlank(param)?null:param);
						param = contentHandler.getParams().get("ApprovalControl");
						at.setQuickViewControlTypeId(StringUtils.isBlank(param)?null:param);
						param = contentHandler.getParams().get("RejectTo");
						at.setRejectableTo(Boolean.parseBoolean(param));
						param = contentHandler.getParams().get("Rejectable");
						at.setRejectable(Boolean.parseBoolean(param));
						param = contentHandler.getParams().get("RejectButtonLabel");
						at.setRejectButtonLabel(StringUtils.isBlank(param)?null:param);
						param = contentHandler.getParams().get("RejectEmailSubject");
						at.setRejectEmailSubject(param);
						param = contentHandler.getParams().get("RejectEmailMessage");
						at.setRejectEmailMessage(param);
					} catch (Exception e) {
						throw new ServletException(e);
					}
			}
		});
	}
}
