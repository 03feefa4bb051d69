/*
 * Serves single Atom entries that may be either a form type or a flow type; every operation tries
 * the form-type lookup first and falls back to the flow-type lookup with the same id. Reads set an
 * "editable" request attribute to false when the subject lacks EDIT permission. Updates parse the
 * posted Atom document and lock the stored type. They then build an editing copy, apply
 * visibility, deploy state, name, description, style, extId and readOnly from the document, and
 * commit the copy: directly for forms, inside a transaction for flows. Deletes remove the type and
 * then clear its cached files under the owning application.
 */
package com.galranex.forms.api;

import com.obvefen.flows.service.FlowTypeService;
import com.obvefen.security.Subject;
import com.obvefen.security.util.SecuredUtil;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.core.DeployableType;
import com.galranex.forms.core.NamedNode;
import com.galranex.forms.core.PrivateScope;
import com.galranex.forms.core.Public;
import com.galranex.forms.core.PublicScope;
import com.galranex.forms.core.Type;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.StyleType;
import com.galranex.forms.security.Operation;
import com.galranex.forms.security.Secured;
import com.galranex.forms.service.FormTypeService;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.LoadCurrentThemeFilter;
import com.galranex.util.AdapterUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.w3c.dom.Document;

public class FormTypeEntryResource extends AtomEntryResource<Type> {

    /**
     * Entry stylesheet; FormTypeFeedResource also passes it to its own superclass as the template
     * for single entries.
     */
    public static final String ENTRY_TEMPLATE = "/WEB-INF/xsl/app/api/formtypeentry.xsl";

    /**
     * Kind category terms that tell the two entry types apart; the feed compares posted kind
     * categories and query category filters against these strings.
     */
    public static final String KIND_FORM = "FORM";
    public static final String KIND_FLOW = "FLOW";

    public FormTypeEntryResource() {
        super(null, ENTRY_TEMPLATE);
    }

    /**
     * Form types are searched before flow types, so an id that matched both would resolve to the
     * form type. Returns null when neither kind matches. The "editable" attribute is only ever set
     * to false here; when editing is allowed it is left unset.
     */
    @Override
    protected Type findEntry(String id, HttpServletRequest req,
            HttpServletResponse resp) throws ServletException {
        Subject subject = AuthUtil.getCurrentSubject(req);
        User user = getCurrentUser(req);
        Type result = ApplicationContainer.getFormsService(req, resp)
                .findFormType(subject, user, id);
        if (result == null) {
            result = ApplicationContainer.getFormsService(req, resp)
                    .findFlowType(subject, user, id);
        }
        if (result != null) {
            // The owner given to the permission check is the owner of the application the type
            // belongs to, not the requesting user.
            User owner = AdapterUtil.getApplication(result).getOwner();
            if (!SecuredUtil.canDoOperation(subject, user, (Secured) result,
                    owner, Operation.EDIT)) {
                // uneditable
                req.setAttribute("editable", false);
            }
        }
        return result;
    }

    /**
     * Returns null without changing anything when the body has no root element or the id matches
     * neither kind. Failures reading the request body are wrapped in a ServletException.
     */
    @Override
    protected Type updateEntry(String id, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        User currentUser = getCurrentUser(req);
        try {
            Document entryDoc = parseAtom(req.getInputStream());
            if (entryDoc.getDocumentElement() != null) {
                FormType ft = ApplicationContainer.getFormsService(req, resp).findFormType(currentUser, id);
                // if ft is null, it might be a flow type
                if (ft != null) {
                    // Locking the looked-up instance serialises concurrent updates only when the
                    // service returns the same object for the same id, since synchronized works
                    // per object.
                    synchronized (ft) {
                        return updateFormType(req, ft, id, entryDoc, currentUser);                                
                    }
                } else {
                    FlowType flt = ApplicationContainer.getFormsService(req, resp).findFlowType(currentUser, id);
                    if (flt != null) {
                        synchronized (flt) {
                            return updateFlowType(req, flt, id, entryDoc, currentUser);                                
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new ServletException("Could not update entry", e);
        }
        return null;
    }

    /**
     * All changes go to the editing copy from createEditingFormType, never to ft. The copy is
     * finished through handleEditFinish, then replaces the shared form type in the application,
     * and the copy is what the caller receives. The assignment in the return only rebinds the
     * local parameter.
     */
    private FormType updateFormType(final HttpServletRequest req, FormType ft, String id, 
            Document entryDoc, User currentUser) throws ServletException, IOException {
        User tenantAdminUser = (User) req.getAttribute("tenantAdminUser");
        final Application app = FormsUtil.getApplication(ft);
        final FormType ftClone = FormTypeService.createEditingFormType(req, ft);

        // Each step reads its own element and only changes the copy. Because updateStyle can throw
        // on an unknown scheme id, an invalid style aborts the update before handleEditFinish
        // runs, so nothing is committed.
        updatePublicable(ftClone, entryDoc);  
        updateDeployable(req, ftClone, id, entryDoc);
        updateNamedNode(ftClone, entryDoc); 
        updateStyle(ftClone.getStyle(), entryDoc, currentUser, tenantAdminUser, ApplicationContainer.getGlobalUser());
        updateExtId(ftClone, entryDoc);
        
        // Boolean.valueOf yields true only for "true" in any case; any other value such as "yes"
        // sets readOnly to false. An absent element leaves the flag as it was.
        String readOnly = evaluate(entryDoc, "/*/*[local-name()='readOnly']/@value");
        if (readOnly != null) {
            LOGGER.info("Updating readOnly property for FormType " + id + ": " + readOnly);
            ftClone.setReadOnly(Boolean.valueOf(readOnly));
        }

        FormTypeService.handleEditFinish(req, currentUser, app, ftClone, 
                ftClone.getDefaultForm(), 
                ftClone.getId());        

        FormTypeService.replaceSharedFormTypeInApplication(req, app, ftClone.getDefaultForm(), ftClone);         
        return ft = ftClone;
    }
    
    /**
     * Uses an API-key subject derived from the flow type id, both to create the editing copy and
     * to commit it. The commit runs in a TransactionTemplate, and the callback wraps checked
     * exceptions in a RuntimeException so Spring rolls the transaction back and rethrows.
     */
    private FlowType updateFlowType(final HttpServletRequest req, final FlowType ft, String id, 
            Document entryDoc, User currentUser) throws ServletException {
        // Tenant is read from a request attribute keyed by the Tenant class name; this method does
        // not validate it.
        final Tenant tenant = (Tenant)req.getAttribute("com.galranex.forms.user.Tenant");        
        User tenantAdminUser = (User) req.getAttribute("tenantAdminUser");
        final Application app = FormsUtil.getApplication(ft);
        final Subject subject = AuthUtil.getSubjectApiKey(req, ft.getId(), null);
        final FlowType ftClone = FlowTypeService.createEditingFlowType(req, tenant, app.getOwner(), 
                app, ft, subject);

        updatePublicable(ftClone, entryDoc);  
        updateDeployable(req, ftClone, id, entryDoc);
        updateNamedNode(ftClone, entryDoc);        
        updateStyle(ftClone.getStyle(), entryDoc, currentUser, tenantAdminUser, ApplicationContainer.getGlobalUser());
        updateExtId(ftClone, entryDoc);
        
        // Same rule as for forms: only "true", in any case, sets the flag, and any other present
        // value clears it.
        String readOnly = evaluate(entryDoc, "/*/*[local-name()='readOnly']/@value");
        if (readOnly != null) {
            LOGGER.info("Updating readOnly property for FormType " + id + ": " + readOnly);
            ftClone.setReadOnly(Boolean.valueOf(readOnly));
        }
        
        final FormSubmissionService ss = ApplicationContainer.getFormSubmissionService();
        return ApplicationContainer.getTransactionTemplate().execute(new TransactionCallback<FlowType>() {
            @Override
            public FlowType doInTransaction(TransactionStatus arg0) {
                try {
                    FlowTypeService.commitEditingFlowType(req, app.getOwner(), 
                            app, ftClone, subject, ss);
                } catch (Exception e) {
                    throw new RuntimeException("Could not update flow type", e);
                }
                return ftClone;
            }});
    }
    
    /**
     * Maps visibility case-insensitively: "public" gives public with global scope, "publictenant"
     * gives public with tenant scope, and "custom" gives private with custom scope. Any other
     * present value, e.g. "private" or a misspelling, falls through to private with owner scope.
     * Public scope and private scope are kept exclusive, since each branch clears the other.
     * Without a visibility element nothing changes.
     */
    private void updatePublicable(Public ftClone, Document entryDoc) throws ServletException {  
        String visibility = evaluate(entryDoc, "/*/*[local-name()='visibility']/@value");
        if (visibility != null) {
            if ("public".equalsIgnoreCase(visibility)) {
                ftClone.setPublic(true);
                ftClone.setScope(PublicScope.GLOBAL_LITERAL);
                ftClone.setPrivateScope(null);
            } else if ("publictenant".equalsIgnoreCase(visibility)) {
                ftClone.setPublic(true);
                ftClone.setScope(PublicScope.TENANT_LITERAL);
                ftClone.setPrivateScope(null);
            } else if ("custom".equalsIgnoreCase(visibility)) {
                ftClone.setPublic(false);
                ftClone.setScope(null);
                ftClone.setPrivateScope(PrivateScope.CUSTOM);
            } else {
                ftClone.setPublic(false);
                ftClone.setScope(null);
                ftClone.setPrivateScope(PrivateScope.OWNER);
            }
        }
    }           
    
    /**
     * A missing deploystate element defaults to "", and the value is upper-cased before lookup;
     * when DeployState.get yields null the state is left unchanged. PRODUCTION is refused when the
     * request carries deploy.max.limit = TRUE, but only with a logged warning. The rest of the
     * update still proceeds, and other states are still applied.
     */
    private void updateDeployable(HttpServletRequest req, DeployableType deployable, String id, Document entryDoc) throws ServletException {
        DeployState deployState = DeployState.get(evaluate(entryDoc, "/*/*[local-name()='deploystate']/@value", "").toUpperCase());
        if (deployState != null) {
            LOGGER.info("Updating deployState property for FormType " + id + ": " + deployState);
            if (deployState == DeployState.PRODUCTION && Boolean.TRUE.equals(req.getAttribute("deploy.max.limit"))) {
                LOGGER.warn("Could not update deployState property for FormType " + id + " to " + deployState
                        + ": the max forms limit of " + req.getAttribute("max.production.forms") + " has been reached");    
            } else { 
                deployable.setDeployState(deployState);
            }
        }
    }
    
    /**
     * An empty title is ignored so the name is never blanked, while a present but empty summary
     * does replace the description.
     */
    private void updateNamedNode(NamedNode namedNode, Document entryDoc) throws ServletException {
        String name = getEntryTitle(entryDoc);
        String description = getEntrySummary(entryDoc);
        if (name != null && name.length() > 0) {
            namedNode.setName(name);
        }
        if (description != null) {
            namedNode.setDescription(description);
        }
    }
    
    /**
     * Unlike the FormType overload, the value is applied even when it is null or empty, and it is
     * not passed through toValidQName.
     */
    private void updateExtId(FlowType ftClone, Document entryDoc) throws ServletException {
        if (entryDoc != null) {
            String extId = evaluate(entryDoc, "/*/*[local-name()='extId']/@value");
            ftClone.setExtId(extId);
        }
    }
    
    /**
     * Only a non-empty extId replaces the current one, so an absent element keeps the existing
     * value.
     */
    private void updateExtId(FormType ftClone, Document entryDoc) throws ServletException {
        if (entryDoc != null) {
            String extId = evaluate(entryDoc, "/*/*[local-name()='extId']/@value");
            if (extId != null && extId.length() > 0) {
                ftClone.setExtId(extId);
            }
        }
    }
    
    /**
     * An absent style element or "Inherit" clears the colour scheme. Any other id must resolve
     * through findStyleById against the user, the tenant admin and the global user, or the whole
     * update fails. Only the id string is stored, not the found ColorScheme.
     */
    private void updateStyle(StyleType style, Document entryDoc, User user, User tenantAdminUser, User globalUser) throws ServletException {
        String csId = evaluate(entryDoc, "/*/*[local-name()='style']/@value");
        if ("Inherit".equals(csId) || csId == null) {
            style.setColorScheme(null);
        } else {
            ColorScheme cs = LoadCurrentThemeFilter.findStyleById(user,
                    tenantAdminUser, globalUser, csId);
            if (cs == null) {
                throw new ServletException("Invalid style: " + csId);
            }
            style.setColorScheme(csId);
        }
    }

    /**
     * Form types are tried first, then flow types. On success the owning application is looked up
     * via FormsService.rest(id) and its cache for the type is cleared. Any exception, including
     * cache I/O errors, surfaces as a ServletException naming the id.
     */
    @Override
    protected Type deleteEntry(String id, HttpServletRequest req,
            HttpServletResponse resp) throws ServletException {
        getApplicationContainer();
        try {
            Type result = ApplicationContainer
                    .getFormsService(req, resp)
                    .deleteFormType(getSubject(req), getCurrentUser(req), id, req);
            if (result == null) {
                getApplicationContainer();
                result = ApplicationContainer
                        .getFormsService(req, resp)
                        .deleteFlowType(getSubject(req), getCurrentUser(req),
                                id, req);
            }
            if (result != null) {
                clearCache(
                        req,
                        ApplicationContainer.getFormsService(req, resp)
                                .findApplication(getCurrentUser(req),
                                        FormsService.rest(id)), result);
            }
            return result;
        } catch (Exception e) {
            throw new ServletException("Could not delete entry: " + id, e);
        }
    }

    /**
     * Does nothing when the application or its owner is missing. The cache root is the absolute
     * path of CacheUtil.getTempFile("/"), and clearing is chosen by the runtime type; other Type
     * subclasses are ignored.
     */
    private void clearCache(HttpServletRequest req, Application app, Type type)
            throws IOException {
        if (app == null) {
            return;
        }
        User user = app.getOwner();
        if (user == null) {
            return;
        }
        String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();
        if (type instanceof FormType) {
            CacheUtil.clearFormCache(cachePath, user, app, (FormType) type);
        } else if (type instanceof FlowType) {
            CacheUtil.clearFlowCache(cachePath, user, app, (FlowType) type);
        }
    }
}
