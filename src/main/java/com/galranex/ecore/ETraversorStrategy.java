package com.galranex.ecore;

import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Decides which part of the containment tree an {@link ETraversor} walks. The traversor always
 * visits the root it is given; below it, it asks {@link #traverseReference(EObject,
 * EStructuralFeature)} for each containment reference of an object it has visited (in the order
 * of the object's EClass features) and, for each object held by an accepted reference,
 * {@link #traverseObject(EObject)}. Objects not accepted are neither visited nor descended into.
 * <p>
 * The default strategy walks every containment reference. The constants walk only the references
 * that hold objects of the named model types, e.g. {@link #VISIT_CONTROL_STRATEGY} goes from a
 * Form to its root control and from each control to its child controls, but not into bindings or
 * select items. Callers can override traverseReference, typically to follow only references
 * whose declared type is a given model type, or to prune below objects seen in visitIn.
 */
public class ETraversorStrategy {

	/** Controls (form.instance.Control) below the root. */
	public static final ETraversorStrategy VISIT_CONTROL_STRATEGY =
			new TypeStrategy(Control.class);

	/** Controls and forms (form.instance.Control and Form) below the root. */
	public static final ETraversorStrategy VISIT_CONTROL_AND_FORM_STRATEGY =
			new TypeStrategy(Control.class, Form.class);

	/** Control types (form.type.ControlType) below the root. */
	public static final ETraversorStrategy VISIT_CONTROL_TYPE_STRATEGY =
			new TypeStrategy(ControlType.class);

	/** Control types and form types (form.type.ControlType and FormType) below the root. */
	public static final ETraversorStrategy VISIT_CONTROL_TYPE_AND_FORMTYPE_STRATEGY =
			new TypeStrategy(ControlType.class, FormType.class);

	/** Elements of a document (document.instance.Element), without attributes and values. */
	public static final ETraversorStrategy VISIT_ELEMENTS_STRATEGY =
			new TypeStrategy(Element.class);

	/** Nodes of a document (document.instance.Node): elements, attributes and values. */
	public static final ETraversorStrategy VISIT_NODE_STRATEGY =
			new TypeStrategy(Node.class);

	/** Node types of a document type (document.type.NodeType). */
	public static final ETraversorStrategy VISIT_NODE_TYPE_STRATEGY =
			new TypeStrategy(NodeType.class);

	/**
	 * Asked, after visitIn of obj, for each containment reference of obj.
	 *
	 * @param obj the object whose reference it is
	 * @param feature the containment reference
	 * @return true to visit the objects the reference holds; by default true for every
	 *         containment reference
	 */
	public boolean traverseReference(EObject obj, EStructuralFeature feature) {
		return feature instanceof EReference && ((EReference) feature).isContainment();
	}

	/**
	 * Asked for each object held by an accepted reference, before it is visited.
	 *
	 * @param obj the object
	 * @return true to visit obj and its subtree; by default always true
	 */
	public boolean traverseObject(EObject obj) {
		return true;
	}

	/**
	 * Walks the containment references that can hold objects of the given types, and visits only
	 * the objects that are instances of one of them.
	 */
	private static final class TypeStrategy extends ETraversorStrategy {
		private final Class<?>[] types;

		TypeStrategy(Class<?>... types) {
			this.types = types;
		}

		@Override
		public boolean traverseReference(EObject obj, EStructuralFeature feature) {
			if (!super.traverseReference(obj, feature)) {
				return false;
			}
			Class<?> declared = feature.getEType().getInstanceClass();
			if (declared == null) {
				// no Java type known: decided object by object
				return true;
			}
			for (Class<?> type : types) {
				// a reference declared with a subtype, or with a supertype that may hold one
				if (type.isAssignableFrom(declared) || declared.isAssignableFrom(type)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean traverseObject(EObject obj) {
			for (Class<?> type : types) {
				if (type.isInstance(obj)) {
					return true;
				}
			}
			return false;
		}
	}
}
