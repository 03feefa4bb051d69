/*
 * Serves the configuration wizards that attach actions to a form type, flow type or activity type.
 * Each instance is built for one wizard kind and the name of a request attribute that already
 * holds the Form, Flow or Activity being edited. GET fills request attributes (control id and
 * label lists, current action settings) and forwards to an XSL page under
 * /WEB-INF/xsl/app/wizards/. POST reads a JSON "state" parameter, replaces the matching action
 * objects on the model and always answers "x={}". The editable container is taken only from a Form
 * in editing mode or a Flow with edit=true; otherwise the activity branches run against the
 * activity's type.
 */
package com.obvefen.wizards;

import com.galranex.forms.action.type.ActionType;
import com.galranex.forms.action.type.ActionTypeContainer;
import com.galranex.forms.action.type.ActionTypeFactory;
import com.galranex.forms.action.type.AttachmentSelection;
import com.galranex.forms.action.type.DocumentActionType;
import com.galranex.forms.action.type.DocumentActions;
import com.galranex.forms.action.type.ErrorActionType;
import com.galranex.forms.action.type.ErrorActions;
import com.galranex.forms.action.type.FormActionType;
import com.galranex.forms.action.type.FormActionWindow;
import com.galranex.forms.action.type.FormActions;
import com.galranex.forms.action.type.SnapshotFormat;
import com.galranex.forms.action.type.URIActionType;
import com.galranex.forms.action.type.UriActions;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeContainer;
import com.galranex.forms.document.type.HttpMethods;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.EmailWaitNotifyActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.VisitorUtilities;
import com.galranex.forms.util.DocumentsUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.TextFragmentValue;

import org.apache.commons.httpclient.URIException;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both handlers are registered in the constructor and share its two arguments, so one instance
 * behaves as exactly one wizard kind for all requests it serves.
 */
public class BasicWizardsResource extends Resource {

	/**
	 * ClosePage, DoNothing and UnsetDocUris appear only in the POST switches, so a GET for them
	 * forwards nowhere and writes no body; every other value has both a GET view and a POST
	 * update.
	 */
	public enum Actions {
		ClosePage,
		DisplayAMessage,
		GoToPage,
		DisplayErrorMessage,
		GoToErrorPage,
		GoToPaypal,
		FormPost,
		CreateConfluencePage,
		MergeToConfluencePage,
		EmailDocumentDefault,
		EmailDocumentAux,
		EmailDocumentTask,
		DocPost,
		ManualDocUris,
		DoNothing,
		UnsetDocUris,
		ActivityDocActions,
		ActivityDocActionsEmail,
		ActivityDocActionsPostdata
	}

	public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.wizards.BasicWizardsResource");

	/**
	 * The request attribute named by actionContainerAttribute must be set before either handler
	 * runs, because it is the only source of the Form, Flow or Activity being edited.
	 */
	public BasicWizardsResource(final Actions actions, final String actionContainerAttribute) {

		/**
		 * basic wizards
		 */
		handle("GET", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				// actionTypeContainer stays null unless a Form is being edited or a Flow is opened
				// with edit=true, and that null decides between the container wizards and the
				// activity wizards below.
				ActionTypeContainer actionTypeContainer = null;
				Flow flow = null;
				Form form = null;
				Activity activity = null;

				// A null attribute or one of any other type leaves form, flow and activity all
				// null.
				Object attribute = request.getAttribute(actionContainerAttribute);
				if (attribute instanceof Form) {
					form = (Form) attribute;
				} else if (attribute instanceof Flow) {
					flow = (Flow) attribute;
				} else if (attribute instanceof Activity) {
					activity = (Activity) attribute;
				}
				// The edit parameter must be exactly the string "true"; any other value, including
				// "TRUE", leaves the container null.
				if (form != null) {
					if (FormsUtil.isEditing(form)) {
						actionTypeContainer = (ActionTypeContainer) form.getType();
					}
				} else if (flow != null) {
					String edit = request.getParameter("edit");
					if ("true".equals(edit)) {
						actionTypeContainer = (ActionTypeContainer) flow.getType();
						// The FLOW_WIZARD flag lets the page tell flow editing from form editing,
						// since both put the same container key on the request.
						request.setAttribute(FLOW_WIZARD, true);
					}
				}
				// Set on every GET, before branching, so both container and activity pages can
				// read it.
				request.setAttribute("templatized-docs-url",
						ApplicationContainer.TEMPLATIZED_STUFF_DOCS_URL);
				if (actionTypeContainer != null) {
					// The XSL pages read the container under the ActionType class name; the
					// activity branch uses the ActivityType class name instead.
					request.setAttribute(ActionType.class.getName(), actionTypeContainer);
					if (form != null) {
						// The FormType overload adds a trailing Submit entry to the control list;
						// the FlowType overload pools the controls of every non-virtual form
						// activity.
						setupExtIdsAndLabels(form.getType(), request);
					} else if (flow != null) {
						setupExtIdsAndLabels(flow.getType(), request);
					}
					// The default snapshot format comes from the document action; EmailDocumentAux
					// replaces it with the email action's format further down.
					SnapshotFormat snapshotFormat = actionTypeContainer.getDocumentAction() != null ? actionTypeContainer.getDocumentAction().getAttachSnapshot() : null;
					if (snapshotFormat != null) {
						request.setAttribute("snapshotFormat", snapshotFormat.getLiteral());
					}

					switch (actions) {
					case DisplayAMessage:
						basicWizard(path, request, response, "displayAMessageWizard.xsl");
						break;
					case GoToPage:
						basicWizard(path, request, response, "goToPageWizard.xsl");
						break;
					case GoToPaypal:
						// Reads the stored payment URL back into request attributes so the page
						// opens with the values saved last time.
						setupPayPalVariables(form.getType(), request);
						basicWizard(path, request, response, "goToPaypalWizard.xsl");
						break;
					case FormPost:
						basicWizard(path, request, response, "formPostWizard.xsl");
						break;
					case CreateConfluencePage:
						// The stored variables are copied to the page only when the saved form
						// action is of this same kind, so switching from create to merge, or back,
						// opens with empty fields.
						if(actionTypeContainer.getFormAction().getAction().equals(
								FormActions.CREATE_CONFLUENCE_PAGE_ACTION_LITERAL))
							setupConfluenceVariables(actionTypeContainer, request);
						basicWizard(path, request, response, "createConfluencePageWizard.xsl");
						break;
					case MergeToConfluencePage:
						if(actionTypeContainer.getFormAction().getAction().equals(
								FormActions.MERGE_TO_CONFLUENCE_PAGE_ACTION_LITERAL))
							setupConfluenceVariables(actionTypeContainer, request);
						// Create and merge share one page; this flag is the only thing that tells
						// them apart.
						request.setAttribute("mergeToPage", true);
						basicWizard(path, request, response, "createConfluencePageWizard.xsl");
						break;
					case DisplayErrorMessage:
						// The error variants reuse the message and page wizards; errorAction and
						// errorMode make the page edit the error action rather than the form
						// action.
						request.setAttribute("errorAction", true);
						request.setAttribute("errorMode", true);
						basicWizard(path, request, response, "displayAMessageWizard.xsl");
						break;
					case GoToErrorPage:
						request.setAttribute("errorAction", true);
						request.setAttribute("errorMode", true);
						basicWizard(path, request, response, "goToPageWizard.xsl");
						break;
					case EmailDocumentDefault:
						showEmailWizard(path, request, response, false);
						break;
					case EmailDocumentAux:
						request.setAttribute("aux", true);
						// The removeAttribute call matters: without it the snapshot format set
						// above from the document action would still show when the email action
						// has none.
						snapshotFormat = actionTypeContainer.getEmailAction().getAttachSnapshot();
						if (snapshotFormat != null) {
							request.setAttribute("snapshotFormat", snapshotFormat.getLiteral());
						} else {
							request.removeAttribute("snapshotFormat");
						}
						showEmailWizard(path, request, response, false);
						break;
					case DocPost:
						basicWizard(path, request, response, "docPostWizard.xsl");
						break;
					case ManualDocUris:
						basicWizard(path, request, response, "manualDocUris.xsl");
						break;
					default:
						break;
					}
				} else {
					// The activity type is published under its own key so the activity pages can
					// read it.
					ActivityType at = activity.getType();
					request.setAttribute(ActivityType.class.getName(), at);

					// eContainer() is the activity type's containing EMF object, cast to FlowType
					// so the control list covers every form activity in the flow.
					setupExtIdsAndLabels((FlowType) at.eContainer(), request);
					/**
					 * activity wizards
					 */

					switch (actions) {
					case EmailDocumentTask:
						request.setAttribute("task", true);
						// Passing the activity type lets showEmailWizard pick the task-link
						// message for wait-notify activities.
						showEmailWizard(path, request, response, at, true);
						break;
					case ActivityDocActions:
						// The activity type is treated as an action container here; the two
						// attributes are set only when an action exists (and for email, only with
						// an address) so the page can show which actions are configured.
						actionTypeContainer = (ActionTypeContainer) activity.getType();

						DocumentActionType emailAction = actionTypeContainer.getEmailAction();
						DocumentActionType docAction = actionTypeContainer.getDocumentAction();
						if (emailAction != null && emailAction.getEmailAddress() != null) {
							request.setAttribute("email-action", emailAction.getAction().toString());
						}
						if (docAction != null) {
							request.setAttribute("doc-action", docAction.getAction().toString());
						}
						basicWizard(path, request, response, "activityDocActions.xsl");
						break;
					case ActivityDocActionsEmail:
						request.setAttribute("aux", true);
						request.setAttribute("activityaction", true);
						// The email action may be absent on an activity, so the snapshot format is
						// read only when it exists and the attribute is cleared otherwise.
						SnapshotFormat snapshotFormat = null;
						actionTypeContainer = (ActionTypeContainer) activity.getType();

						if (actionTypeContainer.getEmailAction() != null) {
							snapshotFormat = actionTypeContainer.getEmailAction().getAttachSnapshot();
						}
						if (snapshotFormat != null) {
							request.setAttribute("snapshotFormat", snapshotFormat.getLiteral());
						} else {
							request.removeAttribute("snapshotFormat");
						}
						showEmailWizard(path, request, response, false);
						break;
					case ActivityDocActionsPostdata:
						actionTypeContainer = (ActionTypeContainer) activity.getType();
						// This branch must set the container key itself, since the container
						// branch that normally sets it did not run.
						request.setAttribute(ActionType.class.getName(), actionTypeContainer);
						request.setAttribute("activityaction", true);
						basicWizard(path, request, response, "docPostWizard.xsl");
						break;
					default:
						break;
					}
				}
			}
		});

		handle("POST", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				// Any exception, including JSON parse errors from the state, is rethrown as a
				// ServletException, so a failed update sends no "x=" body.
				try {
					ActionTypeContainer actionTypeContainer = null;
					Flow flow = null;
					Form form = null;
					Activity activity = null;
					Object obj = request.getAttribute(actionContainerAttribute);

					if (obj instanceof Form) {
						form = (Form) obj;
					} else if (obj instanceof Flow) {
						flow = (Flow) obj;
					} else if (obj instanceof Activity) {
						activity = (Activity) obj;
					}

					if (form != null) {
						if (FormsUtil.isEditing(form)) {
							actionTypeContainer = (ActionTypeContainer) form.getType();
						}
					} else if (flow != null) {
						String edit = request.getParameter("edit");
						if ("true".equals(edit)) {
							actionTypeContainer = (ActionTypeContainer) flow.getType();
							request.setAttribute(FLOW_WIZARD, true);
						}
					}

					// state carries the wizard fields; keys read below include formactionaux,
					// formactionWin, docactionaux, sendsnapshot, the email fields, the attachment
					// options and the document-type URI keys.
					JSONObject state = Utilities.toJSONObject(request.getParameter("state"));
					// Nothing is ever put into result, so the body is always "x={}".
					JSONObject result = new JSONObject();

					FormActionType formActionType = null;
					ErrorActionType errorActionType = null;
					DocumentActionType docActionType = null;
					URIActionType uriActionType = null;

					if (actionTypeContainer != null) {
						switch (actions) {
						case ClosePage:
							// Each form-action case builds a fresh FormActionType so no field from
							// the previous action kind survives; ClosePage always targets the top
							// window.
							formActionType = ActionTypeFactory.eINSTANCE.createFormActionType();
							actionTypeContainer.setFormAction(formActionType);
							formActionType.setAction(FormActions.CLOSE_ACTION_LITERAL);
							formActionType.setWindow(FormActionWindow.TOP_LITERAL);
							break;
						case DisplayAMessage:
							formActionType = ActionTypeFactory.eINSTANCE.createFormActionType();
							actionTypeContainer.setFormAction(formActionType);
							formActionType.setAction(FormActions.MESSAGE_ACTION_LITERAL);

							// isNull is true for a missing key as well as a JSON null, so in
							// either case the message stays unset.
							if (!state.isNull("formactionaux")) {
								formActionType.setMessage(state.getString("formactionaux"));
							}
							// setFormActionWin reads the window through getFormAction, so the new
							// action must be attached first, as it is above.
							setFormActionWin(state, actionTypeContainer);
							break;
						case GoToPage:
							formActionType = ActionTypeFactory.eINSTANCE.createFormActionType();
							actionTypeContainer.setFormAction(formActionType);
							formActionType.setAction(FormActions.GET_ACTION_LITERAL);
							if (!state.isNull("formactionaux")) {
								// Only the GoToPage URL is trimmed; FormPost and GoToErrorPage
								// store formactionaux as sent.
								formActionType.setUrl(state.getString("formactionaux").trim());
							}
							setFormActionWin(state, actionTypeContainer);
							break;
						case GoToPaypal:
							formActionType = ActionTypeFactory.eINSTANCE.createFormActionType();
							actionTypeContainer.setFormAction(formActionType);
							formActionType.setAction(FormActions.PAYPAL_ACTION_LITERAL);
							// The whole URL, query included, is built from the state by
							// makePaypalUrl and the window is always top.
							formActionType.setUrl(makePaypalUrl(state));
							actionTypeContainer.getFormAction().setWindow(FormActionWindow.TOP_LITERAL);
							break;
						case FormPost:
							formActionType = ActionTypeFactory.eINSTANCE.createFormActionType();
							actionTypeContainer.setFormAction(formActionType);
							formActionType.setAction(FormActions.POST_ACTION_LITERAL);
							if (!state.isNull("formactionaux")) {
								formActionType.setUrl(state.getString("formactionaux"));
								// Attachment options are read only when a URL was given; otherwise
								// the fresh action keeps its default options.
								updateAttachmentOptions(formActionType, state);
							}
							actionTypeContainer.getFormAction().setWindow(FormActionWindow.FRAME_LITERAL);
							break;
						case CreateConfluencePage:
							// Both Confluence variants keep their variables as one string in aux1,
							// which setupConfluenceVariables parses back on the next GET.
							formActionType = ActionTypeFactory.eINSTANCE.createFormActionType();
							actionTypeContainer.setFormAction(formActionType);
							formActionType.setAction(FormActions.CREATE_CONFLUENCE_PAGE_ACTION_LITERAL);
							// store all the conf variables(if present) as a json string.
							formActionType.setAux1(extractConfluenceVariables(state).toString());
							break;
						case MergeToConfluencePage:
							formActionType = ActionTypeFactory.eINSTANCE.createFormActionType();
							actionTypeContainer.setFormAction(formActionType);
							formActionType.setAction(FormActions.MERGE_TO_CONFLUENCE_PAGE_ACTION_LITERAL);
							// store all the conf variables(if present) as a json string.
							formActionType.setAux1(extractConfluenceVariables(state).toString());
							break;
						case DisplayErrorMessage:
							// Error actions live in their own slot, so configuring one leaves the
							// form action untouched; the window still comes from the formactionWin
							// key.
							errorActionType = ActionTypeFactory.eINSTANCE.createErrorActionType();
							actionTypeContainer.setErrorAction(errorActionType);
							errorActionType.setAction(ErrorActions.MESSAGE_ACTION_LITERAL);
							if (!state.isNull("formactionaux")) {
								errorActionType.setMessage(state.getString("formactionaux"));
							}
							setErrorActionWin(state, actionTypeContainer);
							break;
						case GoToErrorPage:
							errorActionType = ActionTypeFactory.eINSTANCE.createErrorActionType();
							actionTypeContainer.setErrorAction(errorActionType);
							errorActionType.setAction(ErrorActions.GET_ACTION_LITERAL);
							if (!state.isNull("formactionaux")) {
								errorActionType.setUrl(state.getString("formactionaux"));
							}
							setErrorActionWin(state, actionTypeContainer);
							break;
						case EmailDocumentDefault:
							// setEmailAction yields an email action, or a no-action when the
							// address is empty; the save-document flag is copied from the action
							// being replaced so swapping it does not lose that setting.
							if (!state.isNull("docactionaux")) {
								docActionType = setEmailAction(state);
								if (actionTypeContainer.getDocumentAction() != null) {

									docActionType.setSaveDocument(actionTypeContainer.getDocumentAction()
											.isSaveDocument());
								}
								actionTypeContainer.setDocumentAction(docActionType);
								docActionType.setAttachPdf(false);
								// setSnapshot runs after setEmailAction, so the snapshot format
								// from "sendsnapshot" overwrites the one updateAttachmentOptions
								// took from "attachPDF".
								setSnapshot(state, docActionType);
							}
							break;
						case EmailDocumentAux:
							if (!state.isNull("docactionaux")) {
								docActionType = setEmailAction(state);
								// The aux email is stored as the separate email action, leaving
								// the document action as it was.
								actionTypeContainer.setEmailAction(docActionType);
								docActionType.setAttachPdf(false);
								setSnapshot(state, docActionType);
							}
							break;

						case DocPost:
							docActionType = setupDocPostAction(actionTypeContainer, state);
							actionTypeContainer.setDocumentAction(docActionType);
							break;
						case ManualDocUris:
							// For a document type with id "doc-1" the keys are "doc1" (read URI),
							// "doc1_read_method", "doc1_w" (write URI) and "doc1_w_write_method";
							// optString gives "" for a missing key, which removes that resource
							// type.
							boolean setUriAction = false;
							for (Object o : ((DocumentTypeContainer) actionTypeContainer)
									.getDocumentTypeSet()
									.getDocumentTypes()) {
								DocumentType dt = (DocumentType) o;
								// setup first input
								String dtId = dt.getId().replaceAll("-", "");
								String dtURI = state.optString(dtId);
								if (dtURI == null || dtURI.length() <= 0) {
									dt.setResourceType(null);
								} else {
									setUriAction = true;
									// A read resource gets only a read method (write forced to
									// NULL_LITERAL), and the write resource below the reverse; an
									// empty method name also gives NULL_LITERAL.
									DocumentsUtil.getResourceType(dt).setURI(dtURI);
									String method = state.optString(dtId + "_read_method");
									if (method == null || method.length() <= 0) {
										DocumentsUtil.getResourceType(dt).setReadMethod(HttpMethods.NULL_LITERAL);
									} else {
										DocumentsUtil.getResourceType(dt).setReadMethod(HttpMethods.get(method));
									}
									DocumentsUtil.getResourceType(dt).setWriteMethod(HttpMethods.NULL_LITERAL);
								}
								// setup second input
								dtURI = state.optString(dtId + "_w");
								if (dtURI == null || dtURI.length() <= 0) {
									dt.setWriteResourceType(null);
								} else {
									setUriAction = true;

									DocumentsUtil.getWriteResourceType(dt).setURI(dtURI);
									String method = state.optString(dtId + "_w_write_method");
									if (method == null || method.length() <= 0) {
										DocumentsUtil.getWriteResourceType(dt).setWriteMethod(HttpMethods.NULL_LITERAL);
									} else {
										DocumentsUtil.getWriteResourceType(dt).setWriteMethod(HttpMethods.get(method));
									}
									DocumentsUtil.getWriteResourceType(dt).setReadMethod(HttpMethods.NULL_LITERAL);
								}
							}
							// One non-empty URI on any document type is enough to install a fresh
							// manual-URIs action; if none was given the existing URI action's kind
							// is cleared instead.
							if (setUriAction) {
								uriActionType = ActionTypeFactory.eINSTANCE.createURIActionType();
								uriActionType.setAction(UriActions.MANUAL_DOC_URIS_ACTION_LITERAL);
								actionTypeContainer.setUriAction(uriActionType);
							} else {
								actionTypeContainer.getUriAction().setAction(null); // Removes the action
							}
							break;
						case DoNothing:
							// removes any email action from the doc action.

							docActionType = ActionTypeFactory.eINSTANCE.createDocumentActionType();

							// Only the save-document flag is carried over; URL and email address
							// are cleared so the document action does nothing.
							if (actionTypeContainer.getDocumentAction() != null) {
								docActionType.setSaveDocument(actionTypeContainer.getDocumentAction().isSaveDocument());
							}
							actionTypeContainer.setDocumentAction(docActionType);
							docActionType.setAction(DocumentActions.NO_ACTION_LITERAL);
							docActionType.setUrl(null);
							docActionType.setEmailAddress(null);
							break;
						case UnsetDocUris:
							// removes the URIs of all document types.
							uriActionType = ActionTypeFactory.eINSTANCE.createURIActionType();
							// The URI action is replaced by a no-action and both read and write
							// resource types are dropped from every document type.
							uriActionType.setAction(UriActions.NO_ACTION_LITERAL);
							actionTypeContainer.setUriAction(uriActionType);
							for (Object o : ((DocumentTypeContainer) actionTypeContainer)
									.getDocumentTypeSet()
									.getDocumentTypes()) {
								DocumentType dt = (DocumentType) o;
								dt.setResourceType(null);
								dt.setWriteResourceType(null);
							}
							break;
						default:
							break;
						}

					} else {
						/**
						 * activity wizards
						 */
						switch (actions) {
						case EmailDocumentTask:
							// A new task email action is built on every POST; subject and message
							// are cleared when their keys are absent, and no address is set here.
							docActionType = ActionTypeFactory.eINSTANCE.createDocumentActionType();
							docActionType.setAction(DocumentActions.EMAIL_ACTION_LITERAL);
							if (state.has("emailSubject")) {
								docActionType.setEmailSubject(state.getString("emailSubject"));
							} else {
								docActionType.setEmailSubject(null);
							}
							if (state.has("emailMessage")) {
								docActionType.setEmailMessage(state.getString("emailMessage"));
							} else {
								docActionType.setEmailMessage(null);
							}
							// Task emails always attach the PDF and never the XML data, whatever
							// the state says.
							docActionType.setAttachPdf(true);
							docActionType.setAttachXml(false); // don't attach the XML data
							activity.getType().setTaskAction(docActionType);
							break;
						case ActivityDocActions:
							// Only the literal string "null" removes an action; any other value,
							// or a missing key, leaves the email or document action as it is.
							if (state.has("activityDocEmail") && "null".equals(state.getString("activityDocEmail"))) {
								activity.getType().setEmailAction(null);
							}
							if (state.has("activityDocPostdata") && "null".equals(state.getString("activityDocPostdata"))) {
								activity.getType().setDocumentAction(null);
							}
							break;
						case ActivityDocActionsEmail:
							// Unlike the container variant, no save flag is copied and attachPdf
							// is left as setEmailAction set it.
							if (!state.isNull("docactionaux")) {
								docActionType = setEmailAction(state);
								setSnapshot(state, docActionType);
								activity.getType().setEmailAction(docActionType);
							}
							break;
						case ActivityDocActionsPostdata:
							// The activity type itself is the container, so setupDocPostAction
							// copies its save-document flag and replaces its document action.
							actionTypeContainer = activity.getType();
							docActionType = setupDocPostAction(actionTypeContainer, state);
							actionTypeContainer.setDocumentAction(docActionType);
							break;
						default:
							break;
						}
					}
					// The reply is the JSON prefixed by "x=", written as UTF-8 bytes to match the
					// declared charset.
					String json = "x=" + result.toString();
					response.setContentType("text/json; charset=utf-8");
					response.getOutputStream().write(json.getBytes("utf-8"));
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}

			// Builds a JavaScript-style object literal with unquoted keys and single-quoted
			// values, which org.json parses back; "a:'1'" comes first so each optional entry can
			// start with a comma. Values are URL-encoded, so a page name "My Page" gives
			// {a:'1',pagename:'My+Page'} and quotes inside a name cannot end the value early.
			private StringBuilder extractConfluenceVariables(JSONObject state) throws UnsupportedEncodingException,
			JSONException {
				StringBuilder sb = new StringBuilder();
				sb.append("{a:'1'");
				if (!state.isNull("confluenceTemplateName")) {
					sb.append(",templatename:'");
					sb.append(URLEncoder.encode(state.getString("confluenceTemplateName"), "utf-8")); 
					sb.append("'");
				}
				if (!state.isNull("confluencePageName")) { 
					sb.append(",pagename:'");
					sb.append(URLEncoder.encode(state.getString("confluencePageName"), "utf-8"));
					sb.append("'");
				}
				if (!state.isNull("confluenceParentPageName")) {
					sb.append(",parentpagename:'");
					sb.append(URLEncoder.encode(state.getString("confluenceParentPageName"), "utf-8"));
					sb.append("'");
				}
				if (!state.isNull("confluenceDisplayPageName")) {
					sb.append(",displaypagename:'");
					sb.append(URLEncoder.encode(state.getString("confluenceDisplayPageName"), "utf-8"));
					sb.append("'");
				}
				sb.append("}");
				return sb;
			}
		});
	}

	/**
	 * Non-task wizards have no activity type, so the wait-notify link message can never be chosen
	 * through this overload.
	 */
	private void showEmailWizard(String path, HttpServletRequest request, HttpServletResponse response, boolean task)
			throws ServletException, IOException {
		showEmailWizard(path, request, response, null, task);
	}

	/**
	 * task picks the task-notification subject; a task on a wait-notify activity gets a message
	 * with a {task.notify.url} placeholder, other tasks the task default message, and non-task
	 * emails the document-action defaults.
	 */
	private void showEmailWizard(String path, HttpServletRequest request, HttpServletResponse response,
			ActivityType at, boolean task) throws ServletException, IOException {
		request.setAttribute(
				"email-subject",
				task ? ApplicationContainer.TASK_NOTIFICATION_EMAIL_SUBJECT
						: ApplicationContainer.DOC_ACTIONS_EMAIL_SUBJECT);
		if (task && at instanceof EmailWaitNotifyActivityType) {
			// active tasks have a URL to access the task.
			request.setAttribute("message", "You can access your task by clicking on <a href=\"{task.notify.url}\">this link</a>.");
		}
		else if(task) {
			request.setAttribute("message", ApplicationContainer.TASK_NOTIFICATION_EMAIL_MESSAGE);
		}
		else {
			request.setAttribute("message", ApplicationContainer.DOC_ACTIONS_EMAIL_MESSAGE);

		}
		basicWizard(path, request, response, "emailDocumentDefaultWizard.xsl");
	}

	private void basicWizard(final String path, final HttpServletRequest request, final HttpServletResponse response,
			String page) throws ServletException, IOException {
		// Every wizard page is rendered by forwarding the same request, so all attributes set
		// before this call reach the XSL page.
		new Redirector("/WEB-INF/xsl/app/wizards/" + page).forward().handle(path, request, response);
	}

	/**
	 * Returns null when docactionaux is missing or JSON null; an empty address gives a no-action
	 * with the email fields cleared; otherwise an email action whose optional fields are set only
	 * for keys present in the state, followed by the attachment options.
	 */
	private DocumentActionType setEmailAction(JSONObject state) throws JSONException {
		if (!state.isNull("docactionaux")) {
			DocumentActionType docActionType = ActionTypeFactory.eINSTANCE.createDocumentActionType();

			String docActionAux = state.getString("docactionaux");
			if (docActionAux.length() > 0) {
				docActionType.setAction(DocumentActions.EMAIL_ACTION_LITERAL);
				if (state.has("docactionaux")) {
					docActionType.setEmailAddress(state.getString("docactionaux"));
				}
				if (state.has("emailReplyTo")) {
					docActionType.setEmailReplyTo(state.getString("emailReplyTo"));
				}
				if (state.has("emailCCAddress")) {
					docActionType.setEmailCCAddress(state.getString("emailCCAddress"));
				}
				if (state.has("emailBCCAddress")) {
					docActionType.setEmailBCCAddress(state.getString("emailBCCAddress"));
				}
				if (state.has("emailFromAddress")) {
					docActionType.setEmailFromAddress(state.getString("emailFromAddress"));
				}
				if (state.has("emailSubject")) {
					docActionType.setEmailSubject(state.getString("emailSubject"));
				}
				if (state.has("emailMessage")) {
					docActionType.setEmailMessage(state.getString("emailMessage"));
				}
				updateAttachmentOptions(docActionType, state);
			} else {
				docActionType.setAction(DocumentActions.NO_ACTION_LITERAL);
				docActionType.setEmailAddress(null);
				docActionType.setEmailCCAddress(null);
				docActionType.setEmailBCCAddress(null);
				docActionType.setEmailSubject(null);
				docActionType.setEmailMessage(null);
			}

			return docActionType;
		}
		return null;
	}

	/**
	 * The container must already hold a form action; the window is looked up by name only when
	 * formactionWin is present and not null.
	 */
	public static void setFormActionWin(JSONObject state, ActionTypeContainer actionTypeContainer)
			throws JSONException {
		if (!state.isNull("formactionWin")) {
			String formActionWin = state.getString("formactionWin");
			actionTypeContainer.getFormAction().setWindow(FormActionWindow.get(formActionWin));
		}
	}

	/**
	 * The error window shares the formactionWin key and the FormActionWindow values with form
	 * actions; the error action must be attached first.
	 */
	public static void setErrorActionWin(JSONObject state, ActionTypeContainer actionTypeContainer)
			throws JSONException {
		if (!state.isNull("formactionWin")) {
			String errorActionWin = state.getString("formactionWin");
			actionTypeContainer.getErrorAction().setWindow(FormActionWindow.get(errorActionWin));
		}
	}

	/**
	 * Only a non-virtual FormActivityType contributes controls; for any other activity type the
	 * two attributes are still set, but to empty lists. The case-insensitive map keeps one entry
	 * for ids that differ only in case. Ids and labels are built from the same sorted keys, so
	 * index i of one list matches index i of the other.
	 */
	public static void setupExtIdsAndLabels(ActivityType activityType, VisitorUtilities.IncludeControlInList includer,
			HttpServletRequest request, String idsAttr, String labelsAttr) {

		Map<String, String> controlExtIds = new TreeMap<>(
				String.CASE_INSENSITIVE_ORDER);
		if (activityType instanceof FormActivityType) {
			FormActivityType fat = (FormActivityType) activityType;
			if (!fat.isVirtual()) {
				VisitorUtilities vu = new VisitorUtilities();
				vu.new ControlTypeIdsLister(controlExtIds).listControlTypeIds(fat.getFormType().getFormType()
						.getRootControlType(), includer, false);
			}

		}
		List<TextFragmentValue> extIds = new ArrayList<TextFragmentValue>();
		List<TextFragmentValue> labels = new ArrayList<TextFragmentValue>();
		for (String eid : controlExtIds.keySet()) {
			extIds.add(new TextFragmentValue(eid, null));
			// Labels are passed through StringUtil.trim with a limit of 35 before they reach the
			// page.
			labels.add(new TextFragmentValue(StringUtil.trim(controlExtIds.get(eid), 35), null));
		}
		request.setAttribute(idsAttr, new ListIterator(extIds));
		request.setAttribute(labelsAttr, new ListIterator(labels));
	}

	public static void setupExtIdsAndLabels(FlowType editFlowType, HttpServletRequest request) {
		// Unlike the plain case-insensitive order, ids differing only in case stay separate
		// entries: "Name" and "name" compare by char codes (78 < 110), so "Name" sorts first,
		// while "Age" and "name" fall back to case-insensitive order and "Age" comes first.
		Map<String, String> controlExtIds = new TreeMap<String, String>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				// make sure upper case is before lower case.
				if (!o1.equals(o2) && o1.equalsIgnoreCase(o2)) {
					return o1.compareTo(o2);
				}
				return String.CASE_INSENSITIVE_ORDER.compare(o1, o2);
			}

		});

		// Controls from every non-virtual form activity go into one map, so an id used in two
		// forms appears once, with the label of whichever form was listed last.
		for (Object o : editFlowType.getActivityTypes()) {
			if (o instanceof FormActivityType) {
				FormActivityType fat = (FormActivityType) o;
				if (fat.isVirtual()) { // ignore virtual form type
					continue;
				}

				VisitorUtilities vu = new VisitorUtilities();
				vu.new ControlTypeIdsLister(controlExtIds).listControlTypeIds(fat.getFormType().getFormType()
						.getRootControlType(),false);
			}
		}

		List<TextFragmentValue> extIds = new ArrayList<TextFragmentValue>();
		List<TextFragmentValue> labels = new ArrayList<TextFragmentValue>();
		for (String eid : controlExtIds.keySet()) {
			extIds.add(new TextFragmentValue(eid, null));
			labels.add(new TextFragmentValue(StringUtil.trim(controlExtIds.get(eid), 35), null));
		}
		// Wrapped as Saxon ListIterators so the XSL pages can iterate over the ids and labels.
		request.setAttribute("control-ids", new ListIterator(extIds));
		request.setAttribute("control-labels", new ListIterator(labels));
	}

	/**
	 * Same sorting as the flow overload, for a single form type, plus a Submit pseudo-control.
	 */
	public static void setupExtIdsAndLabels(FormType editFormType, HttpServletRequest request) {
		Map<String, String> controlExtIds = new TreeMap<String, String>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				// make sure upper case is before lower case.
				if (!o1.equals(o2) && o1.equalsIgnoreCase(o2)) {
					return o1.compareTo(o2);
				}
				return String.CASE_INSENSITIVE_ORDER.compare(o1, o2);
			}
		});
		VisitorUtilities vu = new VisitorUtilities();
		vu.new ControlTypeIdsLister(controlExtIds).listControlTypeIds(editFormType.getRootControlType(), false);
		List<TextFragmentValue> extIds = new ArrayList<TextFragmentValue>();
		List<TextFragmentValue> labels = new ArrayList<TextFragmentValue>();
		for (String eid : controlExtIds.keySet()) {
			extIds.add(new TextFragmentValue(eid, null));
			labels.add(new TextFragmentValue(StringUtil.trim(controlExtIds.get(eid), 35), null));
		}
		// Appended after the sorted ids, so the Submit entry is always last in both lists.
		extIds.add(SUBMIT_EXT_ID);
		labels.add(SUBMIT_LABEL);
		request.setAttribute("control-ids", new ListIterator(extIds));
		request.setAttribute("control-labels", new ListIterator(labels));
	}

	/**
	 * Pseudo-control id offered next to the real controls of a form type.
	 */
	private static final TextFragmentValue SUBMIT_EXT_ID = new TextFragmentValue("_obvefen_submit_name", null);

	private static final TextFragmentValue SUBMIT_LABEL = new TextFragmentValue("Submit", null);

	/**
	 * Request attribute that marks a flow-level wizard for the pages.
	 */
	public static final String FLOW_WIZARD = "flowWizard";

	/**
	 * Reads back the aux1 string written by extractConfluenceVariables and copies its four keys
	 * into request attributes; a string that fails to parse is printed and skipped, so the page
	 * opens with empty fields.
	 */
	private void setupConfluenceVariables(ActionTypeContainer actionTypeContainer, HttpServletRequest request) 
			throws UnsupportedEncodingException {
		try {
			String jstr = actionTypeContainer.getFormAction().getAux1();
			if (jstr != null && jstr.length() > 0) {
				JSONObject j = new JSONObject(jstr);
				WizardUtil.setAttribute(request, "pagename", j);
				WizardUtil.setAttribute(request, "templatename", j);
				WizardUtil.setAttribute(request, "parentpagename", j);
				WizardUtil.setAttribute(request, "displaypagename", j);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless the form's current action is a payment action with a non-empty URL. Each
	 * query parameter becomes a request attribute of the same name (business, amount and so on,
	 * matching the keys makePaypalUrl reads), and "sandbox" is "false" only when the URL starts
	 * with the live-site prefix.
	 */
	private void setupPayPalVariables(FormType editFormType, HttpServletRequest request)
			throws UnsupportedEncodingException, MalformedURLException {
		if (FormActions.PAYPAL_ACTION_LITERAL != editFormType.getFormAction().getAction())
			return;
		String url = editFormType.getFormAction().getUrl();
		if (url == null || url.length() == 0) {
			return;
		}

		Map<String, String> params = Utilities.parseURLQueryString(new URL(url).getQuery());
		for (String param : params.keySet()) {
			request.setAttribute(param, params.get(param));
		}
		if (url.startsWith("https://www.paypal")) {
			request.setAttribute("sandbox", "false");
		} else {
			request.setAttribute("sandbox", "true");
		}

	}

	/**
	 * MessageFormat fills {0} to {9}; {0} is a base URL whose query already holds cmd, so every
	 * other field starts with "&". A missing key gives "" through optString. amount and
	 * currency_code are inserted unencoded, so amount "10.00" and currency "USD" appear as
	 * "&amount=10.00" and "&currency_code=USD"; business goes through URLEncoder and the rest
	 * through encode.
	 */
	public static String makePaypalUrl(JSONObject state) throws UnsupportedEncodingException, URIException {
		String templateUrl = "{0}&business={1}&amount={2}&item_name={3}&currency_code={4}" + "&return={5}&cancel_return={6}&custom={7}&invoice={8}&notify_url={9}";
		String paypalUrl = "https://www.paypal.com/webscr/webscr?cmd=_xclick";
		// optBoolean gives false for a missing key, so the live endpoint is the default.
		if (state.optBoolean("sandbox")) {
			paypalUrl = "https://www.sandbox.paypal.com/cgi-bin/webscr?cmd=_xclick";
		}

		String generatedUrl = MessageFormat.format(templateUrl, paypalUrl, 
				URLEncoder.encode(state.optString("business"), "utf-8"), 
				state.optString("amount"), 
				encode(state.optString("item_name")), 
				state.optString("currency_code"),
				encode(state.optString("return")), 
				encode(state.optString("cancel_return")), 
				encode(state.optString("custom")),
				encode(state.optString("invoice")),
				encode(state.optString("notify_url")));
		return generatedUrl;
	}

	/**
	 * A missing or empty "sendsnapshot" clears any snapshot format on the action.
	 */
	private static void setSnapshot(JSONObject state, DocumentActionType docActionType) {
		String snapshot = state.optString("sendsnapshot");
		if (snapshot != null && snapshot.length() > 0) {
			docActionType.setAttachSnapshot(SnapshotFormat.get(snapshot));
		} else {
			docActionType.setAttachSnapshot(null);
		}
	}

	/**
	 * Builds and attaches a fresh document action that keeps only the save-document flag. With
	 * docactionaux missing it keeps its defaults; empty gives a no-action with no URL; otherwise
	 * it posts to that URL with the attachment options from the state.
	 */
	private static DocumentActionType setupDocPostAction(ActionTypeContainer actionTypeContainer, JSONObject state)
			throws JSONException {
		DocumentActionType docActionType;
		docActionType = ActionTypeFactory.eINSTANCE.createDocumentActionType();
		if (actionTypeContainer.getDocumentAction() != null) {
			docActionType.setSaveDocument(actionTypeContainer.getDocumentAction().isSaveDocument());
		}
		actionTypeContainer.setDocumentAction(docActionType);
		if (!state.isNull("docactionaux")) {
			String docActionAux = state
					.getString("docactionaux");
			if (docActionAux.length() > 0) {
				docActionType.setAction(DocumentActions.POST_ACTION_LITERAL);
				docActionType.setUrl(state
						.getString("docactionaux"));
				updateAttachmentOptions(docActionType, state);
			} else {
				docActionType.setAction(DocumentActions.NO_ACTION_LITERAL);
				docActionType.setUrl(null);
			}
		}
		return docActionType;
	}

	/**
	 * Every option is reset from the state, so an option left out of the state ends up off or at
	 * its default and never keeps its old value. attachPdf is always false, and the snapshot
	 * format comes from the "attachPDF" key.
	 */
	private static void updateAttachmentOptions(ActionType actionType, JSONObject state) {
		// reset attach options
		actionType.setAttachPdf(false);
		actionType.setAttachSnapshot(SnapshotFormat.get(state.optString("attachPDF")));
		if (state.has("attachXML")) {
			// The checkbox posts its own name as its value, so attachXml is true only when the
			// value is exactly "attachXML"; attachUploadFiles follows the same rule.
			actionType.setAttachXml("attachXML".equals(state.optString("attachXML")));
		} else {
			actionType.setAttachXml(false);
		}
		actionType.setAttachUploadFiles("attachUploadFiles".equals(state.optString("attachUploadFiles")));
		actionType.setAttachGenForms(AttachmentSelection.NONE);
		String attachGenForms = state.optString("attachGenForms");
		// An empty or missing attachGenForms means ALL generated forms; otherwise the value must
		// name an AttachmentSelection constant.
		if (attachGenForms.length() > 0) {
			actionType.setAttachGenForms(AttachmentSelection.valueOf(state.optString("attachGenForms")));
		} else {
			actionType.setAttachGenForms(AttachmentSelection.ALL);
		}

		// The id list is rebuilt from scratch by splitting on commas without trimming, so "a,b"
		// gives "a" and "b". An empty value yields no id.
		actionType.getGenFormIdsToAttach().clear();
		if (state.opt("genFormIdsToAttach") != null) {
			String idList = state.optString("genFormIdsToAttach");
			for (String id : idList.split(",")) {
				if (id.length() > 0)
					actionType.getGenFormIdsToAttach().add(id);
			}
		}
	}

	/**
	 * Query-value encoding used for most payment URL fields; business is the only field encoded
	 * with URLEncoder instead.
	 */
	private static String encode(String s) throws URIException {
		return Utilities.encodeQueryParameterValue(s, true);
	}
}
