package com.galranex.forms.form.instance.util;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.galranex.forms.core.Asset;
import com.galranex.forms.form.type.ControlType;

/**
 * Gives a control type and the control types inside it the asset: each of them without assets
 * gets a copy of it (an asset is contained by one type only).
 */
public class ControlTypeAssetSetter {

    private ControlTypeAssetSetter() {
    }

    public static void setAssets(ControlType controlType, Asset asset) {
        if (controlType == null || asset == null)
            return;
        setAsset(controlType, asset);
        for (Iterator<EObject> it = controlType.eAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof ControlType)
                setAsset((ControlType) o, asset);
        }
    }

    private static void setAsset(ControlType ct, Asset asset) {
        if (ct.getAssets().isEmpty())
            ct.getAssets().add(EcoreUtil.copy(asset));
    }
}
