/*
 * Builds a minimal EMF flow whose single form activity is also its current one, then checks
 * FlowParameterResolver. The resolver is cached per flow, exposes flow and current-activity ids
 * and names as template parameters next to merged JSON data, and packs that data as one JSON
 * string under _data.
 */
package com.obvefen.flows.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.FlowFactory;
import com.galranex.forms.flow.instance.FormActivity;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FlowTypeFactory;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.util.FormsUtil;

public class FlowParameterResolverTest {

	private static Flow flow() {
		FlowType ft = FlowTypeFactory.eINSTANCE.createFlowType();
		ft.setId("ft1");
		Flow flow = FlowFactory.eINSTANCE.createFlow();
		flow.setId("f1");
		flow.setType(ft);
		FormActivityType at = FlowTypeFactory.eINSTANCE.createFormActivityType();
		at.setName("Approve");
		FormActivity a = FlowFactory.eINSTANCE.createFormActivity();
		a.setId("a1");
		a.setType(at);
		flow.getActivities().add(a);
		flow.setCurrent(a);
		return flow;
	}

	@Test
	public void resolvesFlowAndCurrentActivityParametersAndData() throws Exception {
		Flow flow = flow();
		FlowParameterResolver r = FlowParameterResolver.get(flow);
		// get returns the same resolver for the same flow, so values set through one reference are
		// seen through the other.
		assertSame(r, FlowParameterResolver.get(flow));
		FlowParameterResolver.setParameters(r, flow);
		r.mergeData(new JSONObject("{'Manager':'jim'}"));
		assertEquals("f1 ft1 a1 Approve jim", FormsUtil.resolveTemplate(
				"{_obvefen.flow.id} {_obvefen.flow.type.id} {_obvefen.activity.id} {_obvefen.activity.name} {Manager}", r));

		// the current activity parameters follow the flow
		flow.setCurrent(null);
		// setParameters reads the flow again on each call: with no current activity the activity
		// id resolves to null, while the flow id stays.
		FlowParameterResolver.setParameters(r, flow);
		assertNull(r.resolve(FlowParameterResolver.ACTIVITY_ID));
		assertEquals("f1", r.resolve(FlowParameterResolver.FLOW_ID));
	}

	@Test
	public void dataParamCarriesTheMergedData() throws Exception {
		FlowParameterResolver r = FlowParameterResolver.get(flow());
		r.mergeData(new JSONObject("{'A':'1'}"));
		r.mergeData(new JSONObject("{'B':'2'}"));
		Map<String, String[]> p = r.getDataParam();
		// Keys from separate mergeData calls accumulate in one object rather than replacing each
		// other, and the whole object is the first value of _data.
		JSONObject data = new JSONObject(p.get("_data")[0]);
		assertEquals("1", data.getString("A"));
		assertEquals("2", data.getString("B"));
	}
}
