/*
 * Builds a FormSubmissionType describing which controls of a FormType are saved on submission. The
 * form type tree is walked by an ETraversor using the control-type strategy, with this visitor's
 * methods acting as callbacks. visitIn on the form creates the result and stores it, together with
 * the form type, in instance fields. Those fields are then used by every control visit. Each saved
 * leaf control becomes a ControlSubmissionType prepended to the result's list, and key controls
 * also fill the key name slots. visitOut on the form hands the finished object back as the
 * traversal's result.
 */
package com.galranex.forms.submission.service;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.form.type.ComboBoxControlType;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.InputControlType;
import com.galranex.forms.form.type.RepeatControlType;
import com.galranex.forms.form.type.SectionControlType;
import com.galranex.forms.form.type.SelectControlType;
import com.galranex.forms.form.type.TextareaControlType;
import com.galranex.forms.form.type.UploadControlType;
import com.galranex.forms.submission.type.ControlSubmissionType;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.submission.type.GroupControlSubmissionType;
import com.galranex.forms.submission.type.SubmissionTypeFactory;
import com.galranex.forms.user.Application;
import com.galranex.util.FN;

import java.util.Date;
import java.util.UUID;

/**
 * Maps a {@link FormType} to a {@link FormSubmissionType}
 */
public class FormSubmissionTypeCreator extends EVisitor<Object>
{
    /**
     * Read by the section callback to decide whether sections become group entries or pass their
     * children up unchanged.
     */
    public static boolean isFlat()
    {
        return flat;
    }
    
    /**
     * Static, so the setting is shared by every creator instance rather than chosen per traversal.
     */
    private static boolean flat = false;
    /**
     * Set by visitIn(FormType); isSavedField, isKeyField and the key index lookup all read it, so
     * control visits depend on that call having run first.
     */
    private FormType formType;
    private FormSubmissionType formSubmissionType;
    
    /**
     * Builds the submission type from the form, then copies tenant, owner and application identity
     * from the application's owner, plus two flags from the form type; a null owner or tenant
     * would throw here.
     */
    public static FormSubmissionType createFormSubmissionType(Application app, FormType ft)
    {
        FormSubmissionType fst = FormSubmissionTypeCreator.create(ft);
        
        fst.setTenantId(app.getOwner().getTenant().getId());
        fst.setOwnerId(app.getOwner().getId());
        fst.setOwnerUuid(app.getOwner().getUuid());
        fst.setApplicationId(app.getId());
        fst.setApplicationName(app.getName());
        fst.setShowInTaskList(ft.isShowInTaskList());
        fst.setSso_prohibited(ft.isSso_prohibited());
        
        return fst;
    }
    
    /**
     * A fresh creator per call keeps the instance fields from leaking between forms; the cast
     * relies on visitOut(FormType) being what the traversal returns.
     */
    public static FormSubmissionType create(FormType formType)
    {
        FormSubmissionTypeCreator c = new FormSubmissionTypeCreator();
        ETraversor<Object> t = new ETraversor<Object>(c, ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY);
        return (FormSubmissionType) t.traverse(formType, null);
    }
    
    /**
     * Creates the FormSubmissionType
     */
    public Object visitIn(FormType type, EVisitorContext<Object> ctx) throws Exception
    {
        this.formType = type;
        formSubmissionType = SubmissionTypeFactory.eINSTANCE.createFormSubmissionType();
        // A new random id on every call, so converting the same form twice yields two distinct
        // submission types that share formTypeId and formTypeVersion.
        formSubmissionType.setId(java.util.UUID.randomUUID().toString());
        formSubmissionType.setName(type.getName());
        formSubmissionType.setDescription(type.getDescription());
        formSubmissionType.setCreated(new Date());
        formSubmissionType.setFormTypeId(type.getId());
        formSubmissionType.setFormTypeVersion(type.getVersion());
        return null;
    }
    
    /**
     * Should return the FormSubmissionType that has been created in visitIn
     */
    public Object visitOut(FormType type, EVisitorContext<Object> ctx) throws Exception
    {
        return this.formSubmissionType;
    }
    
    /**
     * Sections are converted to group controls unless the configuration is set to 'flat' = true.
     * In which case all saveable fields will be added in a single list of control submission types
     */
    public Object visitOut(SectionControlType gct, EVisitorContext<Object> ctx) throws Exception
    {
        // In flat mode the raw list of child states is returned and no group entry is made; the
        // children were already added to the top-level list by create.
        if(FormSubmissionTypeCreator.isFlat())
        {
            //No group types
            return ctx.getChildStates();
        }
        else
        {
            //Only create group types if there is one or more child types
            if(ctx.getChildStates().size() > 0)
            {
                // force is true, so the group is built even when the section id is not in saveIds;
                // like any entry from create, it is also prepended to the form's top-level list.
                GroupControlSubmissionType groupType = 
                    (GroupControlSubmissionType) create(gct, 
                                                        SubmissionTypeFactory.eINSTANCE.createGroupControlSubmissionType(),
                                                        true);
                // Child results may be nested lists or nulls from unsaved controls; FN.consolidate
                // is applied before they are added to the group.
                groupType.getControlTypes().addAll(FN.consolidate(ctx.getChildStates()));
                return groupType;
            }
        }
        return null;
    }
    
    public Object visitOut(InputControlType ct, EVisitorContext<Object> ctx) throws Exception
    {
        // The key slot is chosen by position in keyIds, for example keyIds [a, b, c] and a control
        // id c give index 2, so key3Name becomes the control's extId; this happens even if the
        // control is not saved.
        if(isKeyField(ct))
            setFSTKeys(formType.getKeyIds().indexOf(ct.getId()), ct.getExtId());
        return create(ct, SubmissionTypeFactory.eINSTANCE.createControlSubmissionType(), false);
    }
    
    public Object visitOut(RepeatControlType ct, EVisitorContext<Object> ctx) throws Exception
    {
        //Only the first child state is passed up
        if(ctx.getChildStates() != null && ctx.getChildStates().size() > 0)
        {
            // Only element zero is returned; any further child states of the repeat are dropped at
            // this level.
            return ctx.getChildStates().get(0);
        }
        return null;
    }
    
    public Object visitOut(GroupControlType ct, EVisitorContext<Object> ctx)
    {
        // A state already set on the context takes priority over the consolidated child states.
        if(ctx.getState() != null)
            return ctx.getState();
        return FN.consolidate(ctx.getChildStates());
    }
    
    public Object visitOut(TextareaControlType ct, EVisitorContext<Object> ctx) throws Exception
    {
        if(isKeyField(ct))
            setFSTKeys(formType.getKeyIds().indexOf(ct.getId()), ct.getExtId());
        return create(ct, SubmissionTypeFactory.eINSTANCE.createControlSubmissionType(), false);
    }
    
    public Object visitOut(SelectControlType ct, EVisitorContext<Object> ctx) throws Exception
    {
        if(isKeyField(ct))
            setFSTKeys(formType.getKeyIds().indexOf(ct.getId()), ct.getExtId());
        return create(ct, SubmissionTypeFactory.eINSTANCE.createControlSubmissionType(), false);
    }
    
    public Object visitOut(UploadControlType ct, EVisitorContext<Object> ctx) throws Exception
    {
        if(isKeyField(ct))
            setFSTKeys(formType.getKeyIds().indexOf(ct.getId()), ct.getExtId());
        return create(ct, SubmissionTypeFactory.eINSTANCE.createControlSubmissionType(), false);
    }
    
    public Object visitOut(ComboBoxControlType ct, EVisitorContext<Object> ctx) throws Exception
    {
        if(isKeyField(ct))
            setFSTKeys(formType.getKeyIds().indexOf(ct.getId()), ct.getExtId());
        return create(ct, SubmissionTypeFactory.eINSTANCE.createControlSubmissionType(), false);
    }
        
    /**
     * Creates a Control Submission Type from a Control type
     * @param c input
     * @param cst output
     * @return cst
     */
    protected ControlSubmissionType create(ControlType c, ControlSubmissionType cst, boolean force)
    {
        // Only add if we are forcing or if the type is in the saveIds list
        if (force || isSavedField(c))
        {
            // Name comes from the external id while controlTypeId keeps the internal id, so
            // submissions can be matched back to both.
            cst.setId(java.util.UUID.randomUUID().toString());
            cst.setName(c.getExtId());
            cst.setControlTypeId(c.getId());

            // Inserting at index 0 prepends, so the list ends up in the reverse of the order
            // entries were created.
            formSubmissionType.getControlTypes().add(0, cst);
                
            cst.setLabel(c.getLabel());
            
            /*
             *  Mark this control submission type as repeating if its parent is a 
             *  RepeatControlType
             */
            if (c.getParentControlType() instanceof RepeatControlType) 
                cst.setRepeating(true);
            else
                cst.setRepeating(false);
            
            //set sensitive flag
            cst.setSensitive(c.isSensitive() || c.isPassword());
            
            // Sensitive is true when the control is marked sensitive or is a password field.
            return cst;
        }
        
        // Null signals an unsaved control; callers above pass it up as a child state.
        return null;
    }
    
    private void setFSTKeys(int index, String name)
    {
        // Only positions 0 to 4 map to key1Name to key5Name; a key listed at position 5 or later
        // sets nothing.
        if(index == 0)
            formSubmissionType.setKey1Name(name);
        else if(index == 1)
            formSubmissionType.setKey2Name(name);
        else if(index == 2)
            formSubmissionType.setKey3Name(name);
        else if(index == 3)
            formSubmissionType.setKey4Name(name);
        else if(index == 4)
            formSubmissionType.setKey5Name(name);
    }
    
    private boolean isSavedField(ControlType ct)
    {
        // Membership is tested by control id against the form's saveIds list; isKeyField does the
        // same against keyIds.
        if (this.formType.getSaveIds().contains(ct.getId()))
            return true;
        return false;
    }
    
    private boolean isKeyField(ControlType ct)
    {
        if (this.formType.getKeyIds().contains(ct.getId()))
            return true;
        return false;
    }
    
}
