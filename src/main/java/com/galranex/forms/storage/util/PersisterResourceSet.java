package com.galranex.forms.storage.util;

import com.galranex.forms.storage.PersisterURIHandler;

import java.util.Map;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;

/**
 * Resource set of a persister: URIs of the persister scheme go through its URI handler, ".xsd"
 * resources are XML schemas and every other resource is saved and loaded as XMI.
 */
public class PersisterResourceSet extends ResourceSetImpl {

	private final PersisterURIHandler uriHandler;

	public PersisterResourceSet(PersisterURIHandler uriHandler) {
		this.uriHandler = uriHandler;
		if (uriHandler != null) {
			getURIConverter().getURIHandlers().add(0, uriHandler);
		}
		Map<String, Object> ext = getResourceFactoryRegistry().getExtensionToFactoryMap();
		ext.put("xsd", new XSDResourceFactoryImpl());
		ext.put("*", new XMIResourceFactoryImpl());
		Map<Object, Object> load = getLoadOptions();
		load.put(XMLResource.OPTION_DEFER_IDREF_RESOLUTION, Boolean.TRUE);
		load.put(XMLResource.OPTION_USE_PARSER_POOL, new org.eclipse.emf.ecore.xmi.impl.XMLParserPoolImpl());
	}

	private PersisterImpl persister;

	/**
	 * The persister whose resources these are, or null for a set made only to read or write
	 * resources (e.g. by a cache holder).
	 */
	public PersisterImpl getPersister() {
		return persister;
	}

	void setPersister(PersisterImpl persister) {
		this.persister = persister;
	}

	/**
	 * The persister holding the object's resource; the installed persister when the object is
	 * not in a persister's resource set.
	 */
	public static com.galranex.forms.storage.Persister getPersister(org.eclipse.emf.ecore.EObject object) {
		org.eclipse.emf.ecore.resource.Resource rs = object != null ? object.eResource() : null;
		if (rs != null && rs.getResourceSet() instanceof PersisterResourceSet) {
			PersisterImpl p = ((PersisterResourceSet) rs.getResourceSet()).getPersister();
			if (p != null) {
				return p;
			}
		}
		return com.galranex.forms.storage.PersisterManager.getPersister();
	}

	public PersisterURIHandler getURIHandler() {
		return uriHandler;
	}

	public static Map<Object, Object> saveOptions() {
		Map<Object, Object> options = new java.util.HashMap<Object, Object>();
		options.put(XMLResource.OPTION_ENCODING, "UTF-8");
		options.put(Resource.OPTION_SAVE_ONLY_IF_CHANGED, Resource.OPTION_SAVE_ONLY_IF_CHANGED_MEMORY_BUFFER);
		return options;
	}
}
