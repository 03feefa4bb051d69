package com.galranex.forms.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EObject;

import com.galranex.forms.core.Type;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.ControlType;
import com.galranex.util.ParameterResolver;

/**
 * The parameters, control values and _data of a form instance, kept as an adapter on the form.
 */
public class FormParameterResolver extends ParameterResolver {

	/** Name of the parameter holding the form instance's id. */
	public static final String FORM_ID = "_obvefen.form.id";

	/** Name of the parameter holding the id of the instance's type. */
	public static final String TYPE_ID = "_obvefen.type.id";

	private boolean challengeSucceeded;

	/**
	 * @return the resolver of the form, attaching a new one when there is none
	 */
	public static synchronized FormParameterResolver get(Form form) {
		for (Adapter a : form.eAdapters()) {
			if (a instanceof FormParameterResolver) {
				return (FormParameterResolver) a;
			}
		}
		FormParameterResolver r = new FormParameterResolver();
		form.eAdapters().add(r);
		return r;
	}

	/**
	 * Sets the parameters that describe the form on the resolver (the form's own or its flow's).
	 */
	public static void setParameters(ParameterResolver resolver, Form form) {
		resolver.setParameter(FORM_ID, form.getId());
		if (form.getType() instanceof Type) {
			resolver.setParameter(TYPE_ID, ((Type) form.getType()).getId());
		}
	}

	/** The values of the form's controls named so ({name} in messages, mails and URLs). */
	@Override
	protected List<String> getValues(String name) {
		return getTarget() instanceof Form ? getValues((Form) getTarget(), name) : null;
	}

	/**
	 * The values of the form's controls whose control types have the name as their extId, in
	 * document order (a repeated control gives one per item); null when no control is so named.
	 */
	public static List<String> getValues(Form form, String name) {
		if (form == null || form.getRootControl() == null || name == null)
			return null;
		List<String> values = null;
		for (Iterator<EObject> it = form.getRootControl().eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof Control && ((Control) o).getType() instanceof ControlType
					&& name.equals(((Control) o).getType().getExtId())) {
				if (values == null)
					values = new ArrayList<String>();
				values.addAll(((Control) o).getValues());
			}
		}
		return values;
	}

	/** @return whether the user passed the form's challenge (captcha) */
	public boolean isChallengeSucceeded() {
		return challengeSucceeded;
	}

	public void setChallengeSucceeded(boolean challengeSucceeded) {
		this.challengeSucceeded = challengeSucceeded;
	}
}
