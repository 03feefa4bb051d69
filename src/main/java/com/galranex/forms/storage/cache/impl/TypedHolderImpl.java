package com.galranex.forms.storage.cache.impl;

import com.galranex.forms.core.Instance;
import com.galranex.forms.core.Type;
import com.galranex.forms.storage.cache.TypedHolder;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.obvefen.security.Subject;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Holder of an instance of a type of an application: also keeps the type id and version and the
 * application id, so the value can be read back against the application's current type.
 */
public abstract class TypedHolderImpl<V extends Instance, T extends Type, H extends TypedHolderImpl<V, T, H>>
		extends ValueHolderImpl<V, H> implements TypedHolder<V, T> {

	private static final long serialVersionUID = 1L;

	private String typeId;
	private int typeVersion;
	private String appId;

	public TypedHolderImpl() {
	}

	public TypedHolderImpl(V value, String extId, T type, int typeVersion, Subject subject, Tenant t, User owner,
			Application app) {
		super(value, extId, subject, t, owner);
		this.typeId = type != null ? type.getId() : null;
		this.typeVersion = typeVersion;
		this.appId = app != null ? app.getId() : null;
	}

	/**
	 * A replica of other (same tenant, owner and application) holding value.
	 */
	public TypedHolderImpl(V value, String extId, T type, int typeVersion, Subject subject, H other) {
		super(value, extId, subject, other);
		this.typeId = type != null ? type.getId() : other.getTypeId();
		this.typeVersion = typeVersion;
		this.appId = other.getAppId();
	}

	public String getTypeId() {
		return typeId;
	}

	public int getTypeVersion() {
		return typeVersion;
	}

	public String getAppId() {
		return appId;
	}

	public abstract V getValue(Application app);

	public abstract T getType(Application app);

	/**
	 * The key HttpSessionStore indexes form and flow type holders by.
	 */
	public String getTypeKey() {
		return typeId + KEY_SEPARATOR + appId + KEY_SEPARATOR + getOwnerId() + KEY_SEPARATOR + getTenantId();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		writeUTF(out, typeId);
		out.writeInt(typeVersion);
		writeUTF(out, appId);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		typeId = readUTF(in);
		typeVersion = in.readInt();
		appId = readUTF(in);
	}

	@Override
	protected StringBuilder toString(StringBuilder sb) {
		return super.toString(sb).append(", typeId=").append(typeId).append(", typeVersion=").append(typeVersion)
				.append(", appId=").append(appId);
	}
}
