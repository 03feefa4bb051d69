package com.galranex.forms.util;

import java.util.ArrayList;
import java.util.List;

import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.SubmitControl;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.SwitchControl;

/**
 * Finds the submit controls of a control tree.
 */
public class SubmitFinder {

	private final boolean visibleOnly;

	/**
	 * @param visibleOnly find only the submits that are visible (so hiding them changes the form)
	 */
	public SubmitFinder(boolean visibleOnly) {
		this.visibleOnly = visibleOnly;
	}

	/**
	 * @return the submit controls at or below the control, in document order
	 */
	public List<Control> findSubmits(Control control) {
		List<Control> found = new ArrayList<Control>();
		find(control, found);
		return found;
	}

	private void find(Control control, List<Control> found) {
		if (control == null) {
			return;
		}
		if (control instanceof SubmitControl && (!visibleOnly || control.isVisible())) {
			found.add(control);
		}
		if (control instanceof GroupControl) {
			for (Control child : ((GroupControl) control).getControls()) {
				find(child, found);
			}
		} else if (control instanceof SwitchControl) {
			for (SwitchCase sc : ((SwitchControl) control).getSwitchCases()) {
				find(sc, found);
			}
		}
	}
}
