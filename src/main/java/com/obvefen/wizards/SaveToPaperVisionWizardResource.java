/*
 * Serves a wizard that configures a form type or flow type to save its documents through the PVE
 * connector. Both handlers first resolve the action container from a request attribute, and
 * nothing happens when none resolves. GET publishes stored entity, user and password from the
 * document action's aux2, then either forwards to an XSL view with external ids, labels and a
 * snapshot format, or posts the credentials as multipart fields to the connector's /list path and
 * relays the JSON reply. POST reads a JSON "state" parameter and replaces the container's document
 * action with one holding attachment options, a project URL with index query parameters, the
 * project name and the credentials. The connector prefix is fetched once and cached.
 */
package com.obvefen.wizards;

import com.obvefen.connectors.ConnectorsUtil;
import com.obvefen.http.HttpClientHolder;
import com.galranex.forms.action.type.ActionTypeContainer;
import com.galranex.forms.action.type.ActionTypeFactory;
import com.galranex.forms.action.type.AttachmentSelection;
import com.galranex.forms.action.type.DocumentActionType;
import com.galranex.forms.action.type.DocumentActions;
import com.galranex.forms.action.type.SnapshotFormat;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.util.FormsUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveToPaperVisionWizardResource extends Resource {

    /**
     * Multipart field names used for the credentials sent in the list request.
     */
    public static final String ENTITY_NAME_FIELD = "obvefen.pve.entity";
    public static final String USER_NAME_FIELD = "obvefen.pve.username";
    public static final String PASSWORD_FIELD = "obvefen.pve.password";

    public enum Actions {
	Show,
	List
    }

    public SaveToPaperVisionWizardResource(final Actions actions, final String actionContainerAttribute) {
	handle("GET", new Handler() {

	    @Override
	    public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ActionTypeContainer actionTypeContainer = null;
		Flow flow = null;
		Form form = null;
		// The attribute holds a Form or a Flow; anything that is not a Form is cast to Flow.
		Object o = request.getAttribute(actionContainerAttribute);
		if(o instanceof Form)
		    form = (Form)o;
		else
		    flow = (Flow)o;
		if (form != null) {
		    if (FormsUtil.isEditing(form))
			actionTypeContainer = (ActionTypeContainer) form.getType();
		}
		else if (flow != null) {
		    // initially show the wizard if set
		    String edit = request.getParameter("edit");
		    if("true".equals(edit)) {
			actionTypeContainer = (ActionTypeContainer) flow.getType();
			request.setAttribute("flowWizard", true);
		    }
		}
		// With no container, the handler writes nothing and neither forwards nor lists.
		if (actionTypeContainer != null) {
		    request.setAttribute("com.galranex.forms.action.type.ActionType", actionTypeContainer);
		    setupVariables(actionTypeContainer, request);
		    switch (actions) {
		    case Show:
			if(actionTypeContainer instanceof FormType) 
			    BasicWizardsResource.setupExtIdsAndLabels((FormType)actionTypeContainer, request);
			else if(actionTypeContainer instanceof FlowType) 
			    BasicWizardsResource.setupExtIdsAndLabels((FlowType)actionTypeContainer, request);
			// Uses the stored snapshot format, or the connector default when there is no document
			// action or it has no format.
			SnapshotFormat snapshotFormat = actionTypeContainer.getDocumentAction() != null ? actionTypeContainer.getDocumentAction().getAttachSnapshot() : null;
			if (snapshotFormat == null) {
				snapshotFormat = ConnectorsUtil.getDefaultSnapshotFormat();
			}
			request.setAttribute("snapshotFormat", snapshotFormat.getLiteral());

			Redirector redirector = new Redirector("/WEB-INF/xsl/app/wizards/saveToPaperVisionWizard.xsl");
			redirector.forward().handle(path, request, response);
			break;
		    case List:
			// makePVEConnectorURI throws IllegalArgumentException unless the entity, user and
			// password parameters are all non-empty.
			final HttpPost m = HttpClientHolder.get().httpPost(makePVEConnectorURI("/list", request));
			final MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
			String entity = request.getParameter("entity");
			String username = request.getParameter("user");
			String password = request.getParameter("password");
			builder.addTextBody(ENTITY_NAME_FIELD, entity);
			builder.addTextBody(USER_NAME_FIELD, username);
			builder.addTextBody(PASSWORD_FIELD, password);
			m.setEntity(builder.build());
			try {
			    // The reply is "x=" followed by the connector's JSON.
			    final String json = "x=" + WizardUtil.getJson(HttpClientHolder.getHttpClient(),m);
			    response.setContentType("text/json; charset=utf-8");
			    response.getOutputStream().write(json.getBytes("utf-8"));
			} finally {
			    // Releasing in finally frees the connection even when reading or writing fails.
			    m.releaseConnection();
			}
			break;
		    }
		}
	    }
	});

	handle("POST", new Handler() {
	    @Override
	    public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
		    ActionTypeContainer actionTypeContainer = null;
		    Flow flow = null;
		    Form form = null;
		    Object o = request.getAttribute(actionContainerAttribute);
		    if(o instanceof Form)
			form = (Form)o;
		    else
			flow = (Flow)o;
		    if (form != null) {
			if (FormsUtil.isEditing(form))
			    actionTypeContainer = (ActionTypeContainer) form.getType();
		    }
		    else if (flow != null) {
			// Here, as in GET, a flow only yields its type when edit is "true".
			String edit = request.getParameter("edit");
			if("true".equals(edit)) {
			    actionTypeContainer = (ActionTypeContainer) flow.getType();
			    request.setAttribute("flowWizard", true);
			}
		    }
		    if (actionTypeContainer != null) {
			JSONObject state = Utilities.toJSONObject(request.getParameter("state"));
			String entity = state.optString("entity");
			String username = state.optString("user");
			String password = state.optString("password");
			String projectId = state.optString("projId");
			String projectName = state.optString("projName");
			// optBoolean returns false and optString returns "" for missing keys.
			boolean sendXml = state.optBoolean("sendxml");
			String snapshot = state.optString("sendsnapshot");
			boolean attachUploadFiles = state.optBoolean("attachUploadFiles");
			String attachGenForms = state.optString("attachGenForms");
			String genFormIdsToAttach = state.optString("genFormIdsToAttach");
			
			// A new action replaces the existing one, and only the save-document flag is carried
			// over from it.
			DocumentActionType docActionType = ActionTypeFactory.eINSTANCE.createDocumentActionType();
			//If the save to file/db is checked, keep that option.
			if (actionTypeContainer.getDocumentAction() != null)
			    docActionType.setSaveDocument(actionTypeContainer.getDocumentAction().isSaveDocument());
			docActionType.setAction(DocumentActions.SAVE_TO_PAPERVISION_ACTION_LITERAL);
			docActionType.setAttachPdf(false);
			// An unknown or empty snapshot name is logged and replaced by the connector default.
			SnapshotFormat ssf = SnapshotFormat.get(snapshot);
			if (ssf == null) {
				BasicWizardsResource.LOGGER.warn("Could not get snapshot format for: " + snapshot);
				ssf = ConnectorsUtil.getDefaultSnapshotFormat();
			}
			docActionType.setAttachSnapshot(ssf);
			docActionType.setAttachUploadFiles(attachUploadFiles);
			AttachmentSelection as = AttachmentSelection.get(attachGenForms);
			if (as == null) {
				BasicWizardsResource.LOGGER.warn("Could not get attachment selection format for: " + attachGenForms);
				as = AttachmentSelection.ALL;
			}			
			docActionType.setAttachGenForms(as);
			// Ids come from a comma list with empty pieces skipped, e.g. "a,,b" gives a and b, and
			// "" gives none.
			docActionType.getGenFormIdsToAttach().clear();
			for(String id : genFormIdsToAttach.split(",")) {
				if (id.length() > 0)
				    docActionType.getGenFormIdsToAttach().add(id);
			}
			actionTypeContainer.setDocumentAction(docActionType);

			// E.g. projId 7 with indexes [{"name":"A B"},{"date":"x"}] gives
			// prefix/pid/7?name=A+B&date=x.
			StringBuilder url = new StringBuilder(getPVEPrefix() + "/pid/" + projectId);
			String separator = "?";
			JSONArray indices = state.optJSONArray("indexes");
			if (indices != null) {
			    for (int i=0; i<indices.length(); i++) {
				JSONObject mapping = indices.getJSONObject(i);
				Iterator<String> iterator = mapping.keys();
				while (iterator.hasNext()) {
				    String key = iterator.next();
				    // Values are form-encoded (a space becomes +), while keys are appended as they
				    // are.
				    url.append(separator + key + "=" + URLEncoder.encode(mapping.getString(key), "utf-8"));
				}
				// The separator switches to & only after the first index object is done.
				separator = "&";
			    }
			}
			docActionType.setAttachXml(sendXml);
			docActionType.setUrl(url.toString());
			docActionType.setAux1(projectName);
			// Entity is stored raw and user and password URL-encoded, e.g. user "a b" gives
			// user:a+b; setupVariables parses this text with JSONObject.
			docActionType.setAux2("{entity:" + entity + ",user:" + URLEncoder.encode(username, "utf-8") + ",password:" + URLEncoder.encode(password, "utf-8") + "}");
		    }
		} catch (Exception e) {
		    throw new ServletException(e);
		}
	    }
	});
    }

    private void setupVariables(ActionTypeContainer actionTypeContainer, HttpServletRequest request) throws UnsupportedEncodingException {
	// Only a container whose document action is the PVE save has stored settings to publish.
	if (actionTypeContainer.getDocumentAction() == null || actionTypeContainer.getDocumentAction().getAction() != DocumentActions.SAVE_TO_PAPERVISION_ACTION_LITERAL) return;
	try {
	    String jstr = actionTypeContainer.getDocumentAction().getAux2();
	    if (jstr != null && jstr.length() > 0) {
		JSONObject j = new JSONObject(jstr);
		WizardUtil.setAttribute(request, "entity", j);
		WizardUtil.setAttribute(request, "user", j);
		WizardUtil.setAttribute(request, "password", j);
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
    }

    /**
     * The parameters are only validated; the result is prefix plus suffix, e.g. "/list" gives
     * prefix/list, and it is logged.
     */
    private String makePVEConnectorURI(String suffix, HttpServletRequest request) throws UnsupportedEncodingException {
	String entity = request.getParameter("entity");
	if (entity == null || entity.length() == 0)	throw new IllegalArgumentException("Entity is required");
	String user = request.getParameter("user");
	if (user == null || user.length() == 0)	throw new IllegalArgumentException("User Name is required");
	String password = request.getParameter("password");
	if (password == null || password.length() == 0)	throw new IllegalArgumentException("Password is required");
	String uri = getPVEPrefix() + suffix;
	BasicWizardsResource.LOGGER.info("PVE Connector URI: " + uri);
	return uri;
    }

    /**
     * Filled on the first call to getPVEPrefix and reused afterwards.
     */
    private static String pvePrefix = null;
    public static String getPVEPrefix() {
	if (pvePrefix == null) {
	    pvePrefix = ConnectorsUtil.getPVE_URL();
        }
	return pvePrefix;
    }
}
