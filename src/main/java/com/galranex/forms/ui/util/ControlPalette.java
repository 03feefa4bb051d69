/*
 * Builds group controls whose children are sample instances of each kind of control named in a
 * comma-separated list of display types, and keeps them in static fields. Each list entry becomes
 * a control-type definition through addControlType. The group type is then instantiated with
 * FormInstantiator, and configureControls relaxes bindings, fills in sample values and assigns
 * ids. initialize splits one list into two palettes by halves, initializeDatavis splits another
 * list alternately into two, and the internal palette with a single label is built on first
 * request. Once a palette is built, later calls leave it unchanged, and each getter returns null
 * until its initializer has run.
 */
package com.galranex.forms.ui.util;

import com.galranex.forms.core.Columns;
import com.galranex.forms.core.Instance;
import com.galranex.forms.form.datavis.type.C3ChartControlType;
import com.galranex.forms.form.datavis.type.ChartDisplayTypes;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.LinkControl;
import com.galranex.forms.form.instance.OutputControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.TableControl;
import com.galranex.forms.form.instance.TriggerControl;
import com.galranex.forms.form.instance.UploadControl;
import com.galranex.forms.form.instance.impl.BindingImpl;
import com.galranex.forms.form.instance.util.FormInstantiator;
import com.galranex.forms.form.type.ContentDisplayTypes;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.GroupDisplayTypes;
import com.galranex.forms.form.type.InputControlType;
import com.galranex.forms.form.type.LabelControlType;
import com.galranex.forms.form.type.RepeatControlType;
import com.galranex.forms.form.type.SectionControlType;
import com.galranex.forms.form.type.SelectDisplayTypes;
import com.galranex.forms.form.type.SwitchCaseType;
import com.galranex.forms.form.type.SwitchControlType;
import com.galranex.forms.form.type.TableControlType;
import com.galranex.forms.form.type.TableHeaderControlType;
import com.galranex.forms.form.type.TextDisplayTypes;
import com.galranex.forms.form.type.TriggerDisplayTypes;
import com.galranex.forms.util.FormsUtil;
import com.galranex.xsd.XSDSimpleTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper to create palette Controls.
 */

public class ControlPalette {

	/**
	 * Holds the controls for the first half of the list given to initialize, rounded up.
	 */
	private static GroupControl palette;
	/**
	 * Holds the controls for the remaining entries of the list given to initialize.
	 */
	private static GroupControl palette2;
	/**
	 * Holds the controls for the entries at even positions (0, 2, 4, …) of the list given to
	 * initializeDatavis.
	 */
	private static GroupControl paletteDatavis;
	/**
	 * Holds the controls for the entries at odd positions of the list given to initializeDatavis.
	 */
	private static GroupControl paletteDatavis2;
	/**
	 * Built lazily by getInternalPalette and holds only a single label control.
	 */
	private static GroupControl internalPalette;

	/**
	 * A null list throws NullPointerException from split. Entries are matched exactly against
	 * display-type names, so a space after a comma makes that entry match nothing, and it is
	 * skipped.
	 */
	public static void initialize(String displayTypeList) {
		String[] displayTypes = displayTypeList.split(",");
		// Rounds up so the first palette gets the extra entry when the count is odd. For example,
		// 5 entries give ceil(2.5) = 3, so palette gets indices 0–2 and palette2 gets 3–4.
		int half = (int)Math.ceil(((double) displayTypes.length)/2.0);
		// Both calls return at once if their palette already exists, so calling initialize again
		// with a different list does not rebuild anything.
		createPalette(displayTypes, half);
		createPalette2(displayTypes, half);
	}
	/**
	 * Only the first call has any effect, because createPaletteDatavis returns early once
	 * paletteDatavis is set.
	 */
	public static void initializeDatavis(String displayTypeList) {
		String[] displayTypes = displayTypeList.split(",");
		createPaletteDatavis(displayTypes);
	}

	public static GroupControl getPalette() {
		return palette;
	}
	public static GroupControl getPalette2() {
		return palette2;
	}
	public static GroupControl getPaletteDatavis() {
		return paletteDatavis;
	}
	public static GroupControl getPaletteDatavis2() {
		return paletteDatavis2;
	}
	/**
	 * Builds on the first call and returns the same instance after that.
	 */
	public static GroupControl getInternalPalette() {
		if(internalPalette == null)
			createInternalPalette();
		return internalPalette;
	}
	private static GroupControl createPalette2(String[] displayTypes, int half) {
		// Guards against rebuilding, so the returned group stays the one built by the first call.
		if(palette2 != null)
			return palette2;

		// One creator is shared by every addControlType call for this palette.
		ControlTypeCreator _creator = new ControlTypeCreator();
		GroupControlType paletteType = FormTypeFactory.eINSTANCE.createGroupControlType();
		paletteType.setLabel("obvefen_palette2");
		
		// Starts where createPalette stopped, so the two palettes together cover every entry
		// exactly once.
		for(int i = half; i < displayTypes.length; i++) {
			addControlType(_creator, paletteType, displayTypes[i]);
		}

		// The instantiator returns a list of instances, and the group built from paletteType is
		// taken as its first element.
		palette2 = (GroupControl) new FormInstantiator().create(paletteType).get(0);
		// Must run after instantiation because it works on control instances, not on the type
		// definitions.
		configureControls(palette2);
		return palette2;
	}
	private static GroupControl createPalette(String[] displayTypes, int half) {
		if(palette != null)
			return palette;

		ControlTypeCreator _creator = new ControlTypeCreator();
		GroupControlType paletteType = FormTypeFactory.eINSTANCE.createGroupControlType();
		paletteType.setLabel("obvefen_palette");
		
		// Entries at index half and beyond are left to createPalette2.
		for(int i = 0; i < half; i++) {
			addControlType(_creator, paletteType, displayTypes[i]);
		}

		palette = (GroupControl) new FormInstantiator().create(paletteType).get(0);
		configureControls(palette);
		return palette;
	}

	/**
	 * A list of n entries gives ceil(n/2) controls to the first palette and floor(n/2) to the
	 * second.
	 */
	private static void createPaletteDatavis(String[] displayTypes) {
		//create two palettes and split the display types between them alternately

		if(paletteDatavis != null)
			return;

		ControlTypeCreator _creator = new ControlTypeCreator();
		GroupControlType paletteType = FormTypeFactory.eINSTANCE.createGroupControlType();
		paletteType.setLabel("obvefen_palette_datavis");

		GroupControlType paletteType2 = FormTypeFactory.eINSTANCE.createGroupControlType();
		paletteType2.setLabel("obvefen_palette_datavis2");

		for(int i = 0; i < displayTypes.length; i++) {
			// The remainder picks the target group. With 4 entries, indices 0 and 2 go to
			// paletteType and indices 1 and 3 go to paletteType2.
			GroupControlType pt = (i % 2) > 0 ? paletteType2 : paletteType ;
			addControlType(_creator, pt, displayTypes[i]);
		}

		// Each group type is instantiated separately, and the first instance in each result is the
		// group itself.
		List<Instance> l = new FormInstantiator().create(paletteType);
		paletteDatavis = (GroupControl) l.get(0);
		configureControls(paletteDatavis);

		List<Instance> l2 = new FormInstantiator().create(paletteType2);
		paletteDatavis2 = (GroupControl) l2.get(0);
		configureControls(paletteDatavis2);
	}

	/**
	 * Prepares every direct child of a freshly instantiated palette group for display. Nested
	 * children of sections, repeats or tabs are not visited, except for the table case handled
	 * below.
	 */
	private static void configureControls(GroupControl thisPalette) {
		for(Object o: thisPalette.getControls()) {
			Control c = (Control) o;
			// Making the binding optional and clearing its local values removes required-field
			// state and stored data from the sample control. The output and link branches below
			// run afterwards, so their sample values are not cleared again.
			if(c.getBinding() != null) {
				c.getBinding().setMinOccurs((short)0);
				((BindingImpl)c.getBinding()).setValuesLocal(null);
			}
			c.setValid(true);
			// Trigger and upload controls are also explicitly enabled.
			if(c instanceof TriggerControl || c instanceof UploadControl) {
				c.setValid(true);
				c.setEnabled(true);
			}
			// The casts depend on the structure initTable builds: the table's first child is the
			// repeat, and the repeat's first child is the single section.
			if(c instanceof TableControl) {
				//Need to change the minOccurs to 0
				//TODO: should we change the style to none?
				RepeatControl rc = (RepeatControl) ((TableControl)c).getControls().get(0); 
				SectionControl sc = (SectionControl) rc.getControls().get(0);
				// The section may occur from 0 to 10 times, so the sample table can start empty
				// and still allow rows to be added.
				sc.getBinding().setMinOccurs((short)0);
				sc.getBinding().setMaxOccurs((short)10);
			}
			if(c instanceof SelectControl) {
				// A boolean checkbox gets the single item "Yes". Every other select display type
				// gets three numbered options.
				if (SelectDisplayTypes.BOOLEAN_CHECKBOX_LITERAL.toString().equals(c.getType().getDisplayType())) {
					Utilities.addSelectItems((SelectControl) c,new String[]{"Yes"});
				} else
					Utilities.addSelectItems((SelectControl) c,new String[]{"Option 1", "Option 2", "Option 3"});
			}
			// Link controls are excluded here and get their own value in the next branch, so each
			// output control receives exactly one sample value.
			if(c instanceof OutputControl && !(c instanceof LinkControl)) {
				List<String> values = new ArrayList<String>(1);
				values.add("Message");
				((BindingImpl) c.getBinding()).setValuesLocal(values);
			}
			if(c instanceof LinkControl) {
				List<String> values = new ArrayList<String>(1);
				values.add("http://www.formvendor.example");
				((BindingImpl) c.getBinding()).setValuesLocal(values);
			}
			// The id comes from the display type alone, so a display type listed twice produces
			// two controls with the same id.
			c.setId("palette-" + c.getType().getDisplayType());
		}

	}

	private static GroupControl createInternalPalette() {
		// Only reached through getInternalPalette, which already checked for null, but the check
		// keeps the method safe to call directly.
		if(internalPalette != null)
			return internalPalette;

		ControlTypeCreator _creator = new ControlTypeCreator();
		GroupControlType paletteType = FormTypeFactory.eINSTANCE.createGroupControlType();
		paletteType.setLabel("obvefen_internal_palette");
		// The same creator code is used for table header labels in addLabelToTableHeader.
		ControlType lct = _creator.create(29);
		lct.setLabel("Label");
		lct.setDisplayType(TextDisplayTypes.LABEL_LITERAL.toString());
		paletteType.getControlTypes().add(lct);

		FormInstantiator instantiator = new FormInstantiator();
		internalPalette = (GroupControl) instantiator.create(paletteType).get(0);

		// Only ids are assigned here; configureControls is not applied to this palette.
		for(Object o: internalPalette.getControls()) {
			Control c = (Control) o;
			c.setId("palette-" + c.getType().getDisplayType());
		}

		return  internalPalette;
	}

	/**
	 * Maps one display-type name to a configured control type and appends it to the group. A name
	 * that matches none of the branches adds nothing.
	 */
	private static void addControlType(
			ControlTypeCreator _creator,
			GroupControlType paletteType,
			String displayType ) {

		// Text, email, money, phone, quantity and number all use the same creator code. They
		// differ only in the simple type bound to the value, the label and display type, and for
		// phone the help and validation messages.
		if(TextDisplayTypes.TEXT_LITERAL.toString().equals(displayType)) {
			//Create an Input Control with String Type
			ControlType ict = _creator.create(16);
			ict.setLabel(TextDisplayTypes.TEXT_LITERAL.toString());
			ict.getBindingType().setTypeDefinition(XSDSimpleTypes.getStringSimpleType());
			ict.setDisplayType(TextDisplayTypes.TEXT_LITERAL.toString());
			ict.setUseDefaultDecorator(true);
			// getDefaultPrepend receives the control type after its display type and binding type
			// are set, so the decorator is derived from them.
			ict.setCustomDecorator(FormsUtil.getDefaultPrepend(ict));
			paletteType.getControlTypes().add(ict);
		} else if(TextDisplayTypes.TEXT_AREA_LITERAL.toString().equals(displayType)) {
			//Create an Textarea Control
			ControlType tct = _creator.create(19);
			tct.setLabel(TextDisplayTypes.TEXT_AREA_LITERAL.toString());
			tct.getBindingType().setTypeDefinition(XSDSimpleTypes.getStringSimpleType());
			tct.setDisplayType(TextDisplayTypes.TEXT_AREA_LITERAL.toString());
			paletteType.getControlTypes().add(tct);
		} else if(TextDisplayTypes.DATE_LITERAL.toString().equals(displayType)) {
			//Create an Input Control with Date Type
			ControlType dct  = _creator.create(30);
			dct.setLabel(TextDisplayTypes.DATE_LITERAL.toString());
			dct.getBindingType().setTypeDefinition(XSDSimpleTypes.getDateSimpleType());
			dct.setDisplayType(TextDisplayTypes.DATE_LITERAL.toString());
			dct.setUseDefaultDecorator(true);
			paletteType.getControlTypes().add(dct);
		} else if(TextDisplayTypes.EMAIL_LITERAL.toString().equals(displayType)) {
			//Create an Input Control with Email Type
			ControlType ict = _creator.create(16);
			ict.setLabel(TextDisplayTypes.EMAIL_LITERAL.toString());
			ict.getBindingType().setTypeDefinition(XSDSimpleTypes.getEmailSimpleType());
			ict.setDisplayType(TextDisplayTypes.EMAIL_LITERAL.toString());
			ict.setUseDefaultDecorator(true);
			ict.setCustomDecorator(FormsUtil.getDefaultPrepend(ict));
			paletteType.getControlTypes().add(ict);
		} else if(TextDisplayTypes.MONEY_LITERAL.toString().equals(displayType)) {
			//Create an Input Control with Money Type
			ControlType ict = _creator.create(16);
			ict.setLabel(TextDisplayTypes.MONEY_LITERAL.toString());
			ict.getBindingType().setTypeDefinition(XSDSimpleTypes.getMoneySimpleType());
			ict.setDisplayType(TextDisplayTypes.MONEY_LITERAL.toString());
			ict.setUseDefaultDecorator(true);
			ict.setCustomDecorator(FormsUtil.getDefaultPrepend(ict));
			paletteType.getControlTypes().add(ict);
		} else if(TextDisplayTypes.PHONE_LITERAL.toString().equals(displayType)) {
			//Create an Input Control with Phone Type
			ControlType ict = _creator.create(16);
			ict.setLabel(TextDisplayTypes.PHONE_LITERAL.toString());
			ict.getBindingType().setTypeDefinition(XSDSimpleTypes.getPhoneSimpleType());
			ict.setDisplayType(TextDisplayTypes.PHONE_LITERAL.toString());
			// The help text contains HTML line breaks between the accepted phone formats.
			ict.setHelp("Enter as: <br/>##########<br/>###-###-####<br/>###.###.####<br/>###-#### or<br/>###.####");
			ict.setValidationMsg("Invalid format. Please click the help icon above.");
			ict.setUseDefaultDecorator(true);
			ict.setCustomDecorator(FormsUtil.getDefaultPrepend(ict));
			paletteType.getControlTypes().add(ict);
		} else if(TextDisplayTypes.QUANTITY_LITERAL.toString().equals(displayType)) {
			//Create an Input Control with Integer Type
			ControlType ict = _creator.create(16);
			ict.setLabel(TextDisplayTypes.QUANTITY_LITERAL.toString());
			ict.getBindingType().setTypeDefinition(XSDSimpleTypes.getIntegerSimpleType());
			ict.setDisplayType(TextDisplayTypes.QUANTITY_LITERAL.toString());
			ict.setUseDefaultDecorator(true);
			ict.setCustomDecorator(FormsUtil.getDefaultPrepend(ict));
			paletteType.getControlTypes().add(ict);
		}  else if(TextDisplayTypes.NUMBER_LITERAL.toString().equals(displayType)){
			//Create an Input Control with Number Type
			ControlType ict  = _creator.create(16);
			ict.setLabel(TextDisplayTypes.NUMBER_LITERAL.toString());
			ict.getBindingType().setTypeDefinition(XSDSimpleTypes.getNumberSimpleType());
			ict.setDisplayType(TextDisplayTypes.NUMBER_LITERAL.toString());
			ict.setUseDefaultDecorator(true);
			ict.setCustomDecorator(FormsUtil.getDefaultPrepend(ict));
			paletteType.getControlTypes().add(ict);
		} else if(SelectDisplayTypes.BOOLEAN_CHECKBOX_LITERAL.toString().equals(displayType)){
			//Create a Checkbox Control with a boolean
			ControlType bct  = _creator.create(13);
			bct.setLabel(SelectDisplayTypes.BOOLEAN_CHECKBOX_LITERAL.toString());
			bct.setDisplayType(SelectDisplayTypes.BOOLEAN_CHECKBOX_LITERAL.toString());
			paletteType.getControlTypes().add(bct);
		} else if(ContentDisplayTypes.IMAGE_LITERAL.toString().equals(displayType)){
			ControlType oct1  = _creator.create(22);
			oct1.setLabel(ContentDisplayTypes.IMAGE_LITERAL.toString());
			oct1.setDisplayType(ContentDisplayTypes.IMAGE_LITERAL.toString());
			// Height and width are passed as strings through the style object.
			oct1.getStyle().setHeight("300");
			oct1.getStyle().setWidth("250");
			paletteType.getControlTypes().add(oct1);
		} else if(ContentDisplayTypes.VIDEO_LITERAL.toString().equals(displayType)){
			ControlType oct2  = _creator.create(21);
			oct2.setLabel(ContentDisplayTypes.VIDEO_LITERAL.toString());
			oct2.setDisplayType(ContentDisplayTypes.VIDEO_LITERAL.toString());
			oct2.getStyle().setHeight("300");
			oct2.getStyle().setWidth("250");
			paletteType.getControlTypes().add(oct2);
		} else if(TriggerDisplayTypes.SUBMIT_LITERAL.toString().equals(displayType)) {
			//Create a Trigger Control with Submit
			ControlType sct  = _creator.create(27);
			sct.setLabel(TriggerDisplayTypes.SUBMIT_LITERAL.toString());
			sct.setDisplayType(TriggerDisplayTypes.SUBMIT_LITERAL.toString());
			// This overrides the label set from the display-type name two lines above, so the
			// submit control's label is "Submit".
			sct.setLabel("Submit");
			// A new style object replaces any existing one before the CSS class is set on it.
			sct.setStyle(FormTypeFactory.eINSTANCE.createStyleType());
			sct.getStyle().setCssClass("s-submit");
			paletteType.getControlTypes().add(sct);
		} else if(SelectDisplayTypes.DROPDOWN_LITERAL.toString().equals(displayType)){ 
			//Create a Select Control with a Dropdown
			ControlType s1ct  = _creator.create(15);
			s1ct.setLabel(SelectDisplayTypes.DROPDOWN_LITERAL.toString());
			s1ct.setDisplayType(SelectDisplayTypes.DROPDOWN_LITERAL.toString());
			paletteType.getControlTypes().add(s1ct);
			s1ct.setUseDefaultDecorator(true);
			s1ct.setCustomDecorator(FormsUtil.getDefaultPrepend(s1ct));
		} else if(SelectDisplayTypes.RADIO_LITERAL.toString().equals(displayType)){
			//Create a Radio Select Control
			ControlType s2ct  = _creator.create(15);
			s2ct.setLabel(SelectDisplayTypes.RADIO_LITERAL.toString());
			s2ct.setDisplayType(SelectDisplayTypes.RADIO_LITERAL.toString());
			paletteType.getControlTypes().add(s2ct);
		} else if(SelectDisplayTypes.CHECKBOX_LITERAL.toString().equals(displayType)){
			//Create a Checkbox Select Control
			ControlType sct  = _creator.create(13);
			sct.setLabel(SelectDisplayTypes.CHECKBOX_LITERAL.toString());
			sct.setDisplayType(SelectDisplayTypes.CHECKBOX_LITERAL.toString());
			paletteType.getControlTypes().add(sct);
		} else if(GroupDisplayTypes.SECTION_LITERAL.toString().equals(displayType)){
			//Create a Section Control
			ControlType s0ct  = _creator.create(7);
			s0ct.setLabel(GroupDisplayTypes.SECTION_LITERAL.toString());
			s0ct.setDisplayType(GroupDisplayTypes.SECTION_LITERAL.toString());
			paletteType.getControlTypes().add(s0ct);
		} else if(GroupDisplayTypes.REPEAT_LITERAL.toString().equals(displayType)){
			//Create a Repeat Control
			ControlType rct  = _creator.create(8);
			rct.setLabel(GroupDisplayTypes.REPEAT_LITERAL.toString());
			rct.setDisplayType(GroupDisplayTypes.REPEAT_LITERAL.toString());
			paletteType.getControlTypes().add(rct);
		} else if(GroupDisplayTypes.TABS_LITERAL.toString().equals(displayType)){
			//Create a Switch Control (Tabs) with 3 tabs
			SwitchControlType swcot = (SwitchControlType)_creator.create(11);
			// Adds three cases labeled "Tab 0", "Tab 1" and "Tab 2", in that order.
			addTab(_creator,0,swcot);
			addTab(_creator,1,swcot);
			addTab(_creator,2,swcot);
			swcot.setLabel(GroupDisplayTypes.TABS_LITERAL.toString());
			swcot.setDisplayType(GroupDisplayTypes.TABS_LITERAL.toString());
			paletteType.getControlTypes().add(swcot);
		} else if (GroupDisplayTypes.PANEL_LITERAL.toString().equals(displayType)){
			ControlType pct = _creator.create(9);
			pct.setLabel(GroupDisplayTypes.PANEL_LITERAL.toString());
			pct.setDisplayType(GroupDisplayTypes.PANEL_LITERAL.toString());
			// The panel is given the SIX columns value, while link and trigger controls below use
			// THREE.
			pct.setColumns(Columns.SIX);
			paletteType.getControlTypes().add(pct);
		} else if(GroupDisplayTypes.TABLE_LITERAL.toString().equals(displayType)){
			// initTable adds the header, repeat and section, and configureControls later relies on
			// that structure.
			TableControlType tbct = (TableControlType) _creator.create(10);
			initTable(_creator, tbct);
			tbct.setLabel(GroupDisplayTypes.TABLE_LITERAL.toString());
			tbct.setDisplayType(GroupDisplayTypes.TABLE_LITERAL.toString());
			paletteType.getControlTypes().add(tbct);
		} else if(TextDisplayTypes.MESSAGE_LITERAL.toString().equals(displayType)) {
			ControlType oct1  = _creator.create(20);
			oct1.setLabel(TextDisplayTypes.MESSAGE_LITERAL.toString());
			oct1.getBindingType().setTypeDefinition(XSDSimpleTypes.getStringSimpleType());
			// The message control gets no border and no centering from its style.
			oct1.getStyle().setBorderStyle("none");
			oct1.getStyle().setCenter(false);
			oct1.setDisplayType(TextDisplayTypes.MESSAGE_LITERAL.toString());
			paletteType.getControlTypes().add(oct1);
		} else if(ContentDisplayTypes.LINK_LITERAL.toString().equals(displayType)) { 
			ControlType oct2  = _creator.create(23);
			oct2.setLabel(ContentDisplayTypes.LINK_LITERAL.toString());
			oct2.getBindingType().setTypeDefinition(XSDSimpleTypes.getStringSimpleType());
			oct2.setDisplayType(ContentDisplayTypes.LINK_LITERAL.toString());
			oct2.setColumns(Columns.THREE);
			oct2.getStyle().setNewLine(true);
			paletteType.getControlTypes().add(oct2);
		} else if(TriggerDisplayTypes.TRIGGER_LITERAL.toString().equals(displayType)) {
			//Create a Control with Trigger type
			ControlType tct  = _creator.create(26);
			tct.setLabel(TriggerDisplayTypes.TRIGGER_LITERAL.toString());
			tct.setDisplayType(TriggerDisplayTypes.TRIGGER_LITERAL.toString());
			tct.setColumns(Columns.THREE);
			tct.setUseDefaultDecorator(true);
			tct.getStyle().setNewLine(true);
			paletteType.getControlTypes().add(tct);
		} else if(TriggerDisplayTypes.UPLOAD_LITERAL.toString().equals(displayType)) {
			//Create an Upload Control
			ControlType uct = _creator.create(25);
			uct.setLabel(TriggerDisplayTypes.UPLOAD_LITERAL.toString());
			uct.setDisplayType(TriggerDisplayTypes.UPLOAD_LITERAL.toString());
			paletteType.getControlTypes().add(uct);
		} else if(TextDisplayTypes.SIGNATURE_LITERAL.toString().equals(displayType)) {
			ControlType oct2  = _creator.create(32);
			oct2.setLabel(TextDisplayTypes.SIGNATURE_LITERAL.toString());
			oct2.getBindingType().setTypeDefinition(XSDSimpleTypes.getStringSimpleType());
			oct2.setDisplayType(TextDisplayTypes.SIGNATURE_LITERAL.toString());
			paletteType.getControlTypes().add(oct2);
		} else if(ContentDisplayTypes.LINKED_FORM_VIEWER_LITERAL.toString().equals(displayType)) {
			ControlType lfct  = _creator.create(31);
			lfct.setLabel("Form Viewer");
			lfct.getBindingType().setTypeDefinition(XSDSimpleTypes.getStringSimpleType());
			lfct.setDisplayType(ContentDisplayTypes.LINKED_FORM_VIEWER_LITERAL.toString());
			paletteType.getControlTypes().add(lfct);
		} else if(TextDisplayTypes.PAGE_BREAK_LITERAL.toString().equals(displayType)) {
			ControlType pbct  = _creator.create(34);
			pbct.setLabel(TextDisplayTypes.PAGE_BREAK_LITERAL.toString());
			pbct.setDisplayType(TextDisplayTypes.PAGE_BREAK_LITERAL.toString());
			paletteType.getControlTypes().add(pbct);
		} else if(TextDisplayTypes.COMBO_BOX_LITERAL.toString().equals(displayType)) {
			ControlType cbox  = _creator.create(36);
			cbox.setLabel(TextDisplayTypes.COMBO_BOX_LITERAL.toString());
			cbox.setDisplayType(TextDisplayTypes.COMBO_BOX_LITERAL.toString());
			paletteType.getControlTypes().add(cbox);
		} else if(displayType.startsWith("C3_")) {
			initAndAddChart(_creator, paletteType, 100019, displayType);
		} else if(ChartDisplayTypes.DATA_TABLE.toString().equals(displayType)) {
			initAndAddChart(_creator, paletteType, 100020, displayType);
		}
	}
	
	/**
	 * Creates a chart control type from the given creator code, strips any "C3_" prefix from the
	 * display type, and uses the remaining name as both label and display type. For example,
	 * "C3_xyz" becomes "xyz".
	 */
	private static void initAndAddChart(
			ControlTypeCreator _creator, 
			GroupControlType paletteType,
			int chartControlType,
			String displayType) {

		ControlType chart = _creator.create(chartControlType);
		//remove beginning C3_ if present from the display type
		if(displayType.startsWith("C3_")) {
			// substring(3) drops exactly the three characters of "C3_".
			displayType = displayType.substring(3);
		}
		
		// Default configuration options are applied only when the creator returns a
		// C3ChartControlType. Other chart types get just a label and display type.
		if(chart instanceof C3ChartControlType) {
			//apply the default config options for this chart type
			((C3ChartControlType)chart).setDefaultConfigOptions(displayType);
		}
		chart.setLabel(displayType);
		chart.setDisplayType(displayType);
		paletteType.getControlTypes().add(chart);
	}

	/**
	 * Builds the table template: a header holding three label columns, and a repeat containing one
	 * section with three text inputs. Header labels and inputs are added in pairs, so column i has
	 * the header label "Col i" and an input labeled "Col i".
	 */
	private static void initTable(ControlTypeCreator _creator, TableControlType controlType) {
		controlType.getStyle().setBorderStyle("none");

		//set the table header
		TableHeaderControlType tableHeaderType = 
			(TableHeaderControlType) _creator.create(28);
		// The header is stored through its own setter and not among the table's child control
		// types. This leaves the repeat as the first child, which configureControls relies on.
		controlType.setTableHeaderType(tableHeaderType);

		//create the repeat
		RepeatControlType repeatType = 
			(RepeatControlType) _creator.create(8);
		repeatType.setLabel("Table Repeat");
		// The repeat must be the first child added to the table, because configureControls reads
		// index 0.
		controlType.getControlTypes().add(repeatType);
		repeatType.setDisplayType(GroupDisplayTypes.REPEAT_LITERAL.toString());

		//inside the Repeat create a single Section
		SectionControlType sectionType = (SectionControlType) 
			_creator.create(7);
		sectionType.setLabel("Contents");
		// The section must be the repeat's first child, for the same reason.
		repeatType.getControlTypes().add(sectionType);
		sectionType.setDisplayType(GroupDisplayTypes.SECTION_LITERAL.toString());

		//Create 3 header labels and 3 text Inputs inside the section
		addLabelToTableHeader(_creator, "Col 0", tableHeaderType);
		addInputToTable(_creator,0, sectionType);

		addLabelToTableHeader(_creator, "Col 1", tableHeaderType);
		addInputToTable(_creator, 1, sectionType);

		addLabelToTableHeader(_creator, "Col 2", tableHeaderType);
		addInputToTable(_creator,2, sectionType);
	}

	/**
	 * Appends a label type with the given text to the header's child types. This is the only
	 * public helper, and it can be called with any creator and header.
	 */
	public static void addLabelToTableHeader(
			ControlTypeCreator _creator,
			String label,
			TableHeaderControlType thct) {
		LabelControlType lct = (LabelControlType) 
			_creator.create(29);
		lct.setLabel(label);
		thct.getControlTypes().add(lct);
		lct.setDisplayType(TextDisplayTypes.LABEL_LITERAL.toString());
	}

	private static void addInputToTable(
			ControlTypeCreator _creator,
			int counter,
			SectionControlType sct
	){
		// Each input is a string-typed text field without a border, so the table rows appear as
		// plain cells.
		InputControlType ict = (InputControlType) _creator.create(16);
		ict.setLabel("Col "+counter);
		sct.getControlTypes().add(ict);
		ict.setDisplayType(TextDisplayTypes.TEXT_LITERAL.toString());
		ict.getStyle().setBorderStyle("none");
		ict.getBindingType().setTypeDefinition(XSDSimpleTypes.getStringSimpleType());
	}

	/**
	 * Appends one case labeled "Tab " plus the counter to the switch's case list and gives it the
	 * tab display type.
	 */
	private static void addTab(
			ControlTypeCreator _creator,
			int counter,
			SwitchControlType controlType) {

		ControlType swCaseType = _creator.create(12);
		swCaseType.setLabel("Tab "+counter);
		// The creator returns a ControlType, which is cast to SwitchCaseType before being added to
		// the switch's case list.
		controlType.getSwitchCaseTypes().add((SwitchCaseType)swCaseType);
		swCaseType.setDisplayType(GroupDisplayTypes.TAB_LITERAL.toString());
	}
}
