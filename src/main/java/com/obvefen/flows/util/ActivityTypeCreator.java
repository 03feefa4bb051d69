/*
 * Maps a numeric classifier ID to a new, initialized activity type: each of the five accepted IDs
 * selects one factory method on the flow type factory, and the created object goes through the
 * initializer before it is returned. DEFAULT is a shared instance, and the class keeps no state.
 */
package com.obvefen.flows.util;

import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowTypeFactory;
import com.galranex.util.Initializer;

public class ActivityTypeCreator {

	public static ActivityTypeCreator DEFAULT = new ActivityTypeCreator();

	public ActivityType create (int eClassifierID) {
		ActivityType activityType = null;
		// Classifier IDs of the flow type package
		switch (eClassifierID) {
		case 6:
			activityType = Initializer.initActivityType(FlowTypeFactory.eINSTANCE.createHttpWaitNotifyActivityType());
			break;
		case 8:
			activityType = Initializer.initActivityType(FlowTypeFactory.eINSTANCE.createEmailWaitNotifyActivityType());
			break;
		case 2:
			activityType = Initializer.initActivityType(FlowTypeFactory.eINSTANCE.createFormActivityType());
			break;
		case 7:
			activityType = Initializer.initActivityType(FlowTypeFactory.eINSTANCE.createFormGenerationActivityType());
			break;
		case 3:
			activityType = Initializer.initActivityType(FlowTypeFactory.eINSTANCE.createSummaryActivityType());
			break;
		default:
			// Any other ID, including zero or a negative one, throws here instead of returning
			// null, so a caller never receives a null activity type.
			throw new IllegalArgumentException("panic: Unexpected classifier ID: " + eClassifierID);
		}

		return activityType;
	}

}
