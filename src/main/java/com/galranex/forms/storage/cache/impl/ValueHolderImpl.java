package com.galranex.forms.storage.cache.impl;

import com.galranex.forms.core.BaseNode;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.storage.cache.ValueHolder;
import com.galranex.forms.storage.util.PersisterImpl;
import com.galranex.forms.storage.util.PersisterResourceSet;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.obvefen.security.Subject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.BinaryResourceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base holder: keeps the live value and the ids it is found by. Serialized (Externalizable), it
 * writes its ids and the value marshalled by the subclass as a zip; after deserialization the
 * value is read back from that zip on the first readValue.
 */
public abstract class ValueHolderImpl<V extends BaseNode, H extends ValueHolderImpl<V, H>>
		implements ValueHolder<V>, ValueHolder.Marshaller<V, H>, Externalizable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger("com.obvefen.forms.storage.cache.impl.ValueHolderImpl");

	/**
	 * Separator of the parts of a key.
	 */
	public static final String KEY_SEPARATOR = "!";

	/**
	 * A named piece of data (e.g. one XML document of an instance) written beside a value.
	 */
	public static class EntryPart implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String name;
		private final byte[] data;

		public EntryPart(String name, byte[] data) {
			this.name = name;
			this.data = data;
		}

		public String getName() {
			return name;
		}

		public byte[] getData() {
			return data;
		}

		public InputStream getInputStream() {
			return new ByteArrayInputStream(data != null ? data : new byte[0]);
		}
	}

	/**
	 * Keeps a reader (a resource load, an ObjectInputStream) from closing the zip stream, which
	 * still has entries to read.
	 */
	public static class UnclosableInputStream extends FilterInputStream {
		public UnclosableInputStream(InputStream in) {
			super(in);
		}

		@Override
		public void close() throws IOException {
			// the zip entry is closed by the caller
		}
	}

	/**
	 * Keeps a writer from closing the zip stream; close only flushes.
	 */
	public static class UnclosableOutputStream extends FilterOutputStream {
		public UnclosableOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		@Override
		public void close() throws IOException {
			flush();
		}
	}

	private transient V value;
	private String id;
	private String extId;
	private String subjectId;
	private String tenantId;
	private String ownerId;
	/**
	 * The value as marshalled when the holder was deserialized; dropped once the value is read.
	 */
	private byte[] data;

	public ValueHolderImpl() {
	}

	public ValueHolderImpl(V value, String extId, Subject subject, Tenant t, User owner) {
		this.value = value;
		this.id = value != null ? value.getId() : null;
		this.extId = extId;
		this.subjectId = subjectId(subject);
		this.tenantId = t != null ? t.getId() : null;
		this.ownerId = owner != null ? owner.getId() : null;
	}

	/**
	 * A holder of value for the same subject, tenant and owner as other.
	 */
	protected ValueHolderImpl(V value, String extId, Subject subject, ValueHolderImpl<?, ?> other) {
		this.value = value;
		this.id = value != null ? value.getId() : null;
		this.extId = extId;
		this.subjectId = subject != null ? subjectId(subject) : other.subjectId;
		this.tenantId = other.tenantId;
		this.ownerId = other.ownerId;
	}

	/**
	 * "subjectId@tenantId", the form callers compare getSubjectId with.
	 */
	public static String subjectId(Subject subject) {
		return subject != null ? subject.getId() + "@" + subject.getTenantId() : null;
	}

	/**
	 * The key of a holder class and its parts, e.g. "FormHolder!f1!t1".
	 */
	public static String key(Class<?> type, String[] parts) {
		StringBuilder sb = new StringBuilder(type.getSimpleName());
		for (String p : parts) {
			sb.append(KEY_SEPARATOR).append(p);
		}
		return sb.toString();
	}

	public String getKey() {
		return key(getClass(), new String[] { getId(), getTenantId() });
	}

	public String getExtKey() {
		return extId != null ? key(getClass(), new String[] { extId, getTenantId() }) : null;
	}

	public String getId() {
		return id;
	}

	public String getExtId() {
		return extId;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public V getValue() {
		return value;
	}

	/**
	 * The live value, or the one unmarshalled from the serialized data (kept as the live value
	 * afterwards); null when there is neither or the data cannot be read.
	 */
	@SuppressWarnings("unchecked")
	protected V readValue(ValueHolder.Unmarshaller<V, H> unmarshaller) {
		if (value != null) {
			return value;
		}
		byte[] bytes = data;
		if (bytes == null) {
			return null;
		}
		ZipInputStream is = new ZipInputStream(new ByteArrayInputStream(bytes));
		try {
			V v = unmarshaller.unmarshal((H) this, is);
			if (v != null) {
				value = v;
				data = null;
			}
			return v;
		} catch (IOException e) {
			logger.warn("Could not read back the value of " + this, e);
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// in memory
			}
		}
	}

	/**
	 * The value marshalled as a zip, or the data read at deserialization when no value is held.
	 */
	@SuppressWarnings("unchecked")
	protected byte[] writeValue() throws IOException {
		if (value == null) {
			return data;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream os = new ZipOutputStream(bos);
		marshall((H) this, value, os);
		os.finish();
		os.close();
		return bos.toByteArray();
	}

	/**
	 * Writes the holder back while the collection still holds it: a holder removed during the
	 * request (a committed or cancelled editing form, a submitted form) stays removed.
	 */
	public void update(CollectionManager collection) {
		if (collection.get(null, getClass(), getTenantId(), getId()) != null) {
			collection.put(this);
		}
	}

	public void remove(CollectionManager collection) {
		if (collection instanceof BaseCollectionImpl) {
			((BaseCollectionImpl) collection).remove(this);
		} else {
			collection.remove(null, getClass(), getTenantId(), getId());
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		writeUTF(out, id);
		writeUTF(out, extId);
		writeUTF(out, subjectId);
		writeUTF(out, tenantId);
		writeUTF(out, ownerId);
		byte[] bytes = writeValue();
		if (bytes == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		id = readUTF(in);
		extId = readUTF(in);
		subjectId = readUTF(in);
		tenantId = readUTF(in);
		ownerId = readUTF(in);
		int len = in.readInt();
		if (len >= 0) {
			data = new byte[len];
			in.readFully(data);
		} else {
			data = null;
		}
		value = null;
	}

	/**
	 * writeUTF of a string that may be null; readUTF gives the null back.
	 */
	protected static void writeUTF(ObjectOutput out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null) {
			out.writeUTF(s);
		}
	}

	protected static String readUTF(ObjectInput in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	protected static int unbox(Integer i) {
		return i != null ? i.intValue() : 0;
	}

	/**
	 * The URI of a zip entry name or store path, in the persister's scheme when a persister is
	 * installed, so references to persisted resources (custom types, schemas) resolve.
	 */
	protected static URI uri(String name) {
		if (PersisterManager.isInitialized()) {
			return PersisterManager.getPersister().getURI(name);
		}
		return URI.createURI("cache:/" + name);
	}

	/**
	 * The resource set of rs, or a new one over the persister's URI handler.
	 */
	protected static ResourceSet getResourceSet(Resource rs) {
		if (rs != null && rs.getResourceSet() != null) {
			return rs.getResourceSet();
		}
		if (PersisterManager.isInitialized() && PersisterManager.getPersister() instanceof PersisterImpl) {
			return new PersisterResourceSet(((PersisterImpl) PersisterManager.getPersister()).getURIHandler());
		}
		return new PersisterResourceSet(null);
	}

	/**
	 * A binary resource at uri in rset, replacing one already there.
	 */
	protected static Resource createResource(ResourceSet rset, URI uri) {
		Resource existing = rset.getResource(uri, false);
		if (existing != null) {
			existing.unload();
			rset.getResources().remove(existing);
		}
		Resource rs = new BinaryResourceImpl(uri);
		rset.getResources().add(rs);
		return rs;
	}

	protected StringBuilder toString(StringBuilder sb) {
		return sb.append(getClass().getSimpleName()).append("[key=").append(getKey()).append(", extKey=")
				.append(getExtKey()).append(", subjectId=").append(subjectId).append(", ownerId=").append(ownerId);
	}

	@Override
	public String toString() {
		return toString(new StringBuilder()).append(']').toString();
	}
}
