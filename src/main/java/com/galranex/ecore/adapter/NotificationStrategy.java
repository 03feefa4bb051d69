package com.galranex.ecore.adapter;

import org.eclipse.emf.common.notify.Notification;

/**
 * Filter of the notifications an {@link EObjectAdapter} passes on to one registered adapter.
 */
public interface NotificationStrategy {

	/**
	 * @param notification a change anywhere in the tree the EObjectAdapter watches
	 * @return true to pass the notification on to the adapter registered with this strategy
	 */
	boolean deliver(Notification notification);
}
