package com.galranex.forms.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EContentAdapter;

import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.type.ControlType;

/**
 * An index, kept on a root control, of the controls below it (the root included) by the extId of
 * their control type. It is built on first use and dropped whenever a control is added to or
 * removed from the tree, or on {@link #reset()}.
 */
public class ControlsCache extends EContentAdapter {

	private Map<String, List<Control>> byExtId;

	/** The root control; getTarget() follows the objects the content adapter attaches to. */
	private final Control root;

	private ControlsCache(Control root) {
		this.root = root;
	}

	/**
	 * @return the cache attached to the root control, attaching a new one when there is none
	 */
	public static ControlsCache adapt(Control root) {
		for (Adapter a : root.eAdapters()) {
			if (a instanceof ControlsCache) {
				return (ControlsCache) a;
			}
		}
		ControlsCache cache = new ControlsCache(root);
		root.eAdapters().add(cache);
		return cache;
	}

	/**
	 * @return the controls whose type has the extId, in document order; empty when there are none
	 */
	public synchronized List<Control> getControls(String extId) {
		if (byExtId == null) {
			byExtId = build();
		}
		List<Control> l = byExtId.get(extId);
		return l == null ? Collections.<Control>emptyList() : Collections.unmodifiableList(l);
	}

	/** Drops the index; the next lookup rebuilds it. */
	public synchronized void reset() {
		byExtId = null;
	}

	private Map<String, List<Control>> build() {
		Map<String, List<Control>> map = new HashMap<String, List<Control>>();
		add(map, root);
		for (Iterator<EObject> it = root.eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof Control) {
				add(map, (Control) o);
			}
		}
		return map;
	}

	private static void add(Map<String, List<Control>> map, Control c) {
		if (!(c.getType() instanceof ControlType)) {
			return;
		}
		String extId = c.getType().getExtId();
		if (extId == null) {
			return;
		}
		List<Control> l = map.get(extId);
		if (l == null) {
			l = new ArrayList<Control>();
			map.put(extId, l);
		}
		l.add(c);
	}

	@Override
	public void notifyChanged(Notification notification) {
		super.notifyChanged(notification);
		Object feature = notification.getFeature();
		if (feature instanceof EReference && ((EReference) feature).isContainment()) {
			reset();
		}
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == ControlsCache.class;
	}
}
