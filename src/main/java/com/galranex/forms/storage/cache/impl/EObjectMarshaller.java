/*
 * Serializes model objects one per zip entry for the value holder cache. marshall opens an entry,
 * saves a resource holding the value into it and closes the entry. unmarshal takes the next entry,
 * loads it into a new resource of a fresh resource set and returns the content of the class given
 * to the constructor.
 */
package com.galranex.forms.storage.cache.impl;

import com.galranex.forms.storage.cache.ValueHolder;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Writes a model object as one binary resource entry named after the holder key, and reads it
 * back; the object is copied into the entry's resource only when it has no resource of its own.
 */
public class EObjectMarshaller<V extends EObject, H extends ValueHolderImpl>
		implements ValueHolder.Marshaller<V, H>, ValueHolder.Unmarshaller<V, H> {

	private final Class<V> type;

	public EObjectMarshaller(Class<V> type) {
		this.type = type;
	}

	private String entryName(H holder) {
		// Example: key "k1" with a type whose simple name is FormType gives "k1.formtype".
		return holder.getKey() + "." + type.getSimpleName().toLowerCase();
	}

	public void marshall(H holder, V value, ZipOutputStream os) throws IOException {
		ResourceSet rset = ValueHolderImpl.getResourceSet(value.eResource());
		String name = entryName(holder);
		os.putNextEntry(new ZipEntry(name));
		try {
			Resource rs = value.eResource();
			// An object already in a resource is saved with that whole resource, including any
			// other contents it holds.
			if (rs == null) {
				rs = ValueHolderImpl.createResource(rset, ValueHolderImpl.uri(name));
				rs.getContents().add(EcoreUtil.copy(value));
			}
			rs.save(new ValueHolderImpl.UnclosableOutputStream(os), null);
		} finally {
			// Closing in finally ends the entry even when the save fails, so the stream can take
			// the next entry.
			os.closeEntry();
		}
	}

	public V unmarshal(H holder, ZipInputStream is) throws IOException {
		ZipEntry entry = is.getNextEntry();
		// No further entry means nothing was stored, so null is returned rather than an exception
		// thrown.
		if (entry == null) {
			return null;
		}
		try {
			ResourceSet rset = ValueHolderImpl.getResourceSet(null);
			Resource rs = ValueHolderImpl.createResource(rset, ValueHolderImpl.uri(entry.getName()));
			rs.load(new ValueHolderImpl.UnclosableInputStream(is), rset.getLoadOptions());
			return CollectionHelper.getContent(rs, type);
		} finally {
			is.closeEntry();
		}
	}
}
