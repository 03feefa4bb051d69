package com.galranex.forms.storage.cache;

import java.io.IOException;
import java.io.Serializable;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A cached value (a form, a flow, a space, ...) kept in a CollectionStore under its key. The live
 * value is held in memory; when the holder is serialized (e.g. a passivated session) the value is
 * marshalled into zip entries and read back lazily by the holder's unmarshaller.
 */
public interface ValueHolder<V> extends Serializable {

	/**
	 * Reads a value back from the zip entries written by the matching Marshaller.
	 */
	interface Unmarshaller<V, H extends ValueHolder> {
		V unmarshal(H holder, ZipInputStream is) throws IOException;
	}

	/**
	 * Writes a value as zip entries.
	 */
	interface Marshaller<V, H extends ValueHolder> {
		void marshall(H holder, V value, ZipOutputStream os) throws IOException;
	}

	/**
	 * The primary key, under which the store keeps the holder.
	 */
	String getKey();

	/**
	 * The secondary key built from the external id, or null when the holder has none.
	 */
	String getExtKey();

	/**
	 * The id of the held value.
	 */
	String getId();

	String getExtId();

	/**
	 * "subjectId@tenantId" of the subject that put the holder, or null.
	 */
	String getSubjectId();

	String getTenantId();

	String getOwnerId();

	/**
	 * The live value, or null when it has not been read back yet since deserialization.
	 */
	V getValue();

	/**
	 * Puts the holder back in the collection, so its store sees the changed value.
	 */
	void update(CollectionManager collection);

	/**
	 * Removes the holder from the collection.
	 */
	void remove(CollectionManager collection);
}
