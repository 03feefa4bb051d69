package com.galranex.forms.util;

import com.galranex.forms.form.instance.Binding;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.SwitchControl;
import com.galranex.forms.form.instance.TableHeaderControl;

/**
 * Repeat handling over a control tree.
 */
public class FormRepeatsUtil {

	/**
	 * Recomputes, bottom-up, the valid state of the repeats in a group: a repeat is valid when its
	 * number of items lies within the occurrences its binding allows (a negative maximum is
	 * unbounded) and all its items are valid. A nested repeat whose item count was changed may so
	 * make its enclosing repeat valid again (or not).
	 */
	public class RepeatsInGroupAnalyzer {

		/**
		 * @return whether the control and everything below it is valid after the analysis
		 */
		public boolean analyzeGroupControl(Control control) {
			if (control == null) {
				return true;
			}
			boolean childrenValid = true;
			if (control instanceof GroupControl) {
				for (Control child : ((GroupControl) control).getControls()) {
					// hidden controls do not take part in the validation
					if (!analyzeGroupControl(child) && child.isVisible()) {
						childrenValid = false;
					}
				}
			} else if (control instanceof SwitchControl) {
				for (SwitchCase sc : ((SwitchControl) control).getSwitchCases()) {
					if (sc.isSelected() && !analyzeGroupControl(sc)) {
						childrenValid = false;
					}
				}
			}
			if (control instanceof RepeatControl) {
				boolean valid = childrenValid && isItemCountValid((RepeatControl) control);
				if (control.isValid() != valid) {
					control.setValid(valid);
				}
				return valid;
			}
			return childrenValid && control.isValid();
		}
	}

	/**
	 * @return whether the repeat's number of items (its table header not counted) lies within
	 *         the occurrences of its binding
	 */
	public static boolean isItemCountValid(RepeatControl repeat) {
		int count = 0;
		for (Control c : repeat.getControls()) {
			if (!(c instanceof TableHeaderControl)) {
				count++;
			}
		}
		Binding b = repeat.getBinding();
		if (b == null) {
			return true;
		}
		int min = b.getMinOccurs();
		int max = b.getMaxOccurs();
		return count >= min && (max < 0 || count <= max);
	}
}
