package com.galranex.ecore;

import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.RepeatControlType;

import org.eclipse.emf.ecore.EObject;

/**
 * An extra filter an {@link ETraversor} applies, on top of its {@link ETraversorStrategy}, to
 * every object below the root before visiting it. An object the criteria rejects is neither
 * visited nor descended into, so its whole subtree is left out. The root is always visited.
 *
 * @param <T> the type of the objects the criteria is meant for
 */
public interface ETraversorCriteria<T> {

	/**
	 * Leaves out repeat control types and everything inside them, so only control types that do
	 * not repeat are visited.
	 */
	ETraversorCriteria<ControlType> VISIT_NON_REPEAT_CONTROL_TYPE_STRATEGY =
			obj -> !(obj instanceof RepeatControlType);

	/**
	 * @param obj an object below the root that the strategy accepted
	 * @return true to visit obj and its subtree
	 */
	boolean accept(EObject obj);
}
