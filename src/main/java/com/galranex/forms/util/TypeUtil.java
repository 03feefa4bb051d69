package com.galranex.forms.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaContent;
import org.eclipse.xsd.XSDTypeDefinition;

import com.galranex.forms.core.Type;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.util.FormTypeUtil;

/**
 * Copies of form and flow types, and housekeeping of their custom XML schema types.
 */
public class TypeUtil {

	private TypeUtil() {
	}

	/**
	 * @return a deep copy of the form type whose custom types are a copy too, the copied
	 *         document types referring to the copied custom types
	 */
	public static Type clone(FormType type) {
		// binding types no one contains would be shared with the copy (and unset with it)
		FormTypeUtil.adoptBindingTypes(type);
		EcoreUtil.Copier copier = new EcoreUtil.Copier();
		FormType copy = (FormType) copier.copy(type);
		XSDSchema types = type.getCustomTypes();
		XSDSchema typesCopy = types != null ? (XSDSchema) copier.copy(types) : null;
		copier.copyReferences();
		copy.setCustomTypes(typesCopy);
		return copy;
	}

	/**
	 * @return a deep copy of the flow type whose custom types are a copy too, and so are the
	 *         wrappers of its steps' form types (no one contains them) with every binding type
	 *         of theirs: the designer's copy (FlowTypeService.createEditingFlowType) gives its
	 *         steps forms of their own and leaves the flow in use as it is
	 */
	public static Type clone(FlowType type) {
		EcoreUtil.Copier copier = new EcoreUtil.Copier();
		FlowType copy = (FlowType) copier.copy(type);
		XSDSchema types = type.getCustomTypes();
		XSDSchema typesCopy = types != null ? (XSDSchema) copier.copy(types) : null;
		for (ActivityType at : type.getActivityTypes()) {
			if (at instanceof FormActivityType && ((FormActivityType) at).getFormType() != null
					&& !copier.containsKey(((FormActivityType) at).getFormType())) {
				if (((FormActivityType) at).getFormType().getFormType() != null) {
					FormTypeUtil.adoptBindingTypes(((FormActivityType) at).getFormType().getFormType());
				}
				copier.copy(((FormActivityType) at).getFormType());
			}
		}
		copier.copyReferences();
		copy.setCustomTypes(typesCopy);
		return copy;
	}

	/**
	 * Removes from the schema the type definitions that nothing of the type refers to, directly
	 * or through another definition that is kept.
	 */
	public static void removedUnusedCustomTypes(Type type, XSDSchema customTypes) {
		if (type == null || customTypes == null) {
			return;
		}
		Set<XSDTypeDefinition> used = new HashSet<XSDTypeDefinition>();
		List<XSDTypeDefinition> pending = new ArrayList<XSDTypeDefinition>();
		collectReferenced(type, customTypes, used, pending);
		while (!pending.isEmpty()) {
			XSDTypeDefinition def = pending.remove(pending.size() - 1);
			collectReferenced(def, customTypes, used, pending);
		}
		List<XSDSchemaContent> unused = new ArrayList<XSDSchemaContent>();
		for (XSDSchemaContent c : customTypes.getContents()) {
			if (c instanceof XSDTypeDefinition && !used.contains(c)) {
				unused.add(c);
			}
		}
		customTypes.getContents().removeAll(unused);
	}

	/**
	 * Adds the top-level definitions of the schema the object or its contents refer to.
	 */
	private static void collectReferenced(EObject root, XSDSchema schema, Set<XSDTypeDefinition> used,
			List<XSDTypeDefinition> pending) {
		List<EObject> objects = new ArrayList<EObject>();
		objects.add(root);
		for (Iterator<EObject> it = root.eAllContents(); it.hasNext();) {
			objects.add(it.next());
		}
		for (EObject o : objects) {
			for (EObject ref : o.eCrossReferences()) {
				XSDTypeDefinition top = topLevelDefinition(ref, schema);
				if (top != null && top != root && used.add(top)) {
					pending.add(top);
				}
			}
		}
	}

	private static XSDTypeDefinition topLevelDefinition(EObject o, XSDSchema schema) {
		while (o != null && o.eContainer() != schema) {
			o = o.eContainer();
		}
		return o instanceof XSDTypeDefinition ? (XSDTypeDefinition) o : null;
	}
}
