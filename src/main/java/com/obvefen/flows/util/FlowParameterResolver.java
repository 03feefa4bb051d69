package com.obvefen.flows.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EObject;

import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.Value;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.type.BindingType;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.util.ParameterResolver;

/**
 * The parameters, values and _data of a flow instance, kept as an adapter on the flow. The forms
 * of the flow's activities resolve their templates (doc URIs, actions, assignees, messages) against
 * it.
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

	/** The values of the flow's controls named so ({name} in task texts, messages and mails). */
	@Override
	protected List<String> getValues(String name) {
		return getTarget() instanceof Flow ? getValues((Flow) getTarget(), name) : null;
	}

	/**
	 * The values of the controls of the flow's steps whose control types have the name as their
	 * extId, as the flow's documents hold them (the form of a step done before the flow was last
	 * opened is not there, its values are), in document order; null when no control is so named.
	 */
	public static List<String> getValues(Flow flow, String name) {
		if (!(flow.getType() instanceof FlowType) || name == null)
			return null;
		Set<String> nodeTypeIds = new HashSet<String>();
		for (ActivityType at : flow.getType().getActivityTypes()) {
			FormType ft = at instanceof FormActivityType && ((FormActivityType) at).getFormType() != null
					? ((FormActivityType) at).getFormType().getFormType() : null;
			if (ft == null)
				continue;
			for (Iterator<EObject> it = ft.eAllContents(); it.hasNext();) {
				EObject o = it.next();
				if (o instanceof ControlType && name.equals(((ControlType) o).getExtId())
						&& ((ControlType) o).getBindingType() != null) {
					BindingType bt = ((ControlType) o).getBindingType();
					String id = bt.getNodeType() instanceof NodeType ? ((NodeType) bt.getNodeType()).getId()
							: bt.getSavedNodeTypeId();
					if (id != null)
						nodeTypeIds.add(id);
				}
			}
		}
		if (nodeTypeIds.isEmpty() || flow.getDocumentSet() == null)
			return null;
		List<String> values = new ArrayList<String>();
		for (Document d : flow.getDocumentSet().getDocuments()) {
			for (Iterator<EObject> it = d.eAllContents(); it.hasNext();) {
				EObject o = it.next();
				if (o instanceof SimpleElement && ((SimpleElement) o).getType() != null
						&& nodeTypeIds.contains(((SimpleElement) o).getType().getId())) {
					for (Value v : ((SimpleElement) o).getValues())
						values.add(v.getValue());
				}
			}
		}
		return values;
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
