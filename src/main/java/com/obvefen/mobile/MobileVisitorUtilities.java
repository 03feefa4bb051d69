package com.obvefen.mobile;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.PageBreakControl;
import com.galranex.forms.form.instance.SubmitControl;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.SwitchControl;
import com.galranex.forms.form.instance.VirtualControl;
import com.galranex.forms.form.instance.util.MobileFormValidAnalyzer;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.GroupDisplayTypes;
import com.galranex.forms.form.type.PageBreakControlType;
import com.galranex.forms.form.type.SwitchCaseType;
import com.galranex.forms.form.type.SwitchControlType;
import com.galranex.forms.form.type.VirtualControlType;
import com.galranex.forms.form.type.util.ControlTypeCreator;

import java.util.ArrayList;
import java.util.List;

public class MobileVisitorUtilities {
	/**
	 * The DefaultMobileFormGenerator is used to build default the phone and tablet form
	 * definitions for a form type. It checks for existing mobile pageBreak controls.
	 * If they exist it uses them to set the page breaks, otherwise all controls
	 * are placed on a single page. The two main flavors of default form generation are
	 *   generateDefaultPhoneForm(FormType ft)
	 *     and
	 *   generateDefaultTabletForm(FormType ft)
	 * 
	 */
	
	public class DefaultMobileFormGenerator extends EVisitor<Control> {
		/**
		 * Each public entry point sets this before calling generateForm, and it is read throughout
		 * that call. One instance must therefore not build two forms at once.
		 */
		private boolean generatingTablet = false;
		
		public void generateDefaultPhoneForm(FormType ft) {
			GroupControlType gct = FormTypeFactory.eINSTANCE.createGroupControlType();
			ft.setPhoneRootControlType(gct);
			GroupControl gc = FormFactory.eINSTANCE.createGroupControl();
			gc.setType(gct);
			gc.setId("phone-root-control");
			ft.getDefaultForm().setPhoneRootControl(gc);
			
			// build default phone form
			generatingTablet = false;
			generateForm(ft, gc);
		}
		
		public void generateDefaultTabletForm(FormType ft) {
			GroupControlType gct = FormTypeFactory.eINSTANCE.createGroupControlType();
			ft.setTabletRootControlType(gct);
			GroupControl gc = FormFactory.eINSTANCE.createGroupControl();
			gc.setType(gct);
			gc.setId("tablet-root-control");
			ft.getDefaultForm().setTabletRootControl(gc);
			
			// build default tablet form
			generatingTablet = true;
			generateForm(ft, gc);
		}
		
		/**
		 * Builds the root, then one tabs switch, then one case per non-empty page. Submit controls
		 * are added to the root after the switch, so they sit outside every page.
		 */
		private void generateForm(FormType ft, GroupControl gc) {
			GroupControlType gct = (GroupControlType) gc.getType();
			SwitchControlType swcot = FormTypeFactory.eINSTANCE.createSwitchControlType();
			swcot.setLabel(GroupDisplayTypes.TABS_LITERAL.toString());
			// set display type to the same as the label
			swcot.setDisplayType(GroupDisplayTypes.TABS_LITERAL.toString());
			ControlTypeCreator.initControlType(swcot);
			gct.getControlTypes().add(swcot);
			SwitchControl swco = FormFactory.eINSTANCE.createSwitchControl();
			swco.setType(swcot);
			gc.getControls().add(swco);
			
			List<List<Control>> pages = new ArrayList<List<Control>>(1);
			List<Control> submits = new ArrayList<Control>(1);
			
			boolean manual = false;
			
			// check for manual page breaks
			for (Control c : ft.getDefaultForm().getRootControl().getControls()) {
				if (c.getType() instanceof PageBreakControlType) {
					PageBreakControlType ct = (PageBreakControlType) c.getType();
					// use manual page breaks if the break applies to the device being built
					if ((generatingTablet && ct.isTabletBreak()) || (!generatingTablet && ct.isPhoneBreak())) {
						manual = true;
						break;
					}
				}
				if (c.getType() instanceof SwitchControlType) {
					// check for manual page breaks inside switch controls
					SwitchControlType sct = (SwitchControlType) c.getType();
					for (SwitchCaseType swct : sct.getSwitchCaseTypes()) {
						if (!swct.getControlTypes().isEmpty() && swct.getControlTypes().get(0) instanceof PageBreakControlType) {
							PageBreakControlType ct = (PageBreakControlType) swct.getControlTypes().get(0);
							// use manual page breaks if the break applies to the device being built
							if ((generatingTablet && ct.isTabletBreak()) || (!generatingTablet && ct.isPhoneBreak())) {
								manual = true;
								break;
							}
						}
					}
				}
			}
			
			if (manual) {
				// process manual page breaks
				List<Control> curPage = new ArrayList<Control>();
				pages.add(curPage);
				// Page-break controls are never placed themselves, including those meant for the
				// other device.
				for (Control c : ft.getDefaultForm().getRootControl().getControls()) {
					if (c.getType() instanceof PageBreakControlType) {
						PageBreakControlType ct = (PageBreakControlType) c.getType();
						// start a new page if the break applies to the device being built
						if ((generatingTablet && ct.isTabletBreak()) || (!generatingTablet && ct.isPhoneBreak())) {
							// create a new page
							curPage = new ArrayList<Control>();
							pages.add(curPage);
						}
						// don't visit the pageBreakControl
						continue;
					}
					
					if (c instanceof SwitchControl) {
						// if PageBreakControl inside a switch case
						// swap switch case with page.
						boolean pageBreak = false;
						// Once any case of this switch starts with a break for this device, the
						// switch itself is left out and its cases are placed: each such case
						// starts a page (through getCurPage), the other cases go on the page in use.
						List<Control> casesBefore = new ArrayList<Control>();
						for (SwitchCase sc : ((SwitchControl) c).getSwitchCases()) {
							if (!sc.getControls().isEmpty() && sc.getControls().get(0) instanceof PageBreakControl) {
								PageBreakControl pc = (PageBreakControl) sc.getControls().get(0);
								PageBreakControlType pct = (PageBreakControlType) pc.getType();
								if ((generatingTablet && pct.isTabletBreak()) || (!generatingTablet && pct.isPhoneBreak())) {
									if (!pageBreak)
										curPage.addAll(casesBefore);
									pageBreak = true;
									curPage = getCurPage(pages, curPage);
									curPage.add(sc);
									continue;
								}
							}
							(pageBreak ? curPage : casesBefore).add(sc);
						}
						
						if (!pageBreak) {
							// just add the switch to the current page.
							curPage.add(c);
						}
					} else if (c instanceof SubmitControl) {
						// submit buttons are placed at the end of the form, outside the pages.
						submits.add(c);
					} else {
						curPage.add(c);
					}
				}
			} else {
				// put all controls on a single page
				List<Control> curPage = new ArrayList<Control>();
				pages.add(curPage);
				for (Control c : ft.getDefaultForm().getRootControl().getControls()) {
					if (c instanceof SubmitControl) {
						// submit buttons are placed at the end of the form, outside the pages.
						submits.add(c);
					} else {
						curPage.add(c);
					}
				}
			}
			
			// build the pages on the form.
			for (List<Control> page : pages) {
				if (page.isEmpty()) {
					continue;
				}
				// The label uses the page's position in pages, skipped empty pages included: with
				// pages [empty, A, B] the tabs read Page1 and Page2. indexOf compares contents, so
				// two pages holding equal controls share the first one's label.
				SwitchCase swCase = makeCase(swcot, swco, "Page" + pages.indexOf(page));
				// visit each control on the page
				for (Control c : page) {
					// The current SwitchCase becomes the parent state, and visitIn casts it to
					// GroupControl.
					ETraversor trav = new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_STRATEGY);
					trav.traverse(c, swCase);
				}
			}
			
			if (!submits.isEmpty()) {
				// now visit the root submit button(s), if any
				for (Control c : submits) {
					ETraversor trav = new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_STRATEGY);
					trav.traverse(c, gc);
				}
			}
			
			// Validation runs for the device just built, before the first page is selected.
			MobileFormValidAnalyzer.validateForm(ft.getDefaultForm(), generatingTablet);
			
			// Select the first page so only it is displayed.
			if (!swco.getSwitchCases().isEmpty()) {
				swco.getSwitchCases().get(0).setSelected(true);
			}
		}

		/**
		 * Returns curPage if it is empty; otherwise appends a fresh page and returns that. The
		 * caller's own curPage variable is not reassigned, so the caller must assign the returned
		 * page itself.
		 */
		public List<Control> getCurPage(List<List<Control>> pages, List<Control> curPage) {
			if (!curPage.isEmpty()) {
				// have controls on the current page, so ensure a new page starts
				curPage = new ArrayList<Control>();
				pages.add(curPage);
			}
			return curPage;
		}

		/**
		 * Adds the case type to the switch type and the case to the switch, keeping the type and
		 * instance trees parallel.
		 */
		public SwitchCase makeCase(SwitchControlType swcot, SwitchControl swco, String label) {
			SwitchCaseType swCaseType = FormTypeFactory.eINSTANCE.createSwitchCaseType();
			swCaseType.setLabel(label);
			swcot.getSwitchCaseTypes().add(swCaseType);
			// each page is displayed as a tab
			swCaseType.setDisplayType(GroupDisplayTypes.TAB_LITERAL.toString());
			SwitchCase swCase = FormFactory.eINSTANCE.createSwitchCase();
			swCase.setType(swCaseType);
			swco.getSwitchCases().add(swCase);
			
			return swCase;
		}
		
		/**
		 * Wraps c in a VirtualControl under the parent group and adds a matching
		 * VirtualControlType to the parent's type. The parent state must be a GroupControl, which
		 * is why both the root group and each SwitchCase are passed in that role.
		 */
		public GroupControl visitIn(Control c, EVisitorContext<GroupControl> ctx) {
			VirtualControlType vct = FormTypeFactory.eINSTANCE.createVirtualControlType();
			vct.setControlType(c.getType());
			((GroupControlType)ctx.getParentState().getType()).getControlTypes().add(vct);
			VirtualControl vc = FormFactory.eINSTANCE.createVirtualControl();
			vc.setControl(c);
			vc.setType(vct);
			ctx.getParentState().getControls().add(vc);
			
			// return the virtual control for any children to be added to
			return vc;
		}
	}

}
