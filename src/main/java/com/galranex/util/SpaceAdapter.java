package com.galranex.util;

import com.galranex.forms.misc.TreeNode;
import com.galranex.forms.space.Space;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Run-time state of a space: the id of the iframe its targets load into (new on every load)
 * and the cached desktop and mobile menu trees built from the space's menu text.
 */
public class SpaceAdapter extends AdapterImpl {

	private String iframeID;
	private TreeNode<EObject> desktopMenu;
	private TreeNode<EObject> mobileMenu;

	/**
	 * The space's adapter, attached on first use. A null space gives null.
	 */
	public static SpaceAdapter get(Space space) {
		if (space == null)
			return null;
		EList<Adapter> adapters = space.eAdapters();
		synchronized (adapters) {
			SpaceAdapter sa = (SpaceAdapter) EcoreUtil.getExistingAdapter(space, SpaceAdapter.class);
			if (sa == null) {
				sa = new SpaceAdapter();
				adapters.add(sa);
			}
			return sa;
		}
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == SpaceAdapter.class;
	}

	public String getIframeID() {
		return iframeID;
	}

	public void setIframeID(String iframeID) {
		this.iframeID = iframeID;
	}

	/** The cached desktop menu, or null when it must be built. */
	public TreeNode<EObject> getDesktopMenu() {
		return desktopMenu;
	}

	public void setDesktopMenu(TreeNode<EObject> desktopMenu) {
		this.desktopMenu = desktopMenu;
	}

	/** The cached mobile menu, or null when it must be built. */
	public TreeNode<EObject> getMobileMenu() {
		return mobileMenu;
	}

	public void setMobileMenu(TreeNode<EObject> mobileMenu) {
		this.mobileMenu = mobileMenu;
	}
}
