package com.galranex.forms.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Helpers over the instances (forms, controls, flows) of a type.
 */
public class InstanceUtil {

	/**
	 * Every instance of the type in the tree under root, root included, in document order. Inside
	 * a repeat all repeat items share their type, so this gives the template item and all its
	 * copies; a table gives its rows the same way.
	 *
	 * @param type the type the instances must have (compared by identity)
	 * @param root a form or any control of one
	 * @return the matching instances; empty when type or root is null
	 */
	public static List<Instance> allInstancesOf(Type type, EObject root) {
		List<Instance> instances = new ArrayList<Instance>();
		if (type == null || root == null)
			return instances;
		if (root instanceof Instance && ((Instance) root).getType() == type)
			instances.add((Instance) root);
		for (Iterator<EObject> i = root.eAllContents(); i.hasNext();) {
			EObject o = i.next();
			if (o instanceof Instance && ((Instance) o).getType() == type)
				instances.add((Instance) o);
		}
		return instances;
	}
}
