package com.galranex.util;

import com.galranex.forms.user.Application;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.xerces.util.XMLCatalogResolver;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The XML catalog an application's documents and rules resolve URIs and schemas against. It
 * uses the system catalog (ApplicationContainer.getCatalogResolver()), loaded on first use.
 */
public class XMLCatalogAdapter extends AdapterImpl {

	private static final Logger LOGGER = LoggerFactory.getLogger(XMLCatalogAdapter.class);

	private XMLCatalogResolver resolver;

	/**
	 * The application's adapter, attached on first use. A null application gives null.
	 */
	public static XMLCatalogAdapter get(Application app) {
		if (app == null)
			return null;
		EList<Adapter> adapters = app.eAdapters();
		synchronized (adapters) {
			XMLCatalogAdapter ca = (XMLCatalogAdapter) EcoreUtil.getExistingAdapter(app, XMLCatalogAdapter.class);
			if (ca == null) {
				ca = new XMLCatalogAdapter();
				adapters.add(ca);
			}
			return ca;
		}
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == XMLCatalogAdapter.class;
	}

	/**
	 * @return the catalog resolver, or null when the catalog cannot be loaded
	 */
	public synchronized XMLCatalogResolver getResolver() {
		if (resolver == null) {
			try {
				resolver = ApplicationContainer.getCatalogResolver();
			} catch (ServletException e) {
				LOGGER.warn("Could not load the XML catalog", e);
			}
		}
		return resolver;
	}

	/**
	 * Maps a URI through the catalog. A URI the catalog does not map, or a null one, is returned
	 * as it is.
	 */
	public String resolveURI(String uri) {
		if (uri == null)
			return null;
		XMLCatalogResolver r = getResolver();
		if (r == null)
			return uri;
		try {
			String resolved = r.resolveURI(uri);
			return resolved != null ? resolved : uri;
		} catch (IOException e) {
			LOGGER.warn("Could not resolve " + uri + " through the XML catalog", e);
			return uri;
		}
	}
}
