package com.galranex.forms.storage.cache;

import com.galranex.forms.core.Instance;
import com.galranex.forms.core.Type;
import com.galranex.forms.user.Application;

/**
 * Holder of an instance (form, flow) of a type of an application.
 */
public interface TypedHolder<V extends Instance, T extends Type> extends ValueHolder<V> {

	String getTypeId();

	/**
	 * The version of the type when the holder was made; a value read back against another version
	 * of the type is not used.
	 */
	int getTypeVersion();

	String getAppId();

	/**
	 * The value, read back in the given application when it is not held in memory.
	 */
	V getValue(Application app);

	/**
	 * The type, looked up by id in the given application; null without an application.
	 */
	T getType(Application app);
}
