package com.galranex.forms.storage.util;

import com.galranex.forms.form.type.FormType;
import com.galranex.forms.util.TypeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDPackage;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaContent;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.util.XSDConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repairs the custom types of a form type (FormType.customTypes, stored beside it as
 * PersisterIds.FORM_SCHEMA_FILE) so that it can be stored on its own: every custom type
 * definition the form type refers to must be a top-level definition of its own custom types.
 * <ul>
 * <li>a schema that is unreadable (no schema for schemas) is replaced by an empty one;</li>
 * <li>references to definitions of another schema (e.g. of the flow type the form type was taken
 * from, or of the form type it was copied from) are pointed at copies in its own schema (a
 * definition of the same name there is reused);</li>
 * <li>definitions in no schema at all (made by an editor and never added) are added to its
 * schema under a new unique name;</li>
 * <li>definitions nothing refers to any more are removed.</li>
 * </ul>
 * The built-in XML schema types are left as they are.
 */
public class CustomTypesFixer {

	private static final Logger logger = LoggerFactory.getLogger("com.obvefen.forms.storage.util.CustomTypesFixer");

	private CustomTypesFixer() {
	}

	/**
	 * Fixes the custom types of the form type in place; returns true when something changed.
	 */
	public static boolean fix(FormType ft) {
		if (ft == null) {
			return false;
		}
		boolean changed = false;
		XSDSchema types = ft.getCustomTypes();
		if (types != null && types.getSchemaForSchema() == null) {
			logger.warn("Custom types of form type {} are unreadable; recreating them", ft.getId());
			types = null;
		}

		// the references to fix: object, reference, referenced definition
		List<Object[]> settings = new ArrayList<Object[]>();
		List<EObject> objects = new ArrayList<EObject>();
		objects.add(ft);
		for (Iterator<EObject> it = ft.eAllContents(); it.hasNext();) {
			objects.add(it.next());
		}
		for (EObject o : objects) {
			for (EReference ref : o.eClass().getEAllReferences()) {
				if (ref.isContainment() || ref.isContainer() || ref.isDerived() || !ref.isChangeable()
						|| !ref.getEReferenceType().isSuperTypeOf(XSDPackage.Literals.XSD_TYPE_DEFINITION)) {
					continue;
				}
				if (ref.isMany()) {
					for (Object v : (List<?>) o.eGet(ref)) {
						collect(o, ref, v, types, settings);
					}
				} else {
					collect(o, ref, o.eGet(ref), types, settings);
				}
			}
		}

		if (!settings.isEmpty() && types == null) {
			types = newSchema(ft.getCustomTypes());
		}
		if (types != ft.getCustomTypes()) {
			ft.setCustomTypes(types);
			changed = true;
		}
		if (types == null) {
			return changed;
		}

		Map<XSDTypeDefinition, XSDTypeDefinition> mapping = new LinkedHashMap<XSDTypeDefinition, XSDTypeDefinition>();
		List<XSDTypeDefinition> foreign = new ArrayList<XSDTypeDefinition>();
		for (Object[] s : settings) {
			XSDTypeDefinition def = (XSDTypeDefinition) s[2];
			if (mapping.containsKey(def) || foreign.contains(def)) {
				continue;
			}
			XSDTypeDefinition same = def.getName() != null ? find(types, def.getName()) : null;
			if (same != null && def.eContainer() != null) {
				mapping.put(def, same);
			} else {
				foreign.add(def);
			}
		}
		// copied together, so that copied definitions deriving from each other stay linked
		EcoreUtil.Copier copier = new EcoreUtil.Copier();
		for (XSDTypeDefinition def : foreign) {
			mapping.put(def, (XSDTypeDefinition) copier.copy(def));
		}
		copier.copyReferences();
		for (XSDTypeDefinition def : foreign) {
			XSDTypeDefinition copy = mapping.get(def);
			if (copy.getName() == null || find(types, copy.getName()) != null) {
				copy.setName(uniqueName(types, copy.getName() != null ? copy.getName() : "customType"));
			}
			types.getContents().add(copy);
		}
		for (Object[] s : settings) {
			EObject o = (EObject) s[0];
			EReference ref = (EReference) s[1];
			XSDTypeDefinition to = mapping.get(s[2]);
			if (ref.isMany()) {
				@SuppressWarnings("unchecked")
				List<Object> values = (List<Object>) o.eGet(ref);
				int i = values.indexOf(s[2]);
				if (i >= 0) {
					values.set(i, to);
				}
			} else {
				o.eSet(ref, to);
			}
			changed = true;
		}

		int before = types.getContents().size();
		TypeUtil.removedUnusedCustomTypes(ft, types);
		changed |= types.getContents().size() != before;
		return changed;
	}

	/**
	 * Adds the setting when value is a definition that is neither built in nor a top-level
	 * definition of types.
	 */
	private static void collect(EObject o, EReference ref, Object value, XSDSchema types, List<Object[]> settings) {
		if (!(value instanceof XSDTypeDefinition)) {
			return;
		}
		XSDTypeDefinition def = (XSDTypeDefinition) value;
		if (def.eIsProxy()) {
			// stored elsewhere and not readable: nothing to copy
			return;
		}
		XSDSchema schema = def.getSchema();
		if (schema != null && XSDConstants.isSchemaForSchemaNamespace(schema.getTargetNamespace())) {
			return;
		}
		if (types != null && def.eContainer() == types) {
			return;
		}
		if (def.eContainer() != null && !(def.eContainer() instanceof XSDSchema)) {
			// an anonymous definition inside another component goes with that component
			return;
		}
		settings.add(new Object[] { o, ref, def });
	}

	/**
	 * An empty schema like the old one (its namespace and prefixes), or a plain one.
	 */
	private static XSDSchema newSchema(XSDSchema like) {
		XSDSchema schema = XSDFactory.eINSTANCE.createXSDSchema();
		if (like != null) {
			schema.setTargetNamespace(like.getTargetNamespace());
			schema.getQNamePrefixToNamespaceMap().putAll(like.getQNamePrefixToNamespaceMap());
		}
		schema.setSchemaForSchemaQNamePrefix("xsd");
		schema.getQNamePrefixToNamespaceMap().put("xsd", XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001);
		return schema;
	}

	private static XSDTypeDefinition find(XSDSchema types, String name) {
		for (XSDSchemaContent c : types.getContents()) {
			if (c instanceof XSDTypeDefinition && name.equals(((XSDTypeDefinition) c).getName())) {
				return (XSDTypeDefinition) c;
			}
		}
		return null;
	}

	private static String uniqueName(XSDSchema types, String base) {
		String name = base;
		for (int i = 1; find(types, name) != null; i++) {
			name = base + i;
		}
		return name;
	}
}
