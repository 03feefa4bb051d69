/*
 * Builds a FlowSubmissionType from a FlowType. The flow's document types are walked with this
 * visitor to produce control and group submission types, and each activity type gets an
 * ActivitySubmissionType. The visitor keeps the current group in parentControlType: entering a
 * nested complex element pushes a new group, and leaving it pops back to the parent group. Every
 * control created in between is therefore attached to the innermost open group. Key fields name
 * the type's key slots in the order of the flow's key ids.
 */
package com.galranex.forms.submission.service;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.submission.type.ActivitySubmissionType;
import com.galranex.forms.submission.type.ControlSubmissionType;
import com.galranex.forms.submission.type.FlowSubmissionType;
import com.galranex.forms.submission.type.GroupControlSubmissionType;
import com.galranex.forms.submission.type.SubmissionTypeFactory;
import com.galranex.forms.user.Application;
import com.galranex.forms.util.DocumentsUtil;

import java.util.Date;
import java.util.UUID;

import org.eclipse.emf.ecore.EObject;

/*
 * Visit the document types of a flow and create the corresponding
 * FlowSubmissionType structure.
 * 
 * Saved fields get a ControlSubmissionType; key fields set the key names.
 * Non-root complex elements get a GroupControlSubmissionType that becomes the
 * parent of the types created inside them. The submission type indicates
 * whether the field is repeating.
 *  
 */
public class FlowSubmissionTypeCreator extends EVisitor<Object>
{

   /**
    * Wraps create with the application's tenant, owner and application data, so app must have an
    * owner with a tenant. The three flags are only ever switched on here; a false flag on the flow
    * leaves whatever default the new type has.
    */
   public static FlowSubmissionType createFlowSubmissionType(Application app, FlowType ft)
   {
      FlowSubmissionType fst = create(ft);

      fst.setTenantId(app.getOwner().getTenant().getId());
      fst.setOwnerId(app.getOwner().getId());
      fst.setOwnerUuid(app.getOwner().getUuid());
      fst.setApplicationId(app.getId());
      fst.setApplicationName(app.getName());
      if (ft.isShowInTaskList())
         fst.setShowInTaskList(true);
      if (ft.isSso_prohibited())
         fst.setSso_prohibited(true);
      if (ft.isPrivateAuditLog())
      	fst.setPrivateAuditLog(true);
      return fst;
   }

   /**
    * Each call yields a fresh type with a new random id and creation time. Document types are
    * traversed in list order with a null starting context, and only after that are the activities
    * added.
    */
   protected static FlowSubmissionType create(FlowType ft)
   {
      FlowSubmissionType fst = SubmissionTypeFactory.eINSTANCE.createFlowSubmissionType();
      fst.setId(UUID.randomUUID().toString());
      fst.setName(ft.getName());
      fst.setDescription(ft.getDescription());
      fst.setCreated(new Date());
      fst.setFormTypeId(ft.getId());

      FlowSubmissionTypeCreator c = new FlowSubmissionTypeCreator(ft, fst);
      ETraversor<Object> t = new ETraversor<Object>(c, ETraversorStrategy.VISIT_NODE_TYPE_STRATEGY);
      for (Object o : ft.getDocumentTypeSet().getDocumentTypes())
      {
         t.traverse((EObject) o, null);
      }

      for (Object o : ft.getActivityTypes())
      {
         ActivityType at = (ActivityType) o;
         ActivitySubmissionType ast = SubmissionTypeFactory.eINSTANCE.createActivitySubmissionType();
         ast.setId(UUID.randomUUID().toString());
         ast.setActivityId(at.getId());
         ast.setActivityName(at.getName());
         fst.getActivityTypes().add(ast);
      }
      return fst;
   }

   /**
    * Checked by visitIn and isRepeating. While it is false, nesting produces groups and only an
    * element's own maxOccurs makes it repeating.
    */
   private static boolean flat = false;

   private FlowType flowType;
   private FlowSubmissionType flowSubmissionType;
   private GroupControlSubmissionType parentControlType;

   public FlowSubmissionTypeCreator(FlowType ft, FlowSubmissionType fst)
   {
      this.flowType = ft;
      this.flowSubmissionType = fst;
   }

   /**
    * The root complex element (no parent node type) gets no group, so top-level controls have a
    * null group. Each nested one becomes a new group whose parent is the group open at that point.
    */
   public Object visitIn(ComplexElementType et, EVisitorContext<NodeType> ctx)
   {
      if (flat)
         return null;
      if (et.getParentNodeType() == null)
         return null;
      parentControlType = (GroupControlSubmissionType) create(et, SubmissionTypeFactory.eINSTANCE.createGroupControlSubmissionType(), parentControlType);
      return null;

   }

   /**
    * Pops back to the enclosing group; at top level, where parentControlType is null, nothing
    * changes.
    */
   public Object visitOut(ComplexElementType e, EVisitorContext<NodeType> ctx)
   {
      if (parentControlType != null)
         parentControlType = parentControlType.getGroupControlType();
      return null;
   }

   private boolean isRepeating(ElementType et)
   {
      if (flat)
         return ((et.getMaxOccurs() > 1) || (DocumentsUtil.getRepeatingAscendent(et) != null));
      return ((et.getMaxOccurs() > 1));
   }

   public Object visitIn(SimpleElementType set, EVisitorContext<NodeType> ctx)
   {

      // A key field sets the matching key name; a saved field gets
      // its submission type.

      if (isKeyField(set))
      {
         // indexOf gives the slot: a field whose id is third in keyIds sets key3Name. isKeyField
         // has already confirmed the id is present, so the index is not -1.
         setFSTKeys(flowType.getKeyIds().indexOf(set.getId()), set.getName());
      }
      if (isSavedField(set))
      {
         return create(set, SubmissionTypeFactory.eINSTANCE.createControlSubmissionType(), parentControlType);
      }
      return null;
   }

   protected ControlSubmissionType create(ElementType et, ControlSubmissionType cst, GroupControlSubmissionType parent)
   {
      cst.setId(UUID.randomUUID().toString());
      cst.setName(et.getName());
      cst.setControlTypeId(et.getId());
      cst.setFormType(flowSubmissionType);
      cst.setGroupControlType(parent);
      // the label is set to the element name
      cst.setLabel(et.getName());
      // For example, maxOccurs 3 marks the control as repeating and maxOccurs 1 does not.
      cst.setRepeating(isRepeating(et));
      cst.setSensitive(false);
      return cst;
   }

   /**
    * Only indexes 0 to 4 map to a key name, so a sixth or later key id is ignored.
    */
   private void setFSTKeys(int index, String name)
   {
      if (index == 0)
      {
         flowSubmissionType.setKey1Name(name);
      }
      else if (index == 1)
      {
         flowSubmissionType.setKey2Name(name);
      }
      else if (index == 2)
      {
         flowSubmissionType.setKey3Name(name);
      }
      else if (index == 3)
      {
         flowSubmissionType.setKey4Name(name);
      }
      else if (index == 4)
      {
         flowSubmissionType.setKey5Name(name);
      }
   }

   private boolean isSavedField(ElementType et)
   {
      if (this.flowType.getSaveIds().contains(et.getId()))
         return true;
      return false;
   }

   private boolean isKeyField(ElementType et)
   {
      if (this.flowType.getKeyIds().contains(et.getId()))
         return true;
      return false;
   }
}
