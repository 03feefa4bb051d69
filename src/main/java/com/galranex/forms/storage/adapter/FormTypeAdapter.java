package com.galranex.forms.storage.adapter;

import com.galranex.forms.form.type.FormType;

/**
 * Registered on new form types: a change marks the form type's resource modified.
 */
public class FormTypeAdapter extends TypeChangeAdapter {

	public static final FormTypeAdapter INSTANCE = new FormTypeAdapter();

	public void register(FormType formType) {
		attach(formType);
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == FormTypeAdapter.class;
	}
}
