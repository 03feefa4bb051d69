package com.galranex.forms.storage.adapter;

import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.User;

import java.util.Date;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Registered on color schemes added to a user or an application: gives a user's scheme its owner
 * (the user) and stamps "updated" when the scheme changes.
 */
public class ColorSchemeAdapter extends TypeChangeAdapter {

	public static final ColorSchemeAdapter INSTANCE = new ColorSchemeAdapter();

	public void register(ColorScheme colorScheme) {
		if (colorScheme.getOwner() == null) {
			EObject container = colorScheme.eContainer();
			// a scheme of an application has none: the application holds it
			// (ColorSchemeResource.getColorSchemeBaseUrl, LoadCurrentThemeFilter.getStyleId)
			if (container instanceof User) {
				colorScheme.setOwner((User) container);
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
