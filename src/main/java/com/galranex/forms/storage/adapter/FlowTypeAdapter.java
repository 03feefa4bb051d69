package com.galranex.forms.storage.adapter;

import com.galranex.forms.flow.type.FlowType;

/**
 * Registered on new flow types: a change marks the flow type's resource modified.
 */
public class FlowTypeAdapter extends TypeChangeAdapter {

	public static final FlowTypeAdapter INSTANCE = new FlowTypeAdapter();

	public void register(FlowType flowType) {
		attach(flowType);
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == FlowTypeAdapter.class;
	}
}
