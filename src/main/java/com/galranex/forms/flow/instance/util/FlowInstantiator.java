package com.galranex.forms.flow.instance.util;

import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.FlowFactory;
import com.galranex.forms.flow.instance.State;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.EmailWaitNotifyActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.flow.type.FormGenerationActivityType;
import com.galranex.forms.flow.type.HttpWaitNotifyActivityType;
import com.galranex.forms.flow.type.SummaryActivityType;
import com.galranex.util.UUIDGenerator;

/**
 * Creates a new flow of a flow type: a fresh id, an empty document set (callers add or attach
 * the documents) and one activity per activity type, in the order of the activity types and
 * chained through previous/next.
 * <p>
 * Activities get ids of their own, not those of their activity types: the default flow is saved
 * inside its flow type's resource, where ids must be unique (references are written as ids).
 * Flows started later are copies of the default flow (FlowService.createFlow) and keep its
 * activity ids, which submissions record (ActivitySubmission.activityId,
 * FlowSubmission.currentActivityId). So a flow type that already has a default flow (the designer's
 * commit makes a new one, FlowTypeService.commitEditingFlowType) keeps the id of the activity of
 * each activity type: the tasks saved before the commit open again.
 * <p>
 * Every activity and the flow start NOTREADY with no current activity; FlowService.createFlow
 * makes the first activity current and runnable.
 */
public class FlowInstantiator {

    private FlowInstantiator() {
    }

    public static Flow newInstance(FlowType flowType) {
        Flow flow = FlowFactory.eINSTANCE.createFlow();
        flow.setId(UUIDGenerator.generateUUID());
        flow.setType(flowType);
        flow.setCurrentState(State.NOTREADY_LITERAL);

        DocumentSet documentSet = DocumentFactory.eINSTANCE.createDocumentSet();
        documentSet.setId(UUIDGenerator.generateUUID());
        flow.setDocumentSet(documentSet);

        if (flowType == null) {
            return flow;
        }
        Flow before = flowType.getDefaultFlow();
        Activity previous = null;
        for (ActivityType activityType : flowType.getActivityTypes()) {
            Activity activity = newActivity(activityType);
            activity.setId(idOf(before, activityType));
            activity.setType(activityType);
            activity.setCurrentState(State.NOTREADY_LITERAL);
            flow.getActivities().add(activity);
            if (previous != null) {
                previous.setNext(activity);
                activity.setPrevious(previous);
            }
            previous = activity;
        }
        return flow;
    }

    /** The id of the flow's activity of the activity type, else a new one. */
    private static String idOf(Flow flow, ActivityType activityType) {
        if (flow != null) {
            for (Activity a : flow.getActivities()) {
                if (a.getType() == activityType && a.getId() != null) {
                    return a.getId();
                }
            }
        }
        return UUIDGenerator.generateUUID();
    }

    /** The activity class that runs activities of the activity type's class. */
    private static Activity newActivity(ActivityType activityType) {
        FlowFactory factory = FlowFactory.eINSTANCE;
        if (activityType instanceof FormActivityType) {
            return factory.createFormActivity();
        } else if (activityType instanceof SummaryActivityType) {
            return factory.createSummaryActivity();
        } else if (activityType instanceof HttpWaitNotifyActivityType) {
            return factory.createHttpWaitNotifyActivity();
        } else if (activityType instanceof EmailWaitNotifyActivityType) {
            return factory.createEmailWaitNotifyActivity();
        } else if (activityType instanceof FormGenerationActivityType) {
            return factory.createFormGenerationActivity();
        }
        throw new IllegalArgumentException("Unknown activity type: "
                + (activityType == null ? null : activityType.eClass().getName()));
    }
}
