package com.galranex.forms.ui.util;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorCriteria;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.type.ColoredControl;
import com.galranex.forms.form.type.ContentDisplayTypes;
import com.galranex.forms.form.type.ControlColors;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DateTimeControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormViewerControlType;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.ImageControlType;
import com.galranex.forms.form.type.InputControlType;
import com.galranex.forms.form.type.LabelControlType;
import com.galranex.forms.form.type.LinkControlType;
import com.galranex.forms.form.type.OutputControlType;
import com.galranex.forms.form.type.PageBreakControlType;
import com.galranex.forms.form.type.SectionControlType;
import com.galranex.forms.form.type.Select1ControlType;
import com.galranex.forms.form.type.SelectDisplayTypes;
import com.galranex.forms.form.type.SignatureControlType;
import com.galranex.forms.form.type.SubmitControlType;
import com.galranex.forms.form.type.SwitchControlType;
import com.galranex.forms.form.type.TableControlType;
import com.galranex.forms.form.type.TextDisplayTypes;
import com.galranex.forms.form.type.TriggerControlType;
import com.galranex.forms.form.type.TriggerDisplayTypes;
import com.galranex.forms.form.type.UploadControlType;
import com.galranex.forms.form.type.VideoControlType;
import com.galranex.forms.form.type.util.FormTypeUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.EObjectUtil;
import com.galranex.util.SystemUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Every visitor below is a non-static inner class, so creating one needs an enclosing
 * VisitorUtilities instance. Results build up in instance fields, so each visitor instance should
 * be used for one traversal only.
 */
public class VisitorUtilities {

	/**
	 * A visitor that collects data-entry ControlTypes in the model. 
	 * Extends EVisitor and visits ControlTypes.
	 *
	 */
	public class ControlTypesLister extends EVisitor<ControlType> {

		/**
		 * Never cleared. A second listControlTypes call on the same instance appends to the first
		 * result.
		 */
		List<ControlType> controlTypes = new ArrayList<ControlType>(); 
		
		/**
		 * Traverses Form model and collects ControlTypes except for 
		 * submit / trigger / image / video / upload / link / output / label /
		 * signature / page break control types and group / switch control types
		 * 
		 * @param controlType root control type entry point
		 * @return a List of ControlType objects in the Form Model
		 */
		public List<ControlType> listControlTypes(ControlType controlType)
		{
			new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY).traverse(controlType, null);
			return this.controlTypes;
		}

		public EObject visitIn(ControlType controlType,
				EVisitorContext<EObject> ctx) {
			if (controlType instanceof SubmitControlType
				|| controlType instanceof TriggerControlType
				|| controlType instanceof ImageControlType
				|| controlType instanceof VideoControlType
				|| controlType instanceof UploadControlType
				|| controlType instanceof LinkControlType
				|| controlType instanceof OutputControlType
				|| controlType instanceof LabelControlType
				|| controlType instanceof SignatureControlType
				|| controlType instanceof PageBreakControlType) return null;
			// Groups and switches are left out here. ControlTypesListerAll overrides visitIn to
			// keep them and every other type.
			if (controlType instanceof GroupControlType
				|| controlType instanceof SwitchControlType) return null;
			controlTypes.add(controlType);
			return null;
		}
		
	}

	/**
	 * Shares the controlTypes list and listControlTypes with ControlTypesLister, but adds every
	 * visited control type with no exclusions.
	 */
	public class ControlTypesListerAll extends ControlTypesLister {

		@Override
		public EObject visitIn(ControlType controlType,
				EVisitorContext<EObject> ctx) {
			controlTypes.add(controlType);
			return null;
		}
		
	}
	
	
	/**
	 * A visitor that collects all Controls in the model. 
	 * Extends EVisitor and visits Controls.
	 *
	 */
	public class ControlsLister extends EVisitor<Control> {

		List<Control> controls = new ArrayList<Control>(); 
		
		/**
		 * Traverses Form model and collects all Controls.
		 * 
		 * @param control root control entry point
		 * @return a List of Control objects in the Form Model
		 */
		public List<Control> listControls(Control control)
		{
			new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(control, null);
			return this.controls;
		}

		public EObject visitIn(Control control,
				EVisitorContext<EObject> ctx) {
			controls.add(control);
			return null;
		}
		
	}
	
	
	/**
	 * Verifies that a Section control does not contain any elements typed from a
	 * schema or controls that are not allowed in a repeat.
	 *
	 */
	public class MoveIntoRepeatAnalyzer extends EVisitor<ControlType> {

		/**
		 * Once set, it is never reset, so later calls on the same instance return the first error
		 * found.
		 */
		String error = null;

		public String analyzeRepeatItem(ControlType controlType) {
			// Anything that is not a section passes, with null meaning no error.
			if (!(controlType instanceof SectionControlType)) return null;
			new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY).traverse(controlType, null);
			return this.error;
		}

		public EObject visitIn(ControlType controlType, EVisitorContext<EObject> ctx) {
			// Keeps the first offending control's message. Within one visit, though, the second
			// check can overwrite the first: a typed binding on a disallowed control type reports
			// the second message.
			if (error != null)
				return null;
			if (controlType.getBindingType() != null)
				if (controlType.getBindingType().isTyped()) {
					error = "Section contains a control (from schema) that is not allowed in a repeat.";
				}
			// Tables and labels are allowed only in development mode. Output controls are allowed
			// only with the message display type, and their getDisplayType() must be non-null
			// here.
			if (controlType instanceof SubmitControlType ||
				controlType instanceof TriggerControlType ||
				controlType instanceof ImageControlType || 
				controlType instanceof VideoControlType ||
				controlType instanceof UploadControlType ||
				controlType instanceof LinkControlType ||
				(controlType instanceof TableControlType && !SystemUtil.isDevelopment()) ||
				(controlType instanceof LabelControlType && !SystemUtil.isDevelopment()) ||
				controlType instanceof SwitchControlType ||
				(controlType instanceof OutputControlType && !controlType.getDisplayType().equals(TextDisplayTypes.MESSAGE_LITERAL.toString())) ||
				controlType instanceof SignatureControlType) {
				error = "Section contains a control that is not allowed in a repeat.";
			}
			return null;
		}
	}
	
	/**
	 * Verifies that we don't have a control that is not allowed in a custom control.
	 *
	 */
	public class CreateCustomControlAnalyzer extends EVisitor<ControlType> {

		String error = null;

		public String analyzeCustomControl(ControlType controlType) {
			new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY).traverse(controlType, null);
			return this.error;
		}

		public EObject visitIn(ControlType controlType, EVisitorContext<EObject> ctx) {
			// The first offending control wins, because later visits return at once.
			if (error != null)
				return null;
			if (controlType instanceof SubmitControlType ||
				controlType instanceof UploadControlType ||
				controlType instanceof ImageControlType ||
				controlType instanceof VideoControlType) {
				error = "Sorry - the custom control contains a control that is not allowed in the custom palette.";
			}
			return null;
		}
	}

	/**
	 * Checks whether a form type contains controls bound to the given document type.
	 *
	 */
	public class ControlsInDocumentTypeAnalyzer extends EVisitor<ControlType> {

		/**
		 * Stays true once set, so the remaining visits return at once.
		 */
		boolean found = false;
		String docTypeId = null;

		public ControlsInDocumentTypeAnalyzer(String docTypeId) {
			this.docTypeId = docTypeId;
		}
		
		public boolean analyzeFormType(FormType formType) {
			// A null or empty id returns false without traversing.
			if (docTypeId == null || docTypeId.length() == 0)
				return found;
			new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY).traverse(formType.getRootControlType(), null);
			return this.found;
		}

		public EObject visitIn(ControlType controlType, EVisitorContext<EObject> ctx) {
			if (found)
				return null;
			if (controlType.getBindingType() == null)
				return null;
			// The binding's node type must be a NodeType (or null), or this cast throws
			// ClassCastException.
			NodeType nt = (NodeType)controlType.getBindingType().getNodeType();
			if (nt == null)
				return null;
			DocumentType dt = nt.getDocumentType();
			if (dt == null)
				return null;
			// docTypeId is non-null here, because of the guard in analyzeFormType. A null
			// dt.getId() simply does not match.
			if (docTypeId.equals(dt.getId()))
				found = true;
			return null;
		}
	}

	
	/**
	 * Builds a map from bound node type ids to the control types bound to them.
	 *
	 */
	public class BindingBackLinkageBuilder extends EVisitor<ControlType> {

		/**
		 * Several controls bound to the same node type collect in one set. A null node type id is
		 * a valid HashMap key, so such controls group under null.
		 */
		private Map<String, Set<ControlType>> elementTypeControlTypeMap =
			new HashMap<String, Set<ControlType>>();
			
		/**
		 * @param ft form type
		 * @return Control type map
		 */
		public Map<String, Set<ControlType>> build(FormType ft) {
			// A null form type yields the map unchanged, empty on first use.
			if (ft == null)
				return elementTypeControlTypeMap;
			new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY).traverse(ft.getRootControlType(), null);
			return elementTypeControlTypeMap;
		}

		public EObject visitIn(ControlType controlType, EVisitorContext<EObject> ctx) {
			if (controlType.getBindingType() == null)
				return null;
			NodeType nt = (NodeType)controlType.getBindingType().getNodeType();
			if (nt == null)
				return null;
			Set<ControlType> ctSet = null;
			// Get or create. The put below re-stores an existing set, which is harmless.
			if ((ctSet = elementTypeControlTypeMap.get(nt.getId())) == null)
				ctSet = new HashSet<ControlType>();
			ctSet.add(controlType);
			elementTypeControlTypeMap.put(nt.getId(), ctSet);
			return null;
		}
	}
	
	public abstract class IncludeControlInList {
		public abstract boolean includeControlTypeInList(ControlType controlType);
	}

	/**
	 * Collects ids from Form Controls. The specific control types ids collected depends on the specific constructed instance.
	 * 
	 *
	 */
	public class ControlTypeIdsLister extends EVisitor<ControlType> {

		/**
		 * These settings persist on the instance. After listControlTypeIds(ct, includer, false), a
		 * later listControlTypeIds(ct, true) still uses that includer and plain ids, and ignores
		 * listGroups.
		 */
		private boolean listExtIds = true;
		private boolean listGroups = true;
		private IncludeControlInList includer;
		Map<String, String> ids = null;

		/**
		 * @param ids the map that collects the ids and labels
		 */
		public ControlTypeIdsLister(Map<String, String> ids) {
			this.ids = ids;
		}

		/**
		 * @param controlType the control type object from which to harvest the ids
		 * @param criteria a specific traversal criteria
		 * @param includer an inclusion matcher
		 * @param listExtIds whether the external ids shall be preferred over plain ids
		 * @return the augmented ids (via reference)
		 */
		public Map<String, String> listControlTypeIds(ControlType controlType,
				ETraversorCriteria<ControlType> criteria,
				IncludeControlInList includer,
				boolean listExtIds) {
			this.includer = includer;
			this.listExtIds = listExtIds;
			return this.listControlTypeIds(controlType, criteria);
		} 

		/**
		 * @param controlType the control type object from which to harvest the ids
		 * @param includer an inclusion matcher
		 * @param listExtIds whether the external ids shall be preferred over plain ids
		 * @return the augmented ids (via reference)
		 */
		public Map<String, String> listControlTypeIds(ControlType controlType,
				IncludeControlInList includer, boolean listExtIds) {
			this.includer = includer;
			this.listExtIds = listExtIds;
			return this.listControlTypeIds(controlType, null);
		} 

		/**
		 * @param controlType the control type object from which to harvest the ids
		 * @param listGroups whether to list group and switch controls ids
		 * @return the augmented ids (via reference)
		 */
		public Map<String, String> listControlTypeIds(ControlType controlType,
				boolean listGroups) {
			this.listGroups = listGroups;
			return this.listControlTypeIds(controlType, null);
		}

		/**
		 * @param controlType starting control type
		 * @param criteria a specific traversal criteria
		 * @return the augmented ids (via reference)
		 */
		public Map<String, String> listControlTypeIds(
				ControlType controlType,
				ETraversorCriteria<ControlType> criteria) {
			new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY, criteria).traverse(controlType, null);
			return  this.ids;
		}

		public EObject visitIn(ControlType controlType,
				EVisitorContext<EObject> ctx) {
			// The default exclusions differ from ControlTypesLister: output and link controls are
			// listed here, and form viewers are not.
			if (includer == null) {
				if (controlType instanceof SubmitControlType
						|| controlType instanceof TriggerControlType
						|| controlType instanceof ImageControlType
						|| controlType instanceof VideoControlType
						|| controlType instanceof UploadControlType
						|| controlType instanceof LabelControlType
						|| controlType instanceof SignatureControlType
						|| controlType instanceof PageBreakControlType
						|| controlType instanceof FormViewerControlType
				) return null;
				if (controlType instanceof GroupControlType
						|| controlType instanceof SwitchControlType) {
					if (!listGroups)
						return null;
				}
				// Null or empty ids are skipped. For a repeated id, the first label kept wins.
				String e = listExtIds ? controlType.getExtId(): controlType.getId();
				if (e != null && e.length() > 0 && !ids.containsKey(e))
					ids.put(e, controlType.getLabel());
			} else if (includer.includeControlTypeInList(controlType)) {
				String e = listExtIds ? controlType.getExtId(): controlType.getId();
				if (e != null && e.length() > 0 && !ids.containsKey(e))
					ids.put(e, controlType.getLabel());
			}
			return null;
		}
	}

	/**
	 * A visitor that collects node types as leaves of the document types in the model. 
	 * Extends EVisitor and visits NodeTypes.
	 *
	 */
	public class NodeTypesLister extends EVisitor<NodeType> {

		/**
		 * Accumulates across calls on the same instance.
		 */
		List<NodeType> nodeTypes = new ArrayList<NodeType>(); 
		
		/**
		 * Traverses Document model and collects NodeTypes except for non-data display types
		 * (messages, triggers, content, signatures and form viewers).
		 * 
		 * @param dt document type whose root element type is the entry point
		 * @return a List of NodeType objects in the Document Model
		 */
		public List<NodeType> listNodeTypes(DocumentType dt)
		{
			// dt must be non-null.
			return this.listNodeTypes(dt.getRootElementType());
		}
		
		/**
		 * Traverses Document model and collects NodeTypes except for non-data display types
		 * (messages, triggers, content, signatures and form viewers).
		 * 
		 * @param nodeType root node type entry point
		 * @return a List of NodeType objects in the Document Model
		 */
		public List<NodeType> listNodeTypes(NodeType nodeType)
		{
			new ETraversor(this, ETraversorStrategy.VISIT_NODE_TYPE_STRATEGY).traverse(nodeType, null);
			return this.nodeTypes;
		}

		/**
		 * Only simple element types are collected. The constant-first equals lets a null display
		 * type through, so such elements are listed.
		 */
		public Object visitIn(SimpleElementType set, EVisitorContext<NodeType> ctx) {
			if (TextDisplayTypes.MESSAGE_LITERAL.toString().equals(set.getDisplayType())||   
					TriggerDisplayTypes.SUBMIT_LITERAL.toString().equals(set.getDisplayType())||
					TriggerDisplayTypes.TRIGGER_LITERAL.toString().equals(set.getDisplayType())||
					ContentDisplayTypes.IMAGE_LITERAL.toString().equals(set.getDisplayType())||
					ContentDisplayTypes.VIDEO_LITERAL.toString().equals(set.getDisplayType())||
					ContentDisplayTypes.LINK_LITERAL.toString().equals(set.getDisplayType())||
					TextDisplayTypes.SIGNATURE_LITERAL.toString().equals(set.getDisplayType())||
					ContentDisplayTypes.LINKED_FORM_VIEWER_LITERAL.toString().equals(set.getDisplayType())||
					ContentDisplayTypes.EMBEDDED_FORM_VIEWER_LITERAL.toString().equals(set.getDisplayType())) 
				return null;
			this.nodeTypes.add(set);
			return null;
		}
		
	}
	
	/**
	 * Collects ids and names from leaf node Types, i.e., Element types of simple type.
	 * 
	 *
	 */
	public class NodeTypeIdsLister extends EVisitor<NodeType> {

		/**
		 * Unlike ControlTypeIdsLister, a repeated id overwrites the earlier name.
		 */
		Map<String, String> ids = new HashMap<String, String>();

		/**
		 * @param dt the document type object from which to harvest the ids
		 * @return the augmented ids (via reference)
		 */
		public Map<String, String> listNodeTypeIds(
				DocumentType dt) {
			return this.listNodeTypeIds(dt.getRootElementType());
		}
		
		/**
		 * @param nodeType starting node type
		 * @return the augmented ids (via reference)
		 */
		public Map<String, String> listNodeTypeIds(
				NodeType nodeType) {
			new ETraversor(this, ETraversorStrategy.VISIT_NODE_TYPE_STRATEGY).traverse(nodeType, null);
			return  this.ids;
		}

		public Object visitIn(SimpleElementType set, EVisitorContext<NodeType> ctx) {
			ids.put(set.getId(), set.getName());
			return null;
		}
	}
	
	/**
	 * A visitor that uses the ETraversor to find out if there is an element bound
	 * control in the form type. 
	 *
	 */
	public class FromSchemaFinder extends EVisitor<ControlType> {

		/**
		 * Stays true once set. The traversal still runs to the end.
		 */
		private boolean fromSchema = false;
		
		public boolean hasFromSchemaControl(ControlType controlType) {
			new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY).traverse(controlType, null);
			return this.fromSchema;
		}
		
		public EObject visitIn(ControlType controlType, EVisitorContext<EObject> ctx) {
	        if (controlType.getBindingType() != null) {
	        	if (controlType.getBindingType().isTyped()) {
	        		fromSchema = true;
	        	}
	        }
			return null;
		}
	}
	
	/**
	 * Clears the type definition of every control with a non-empty pattern.
	 * PatternTypeDefinitionSetter rebuilds it from that pattern. A null or empty pattern is left
	 * untouched.
	 */
	public class PatternTypeDefinitionUnsetter extends EVisitor<ControlType> {

		public void unsetPatternTypeDefinitions(ControlType controlType) {
			new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY).traverse(controlType, null);
		}
		
		public EObject visitIn(ControlType controlType, EVisitorContext<EObject> ctx) {
	        if (controlType.getBindingType() != null && controlType.getBindingType().getPattern() != null) {
	        	if (controlType.getBindingType().getPattern().length() > 0) {
	        		controlType.getBindingType().setTypeDefinition(null);
	        	}
	        }
			return null;
		}
	}

	public class PatternTypeDefinitionSetter extends EVisitor<ControlType> {

		public void setPatternTypeDefinitions(ControlType controlType) {
			new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY).traverse(controlType, null);
		}
		
		public EObject visitIn(ControlType controlType, EVisitorContext<EObject> ctx) {
	        if (controlType.getBindingType() != null && controlType.getBindingType().getPattern() != null) {
	        	if (controlType.getBindingType().getPattern().length() > 0) {
	        		FormTypeUtil.makePatternTypeDefinition(controlType, controlType.getBindingType().getPattern());
	        	}
	        }
			return null;
		}
	}

	/**
	 * A visitor that uses the ETraversor to set up appropriate defaults based on
	 * whether a ControlType is from a schema or not. 
	 *
	 */
	public class FromSchemaControlDecorator extends EVisitor<ControlType> {

		public void decorateFromSchemaControls(ControlType controlType) {
			new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY).traverse(controlType, null);
		}
		
		public EObject visitIn(ControlType controlType, EVisitorContext<EObject> ctx) {
			// Any table ancestor, not only the direct parent, takes this branch. Those controls
			// get color NONE and none of the decorator defaults below.
			if (EObjectUtil.getAscendent(controlType.eContainer(), TableControlType.class) != null) {
				if (controlType instanceof ColoredControl)
					((ColoredControl)controlType).setControlColor(ControlColors.NONE);
			} else if (controlType instanceof DateTimeControlType) {
				controlType.setUseDefaultDecorator(true);
			} else if (controlType instanceof InputControlType) {
				controlType.setUseDefaultDecorator(true);
				controlType.setCustomDecorator(FormsUtil.getDefaultPrepend(controlType));
			} else if (controlType instanceof OutputControlType) {
				controlType.setUseDefaultDecorator(true);
			} else if (controlType instanceof Select1ControlType && SelectDisplayTypes.DROPDOWN_LITERAL.toString().equals(
					controlType.getDisplayType())) {
				controlType.setUseDefaultDecorator(true);
				controlType.setCustomDecorator(FormsUtil.getDefaultPrepend(controlType));
			}
			return null;
		}
	}
	

    /**
     * Uses the deque as a stack. Calls to push and pop must nest strictly, because pop ignores its
     * argument.
     */
    public static final class FromSchemaControlDecoratorVisitorStrategy extends ETraversorStrategy {

    	Deque<EObject> tables = new ArrayDeque<EObject>(); 

		/**
		 * Pushes the EObject onto the stack.
		 */
		public void push(EObject obj) {
			tables.addFirst(obj);
		}
		
		/**
		 * Removes the top of the stack.
		 */
		public void pop(EObject obj) {
			// Removes the top whatever obj is. On an empty stack, ArrayDeque throws
			// NoSuchElementException.
			tables.removeFirst();
		}

		/**
		 * Does nothing.
		 */
		public void peek(EObject obj) {
		}

		/**
		 * @return true if the feature refers to ControlTypes and the object is not on the stack.
		 */
		public boolean traverseReference(EObject obj, EStructuralFeature feature) {
			// Only references whose type is ControlType or a subtype are followed.
			if (!ControlType.class.isAssignableFrom(feature.getEType().getInstanceClass()))
				return false;
			// Equality-based linear scan: an object currently on the stack is not descended into
			// again.
			if (tables.contains(obj))
				return false;
			return true;
		}
    
    }

}
