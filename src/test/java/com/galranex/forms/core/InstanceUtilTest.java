/*
 * Checks InstanceUtil.allInstancesOf on a tree of group controls whose types are two separate type
 * objects of one class.
 */
package com.galranex.forms.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.GroupControlType;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class InstanceUtilTest {

	/** All instances of the type under the root, the root included, in document order. */
	@Test
	public void allInstancesOfTypeUnderRoot() {
		GroupControlType t = FormTypeFactory.eINSTANCE.createGroupControlType();
		GroupControlType other = FormTypeFactory.eINSTANCE.createGroupControlType();
		Form form = FormFactory.eINSTANCE.createForm();
		// Tree: root(other) holds a(t) and b(other), and b holds c(t). So from the form, t yields
		// a, c; from b only c; from a only a itself; other yields root, b.
		GroupControl root = group(other);
		form.setRootControl(root);
		GroupControl a = group(t);
		GroupControl b = group(other);
		GroupControl c = group(t);
		root.getControls().addAll(Arrays.asList(a, b));
		b.getControls().add(c);

		assertEquals(Arrays.<Instance>asList(a, c), InstanceUtil.allInstancesOf(t, form));
		assertEquals(Arrays.<Instance>asList(c), InstanceUtil.allInstancesOf(t, b));
		assertEquals(Arrays.<Instance>asList(a), InstanceUtil.allInstancesOf(t, a));
		assertEquals(Arrays.<Instance>asList(root, b), InstanceUtil.allInstancesOf(other, form));
		// A new type of the same class matches nothing, so instances match by type object, not by
		// class; a null type gives an empty list.
		assertEquals(Collections.emptyList(), InstanceUtil.allInstancesOf(FormTypeFactory.eINSTANCE.createGroupControlType(), form));
		assertTrue(InstanceUtil.allInstancesOf(null, form).isEmpty());
	}

	private static GroupControl group(GroupControlType type) {
		GroupControl g = FormFactory.eINSTANCE.createGroupControl();
		g.setType(type);
		return g;
	}
}
