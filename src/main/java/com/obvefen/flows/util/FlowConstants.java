package com.obvefen.flows.util;

/**
 * Constants shared by the flow services and resources.
 */
public final class FlowConstants {

	private FlowConstants() {
	}

	/**
	 * Why a flow is run (FlowService.runFlow).
	 */
	public enum ACTION {
		/** The user finished the current activity and moves on to the next one. */
		CONTINUE,
		/** The user moves between activities (back/forward) without finishing the current one. */
		NAVIGATE,
		/** The current activity is run again, whatever its precondition says. */
		PERFORM_AGAIN
	}
}
