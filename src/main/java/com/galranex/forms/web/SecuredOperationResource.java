/*
 * Serves and updates the access-control settings of the form or flow type behind a request
 * attribute named at construction. A GET either writes a JSON model keyed by operation literal,
 * with each operation's permission scope, roles and users, or forwards to an XSL page with the
 * type kind set on the request. A PUT reads a JSON "state" parameter. Under its "secured" object,
 * it first checks a proposed EDIT grant against the current subject on a fresh scratch type. It
 * then rewrites the scope, roles and users of each matching operation on the live type. Both paths
 * rely on applyRequestedUsersAndRolesToOp to replace role and user lists in place.
 */
package com.galranex.forms.web;

import com.obvefen.security.Subject;
import com.obvefen.security.util.SecuredUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.PrivateScope;
import com.galranex.forms.core.Public;
import com.galranex.forms.core.PublicScope;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.impl.FlowTypeImpl;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.impl.FormTypeImpl;
import com.galranex.forms.security.Operation;
import com.galranex.forms.security.Secured;
import com.galranex.forms.security.SecuredOperation;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.Creator;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edit or return the access control settings of the form or flow type.
 */
public class SecuredOperationResource extends Resource {
    private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.web.SecuredOperationResource");

    /**
     * securedAttribute is the name of the request attribute that both handlers read the Form or
     * Flow instance from, so earlier request handling has to have stored it there.
     */
    public SecuredOperationResource(final String securedAttribute) {
        handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
                // The value is read on every request, and any value that is not a Form is treated
                // as a Flow.
                Object instance = request.getAttribute(securedAttribute);
                Public publicable = null;
                String typeName = null;
                if (instance instanceof Form) {
                    typeName = ((Form) instance).getType().getName();
                    publicable = (Public) ((Form) instance).getType();
                } else {
                    publicable = (Public) ((Flow) instance).getType();
                    typeName = ((Flow) instance).getType().getName();
                }
                // Only view=json produces JSON; a missing or different view renders the HTML page
                // through XSL.
                if ("json".equals(request.getParameter("view"))) {
                    try {
                        JSONObject jsonModel = new JSONObject();
                        jsonModel.put("typeName", typeName);
                        List<SecuredOperation> ops = publicable.getOperations();
                        for (SecuredOperation op : ops) {
                            JSONObject jsonOp = new JSONObject();
                            // CUSTOM is the default. For USE, a public type with GLOBAL scope
                            // gives PUBLIC and any other public scope gives PUBLICINTENANT. A
                            // private type gives PRIVATE only when its private scope is OWNER, so
                            // a private type scoped otherwise still reports CUSTOM.
                            String permissionScope = "CUSTOM";
                            if (Operation.USE.equals(op.getOperation())) {
                                if (publicable.isPublic()) {
                                    if (PublicScope.GLOBAL_LITERAL.equals(publicable.getScope())) {
                                        permissionScope = "PUBLIC";
                                    } else {
                                        permissionScope = "PUBLICINTENANT";
                                    }
                                } else {
                                    if (PrivateScope.OWNER.equals(publicable.getPrivateScope())) {
                                        permissionScope = "PRIVATE";
                                    }
                                }
                            } else if (Operation.AUDIT_VIEW.equals(op.getOperation()) && (instance instanceof Flow)) {
                                if (((Flow)instance).getType().isPrivateAuditLog()) {
                                    permissionScope = "CUSTOM";
                                } else {
                                    permissionScope = "PUBLICINTENANT";
                                }
                            }
                            jsonOp.put("permissionScope", permissionScope);
                            JSONArray jsonArray = new JSONArray();
                            for (String value : op.getRoles()) {
                                jsonArray.put(value);
                            }
                            jsonOp.put("roles", jsonArray);
                            jsonArray = new JSONArray();
                            for (String value : op.getUsers()) {
                                jsonArray.put(value);
                            }
                            jsonOp.put("users", jsonArray);
                            // Entries are keyed by operation literal, so if two operations share a
                            // literal the later one replaces the earlier.
                            jsonModel.put(op.getOperation().getLiteral(), jsonOp);
                        }
                        response.setContentType("text/json; charset=utf-8");
                        // The bytes are encoded as UTF-8 to match the charset declared in the
                        // content type.
                        response.getOutputStream().write(jsonModel.toString().getBytes( "utf-8" ));
                    } catch (JSONException je) {
                        throw new ServletException(je);
                    }
                } else {
                    // Anything that is not a FlowType is reported to the page as "form".
                    String acltype = "form";
                    if (publicable instanceof FlowType) {
                        acltype = "flow";
                    }
                    request.setAttribute("acltype", acltype);
                    request.setAttribute("access-control-docs-url", ApplicationContainer.ACCESS_CONTROL_DOCS_URL);
                    new Redirector("/WEB-INF/xsl/app/acl.xsl").forward().handle(path, request, response);
                }
            }
        });

        handle("PUT", new TransactedResourceHandler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
                try {
                    String stateParameter = request.getParameter("state");
                    // A missing or empty state is logged and the request returns without changing
                    // anything or setting an error status.
                    if (stateParameter == null || stateParameter.length() == 0) {
                        LOG.warn("WARNING: null state parameter for request : " +
                                  request.getRequestURI());
                        return;
                    }
                    Public secured = null;
                    Object testType = null;
                    Object instance = request.getAttribute(securedAttribute);
                    if (instance instanceof Form) {
                        Form form = (Form)instance;
                        // Forms may only be changed while they are being edited; flows have no
                        // such check.
                        if (!FormsUtil.isEditing(form)) {
                            LOG.warn("WARNING: attempting to modify a form that is not being edited : " +
                                     request.getRequestURI());
                            return;
                        }
                        secured = form.getType();
                        // The scratch type is a new, separate object, so the permission check
                        // below runs without touching the live type.
                        testType = new FormTypeImpl();
                    } else if (instance instanceof Flow) {
                        Flow flow = (Flow)instance;
                        secured = flow.getType();
                        testType = new FlowTypeImpl();
                    }
                    // Malformed JSON raises JSONException, which the outer catch rethrows as
                    // ServletException.
                    JSONObject state = new JSONObject(stateParameter);
                    // A missing or JSON-null "secured" member leaves every operation unchanged.
                    if (!state.isNull("secured")) {
                        JSONObject aclState = state.getJSONObject("secured");
                        List<SecuredOperation> testOps = ((Public)testType).getOperations();
                        final SecuredOperation testEditOp = Creator.createSecuredOperation(Operation.EDIT);
                        // Only when the incoming state contains an EDIT entry is the requester
                        // checked. Its roles and users fill a scratch EDIT operation that is added
                        // to the scratch type's list.
                        JSONObject incomingEdit = (JSONObject) aclState.opt(Operation.EDIT.getLiteral()); 
                        if (incomingEdit != null) {
                            applyRequestedUsersAndRolesToOp(incomingEdit, testEditOp);
                            testOps.add(testEditOp);
                            Subject subject = AuthUtil.getCurrentSubject(request);
                            User subjectUser = (User) request.getAttribute("currentUser");
                            User securedResourceOwner = (User) request.getAttribute("com.galranex.forms.user.User");
                            // The check asks whether the current subject could still edit under
                            // the proposed EDIT list, judged with the resource owner from the
                            // request. For example, removing yourself from the edit users fails
                            // it, and then the reason is sent as a response header and nothing is
                            // changed.
                            if (!SecuredUtil.canDoOperation(subject, subjectUser, (Secured)testType, securedResourceOwner, Operation.EDIT)) {
                                response.setHeader("obvefen.app.error.message", "You can't revoke privileges from yourself. " + "Only an admin or owner can do that.");
                                return;
                            }
                        }
                        // Only operations already on the live type are updated. JSON keys with no
                        // matching operation are ignored, and operations absent from the JSON keep
                        // their settings.
                        List<SecuredOperation> ops = secured.getOperations();
                        for (SecuredOperation op : ops) {
                            JSONObject jsonOp = (JSONObject) aclState.opt(op.getOperation().getLiteral());
                            if (jsonOp == null) {
                                continue;
                            }
                            // The scope is applied before the lists. A missing "permissionScope"
                            // raises JSONException, which surfaces as ServletException.
                            SecuredUtil.applyPermissionScopeToPublic(op, jsonOp.getString("permissionScope"), secured);
                            applyRequestedUsersAndRolesToOp(jsonOp, op);
                        }
                    }
                } catch (JSONException je) {
                    throw new ServletException(je);
                }
            }
        });
    }

    /**
     * Replaces the operation's role and user lists in place with the trimmed, non-blank entries of
     * the "roles" and "users" arrays; for example ["  admin ", "", " "] becomes ["admin"]. Both
     * arrays are required, and roles are already replaced before "users" is read.
     */
    private void applyRequestedUsersAndRolesToOp(JSONObject jsonOp, SecuredOperation op) throws JSONException {
        JSONArray jsonArray = jsonOp.getJSONArray("roles");
        List<String> list = op.getRoles();
        // Removing the list's own elements empties it while keeping the same list object the
        // operation holds.
        list.removeAll(list);
        for (int i=0;i<jsonArray.length();i++) {
            String s = jsonArray.getString(i);
            if (s != null && s.trim().length() > 0) {
                list.add(s.trim());
            }
        }
        jsonArray = jsonOp.getJSONArray("users");
        list = op.getUsers();
        list.removeAll(list);
        for (int i=0;i<jsonArray.length();i++) {
            String s = jsonArray.getString(i);
            if (s != null && s.trim().length() > 0) {
                list.add(s.trim());
            }
        }
    }
    
}
