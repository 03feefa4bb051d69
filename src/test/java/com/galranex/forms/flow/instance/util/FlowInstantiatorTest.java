package com.galranex.forms.flow.instance.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.FormActivity;
import com.galranex.forms.flow.instance.State;
import com.galranex.forms.flow.instance.SummaryActivity;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FlowTypeFactory;

import org.junit.Test;

/**
 * A flow of a flow type with a form and a summary activity is created, started on its first
 * activity (as FlowService.createFlow does) and moved on to the second (as FlowService.skipActivity
 * and FlowsUtil.analyzeNextActivity do).
 */
public class FlowInstantiatorTest {

    @Test
    public void newFlowRunsFromFirstToSecondActivity() {
        FlowType ft = FlowTypeFactory.eINSTANCE.createFlowType();
        ft.setId("ft1");
        ActivityType first = FlowTypeFactory.eINSTANCE.createFormActivityType();
        first.setId("a1");
        ActivityType second = FlowTypeFactory.eINSTANCE.createSummaryActivityType();
        second.setId("a2");
        ft.getActivityTypes().add(first);
        ft.getActivityTypes().add(second);

        Flow flow = FlowInstantiator.newInstance(ft);

        assertSame(ft, flow.getType());
        assertTrue(flow.getDocumentSet().getDocuments().isEmpty());
        assertEquals(2, flow.getActivities().size());
        Activity a1 = flow.getActivities().get(0);
        Activity a2 = flow.getActivities().get(1);
        assertTrue(a1 instanceof FormActivity);
        assertTrue(a2 instanceof SummaryActivity);
        assertSame(first, a1.getType());
        assertSame(second, a2.getType());
        // own ids (the default flow is saved with its flow type, ids must be unique there)
        assertNotNull(a1.getId());
        assertFalse(a1.getId().equals(a2.getId()) || a1.getId().equals("a1") || a2.getId().equals("a2"));
        assertTrue(a1.isFirst());
        assertSame(a2, a1.getNext());
        assertSame(a1, a2.getPrevious());
        assertNull(a2.getNext());
        assertNull(flow.getCurrent());

        // start: the first activity becomes current and runnable
        a1.setCurrentState(State.RUNNABLE_LITERAL);
        flow.setCurrent(a1);
        flow.setCurrentState(State.RUNNING_LITERAL);

        // complete it and move on
        a1.setPerformedBy("jo");
        a1.setCurrentState(State.COMPLETE_LITERAL);
        Activity next = flow.getCurrent().getNext();
        assertTrue(next.isRunnable("jo"));
        next.runnable(false);
        flow.setCurrent(next);

        assertSame(a2, flow.getCurrent());
        assertEquals(State.RUNNABLE_LITERAL, a2.getCurrentState());
        assertEquals(State.COMPLETE_LITERAL, a1.getCurrentState());
        assertEquals(State.RUNNING_LITERAL, flow.getCurrentState());
    }
}
