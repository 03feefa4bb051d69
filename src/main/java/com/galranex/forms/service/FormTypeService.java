/*
 * Keeps a form type's editing session and saves the edited type back. createEditingFormType clones
 * a viewing form type into an editing copy, caches it per tenant and editing id, and reuses it on
 * later requests. handleEditFinish rebuilds the copy's from-scratch document type and bindings,
 * drops the cache entry and revalidates. The two replaceShared methods then check versions and
 * call updateRepository to record a submission type and get the version to use. They swap the type
 * into either an application's wrapper list or a flow's form activity, then clear form caches and
 * refresh language strings. Every method is static, and the only shared state is the logger and
 * the CollectionManager cache. The "changeVersion" form property, set on the editing copy, decides
 * in updateRepository whether the version goes up.
 */
package com.galranex.forms.service;

import com.obvefen.flows.util.FlowsUtil;
import com.obvefen.locale.FormTypeLocaleResource;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.Subject;
import com.obvefen.security.util.SecuredUtil;
import com.obvefen.wizards.ApproveRejectSetupWizard;
import com.galranex.cache.FormTypeHolder;
import com.galranex.forms.action.type.ActionTypeFactory;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.mapping.FormGenerationMapping;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeFactory;
import com.galranex.forms.flow.formgen.FormGenerationAdapter;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.instance.DocumentBinding;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.util.BindingSetter;
import com.galranex.forms.form.instance.util.BindingUnsetter;
import com.galranex.forms.form.instance.util.ControlsAnalyzer;
import com.galranex.forms.form.instance.util.DocumentStateExtractor;
import com.galranex.forms.form.instance.util.FormInstantiator;
import com.galranex.forms.form.instance.util.FormRepeatAnalyzer;
import com.galranex.forms.form.instance.util.FormValidAnalyzer;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.util.BindingTypeSetter;
import com.galranex.forms.form.type.util.BindingTypeUnsetter;
import com.galranex.forms.form.type.util.FormTypeUtil;
import com.galranex.forms.form.type.util.ui.FormAndDocumentInitializer;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.rule.util.ControlTypesCache;
import com.galranex.forms.security.ResourceType;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.service.FormSubmissionTypeCreator;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.ControlIdFixer;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.util.AssetsUtil;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.util.ControlsCache;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.TypeUtil;
import com.galranex.forms.util.adapter.FormPropertiesAdapter;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.MiscResources;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.Initializer;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.util.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * A collection of static utility methods which perform the persistence
 * operations for {@link FormType}s.
 * 
 */
public class FormTypeService {
    /**
     * Used for the warning when handleEditFinish finds no cached editing entry and for the trace
     * of the rebuilt control type cache.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger( "com.obvefen.forms.service.FormTypeService" );

    /**
     * Create a form type for editing, given a form type for viewing. This
     * also places the editing type into the throw away form cache.
     * 
     * @param request
     *            containing the context in which we're processing.
     * @param formType
     *            the form type for viewing 
     * @return the editing form type, instance of {@link FormType}
     */
    public static FormType createEditingFormType( final HttpServletRequest request,
                                                  final FormType formType ) {
    	// Resolves the owning application from the form type itself and delegates, so callers
    	// without an Application get the same cached-copy behaviour.
    	Application app = FormsUtil.getApplication( formType );
    	return createEditingFormType(request, formType, app);
    }
    
    /**
     * Create a form type for editing, given a form type for viewing. This
     * also places the editing type into the throw away form cache.
     * 
     * @param request
     *            containing the context in which we're processing.
     * @param formType
     *            the form type for viewing 
     * @param app
     *            the application in which the form type exists.
     * @return the editing form type, instance of {@link FormType}
     */
    public static FormType createEditingFormType( final HttpServletRequest request,
                                                  final FormType formType,
                                                  final Application app) {
        // The request must carry the tenant under this attribute, since its id is dereferenced for
        // both the cache lookup and the new holder.
        final Tenant tenant =
                (Tenant) request.getAttribute( "com.galranex.forms.user.Tenant" );

        final FlowType flt = FormsUtil.getFlowType( formType );
        final Subject subject = AuthUtil.getCurrentSubject( request );
        // The editing id is built from the request, tenant, owner, application and form type id,
        // so repeated requests for the same edit produce the same cache key; handleEditFinish
        // recomputes an id with the same helper to remove the entry.
        final String editingFormId =
                Utilities.getEditingFormId( request, tenant, app.getOwner(), app, formType.getId() );
        final FormTypeHolder editingHolder =
                (FormTypeHolder)CollectionManager.get().getByExtId( subject,
                                                    FormTypeHolder.class,
                                                    tenant.getId(),
                                                    editingFormId );

        // A cached holder that still has a form for this application short-circuits everything
        // below, so repeated requests keep working on one editing copy instead of cloning afresh.
        if ( editingHolder != null ) {
            final Form editingForm = editingHolder.getValue( app );
            if ( editingForm != null ) {
                return editingForm.getType();
            }
        }
        // Cache miss: build a brand-new editing copy, then tag its default form with the editing
        // id so it can be found again.
        final FormType editingFormType = createEditingFormType( formType );
        final Form editingForm = editingFormType.getDefaultForm();
        editingForm.setExtId( editingFormId );
        GenericBucketAdapter.get( editingForm ).setValue( "counter",
                                                          0 );
        // Cleared after the ext id and the "counter" value are set, so these setup changes do not
        // leave the new copy marked as modified.
        FormsUtil.clearDirty( editingForm );
        // The holder keeps the editing form together with the original viewing type, subject,
        // tenant, owner, application and flow type, and is stored under editingFormId for later
        // getByExtId and removeByExtId calls.
        CollectionManager.get().put( new FormTypeHolder( editingForm,
                                                         editingFormId,
                                                         formType,
                                                         subject,
                                                         tenant,
                                                         app.getOwner(),
                                                         app,
                                                         flt ) );

        return editingFormType;

    }

    /**
     * Create a form type for editing, given a form type for viewing.
     * 
     * @param formType
     *            the form type for viewing 
     * @return the editing form type, instance of {@link FormType}
     */
    public static FormType createEditingFormType( final FormType formType ) {
    	
        // All changes below go to the clone; the viewing type is only read afterwards, for its
        // generation mappings and as the last persisted type.
        final FormType editingFormType = (FormType)TypeUtil.clone( formType );
        // A URI action is created only when the clone has none, so an existing one is kept as
        // cloned.
        if ( editingFormType.getUriAction() == null ) {
            editingFormType.setUriAction( ActionTypeFactory.eINSTANCE.createURIActionType() );
        }
        
        final DocumentType fsDocType = 
           FormsUtil.findFromScratchDocumentType( editingFormType );
        
        DocumentType docType = null;

        // When a from-scratch document type exists, a new document type is built with a single
        // simple root element named "Default". Its read and write resource types and target
        // namespace are copied from the from-scratch one.
        if ( fsDocType != null ) {
           docType = DocumentTypeFactory.eINSTANCE.createDocumentType();
           docType.setRootElementType( DocumentTypeFactory.eINSTANCE.createSimpleElementType() );
           docType.getRootElementType().setName( "Default" );
           docType.setResourceType(fsDocType.getResourceType());
           docType.setWriteResourceType(fsDocType.getWriteResourceType());
           docType.setTargetNamespace( fsDocType.getTargetNamespace() );   
        }
       
        
        // Runs on the default form while its bindings are still set, before the unsetting calls
        // below clear them.
        DocumentStateExtractor.extractState( editingFormType.getDefaultForm() );
        
        if ( docType != null ) {
           // The new document type goes in at index 0, ahead of every document type carried over
           // by the clone.
           editingFormType.getDocumentTypeSet().getDocumentTypes().add( 0, docType );
        }
        
        // Every binding type and binding on the copy is cleared first, so only the schema document
        // types collected next get binding types back.
        BindingTypeUnsetter.unsetAllBindingTypes( editingFormType );
        BindingUnsetter.unsetAllBindings( editingFormType.getDefaultForm() );
        // The designer reads the node types of the schema-bound binding types while editing, so
        // they are looked up again among the copy's schema document types. The from-scratch ones
        // stay unset until handleEditFinish regenerates them.
        final List<DocumentType> schemaDocTypes = new ArrayList<DocumentType>();
        for (DocumentType dt : editingFormType.getDocumentTypeSet().getDocumentTypes()) {
            if ( !FormsUtil.isFromScratchDocumentType( dt ) ) {
                schemaDocTypes.add( dt );
            }
        }
        BindingTypeSetter.setAllBindingTypes( editingFormType, schemaDocTypes );
        
        // index pairs each mapping of the copy with the mapping at the same position in the
        // original, so it relies on the clone keeping the mappings in the same order and count;
        // for example, mapping 2 of the copy is initialised from mapping 2 of formType.
        int index = 0;
        for (FormGenerationMapping fgm: editingFormType.getFormGenerationMappings()) {
        	
            final FormGenerationAdapter newFga = FormGenerationAdapter.get(fgm);
            final FormGenerationAdapter initSourceFga = FormGenerationAdapter.get
        		(formType.getFormGenerationMappings().get(index));
            newFga.initFrom(initSourceFga);
            newFga.touchTemplate();
            ++index;
        }
        
        // Initialises the type, each document type and the default form, creating a default form
        // if the clone has none.
        initEditingFormType( editingFormType );
        

        final Form editingForm = editingFormType.getDefaultForm();

        // Generate a new form id to differentiate this form
        // from the original form that existed.
        editingForm.setId( UUIDGenerator.generateRandomUUID() );

        // Mark the form instance as "editing"
        editingForm.setEditing( true );
        // Keeps a link to the viewing type while editing; handleEditFinish sets it back to null.
        editingFormType.setLastPersistedFormType(formType);
        
        FormValidAnalyzer.validateForm( editingFormType.getDefaultForm(), true );

        // Property "changeVersion" indicates that the version of the form
        // should be incremented when it is saved.
        FormPropertiesAdapter.get( editingFormType.getDefaultForm() )
                             .setProperty( "changeVersion", true );
        // Done last, after validation and the property change, so the returned copy starts out
        // unmodified.
        FormsUtil.clearDirty( editingForm );


        // Checked only when assertions are enabled: if the original has custom types, the copy
        // must hold its own container rather than the same one.
        assert ( formType.getCustomTypes() == null ||
        		formType.getCustomTypes() != editingFormType.getCustomTypes() );
        
        return editingFormType;

    }

    /**
     * Initialises the form type and every document type, then either instantiates a default form
     * when none exists or re-initialises the existing one and its documents. Returns the same
     * object it was given.
     */
    public static FormType initEditingFormType( final FormType editingFormType ) {
        Initializer.initFormType( editingFormType );

        for (Object documentType : editingFormType.getDocumentTypeSet().getDocumentTypes()) {
            Initializer.initDocumentType( (DocumentType)documentType );
        }


        if ( editingFormType.getDefaultForm() == null ) {
            editingFormType.setDefaultForm( FormInstantiator.newInstance( editingFormType ) );
        }
        else {
            // The root control's controls cache is reset before the form is initialised again, so
            // the re-initialisation starts from an empty cache.
            ControlsCache.adapt( editingFormType.getDefaultForm().getRootControl() )
                         .reset();
            Initializer.initForm( editingFormType.getDefaultForm(), true );

            for (Object document : editingFormType.getDefaultForm()
                                                                    .getDocumentSet()
                                                                    .getDocuments()) {
                Initializer.initDocument( (Document)document );
            }
        }

        return editingFormType;
    }

    /**
     * Turns an edited copy back into a persistable form type. It swaps the old from-scratch
     * document type for one regenerated by setupFormType, copies its resource types over, rebinds,
     * drops the cached editing entry, clears load errors, validates and rebuilds the control types
     * cache. A from-scratch document type must be present, since its namespace and resource types
     * are read from dt.
     */
    public static void handleEditFinish( final HttpServletRequest req,
                                         final User user,
                                         final Application app,
                                         final FormType formType,
                                         final Form form,
                                         final String formId ) throws ServletException {

    	final Tenant tenant = (Tenant)req.getAttribute( "com.galranex.forms.user.Tenant" );
        // An unnamed form type gets "Form" followed by a generated UUID, so it has a name before
        // it is set up.
        if ( formType.getName() == null ) {
            formType.setName( "Form" + UUIDGenerator.generateUUID() );
        }

       
        
        // The old from-scratch type is removed from the document type list, the binding document
        // types and the document binding types. setupFormType then generates a new one under the
        // same target namespace.
        final DocumentType dt = FormsUtil.findFromScratchDocumentType( formType );
        formType.getDocumentTypeSet().getDocumentTypes().remove( dt );
        formType.getBindingDocumentTypes().remove( dt );
        final DocumentBindingType dbt =
           FormsUtil.findDocumentBindingType( formType, dt );
           
        formType.getDocumentBindingType().remove( dbt );
        FormTypeUtil.setupFormType( user,
                                    form,
                                    formType,
                                    dt.getTargetNamespace() );
        FormAndDocumentInitializer.setInitialState( form );
        
        // This lookup now finds the regenerated document type, which receives the old type's read
        // and write resource types.
        final DocumentType fsdocType = 
           FormsUtil.findFromScratchDocumentType( formType );
        
        fsdocType.setResourceType(dt.getResourceType());
        fsdocType.setWriteResourceType(dt.getWriteResourceType());
       
        form.setRulesDisabled( false );
        // The edited form becomes the default form before bindings are reattached, so
        // BindingSetter works on the form the type will keep.
        formType.setDefaultForm( form );
        
        // Fix document bindings
        BindingSetter.setAllBindings( form );
        // Unlike the editing copy, which only bound schema document types, binding types are now
        // set across all document types, including the regenerated from-scratch one.
        BindingTypeSetter.setAllBindingTypes( formType );
        
        final String editingFormId =
            Utilities.getEditingFormId( req, tenant, user, app, formId );
        // Removing the holder ends the cached session; the editing form's ext id is then cleared
        // so it no longer carries the cache key.
        final FormTypeHolder editingEntry = (FormTypeHolder)CollectionManager.get().removeByExtId(
                FormTypeHolder.class, tenant.getId(), editingFormId );

        // A missing entry is only logged; the rest of the finishing steps still run.
        if ( editingEntry == null ) {
            LOGGER.warn( "Could not find editing form instance ..." );
        }
        else {
            final Form editingForm = editingEntry.getValue( app );
            editingForm.setExtId( null );
        }

        formType.setLoadError( 0 );
        formType.setLoadErrorDetail( null );
        
      // ensure updated form is in a valid state
        ControlsAnalyzer.analyzeControls(form);
        FormRepeatAnalyzer.validateForm( form, true, false );
        FormValidAnalyzer.validateForm( form, true );
        
        // Reverses the editing flags that createEditingFormType set on the form and type.
        form.setEditing( false );
        formType.setLastPersistedFormType(null);
       
        // Fix ControlTypeCache
        ControlTypesCache.get( formType.getRootControlType() ).reset();
        ControlTypesCache.get( formType.getRootControlType() ).initialize();

        LOGGER.trace( "ControlTypeCache updated : \n{}",
                      ControlTypesCache.get( formType.getRootControlType() ) );
        // Validated a second time after the control types cache has been rebuilt.
        FormValidAnalyzer.validateForm( form, true );
    }

    /**
     * Linear scan of the application's wrappers, skipping empty and proxy form types. Returns the
     * first wrapper whose type id equals the edited type's id, or null when none matches.
     */
    public static FormTypeWrapper findOriginalFormTypeWrapperForEditedFormType( Application app,
                                                                                FormType editedFormType ) {
        for (Object o : app.getFormTypes()) {
            FormTypeWrapper fw = (FormTypeWrapper)o;
            if ( fw.getFormType() != null
                && !fw.getFormType().eIsProxy()
                && fw.getFormType()
                     .getId()
                     .equals( editedFormType.getId() ) ) {
                return fw;
            }
        }

        return null;

    }

    /**
     * Only the first wrapper whose form type id matches form.getType() is replaced, because of the
     * break. If none matches, nothing is versioned or saved, though the form's dirty state has
     * already been cleared.
     */
    public static void replaceSharedFormTypeInApplication( final HttpServletRequest req,
                                                           final Application app,
                                                           final Form form,
                                                           final FormType formType ) throws ServletException {
       
        final User owner = app.getOwner();
        final String locale = FormLocaleResolver.get( form ).getLocale();
        FormsUtil.clearDirty( form );
        for (final Iterator<FormTypeWrapper> iterator = app.getFormTypes()
                                                                     .iterator(); iterator.hasNext();) {
        	
            final FormTypeWrapper fw = iterator.next();
            final FormType origFormType = fw.getFormType();
            if ( origFormType == null
                 || !origFormType.getId()
                                 .equals( form.getType()
                                              .getId() ) ) {
                continue;
            }
            
            
            // Passing no flow type selects the message used outside a flow if the stored version
            // is newer.
            checkConcurrentModification( null, formType, fw, locale );
            // Example: with changeVersion set, a trial user and version 3, updateRepository
            // returns 4 and the type is set to version 4; without changeVersion it stays 3.
            final int nextVersion = updateRepository( req, owner, app, formType, form );
            if (formType.getVersion() != nextVersion) {
            	formType.setVersion( nextVersion );

            }
         
            // The default form takes the stored form's id back, undoing the random id given when
            // editing began.
            if ( origFormType.getDefaultForm() != null ) {
                formType.getDefaultForm()
                        .setId( origFormType.getDefaultForm().getId() );
            }
            
            if ( formType.getDefaultForm() != null ) {
               ControlIdFixer.fixIds( formType.getDefaultForm().getRootControl(),
                                      false );
            }
            // Unused custom types are pruned before the type is placed in the wrapper and
            // persisted.
            TypeUtil.removedUnusedCustomTypes(formType, formType.getCustomTypes());
            fw.setFormType( formType );
            fw.getMetadata().setUpdatedDate( new Date() );
            
            final ConfigurationAdapter ca = ConfigurationAdapter.get( form );

            // Removed assets are deleted and the added list is cleared, since these changes now
            // belong to the saved type. An IOException from any step here becomes a
            // ServletException with a translated message and the cause attached.
            try {
                AssetsUtil.removeAssets( ca.getRemovedAssets() );
                if ( ca.getAddedAssets() != null ) {
                    ca.getAddedAssets().clear();
                }
              
                final String cachePath =
                        CacheUtil.getTempFile( "/" ).getAbsolutePath();
                CacheUtil.clearFormCache( cachePath, owner, app, form.getType(), false );
                FormTypeLocaleResource.updateLanguageStrings( owner, app, form.getType() );
            }
            catch ( final IOException e ) {
                final String msg =
                        ObvefenLocaleResolver.translate( locale, ObvefenStrings.get( 551688224 ) );
                throw new ServletException( msg, e );
            }

            // The application is saved once, after the wrapper, metadata date, assets, caches and
            // language strings are updated.
            PersisterManager.getPersister().save( app );
            break;
        }
    }

    /**
     * Throws when the stored type has a positive error code, or when the editing version is lower
     * than the stored one. For example, editing version 2 against stored version 3 fails, while
     * equal versions pass. flt only chooses between the two message keys, and a wrapper without a
     * form type skips both checks.
     */
    private static void checkConcurrentModification( final FlowType flt,
                                                    final FormType formType,
                                                    final FormTypeWrapper fw,
                                                    final String locale )
        throws ServletException {

    	if ( fw.getFormType() != null && fw.getFormType().getErrCode() > 0) {
            throw new ServletException( "Error: "
                                        + fw.getFormType().getLoadErrorDetail() );
            }
            
    	if ( fw.getFormType() != null ) {
            final int editingVersion = formType.getVersion();
            
            if ( editingVersion < fw.getFormType().getVersion()) {
                final String msg =
                        ObvefenLocaleResolver.translate( locale,
                                                        ObvefenStrings.get( flt== null? 16537:
                                                                           16640 ) );
                throw new ServletException( msg );
            }
    	}
    }

    /**
     * Flow counterpart of the application replacement: the form's ConfigurationAdapter supplies
     * the form activity and flow whose wrapper gets the new type. The stored form type must be
     * present, because its default form is read below.
     */
    public static void replaceSharedFormTypeInFormActivityType( final HttpServletRequest req,
                                                                final User user,
                                                                final FlowType flowType,
                                                                final Form form,
                                                                final FormType formType,
                                                                final Application app ) throws ServletException {
    	
        final ConfigurationAdapter ca = ConfigurationAdapter.get( form );

        final FormActivityType fat = ca.getFormActivityType();
        final FormTypeWrapper fw = fat.getFormType();
        final String locale = FormLocaleResolver.get( form ).getLocale();
  
        FormsUtil.clearDirty( form );
        // The activity's "dirty" bucket value is true while the type is swapped and the flow
        // revalidated, and is set back to false afterwards.
        final GenericBucketAdapter bucketAdapter = GenericBucketAdapter.get( fat );
        bucketAdapter.setValue( "dirty", true );
        fat.setDescription( formType.getDescription() );
   
        checkConcurrentModification( flowType, formType, fw, locale );
        
        final int nextVersion = updateRepository( req, user, app, formType, form );
        if (formType.getVersion() != nextVersion) {
        	formType.setVersion( nextVersion );

        }
        
        final FormType origFormType = fw.getFormType();
        // As in the application path, the default form takes the stored form's id back.
        if ( origFormType.getDefaultForm() != null ) {
            formType.getDefaultForm()
                    .setId( fw.getFormType().getDefaultForm().getId() );
        }
        
        final FlowType flt = ca.getFlow().getType();
        // Checked only with assertions enabled: the flow reached through the form must be the one
        // passed in.
        assert ( flt == flowType);
     
        
        fw.setFormType( formType );        
        
        fw.getMetadata().setUpdatedDate( new Date() );

        FlowsUtil.fixDocumentsForEditedFormType( flt, ca.getFlow() );
        
        // Binding types, bindings, binding node types and binding nodes are all cleared on the new
        // type and form; nothing in this method sets them again.
        BindingTypeUnsetter.unsetAllBindingTypes( formType );
        BindingUnsetter.unsetAllBindings( form );
        for (Object o : formType.getDocumentBindingType()) {
            ((DocumentBindingType)o).setNodeType( null );
        }
        for (Object o : form.getDocumentBinding()) {
            ((DocumentBinding)o).unsetNodes();
        }
        // After the swap, every non-virtual form activity's default form is validated, and quick
        // views that no longer resolve are switched off.
        validateDefaultFormsForAllActivityTypes( ca.getFlow().getType() );
        validateQuickViewsForAllActivityTypes( ca.getFlow().getType() );
        bucketAdapter.setValue( "dirty", false );
        
        if ( formType.getDefaultForm() != null ) {
           ControlIdFixer.fixIds( formType.getDefaultForm().getRootControl(),
                                  false );
        }
        try {

            // Added assets are handed to the flow's configuration rather than cleared. Cache
            // clearing and language updates then run as in the application path, with IOException
            // mapped to a translated ServletException.
            if ( ca.getFlow() != null ) {
                ConfigurationAdapter.get( ca.getFlow() )
                                    .addAddedAssets( ca.getAddedAssets() );
            }
            final String cachePath = CacheUtil.getTempFile( "/" ).getAbsolutePath();
           
            CacheUtil.clearFormCache( cachePath, app.getOwner(), app, form.getType() );
            FormTypeLocaleResource.updateLanguageStrings( app.getOwner(), app, form.getType() );
          
        }
        catch ( final IOException e ) {
            final String msg =
                    ObvefenLocaleResolver.translate( locale, ObvefenStrings.get( 551688224 ) );
            throw new ServletException( msg );
        }
    }

    /**
     * For each form activity with quick view enabled, looks up its quick view control id in the
     * base form type. A virtual activity uses its virtual node's form type. Quick view is switched
     * off when the control is missing or fails the approve/reject validation; this method never
     * switches it on.
     */
    public static void validateQuickViewsForAllActivityTypes( FlowType flowType ) {

        for (Object o : flowType.getActivityTypes()) {
            if ( o instanceof FormActivityType ) {
                FormActivityType fat = (FormActivityType) o;
                if ( fat.isQuickViewEnabled() ) {
                	FormActivityType baseFat = fat;
                	if (fat.isVirtual())
                    	baseFat = (FormActivityType)fat.getVirtualNode();
                	final ControlType ct =
            				FormsUtil.getControlTypeForId( baseFat.getFormType().getFormType().getRootControlType(),
            							   fat.getQuickViewControlTypeId() );

                	if (ct == null) {
                        fat.setQuickViewEnabled( false );
                	}
                	else {
                        boolean valid =
                          ApproveRejectSetupWizard.validateQuickViewApprovalControlType( ct );
                        if ( !valid ) {
                            fat.setQuickViewEnabled( false );
                        }
                	}
                }
            }
        }
    }

    /**
     * Virtual activities are skipped, so each validated default form belongs to a form activity
     * that holds its own form type.
     */
    public static void validateDefaultFormsForAllActivityTypes( final FlowType flowType ) {
        for (Object o : flowType.getActivityTypes()) {
            if ( o instanceof FormActivityType && !((ActivityType) o).isVirtual()) {
                FormActivityType fat = (FormActivityType) o;
                FormValidAnalyzer.validateForm( fat.getFormType().getFormType().getDefaultForm(), true, true );
            }
        }
    }
    
   /**
    * Returns the version the saved type should carry, with the "changeVersion" property treated as
    * false when absent. For a non-trial user with submissions enabled, it saves a submission type
    * in a transaction and returns that type's version. Otherwise it only computes a value: version
    * 5 with changeVersion gives 6, and without it gives 5.
    */
   public static int updateRepository( final HttpServletRequest req, final User user,
       final Application app, final FormType formType, final Form form ) throws ServletException {
       final FormSubmissionService submissionService = ApplicationContainer.getFormSubmissionService();
       final Tenant t = (Tenant)req.getAttribute( "com.galranex.forms.user.Tenant" );
       
       final Boolean b =
                (Boolean)FormPropertiesAdapter.get( form )
                                              .getProperty( "changeVersion" );
       
       final boolean updateVersion = (b == null ? false : b);
       
       if (!user.isTrial() && !ApplicationContainer.isSubmissionDisabled(req)) {

           // Runs the callback through the Spring transaction template, so a runtime exception
           // thrown inside rolls back the submission save and the secured-resource and metadata
           // updates.
           return ApplicationContainer.getTransactionTemplate()
                                               .execute( new TransactionCallback<Integer>()
                                               {

                                                    @Override
                                                    public Integer doInTransaction( final TransactionStatus status ) {
                                                        final FormSubmissionType fst = FormSubmissionTypeCreator.createFormSubmissionType( app, formType );


                                                        if (updateVersion) {
                                                            // The next version comes from the submission
                                                            // service, looked up by application and form type
                                                            // id, not from formType.getVersion().
                                                            int nextVersion = submissionService.getNextFormTypeVersion(app, formType.getId());
                                                            fst.setFormTypeVersion( nextVersion );
                                                        }
                                                        fst.setOwnerId( user.getId() );
                                                        fst.setOwnerUuid( user.getUuid() );
                                                        fst.setApplicationId( app.getId() );
                                                        fst.setApplicationName( app.getName() );
                                                        submissionService.save( fst );

                                                        final ConfigurationAdapter ca =
                                                                ConfigurationAdapter.get( form );
                                                        // Secured resource and metadata updates apply only
                                                        // to forms outside a flow.
                                                        if ( ca.getFlow()== null ) {
                                                            final String resourceId =
                                                                    SecuredUtil.makeResourceId( t,
                                                                                                user,
                                                                                                app,
                                                                                                formType );
                                                            submissionService.saveSecuredResourceFromSecured( formType,
                                                                                                              resourceId,
                                                                                                              ResourceType.FORM,
                                                                                                              t.getId() );

                                                            MiscResources.updateFormTypeMetadata( user.getTenant(),
                                                                                                 app,
                                                                                                 formType,
                                                                                                 submissionService );
                                                        }

                                                        // Without changeVersion this is whatever version the
                                                        // creator put on the submission type.
                                                        return fst.getFormTypeVersion();
                                                    }
                                               } );
       
       }  else {
           // No repository write in this branch; the version is derived locally from the current
           // one.
           return (updateVersion ? formType.getVersion() +1 : formType.getVersion());
       
       }
    }
}
