package com.galranex.ecore;

import java.util.ArrayList;
import java.util.List;

/**
 * What an {@link EVisitor} sees of the traversal while it visits one object. The
 * {@link ETraversor} creates one context per visited object and hands the same context to
 * visitIn and to visitOut of that object.
 * <ul>
 * <li>{@link #getParentState()}: what visitIn of the parent returned (for the root: the state
 * given to {@link ETraversor#traverse(org.eclipse.emf.ecore.EObject, Object)}).</li>
 * <li>{@link #getState()}: what visitIn of this object returned (null inside visitIn).</li>
 * <li>{@link #getChildStates()}: the non-null results of visitOut of the children, in visiting
 * order (empty inside visitIn).</li>
 * </ul>
 *
 * @param <T> the type of the states the visitor passes around
 */
public class EVisitorContext<T> {

	private final T parentState;
	private T state;
	private final List<T> childStates = new ArrayList<T>();

	EVisitorContext(T parentState) {
		this.parentState = parentState;
	}

	/**
	 * @return the value visitIn of the parent object returned, or the initial state for the root
	 */
	public T getParentState() {
		return parentState;
	}

	/**
	 * @return the value visitIn of the current object returned; null until visitIn has returned
	 */
	public T getState() {
		return state;
	}

	/**
	 * Null results of the children are left out, so an empty list means no child produced
	 * anything.
	 *
	 * @return the live list of the children's visitOut results, never null
	 */
	public List<T> getChildStates() {
		return childStates;
	}

	void setState(T state) {
		this.state = state;
	}

	void addChildState(T childState) {
		childStates.add(childState);
	}
}
