package com.galranex.util;

import org.eclipse.emf.ecore.EObject;

/**
 * Helpers over the containment tree of model objects.
 */
public class EObjectUtil {

	/**
	 * The nearest object of the given class among the object itself and its containers, or
	 * null. Pass eObject.eContainer() to skip the object itself.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getAscendent(EObject eObject, Class<T> clazz) {
		for (EObject o = eObject; o != null; o = o.eContainer()) {
			if (clazz.isInstance(o))
				return (T) o;
		}
		return null;
	}

	/**
	 * Whether ascendent is the object itself or one of its containers. False when either is
	 * null.
	 */
	public static boolean isSelfOrAscendent(EObject eObject, EObject ascendent) {
		if (ascendent == null)
			return false;
		for (EObject o = eObject; o != null; o = o.eContainer()) {
			if (o == ascendent)
				return true;
		}
		return false;
	}
}
