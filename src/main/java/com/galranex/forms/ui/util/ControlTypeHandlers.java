/*
 * Converts a form control from one display type to another by building a new control type, copying
 * properties from the old type onto it, instantiating a fresh control from that type, and copying
 * runtime state from the old control. The public handleFrom* methods choose the new type from the
 * requested display-type string and pass it to makeControl, which runs setupNewControlType and
 * then setupNewControl in that order. validateTypeChange checks repeat and table conversions
 * beforehand, and replaceControl and replaceRepeatItems splice the results into the parent group.
 * The table and repeat paths rebuild the nested repeat and section structure on both the type tree
 * and the control tree, including the table header labels.
 */
package com.galranex.forms.ui.util;

import com.galranex.forms.core.Instance;
import com.galranex.forms.document.type.xsdtype.XSDAttributeType;
import com.galranex.forms.document.type.xsdtype.XSDSimpleElementType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.LabelControl;
import com.galranex.forms.form.instance.OutputControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.TableControl;
import com.galranex.forms.form.instance.TableHeaderControl;
import com.galranex.forms.form.instance.util.FormInstantiator;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DateFormats;
import com.galranex.forms.form.type.DateTimeControlType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.GroupDisplayTypes;
import com.galranex.forms.form.type.InputControlType;
import com.galranex.forms.form.type.LabelControlType;
import com.galranex.forms.form.type.OutputControlType;
import com.galranex.forms.form.type.PanelControlType;
import com.galranex.forms.form.type.RepeatControlType;
import com.galranex.forms.form.type.SectionControlType;
import com.galranex.forms.form.type.Select1ControlType;
import com.galranex.forms.form.type.SelectControlType;
import com.galranex.forms.form.type.SelectDisplayTypes;
import com.galranex.forms.form.type.TableControlType;
import com.galranex.forms.form.type.TableHeaderControlType;
import com.galranex.forms.form.type.TextDisplayTypes;
import com.galranex.forms.form.type.util.FormTypeGenerator;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ControlTypeResource;
import com.galranex.util.EObjectUtil;
import com.galranex.util.InstanceTypeUtil;
import com.galranex.xsd.XSDSimpleTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.xsd.XSDSimpleTypeDefinition;

public class ControlTypeHandlers {

	/**
	 * One creator shared by every handler. New types built here come from its create method, while
	 * copies of leaf child types come from FormTypeFactory instead.
	 */
	private static ControlTypeCreator _creator = new ControlTypeCreator();
	
	
	
	/**
	 * Converts control type from schema controls.
	 * @param type
	 * @param c
	 * @throws Exception
	 */
	public static Control handleFromSchemaControl(String type, Control c) throws Exception {
		// A null type returns null, the same result as an unrecognised type at the final else, so
		// callers must treat null as "no conversion".
		if (type == null) return null;
		ControlType ct = c.getType();
		ControlType nct = null;
		// Money, text and date all use the same creator code. Only text then gets a display type
		// derived from the schema rather than the requested string.
		if (SelectDisplayTypes.DROPDOWN_LITERAL.toString().equals(type) || SelectDisplayTypes.RADIO_LITERAL.toString().equals(type)) {
			nct = _creator.create(15); 
		} else if (SelectDisplayTypes.CHECKBOX_LITERAL.toString().equals(type)) {
			nct = _creator.create(13); 
		} else if (TextDisplayTypes.MONEY_LITERAL.toString().equals(type)) {
			nct = _creator.create(16); 
		} else if (TextDisplayTypes.TEXT_LITERAL.toString().equals(type)) {
			nct = _creator.create(16); 
		} else if (TextDisplayTypes.DATE_LITERAL.toString().equals(type)) {
			nct = _creator.create(16);
		} else if (TextDisplayTypes.TEXT_AREA_LITERAL.toString().equals(type)) {
			nct = _creator.create(19); 
		} else if (GroupDisplayTypes.TABLE_LITERAL.toString().equals(type)) {
			nct = _creator.create(10); 
		} else if (GroupDisplayTypes.REPEAT_LITERAL.toString().equals(type)) {
			nct = _creator.create(8); 
		} else {
			return null;
		}
		// For text, the display type comes from getDefaultDisplayType applied to the old binding's
		// type definition. The cast requires that definition to be a simple type.
		if (TextDisplayTypes.TEXT_LITERAL.toString().equals(type)) {
			XSDSimpleTypeDefinition  typeDefinition = (XSDSimpleTypeDefinition)ct.getBindingType().getTypeDefinition();
			nct.setDisplayType(com.galranex.forms.form.type.util.ControlTypeCreator.getDefaultDisplayType(typeDefinition));
		} else {
			nct.setDisplayType(type);
		}
		
		
		// Decorated forms get the default decorator and the default prepend for the new type.
		// Undecorated forms have both cleared.
		if (nct instanceof InputControlType) {
			if (FormsUtil.isDecorated(c.getForm())) {			
				nct.setUseDefaultDecorator(true);
				nct.setCustomDecorator(FormsUtil.getDefaultPrepend(nct));
			} else {
				nct.setUseDefaultDecorator(false);
				nct.setCustomDecorator(null);
			}
		} else if (nct instanceof SelectControlType) {
			// Options source type, URL and value/label bind paths are carried over only when the
			// old type was also a select.
			if ((nct instanceof SelectControlType) && (ct instanceof SelectControlType)) {
				SelectControlType nsct = (SelectControlType)nct;
				SelectControlType sct = (SelectControlType)ct;
				nsct.setOptionsSrcType(sct.getOptionsSrcType());
				nsct.setOptionsUrl(sct.getOptionsUrl());
				nsct.setOptionValueBindPath(sct.getOptionValueBindPath());
				nsct.setOptionLabelBindPath(sct.getOptionLabelBindPath());				
			}
			// Among select types, only dropdown single-selects follow the decorator rule. Radio
			// and checkbox keep whatever the creator set.
			if (nct instanceof Select1ControlType) {
				if (SelectDisplayTypes.DROPDOWN_LITERAL.toString().equals(nct.getDisplayType())) {
					if (FormsUtil.isDecorated(c.getForm())) {			
						nct.setUseDefaultDecorator(true);
						nct.setCustomDecorator(FormsUtil.getDefaultPrepend(nct));
					} else {
						nct.setUseDefaultDecorator(false);
						nct.setCustomDecorator(null);
					}
				}
			} 
		}
		
		// Passing true makes makeControl copy id, label, style and the rest from ct onto nct
		// before the control is instantiated.
		return makeControl(nct, ct, c, true);
		
	}
	
	/**
	 * Checks if conversion of types is valid. If invalid, throws an exception with the reason why.
	 * @param type
	 * @param c
	 * @throws Exception
	 */
	public static void validateTypeChange(String type, Control c) throws Exception {
		// Signals an invalid change by throwing Exception with a message. It returns normally for
		// a null type and for any type other than table or repeat.
		if (type == null) return;
		ControlType ct = c.getType();
		// Repeat to table is rejected for a nested repeat, an empty repeat, an empty first
		// section, a sectionless from-schema repeat, or a repeat whose listed child types include
		// group types other than sections and panels.
		if (GroupDisplayTypes.TABLE_LITERAL.toString().equals(type)) {
			if (ct instanceof RepeatControlType) {
				// The search starts at the container, so the repeat itself does not count as its
				// own ascendant.
				if (EObjectUtil.getAscendent(c.eContainer(), RepeatControl.class) != null) {
					throw new Exception("Cannot change type on nested Repeat.");
				}
				if (((RepeatControlType)ct).getControlTypes().size() == 0) {
					throw new Exception("Cannot change type on an empty Repeat.");
				}
				// Only the first child type is inspected, because it describes the repeated item.
				ControlType sct = ((RepeatControlType)ct).getControlTypes().get(0);
				if (sct instanceof SectionControlType) {					
					if (((SectionControlType)sct).getControlTypes().size() == 0) {
						throw new Exception("Cannot change type on an empty Repeat.");
					}
				} else if (FormsUtil.isControlFromSchema(ct)) {
					throw new Exception("Cannot change type on a sectionless, from-schema Repeat.");
				}
				
				ControlType childControlType = ((RepeatControlType)ct).getControlTypes().get(0);
				if (childControlType != null) {
					List<ControlType> controlTypes = (new VisitorUtilities()).new ControlTypesListerAll().listControlTypes(childControlType);
					for (ControlType cct: controlTypes) {
						if (cct instanceof GroupControlType) {
							if (!(cct instanceof SectionControlType) && !(cct instanceof PanelControlType)) {
								throw new Exception("Cannot change type of Repeat that contains group controls other than panels and sections.");
							}
						}
					}
				}
			}
		} else if (GroupDisplayTypes.REPEAT_LITERAL.toString().equals(type)) {
			// Table to repeat assumes the table's first child is a repeat whose first child is a
			// section. Output controls there must have the message display type.
			if (ct instanceof TableControlType) {
				RepeatControlType trct = (RepeatControlType)((TableControlType)ct).getControlTypes().get(0);
				SectionControlType tsct = (SectionControlType)trct.getControlTypes().get(0);
				
				for (ControlType cc: tsct.getControlTypes()) {
					if (cc instanceof OutputControlType) {
						if (!cc.getDisplayType().equals(TextDisplayTypes.MESSAGE_LITERAL.toString())) {
							throw new Exception("Cannot change type of Table that contains controls not allowed in repeats.");
						}
					}
				}
							
			}			
		}
		return; 
	}
		
	
	/**
	 * Handle converting select controls whose options were build from scratch in the designer. 
	 * @param type
	 * @param c
	 * @return
	 */
	public static Control handleFromScratchSelectControl(String type, Control c) {
		// A null type equals none of the literals, so it falls through to return null.
		ControlType ct = c.getType();
		ControlType nct = null;
		if (SelectDisplayTypes.DROPDOWN_LITERAL.toString().equals(type) || SelectDisplayTypes.RADIO_LITERAL.toString().equals(type)) {
			nct = _creator.create(15); 
		} else if (SelectDisplayTypes.CHECKBOX_LITERAL.toString().equals(type)) {
			nct = _creator.create(13); 
		} else {
			return null;
		}
		nct.setDisplayType(type);
		if ((nct instanceof SelectControlType) && (ct instanceof SelectControlType)) {
			SelectControlType nsct = (SelectControlType)nct;
			SelectControlType sct = (SelectControlType)ct;
			nsct.setOptionsSrcType(sct.getOptionsSrcType());
			nsct.setOptionsUrl(sct.getOptionsUrl());
			nsct.setOptionValueBindPath(sct.getOptionValueBindPath());
			nsct.setOptionLabelBindPath(sct.getOptionLabelBindPath());				
		}
		// After instantiation, the binding's allowed values become the select items of the new
		// select control.
		Control nc = makeControl(nct, ct, c, true);
		if (nc instanceof SelectControl) {
			String[] allowedValues = nc.getBinding().getAllowedValues().toArray(new String[0]);		
			Utilities.addSelectItems((SelectControl)nc, allowedValues);	
		}
		return nc;
	}
	
	
	/**
	 * Builds a repeat or table type for a from-scratch control. Any other type returns null.
	 */
	public static Control handleFromScratchRepeatingControl(String type, Control c) throws Exception {
		ControlType ct = c.getType();
		ControlType nct = null;
		if (GroupDisplayTypes.REPEAT_LITERAL.toString().equals(type)) {
			nct = _creator.create(8); 
		} else if (GroupDisplayTypes.TABLE_LITERAL.toString().equals(type)) {
			nct = _creator.create(10); 
		} else {
			return null;
		}
		nct.setDisplayType(type);			
		return makeControl(nct, ct, c, true);
	}
	
	/**
	 * Converts a from-scratch control to a date/time control. If the control type's resource
	 * holds a 'dateFormat' extension attribute for it, that format is carried over.
	 * @param type
	 * @param c
	 * @return
	 */
	public static Control handleFromScratchDateTimeControl(String type, Control c) {
		// A new date/time type is created whatever the type string is. Only its display type is
		// taken from the string.
		ControlType ct = c.getType();
		ControlType nct = _creator.create(30);
		nct.setDisplayType(type);
		// Hidelabel is copied only when true, because setupNewControlType does not copy it.
		if (ct.isHidelabel()) {
			nct.setHidelabel(true);
		}
		
		// The old type must live in a resource, and only an XMLResource carries the extension map
		// of unrecognised attributes searched below.
		Resource resource = ct.eResource(); 
		if (resource == null) {
			throw new IllegalStateException("panic: Internal Error. ControlType: " + ct.getId() + " has null Resource.");
		}
		
		if (resource instanceof XMLResource) {
			XMLResource xmlResource = (XMLResource)resource;
			Map<EObject, AnyType> extensions = xmlResource.getEObjectToExtensionMap();
			Iterator iterator = extensions.entrySet().iterator();			
		    while(iterator.hasNext()) {
		    	Map.Entry<EObject, AnyType> mapEntry = (Map.Entry<EObject, AnyType>)iterator.next();
		    	// The map is scanned linearly for the entry keyed by the old type. When found, a
		    	// default date format is set first, so an entry without a dateFormat attribute
		    	// still gets a format.
		    	if (mapEntry.getKey().equals(ct)) {
		    		((DateTimeControlType)nct).setDateFormat(DateFormats.MMDAS_HDD_DAS_HYYYY_LITERAL);
		    		// The first attribute named dateFormat has its string value looked up with
		    		// DateFormats.get, and that result replaces the default.
		    		Iterator<FeatureMap.Entry> values = mapEntry.getValue().getAnyAttribute().listIterator();
		    		while (values.hasNext()) {
		    			FeatureMap.Entry fe = values.next();
		    			if ("dateFormat".equals(fe.getEStructuralFeature().getName())) {
		    				((DateTimeControlType)nct).setDateFormat(DateFormats.get((String)fe.getValue()));		    				
		    				break;
		    			}
		    		}
		    		// Stops after the first matching key. When no entry matches, no date format is
		    		// set here.
		    		break;
		    	}				    	
		    }      
		}		
		// If the old type is already a date/time type, makeControl copies its date and time
		// formats over whatever the extension set. The extension format only survives for other
		// old types.
		return makeControl(nct, ct, c, true);
	}
	
	/**
	 * Makes changes to the current input control.
	 * @param type
	 * @param c
	 */
	public static Control handleFromScratchInputControl(String type, Control c) {
		// Unlike the other handlers, this mutates the existing type and control in place and
		// returns the same control c.
		ControlType ct = c.getType();
		ct.setDisplayType(type);				
		if (FormsUtil.isDecorated(c.getForm())) {			
			ct.setUseDefaultDecorator(true);
			// In decorated forms, date/time types keep their current custom decorator. Other types
			// get the default prepend.
			if (!(ct instanceof DateTimeControlType)) {
				ct.setCustomDecorator(FormsUtil.getDefaultPrepend(ct));
			}
		} else {
			ct.setUseDefaultDecorator(false);
			ct.setCustomDecorator(null);
		}
		
		// The type definition is set from the display type only when no pattern is present. An
		// existing pattern leaves the definition as it was.
		String pattern = ct.getBindingType().getPattern();
		if (pattern == null) {
			setTypeDefinition(ct, type);
		} else {
			ct.getBindingType().setPattern(pattern);
		}
		((InputControlType)ct).setMaxLength(-1);
		// The cast before this line requires an input type to reset max length to -1. Clearing the
		// values keeps data entered under the old type from carrying over.
		c.setValues(null);
		return c;
	}
	
	/**
	 * Replaces the tree structure of the old with the new. Assumed the nct and n have already been
	 * setup.
	 * @param n
	 * @param o
	 */
	public static void replaceControl(Control n, Control o, boolean replaceControlType) {
		// Swaps o for n at the same position, e.g. controls [a, o, b] become [a, n, b]. When
		// replaceControlType is true, it does the same in the parent group type's type list. If o
		// is not a child, indexOf gives -1 and remove throws IndexOutOfBoundsException.
		GroupControl g = o.getParentControl();
		GroupControlType gt = (GroupControlType)g.getType();
		ControlType oct = o.getType();
		ControlType nct = n.getType();
		int index = g.getControls().indexOf(o);
		g.getControls().remove(index);
		g.getControls().add(index, n);
		if (replaceControlType) {
			index = gt.getControlTypes().indexOf(oct);
			gt.getControlTypes().remove(index);
			gt.getControlTypes().add(index, nct);
		}
	}
	
	/**
	 * The new control is the first object FormInstantiator creates from nct. Pass false when nct
	 * is already set up and shared, as replaceRepeatItems does.
	 */
	public static Control makeControl(ControlType nct, ControlType ct, Control c, boolean setupControlType) {
		if (setupControlType) {
			setupNewControlType(nct, ct);
		}
		Control n = (Control)FormInstantiator.DEFAULT.create(nct).get(0);
		setupNewControl(n,  c);
		return n;
	}
	
	/**
	 * Copies id first, so new types keep the old type id. setupNewControl relies on this later to
	 * match new controls to old ones by type id. Id, label, style, help, hint, ext id and flags
	 * are copied for all kinds, then kind-specific fields follow.
	 */
	private static void setupNewControlType(ControlType n, ControlType o) {
		n.setId(o.getId());
		n.setLabel(o.getLabel());
		n.setStyle(o.getStyle());
		n.setHelp(o.getHelp());
		n.setHint(o.getHint());
		n.setExtId(o.getExtId());
		n.setPassword(o.isPassword());
		n.setSensitive(o.isSensitive());
		n.setPrintable(o.isPrintable());
		n.setPlaceholder(o.getPlaceholder());
		n.setValidationMsg(o.getValidationMsg());
		if ((n instanceof InputControlType) && (o instanceof InputControlType)) {
			((InputControlType)n).setMaxLength(((InputControlType)o).getMaxLength());
		}
		if ((n instanceof DateTimeControlType) && (o instanceof DateTimeControlType)) {			
			((DateTimeControlType)n).setDateFormat(((DateTimeControlType)o).getDateFormat());		
			((DateTimeControlType)n).setTimeFormat(((DateTimeControlType)o).getTimeFormat());
		}
		if ((n instanceof OutputControlType) && (o instanceof OutputControlType)) {
			((OutputControlType)n).setOutputValue(((OutputControlType)o).getOutputValue());
			((OutputControlType)n).setTransient(((OutputControlType)o).isTransient());
		}
				
		// A select type shares the old binding type object. If the old type was not a select,
		// select-item bindings are set up only when the schema node's value type lists allowed
		// values. A node type that is neither a simple element nor an attribute throws.
		if (n instanceof SelectControlType) {
			n.setBindingType(o.getBindingType());
			if (o instanceof SelectControlType) {					
				((SelectControlType)n).setSelectItemType(((SelectControlType)o).getSelectItemType());				
			} else {
				Object obj = n.getBindingType().getNodeType();
				if (obj instanceof XSDSimpleElementType) {
					if (!((XSDSimpleElementType)obj).getValueType().getAllowedValues().isEmpty()) {
						FormTypeGenerator.setupSelectItemBindings((SelectControlType)n, n.getBindingType());
					}
				} else if (obj instanceof XSDAttributeType) {
					if (!((XSDAttributeType)obj).getValueType().getAllowedValues().isEmpty()) {
						FormTypeGenerator.setupSelectItemBindings((SelectControlType)n, n.getBindingType());
					}
				} else {
					throw new IllegalStateException("Panic: from schema binding resolved to a node type: " + obj.getClass().getName());
				}
			}
		} else if (n instanceof TableControlType) {
			// A table can only be built from a repeat.
			if (!(o instanceof RepeatControlType)) {
				throw new IllegalStateException("Panic: setup new Table from non-comptible type: " + o.getClass().getName());
			} 
			TableControlType tct = (TableControlType)n;
			// For example, ext id "ordersRepeat" gives a table "ordersRepeatTable" and an inner
			// repeat that keeps "ordersRepeat". Ext id "orders" leaves the table as "orders" and
			// names the inner repeat "ordersRepeat".
			if (o.getExtId() != null && o.getExtId().toLowerCase().endsWith("repeat")) {
				tct.setExtId(o.getExtId() + "Table");
			} 
			TableHeaderControlType thct = (TableHeaderControlType)_creator.create(28);
			((TableControlType)n).setTableHeaderType(thct);
			
			RepeatControlType trct = (RepeatControlType)_creator.create(8);
			tct.getControlTypes().add(trct);
			// This recursive call takes the plain-repeat path, so the inner repeat gets the old
			// binding type. It also takes the old id, which is then replaced by a fresh UUID so it
			// does not collide with the table that already holds that id.
			setupNewControlType(trct, o);
			trct.setId(FormsUtil.generateUUID());
			trct.setDisplayType(GroupDisplayTypes.REPEAT_LITERAL.toString());
			if (o.getExtId() != null && !o.getExtId().toLowerCase().endsWith("repeat")) {
				trct.setExtId(o.getExtId() + "Repeat");
			} 
			SectionControlType tsct = (SectionControlType)_creator.create(7);
			trct.getControlTypes().add(tsct);
			tsct.setDisplayType(GroupDisplayTypes.SECTION_LITERAL.toString());

			RepeatControlType rct = (RepeatControlType)o;
			ControlType repeatChildCt = rct.getControlTypes().get(0);
			// A sectionless repeat gets a section labelled "<repeat label> Item". Otherwise the
			// old section's properties, including its binding type, are copied.
			if (repeatChildCt != null) {
				if (!(repeatChildCt instanceof SectionControlType)) {
					tsct.setLabel(rct.getLabel() + " Item");
				} else {
					setupNewControlType(tsct, repeatChildCt);
				}
				
				List<ControlType> controlTypes = (new VisitorUtilities()).new ControlTypesListerAll().listControlTypes(repeatChildCt);
				for (ControlType ct: controlTypes) {
					// Only non-group types are recreated, so panels and sections below the item
					// are flattened into the single row section. Each copy is a fresh instance of
					// the same EClass, given the old display type and then the old properties.
					if (!(ct instanceof GroupControlType)) {
						ControlType newCt = com.galranex.forms.form.type.util.ControlTypeCreator.initControlType((ControlType)FormTypeFactory.eINSTANCE.create(ct.eClass()));
						newCt.setDisplayType(ct.getDisplayType());
						tsct.getControlTypes().add(newCt);
						setupNewControlType(newCt, ct);	
					}			
				}				
			}
		} else if (n instanceof RepeatControlType) {
			// Rebuilds one section from the table's row section, takes the binding type of the
			// table's inner repeat, and labels the section with the table label plus "Item" (no
			// space).
			if (o instanceof TableControlType) {
				RepeatControlType rct = (RepeatControlType)n;
				SectionControlType sct = (SectionControlType)_creator.create(7);
				rct.getControlTypes().add(sct);
				TableControlType tct = (TableControlType)o;
				RepeatControlType trct = (RepeatControlType)tct.getControlTypes().get(0);
				if (trct == null) {
					throw new IllegalStateException("Panic: setup new Repeat from table, table invalid (1)");
				}
				n.setBindingType(trct.getBindingType());
				SectionControlType tsct = (SectionControlType)trct.getControlTypes().get(0);
				if (tsct == null) {
					throw new IllegalStateException("Panic: setup new Repeat from table, table invalid (2)");
				}
				setupNewControlType(sct, tsct);
				sct.setDisplayType(GroupDisplayTypes.SECTION_LITERAL.toString());
				sct.setPrintable(tct.isPrintable());
				sct.setLabel(tct.getLabel() + "Item");
				
				// Every child type of the row section is recreated in order, in the same way as in
				// the table branch above.
				for (ControlType ct: tsct.getControlTypes()) {
					ControlType newCt = com.galranex.forms.form.type.util.ControlTypeCreator.initControlType((ControlType)FormTypeFactory.eINSTANCE.create(ct.eClass()));
					newCt.setDisplayType(ct.getDisplayType());
					sct.getControlTypes().add(newCt);
					setupNewControlType(newCt, ct);	
				}				
			} else {
				n.setBindingType(o.getBindingType());
			}
		} else {
			n.setBindingType(o.getBindingType());
		}
	}
	
	/**
	 * Copies runtime state from the old control. Ids match because both controls use the copied
	 * type id.
	 */
	private static void setupNewControl(Control n, Control o) {
		n.setId(o.getId());
		n.setBusy(o.isBusy());
		n.setVisible(o.isVisible());
		n.setEnabled(o.isEnabled());
		// Validity is copied only when explicitly set on the old control, so an unset state stays
		// unset.
		if (o.isSetValid()) {
			n.setValid(o.isValid());
		}
		if ((n instanceof OutputControl) && (o instanceof OutputControl)) {
			((OutputControl)n).setOutputValue(((OutputControl)o).getOutputValue());
			((OutputControl)n).setRichTextEntryMode(((OutputControl)o).isRichTextEntryMode());
		} 
		
        // Table built from a repeat. The table binding is named after the table type's ext id, the
        // inner repeat control gets a fresh UUID like its type, and each row is paired by index
        // with the old repeat's items.
        if (n instanceof TableControl) {	        	        	
        	TableControl tc = (TableControl)n;
        	tc.getBinding().setName(tc.getType().getExtId());
        	TableHeaderControl thc = tc.getTableHeader();
        	if (o instanceof RepeatControl) {
				RepeatControl trc = (RepeatControl)tc.getControls().get(0);
				setupNewControl(trc, o);
	        	SectionControl tsc = null;
	        	trc.setId(FormsUtil.generateUUID());				
				RepeatControl rc = (RepeatControl)o;
				int index = 0;
				boolean setupTableHeaderFirstTime = true;
				for (Control ctrl: trc.getControls()) {
					tsc = (SectionControl) ctrl;
					if (index < rc.getControls().size()) {
						Control s = rc.getControls().get(index);
						if (s instanceof SectionControl) {
							SectionControl sc = (SectionControl) s;
							// Old controls in the section are matched to new row controls by
							// control-type id. The first match wins.
							List<Control> oldControls = (new VisitorUtilities()).new ControlsLister().listControls(sc);
							setupNewControl(tsc, sc);
							for (Control c: tsc.getControls()) {
								String ctId = c.getType().getId();
								for (Control oldControl: oldControls) {
									if (oldControl.getType().getId().equals(ctId)) {
										setupNewControl(c, oldControl);
										break;
									}									
								}
								// Header labels are built only while the first row is processed.
								// Each is a copy of the palette label, filled from its column
								// control, with ext id and binding name set to "<column ext
								// id>_<uuid>".
								if (setupTableHeaderFirstTime) {
									Control label = (Control) InstanceTypeUtil.copy(Utilities.findLabelControlInPalette());
									label.setPrintable(null);
									ControlType labelType = label.getType();
									ControlTypeResource.setupTableColumnHeader(c, c.getType(), label, labelType);
									((TableHeaderControlType) thc.getType()).getControlTypes().add(labelType);
									thc.getControls().add(label);
									String labelName = c.getType().getExtId() + "_" + FormsUtil.generateUUID();
									labelType.setExtId(labelName);
									if (label.getBinding() != null) {
										label.getBinding().setName(labelName);
									}
								}		
							}
						} else {
							// For a sectionless old item, the row section's child bindings are
							// cleared. Its occurrence bounds are then taken from the old item's
							// binding, and those bounds are unset on the old binding.
							tsc.getBinding().getBindings().clear();				
							tsc.getBinding().setMaxOccurs(s.getBinding().getMaxOccurs());
							tsc.getBinding().setMinOccurs(s.getBinding().getMinOccurs());
							s.getBinding().unsetMaxOccurs();
							s.getBinding().unsetMinOccurs();
							
							String ctId = s.getType().getId();					
							for (Control c: tsc.getControls()) {
								if (c.getType().getId().equals(ctId)) {
									setupNewControl(c, s);
									if (setupTableHeaderFirstTime) {
										Control label = (Control) InstanceTypeUtil.copy(Utilities.findLabelControlInPalette());			
										label.setPrintable(null);
										ControlType labelType = label.getType();
										ControlTypeResource.setupTableColumnHeader(c, c.getType(), label, labelType);
										((TableHeaderControlType) thc.getType()).getControlTypes().add(labelType);
										thc.getControls().add(label);
										String labelName = c.getType().getExtId() + "_" + FormsUtil.generateUUID();
										labelType.setExtId(labelName);
										if (label.getBinding() != null) {
											label.getBinding().setName(labelName);
										}
									}		
								}								
							}
						}						
					}
					// The flag is cleared after the first row even when that row had no old
					// counterpart, so headers come from row 0 only.
					setupTableHeaderFirstTime = false;
					index++;
				}			
			}
	    } else if (n instanceof RepeatControl) {
	    	if (o instanceof TableControl) {
	    		TableControl tc = (TableControl)o;
	    		TableHeaderControl thc = tc.getTableHeader();
	    		// The table's own binding is detached from its parent, and the repeat takes over
	    		// the inner repeat's binding.
	    		if (tc.getBinding() != null && tc.getBinding().getParentBinding() != null) {
	    			tc.getBinding().getParentBinding().getBindings().remove(tc.getBinding());
					tc.setBinding(null);							
				}
					    		
	    		RepeatControl trc = (RepeatControl)tc.getControls().get(0); 
				RepeatControl rc = (RepeatControl)n;
				rc.setBinding(trc.getBinding());
				boolean setupTableHeaderFirstTime = true;
				for (int index = 0; index < trc.getControls().size(); index++) {
					SectionControl tsc = FormsUtil.getRowInTable(tc, index);			
					SectionControl sc;
					// Existing repeat items are reused by index. Extra table rows get a deep copy
					// of the first item, attached to the same parent binding with the same
					// occurrence bounds. With no items at all, the method throws.
					if (index < rc.getControls().size()) {
						sc = (SectionControl) rc.getControls().get(index);
					} else {
						if (rc.getControls().size() == 0) {
							throw new IllegalStateException("Panic: Cannot convert from table to repeat, no repeat item instances created.");
						}
						SectionControl firstRepeatItem = (SectionControl)rc.getControls().get(0);
						sc = EcoreUtil.copy(firstRepeatItem);
						sc.setExpanded(tsc.isExpanded());
						rc.getControls().add(sc);
						if (firstRepeatItem != null) {							
							if (firstRepeatItem.getBinding().getParentBinding() != null) {
								sc.getBinding().setParentBinding(firstRepeatItem.getBinding().getParentBinding());
							}
							sc.getBinding().setMaxOccurs(firstRepeatItem.getBinding().getMaxOccurs());
							sc.getBinding().setMinOccurs(firstRepeatItem.getBinding().getMinOccurs());
						} 
					}
					setupNewControl(sc, tsc);
					sc.setPrintable(tc.getPrintable());
					
					int scindex = 0;
					for (Control c: sc.getControls()) {
						String ctId = c.getType().getId();					
						for (Control oldControl: tsc.getControls()) {
							if (oldControl.getType().getId().equals(ctId)) {
								setupNewControl(c, oldControl);
								break;
							}
						}
						// The k-th child of the section pairs with the k-th header label, so the
						// header needs at least as many labels as the section has children.
						LabelControl lc = (LabelControl) thc.getControls().get(scindex);
						// On the first row, the label's text, flags, label style, pattern and max
						// length are written back to the shared column type. The later hidelabel
						// call overrides the preceding false.
						if (setupTableHeaderFirstTime) {							
							LabelControlType lct = (LabelControlType) lc.getType();
							ControlType ct = c.getType();				
							ct.setLabel(lct.getLabel());
							ct.setHint(lct.getHint());
							ct.setHelp(lct.getHelp());
							ct.setValidationMsg(lct.getValidationMsg());
							ct.setPassword(lct.isPassword());
							ct.setPrintable(lct.isPrintable());
							ct.setHidelabel(false);
							ct.setSensitive(lct.isSensitive());
							ct.setHidelabel(lct.isHidelabel());
							ct.getStyle().setLabelColor(lct.getStyle().getLabelColor());
							ct.getStyle().setLabelSize(lct.getStyle().getLabelSize());
							ct.getStyle().setLabelBold(lct.getStyle().isLabelBold());
							ct.getStyle().setLabelItalic(lct.getStyle().isLabelItalic());
							if (ct.getBindingType() != null) {
								ct.getBindingType().setPattern(lct.getPattern());
							}
							if (ct instanceof InputControlType) {
								InputControlType ict = (InputControlType)ct;
								ict.setMaxLength(lct.getMaxLength());
							}
						}		
						// Visibility and enabled state come from the header label for every row,
						// not just the first.
						c.setVisible(lc.isVisible());
						c.setEnabled(lc.isEnabled());							
						scindex++;
					}
					setupTableHeaderFirstTime = false;
				}
	    	} else {
	    		n.setBinding(o.getBinding());
	    	}
	    }else {
	    	n.setBinding(o.getBinding());
	    }
	}
		
	/**
	 * Maps the display type to a schema simple type, e.g. quantity becomes the integer type.
	 * Unlisted display types leave the type definition unchanged.
	 */
	private static void setTypeDefinition(ControlType controlType, String type) {
		if (type.equals(TextDisplayTypes.TEXT_LITERAL.toString())) {
			controlType.getBindingType().setTypeDefinition(XSDSimpleTypes.getStringSimpleType());
		} else if (type.equals(TextDisplayTypes.MONEY_LITERAL.toString())) {
			controlType.getBindingType().setTypeDefinition(XSDSimpleTypes.getMoneySimpleType());
		} else if (type.equals(TextDisplayTypes.PHONE_LITERAL.toString())) {
			controlType.getBindingType().setTypeDefinition(XSDSimpleTypes.getPhoneSimpleType());
		} else if (type.equals(TextDisplayTypes.TIME_LITERAL.toString())) {
			controlType.getBindingType().setTypeDefinition(XSDSimpleTypes.getTimeSimpleType());
		} else if (type.equals(TextDisplayTypes.QUANTITY_LITERAL.toString())) {
			controlType.getBindingType().setTypeDefinition(XSDSimpleTypes.getIntegerSimpleType());
		} else if (type.equals(TextDisplayTypes.NUMBER_LITERAL.toString())) {
			controlType.getBindingType().setTypeDefinition(XSDSimpleTypes.getNumberSimpleType());
		} else if (type.equals(TextDisplayTypes.EMAIL_LITERAL.toString())) {
			controlType.getBindingType().setTypeDefinition(XSDSimpleTypes.getEmailSimpleType());
		} else if (type.equals(TextDisplayTypes.DATE_LITERAL.toString())) {
			controlType.getBindingType().setTypeDefinition(XSDSimpleTypes.getDateSimpleType());
		} else if (type.equals(TextDisplayTypes.DATE_TIME_LITERAL.toString())) {
			controlType.getBindingType().setTypeDefinition(XSDSimpleTypes.getDateTimeSimpleType());
		}
	}
	
	/**
	 * Replaces all other control types and instances with the new one.
	 * @param oldControl
	 * @param newControl
	 * @param instances
	 * @param form
	 * @return
	 */
	public static List<Control> replaceRepeatItems(Control oldControl, Control newControl, List<Instance> instances, Form form) {
		// The old control is skipped by identity and is not in the result. Each other instance
		// gets a control built from the already set-up new type without re-running type setup, and
		// is swapped in without touching the parent's type list. Replacements are returned in
		// instance order.
		List<Control> replacements = new ArrayList<Control>();
		for (Instance i: instances) {
			Control repeatItem = (Control) i;
			if (repeatItem == oldControl) {
				continue;
			} else {
				Control replacement = makeControl(newControl.getType(), oldControl.getType(), repeatItem, false);
				replaceControl(replacement, repeatItem, false);				
				replacements.add(replacement);
			}
		}
		return replacements;
	}
}
