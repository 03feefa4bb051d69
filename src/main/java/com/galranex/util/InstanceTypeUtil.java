package com.galranex.util;

import com.galranex.forms.core.BaseNode;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.Type;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Copies an instance together with its type.
 */
public class InstanceTypeUtil {

	/**
	 * Copies the instance and its type, each with its contents, in one go: the copy refers to
	 * the copied type, and contained instances (e.g. the controls of a group) to the copies of
	 * their contained types. References to objects outside the two trees are kept. Every copied
	 * node gets a new id (a palette control is copied into a form again and again).
	 */
	public static Instance copy(Instance instance) {
		if (instance == null)
			return null;
		EcoreUtil.Copier copier = new EcoreUtil.Copier();
		EObject copy = copier.copy(instance);
		Type type = instance.getType();
		if (type != null && !copier.containsKey(type)) {
			copier.copy(type);
		}
		copier.copyReferences();
		for (EObject o : copier.values()) {
			if (o instanceof BaseNode && ((BaseNode) o).getId() != null) {
				((BaseNode) o).setId(UUIDGenerator.generateUUID());
			}
		}
		return (Instance) copy;
	}
}
