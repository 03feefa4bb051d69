/*
 * Serves a wizard that configures a form type or flow type so that its from-scratch document is
 * written to a spreadsheet connector. Both handlers first resolve the action container from a
 * request attribute. GET publishes any stored settings as request attributes, then either forwards
 * to an XSL view or builds a listing request for spreadsheets or worksheets and hands it to
 * WizardUtil. POST reads a JSON "state" parameter, points the document type's write resource at
 * the connector URI for the chosen spreadsheet key, installs a URI action holding credentials and
 * worksheet name, and replies with the document type id and URI. setupVariables reverses that
 * encoding for the view, and the connector prefix is computed once and cached.
 */
package com.obvefen.wizards;

import com.obvefen.connectors.ConnectorsUtil;
import com.obvefen.http.HttpClientHolder;
import com.galranex.forms.action.type.ActionTypeContainer;
import com.galranex.forms.action.type.ActionTypeFactory;
import com.galranex.forms.action.type.URIActionType;
import com.galranex.forms.action.type.UriActions;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeContainer;
import com.galranex.forms.document.type.HttpMethods;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.util.DocumentsUtil;
import com.galranex.forms.util.FormsUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveToGoogleSpreadsheetsWizardResource extends Resource {

    /**
     * Picks the GET behaviour of this instance; the constructor fixes it for the resource's
     * lifetime.
     */
    public enum Actions {
        Show,
        ListSpreadsheets,
        ListWorksheets
    }

    public SaveToGoogleSpreadsheetsWizardResource(final Actions actions, final String actionContainerAttribute) {
        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                ActionTypeContainer actionTypeContainer = null;
                Flow flow = null;
                Form form = null;
                // The attribute holds a Form or a Flow; anything that is not a Form is cast to
                // Flow, so a null attribute leaves both variables null and no container.
                Object obj = request.getAttribute(actionContainerAttribute);
                if(obj instanceof Form)
                    form = (Form)obj;
                else
                    flow = (Flow)obj;
                if (form != null) {
                    // A form only yields its type while it is being edited; otherwise the
                    // container stays null and setupVariables returns at once.
                    if (FormsUtil.isEditing(form))
                        actionTypeContainer = (ActionTypeContainer) form.getType();
                }
                else if (flow != null) {
                    // initially show the wizard if set
		    String edit = request.getParameter("edit");
		    // Flows only expose their type when the edit parameter is exactly "true".
		    if("true".equals(edit)) {
			actionTypeContainer = (ActionTypeContainer) flow.getType();
			request.setAttribute("flowWizard", true);
		    }
                }

                // The container is stored even when null, before setupVariables reads it.
                request.setAttribute("com.galranex.forms.action.type.ActionType", actionTypeContainer);
                setupVariables(actionTypeContainer, request);

                switch (actions) {
                case Show:
                    Redirector redirector = new Redirector("/WEB-INF/xsl/app/wizards/saveToGoogleSpreadsheetWizard.xsl");
                    redirector.forward().handle(path, request, response);
                    break;
                case ListSpreadsheets: {
                    // makeGCSUri throws IllegalArgumentException when the email or password
                    // parameter is empty, before any request is built.
                    final HttpGet s = HttpClientHolder.get().httpGet(
                            makeGCSUri("/names", request));
                    WizardUtil.listDocumentsSpreadsheets(request, response, s);
                    break;
                }
                case ListWorksheets: {
                    // The key is inserted as given, e.g. key abc gives prefix/key/abc/w/names.
                    final String spreadsheetKey = request.getParameter("spreadsheetKey");
                    final HttpGet w = HttpClientHolder.get().httpGet(
                            makeGCSUri("/key/" + spreadsheetKey + "/w/names", request));
                    WizardUtil.listDocumentsSpreadsheets(request, response, w);
                } break;
                }
            }
        });

        handle("POST", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                // Any failure, including JSON errors, reaches the caller as a ServletException.
                try {
                    ActionTypeContainer actionTypeContainer = null;
                    Flow flow = null;
                    Form form = null;
                    Object obj = request.getAttribute(actionContainerAttribute);
                    if(obj instanceof Form)
                        form = (Form)obj;
                    else
                        flow = (Flow)obj;
                    if (form != null) {
                        if (FormsUtil.isEditing(form))
                            actionTypeContainer = (ActionTypeContainer) form.getType();
                    }
                    else if (flow != null) {
                        // Unlike GET, POST takes the flow's type without checking the edit
                        // parameter.
                        actionTypeContainer = (ActionTypeContainer) flow.getType();
			request.setAttribute("flowWizard", true);
                    }
                    // When no container resolves, nothing is written to the response.
                    if (actionTypeContainer != null) {
                        JSONObject state = Utilities.toJSONObject(request.getParameter("state"));
                        // optString yields an empty string for a missing key, so absent fields
                        // become "" rather than null.
                        String email = state.optString("email");
                        String password = state.optString("password");
                        String spreadsheetKey = state.optString("spreadsheetKey");
                        String worksheetName = state.optString("worksheetName");

                        //save as from scratch..
                        DocumentType dt = FormsUtil.findFromScratchDocumentType((DocumentTypeContainer) actionTypeContainer);
                        // E.g. key abc gives prefix/key/abc; setupVariables later recovers abc
                        // from this URI with SPREADSHEET_PATTERN.
                        String uri = getGoogleConnectorSpreadsheetsPrefix()+"/key/"+spreadsheetKey;
			dt.setResourceType(null);
                        DocumentsUtil.getResourceType(dt);
                        // The write resource targets the spreadsheet URI, with reading set to the
                        // NULL method and writing done by POST.
                        DocumentsUtil.getWriteResourceType(dt).setURI(uri);
                        DocumentsUtil.getWriteResourceType(dt).setReadMethod(
                                HttpMethods.NULL_LITERAL);
                        DocumentsUtil.getWriteResourceType(dt).setWriteMethod(
                                HttpMethods.POST_LITERAL);
                        URIActionType uriActionType = ActionTypeFactory.eINSTANCE.createURIActionType();
                        uriActionType.setAction(UriActions.SAVE_TO_GOOGLE_SPREADSHEET_ACTION_LITERAL);

                        // A fresh URI action replaces whatever URI action the container held.
                        actionTypeContainer.setUriAction(uriActionType);

                        JSONObject aux1 = new JSONObject();
                        // These keys are the ones setupVariables reads back into request
                        // attributes.
                        aux1.put("email-address",email);
                        aux1.put("password",password);
                        uriActionType.setAux1(aux1.toString());

                        setRequestParams(worksheetName, uriActionType);

                        JSONObject j = new JSONObject();
                        j.put("id", dt.getId());
                        j.put("uri", uri);
                        // The body is "x=" followed by JSON, e.g.
                        // x={"id":...,"uri":"prefix/key/abc"}.
                        final String json = "x=" + j.toString();
                        response.setContentType("text/json; charset=utf-8");
                        response.getOutputStream().write(json.getBytes("utf-8"));
                    }
                } catch (Exception e) {
                    throw new ServletException(e);
                }
            }
        });
    }
    
    /**
     * Stores the worksheet name as JSON in aux2, e.g. {"wsname":"Sheet1"}; a JSONException is
     * rethrown unchecked.
     */
    public static void setRequestParams(String worksheetName, URIActionType uriActionType) {
        JSONObject aux2 = new JSONObject();
        try {
        aux2.put("wsname", worksheetName);
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
        uriActionType.setAux2(aux2.toString());
    }

    private void setupVariables(ActionTypeContainer atc, HttpServletRequest request) throws UnsupportedEncodingException {
        // Only a container whose URI action is the spreadsheet save has settings to show.
        if (atc == null || atc.getUriAction().getAction() != UriActions.SAVE_TO_GOOGLE_SPREADSHEET_ACTION_LITERAL) return;

        DocumentType dt = FormsUtil.findFromScratchDocumentType((DocumentTypeContainer) atc);
        String uri = DocumentsUtil.getResourceType(dt).getURI();
        String jstr = atc.getUriAction().getAux1();
        String s = null;
        String w = null;

        // Credentials and names are published only when both the stored URI and aux1 are
        // non-empty.
        if (uri != null && uri.length() > 0 && jstr != null && jstr.length() > 0) {
            try {
                JSONObject j = new JSONObject(jstr);
                WizardUtil.setAttribute(request, "email-address", j);
                WizardUtil.setAttribute(request, "password", j);
            } catch (JSONException e1) {
                // Malformed aux1 is printed and skipped; the spreadsheet and worksheet names are
                // still derived.
                e1.printStackTrace();
            }

            // The index is the length of the matched prefix: for prefix/key/abc/w/x, "/key/abc"
            // minus 5 characters gives abc and "/w/x" minus 3 gives x.
            s = getMatch (SPREADSHEET_PATTERN, uri,5);
            w = getMatch (WORKSHEET_PATTERN, uri,3);
            String aux2 = atc.getUriAction().getAux2();
            // URIs built by the POST handler carry no /w/ segment, so the worksheet name then
            // comes from the wsname entry in aux2.
            if (w == null && aux2 != null && aux2.length() > 0) {
                try {
                    w = new JSONObject(aux2).optString("wsname", null);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
            request.setAttribute("spreadsheetname", s);
            request.setAttribute("worksheetname", w);
        }
    }

    /**
     * Returns the first match with its first index characters removed, or null when nothing
     * matches.
     */
    private String getMatch(Pattern p, String s, int index) {
        Matcher m = p.matcher(s);
        if (m.find()) return m.group().substring(index);
        return null;
    }

    /**
     * Email and password are only checked for presence; the result is just prefix plus suffix,
     * e.g. "/names" gives prefix/names.
     */
    private String makeGCSUri(String suffix, HttpServletRequest request) throws UnsupportedEncodingException {
        String email = request.getParameter("email");
        if (email == null || email.length() == 0)
            throw new IllegalArgumentException("Email is required");

        String password = request.getParameter("password");
        if (password == null || password.length() == 0)
            throw new IllegalArgumentException("Password is required");

        return getGoogleConnectorSpreadsheetsPrefix() + suffix;
    }

    /**
     * [^\/]* stops at the next slash, so a match spans a single path segment, which may be empty.
     */
    private static final Pattern SPREADSHEET_PATTERN = Pattern.compile("/key/[^\\/]*");
    private static final Pattern WORKSHEET_PATTERN = Pattern.compile("/w/[^\\/]*");

    /**
     * Filled on the first call to the getter and reused afterwards.
     */
    private static String googleConnectorSpreadsheetsPrefix = null;
    public static String getGoogleConnectorSpreadsheetsPrefix() {
        if (googleConnectorSpreadsheetsPrefix == null) {
            googleConnectorSpreadsheetsPrefix = ConnectorsUtil.getGOOGLE_CONNECTOR_URL() + "/spreadsheets";
        }
        return googleConnectorSpreadsheetsPrefix;
    }
}
