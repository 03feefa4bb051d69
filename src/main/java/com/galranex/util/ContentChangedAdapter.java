package com.galranex.util;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EContentAdapter;

/**
 * Watches an object and everything it contains for changes.
 * <p>
 * Every change moves the timestamp forward (callers compare timestamps taken before and after
 * handling a request to see whether to write a cached copy back). While change tracking is on,
 * which it is initially, a change also sets the content-changed flag that backs the "unsaved
 * changes" state; setContentChanged(false) clears it, e.g. after a save.
 */
public class ContentChangedAdapter extends EContentAdapter {

	private volatile boolean contentChanged;
	private volatile boolean trackingChanges = true;
	private volatile long timestamp;
	private final Deque<Boolean> savedTracking = new ArrayDeque<Boolean>();

	/**
	 * Creates an adapter and attaches it to the object, so later changes of the object and its
	 * contents are seen.
	 */
	public ContentChangedAdapter(EObject target) {
		if (target != null) {
			EList<Adapter> adapters = target.eAdapters();
			synchronized (adapters) {
				adapters.add(this);
			}
		}
	}

	/**
	 * The adapter attached directly to the object, attached on first use. A null object gives
	 * null.
	 */
	public static ContentChangedAdapter getAdapter(EObject target) {
		if (target == null)
			return null;
		EList<Adapter> adapters = target.eAdapters();
		synchronized (adapters) {
			for (Adapter a : adapters) {
				if (a instanceof ContentChangedAdapter && ((ContentChangedAdapter) a).getTarget() == target)
					return (ContentChangedAdapter) a;
			}
			return new ContentChangedAdapter(target);
		}
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == ContentChangedAdapter.class;
	}

	@Override
	public void notifyChanged(Notification notification) {
		// keeps the adapter on added and removed contents
		super.notifyChanged(notification);

		if (notification.isTouch())
			return;
		int eventType = notification.getEventType();
		if (eventType == Notification.REMOVING_ADAPTER || eventType == Notification.RESOLVE)
			return;
		synchronized (this) {
			long now = System.currentTimeMillis();
			// strictly increasing, so two changes within a millisecond are still told apart
			timestamp = now > timestamp ? now : timestamp + 1;
			if (trackingChanges)
				contentChanged = true;
		}
	}

	/**
	 * EContentAdapter adds itself to the contents of the object it is attached to; only the
	 * object it was attached to first is its target.
	 */
	@Override
	protected void basicSetTarget(Notifier target) {
		if (target == null || getTarget() == null)
			super.basicSetTarget(target);
	}

	/**
	 * Time of the last change in milliseconds, 0 before any change.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public boolean isContentChanged() {
		return contentChanged;
	}

	public void setContentChanged(boolean contentChanged) {
		this.contentChanged = contentChanged;
	}

	public boolean isTrackingChanges() {
		return trackingChanges;
	}

	public void setTrackingChanges(boolean trackingChanges) {
		this.trackingChanges = trackingChanges;
	}

	/**
	 * Remembers the current tracking state and sets a new one; restoreTrackingChanges undoes
	 * it. Calls may nest.
	 */
	public synchronized void saveAndSetTrackingChanges(boolean trackingChanges) {
		savedTracking.push(Boolean.valueOf(this.trackingChanges));
		this.trackingChanges = trackingChanges;
	}

	/**
	 * Restores the state saved by the matching saveAndSetTrackingChanges; without one the state
	 * is left as it is.
	 */
	public synchronized void restoreTrackingChanges() {
		Boolean saved = savedTracking.poll();
		if (saved != null)
			this.trackingChanges = saved.booleanValue();
	}
}
