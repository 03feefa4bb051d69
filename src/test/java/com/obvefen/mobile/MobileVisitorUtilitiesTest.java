/*
 * Builds a form type by hand: a root group holding an input and then a switch, whose first case
 * starts with a phone page break followed by an input and whose second case holds one input. The
 * test instantiates it as the default form, runs the default phone form generator and reads the
 * phone root's first control as a switch whose cases are pages. It asserts two pages: the first
 * holds the top input, and the second holds both switch cases, each reached through the
 * VirtualControl that wraps it.
 */
package com.obvefen.mobile;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.junit.Test;

import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.SwitchControl;
import com.galranex.forms.form.instance.VirtualControl;
import com.galranex.forms.form.instance.util.FormInstantiator;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.FormTypePackage;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.PageBreakControlType;
import com.galranex.forms.form.type.SwitchCaseType;
import com.galranex.forms.form.type.SwitchControlType;
import com.galranex.forms.form.type.util.ControlTypeCreator;

/** The phone layout made from a form's page breaks. */
public class MobileVisitorUtilitiesTest {

	/**
	 * Creates an EMF object of the given EClass through the factory and initialises it with
	 * ControlTypeCreator; the unchecked cast lets the caller choose the type, so passing the wrong
	 * EClass fails with a ClassCastException at the assignment.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends ControlType> T type(EClass ec) {
		return (T) ControlTypeCreator.initControlType((ControlType) FormTypeFactory.eINSTANCE.create(ec));
	}

	@Test
	public void aSwitchWhoseFirstCaseBreaksThePagePlacesEveryCase() {
		FormTypePackage p = FormTypePackage.eINSTANCE;
		FormType ft = FormTypeFactory.eINSTANCE.createFormType();
		GroupControlType root = type(p.getGroupControlType());
		ft.setRootControlType(root);
		root.getControlTypes().add(type(p.getInputControlType()));
		SwitchControlType sw = type(p.getSwitchControlType());
		SwitchCaseType first = type(p.getSwitchCaseType());
		PageBreakControlType pageBreak = type(p.getPageBreakControlType());
		pageBreak.setPhoneBreak(true);
		first.getControlTypes().add(pageBreak);
		first.getControlTypes().add(type(p.getInputControlType()));
		SwitchCaseType second = type(p.getSwitchCaseType());
		second.getControlTypes().add(type(p.getInputControlType()));
		sw.getSwitchCaseTypes().add(first);
		sw.getSwitchCaseTypes().add(second);
		root.getControlTypes().add(sw);
		Form form = FormInstantiator.newInstance(ft);
		// The generator receives only the form type, yet the phone root is read from this form, so
		// the form is set as the type's default form first.
		ft.setDefaultForm(form);
		Control top = form.getRootControl().getControls().get(0);
		List<SwitchCase> cases = ((SwitchControl) form.getRootControl().getControls().get(1)).getSwitchCases();

		// DefaultMobileFormGenerator is an inner class, so an outer MobileVisitorUtilities
		// instance is needed to create it.
		new MobileVisitorUtilities().new DefaultMobileFormGenerator().generateDefaultPhoneForm(ft);

		List<List<Control>> pages = new ArrayList<List<Control>>();
		for (SwitchCase page : ((SwitchControl) form.getPhoneRootControl().getControls().get(0)).getSwitchCases()) {
			List<Control> placed = new ArrayList<Control>();
			for (Control vc : page.getControls()) {
				// Unwrapping each VirtualControl lets the expected list compare the very controls
				// of the instance.
				placed.add(((VirtualControl) vc).getControl());
			}
			pages.add(placed);
		}
		assertEquals(Arrays.asList(Arrays.asList(top), Arrays.asList(cases.get(0), cases.get(1))), pages);
	}
}
