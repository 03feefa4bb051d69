/*
 * Checks three helpers that walk a control tree. The repeat analyzer marks repeats valid or
 * invalid against their binding's occurrence bounds, and the test expects that result to carry up
 * to the enclosing repeat. The submit finder is tried with and without its visibility filter, and
 * the controls cache looks up controls by their type's extId. Each test builds a small tree by
 * hand and asserts on the helper's answer.
 */
package com.galranex.forms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.galranex.forms.form.instance.Binding;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.impl.InputControlImpl;
import com.galranex.forms.form.instance.impl.RepeatControlImpl;
import com.galranex.forms.form.instance.impl.SectionControlImpl;
import com.galranex.forms.form.instance.impl.SubmitControlImpl;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormTypeFactory;

public class FormRepeatsUtilTest {

	/**
	 * Builds a repeat whose binding has the given min and max occurrences and that holds the given
	 * number of empty sections as items; the bounds are cast to short, so callers keep to that
	 * range.
	 */
	private static RepeatControl repeat(int min, int max, int items) {
		RepeatControl r = new RepeatControlImpl();
		Binding b = new com.galranex.forms.form.instance.impl.BindingImpl();
		b.setMinOccurs((short) min);
		b.setMaxOccurs((short) max);
		r.setBinding(b);
		for (int i = 0; i < items; i++) {
			r.getControls().add(new SectionControlImpl());
		}
		return r;
	}

	@Test
	public void nestedRepeatWithinItsOccurrencesMakesTheOuterRepeatValidAgain() {
		// The outer repeat has one item, which meets its min of 1, so its validity here rests on
		// the inner repeat; three items against the inner max of 2 are expected to make both
		// repeats invalid.
		RepeatControl outer = repeat(1, -1, 1);
		RepeatControl inner = repeat(1, 2, 3);
		((GroupControl) outer.getControls().get(0)).getControls().add(inner);
		GroupControl root = FormFactory.eINSTANCE.createGroupControl();
		root.getControls().add(outer);

		new FormRepeatsUtil().new RepeatsInGroupAnalyzer().analyzeGroupControl(root);
		assertFalse(inner.isValid());
		assertFalse(outer.isValid());

		// Removing one item leaves two, within 1..2, and the analyzer is run again so the validity
		// flags reflect the new item count.
		inner.getControls().remove(2);
		new FormRepeatsUtil().new RepeatsInGroupAnalyzer().analyzeGroupControl(root);
		assertTrue(inner.isValid());
		assertTrue(outer.isValid());
	}

	@Test
	public void submitFinderSkipsHiddenSubmitsWhenAskedForVisibleOnes() {
		GroupControl root = FormFactory.eINSTANCE.createGroupControl();
		Control shown = new SubmitControlImpl();
		Control hidden = new SubmitControlImpl();
		hidden.setVisible(false);
		GroupControl section = new SectionControlImpl();
		section.getControls().add(hidden);
		section.getControls().add(new InputControlImpl());
		root.getControls().add(section);
		root.getControls().add(shown);

		// The hidden submit sits inside a section, so the finder must search nested groups; with
		// true only the visible top-level submit is returned, with false both are.
		List<Control> visible = new SubmitFinder(true).findSubmits(root);
		assertEquals(1, visible.size());
		assertEquals(shown, visible.get(0));
		assertEquals(2, new SubmitFinder(false).findSubmits(root).size());
	}

	@Test
	public void controlsCacheFollowsControlsAddedToTheTree() {
		ControlType type = (ControlType) FormTypeFactory.eINSTANCE.createGroupControlType();
		type.setExtId("address");
		GroupControl root = FormFactory.eINSTANCE.createGroupControl();
		GroupControl a = new SectionControlImpl();
		a.setType(type);
		root.getControls().add(a);

		// adapt is called again for each lookup; the count of two shows that a section added
		// later, under a control that was already counted, is found, and an unknown extId gives an
		// empty list, not null.
		assertEquals(1, ControlsCache.adapt(root).getControls("address").size());
		GroupControl b = new SectionControlImpl();
		b.setType(type);
		a.getControls().add(b);
		assertEquals(2, ControlsCache.adapt(root).getControls("address").size());
		assertTrue(ControlsCache.adapt(root).getControls("other").isEmpty());
	}
}
