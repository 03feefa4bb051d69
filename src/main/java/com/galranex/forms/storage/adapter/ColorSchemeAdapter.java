package com.galranex.forms.storage.adapter;

import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.User;

import java.util.Date;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Registered on color schemes added to a user or an application: gives the scheme its owner (the
 * user, or the application's owner) and stamps "updated" when the scheme changes.
 */
public class ColorSchemeAdapter extends TypeChangeAdapter {

	public static final ColorSchemeAdapter INSTANCE = new ColorSchemeAdapter();

	public void register(ColorScheme colorScheme) {
		if (colorScheme.getOwner() == null) {
			EObject container = colorScheme.eContainer();
			if (container instanceof User) {
				colorScheme.setOwner((User) container);
			} else if (container instanceof Application) {
				colorScheme.setOwner(((Application) container).getOwner());
			}
		}
		attach(colorScheme);
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == ColorSchemeAdapter.class;
	}

	@Override
	protected void changed(EObject object, Notification n) {
		if (object instanceof ColorScheme && n.getFeature() instanceof EStructuralFeature) {
			String name = ((EStructuralFeature) n.getFeature()).getName();
			if (!"updated".equals(name) && !"owner".equals(name)) {
				((ColorScheme) object).setUpdated(new Date());
			}
		}
	}
}
