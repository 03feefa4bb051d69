package com.galranex.forms.util.adapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.galranex.ecore.adapter.EObjectAdapter;
import com.galranex.ecore.adapter.NotificationStrategy;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.SwitchControl;
import com.galranex.util.AdapterUtil;

/**
 * Collects, during one request, the controls of a form whose state changed, so that only their
 * states are sent back to the browser. It is registered on the form's {@link EObjectAdapter}
 * with {@link #getNotificationStrategy()}.
 * <p>
 * While editing (the default) a changed control is sent with its full state
 * ({@link #getControls()}); otherwise only its changed features are
 * ({@link #get_controlFeatures()}). Controls taken out of the tree are reported by id
 * ({@link #get_removedIds()}).
 */
public class ControlStateAccumulator extends AdapterImpl {

	/** The feature name the browser state uses for the values of a control. */
	public static final String VALUES_FEATURE = "values";

	private static final NotificationStrategy STRATEGY = new NotificationStrategy() {
		public boolean deliver(Notification n) {
			return !n.isTouch() && n.getNotifier() instanceof EObject
					&& owningControl((EObject) n.getNotifier()) != null;
		}
	};

	private final List<Control> controls = new ArrayList<Control>();

	private final Map<Control, List<String>> controlFeatures = new LinkedHashMap<Control, List<String>>();

	private final List<String> removedIds = new ArrayList<String>();

	private boolean editing = true;

	/**
	 * @return the strategy passing on the changes of controls (and of the objects inside them)
	 */
	public static NotificationStrategy getNotificationStrategy() {
		return STRATEGY;
	}

	/**
	 * @return the accumulator registered on the form, registering a new one when there is none;
	 *         it accumulates full states when the form is being edited
	 */
	public static ControlStateAccumulator adapt(Form form) {
		EObjectAdapter ea = AdapterUtil.getEObjectAdapter(form);
		ControlStateAccumulator acc = ea.getAdapter(ControlStateAccumulator.class);
		if (acc == null) {
			acc = new ControlStateAccumulator();
			ea.register(acc, STRATEGY);
		}
		acc.setEditing(form.isEditing());
		return acc;
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	/** @return the controls whose full state is sent (mutable) */
	public List<Control> getControls() {
		return controls;
	}

	/** @return the controls of which only the listed features are sent (mutable) */
	public Map<Control, List<String>> get_controlFeatures() {
		return controlFeatures;
	}

	/** @return the ids of the controls removed from the form (mutable) */
	public List<String> get_removedIds() {
		return removedIds;
	}

	/** Sends the full state of the control. */
	public void addControl(Control control) {
		if (control != null && !controls.contains(control)) {
			controls.add(control);
		}
		controlFeatures.remove(control);
	}

	/**
	 * Forgets the control and the controls inside it (they are not in the form any more).
	 */
	public void removeControl(Control control) {
		forget(control);
		for (Iterator<EObject> it = control.eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof Control) {
				forget((Control) o);
			}
		}
	}

	private void forget(Control control) {
		controls.remove(control);
		controlFeatures.remove(control);
	}

	/**
	 * The control's values are not sent back (the browser has them already); its other changes
	 * still are.
	 */
	public void removeControlValueFeature(Control control) {
		List<String> features = controlFeatures.get(control);
		if (features == null) {
			return;
		}
		features.remove(VALUES_FEATURE);
		if (features.isEmpty()) {
			controlFeatures.remove(control);
		}
	}

	public void clear() {
		controls.clear();
		controlFeatures.clear();
		removedIds.clear();
	}

	@Override
	public void notifyChanged(Notification n) {
		if (n.isTouch() || n.getEventType() == Notification.REMOVING_ADAPTER
				|| !(n.getNotifier() instanceof EObject)) {
			return;
		}
		EObject notifier = (EObject) n.getNotifier();
		Control control = owningControl(notifier);
		if (control == null) {
			return;
		}
		Object feature = n.getFeature();
		String name = feature instanceof EStructuralFeature ? ((EStructuralFeature) feature).getName() : null;
		if (notifier == control && isControlsFeature(name)) {
			childrenChanged(n);
			if (!editing) {
				// the group itself is re-sent so that the browser sees its new items
				addControl(control);
			}
		}
		if (editing) {
			addControl(control);
			return;
		}
		if (controls.contains(control)) {
			return;
		}
		String stateFeature = notifier == control ? stateFeatureName(name) : featureOfContent(notifier);
		if (stateFeature == null) {
			return;
		}
		List<String> features = controlFeatures.get(control);
		if (features == null) {
			features = new ArrayList<String>();
			controlFeatures.put(control, features);
		}
		if (!features.contains(stateFeature)) {
			features.add(stateFeature);
		}
	}

	private void childrenChanged(Notification n) {
		switch (n.getEventType()) {
		case Notification.REMOVE:
			removed(n.getOldValue());
			break;
		case Notification.REMOVE_MANY:
			if (n.getOldValue() instanceof List) {
				for (Object o : (List<?>) n.getOldValue()) {
					removed(o);
				}
			}
			break;
		case Notification.SET:
			removed(n.getOldValue());
			break;
		default:
			break;
		}
	}

	private void removed(Object o) {
		if (o instanceof Control) {
			Control c = (Control) o;
			// a control moved within the form is no removal
			if (c.eContainer() == null) {
				removeControl(c);
				if (c.getId() != null && !removedIds.contains(c.getId())) {
					removedIds.add(c.getId());
				}
			}
		}
	}

	private static boolean isControlsFeature(String name) {
		return "controls".equals(name) || "switchCases".equals(name) || "tableHeader".equals(name);
	}

	/** The state name of a control feature ("value" and "values" are both sent as values). */
	private static String stateFeatureName(String name) {
		if (name == null) {
			return null;
		}
		if ("value".equals(name)) {
			return VALUES_FEATURE;
		}
		return name;
	}

	/** The state feature a change of an object inside a control (binding, select item) affects. */
	private static String featureOfContent(EObject notifier) {
		EObject o = notifier;
		while (o.eContainer() != null && !(o.eContainer() instanceof Control)) {
			o = o.eContainer();
		}
		return o.eContainmentFeature() != null ? (o.eContainmentFeature().getName().equals("binding")
				? VALUES_FEATURE : o.eContainmentFeature().getName()) : null;
	}

	/** @return the control the object is or lies in (not looking past a control), or null */
	static Control owningControl(EObject o) {
		while (o != null && !(o instanceof Control)) {
			o = o.eContainer();
		}
		return (Control) o;
	}

	/**
	 * Adds new controls (a repeat item) with their full state.
	 */
	public class ControlAdder {

		/** Adds the control and every control inside it. */
		public void addControls(Control control) {
			if (control == null) {
				return;
			}
			addControl(control);
			if (control instanceof GroupControl) {
				for (Control c : ((GroupControl) control).getControls()) {
					addControls(c);
				}
			} else if (control instanceof SwitchControl) {
				for (SwitchCase sc : ((SwitchControl) control).getSwitchCases()) {
					addControls(sc);
				}
			}
		}
	}
}
