package com.galranex.forms.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galranex.forms.core.Asset;
import com.galranex.forms.core.Instance;
import com.galranex.forms.document.mapping.FormGenerationMapping;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.flow.type.FormGenerationActivityType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.Persister;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.PersisterIds;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.util.ConfigurationAdapter;

/**
 * The stored assets (uploaded files) of form and flow types by their storage keys
 * ({@link PersisterIds}): the keys of the assets of a control type or of an activity type, the
 * keys recorded as added while a type is edited, and the removal of the assets at a list of
 * keys (the assets added by a cancelled edit, or removed by a committed one).
 */
public class AssetsUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(AssetsUtil.class);

	private AssetsUtil() {
	}

	/**
	 * @return the keys of the assets uploaded while the instance (an edited form or flow) and
	 *         the instances inside it were edited; empty for null
	 */
	public static List<String> getAddedAssets(Instance instance) {
		List<String> keys = new ArrayList<String>();
		if (instance == null) {
			return keys;
		}
		addAdded(instance, keys);
		for (Iterator<EObject> it = instance.eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof Instance) {
				addAdded(o, keys);
			}
		}
		return keys;
	}

	private static void addAdded(EObject o, List<String> keys) {
		// only an adapter already there: none is attached for the lookup
		ConfigurationAdapter ca = (ConfigurationAdapter) EcoreUtil.getExistingAdapter(o, ConfigurationAdapter.class);
		if (ca == null) {
			return;
		}
		for (String key : new ArrayList<String>(ca.getAddedAssets())) {
			if (!keys.contains(key)) {
				keys.add(key);
			}
		}
	}

	/**
	 * The keys of the assets (with their child assets) of the form type ft; of ft as an activity
	 * of the flow type flt when flt is not null. Assets without a name (the placeholder parent
	 * of a type's uploads) have no key.
	 *
	 * @param keys the list the keys are added to; null for a new one
	 * @return keys
	 */
	public static List<String> getAssetKeys(Application app, FlowType flt, FormType ft, List<Asset> assets, List<String> keys) {
		if (keys == null) {
			keys = new ArrayList<String>();
		}
		if (app == null || ft == null || assets == null) {
			return keys;
		}
		User owner = app.getOwner();
		for (Asset asset : assets) {
			addKey(owner, app, flt, ft, asset, keys);
		}
		return keys;
	}

	private static void addKey(User owner, Application app, FlowType flt, FormType ft, Asset asset, List<String> keys) {
		if (asset.getName() != null && asset.getName().length() > 0) {
			String key = flt != null
					? PersisterIds.getFlowAssetKey(owner.getTenant().getId(), owner.getId(), app.getId(), flt.getId(), ft.getId(), asset.getName())
					: PersisterIds.getFormAssetKey(owner.getTenant().getId(), owner.getId(), app.getId(), ft.getId(), asset.getName());
			if (!keys.contains(key)) {
				keys.add(key);
			}
		}
		for (Asset child : asset.getChildren()) {
			addKey(owner, app, flt, ft, child, keys);
		}
	}

	/**
	 * The keys of the assets of an activity type of the flow type: for a form activity, every
	 * asset of its form type in the flow (a virtual activity shows the form of another one and
	 * has none of its own); for a form generation activity, the templates of its mappings.
	 *
	 * @param keys the list the keys are added to; null for a new one
	 * @return keys
	 */
	public static List<String> getAssetKeys(Application app, FlowType flt, ActivityType at, List<String> keys) {
		if (keys == null) {
			keys = new ArrayList<String>();
		}
		if (app == null || flt == null || at == null || at.isVirtual()) {
			return keys;
		}
		if (at instanceof FormActivityType) {
			FormActivityType fat = (FormActivityType) at;
			FormType ft = fat.getFormType() != null ? fat.getFormType().getFormType() : null;
			if (ft != null) {
				List<Asset> assets = new ArrayList<Asset>();
				for (Iterator<EObject> it = ft.eAllContents(); it.hasNext();) {
					EObject o = it.next();
					// child assets are taken with their parents
					if (o instanceof Asset && ((Asset) o).getParent() == null) {
						assets.add((Asset) o);
					}
				}
				getAssetKeys(app, flt, ft, assets, keys);
			}
		}
		if (at instanceof FormGenerationActivityType) {
			User owner = app.getOwner();
			for (FormGenerationMapping fgm : ((FormGenerationActivityType) at).getFormGenerationMappings()) {
				if (fgm.getFormTemplateName() == null || fgm.getFormTemplateName().length() == 0) {
					continue;
				}
				String key = PersisterIds.getFlowActivityAssetKey(owner.getTenant().getId(), owner.getId(), app.getId(),
						flt.getId(), at.getId(), fgm.getId(), fgm.getFormTemplateName());
				if (!keys.contains(key)) {
					keys.add(key);
				}
			}
		}
		return keys;
	}

	/**
	 * Removes the stored assets at the keys; each key is taken out of the list once its asset
	 * is removed (or was not stored), so a list is not worked twice. A null list does nothing.
	 */
	public static void removeAssets(List<String> keys) throws IOException {
		if (keys == null || keys.isEmpty()) {
			return;
		}
		Persister persister = PersisterManager.getPersister();
		for (String key : new ArrayList<String>(keys)) {
			if (!persister.removeAsset(key)) {
				LOGGER.debug("No stored asset at {}", key);
			}
			keys.remove(key);
		}
	}
}
