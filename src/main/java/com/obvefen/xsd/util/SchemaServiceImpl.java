/*
 * Updates the form types and flow types of an application after an XSD schema wrapper is replaced
 * or deleted. Each XSD document type whose element declaration lives in one of the old wrapper's
 * schemas goes into a removal map. If a new wrapper is given, the code also builds a regenerated
 * type from the element in the new schema that has the same URI, and that type goes into an add
 * map. A null value in the removal map means the type is dropped along with its binding types and
 * bindings. A non-null value means it is replaced: the binding types and bindings stay, the type
 * keeps its id and the new instance keeps the old instance's id. Form types are then rebuilt in
 * place, while flow types are edited and then committed as editing copies inside a Spring
 * transaction. Rules on the affected default forms stay disabled while controls are rebuilt.
 */
package com.obvefen.xsd.util;

import com.obvefen.flows.ActivityTypeResource;
import com.obvefen.flows.service.FlowTypeService;
import com.obvefen.security.Subject;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.util.DocumentInstantiator;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.util.DocumentTypeAnalyzer;
import com.galranex.forms.document.type.xsdtype.XSDDocumentType;
import com.galranex.forms.document.type.xsdtype.XSDNodeType;
import com.galranex.forms.document.type.xsdtype.XSDSchemaType;
import com.galranex.forms.document.type.xsdtype.util.DocumentTypeGenerator;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.instance.DocumentBinding;
import com.galranex.forms.form.instance.util.BindingUnsetter;
import com.galranex.forms.form.instance.util.ControlsAnalyzer;
import com.galranex.forms.form.instance.util.DocumentStateExtractor;
import com.galranex.forms.form.instance.util.FormRepeatAnalyzer;
import com.galranex.forms.form.instance.util.FormValidAnalyzer;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.util.BindingTypeUnsetter;
import com.galranex.forms.form.type.util.FixDuplicateControlNames;
import com.galranex.forms.form.type.util.FormTypeUtil;
import com.galranex.forms.form.type.util.ui.FormAndDocumentInitializer;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.FormResource;
import com.galranex.forms.xsd.util.SchemaService;
import com.galranex.util.Initializer;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDNamedComponent;
import org.eclipse.xsd.XSDSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Holds the servlet request given at construction; only the flow-type commit uses it, passing it
 * to the editing-copy create and commit calls. The transaction template and submission service are
 * injected by Spring.
 */
public class SchemaServiceImpl extends SchemaService {
    private static final Logger LOGGER =
        LoggerFactory.getLogger("com.obvefen.forms.xsd.util.SchemaUtil");

    /**
     * Wraps the flow-type commit so the editing form types and the editing flow type are committed
     * in one transaction; a RuntimeException thrown from the callback rolls it back.
     */
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private FormSubmissionService formSubmissionService;

    private final HttpServletRequest request;

    public SchemaServiceImpl(HttpServletRequest req) {
        request = req;
    }

    public HttpServletRequest getRequest() { 
        return request;
    }

    /**
     * Returns true when at least one XSD document type of the form type came from a schema of
     * swOld. That holds even if no replacement was found, in which case the type is dropped. The
     * overload's result is not used. A non-zero error code on the form type skips all work.
     */
    public boolean analyzeFormType(Subject subject, User user, Application app, FormType ft,
            SchemaWrapper swOld, SchemaWrapper swNew)
    {
        if (ft.getErrCode() != 0)
            return false;

        boolean writeFT = false;
        // Keyed by the old document type: a null value means drop, a generated type means replace.
        // The add map pairs each generated type with its new instance. Capacity 1 suits the usual
        // case of a single affected type.
        Map<DocumentType, DocumentType> remDT = new HashMap<DocumentType, DocumentType>(1);
        Map<DocumentType, Document> addDT = new HashMap<DocumentType, Document>(1);

        for (DocumentType dt : ft.getDocumentTypeSet().getDocumentTypes())
        {
            if (!(dt instanceof XSDDocumentType))
                continue;

            XSDElementDeclaration elDecl = ((XSDDocumentType)dt).getXsdElementDeclaration();
            XSDSchema x = elDecl.getSchema();
            // This only logs; the type is still compared against the old schemas below using the
            // schema read above.
            if (elDecl.eIsProxy() || elDecl.getSchema() == null) {
                LOGGER.warn("Corrupt XSD document type in formType {}: invalid document binding {}",
                        ft.getName(), elDecl);
            }
            // Schemas are compared by identity, so a type belongs to swOld only if its
            // declaration's schema is the same instance held by one of swOld's schema types.
            for (XSDSchemaType xst : swOld.getSchemaType())
            {
                if (x != xst.getSchema())
                    continue;

                // Marked as dropped first; a match in the new schema below overwrites this with
                // the replacement type.
                remDT.put(dt, null);
                if (writeFT == false) writeFT = true;

                // The URI of the root element's XSD component is the key used to find the same
                // element in the new schema; the cast requires the root element type to be an
                // XSDNodeType over a named component.
                String oq = ((XSDNamedComponent) 
                        ((XSDNodeType) dt.getRootElementType()).getXsdComponent()).getURI();

                // The binding type's node type is cleared because it points into the old schema.
                FormsUtil.findDocumentBindingType(ft, dt).setNodeType(null);

                if (swNew != null) {// non-deleted XSD schema file

                    for (XSDSchemaType nxst : swNew.getSchemaType())
                    {
                        XSDSchema ns = nxst.getSchema();

                        for (XSDElementDeclaration xe : ns.getElementDeclarations())
                        {
                            // A declaration is considered if it belongs to ns itself, or if ns has
                            // a non-null target namespace equal to the declaration's. For example,
                            // with ns in namespace urn:a, an element pulled in from another schema
                            // in urn:a is tried, while one from urn:b is skipped.
                            if (ns != xe.getSchema() && 
                                    (ns.getTargetNamespace() == null || 
                                    !ns.getTargetNamespace().equals(xe.getTargetNamespace())))
                                continue;

                            // When the root has no URI or the URI differs, there is no
                            // replacement, so with no match the type stays mapped to null and is
                            // dropped.
                            if (oq == null || !oq.equals(xe.getURI()))
                                continue;

                            // The new type takes the old type's id so anything referring to the
                            // document by id still resolves; fixDocumentType receives the old and
                            // the new type together.
                            DocumentType ndt = new DocumentTypeGenerator().generate(xe);
                            ndt.setId(dt.getId()); // same doc name
                            DocumentTypeAnalyzer.fixDocumentType(dt, ndt);
                            Document nd = DocumentInstantiator.newInstance(ndt); 
                            // Finds the old instance of dt in the default form so the new instance
                            // keeps its id. Only the binding's nodes are unset; the binding stays,
                            // because the overload removes bindings only for dropped types.
                            for (ListIterator<Document> iter = 
                                ft.getDefaultForm().getDocumentSet().getDocuments().listIterator();
                                    iter.hasNext();)
                            {
                                Document doc = iter.next();
                                if (doc.getType() == dt) {
                                    nd.setId(doc.getId());
                                    FormsUtil.findDocumentBinding(ft.getDefaultForm(), doc).unsetNodes();
                                    break;
                                }
                            }
                            remDT.put(dt, ndt);
                            addDT.put(ndt, nd);
                            // Stops scanning this schema's declarations once the first match is
                            // used.
                            break;
                        }
                    }
                } else {
                    remDT.put(dt, null);
                }
            }
        }

        // Only with a new wrapper are wrapper ids moved from swOld to swNew. The generated types
        // are not yet in the set here, because the overload adds them, so this loop touches only
        // the types still present.
        if (swNew != null) {
            for (DocumentType dt : ft.getDocumentTypeSet().getDocumentTypes()) {
                if (dt instanceof XSDDocumentType) {
                    XSDDocumentType xdt = (XSDDocumentType) dt;
                    if (xdt.getSchemaWrapperId() != null && 
                            (xdt.getSchemaWrapperId().equals(swOld.getId()))) {
                        xdt.setSchemaWrapperId(swNew.getId());
                    }
                }
            }
        }

        // Applies the two maps, removing and adding types and instances and then rebuilding
        // bindings and controls.
        analyzeFormType(subject, user, app, ft, remDT, addDT);
        return writeFT;
    }

    /**
     * Returns true when either map is non-empty. remDT must be non-null, and a null addDT counts
     * as empty. Every dropped key must have a binding type, which is removed from the form type.
     */
    public boolean analyzeFormType(Subject subject,
            User user, Application app,
            FormType ft, Map<DocumentType, DocumentType> remDT,
            Map<DocumentType, Document> addDT)
    {
        if (ft.getErrCode() != 0)
            return false;

        if (addDT == null)
            addDT = Collections.emptyMap();

        // Disable rules while the controls are being rebuilt
        ft.getDefaultForm().setRulesDisabled(true);

        // remove document types / document instance
        for (DocumentType dt : remDT.keySet())
        {
            // Only dropped types lose their DocumentBindingType; a replaced type's binding type
            // stays so the new type with the same id binds to it again.
            if (remDT.get(dt) == null)
            {
                DocumentBindingType dbt = FormsUtil.findDocumentBindingType(ft, dt);

                LOGGER.trace("Removing DocumentBindingType {}", dbt);

                ft.getDocumentBindingType().remove(dbt);
            }

            LOGGER.trace("Removing DocumentType {}", dt);

            ft.getDocumentTypeSet().getDocumentTypes().remove(dt);
            ft.getBindingDocumentTypes().remove(dt);

            // Removal goes through the list iterator so the documents list can change during the
            // scan; the old instance is removed whether the type is dropped or replaced.
            for (ListIterator<Document> iter = 
                        ft.getDefaultForm().getDocumentSet().getDocuments().listIterator();
                    iter.hasNext();)
            {
                Document doc = iter.next();
                if (doc.getType() == dt)
                {
                    // The form's DocumentBinding for this instance is removed only when the type
                    // is dropped.
                    if (remDT.get(dt) == null)
                    {
                        DocumentBinding db = FormsUtil.findDocumentBinding(ft.getDefaultForm(), doc);
                        ft.getDefaultForm().getDocumentBinding().remove(db);
                        LOGGER.trace("Removing DocumentBinding {}", db);
                    }
                    
                    LOGGER.trace("Removing Document {}", doc);
                    iter.remove();
                }
            }
        }

        // add document types / document instances
        for (DocumentType dt : addDT.keySet())
        {
            LOGGER.trace("Adding DocumentType {}", dt);

            // Replacement types and their instances go in after all removals, so an old and a new
            // type with the same id are never in the sets together.
            ft.getDocumentTypeSet().getDocumentTypes().add(dt);

            Document d = addDT.get(dt);
            LOGGER.trace("Adding Document {}", d);

            ft.getDefaultForm().getDocumentSet().getDocuments().add(d);
        }


        // Re-initialize FormType
        if (!remDT.isEmpty() || !addDT.isEmpty())
        {
            // The version goes up by one per call that changed something, whatever the number of
            // types involved.
            ft.setVersion(ft.getVersion()+1);

            // The binding caches are rebuilt from the changed sets, and every binding type and
            // binding is unset so analyzeControls works them out again from scratch.
            Initializer.initBindingDocumentTypesForDocumentTypeContainer(ft);
            Initializer.initBindingDocumentsForDocumentContainer(ft.getDefaultForm());

            BindingTypeUnsetter.unsetAllBindingTypes(ft);
            BindingUnsetter.unsetAllBindings(ft.getDefaultForm());

            FormsUtil.unsetAllDocumentBindingTypes(ft);
            FormsUtil.unsetAllDocumentBindings(ft.getDefaultForm());

            // initialize all binding/documents/... 
            ControlsAnalyzer.analyzeControls(ft.getDefaultForm());

            // The from-scratch type and instance are looked up after the first analysis;
            // setupFormType below dereferences both, so the form type must have them.
            DocumentType fsDocType = FormsUtil.findFromScratchDocumentType(ft);
            Document fsDoc = FormsUtil.findDocumentInstance(ft.getDefaultForm(), fsDocType);

            // extract state from old controls
            DocumentStateExtractor.extractState(ft.getDefaultForm());

            // re-initialize all binding/documents/... 
            BindingTypeUnsetter.unsetAllBindingTypes(ft);
            // The second pass repeats the unset-and-analyze steps so the controls reflect the
            // extracted state.
            BindingUnsetter.unsetAllBindings(ft.getDefaultForm());

            FormsUtil.unsetAllDocumentBindingTypes(ft);
            FormsUtil.unsetAllDocumentBindings(ft.getDefaultForm());

            ControlsAnalyzer.analyzeControls(ft.getDefaultForm());

            // The constructor is called only for its effect on ft; the instance is discarded.
            new FixDuplicateControlNames(ft);

            // force re-initialize of all non-document bindings
            FormTypeUtil.setupFormType(user, ft.getDefaultForm(), ft, null, fsDocType.getId(), fsDoc.getId());

            // reset state
            FormAndDocumentInitializer.setInitialState(ft.getDefaultForm());
        }

        // Validation runs even when no types changed, so a call with empty maps still checks
        // repeats and validity.
        FormRepeatAnalyzer.validateForm(ft.getDefaultForm(), true, false);
        FormValidAnalyzer.validateForm(ft.getDefaultForm(), true, true, true);

        // re-enable rules
        ft.getDefaultForm().setRulesDisabled(false);

        return !remDT.isEmpty() || !addDT.isEmpty();
    }

    /**
     * For each form type, the application's owner acts as the user. Every flow type is analyzed as
     * well, and its result is ignored.
     */
    @Override
    public void analyzeApplication(Subject subject, Application a, SchemaWrapper swOld, SchemaWrapper swNew)
            throws IOException, ServletException {
        for (FormTypeWrapper fw : a.getFormTypes())
        {
            // Only a form type that used swOld is stored again and has its cache cleared.
            if (analyzeFormType(subject,
                    a.getOwner(), a,
                    fw.getFormType(), swOld, swNew))
            {
                // re-set the formType so the changed form type is stored again
                fw.setFormType(fw.getFormType());

                // The cache directory is taken from the temp file for "/", and the cached form
                // data for this owner, application and form type is cleared there.
                String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();
                CacheUtil.clearFormCache(cachePath, a.getOwner(), a, fw.getFormType());
            } 
        }

        for (FlowTypeWrapper fw : a.getFlowTypes()) {
            analyzeFlowType(subject, a.getOwner(), a, fw.getFlowType(), swOld, swNew);
        }
    }

    /**
     * Uses the same matching as the form-type path, but the document instances live in the flow's
     * default flow, while binding types and bindings live in the form type of each non-virtual
     * form activity. Returns true when any XSD type came from swOld.
     */
    public boolean analyzeFlowType(Subject subject, User user, Application app, FlowType ft, 
            SchemaWrapper swOld, SchemaWrapper swNew) throws ServletException, IOException
    {
        boolean writeFT = false;
        Map<DocumentType, DocumentType> remDT = new HashMap<DocumentType, DocumentType>(1);
        Map<DocumentType, Document> addDT = new HashMap<DocumentType, Document>(1);

        // Disable rules of the form activities while the controls are being rebuilt
        for (ActivityType at : ft.getActivityTypes()){
            if (at instanceof FormActivityType) {
                FormActivityType fat = (FormActivityType) at;
                
                if (!fat.isVirtual()) {
                    FormType fmt = fat.getFormType().getFormType();
                    fmt.getDefaultForm().setRulesDisabled(true);
                }
            }
        }
 
        // The finally block re-enables the rules even when matching, removal or the transaction
        // throws.
        try{
            for (Object o : ft.getDocumentTypeSet().getDocumentTypes())
            {
                DocumentType dt = (DocumentType) o;
                if (!(dt instanceof XSDDocumentType)) {
                    continue;
                }            
    
                XSDElementDeclaration elDecl = ((XSDDocumentType)dt).getXsdElementDeclaration();
                XSDSchema x = elDecl.getSchema();
                if (elDecl.eIsProxy() || elDecl.getSchema() == null) {
                    LOGGER.warn("Corrupt XSD document type in formType {}: invalid document binding {}", 
                            ft.getName(), elDecl);
                }
    
                for (XSDSchemaType xst : swOld.getSchemaType())
                {
                    if (x != xst.getSchema()) {
                        continue;
                    }
    
                    remDT.put(dt, null);
                    if (writeFT == false) writeFT = true;
    
                    // The root element's URI identifies which declaration in the new schema
                    // replaces this type.
                    String oq = ((XSDNamedComponent) 
                            ((XSDNodeType) dt.getRootElementType()).getXsdComponent()).getURI();
    
                    // As in the form-type path, a null swNew (deleted schema) leaves the type
                    // mapped to null, so it is dropped.
                    if (swNew != null)
                    for (XSDSchemaType nxst : swNew.getSchemaType())
                    {
                        XSDSchema ns = nxst.getSchema();
    
                        for (XSDElementDeclaration xe : ns.getElementDeclarations())
                        {
                            // A declaration qualifies if it belongs to ns, or if it shares ns's
                            // non-null target namespace.
                            if ((ns != xe.getSchema()) && 
                                (ns.getTargetNamespace() == null || 
                                 !ns.getTargetNamespace().equals(xe.getTargetNamespace())))
                                continue;
                            if (oq == null || !oq.equals(xe.getURI())) {
                                // Not the same doc type
                                continue;
                            }
    
                            // The old id is kept on the new type, and the new instance takes the
                            // old instance's id when one is found below.
                            DocumentType ndt = new DocumentTypeGenerator().generate(xe);
                            ndt.setId(dt.getId()); // same doc name
                            DocumentTypeAnalyzer.fixDocumentType(dt, ndt);
                            Document nd = DocumentInstantiator.newInstance(ndt);
                            Iterator<Document> iter = 
                                    ft.getDefaultFlow().getDocumentSet().getDocuments().listIterator();
                            while (iter.hasNext())
                            {
                                Document doc = iter.next();
                                if (doc.getType() == dt) {
                                    nd.setId(doc.getId());

                                    // Unset the document bindings in all form activities
                                    for (ActivityType at : ft.getActivityTypes()){
                                        if (at instanceof FormActivityType) {
                                            FormActivityType fat = (FormActivityType) at;
                                            
                                            if (!fat.isVirtual()) {
                                                DocumentBinding db = FormsUtil.findDocumentBinding(
                                                            fat.getFormType().getFormType().getDefaultForm(), doc);
                                                if (db != null) {// null if the form has no binding for this document
                                                    db.unsetNodes();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
    
                            remDT.put(dt, ndt);
                            addDT.put(ndt, nd);
                            // Stops at the first matching declaration in this schema.
                            break;
                        }
                    }
                }
            }
    
            for (DocumentType dt : remDT.keySet())
            {
                // For a dropped type, its binding type is removed from each non-virtual activity's
                // form type that has one; a replaced type keeps its binding type.
                if (remDT.get(dt) == null && ft.getActivityTypes() != null) {
                    for (ActivityType at : ft.getActivityTypes()){
                        if (at instanceof FormActivityType) {
                            FormActivityType fat = (FormActivityType) at;
                            
                            if (!fat.isVirtual()) {
                                FormTypeWrapper ftw = fat.getFormType();
                                if (ftw.getFormType() != null) {
                                    DocumentBindingType dbt =
                                        FormsUtil.findDocumentBindingType(ftw.getFormType(), dt);
                                    if (dbt != null) {
                                        ftw.getFormType().getDocumentBindingType().remove(dbt);
                                    }
                                }
                            }
                        }
                    }
                }
    
                // Dropped and replaced types are both taken out of the flow's sets and out of each
                // non-virtual activity's form type; replacements are added back to the flow below.
                ft.getDocumentTypeSet().getDocumentTypes().remove(dt);
                ft.getBindingDocumentTypes().remove(dt);
    
                // Also remove the document types from the non-virtual form activities
                for (ActivityType at : ft.getActivityTypes()) {
                    if (at instanceof FormActivityType) {
                        FormActivityType fat = (FormActivityType) at;
                        
                        if (!fat.isVirtual()) {
                            FormTypeWrapper ftw = fat.getFormType();
                            if (ftw.getFormType() != null) {
                                ftw.getFormType().getDocumentTypeSet().getDocumentTypes().remove(dt);
                            }
                        }
    
                    }
                }
    
    
                Iterator<Document> iter = ft.getDefaultFlow().getDocumentSet()
                        .getDocuments().listIterator();
                while (iter.hasNext())
                {
                    Document doc = iter.next();
    
                    if (doc.getType() == dt)
                    {
                        // A dropped type's instance also loses its DocumentBinding in every
                        // non-virtual activity form that has one.
                        if (remDT.get(dt) == null && ft.getActivityTypes() != null) {
                            
                            for (Object o : ft.getActivityTypes())
                            {
                                if (o != null && o instanceof FormActivityType) {
                                    FormActivityType fat = (FormActivityType) o;
                                
                                    if (!fat.isVirtual()) {
                                        FormTypeWrapper ftw = fat.getFormType();
                                        if (ftw.getFormType() != null) {
                                            DocumentBinding db =
                                                FormsUtil.findDocumentBinding(ftw.getFormType().getDefaultForm(), doc);
                                            if (db != null) {
                                                ftw.getFormType().getDefaultForm()
                                                        .getDocumentBinding().remove(db);
                                            }
                                        }
                                    }
                                }
                            }
                        }
    
                        // The old instance is removed in both cases; for a replaced type, the new
                        // instance with the same id is added in the next loop.
                        iter.remove();
                    }
                }
            }
    
            // add document types / document instances
            for (DocumentType dt : addDT.keySet())
            {
                LOGGER.trace("Adding DocumentType {} to flowType", dt);
    
                ft.getDocumentTypeSet().getDocumentTypes().add(dt);
    
                Document d = addDT.get(dt);
                LOGGER.trace("Adding Document {} to default flow", d);
    
                // New types and instances go only into the flow type here; the activity form types
                // get them through the editing copies committed below.
                ft.getDefaultFlow().getDocumentSet().getDocuments().add(d);
            }
            // ft is reassigned with the result, so the callback works on the final copy thisFT.
            // The other parameters it captures are never reassigned.
            if (!remDT.isEmpty() || !addDT.isEmpty()) {
                final FlowType thisFT = ft;
                ft = this.transactionTemplate.execute(new TransactionCallback<FlowType>() {
                    @Override
                    public FlowType doInTransaction(TransactionStatus arg0) {
                        try {
                            // An editing copy of the flow type is created first. Each non-virtual
                            // activity then gets an editing form type, committed before the flow
                            // type itself.
                            FlowType editingFlowType = FlowTypeService.createEditingFlowType(
                                    SchemaServiceImpl.this.request,
                                    user.getTenant(), user, app, thisFT, subject);
                            
                            for (ActivityType at : editingFlowType.getActivityTypes()) {
                                if (at instanceof FormActivityType) {
                                    FormActivityType fat = (FormActivityType) at;
                                        
                                    if (!fat.isVirtual()) {
                                        FormType editingFormType = ActivityTypeResource.createEditingFormType(
                                                SchemaServiceImpl.this.request,
                                                user, app, editingFlowType.getDefaultFlow(), fat);

                                        FormResource.commitEditingForm(SchemaServiceImpl.this.request, user, app, 
                                                editingFormType.getDefaultForm(), null, 
                                                editingFormType, editingFormType.getId(), false);
                                    }
                                }
                            }

                            // update references to the old schema wrapper id in the documentTypes of the FlowType
                            for (DocumentType dt : editingFlowType.getDocumentTypeSet().getDocumentTypes()) {
                                if (dt instanceof XSDDocumentType) {
                                    XSDDocumentType xdt = (XSDDocumentType) dt;
                                    // Wrapper ids move to swNew only when a new wrapper exists; a
                                    // deleted schema leaves them as they are.
                                    if (swNew != null && xdt.getSchemaWrapperId() != null && 
                                        (xdt.getSchemaWrapperId().equals(swOld.getId()))) {
                                        xdt.setSchemaWrapperId(swNew.getId());
                                    } 
                                }
                            }
                                
                            FlowTypeService.commitEditingFlowType(
                                    SchemaServiceImpl.this.request, 
                                    user, app, editingFlowType, subject,
                                    formSubmissionService);

                            // The committed editing flow type replaces ft, so the finally block
                            // re-enables rules on this returned type's activities.
                            return editingFlowType;
                        } catch (Exception e) {
                            // Any exception, checked or not, is wrapped in a RuntimeException so
                            // the template rolls back and rethrows.
                            throw new RuntimeException("Could not update flow type", e);
                        }
                    }
                    });
            }
            return writeFT;
        } finally {
            // rules re-enabled
            for (ActivityType at : ft.getActivityTypes()){
                if (at instanceof FormActivityType) {
                    FormActivityType fat = (FormActivityType) at;
                    
                    if (!fat.isVirtual()) {
                        FormType fmt = fat.getFormType().getFormType();
                        fmt.getDefaultForm().setRulesDisabled(false);
                    }
                }
            }
        }
    }
}
