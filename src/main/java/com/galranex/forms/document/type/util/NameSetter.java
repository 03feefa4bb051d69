package com.galranex.forms.document.type.util;

import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.user.User;
import com.galranex.util.StringUtil;
import com.galranex.util.UUIDGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives controls the ids and names (extId, the name of the document node and of the control
 * in rules) they lack, so that a control copied out of its form (a palette template) can still be
 * referenced by the rules that go with it.
 */
public class NameSetter {

	private static final Logger LOGGER = LoggerFactory.getLogger(NameSetter.class);

	/** The longest control name (as Utilities.truncateControlName keeps it). */
	static final int MAX_NAME_LENGTH = 32;

	private NameSetter() {
	}

	/**
	 * Gives control and every control inside it (group contents, table headers, switch cases)
	 * an id where its control or control type has none, and a control type without extId an
	 * extId made from its label (else from the kind of control), unique among the names in the
	 * control; a binding without name takes the extId.
	 *
	 * @param user the user the controls are named for (for the log)
	 */
	public static void checkNameExtid(final User user, final Control control) {
		if (control == null)
			return;
		final List<Control> controls = new ArrayList<Control>();
		controls.add(control);
		for (final Iterator<EObject> it = control.eAllContents(); it.hasNext();) {
			final EObject o = it.next();
			if (o instanceof Control)
				controls.add((Control) o);
		}

		final Set<String> names = new HashSet<String>();
		for (final Control c : controls) {
			final ControlType ct = c.getType();
			if (ct != null && !isEmpty(ct.getExtId()))
				names.add(ct.getExtId());
		}

		for (final Control c : controls) {
			if (isEmpty(c.getId()))
				c.setId(UUIDGenerator.generateUUID());
			final ControlType ct = c.getType();
			if (ct == null)
				continue;
			if (isEmpty(ct.getId()))
				ct.setId(UUIDGenerator.generateUUID());
			if (isEmpty(ct.getExtId())) {
				final String name = uniqueName(baseName(c, ct), names);
				if (name == null) {
					LOGGER.warn("Could not generate a unique name for control type " + ct.getId()
							+ (user != null ? " for user " + user.getId() : ""));
					continue;
				}
				ct.setExtId(name);
				names.add(name);
			}
			if (c.getBinding() != null && isEmpty(c.getBinding().getName()))
				c.getBinding().setName(ct.getExtId());
		}
	}

	/**
	 * A valid XML name from the label of the control type (else of the control, else the kind of
	 * control, "InputControlType" giving "inputControl").
	 */
	static String baseName(final Control c, final ControlType ct) {
		String name = toName(ct.getLabel());
		if (isEmpty(name))
			name = toName(c.getLabel());
		if (isEmpty(name)) {
			name = ct.eClass().getName();
			if (name.endsWith("Type"))
				name = name.substring(0, name.length() - 4);
			name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
		}
		return name;
	}

	/**
	 * Characters not allowed in an XML name become word breaks of a camel-case name; a name
	 * that would start with a digit, '-' or '.' gets a leading '_'.
	 */
	static String toName(final String label) {
		if (label == null)
			return null;
		final StringBuilder sb = new StringBuilder(label.length());
		for (final char ch : label.trim().toCharArray())
			sb.append(Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.' ? ch : ' ');
		String name = StringUtil.spacesToCamelCase(sb.toString().trim(), false);
		if (name.length() > 0 && !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_'))
			name = "_" + name;
		return name;
	}

	/**
	 * base (cut to the longest name) or, when taken, base with the first free number from 2 on
	 * (cut so that it still fits); null when 1000 tries find nothing.
	 */
	static String uniqueName(final String base, final Set<String> names) {
		for (int i = 0; i < 1000; i++) {
			if (i == 1)
				continue;
			final String suffix = i == 0 ? "" : String.valueOf(i);
			final String name = base.substring(0, Math.min(base.length(), MAX_NAME_LENGTH - suffix.length())) + suffix;
			if (!names.contains(name))
				return name;
		}
		return null;
	}

	private static boolean isEmpty(final String s) {
		return s == null || s.length() == 0;
	}
}
