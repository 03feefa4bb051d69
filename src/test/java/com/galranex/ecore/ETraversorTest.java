/*
 * Builds a small control tree, runs ETraversor with VISIT_CONTROL_STRATEGY and a recording
 * visitor, and checks the order of the calls, the parent state each call sees, and the traversal's
 * result. What visitIn returns for an object becomes the parent state of its children, and the
 * state passed to traverse is the root's parent state.
 */
package com.galranex.ecore;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.Test;

import com.galranex.forms.form.instance.Binding;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.FormPackage;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.InputControl;

/**
 * The traversal visits a control tree depth first, each object in before its children and out
 * after them, following only what its strategy follows, and dispatches to the visitor's most
 * specific typed method.
 */
public class ETraversorTest {

	/**
	 * The unchecked cast lets callers assign the result to GroupControl or InputControl directly;
	 * SectionControl is assigned to a GroupControl, and the expected "group:section" shows it
	 * takes the GroupControl method.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends EObject> T control(String eClass, String id) {
		Control c = (Control) EcoreUtil.create((EClass) FormPackage.eINSTANCE.getEClassifier(eClass));
		c.setId(id);
		return (T) c;
	}

	/** Records the visits; group controls and other controls go to different typed methods. */
	public static class Recorder extends EVisitor<String> {
		final List<String> visits = new ArrayList<String>();

		/**
		 * The returned id becomes the parent state for this group's children, as in
		 * "in:a<section".
		 */
		public String visitIn(GroupControl group, EVisitorContext<String> ctx) {
			visits.add("group:" + group.getId() + "<" + ctx.getParentState());
			return group.getId();
		}

		public String visitIn(Control control, EVisitorContext<String> ctx) {
			visits.add("in:" + control.getId() + "<" + ctx.getParentState());
			return control.getId();
		}

		/**
		 * Any visit here would add an "other:" entry; none is expected, so the binding on a is
		 * never handed to the visitor.
		 */
		@Override
		public Object visitIn(EObject other, EVisitorContext<String> ctx) {
			visits.add("other:" + other.eClass().getName());
			return null;
		}

		/**
		 * Only a Control overload exists for leaving, so groups leave through it too: out:section,
		 * out:root.
		 */
		public String visitOut(Control control, EVisitorContext<String> ctx) {
			visits.add("out:" + control.getId());
			return control.getId();
		}
	}

	@Test
	public void controlsAreVisitedDepthFirstAndOtherContentIsSkipped() {
		GroupControl root = control("GroupControl", "root");
		GroupControl section = control("SectionControl", "section");
		InputControl a = control("InputControl", "a");
		// Gives the tree content that is not a control, which the strategy must skip.
		a.setBinding((Binding) EcoreUtil.create((EClass) FormPackage.eINSTANCE.getEClassifier("Binding")));
		section.getControls().add(a);
		InputControl b = control("InputControl", "b");
		root.getControls().add(section);
		root.getControls().add(b);

		Recorder recorder = new Recorder();
		Object result = new ETraversor<String>(recorder, ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(root, "top");

		assertEquals("[group:root<top, group:section<root, in:a<section, out:a, out:section, in:b<root, out:b, out:root]",
				recorder.visits.toString());
		// Both root's visitIn and its visitOut return "root", so this assertion does not tell
		// which of them supplies the result.
		assertEquals("root", result);
	}
}
