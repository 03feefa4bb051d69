/*
 * Builds a form type holding nested control types, a hand-made default form and four kinds of
 * action. It saves the form type as XML to a temporary file, loads it into a new resource set, and
 * checks that the loaded copy equals it. It then copies the loaded type with EcoreUtil and checks
 * that copy too. The default form's select control refers to a control type in the same tree, so
 * the test also checks that this reference comes back as the object at the same place after the
 * load and after the copy.
 */
package com.galranex.forms.form.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;
import org.junit.Test;

import com.galranex.forms.action.type.ActionTypePackage;
import com.galranex.forms.action.type.DocumentActionType;
import com.galranex.forms.action.type.DocumentActions;
import com.galranex.forms.action.type.ErrorActionType;
import com.galranex.forms.action.type.ErrorActions;
import com.galranex.forms.action.type.FormActionType;
import com.galranex.forms.action.type.FormActions;
import com.galranex.forms.action.type.URIActionType;
import com.galranex.forms.action.type.UriActions;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormPackage;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.SelectItem;

/**
 * A form type with a section, an input, a select with items, a repeat, its default form and its
 * document, form, URI and error actions survives an XML save and load, and a copy.
 */
public class FormTypeRoundTripTest {

	/**
	 * Looks up the EClass by name in the package and instantiates it. T is taken from the
	 * assignment target, so a name of another type fails with a ClassCastException at the caller.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends EObject> T create(EPackage p, String eClass) {
		return (T) EcoreUtil.create((EClass) p.getEClassifier(eClass));
	}

	/**
	 * Sets attributes the test reads back after loading: deploy state, width, the max length of
	 * 40, and the form action message.
	 */
	private static FormType formType() {
		FormTypePackage ft = FormTypePackage.eINSTANCE;
		FormType type = create(ft, "FormType");
		type.setId("_ft1");
		type.setName("Order");
		type.setDeployState(DeployState.PRODUCTION);
		type.setWidth(FormWidth.CUSTOM_LITERAL);
		type.setPrintable(false);

		GroupControlType root = create(ft, "GroupControlType");
		root.setId("_root");
		SectionControlType section = create(ft, "SectionControlType");
		section.setId("_section");
		section.setLabel("Customer");
		InputControlType input = create(ft, "InputControlType");
		input.setId("_name");
		input.setExtId("Name");
		input.setMaxLength(40);
		section.getControlTypes().add(input);
		SelectControlType select = create(ft, "SelectControlType");
		select.setId("_color");
		// The select owns its select item type, so that type is saved and compared as part of the
		// select.
		select.setSelectItemType((SelectItemType) create(ft, "SelectItemType"));
		RepeatControlType repeat = create(ft, "RepeatControlType");
		repeat.setId("_lines");
		InputControlType item = create(ft, "InputControlType");
		item.setId("_item");
		repeat.getControlTypes().add(item);
		// The root holds section, select and repeat at indexes 0, 1 and 2. The test reaches the
		// section at 0 and the select type at 1.
		root.getControlTypes().addAll(java.util.Arrays.asList(section, select, repeat));
		type.setRootControlType(root);

		// The default form is built by hand, not instantiated. Its select control's type points at
		// the select control type, which is a reference and not containment.
		Form form = create(FormPackage.eINSTANCE, "Form");
		form.setId("_form");
		form.setType(type);
		GroupControl rootControl = create(FormPackage.eINSTANCE, "GroupControl");
		rootControl.setId("_rootControl");
		SelectControl selectControl = create(FormPackage.eINSTANCE, "SelectControl");
		selectControl.setId("_colorControl");
		selectControl.setType(select);
		// Two items are created, with labels "RED" and "BLUE" and values "red" and "blue".
		for (String value : new String[] { "red", "blue" }) {
			SelectItem si = create(FormPackage.eINSTANCE, "SelectItem");
			si.setLabel(value.toUpperCase());
			si.setValue(value);
			selectControl.getSelectItems().add(si);
		}
		rootControl.getControls().add(selectControl);
		form.setRootControl(rootControl);
		type.setDefaultForm(form);

		ActionTypePackage at = ActionTypePackage.eINSTANCE;
		DocumentActionType doc = create(at, "DocumentActionType");
		// Index 1 picks the second literal of each action enum. The test only checks that the same
		// literal comes back.
		doc.setAction(DocumentActions.VALUES.get(1));
		doc.setUrl("http://localhost/doc");
		type.setDocumentAction(doc);
		FormActionType formAction = create(at, "FormActionType");
		formAction.setAction(FormActions.VALUES.get(1));
		formAction.setMessage("Thanks");
		type.setFormAction(formAction);
		URIActionType uri = create(at, "URIActionType");
		uri.setAction(UriActions.VALUES.get(1));
		type.setUriAction(uri);
		ErrorActionType error = create(at, "ErrorActionType");
		error.setAction(ErrorActions.VALUES.get(1));
		type.setErrorAction(error);
		return type;
	}

	@Test
	public void savedAndLoadedFormTypeKeepsItsContentAndACopyEqualsIt() throws Exception {
		FormType type = formType();
		// The temporary file is deleted when the JVM exits.
		File file = File.createTempFile("formtype", ".xml");
		file.deleteOnExit();
		ResourceSetImpl rs = new ResourceSetImpl();
		// "*" maps every file extension to the plain XML resource factory. It is registered
		// separately on each resource set because each set has its own registry.
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMLResourceFactoryImpl());
		Resource r = rs.createResource(URI.createFileURI(file.getAbsolutePath()));
		r.getContents().add(type);
		r.save(Collections.emptyMap());

		// A second resource set makes the load read the file, instead of returning the resource
		// already held in rs.
		ResourceSetImpl rs2 = new ResourceSetImpl();
		rs2.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMLResourceFactoryImpl());
		FormType loaded = (FormType) rs2.getResource(URI.createFileURI(file.getAbsolutePath()), true).getContents().get(0);

		// EcoreUtil.equals compares attributes, contained objects and references as structures,
		// not as object identity.
		assertTrue(EcoreUtil.equals(type, loaded));
		assertEquals(DeployState.PRODUCTION, loaded.getDeployState());
		assertEquals(FormWidth.CUSTOM_LITERAL, loaded.getWidth());
		SectionControlType section = (SectionControlType) loaded.getRootControlType().getControlTypes().get(0);
		assertEquals(40, ((InputControlType) section.getControlTypes().get(0)).getMaxLength());
		// Loading restores containment, so the section's container is the loaded root control
		// type.
		assertSame(loaded.getRootControlType(), section.eContainer());
		SelectControl select = (SelectControl) loaded.getDefaultForm().getRootControl().getControls().get(0);
		// The select control's type reference resolves to the loaded select control type at index
		// 1, not to the original one.
		assertSame(loaded.getRootControlType().getControlTypes().get(1), select.getType());
		assertEquals("blue", select.getSelectItems().get(1).getValue());
		assertEquals(DocumentActions.VALUES.get(1), loaded.getDocumentAction().getAction());
		assertEquals(UriActions.VALUES.get(1), loaded.getUriAction().getAction());
		assertEquals(ErrorActions.VALUES.get(1), loaded.getErrorAction().getAction());
		assertEquals("Thanks", loaded.getFormAction().getMessage());

		// EcoreUtil.copy copies the whole contained tree and points references inside it at the
		// copies. The copied select control therefore refers to the copied control type.
		FormType copy = EcoreUtil.copy(loaded);
		assertTrue(EcoreUtil.equals(loaded, copy));
		assertSame(copy.getRootControlType().getControlTypes().get(1),
				((SelectControl) copy.getDefaultForm().getRootControl().getControls().get(0)).getType());
	}
}
