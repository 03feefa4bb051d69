/*
 * Handles the wizard for a Save To Google Documents action on a form or flow. GET finds the action
 * container from the request, then either prepares request attributes and forwards to the wizard
 * stylesheet or sends a list call to the connector. POST builds a new document action from a JSON
 * state parameter. Connection details are packed into the action URL as prefix, encoded email,
 * /p/, encoded password and /folder, and setupVariables reads them back with two regular
 * expressions. Folder id and subfolder travel in aux1 and aux2.
 */
package com.obvefen.wizards;

import com.obvefen.connectors.ConnectorsUtil;
import com.obvefen.http.HttpClientHolder;
import com.galranex.forms.action.type.ActionTypeContainer;
import com.galranex.forms.action.type.ActionTypeFactory;
import com.galranex.forms.action.type.DocumentActionType;
import com.galranex.forms.action.type.DocumentActions;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.util.FormsUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * Processes requests for the Save To Google Documents workflow action wizard.
 *
 */
public class SaveToGoogleDocumentsWizardResource extends Resource {

    /**
     * Names of actions supported by this resource.
     */
    public enum Actions {
        /**
         * Display the wizard using the <code>saveToGoogleDocumentsWizard.xsl</code>
         * stylesheet.
         */
        Upload,
        /**
         * List documents through the Google connector.
         */
        List
    }

    public static final String UPLOAD_ACTION = "upload";
    public static final String FOLDER_URL_FIELD = "obvefen.google.folderUrl";
    public static final String SUBMISSION_FOLDER_NAME_FIELD = "obvefen.google.submission.folder.name";
    /**
     * Matches /upload/ and the following path segment; getMatch with offset 8 drops the
     * eight-character /upload/ and leaves the encoded email. URLEncoder turns any / into %2F, so
     * the segment ends where the email ends.
     */
    private static final Pattern USER_PATTERN = Pattern.compile("/upload/[^\\/]*");
    /**
     * Matches from /p/ through /folder. Offset 3 drops /p/, and setupVariables then cuts the
     * seven-character /folder. For .../upload/a%40b.com/p/pw/folder the two results are a%40b.com
     * and pw.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("/p/[\\S]*/folder");
    
    /**
     * Filled on the first call to getSaveToGoogleDocumentsUrlPrefix and reused afterwards, so a
     * later change to the connector URL is not picked up.
     */
    private static String googleConnectorDocumentsPrefix = null;



    /**
     * Creates a new Save To Google Documents wizard resource. GET requests
     * either display the wizard or list documents, depending on
     * <code>actions</code>; POST requests store the wizard state as the
     * document action of the form or flow.
     * 
     * @param actions
     *            The action handled by GET requests.
     * @param actionContainerAttribute
     *            The name of the request attribute containing the instance
     *            associated with the current request.
     */
    public SaveToGoogleDocumentsWizardResource(final Actions actions, final String actionContainerAttribute) {
        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request,
                    HttpServletResponse response) throws ServletException,
                    IOException {

                ActionTypeContainer actionTypeContainer = null;
                Flow flow = null;
                Form form = null;

                // A Form attribute is used as a form and anything else is treated as a flow; a
                // null attribute leaves both null, so no container is found.
                Object obj = request.getAttribute(actionContainerAttribute);
                if (obj instanceof Form) {
                    form = (Form) obj;
                }
                else {
                    flow = (Flow) obj;
                }

                if (form != null) {
                    // A form's container is used only while the form is being edited, and a flow's
                    // only when edit=true; otherwise the attribute below is set to null.
                    if (FormsUtil.isEditing(form)) {
                        actionTypeContainer = (ActionTypeContainer) form.getType();
                    }
                }
                else if (flow != null) {
                    String edit = request.getParameter("edit");
                    if ("true".equals(edit)) {
                        actionTypeContainer = (ActionTypeContainer) flow.getType();
                        request.setAttribute("flowWizard", true);
                    }
                }
                request.setAttribute("com.galranex.forms.action.type.ActionType", actionTypeContainer);

                
                switch (actions) {
                case Upload: {
                   
                    if (actionTypeContainer != null) {
                        // Stored connection details are prefilled only when a container was found,
                        // while ext ids and labels are set up from the form or flow type in either
                        // case.
                        setupVariables(actionTypeContainer, request);
                    }
                    if (form != null) {
                        BasicWizardsResource.setupExtIdsAndLabels(form.getType(), request);
                    } else if (flow != null) {
                        BasicWizardsResource.setupExtIdsAndLabels(flow.getType(), request);
                    }

                    final Redirector r = new Redirector(
                            "/WEB-INF/xsl/app/wizards/saveToGoogleDocumentsWizard.xsl");
                    r.forward().handle(path, request, response);
                    break;
                }
                case List: {
                    // The post targets the shared URL prefix followed by list and is handed to
                    // WizardUtil together with the request and response.
                    final HttpPost post = HttpClientHolder
                            .get()
                            .httpPost(SaveToGoogleDocumentsWizardResource.getSaveToGoogleDocumentsUrlPrefix()
                                    + "list");

                    WizardUtil
                            .listDocumentsSpreadsheets(request, response, post);

                    break;
                }
                default:
                    break;
                }
            }
        });

        handle("POST", new Handler() {
            @Override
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
                    }
                    else {
                        flow = (Flow) obj;
                    }

                    if (form != null) {
                        // Unlike GET, a flow's container is taken without checking the edit
                        // parameter. A form must still be in edit mode, and with no container
                        // nothing is stored.
                        if (FormsUtil.isEditing(form)) {
                            actionTypeContainer = (ActionTypeContainer) form.getType();
                        }
                    }
                    else if (flow != null) {
                        actionTypeContainer = (ActionTypeContainer) flow.getType();
                        request.setAttribute("flowWizard", true);
                    }

                    if (actionTypeContainer != null) {
                        JSONObject state = Utilities.toJSONObject(request.getParameter("state"));
                        // optString returns an empty string for a missing key, so an absent field
                        // becomes an empty URL segment or an empty aux value.
                        String email = state.optString("email");
                        String password = state.optString("password");
                        String folderId = state.optString("folderId");
                        String subfolder = state.optString("subfolder");

                        DocumentActionType docActionType = ActionTypeFactory.eINSTANCE.createDocumentActionType();
                        // A new action replaces any existing one, so fields not set here are
                        // dropped; PDF and XML attachments are always on.
                        actionTypeContainer.setDocumentAction(docActionType);
                        docActionType.setAction(DocumentActions.SAVE_TO_GOOGLE_DOCUMENTS_ACTION_LITERAL);
                        docActionType.setAttachPdf(true);
                        docActionType.setAttachXml(true);

                        docActionType.setAux1(folderId);
                        docActionType.setAux2(subfolder);

                        // This URL layout is what USER_PATTERN and PASSWORD_PATTERN read back in
                        // setupVariables.
                        StringBuilder url = new StringBuilder(
                                SaveToGoogleDocumentsWizardResource
                                        .getSaveToGoogleDocumentsUrlPrefix()
                                        + URLEncoder.encode(email, "UTF-8") + "/p/"
                                        + URLEncoder.encode(password, "UTF-8") + "/folder");

                        docActionType.setUrl(url.toString());

                    }

                }
                catch (Exception e) {
                    // Any exception raised while building the action is rethrown as a
                    // ServletException.
                    throw new ServletException(e);
                }
            }
        });
    }

    /**
     * Copies stored connection details into request attributes for the wizard. The email-address
     * and password attributes are set only when both patterns find non-empty text, and folder and
     * subfolder are set whenever the URL is non-empty.
     */
    private void setupVariables(ActionTypeContainer atc, HttpServletRequest request) throws UnsupportedEncodingException {

        // 7 is the value of the Save To Google Documents action
        if (atc.getDocumentAction() == null || 7 != atc
                .getDocumentAction().getAction().getValue()) {
            return;
        }
        String uri = atc.getDocumentAction().getUrl();

        String u = null;
        String p = null;
        if (uri != null && uri.length() > 0) {
            u = getMatch(USER_PATTERN, uri, 8);
            p = getMatch(PASSWORD_PATTERN, uri, 3);
            if (u != null && u.length() > 0
                    && p != null && p.length() > 0) {
                // PASSWORD_PATTERN always ends with /folder, so removing seven characters leaves
                // only the encoded password.
                p = p.substring(0, p.length() - 7);
                request.setAttribute("email-address", URLDecoder.decode(u, "UTF-8"));
                request.setAttribute("password", URLDecoder.decode(p, "UTF-8"));
            }

            // Pass the selected folderId in the attribute
            request.setAttribute("folder", atc.getDocumentAction().getAux1());

            // Pass the selected subfolder name in the attribute
            request.setAttribute("subfolder", atc.getDocumentAction().getAux2());
        }

    }

    /**
     * Returns the first match with its first index characters removed, or null when nothing
     * matches.
     */
    private String getMatch(Pattern p, String s, int index) {
        Matcher m = p.matcher(s);
        if (m.find()) {
            return m.group().substring(index);
        }
        else
            return null;
    }

    /**
     * Returns the prefix of URLs used to access the Save To Google Documents action.
     * 
     * @return The prefix of URLs used to access the Save To Google Documents action.
     */
    public static String getSaveToGoogleDocumentsUrlPrefix() {
        if (googleConnectorDocumentsPrefix == null) {
        	googleConnectorDocumentsPrefix = ConnectorsUtil.getGOOGLE_CONNECTOR_URL() + "/documents/upload/";
        }
        return googleConnectorDocumentsPrefix;
    }

}
