package com.galranex.ecore.adapter;

import java.util.Iterator;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xsd.XSDSchema;

/**
 * Links a loaded XML schema (an {@link XSDSchema}) to the schema wrapper
 * (storage.SchemaWrapper) that stores it. The wrapper holds the schema through one of its schema
 * types (xsdtype.XSDSchemaType, feature "schema"), which gives no way back from the schema; this
 * adapter, attached to the schema, keeps that way back.
 */
public class XMLSchemaWrapperAdapter extends AdapterImpl {

	private static final String SCHEMA_WRAPPER = "SchemaWrapper";
	private static final String SCHEMA_FEATURE = "schema";

	private EObject schemaWrapper;

	/**
	 * @return the adapter of the schema, attaching a new one when there is none
	 */
	public static XMLSchemaWrapperAdapter get(XSDSchema schema) {
		for (Adapter a : schema.eAdapters()) {
			if (a instanceof XMLSchemaWrapperAdapter) {
				return (XMLSchemaWrapperAdapter) a;
			}
		}
		XMLSchemaWrapperAdapter adapter = new XMLSchemaWrapperAdapter();
		schema.eAdapters().add(adapter);
		return adapter;
	}

	/**
	 * The wrapper set with {@link #setSchemaWrapper(EObject)}; otherwise the wrapper that
	 * contains the schema, or the first wrapper in the schema's resource set one of whose schema
	 * types holds the schema (remembered once found).
	 *
	 * @return the storage.SchemaWrapper of the schema, or null when none is found
	 */
	public EObject getSchemaWrapper() {
		if (schemaWrapper == null && getTarget() instanceof XSDSchema) {
			schemaWrapper = findSchemaWrapper((XSDSchema) getTarget());
		}
		return schemaWrapper;
	}

	public void setSchemaWrapper(EObject schemaWrapper) {
		this.schemaWrapper = schemaWrapper;
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == XMLSchemaWrapperAdapter.class;
	}

	private static EObject findSchemaWrapper(XSDSchema schema) {
		for (EObject o = schema.eContainer(); o != null; o = o.eContainer()) {
			if (isSchemaWrapper(o)) {
				return o;
			}
		}
		Resource resource = schema.eResource();
		ResourceSet resourceSet = resource != null ? resource.getResourceSet() : null;
		if (resourceSet == null) {
			return null;
		}
		// a copy of the list: iterating the contents may demand-load further resources
		for (Resource r : resourceSet.getResources().toArray(new Resource[0])) {
			TreeIterator<EObject> it = r.getAllContents();
			while (it.hasNext()) {
				EObject o = it.next();
				if (o instanceof XSDSchema) {
					it.prune();
				} else if (isSchemaWrapper(o)) {
					it.prune();
					if (holds(o, schema)) {
						return o;
					}
				}
			}
		}
		return null;
	}

	private static boolean isSchemaWrapper(EObject o) {
		return SCHEMA_WRAPPER.equals(o.eClass().getName());
	}

	/**
	 * @return true if a schema type of the wrapper holds the schema
	 */
	private static boolean holds(EObject wrapper, XSDSchema schema) {
		for (Iterator<EObject> it = wrapper.eAllContents(); it.hasNext();) {
			EObject o = it.next();
			EStructuralFeature f = o.eClass().getEStructuralFeature(SCHEMA_FEATURE);
			if (f != null && !f.isMany() && o.eGet(f, false) == schema) {
				return true;
			}
		}
		return false;
	}
}
