package com.galranex.ecore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

/**
 * Walks an EObject containment tree depth first and drives an {@link EVisitor} over it.
 * <p>
 * For each object: visitIn (its result is the object's state and the parent state of its
 * children), then the children, reference by reference in the order of the object's EClass
 * features and in list order, then visitOut (its non-null result joins the parent's child
 * states). The root is always visited; below it the {@link ETraversorStrategy} chooses the
 * references and objects, and the optional {@link ETraversorCriteria} can leave out more
 * subtrees. Only containment references are followed, never container or cross references.
 * <p>
 * A traversor keeps no state between calls of {@link #traverse(EObject, Object)}, so it can
 * traverse several roots one after the other.
 *
 * @param <T> the type of the states passed between the visits
 */
public class ETraversor<T> {

	private final EVisitor<T> visitor;
	private final ETraversorStrategy strategy;
	private final ETraversorCriteria<?> criteria;

	/**
	 * A traversor that walks the whole containment tree.
	 */
	public ETraversor(EVisitor<T> visitor) {
		this(visitor, null, null);
	}

	/**
	 * @param strategy null for the whole containment tree
	 */
	public ETraversor(EVisitor<T> visitor, ETraversorStrategy strategy) {
		this(visitor, strategy, null);
	}

	/**
	 * @param strategy null for the whole containment tree
	 * @param criteria null for none
	 */
	public ETraversor(EVisitor<T> visitor, ETraversorStrategy strategy, ETraversorCriteria<?> criteria) {
		this.visitor = visitor;
		this.strategy = strategy != null ? strategy : new ETraversorStrategy();
		this.criteria = criteria;
	}

	/**
	 * Traverses the tree below root (root included).
	 *
	 * @param root the first object visited; null visits nothing
	 * @param parentState the parent state given to visitIn of the root
	 * @return what visitOut of the root returned; null for a null root
	 * @throws RuntimeException a checked exception thrown by a visit method, as its cause;
	 *         unchecked exceptions and errors pass unchanged
	 */
	public Object traverse(EObject root, T parentState) {
		if (root == null) {
			return null;
		}
		try {
			return visit(root, parentState);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Traversal with " + visitor.getClass().getName()
					+ " failed: " + e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private Object visit(EObject obj, T parentState) throws Exception {
		EVisitorContext<T> ctx = new EVisitorContext<T>(parentState);
		T state = (T) visitor.dispatchVisitIn(obj, ctx);
		ctx.setState(state);

		for (EReference ref : obj.eClass().getEAllContainments()) {
			if (ref.isDerived() || !strategy.traverseReference(obj, ref)) {
				continue;
			}
			for (EObject child : children(obj, ref)) {
				if (child == null || !strategy.traverseObject(child)
						|| (criteria != null && !criteria.accept(child))) {
					continue;
				}
				Object childState = visit(child, state);
				if (childState != null) {
					ctx.addChildState((T) childState);
				}
			}
		}

		return visitor.dispatchVisitOut(obj, ctx);
	}

	/**
	 * @return a copy of the objects the reference holds, so visitors may change the tree
	 */
	@SuppressWarnings("unchecked")
	private static List<EObject> children(EObject obj, EReference ref) {
		Object value = obj.eGet(ref);
		if (value == null) {
			return Collections.emptyList();
		}
		if (ref.isMany()) {
			return new ArrayList<EObject>((List<EObject>) value);
		}
		return Collections.singletonList((EObject) value);
	}
}
