package com.obvefen.flows.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.notify.Adapter;

import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.util.ParameterResolver;

/**
 * The parameters and _data of a flow instance, kept as an adapter on the flow. The forms of the
 * flow's activities resolve their templates (doc URIs, actions, assignees, messages) against it.
 */
public class FlowParameterResolver extends ParameterResolver {

	/** Name of the parameter holding the flow instance's id. */
	public static final String FLOW_ID = "_obvefen.flow.id";

	/** Name of the parameter holding the id of the flow's type. */
	public static final String FLOW_TYPE_ID = "_obvefen.flow.type.id";

	/** Name of the parameter holding the id of the flow's current activity. */
	public static final String ACTIVITY_ID = "_obvefen.activity.id";

	/** Name of the parameter holding the name of the current activity's type. */
	public static final String ACTIVITY_NAME = "_obvefen.activity.name";

	/** The request parameter carrying initial data. */
	public static final String DATA_PARAMETER = "_data";

	/**
	 * @return the resolver of the flow, attaching a new one when there is none
	 */
	public static synchronized FlowParameterResolver get(Flow flow) {
		for (Adapter a : flow.eAdapters()) {
			if (a instanceof FlowParameterResolver) {
				return (FlowParameterResolver) a;
			}
		}
		FlowParameterResolver r = new FlowParameterResolver();
		flow.eAdapters().add(r);
		return r;
	}

	/**
	 * Sets the parameters that describe the flow and its current activity on the resolver (the
	 * flow's own, or that of a form run inside the flow). Called again whenever the current
	 * activity changes; without a current activity the activity parameters are removed.
	 */
	public static void setParameters(ParameterResolver resolver, Flow flow) {
		resolver.setParameter(FLOW_ID, flow.getId());
		resolver.setParameter(FLOW_TYPE_ID, flow.getType() != null ? flow.getType().getId() : null);
		Activity current = flow.getCurrent();
		resolver.setParameter(ACTIVITY_ID, current != null ? current.getId() : null);
		resolver.setParameter(ACTIVITY_NAME,
				current != null && current.getType() != null ? current.getType().getName() : null);
	}

	/**
	 * The flow's data, accumulated over the requests that opened or continued it, as a _data
	 * request parameter: the documents of the flow (and of forms created later in it) are
	 * initialized from it as they would be from the request's own _data.
	 *
	 * @return a new map holding the data, as JSON text, under "_data"
	 */
	public synchronized Map<String, String[]> getDataParam() {
		Map<String, String[]> m = new HashMap<String, String[]>(1);
		m.put(DATA_PARAMETER, new String[] { getData().toString() });
		return m;
	}
}
