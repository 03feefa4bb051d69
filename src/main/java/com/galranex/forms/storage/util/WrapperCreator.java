package com.galranex.forms.storage.util;

import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.Metadata;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.storage.StorageFactory;
import com.galranex.forms.storage.StoragePackage;
import com.galranex.forms.storage.adapter.FlowTypeWrapperAdapter;
import com.galranex.forms.storage.adapter.FormTypeWrapperAdapter;
import com.galranex.forms.user.User;
import com.galranex.util.UUIDGenerator;

import java.util.Date;

import org.eclipse.emf.ecore.EClass;

/**
 * Makes the wrappers through which applications hold form types, flow types and schemas: each
 * with its metadata (stamped now) and, for form and flow types, the adapter that initializes the
 * type when a stored one is first read.
 */
public class WrapperCreator {

	public static Metadata createMetadata() {
		Metadata m = (Metadata) StorageFactory.eINSTANCE.create(
				(EClass) StoragePackage.eINSTANCE.getEClassifier("Metadata"));
		m.setUpdatedDate(new Date());
		return m;
	}

	/**
	 * A wrapper for a form type of one of user's applications.
	 */
	public static FormTypeWrapper createFormTypeWrapper(User user) {
		FormTypeWrapper w = StorageFactory.eINSTANCE.createFormTypeWrapper();
		w.setMetadata(createMetadata());
		FormTypeWrapperAdapter.getInstance().register(w);
		return w;
	}

	public static FlowTypeWrapper createFlowTypeWrapper(User user) {
		return createFlowTypeWrapper(user, null);
	}

	/**
	 * A wrapper for a copy of the flow type in original: the copy starts with original's name,
	 * description and file name.
	 */
	public static FlowTypeWrapper createFlowTypeWrapper(User user, FlowTypeWrapper original) {
		FlowTypeWrapper w = StorageFactory.eINSTANCE.createFlowTypeWrapper();
		Metadata m = createMetadata();
		if (original != null && original.getMetadata() != null) {
			Metadata o = original.getMetadata();
			m.setName(o.getName());
			m.setDescription(o.getDescription());
			m.setFileName(o.getFileName());
		}
		w.setMetadata(m);
		FlowTypeWrapperAdapter.getInstance().register(w);
		return w;
	}

	/**
	 * A schema wrapper with a new id and fresh metadata. creator (the uploading user) is not kept:
	 * the model has no field for it.
	 */
	public static SchemaWrapper createSchemaWrapper(String creator) {
		SchemaWrapper sw = StorageFactory.eINSTANCE.createSchemaWrapper();
		sw.setId(UUIDGenerator.generateUUID());
		sw.setMetadata(createMetadata());
		return sw;
	}
}
