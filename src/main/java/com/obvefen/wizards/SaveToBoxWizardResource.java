/*
 * Runs a wizard that sets up a form's or flow's document action to save to Box, and serves a JSON
 * list of Box folders. The Actions value given to the constructor picks what GET does. Upload
 * fills the page with stored settings and external-variable lists and forwards to an XSL view,
 * while List fetches folders with an OAuth2 token for the given email. POST builds a new
 * DocumentActionType from a JSON state and stores the connector upload URL with the email as its
 * "user" parameter. That URL is read back later by setupVariables through USER_PATTERN, and by
 * docActionParameters, which gets a token plus the folder pairs for the connector call.
 */
package com.obvefen.wizards;

import com.obvefen.connectors.ConnectorsUtil;
import com.obvefen.http.HttpClientHolder;
import com.obvefen.security.oauth.DefaultOAuth2RestTemplate;
import com.galranex.forms.action.type.ActionTypeContainer;
import com.galranex.forms.action.type.ActionTypeFactory;
import com.galranex.forms.action.type.AttachmentSelection;
import com.galranex.forms.action.type.DocumentActionType;
import com.galranex.forms.action.type.DocumentActions;
import com.galranex.forms.action.type.SnapshotFormat;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.ValueResolver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

public class SaveToBoxWizardResource extends ResourceBean {

	/**
	 * Chooses the GET behaviour for one instance; POST works the same for both values.
	 */
	public static enum Actions {
		Upload, 
		List
	};

	/**
	 * Spring injects this template by qualifier, and only the List branch uses it.
	 */
	@Qualifier("boxRestTemplate")
	@Autowired
	private DefaultOAuth2RestTemplate restTemplate;

	/**
	 * These are the keys of the map that docActionParameters returns.
	 */
	public static final String PARENT_FOLDER_FIELD = "parent";
	public static final String CHILD_FOLDER_FIELD = "child";

	/**
	 * Holds the connector prefix, shared by all instances, once a lookup returns a non-null value.
	 */
	private static String boxConnectorPrefix = null;


	public SaveToBoxWizardResource(final Actions actions, final String actionContainerAttribute) {
		handle("GET", new Handler() {
			public void handle(String path, HttpServletRequest request,
					HttpServletResponse response) throws ServletException,
					IOException {

				ActionTypeContainer actionTypeContainer = null;
				Flow flow = null;
				Form form = null;
				// A Form counts only while it is being edited, and a Flow only when edit=true;
				// anything that is not a Form is cast to Flow.
				Object obj = request.getAttribute(actionContainerAttribute);
				if (obj instanceof Form) {
					form = (Form) obj;
				} else {
					flow = (Flow) obj;
				}
				if (form != null) {
					if (FormsUtil.isEditing(form))
						actionTypeContainer = (ActionTypeContainer) form
								.getType();
				} else if (flow != null) {
					String edit = request.getParameter("edit");
					if ("true".equals(edit)) {
						actionTypeContainer = (ActionTypeContainer) flow
								.getType();
						request.setAttribute("flowWizard", true);
					}
				}
				// The container is published even when it is null, that is when nothing is being
				// edited.
				request.setAttribute("com.galranex.forms.action.type.ActionType",
						actionTypeContainer);

				switch (actions) {
				case Upload:
					// Stored Box settings are filled in only when an editable container was found.
					if (actionTypeContainer != null) {
						setupVariables(actionTypeContainer, request);
					}

					// Get the ids and crumbs for the external variables
					// defined in the form or flow.
					if (form != null) {
						BasicWizardsResource.setupExtIdsAndLabels(
								form.getType(), request);
					} else if (flow != null) {
						BasicWizardsResource.setupExtIdsAndLabels(
								flow.getType(), request);
					}

					new Redirector(
							"/WEB-INF/xsl/app/wizards/saveToBoxWizard.xsl")
							.forward().handle(path, request, response);
					break;
				case List:
					String email = request.getParameter("email");
					String json = null;
					// With no email no request is made, and a fixed error object is returned
					// instead.
					if (email != null && email.length() != 0) {
						// The token is looked up for this email and the current subject's tenant.
						OAuth2AccessToken at = restTemplate.getAccessToken(
								request, email,
								AuthUtil.getCurrentSubject(request)
										.getTenantId());
						String token = at.getValue();
						// The folders request goes to the connector prefix plus "folders", with
						// the token in the query and the email in a "user" header.
						HttpGet m = HttpClientHolder.get().httpGet(
								getSaveToBoxUrlPrefix() + "folders" + "?token="
										+ token);
						m.setHeader("user", email);
						// Both branches prefix the body with "x=", so the client gets an
						// assignment rather than bare JSON.
						json = "x="
								+ WizardUtil.getJson(
										HttpClientHolder.getHttpClient(), m);
					} else {
						json = "x={error: 'An email address is required.'}";
					}
					response.setContentType("text/json; charset=utf-8");
					response.getOutputStream().write(json.getBytes("utf-8"));
					break;
				default:
					break;
				}
			}

		});

		handle("POST", new Handler() {

			public void handle(String path, HttpServletRequest request,
					HttpServletResponse response) throws ServletException,
					IOException {

				try {
					ActionTypeContainer actionTypeContainer = null;
					Flow flow = null;
					Form form = null;
					Object obj = request.getAttribute(actionContainerAttribute);
					if (obj instanceof Form) {
						form = (Form) obj;
					} else {
						flow = (Flow) obj;
					}
					if (form != null) {
						if (FormsUtil.isEditing(form))
							actionTypeContainer = (ActionTypeContainer) form
									.getType();
					} else if (flow != null) {
						// Unlike GET, the POST takes a flow's type here without checking the edit
						// parameter.
						actionTypeContainer = (ActionTypeContainer) flow
								.getType();
						request.setAttribute("flowWizard", true);
					}

					// When no container is found, nothing is stored and the response stays empty
					// without an error.
					if (actionTypeContainer != null) {

						JSONObject state = Utilities.toJSONObject(request
								.getParameter("state"));

						// The email is required: getString throws when it is missing, and that
						// surfaces as a ServletException.
						String email = state.getString("email");

						String folderId = optionalValue(state, "folderId");

						String subfolder = optionalValue(state, "subfolder");

						boolean attachXml = state.optBoolean("attachXML");

						String snapshot = state.optString("attachPDF");
						boolean attachUploadFiles = state
								.optBoolean("attachUploadFiles");
						String attachGenForms = state.optString("attachGenForms");
						String genFormIdsToAttach = state.optString("genFormIdsToAttach");

						// A fresh action replaces any document action already on the container, so
						// no earlier setting carries over.
						DocumentActionType docActionType = ActionTypeFactory.eINSTANCE
								.createDocumentActionType();
						actionTypeContainer.setDocumentAction(docActionType);
						docActionType
								.setAction(DocumentActions.SAVE_TO_BOX_ACTION_LITERAL);
						// The PDF is always attached and the signature never is, whatever the
						// state says; only the snapshot format comes from the posted "attachPDF"
						// value.
						docActionType.setAttachPdf(true);
						docActionType.setAttachXml(attachXml);
						docActionType.setAttachSignature(false);
						SnapshotFormat ssf = SnapshotFormat.get(snapshot);
						// An unknown or empty format name logs a warning and falls back to the
						// connector default.
						if ( ssf == null ) {
							BasicWizardsResource.LOGGER.warn("Could not get snapshot format for: " + snapshot);
							ssf = ConnectorsUtil.getDefaultSnapshotFormat();
						}
						docActionType.setAttachSnapshot(ssf);
													
						docActionType.setAttachUploadFiles(attachUploadFiles);
						
						AttachmentSelection as = AttachmentSelection.get(attachGenForms);
						// An unrecognised selection logs a warning and falls back to attaching all
						// generated forms.
						if ( as == null ) {
							BasicWizardsResource.LOGGER.warn("Could not get attachment selection format for: " + attachGenForms);
							as = AttachmentSelection.ALL;
						}
						docActionType.setAttachGenForms(as);
						
						// genFormIdsToAttach is comma separated, so "a,b" adds a and b. An empty
						// string adds no id.
						docActionType.getGenFormIdsToAttach().clear();
						for ( String id : genFormIdsToAttach.split(",")) {
							if (id.length() > 0)
								docActionType.getGenFormIdsToAttach().add(id);
						}
						
						// aux1 holds the folder id and aux2 the subfolder; docActionParameters
						// sends them as "parent" and "child".
						docActionType.setAux1(folderId);
						docActionType.setAux2(subfolder);

						// The "user=" marker put into this URL is what setupVariables and
						// docActionParameters later search for to get the email back.
						StringBuilder url = new StringBuilder(
								getSaveToBoxUrlPrefix() + "file?user=" + email);
						docActionType.setUrl(url.toString());

					}

				} catch (Exception e) {
					throw new ServletException(e);
				}

			}
		});
	}

	/**
	 * Absent keys, blank strings and the literal text "null" all become null. For example,
	 * {"folderId":"null"} yields null, and {"folderId":"12"} yields "12".
	 */
	private String optionalValue(final JSONObject obj, final String name)
			throws JSONException {
		if (!obj.has(name)) {
			return null;
		}
		final String value = obj.getString(name);
		if (StringUtils.isBlank(value) || value.equals("null")) {
			return null;
		}
		return value;
	}

	/**
	 * When the stored action is a save-to-Box action, this fills the page with its email, folder
	 * and subfolder. Otherwise it changes the stored action in place, turning off generated-form,
	 * XML and upload-file attachments.
	 */
	private void setupVariables(final ActionTypeContainer atc,
			final HttpServletRequest request)
			throws UnsupportedEncodingException {

		// The action is compared by identity with the enum literal.
		if (atc.getDocumentAction() != null && atc.getDocumentAction().getAction() == DocumentActions.SAVE_TO_BOX_ACTION_LITERAL) {

			String uri = atc.getDocumentAction().getUrl();
			String u = null;
			String p = null;
			if (uri != null && uri.length() > 0) {
				u = getMatch(USER_PATTERN, uri, 5);
				if (u != null && u.length() > 0) {
					request.setAttribute("email-address", u);
				}

				// Folder and subfolder are published only when a stored URL exists.
				request.setAttribute("folder", atc.getDocumentAction()
						.getAux1());
				request.setAttribute("subfolder", atc.getDocumentAction()
						.getAux2());
			}

		} else {
			atc.getDocumentAction().setAttachGenForms(AttachmentSelection.NONE);
			atc.getDocumentAction().setAttachXml(false);
			atc.getDocumentAction().setAttachUploadFiles(false);
		}
	}

	/**
	 * Returns the first match with its first index characters removed, or null when nothing
	 * matches.
	 */
	private String getMatch(final Pattern p, final String s, final int index) {
		Matcher m = p.matcher(s);
		if (m.find()) {
			return m.group().substring(index);
		} else
			return null;
	}

	private static final Pattern USER_PATTERN = Pattern
			.compile("user=[\\S]*");

	public static String getSaveToBoxUrlPrefix() {
		String prefix = boxConnectorPrefix;
		if (prefix == null) {
			prefix = ConnectorsUtil.getBOX_CONNECTOR_URL();
			// Adds a trailing slash so callers can append "folders" or "file" directly. A null
			// from ConnectorsUtil is not cached, so the lookup repeats on the next call.
			if (prefix != null && !prefix.endsWith("/")) {
				prefix += "/";
			}
			boxConnectorPrefix = prefix;
		}
		return prefix;
	}

	/**
	 * Builds the name/value pairs for a save-to-Box call. The token is for the email in the action
	 * URL and the given tenant, "parent" is aux1 as stored, and "child" is aux2 passed through
	 * FormsUtil.resolveUrl with the resolver. Each folder key is left out when its aux value is
	 * null.
	 */
	public static Map<String, String> docActionParameters(
			final HttpServletRequest request, final String tenantId,
			final DocumentActionType dat, final ValueResolver valueResolver)  {
		Map<String, String> nvPairs = new HashMap<String, String>();

		OAuth2AccessToken at = ApplicationContainer.getBoxRestTemplate()
				.getAccessToken(request,
						StringUtils.substringAfter(dat.getUrl(), "user="),
						tenantId);

		nvPairs.put("token", at.getValue());

		if (dat.getAux1() != null) {
			nvPairs.put(PARENT_FOLDER_FIELD, dat.getAux1());
		}
		if (dat.getAux2() != null) {
			nvPairs.put(CHILD_FOLDER_FIELD, FormsUtil.resolveUrl(dat.getAux2(), valueResolver,
					false));
		}
		return nvPairs;

	}

}
