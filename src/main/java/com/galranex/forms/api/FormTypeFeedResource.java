/*
 * Serves form and flow types through an Atom-style API: it lists them, looks them up, creates them
 * from an Atom entry, and creates them from an uploaded zip. Single-entry lookup goes through an
 * inner FormTypeEntryResource that uses this resource's FormsService. Listing filters the two
 * kinds with isCategoryIncluded against the query's categories. Creation reads fields from the
 * parsed entry by XPath, maps visibility to a public or private scope, and builds a form or flow
 * type by the kind category. It then sets the deploy state unless the request flags the deploy
 * limit, saves the owning application and updates its metadata.
 */
package com.galranex.forms.api;

import com.obvefen.flows.FlowTypeCopyResource;
import com.obvefen.security.Subject;
import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.api.query.Category;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.core.PrivateScope;
import com.galranex.forms.core.PublicScope;
import com.galranex.forms.core.Type;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.service.FormsServiceUtil;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.adapter.FormTypeAdapter;
import com.galranex.forms.template.instance.Template;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.FormTypeCopyResource;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FormTypeFeedResource extends
        AtomFeedResource<FormTypeEntryResource, Type> {

    /**
     * Media type prefix that acceptMediaType admits for the uploads handled by postMedia.
     */
    public static final String ACCEPTED_MEDIA = "application/zip";

    /**
     * XSL template the superclass uses to render the feed; the entry template comes from
     * FormTypeEntryResource.
     */
    private static final String FEED_TEMPLATE = "/WEB-INF/xsl/app/api/formtypefeed.xsl";

    /**
     * Builds the feed URI from the request's context and servlet paths; for example, context
     * "/forms" and servlet path "/web" give "/forms/web/api/formtypes".
     */
    public static String getEntryUri(HttpServletRequest req) {
        return MessageFormat.format("{0}{1}/api/formtypes",
                req.getContextPath(), req.getServletPath());
    }

    /**
     * Delegate used by findEntry; the override makes it use this feed's FormsService.
     */
    private FormTypeEntryResource entryResource = new FormTypeEntryResource() {

        @Override
        protected FormsService getFormsService() {
            return FormTypeFeedResource.this.getFormsService();
        }

    };

    public FormTypeFeedResource() {
        super(null, FEED_TEMPLATE, FormTypeEntryResource.ENTRY_TEMPLATE);
    }

    @Override
    protected Type findEntry(String id, HttpServletRequest req,
            HttpServletResponse resp, Object ctx) throws ServletException {
        // Single-entry lookup is delegated wholly to entryResource, so both resources resolve ids
        // the same way.
        return entryResource.findEntry(id, req, resp, ctx);
    }

    @Override
    protected Collection<Type> getEntries(HttpServletRequest req,
            HttpServletResponse resp, AtomQuery query) throws ServletException {
        // Listing requires an authenticated subject; a null or unauthenticated one ends the
        // request with a ServletException rather than an empty list.
        Subject currentSubject = AuthUtil.getCurrentSubject(req);

        if (currentSubject == null || !currentSubject.isAuthenticated()) {
            throw new ServletException(
                    "Cannot get formtype entries. Current subject is null or not authenticated.");
        } else {
            List<Type> result = new ArrayList<Type>();
            // Form types are added before flow types, and either kind is skipped when the query
            // rules out its category term. The ownerId request parameter is passed as is,
            // including null when it is absent.
            if (isCategoryIncluded(query, FormTypeEntryResource.KIND_FORM)) {
                for (FormType ft : getFormsService().findFormTypes(
                        getCurrentUser(req), currentSubject,
                        req.getParameter("ownerId"))) {
                    // Null results from the service are dropped, so the feed never holds null
                    // entries.
                    if (ft != null) {
                        result.add(ft);
                    }
                }
            }

            if (isCategoryIncluded(query, FormTypeEntryResource.KIND_FLOW)) {
                for (FlowType ft : getFormsService().findFlowTypes(
                        getCurrentUser(req), currentSubject,
                        req.getParameter("ownerId"))) {
                    if (ft != null) {
                        result.add(ft);
                    }
                }
            }

            return result;
        }
    }

    @Override
    protected Type createEntry(HttpServletRequest req, HttpServletResponse resp,
            String ownerId, InputStream entryStream) throws ServletException {
        // If the parsed entry has no root element, nothing is created and the method returns null.
        Document entryDoc = parseAtom(entryStream);
        if (entryDoc.getDocumentElement() != null) {
            // Each path looks only at direct children of the root and matches them by local name,
            // so any namespace prefix is accepted.
            String origFTId = evaluate(entryDoc, "/*/*[local-name()='id']");
            String name = AtomEntryResource.getEntryTitle(entryDoc);
            String description = AtomEntryResource.getEntrySummary(entryDoc);
            String templateId = evaluate(entryDoc,
                    "/*/*[local-name()='template']/@id");
            String deployState = evaluate(entryDoc,
                    "/*/*[local-name()='deploystate']/@value");
            String visibility = evaluate(entryDoc,
                    "/*/*[local-name()='visibility']/@value");
            String targetns = evaluate(entryDoc,
                    "/*/*[local-name()='targetnamespace']/@value");
            String readOnly = evaluate(entryDoc, "/*/*[local-name()='readOnly']/@value");
            String extId = evaluate(entryDoc, "/*/*[local-name()='extId']/@value");
            
            // Visibility maps to scope: "publictenant" gives public TENANT scope, and any other
            // non-null value except "private" and "custom" gives public GLOBAL. "private" gives
            // private OWNER, while "custom" or a missing value gives private CUSTOM. Exactly one
            // of scope and privateScope is set.
            boolean isPublic = visibility != null && !"private".equals(visibility) && !"custom".equals(visibility);
            PublicScope scope = null;
            PrivateScope privateScope = null;
            if (isPublic) {
                scope = "publictenant".equals(visibility) ? PublicScope.TENANT_LITERAL : PublicScope.GLOBAL_LITERAL;
            } else {
                privateScope = "private".equals(visibility) ? PrivateScope.OWNER : PrivateScope.CUSTOM; 
            }

            // The kind category decides which type is created; a missing category is treated as a
            // form.
            String category = evaluate(
                    entryDoc,
                    "/*/*[local-name()='category' and @scheme='http://schemas.obvefen.com/fdata/2008#kind']/@term");
            if (category == null || FormTypeEntryResource.KIND_FORM.equals(category)) {
                Template t = null;
                // Without a template id, the form type is created with a null template.
                if (templateId != null) {
                    t = ApplicationContainer.getTemplatesService(req, resp).getFormTemplateById(
                            templateId);
                }
                // A non-empty extId is turned into a valid QName before creation; an empty one
                // becomes null, so no extId is passed.
                if (extId != null && extId.length() > 0) {
                    extId = FormsUtil.toValidQName(extId);
                } else {
                    extId = null;
                }

                FormType newEntry = getFormsService().createFormType(
                        getCurrentUser(req), ownerId, origFTId, t, name,
                        description, targetns, isPublic, scope, privateScope, extId);
                // Boolean.valueOf yields true only for "true" in any letter case, so any other
                // value sets readOnly to false.
                if (readOnly != null) {
                    LOGGER.info("Updating readOnly property for FormType " + newEntry.getId() + ": " + readOnly);
                    newEntry.setReadOnly(Boolean.valueOf(readOnly));
                }
                // When the limit flag is set, any requested deploy state is ignored and the
                // tenant's default applies instead.
                if (!Boolean.TRUE.equals(req.getAttribute("deploy.max.limit"))) {  // true if max forms limit is reached
                    if (deployState != null) {
                        // The requested state is upper-cased before lookup, so "deployed" is
                        // looked up as "DEPLOYED"; a null result leaves the state as the service
                        // created it.
                        DeployState ds = DeployState.get(deployState.toUpperCase());
                        if (ds != null) {
                            newEntry.setDeployState(ds);
                        }
                    }
                } else {
                    // The tenant here comes from a request attribute, not from
                    // Utilities.getRequestTenant as used for the metadata update below.
                    Tenant tenant = (Tenant)req.getAttribute("com.galranex.forms.user.Tenant");
                    FormTypeCopyResource.setFormTypeDefaultDeployState(tenant, newEntry);                 
                }
                // stored as the form types page stores a new one, with the deploy state applied
                if (newEntry != null) {
                    // The type is registered with the storage adapter before its application is
                    // saved, and then the metadata row is refreshed for the request tenant.
                    FormTypeAdapter.INSTANCE.register(newEntry);
                    PersisterManager.getPersister().save(FormsUtil.getApplication(newEntry));
                    FormTypeCopyResource.updateFormTypeMetadata(Utilities.getRequestTenant(req),
                            FormsUtil.getApplication(newEntry), newEntry);
                }
                // Checked only when assertions are enabled: the created type must not carry the id
                // read from the entry.
                assert origFTId == null || !origFTId.equals(newEntry.getId());
                return newEntry;
            } else if (FormTypeEntryResource.KIND_FLOW.equals(category)) {
                // Flow types take no template or target namespace, and their extId is set after
                // creation rather than passed in.
                FlowType newEntry = getFormsService().createFlowType(
                        getCurrentUser(req), ownerId, origFTId, name,
                        description, isPublic, scope, privateScope);
                if (extId != null && extId.length() > 0) {
                    extId = FormsUtil.toValidQName(extId);
                    newEntry.setExtId(extId);
                }
                // Same deploy-state handling as for forms, except that the flow default applies
                // when the limit flag is set.
                if (!Boolean.TRUE.equals(req.getAttribute("deploy.max.limit"))) {   
                    if (deployState != null) {
                        DeployState ds = DeployState.get(deployState.toUpperCase());
                        if (ds != null) {
                            newEntry.setDeployState(ds);
                        }
                    }
                } else {
                    Tenant tenant = (Tenant)req.getAttribute("com.galranex.forms.user.Tenant");
                    FlowTypeCopyResource.setFlowTypeDefaultDeployState(tenant, newEntry);
                }
                // stored again with its extId; its deploy state, read at a load, in its metadata row
                if (newEntry != null) {
                    // The flow's application is saved and its metadata updated through the same
                    // form-type metadata call.
                    PersisterManager.getPersister().save(FormsUtil.getApplication(newEntry));
                    FormTypeCopyResource.updateFormTypeMetadata(Utilities.getRequestTenant(req),
                            FormsUtil.getApplication(newEntry), newEntry);
                }
                return newEntry;
            } else {
                // Any kind term other than the form or flow term is rejected.
                throw new ServletException(
                        "Invalid http://schemas.obvefen.com/fdata/2008#kind category: "
                                + category);
            }
        }
        return null;
    }

    @Override
    protected boolean acceptMediaType(String contentType) {
        // This is a prefix match, so a content type with parameters after "application/zip" is
        // accepted; null is rejected.
        if (contentType != null && contentType.startsWith(ACCEPTED_MEDIA)) {
            return true;
        }
        return false;
    }

    @Override
    protected Type postMedia(String path, HttpServletRequest rq,
            HttpServletResponse rs, String ownerId,
            InputStream entryStream, String mediaContentType, 
            InputStream mediaStream)
            throws ServletException, IOException {
        // Both flags default to true: only the exact value "false", as returned by
        // getMediaParameter for the media content type, turns one off.
        boolean override = !"false".equals(getMediaParameter(mediaContentType,
                "override"));
        boolean ignorexsd = !"false".equals(getMediaParameter(
                mediaContentType, "ignorexsd"));
        try {
            // The owner must resolve to an application for the current user; otherwise the upload
            // stops with a ServletException naming the ownerId.
            Application app = getFormsService().findApplication(
                    getCurrentUser(rq), ownerId);
            if (app == null) {
                throw new ServletException(
                        "Application not found for ownerId parameter: "
                                + ownerId);
            }
            // The service reads the zip and decides whether a flow or a form type results,
            // importing it into the application for the request tenant.
            Type type = getFormsService().uploadFlowOrFormType(Utilities.getRequestTenant(rq), app,
                            mediaStream, override, ignorexsd);
            return type;
        } catch (ServletException e) {
            throw e;
        } catch (IOException e) {
            throw new ServletException(e);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    @Override
    public String getEntryUri(Type entry) {
        // The entry URI is a fixed path plus the id from FormsServiceUtil, without the request
        // context path that the static getEntryUri uses.
        return "/web/api/formtype/" + FormsServiceUtil.getFormTypeId(entry);
    }
    
    /**
     * Parses the request body as XML and looks up, for the current user, the form type whose id is
     * the first id element anywhere in the document. It returns null when there is no root element
     * or no match, and turns parse, configuration, XPath and I/O failures into ServletException.
     */
    protected FormType digestEntry(final HttpServletRequest req, final HttpServletResponse rs) 
            throws ServletException {
    
        DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
        try {
            // reject DTDs and external entities in the request body
            df.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            df.setExpandEntityReferences(false);
            DocumentBuilder db = df.newDocumentBuilder();
            Document doc = db.parse(req.getInputStream());
            if (doc.getDocumentElement() != null) {
                XPathFactory xf = XPathFactory.newInstance();
                XPath xpath = xf.newXPath();
                // Unlike createEntry, these paths search the whole document, so the first matching
                // element at any depth is used; an empty result becomes null.
                String id = xpath.evaluate("//*[local-name()='id']", doc.getDocumentElement());
                if (id != null && id.length() == 0) id = null;
                String name = xpath.evaluate("//*[local-name()='title']", doc.getDocumentElement());
                if (name != null && name.length() == 0) name = null;
                getApplicationContainer();
                FormType formType = ApplicationContainer.getFormsService(req, rs)
                        .findFormType(getCurrentUser(req),id);
                if (formType != null) {
                    return formType;
                } else {
                    return null;
                }
            }
        } catch (XPathExpressionException e) {
            throw new ServletException(e);
        } catch (ParserConfigurationException e) {
            throw new ServletException(e);
        } catch (SAXException e) {
            throw new ServletException(e);
        } catch (IOException e) {
            throw new ServletException(e);
        }
        return null;
    }
    
    /**
     * EMF adapter that holds Atom entry fields (id, title, summary, owner id and type id)
     * alongside an EObject; its setters store values without checks.
     */
    public static class AtomEntryAdapter extends AdapterImpl {
        private String id;
        private String title;
        private String summary;
        private String ownerId;
        private String typeId;
        
        public String getId() {
            return id;
        }
        public void setId(String id) {
            this.id = id;
        }
        public String getTitle() {
            return title;
        }
        public void setTitle(String title) {
            this.title = title;
        }
        public String getSummary() {
            return summary;
        }
        public void setSummary(String summary) {
            this.summary = summary;
        }
        public String getOwnerId() {
            return ownerId;
        }
        public void setOwnerId(String ownerId) {
            this.ownerId = ownerId;
        }   
        
       public String getTypeId() {
            return typeId;
        }
        public void setTypeId(String typeId) {
            this.typeId = typeId;
        }
        /**
         * Returns the adapter already attached to the object, or attaches a new one so later calls
         * get the same instance. A null object gets a fresh adapter attached to nothing, so values
         * set on it are not kept.
         */
        public static AtomEntryAdapter adapt(EObject eObject) {
            if (eObject == null) {
                return new AtomEntryAdapter();
            }
            // Finds an existing adapter through isAdapterForType below; each entry in eAdapters is
            // cast to Adapter.
            for (Object adapter : eObject.eAdapters()) {
                if (((Adapter) adapter).isAdapterForType(AtomEntryAdapter.class))
                    return (AtomEntryAdapter)adapter;
            }
            AtomEntryAdapter adapter = new AtomEntryAdapter();
            eObject.eAdapters().add(adapter);
            return adapter;
        }
        
        @Override
        public boolean isAdapterForType(Object type) {
            // Compares by identity with the class, so only an exact AtomEntryAdapter.class key
            // matches.
            return type == AtomEntryAdapter.class;
        }       
    }
    
    /**
     * A null term is never included, and a null query or null categories include every term.
     * Exclusions are checked first and win; if any inclusions exist, the term must be among them.
     * For example, with excluded {flow} and no inclusions, form is included and flow is not; with
     * included {form}, flow is left out.
     */
    public static boolean isCategoryIncluded(AtomQuery query, String term) {
        if (term == null) {
            return false;
        }
        if (query == null) {
            return true;
        }
        if (query.getCategories() == null) {
            return true;
        }
            

        // check excluded. and then included.
        for (Category c : query.getCategories().getExcludedCategories()) {
            if (term.equals(c.getTerm())) {
                return false;
            }
        }
        // Records whether the include list had any element, so an empty list means no restriction.
        boolean hasIncludes = false;

        for (Category c : query.getCategories().getCategories()) {
            hasIncludes = true;
            if (term.equals(c.getTerm())) {
                return true;
            }
        }
        return !hasIncludes;
    }

}
