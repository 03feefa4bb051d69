/*
 * Builds a document type with the imported helpers (name, plus an address holding street and city)
 * and an empty form. It then asks FormsUtil.makeControlsForNodeType for controls for the address
 * node. The result is expected to be one group under the form's root, bound to the address
 * element, with one bound control per child that shows the element's value. The form type gains
 * both the new control type and the document type. The same call for city is refused once address
 * repeats.
 */
package com.galranex.forms.util;

import static com.galranex.forms.document.type.util.DocumentTypeMerginatorTest.complex;
import static com.galranex.forms.document.type.util.DocumentTypeMerginatorTest.docType;
import static com.galranex.forms.document.type.util.DocumentTypeMerginatorTest.simple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.util.DocumentInstantiator;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.util.FormInstantiator;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.util.ControlTypeCreator;

public class FormsUtilNodeControlsTest {

	@Test
	public void complexNodeGivesAGroupWithABoundControlPerChild() {
		DocumentType dt = docType("dt", simple("name", "name"),
				complex("addr", "address", simple("street", "street"), simple("city", "city")));
		// address is the root's second particle and city is the second particle inside address,
		// matching the helper arguments above.
		ComplexElementType addrType = (ComplexElementType) ((ComplexElementType) dt.getRootElementType()).getModelGroupType().getParticleTypes().get(1);
		NodeType cityType = addrType.getModelGroupType().getParticleTypes().get(1);

		FormType ft = FormTypeFactory.eINSTANCE.createFormType();
		ft.setId("ft");
		ft.setRootControlType((GroupControlType) ControlTypeCreator.initControlType(FormTypeFactory.eINSTANCE.createGroupControlType()));
		Form form = FormInstantiator.newInstance(ft);
		Document doc = DocumentInstantiator.newInstance(dt);
		ComplexElement address = (ComplexElement) ((ComplexElement) doc.getRootElement()).getChildElements().get(1);
		SimpleElement city = (SimpleElement) address.getChildElements().get(1);
		// Set before the controls are made, so the city control is expected to load it.
		city.getValues().get(0).setValue("Rome");
		// Adding the document to the form's set is what lets findDocumentInstance find an instance
		// of dt.
		form.getDocumentSet().getDocuments().add(doc);

		List<Control> controls = FormsUtil.makeControlsForNodeType(addrType, form, ft,
				FormsUtil.findDocumentInstance(form, dt), false);

		assertEquals(1, controls.size());
		GroupControl group = (GroupControl) controls.get(0);
		assertSame(form.getRootControl(), group.getParentControl());
		assertSame(group.getType(), ft.getRootControlType().getControlTypes().get(0));
		assertSame(address, group.getBinding().getNodes().get(0));
		assertEquals(2, group.getControls().size());
		Control cityControl = group.getControls().get(1);
		assertSame(cityType, cityControl.getType().getBindingType().getNodeType());
		assertSame(city, cityControl.getBinding().getNodes().get(0));
		assertSame(address.getChildElements().get(0), group.getControls().get(0).getBinding().getNodes().get(0));
		assertEquals(Collections.singletonList("Rome"), cityControl.getValues());
		assertTrue(ft.getBindingDocumentTypes().contains(dt));

		// a node inside a repeating element cannot stand alone
		addrType.setMaxOccurs(-1);
		try {
			// doc is passed directly here rather than through findDocumentInstance; it is the same
			// document added above.
			FormsUtil.makeControlsForNodeType(cityType, form, ft, doc, false);
			// Reached only when no exception was thrown; the catch below takes only
			// IllegalGenerationException, so this error fails the test.
			throw new AssertionError("expected IllegalGenerationException");
		} catch (IllegalGenerationException expected) {
		}
	}
}
